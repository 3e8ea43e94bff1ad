/*
 * Sets client and session ids in the MDC, then logs an info and an error through a plain slf4j
 * logger. It then uses StructuredLogger for a formatted message, a key-value map and an error with
 * its cause chain, a long message split over several records, and a record written as one JSON
 * message.
 */
package example;

import com.ralmemex.logging.Event;
import com.ralmemex.logging.StructuredLogger;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Logs through StructuredLogger and a plain slf4j logger. The host and its layout are chosen on the
 * command line: see the README.
 */
public class Example {

    public static void main(String[] args) {
        MDC.put("clientId", "client-7");
        MDC.put("sessionId", "session-42");

        Exception failure = new IllegalStateException("payment declined", new RuntimeException("card expired"));

        Logger plain = LoggerFactory.getLogger(Example.class);
        plain.info("plain message from {}", "slf4j");
        plain.error("plain error", failure);

        StructuredLogger logger = new StructuredLogger(Example.class.getName(), 3);
        logger.info(new Event("order.placed"), "order {} placed with {} items", 1001, 3);

        Map<String, Object> keyValues = new LinkedHashMap<>();
        keyValues.put("orderId", 1001);
        keyValues.put("total", 59.90);
        logger.warn(new Event("order.review"), keyValues);

        logger.error(new Event("order.failed"), failure, "order {} failed", 1001);

        // The text is 54 characters long, and the fourth argument splits it into pieces of 20
        // characters, as in the wrapping test. That gives three records of 20, 20 and 14.
        new StructuredLogger(Example.class.getName(), 3, false, 20)
            .info("a message long enough to be wrapped into three records");

        new StructuredLogger(Example.class.getName() + ".json", 3, true)
            .info(new Event("order.shipped"), "order {} shipped", 1001);
    }
}
