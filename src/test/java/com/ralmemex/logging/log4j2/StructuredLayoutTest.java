/*
 * Checks the log4j2 StructuredLayout configured by log4j2-test.xml by capturing System.out while
 * one StructuredLogger call and two plain slf4j calls run. The StructuredLogger record must come
 * out as its own JSON line. Each plain event is wrapped as a FRAMEWORK record with source shop,
 * version 1.2, the host name as instance id and the logger name as logClass, and the error event
 * adds error class, message, stacktrace and causes.
 */
package com.ralmemex.logging.log4j2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralmemex.logging.Event;
import com.ralmemex.logging.StructuredLogger;
import com.ralmemex.logging.utils.MapTool;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs with slf4j bound to log4j2, which loads the layout from log4j2-test.xml.
 */
@SuppressWarnings("unchecked")
class StructuredLayoutTest {

    @Test
    void writesRtapRecordsAsTheyAreAndWrapsOtherEventsInTheFrameworkEnvelope() throws Exception {
        Exception failure = new IllegalStateException("disk full", new RuntimeException("io"));
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Output is read from System.out, so a UTF-8 buffer with autoflush replaces it, and the
        // finally block puts the console back even if a call throws.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            new StructuredLogger("orders").info(new Event("checkout.start"), "hello {}", "world");
            Logger logger = LoggerFactory.getLogger("com.shop.Orders");
            logger.info("order placed");
            logger.error("order failed", failure);
        } finally {
            System.setOut(console);
        }

        String[] lines = out.toString(StandardCharsets.UTF_8).split("\n");
        // One line per logging call, so each event is written as a single line.
        assertEquals(3, lines.length);
        MapTool mapTool = new MapTool();
        Map<String, Object> record = mapTool.fromJsonText(lines[0]);
        assertEquals("checkout.start", record.get("event"));
        assertEquals("hello world", mapTool.getNestedValue(record, String.class, "data", "message", "messageText"));
        assertEquals("orders.rtap", mapTool.getNestedValue(record, String.class, "data", "logClass"));

        for (String line : List.of(lines[1], lines[2])) {
            Map<String, Object> framework = mapTool.fromJsonText(line);
            assertEquals("shop", framework.get("source"));
            assertEquals("FRAMEWORK", framework.get("event"));
            Map<String, Object> data = (Map<String, Object>) framework.get("data");
            assertEquals("1.2", data.get("versionId"));
            assertEquals(InetAddress.getLocalHost().getHostName(), data.get("instanceId"));
            assertEquals("com.shop.Orders", data.get("logClass"));
            // Both plain messages come out cut to their first five characters, order.
            assertEquals("order", mapTool.getNestedValue(data, String.class, "message", "messageText"));
        }
        Map<String, Object> errorRecord = mapTool.fromJsonText(lines[2]);
        assertEquals("ERROR", mapTool.getNestedValue(errorRecord, String.class, "data", "logLevel"));
        Map<String, Object> error = mapTool.getNestedMap(errorRecord, "data", "message");
        assertEquals("java.lang.IllegalStateException", error.get("errorClass"));
        assertEquals("disk full", error.get("errorMessage"));
        // Two stacktrace lines and one cause entry, for the wrapped RuntimeException.
        assertEquals(2, ((List<String>) error.get("stacktrace")).size());
        assertEquals(1, ((List<Object>) error.get("errorCause")).size());
    }
}
