/*
 * Checks the logback StructuredLayout with its settings made in code. A plain slf4j warn with a
 * throwable becomes a FRAMEWORK record carrying the configured name, version and instance id, the
 * MDC sessionId, the logger name, a cut message text and error details, and the StructuredLogger
 * call that follows is written as its own record. A second case checks that the instance id falls
 * back to the local host name.
 */
package com.ralmemex.logging.logback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralmemex.logging.StructuredLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

@SuppressWarnings("unchecked")
class StructuredLayoutTest {

    @Test
    void writesRtapRecordsAsTheyAreAndWrapsOtherEventsInTheFrameworkEnvelope() {
        StructuredLayout layout = new StructuredLayout();
        layout.setApplicationName("shop");
        layout.setApplicationVersion("1.2");
        layout.setInstanceId("node-1");
        layout.setBacktraceLimit(2);
        // A limit of 5 cuts the formatted text order 7 failed to order.
        layout.setMaximumMessageTextLength(5);
        Exception failure = new IllegalStateException("disk full", new RuntimeException("io"));
        String out = LogbackOutput.of(layout, () -> {
            MDC.put("sessionId", "s-1");
            // slf4j takes the last argument as the throwable because it is a Throwable left over
            // after the single placeholder is filled.
            LoggerFactory.getLogger("com.shop.Orders").warn("order {} failed", 7, failure);
            new StructuredLogger("orders").info("hello");
        });

        // Framework records put source first, then event, then data.
        assertTrue(out.startsWith("{\"source\":\"shop\",\"event\":\"FRAMEWORK\",\"data\":{"));
        assertEquals(2, out.split("\n").length);
        assertTrue(out.endsWith("}\n"));
        List<Map<String, Object>> records = LogbackOutput.records(out);
        Map<String, Object> data = (Map<String, Object>) records.get(0).get("data");
        assertEquals("WARN", data.get("logLevel"));
        assertEquals("node-1", data.get("instanceId"));
        assertEquals("1.2", data.get("versionId"));
        assertEquals("s-1", data.get("sessionId"));
        assertEquals("com.shop.Orders", data.get("logClass"));
        Map<String, Object> message = (Map<String, Object>) data.get("message");
        assertEquals("order", message.get("messageText"));
        assertEquals("java.lang.IllegalStateException", message.get("errorClass"));
        assertEquals("disk full", message.get("errorMessage"));
        assertEquals(2, ((List<String>) message.get("stacktrace")).size());
        assertEquals(1, ((List<Object>) message.get("errorCause")).size());

        // The framework event left the application name in the MDC, where the rtap record finds it.
        Map<String, Object> record = records.get(1);
        assertEquals("shop", record.get("source"));
        // The StructuredLogger call gave no event, so its record carries LOG.
        assertEquals("LOG", record.get("event"));
        assertEquals("orders.rtap", ((Map<String, Object>) record.get("data")).get("logClass"));
    }

    @Test
    void instanceIdIsTheHostNameWhenNoneIsConfigured() throws UnknownHostException {
        // No setters are called, so the instance id has no configured value.
        String out = LogbackOutput.of(new StructuredLayout(), () -> LoggerFactory.getLogger("com.shop.Orders").info("placed"));

        Map<String, Object> data = (Map<String, Object>) LogbackOutput.records(out).get(0).get("data");
        assertEquals(InetAddress.getLocalHost().getHostName(), data.get("instanceId"));
    }
}
