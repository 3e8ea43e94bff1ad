/*
 * Runs StructuredLogger calls through LogbackOutput and parses each output line back into a map.
 * The checks pin the record shape: source and event at the top level, and under data the level,
 * thread name, MDC values, logger name with .rtap appended, UTC time and a message map. Cases
 * cover the LOG fallback for missing or invalid events, disabled levels, throwables with their
 * causes, key-value maps the caller reuses, long messages wrapped into linked records, and records
 * written as one JSON message.
 */
package com.ralmemex.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.PatternLayout;

import com.ralmemex.logging.logback.LogbackOutput;
import com.ralmemex.logging.logback.StructuredLayout;
import com.ralmemex.logging.utils.MapTool;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Covers the casts from the parsed Object values to Map and List that every read of a record
 * needs.
 */
@SuppressWarnings("unchecked")
class StructuredLoggerTest {

    private static Map<String, Object> data(Map<String, Object> record) {
        return (Map<String, Object>) record.get("data");
    }

    private static Map<String, Object> message(Map<String, Object> record) {
        return (Map<String, Object>) data(record).get("message");
    }

    @Test
    void writesOneRecordWithCommonDataAndMessage() {
        Map<String, Object> keyValues = new HashMap<>();
        keyValues.put("orderId", 7);
        // LogbackOutput clears the MDC before running the lambda, so the MDC values must be put
        // inside it.
        List<Map<String, Object>> records = LogbackOutput.records(LogbackOutput.of(new StructuredLayout(), () -> {
            MDC.put("source", "shop");
            MDC.put("instanceId", "node-1");
            MDC.put("versionId", "1.2");
            MDC.put("clientId", "c-9");
            StructuredLogger logger = new StructuredLogger("orders");
            logger.info(new Event("checkout.start"), "hello {}", "world");
            logger.warn(new Event("checkout.start"), keyValues);
        }));

        assertEquals(2, records.size());
        Map<String, Object> record = records.get(0);
        assertEquals("shop", record.get("source"));
        assertEquals("checkout.start", record.get("event"));
        Map<String, Object> data = data(record);
        assertEquals("INFO", data.get("logLevel"));
        assertEquals(Thread.currentThread().getName(), data.get("threadId"));
        assertEquals("node-1", data.get("instanceId"));
        assertEquals("1.2", data.get("versionId"));
        assertEquals("c-9", data.get("clientId"));
        // sessionId was never put into the MDC, so the key is left out rather than written with a
        // null value.
        assertFalse(data.containsKey("sessionId"));
        // The logger was named orders, yet the record names the underlying logger orders.rtap.
        assertEquals("orders.rtap", data.get("logClass"));
        assertTrue(((String) data.get("utcTime")).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\+00:00"));
        assertEquals(Map.of("messageText", "hello world"), data.get("message"));

        assertEquals("WARN", data(records.get(1)).get("logLevel"));
        // A key-value map becomes the whole message map, with no messageText entry.
        assertEquals(Map.of("orderId", 7), message(records.get(1)));
    }

    @Test
    void invalidOrMissingEventsAreLoggedAsLogAndDisabledLevelsWriteNothing() {
        List<Map<String, Object>> records = LogbackOutput.records(LogbackOutput.of(new StructuredLayout(), () -> {
            ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger("orders.rtap")).setLevel(Level.INFO);
            StructuredLogger logger = new StructuredLogger("orders");
            logger.debug(new Event("checkout.start"), "not written");
            // A missing event, one with a space and one with a pipe all come out as LOG, each
            // keeping its own level.
            logger.info("no event");
            logger.error(new Event("checkout start"), "a space");
            logger.warn(new Event("checkout|start"), "a delimiter");
        }));

        assertEquals(List.of("LOG", "LOG", "LOG"), records.stream().map(r -> r.get("event")).collect(Collectors.toList()));
        assertEquals(List.of("INFO", "ERROR", "WARN"), records.stream().map(r -> data(r).get("logLevel")).collect(Collectors.toList()));
    }

