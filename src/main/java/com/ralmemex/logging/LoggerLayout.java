package com.ralmemex.logging;

/**
 * An interface that defines the necessary values for a Logger Layout.
 *
 */
public interface LoggerLayout {

    /**
     * Sets the number of Stacktrace elements to include when logging.
     *
     * @param backtraceLimit the number of elements to include
     */
    void setBacktraceLimit( int backtraceLimit );

    /**
     * Sets the Instance Id in the Logger's Mapped Diagnostic Context
     *
     * @param instanceId the value for the Instance Id
     */
    void setInstanceId( String instanceId );

    /**
     * Set the application version
     *
     * @param applicationVersion the application version id
     */
    void setApplicationVersion( String applicationVersion );

    /**
     * Sets the application name in the Logger's Mapped Diagnostic Context
     *
     * @param applicationName the value for the application name
     */
    void setApplicationName( String applicationName );

    /**
     * Sets the Number of characters that are to be included before line wrapping occurs. All logs writing messages exceeding
     * this limit will be logged using multiple log messages linked together to form a single logical message text. A 'wrappedLogId' key will
     * be included within each log indicating it's place in the original string.
     *
     * @param maximumMessageTextLength the total number of characters before line wrapping
     */
    void setMaximumMessageTextLength( int maximumMessageTextLength );
}
