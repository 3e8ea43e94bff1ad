/*
 * Static helpers for sizing log text. They truncate a message to a width, split it into
 * fixed-width chunks, and build chunk identifiers of the form uuid_index:max from a random UUID
 * that can be shortened.
 */
package com.ralmemex.logging.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class LogTools {

    public static final int DEFAULT_MAX_WIDTH = 10000;

    /**
     * A negative maxWidth turns truncation off. Zero or a positive width is handed to
     * StringUtils.truncate, so a width of zero gives an empty string for non-null text.
     */
    public static String truncateString(String text, int maxWidth) {
        if (maxWidth > -1) {
            return StringUtils.truncate(text, maxWidth);
        } else {
            return text;
        }
    }

    public static List<String> wrapText(String messageText, int maxWidth) {
        List<String> wrappedLines = new ArrayList<>();

        // Null or empty text, or a width below 1, gives a one-element list holding the input as it
        // is.
        if (StringUtils.isEmpty(messageText) || maxWidth < 1) {
            wrappedLines.add(messageText);
            return wrappedLines;
        }

        // Example: 25 characters at width 10 give 3 lines. The loop emits two 10-character chunks
        // and then the remaining 5 through the break branch.
        int lines = numberOfLines(messageText, maxWidth);

        String workingText = messageText;
        for (int i = 0; i < lines; i++) {
            if (maxWidth >= workingText.length()) {
                wrappedLines.add(workingText);
                break;
            }
            String wrapped = workingText.substring(0, maxWidth);
            // truncate the string by the current maxWidth
            workingText = workingText.substring(maxWidth);
            wrappedLines.add(wrapped);
        }

        return wrappedLines;
    }

    private static int numberOfLines(String messageText, int maxWidth) {
        int modulus = messageText.length() % maxWidth;
        int lines;
        // nicely divisible
        if (modulus == 0) {
            lines = messageText.length() / maxWidth;
        } else {
            // got a remainder so need another line
            lines = (messageText.length() / maxWidth) + 1;
        }
        return lines;
    }

    public static String buildLogId(String uuid, int index, int maxIndex) {
        return uuid + "_" + index + ":" + maxIndex;
    }

    /**
     * A positive maxWidth keeps that many leading characters of the 36-character UUID string. A
     * width above 36 makes substring throw.
     */
    public static String uuidWith(int maxWidth) {
        String randomUuid = UUID.randomUUID().toString();
        if (maxWidth > 0) {
            return randomUuid.substring(0, maxWidth);
        } else {
            return randomUuid;
        }
    }

}
