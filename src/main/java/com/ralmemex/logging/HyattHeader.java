package com.ralmemex.logging;

/**
 * An enum representing Hyatt Headers that need to be transferred between applications.
 *
 */
public enum HyattHeader {

    /**
     * Values are HTTP header names. HyattLogSchema has same-named constants for all of these
     * except SOURCE_IP.
     */
    CLIENT_ID("X-Client-Id"),
    SESSION_ID("X-Session-Id"),
    REQUEST_ID("X-Hyatt-Transaction-Id"),
    SOURCE_IP("X-Forwarded-For"),
    REFERER("Referer");

    private final String key;

    HyattHeader(String code) {
        key = code;
    }

    public String getKey() {
        return key;
    }
}