    @Test
    void errorAddsTheThrowableAndItsCausesOutermostFirst() {
        Exception failure = new IllegalArgumentException("bad order",
            new IllegalStateException("save failed", new RuntimeException("disk full")));
        List<Map<String, Object>> records = LogbackOutput.records(LogbackOutput.of(new StructuredLayout(), () ->
            new StructuredLogger("orders", 2).error(new Event("checkout.failed"), failure, "order {} failed", 7)));

        Map<String, Object> message = message(records.get(0));
        assertEquals("order 7 failed", message.get("messageText"));
        assertEquals("java.lang.IllegalArgumentException", message.get("errorClass"));
        assertEquals("bad order", message.get("errorMessage"));
        List<String> stacktrace = (List<String>) message.get("stacktrace");
        assertEquals(2, stacktrace.size());
        assertTrue(stacktrace.get(0).startsWith(getClass().getName() + ".errorAddsTheThrowable"));
        List<Map<String, Object>> causes = (List<Map<String, Object>>) message.get("errorCause");
        // Causes are listed outermost first, and the logged throwable itself is not repeated among
        // them.
        assertEquals(List.of("save failed", "disk full"), causes.stream().map(c -> c.get("errorMessage")).collect(Collectors.toList()));
        assertEquals("java.lang.IllegalStateException", causes.get(0).get("errorClass"));
        assertEquals(2, ((List<String>) causes.get(0).get("stacktrace")).size());
    }

    @Test
    void errorWithKeyValuesLeavesTheCallersMapUntouched() {
        Map<String, Object> reused = new HashMap<>(Map.of("orderId", 7));
        List<Map<String, Object>> records = LogbackOutput.records(LogbackOutput.of(new StructuredLayout(), () -> {
            StructuredLogger logger = new StructuredLogger("orders");
            // With a throwable, the error fields join the key-value pairs in one message map.
            // Map.of is immutable, so this call also shows that the caller's map is not written
            // to.
            logger.error(new Event("checkout.failed"), Map.of("orderId", 7), new IllegalStateException("save failed"));
            logger.error(new Event("checkout.failed"), reused, new IllegalStateException("save failed"));
            logger.error(new Event("checkout.failed"), reused);
        }));

        assertEquals(3, records.size());
        assertEquals("save failed", message(records.get(0)).get("errorMessage"));
        assertEquals(7, message(records.get(0)).get("orderId"));
        // The reused map stays as it was after the call with a throwable, and the third record
        // carries no error fields from it.
        assertEquals(Map.of("orderId", 7), reused);
        assertEquals(Map.of("orderId", 7), message(records.get(2)));
    }

    @Test
    void longMessagesAreWrappedIntoLinkedRecords() {
        // 25 characters at a width of 10 wrap into parts of 10, 10 and 5.
        String text = "abcdefghijklmnopqrstuvwxy";
        List<Map<String, Object>> records = LogbackOutput.records(LogbackOutput.of(new StructuredLayout(), () ->
            new StructuredLogger("orders", -1, false, 10).info(text)));

        assertEquals(3, records.size());
        // Each wrappedLogId is an 8-character id, an underscore, the 1-based part number, a colon
        // and the part count.
        Pattern logId = Pattern.compile("([0-9a-f-]{8})_(\\d):3");
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            Matcher matcher = logId.matcher((String) message(records.get(i)).get("wrappedLogId"));
            assertTrue(matcher.matches());
            assertEquals(String.valueOf(i + 1), matcher.group(2));
            // All parts share the first part's id and its utcTime, and their texts join back into
            // the original.
            assertEquals(((String) message(records.get(0)).get("wrappedLogId")).substring(0, 8), matcher.group(1));
            assertEquals(data(records.get(0)).get("utcTime"), data(records.get(i)).get("utcTime"));
            joined.append(message(records.get(i)).get("messageText"));
        }
        assertEquals(text, joined.toString());
    }

    @Test
    void asJsonWritesTheRecordAsOneJsonMessage() {
        // With only %msg in the pattern, any JSON in the output comes from the logger itself
        // rather than from a structured layout.
        PatternLayout messageOnly = new PatternLayout();
        messageOnly.setPattern("%msg");
        String out = LogbackOutput.of(messageOnly, () -> {
            MDC.put("source", "shop");
            new StructuredLogger("orders", -1, true).info(new Event("checkout.start"), "hello");
        });

        Map<String, Object> record = new MapTool().fromJsonText(out);
        assertEquals("shop", record.get("source"));
        assertEquals("checkout.start", record.get("event"));
        assertEquals(Map.of("messageText", "hello"), message(record));
    }
}
