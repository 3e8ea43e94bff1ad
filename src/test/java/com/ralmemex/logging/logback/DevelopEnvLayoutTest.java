/*
 * Checks the print modes of DevelopEnvLayout on one StructuredLogger info record with text hello
 * world. By default it prints the data map in Map.toString form; it can also print the whole
 * record as single-line JSON, a pretty print after a timestamp, level and caller prefix, or
 * flattened values or key:value pairs chosen by include and exclude lists. Events from other
 * loggers print only their formatted message.
 */
package com.ralmemex.logging.logback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralmemex.logging.Event;
import com.ralmemex.logging.StructuredLogger;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class DevelopEnvLayoutTest {

    private static String logged(DevelopEnvLayout layout) {
        return LogbackOutput.of(layout, () ->
            new StructuredLogger(DevelopEnvLayoutTest.class).info(new Event("checkout.start"), "hello {}", "world"));
    }

    @Test
    void printsTheDataMapByDefault() {
        String out = logged(new DevelopEnvLayout());

        assertTrue(out.startsWith("{logLevel=INFO, threadId="));
        assertTrue(out.endsWith(", message={messageText=hello world}}\n"));
    }

    @Test
    void printsTheWholeRecordAsJson() {
        DevelopEnvLayout layout = new DevelopEnvLayout();
        layout.setJsonFormat(true);
        String out = logged(layout);
        Map<String, Object> record = LogbackOutput.records(out).get(0);

        assertTrue(out.endsWith("}\n"));
        assertEquals(1, out.split("\n").length);

        assertEquals("checkout.start", record.get("event"));
        assertEquals(Map.of("messageText", "hello world"), ((Map<?, ?>) record.get("data")).get("message"));
    }

    @Test
    void prettyPrintsWithTimestampLevelAndCaller() {
        DevelopEnvLayout layout = new DevelopEnvLayout();
        layout.setPrettyPrintMap(true);
        String out = logged(layout);

        // The prefix is a timestamp without spaces, the level, and the calling file and line,
        // joined by pipes, before the pretty-printed data.
        assertTrue(out.matches("(?s)\\S+\\|INFO\\|DevelopEnvLayoutTest\\.java:\\d+\\|logLevel=INFO,\n.*"));
        assertTrue(out.endsWith("message={\nmessageText=hello world,\n}\n"));
    }

    @Test
    void printsFlattenedValuesOrKeysAndValuesOfTheChosenFields() {
        DevelopEnvLayout values = new DevelopEnvLayout();
        values.setFlatmapPrintValues(true);
        values.setIncludeFields("logLevel,messageText");
        assertEquals("INFO|hello world|\n", logged(values));

        DevelopEnvLayout keyValues = new DevelopEnvLayout();
        keyValues.setFlatmapPrintKeyValues(true);
        keyValues.setIncludeFields("logLevel,threadId,messageText");
        // threadId is both included and excluded, and the exclusion wins.
        keyValues.setExcludeFields("threadId");
        assertEquals("logLevel:INFO|messageText:hello world|\n", logged(keyValues));
    }

    @Test
    void printsOnlyTheMessageOfOtherLoggers() {
        String out = LogbackOutput.of(new DevelopEnvLayout(), () -> {
            LoggerFactory.getLogger("com.shop.Orders").info("order {} placed", 7);
            LoggerFactory.getLogger("com.shop.Orders").error("plain error");
        });

        // Each event prints as its formatted message and a newline, with no level or record around
        // it, the error call included.
        assertEquals("order 7 placed\nplain error\n", out);
    }
}
