/*
 * Builds and renders structured log data: it converts maps to and from JSON, looks up nested maps
 * by key path, renders maps as flattened or line-based text, and formats UTC timestamps. It also
 * turns a Throwable into error maps keyed by HyattLogSchema keys. The error builders share
 * buildErrorEntry and two stack-trace helpers, which keep only the first backtraceLimit frames
 * when that limit is positive and smaller than the trace. updateDataWithNonNullKeyValue copies one
 * schema key's value from the SLF4J MDC into a caller's map.
 */
package com.ralmemex.logging.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralmemex.logging.HyattLogSchema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class StructuredFormat {

    private static final Logger LOG = LoggerFactory.getLogger(StructuredFormat.class);

    /**
     * Millisecond timestamp pattern ending in ZZ, which writes the zone offset with a colon
     * between hours and minutes.
     */
    public static final DateTimeFormatter UTC_DTF = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZZ");

    /**
     * Any serialization failure is logged and replaced by a fixed placeholder JSON object rather
     * than thrown, so callers always get a string.
     */
    public String convertDataMapToJson(Map<String, Object> rtapData) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            return objectMapper.writeValueAsString(rtapData);
        } catch (Exception e) {
            LOG.warn("Could Not Write Object As String", e);
            return "{\"todo\":\"fix your json\"}";
        }
    }

    /**
     * Any read failure is logged and gives an empty, mutable HashMap.
     */
    public Map<String, Object> convertJsonDataToMap(String jsonData) {
        try {
            return new ObjectMapper().readValue(jsonData, HashMap.class);
        } catch (Exception e) {
            LOG.warn("Could Not Read String Into Map", e);
            return new HashMap<>();
        }
    }

    /**
     * Each key descends one level. A missing key gives null, and a value that is not a map raises
     * ClassCastException. A null or empty path returns data itself.
     */
    public Map<String, Object> getNestedMap(Map<String, Object> data, String... keyPath) {
        if (keyPath == null || keyPath.length == 0) {
            return data;
        }
        Map<String, Object> subMap = data;
        for (String key : keyPath) {
            subMap = (Map<String, Object>) subMap.get(key);
            if (subMap == null) {
                return null;
            }
        }
        return subMap;
    }

    /**
     * Null arguments or a missing parent map give null instead of throwing. An empty keyPath still
     * fails in copyOfRange. Example: the path a,b,c reads key c from data.a.b, and the unchecked
     * cast defers any type mismatch to the caller.
     */
    public <T> T getNestedValue(Map<String, Object> data, Class<T> clazz, String... keyPath) {
        if (data == null || clazz == null || keyPath == null) {
            return null;
        }
        String[] path = Arrays.copyOfRange(keyPath, 0, keyPath.length - 1);
        String lastKey = keyPath[keyPath.length - 1];
        Map<String, Object> nested = this.getNestedMap(data, path);
        if (nested == null) {
            return null;
        }
        return (T) nested.get(lastKey);
    }

    /**
     * Renders each leaf as key=value, followed by a comma and newline, in the map's iteration
     * order. A nested map becomes key={, its own recursive rendering, and a closing brace line,
     * with no indentation. Example: {a=1, b={c=2}} gives the lines "a=1,", "b={", "c=2," and "}".
     * An empty nested map yields just the brace lines.
     */
    public String prettyPrintLogData(Map<String, Object> dataMap) {
        if (dataMap == null || dataMap.isEmpty()) {
            return "";
        }

        String eq = "=";
        StringBuilder sb = new StringBuilder();

        for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
            if (entry.getValue() instanceof Map) {
                String subMap = prettyPrintLogData((Map<String, Object>) entry.getValue());
                sb.append(entry.getKey()).append(eq)
                        .append("{").append("\n");
                sb.append(subMap);
                sb.append("}").append("\n");
            } else {
                sb.append(entry.getKey()).append(eq)
                        .append(entry.getValue()).append(",").append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Recurses into nested maps without writing their own keys, so leaves from every level land in
     * one flat key:value| sequence. The include and exclude filters apply to leaf keys at every
     * depth. A null or empty set imposes no filter, and a key in both sets is dropped. Example:
     * {a=1, b={c=2}} gives a:1|c:2|.
     */
    public String printFlattenedMapValuesAndKeys(Map<String, Object> data, Set<String> includeKeys, Set<String> excludeKeys) {
        if (data == null || data.isEmpty()) {
            return "";
        }

        boolean includesEmpty = includeKeys == null || includeKeys.isEmpty();
        boolean excludesEmpty = excludeKeys == null || excludeKeys.isEmpty();

        String delim = "|";

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            if (!(entry.getValue() instanceof Map)) {
                if (!includesEmpty && !includeKeys.contains(entry.getKey())) {
                    continue;
                }
                if (!excludesEmpty && excludeKeys.contains(entry.getKey())) {
                    continue;
                }

                sb.append(entry.getKey()).append(":").append(entry.getValue())
                        .append(delim);
                continue;
            } else {
                String subMap = printFlattenedMapValuesAndKeys((Map<String, Object>) entry.getValue(), includeKeys, excludeKeys);
                sb.append(subMap);
            }
        }

        return sb.toString();
    }

    /**
     * Same traversal and filtering as printFlattenedMapValuesAndKeys, but it writes only the
     * values, so {a=1, b={c=2}} gives 1|2|. A trailing delimiter is always left after the last
     * value.
     */
    public String printFlattenedMapValues(Map<String, Object> data, Set<String> includeKeys, Set<String> excludeKeys) {
        if (data == null || data.isEmpty()) {
            return "";
        }

        boolean includesEmpty = includeKeys == null || includeKeys.isEmpty();
        boolean excludesEmpty = excludeKeys == null || excludeKeys.isEmpty();

        String delim = "|";

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            if (!(entry.getValue() instanceof Map)) {
                if (!includesEmpty && !includeKeys.contains(entry.getKey())) {
                    continue;
                }
                if (!excludesEmpty && excludeKeys.contains(entry.getKey())) {
                    continue;
                }

                sb.append(entry.getValue())
                        .append(delim);
                continue;
            } else {
                String subMap = printFlattenedMapValues((Map<String, Object>) entry.getValue(), includeKeys, excludeKeys);
                sb.append(subMap);
            }
        }

        return sb.toString();
    }

    public String timestamp() {
        DateTime dateTime = new DateTime(DateTimeZone.UTC);
        return dateTime.toString(UTC_DTF);
    }

    /**
     * time is epoch milliseconds. Switching to UTC before formatting keeps the output independent
     * of the JVM's default zone.
     */
    public String timestamp(long time) {
        return new DateTime(time).withZone(DateTimeZone.UTC).toString(UTC_DTF);
    }

    /**
     * The top entry holds the throwable's own class, message and trimmed stack. Each cause down
     * the getCause chain becomes its own entry, outermost first, in a list under ERROR_CAUSE. That
     * list is empty when there is no cause, and every entry uses the same backtraceLimit.
     */
    public Map<String, Object> buildErrorData(Throwable t, int backtraceLimit) {
        if (t == null) {
            return this.handleNullThrowable();
        }

        Map<String, Object> errorData = this.buildErrorEntry(t, backtraceLimit);
        // build error cause stack
        Throwable cause = t.getCause();
        List<Object> errorCauses = new LinkedList<>();
        while (cause != null) {
            LinkedHashMap<String, Object> errorCause = this.buildErrorEntry(cause, backtraceLimit);
            errorCauses.add(errorCause);
            cause = cause.getCause();
        }

        errorData.put(HyattLogSchema.ERROR_CAUSE.getKey(), errorCauses);

        return errorData;
    }

    private LinkedHashMap<String, Object> buildErrorEntry(Throwable t, int backtraceLimit) {
        LinkedHashMap<String, Object> errorData = new LinkedHashMap<>();
        // Stores the Class object itself rather than its name, so its rendering depends on the
        // serializer or toString.
        errorData.put(HyattLogSchema.ERROR_CLASS.getKey(), t.getClass());
        errorData.put(HyattLogSchema.ERROR_MESSAGE.getKey(), t.getMessage());
        List<String> stackElements = this.simplifyStackTraceElements(t, backtraceLimit);
        errorData.put(HyattLogSchema.ERROR_STACK.getKey(), stackElements);
        return errorData;
    }

    /**
     * A null throwable gives a map in which the class, message and stack keys are present but
     * null, and the cause key is absent.
     */
    private Map<String, Object> handleNullThrowable() {
        Map<String, Object> errorData = new HashMap<>();
        errorData.put(HyattLogSchema.ERROR_CLASS.getKey(), null);
        errorData.put(HyattLogSchema.ERROR_MESSAGE.getKey(), null);
        errorData.put(HyattLogSchema.ERROR_STACK.getKey(), null);
        return errorData;
    }

    /**
     * Unlike buildErrorData, this joins the trimmed frames' toString forms into one
     * newline-separated string, and the cause chain is not recorded.
     */
    public Map<String, Object> buildErrorDataWithStacktraceBlob(Throwable t, int backtraceLimit) {
        if (t == null) {
            return this.handleNullThrowable();
        }
        StackTraceElement[] stackElements = this.getStackTraceElements(t, backtraceLimit);
        List<StackTraceElement> stes = Arrays.asList(stackElements);
        String stackBlob = stes.stream().map(ste -> ste.toString())
                .collect(Collectors.joining("\n"));
        Map<String, Object> errorData = new HashMap<>();
        errorData.put(HyattLogSchema.ERROR_CLASS.getKey(), t.getClass());
        errorData.put(HyattLogSchema.ERROR_MESSAGE.getKey(), t.getMessage());
        errorData.put(HyattLogSchema.ERROR_STACK.getKey(), stackBlob);
        return errorData;
    }

    /**
     * Formats each frame as class.method(file:line), for example com.x.A.run(A.java:42). The file
     * name can print as null and the line as a negative number when the frame lacks them.
     */
    private List<String> simplifyStackTraceElements(Throwable t, int backtraceLimit) {
        StackTraceElement[] stackElements = t.getStackTrace();
        if (stackElements == null) {
            return null;
        }
        int length = stackElements.length;
        // Example: with 40 frames, a limit of 10 keeps the first 10 frames. A limit of 0, a
        // negative limit, or a limit of 40 or more keeps all 40.
        int max = (backtraceLimit > 0 & backtraceLimit < length) ? backtraceLimit : length;

        List<String> errorStack = new ArrayList<>(max);
        for (int i = 0; i < max; i++) {
            StackTraceElement ste = stackElements[i];
            String details = ste.getClassName() +
                    "." +
                    ste.getMethodName() +
                    "(" + ste.getFileName() + ":" + ste.getLineNumber() + ")";
            errorStack.add(details);
        }
        return errorStack;
    }

    private StackTraceElement[] getStackTraceElements(Throwable t, int backtraceLimit) {
        StackTraceElement[] stackElements = t.getStackTrace();

        // Arrays.copyOf keeps the first backtraceLimit frames, which are the ones nearest the
        // throw point. Otherwise the full trace array is returned.
        if (backtraceLimit > 0 && backtraceLimit < stackElements.length) {
            stackElements = Arrays.copyOf(t.getStackTrace(), backtraceLimit);
        }
        return stackElements;
    }

    /**
     * Only a non-null MDC value is copied, so an existing entry in data for that key is left in
     * place when the MDC lacks it.
     */
    public void updateDataWithNonNullKeyValue(Map<String, Object> data, HyattLogSchema logKey) {
        Object value = MDC.get(logKey.getKey());
        if (value != null) {
            data.put(logKey.getKey(), value);
        }

    }

}
