/*
 * Pins the map and JSON helpers of MapTool and StructuredFormat, which give the same results where
 * both offer a method. Covers JSON conversion, nested lookup, copy-and-update, pretty and
 * flattened printing, UTC timestamps, and error maps built from a throwable.
 */
package com.ralmemex.logging.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class StructuredFormatTest {

    private final MapTool mapTool = new MapTool();
    private final StructuredFormat format = new StructuredFormat();

    @Test
    void convertsJsonTextToMapsAndBack() {
        String json = "{\"a\":1,\"b\":{\"c\":\"x\"}}";
        Map<String, Object> data = mapTool.fromJsonText(json);

        assertEquals(Map.of("a", 1, "b", Map.of("c", "x")), data);
        // The round trip reproduces the compact text exactly, so key order and the absence of
        // spaces are kept.
        assertEquals(json, format.convertDataMapToJson(data));
        assertEquals(data, format.convertJsonDataToMap(json));
        // Unparsable text yields an empty map instead of an exception.
        assertEquals(Map.of(), mapTool.fromJsonText("{not json"));
        assertEquals(Map.of(), format.convertJsonDataToMap("{not json"));
    }

    @Test
    void looksUpNestedMapsAndValues() {
        Map<String, Object> data = mapTool.fromJsonText("{\"a\":{\"b\":{\"c\":2}}}");

        assertEquals(Map.of("c", 2), mapTool.getNestedMap(data, "a", "b"));
        assertEquals(Map.of("c", 2), format.getNestedMap(data, "a", "b"));
        assertEquals(2, mapTool.getNestedValue(data, Integer.class, "a", "b", "c"));
        assertEquals(2, format.getNestedValue(data, Integer.class, "a", "b", "c"));
        // A missing key anywhere on the path gives null.
        assertNull(mapTool.getNestedMap(data, "x", "b"));
        assertNull(format.getNestedValue(data, Integer.class, "x", "c"));
    }

    @Test
    void clonesAndUpdatesLeavingTheOriginalUntouched() {
        Map<String, Object> data = mapTool.fromJsonText("{\"a\":{\"b\":1}}");
        Map<String, Object> clone = mapTool.cloneAndUpdateNestedValue(data, 2, "a", "b");

        assertEquals(Map.of("a", Map.of("b", 2)), clone);
        // The original nested map still holds 1, so the update does not reach through to the maps
        // it started from.
        assertEquals(Map.of("a", Map.of("b", 1)), data);
    }

    @Test
    void printsPrettyAndFlattened() {
        Map<String, Object> data = mapTool.fromJsonText("{\"a\":1,\"b\":{\"c\":2}}");

        assertEquals("a=1,\nb={\nc=2,\n}\n", format.prettyPrintLogData(data));
        // With no include or exclude set, every leaf value is printed, nested ones included, each
        // followed by a pipe.
        assertEquals("1|2|", format.printFlattenedMapValues(data, null, null));
        assertEquals("2|", format.printFlattenedMapValues(data, Set.of("c"), null));
        assertEquals("a:1|c:2|", format.printFlattenedMapValuesAndKeys(data, Set.of(), Set.of()));
        // a is both included and excluded, and the exclusion wins.
        assertEquals("c:2|", format.printFlattenedMapValuesAndKeys(data, Set.of("a", "c"), Set.of("a")));
    }

    @Test
    void formatsEpochMillisInUtc() {
        assertEquals("1970-01-01T00:00:00.000+00:00", format.timestamp(0L));
        // 1_000_000_000_000 milliseconds is 1,000,000,000 seconds after the epoch.
        assertEquals("2001-09-09T01:46:40.000+00:00", format.timestamp(1_000_000_000_000L));
    }

    @Test
    void buildsErrorDataWithAStacktraceListOrBlob() {
        Exception failure = new IllegalStateException("disk full", new RuntimeException("io"));
        Map<String, Object> errorData = format.buildErrorData(failure, 1);
        Map<String, Object> blobData = format.buildErrorDataWithStacktraceBlob(failure, 2);

        // errorClass here holds the Class object, not its name.
        assertEquals(IllegalStateException.class, errorData.get("errorClass"));
        assertEquals(1, ((List<?>) errorData.get("stacktrace")).size());
        assertEquals(1, ((List<?>) errorData.get("errorCause")).size());
        assertEquals("disk full", blobData.get("errorMessage"));
        // The blob form joins the two stack lines with newlines and leaves out the causes.
        assertEquals(2, ((String) blobData.get("stacktrace")).split("\n").length);
        assertFalse(blobData.containsKey("errorCause"));
        // A null throwable yields a map without errorClass rather than throwing.
        assertNull(format.buildErrorData(null, 1).get("errorClass"));
    }
}
