package com.ralmemex.logging;

/**
 * The levels a StructuredLogger writes. The name of a level is logged as the logLevel value.
 */
public enum HyattLogLevel {

    DEBUG,
    INFO,
    WARN,
    ERROR
}
