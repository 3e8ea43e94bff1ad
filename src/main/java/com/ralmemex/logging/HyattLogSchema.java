package com.ralmemex.logging;

/**
 * An enum representing the Hyatt Logging Schema specification for Log Key/Values. There are three general groups of
 * Key/Values.
 *
 * Group One Represents the Common Values present in every log message. Groups Two and Three are mutually exclusive
 * and represent user defined metrics and error keys/values.
 */
public enum HyattLogSchema {

    // Common Default Keys
    TIMESTAMP("utcTime"),
    SOURCE_TIME("sourceTime"),
    /**
     * StructuredLogger reads INSTANCE_ID and VERSION_ID from the MDC under these same strings, so
     * renaming a key also renames the MDC entry it expects.
     */
    LEVEL("logLevel"),
    LOGGING_CLASS("logClass"),
    INSTANCE_ID( "instanceId"),
    APP_SERVICE_ID("appServiceId"),
    VERSION_ID( "versionId" ),
    THREAD_ID("threadId"),
    CLIENT_ID("clientId"),
    REFERER("referer"),
    SESSION_ID("sessionId"),
    REQUEST_ID("requestId"),
    MESSAGE("message"),
    MESSAGE_TEXT("messageText"),

    // Common Error Data Keys
    ERROR_MESSAGE("errorMessage"),
    ERROR_CAUSE("errorCause"),
    ERROR_CLASS("errorClass"),
    ERROR_STACK("stacktrace"),

    // Common Metric Data Keys
    LATENCY("latency"),
    SUCCESS("success"),

    // Common Metric Keys
    METRIC("METRIC"),
    METRIC_ID("metricId"),
    METRIC_EVENT("METRIC_EVENT"),
    /**
     * StructuredLogger puts this key on every piece of a message split by line wrapping.
     */
    WRAPPED_LOG_ID("wrappedLogId"),

    // Common Event Delimiter
    EVENT_DELIM("|"),

    APP_CHAIN("appChain");

    private final String key;

    HyattLogSchema(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

}
