package com.ralmemex.logging;

/**
 * An enum representing the top-level keys of the data captured in an rtap log entry.
 */
public enum RtapSchema {

    /**
     * Keys of the outer map StructuredLogger builds. SOURCE is also the MDC key it reads.
     */
    SOURCE( "source" ),
    EVENT("event"),
    DATA("data");

    private final String key;

    RtapSchema( String keyText ) {
        this.key = keyText;
    }

    public String getKey() {
        return key;
    }
}
