/*
 * Masks text by padding over all but its trailing characters. It applies that mask to
 * card-number-like strings only when they are 12 to 19 numeric characters that pass the Luhn
 * checksum.
 */
package com.ralmemex.logging.utils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.apache.commons.lang3.StringUtils;

public class MaskingTools {

    public static final String DEFAULT_PAD = "X";

    /**
     * Example: maskLeft("1234567890", 4) keeps "7890" and left-pads it back to length 10, giving
     * XXXXXX7890. Text shorter than digits is returned unmasked.
     */
    public static String maskLeft(String text, int digits) {
        if (StringUtils.isEmpty(text) || digits < 1) {
            return text;
        }

        if (text.length() < digits) {
            return text;
        }
        String rightText = text.substring(text.length() - digits);
        return StringUtils.leftPad(rightText, text.length(), DEFAULT_PAD);
    }

    public static String maskCCFromLuhnCheck(String text) {
        if (StringUtils.isEmpty(text) || text.length() < 12 || text.length() > 19) {
            return text;
        }
        if (!StringUtils.isNumeric(text)) {
            return text;
        }

        int length = text.length();
        int[] digits = new int[length];

        for (int i = 0; i < length; i++) {
            digits[i] = Character.getNumericValue(text.charAt(i));
        }
        // A string that is numeric but fails the checksum is returned in full.
        if (!luhnCheck(digits)) {
            return text;
        }

        return maskLeft(text, 4);
    }


    @SuppressFBWarnings(value = "IM_BAD_CHECK_FOR_ODD", justification = "Warning for negative nums. CC nums are positive")
    public static boolean luhnCheck(int[] digits) {
        if (digits == null || digits.length < 6 || digits.length > 19) {
            return false;
        }

        int sum = 0;
        int length = digits.length;

        for (int i = 0; i < length; i++) {

            // Get digits in reverse order
            int digit = digits[length - i - 1];

            // Every 2nd number multiply with 2
            if (i % 2 == 1) {
                digit *= 2;
            }
            sum += digit > 9 ? digit - 9 : digit;
        }
        return sum % 10 == 0;
    }

}
