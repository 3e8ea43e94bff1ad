/*
 * Implements HyattLogger by building a nested map for each call and handing it to an SLF4J logger
 * whose name carries the ".rtap" suffix. Each public method formats its template with
 * MessageFormatter, then builds one map through normalLogData or, when the text is longer than
 * maxMessageTextLength, one map per chunk through wrappedLogData. Each map holds "source" (read
 * from the MDC) and "event" at the top, with "data" carrying level, thread, MDC values, logger
 * name and timestamp. Inside "data", "message" holds the text, user key/values and error data.
 * logIt then writes each map as JSON or as the map's own string form.
 */
package com.ralmemex.logging;

import com.ralmemex.logging.utils.LogTools;
import com.ralmemex.logging.utils.StructuredFormat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.slf4j.event.Level;
import org.slf4j.helpers.MessageFormatter;

/**
 * Instances hold only final fields set in the constructor; per-call data comes from the current
 * thread and the MDC.
 */
public class StructuredLogger implements HyattLogger {

    /**
     * Event names must be a non-empty run of digits, letters, underscore, hyphen or dot; any other
     * name is replaced by DEFAULT_EVENT_NAME in createEventText.
     */
    public static final Pattern EVENT_VALIDATION_REGEX = Pattern.compile("[\\da-zA-Z_\\-\\.]+");
    public static final Pattern RTAP_KEY_REGEX = Pattern.compile("[\\da-zA-Z_\\-\\.]+");
    /**
     * Appended to every logger name, so a logger for "com.x.Foo" writes under "com.x.Foo.rtap";
     * logging configuration has to target the suffixed name.
     */
    public static final String SUFFIX = ".rtap";
    /**
     * Resolves to "LOG", the APP_LOG event name, used whenever no event or an invalid one is
     * given.
     */
    public static final String DEFAULT_EVENT_NAME = EventType.APP_LOG.getEvent().getEventName();

    private final Logger logger;
    /**
     * Passed to StructuredFormat.buildErrorData to cap the stack elements written for a throwable;
     * shorter constructors pass -1.
     */
    private final int backtraceLimit;
    private final boolean asJson;
    /**
     * Zero or a negative value turns line wrapping off, because requiresLineWrap only wraps when
     * the width is above zero.
     */
    private final int maxMessageTextLength;
    /**
     * One instance per logger supplies timestamps, JSON conversion, error data and MDC lookups.
     */
    private final StructuredFormat structuredFormat;

    /**
     * Constructs a new Logger with the Provided Class
     *
     * @param clazz  the 'Class' that will be used to represent this Logger
     */
    public StructuredLogger(Class clazz) {
        // Defaults the backtrace limit to -1; how -1 is treated is decided by
        // StructuredFormat.buildErrorData.
        this(clazz, -1);
    }

    /**
     * New Structured Logger with a name.
     *
     * @param name the STructured Logger name
     */
    public StructuredLogger(String name) {
        this(name, -1);
    }

    /**
     * Constructs a new Logger with the Provided Class
     *
     * @param clazz          the 'Class' that will be used to represent this Logger
     * @param backtraceLimit the number of elements found in the stack that should be included
     */
    public StructuredLogger(Class clazz, int backtraceLimit) {
        // Uses the fully qualified class name, so the logger becomes "<package>.<Class>.rtap".
        this(clazz.getName(), backtraceLimit);
    }

    /**
     * Constructs a new Logger with the Provided name
     *
     * @param name          the 'name' of the class that will be used to represent this Logger
     * @param backtraceLimit the number of elements found in the stack that should be included
     */
    public StructuredLogger(String name, int backtraceLimit) {
        // Defaults to non-JSON output, where logIt passes the map itself to SLF4J.
        this(name, backtraceLimit, false);
    }

    /**
     * Constructs a new Logger with the Provided name
     *
     * @param name          the 'name' of the class that will be used to represent this Logger
     * @param backtraceLimit the number of elements found in the stack that should be included
     * @param asJson        whether or not to print the log as json.
     */
    public StructuredLogger(String name, int backtraceLimit, boolean asJson) {
        // Takes the wrap width from LogTools.DEFAULT_MAX_WIDTH.
        this(name, backtraceLimit, asJson, LogTools.DEFAULT_MAX_WIDTH);
    }

    /**
     * Constructs a new Logger with the Provided name
     *
     * @param name                     the 'name' of the class that will be used to represent this Logger
     * @param backtraceLimit            the number of elements found in the stack that should be included
     * @param asJson                   whether or not to print the log as json.
     * @param maxMessageTextLength the maximum number of characters in the messageText value before sending
     *                                 the message as multiple log lines with keys indicating the order for combining.
     */
    public StructuredLogger(String name, int backtraceLimit, boolean asJson, int maxMessageTextLength) {
        // Only the name is checked; the Class constructors read clazz.getName() before reaching
        // here.
        if (name == null) {
            throw new IllegalArgumentException("StructuredLogger3 Requires A non-null 'name' or 'class' and 'Format'!");
        }
        this.logger = LoggerFactory.getLogger(name + SUFFIX);
        this.backtraceLimit = backtraceLimit;
        this.structuredFormat = new StructuredFormat();
        this.asJson = asJson;
        this.maxMessageTextLength = maxMessageTextLength;
    }

    public int getBacktraceLimit() {
        return backtraceLimit;
    }

    public boolean isAsJson() {
        return asJson;
    }

    public int getMaxMessageTextLength() {
        return maxMessageTextLength;
    }

    @Override
    public void debug(String messageTemplate, Object... templateArgs) {
        // Both event and key/values are null, so the entry gets the "LOG" event and only a
        // messageText key.
        debug(null, null, messageTemplate, templateArgs );
    }

    @Override
    public void debug(Event eventName, String messageTemplate, Object... templateArgs) {
        debug(eventName, null, messageTemplate, templateArgs );
    }

    @Override
    public void debug(Event eventName, Map<String, Object> keyValues) {
        debug(eventName, keyValues, null, null);
    }

    /**
     * Shared worker for the three public debug forms; the level check comes first so no formatting
     * or map building happens when DEBUG is off.
     */
    private void debug(Event name, Map<String, Object> userData, String template, Object[] templateArgs) {
        if (!this.logger.isDebugEnabled()) {
            return;
        }
        String message = this.determineLogMessageText(template, templateArgs);

        // With maxMessageTextLength 100, a 250-character message goes down the wrapped path and a
        // 100-character one does not.
        if (requiresLineWrap(message, this.maxMessageTextLength)) {
            List<Map<String, Object>> logData = wrappedLogData(name, message, userData, null, HyattLogLevel.DEBUG);
            logIt(logData, this.asJson, Level.DEBUG);
        } else {
            Map<String, Object> data = normalLogData(name, message, userData, null, HyattLogLevel.DEBUG);
            logIt(data, this.asJson, Level.DEBUG);
        }
    }

    @Override
    public boolean isDebugEnabled() {
        // Lets callers skip building costly template arguments when DEBUG is off.
        return logger.isDebugEnabled();
    }

    @Override
    public void info(String messageTemplate, Object... templateArgs) {
        info(null, null, messageTemplate, templateArgs);
    }

    @Override
    public void info(Event eventName, String messageTemplate, Object... templateArgs) {
        info(eventName, null, messageTemplate, templateArgs);
    }

    @Override
    public void info(Event eventName, Map<String, Object> keyValues) {
        info(eventName, keyValues, null, null);
    }

    /**
     * Same flow as the debug worker, gated on INFO.
     */
    private void info(Event eventName, Map<String, Object> userData, String template, Object[] templateArgs) {
        if (!this.logger.isInfoEnabled()) {
            return;
        }
        String message = this.determineLogMessageText(template, templateArgs);

        if (requiresLineWrap(message, this.maxMessageTextLength)) {
            List<Map<String, Object>> logData = wrappedLogData(eventName, message, userData, null, HyattLogLevel.INFO);
            logIt(logData, this.asJson, Level.INFO );
        } else {
            Map<String, Object> data = normalLogData(eventName, message, userData, null, HyattLogLevel.INFO);
            logIt(data, this.asJson, Level.INFO );
        }
    }

    @Override
    public void warn(String messageTemplate, Object... templateArgs) {
        warn(null, null, messageTemplate, templateArgs);
    }

    @Override
    public void warn(Event eventName, String messageTemplate, Object... templateArgs) {
        warn(eventName, null, messageTemplate, templateArgs);
    }

    @Override
    public void warn(Event eventName, Map<String, Object> keyValues) {
        warn(eventName, keyValues, null, null);
    }

    /**
     * Same flow as the debug worker, gated on WARN.
     */
    private void warn(Event eventName, Map<String, Object> userData, String template, Object[] templateArgs) {
        if (!this.logger.isWarnEnabled()) {
            return;
        }
        String message = this.determineLogMessageText(template, templateArgs);

        if (requiresLineWrap(message, this.maxMessageTextLength)) {
            List<Map<String, Object>> logData = wrappedLogData(eventName, message, userData, null, HyattLogLevel.WARN);
            logIt(logData, this.asJson, Level.WARN );
        } else {
            Map<String, Object> data = normalLogData(eventName, message, userData, null, HyattLogLevel.WARN);
            logIt(data, this.asJson, Level.WARN );
        }
    }

    @Override
    public void error(String messageTemplate, Object... templateArgs) {
        // Builds the entry without its own level check; SLF4J's error call drops it if ERROR is
        // disabled.
        String message = this.determineLogMessageText(messageTemplate, templateArgs);

        if(requiresLineWrap(message, this.maxMessageTextLength)){
            List<Map<String, Object>> logData = wrappedLogData(null, message, null, null, HyattLogLevel.ERROR);
            logIt(logData, this.asJson, Level.ERROR);
        } else {
            Map<String, Object> data = normalLogData(null, message, null, null, HyattLogLevel.ERROR);
            logIt(data, this.asJson, Level.ERROR);
        }
    }

    @Override
    public void error(String messageTemplate, Throwable t) {
        // Passes no arguments, so the template is used verbatim and any "{}" markers stay in the
        // text.
        String message = this.determineLogMessageText(messageTemplate, null);

        if(requiresLineWrap( message, this.maxMessageTextLength )){
            List<Map<String, Object>> logData = wrappedLogData(null, message, null, t, HyattLogLevel.ERROR);
            logIt(logData, this.asJson, Level.ERROR );
        } else {
            Map<String, Object> data = normalLogData(null, message, null, t, HyattLogLevel.ERROR);
            logIt(data, this.asJson, Level.ERROR );
        }
    }

    @Override
    public void error(Event name, String messageTemplate, Object... templateArgs) {
        String message = this.determineLogMessageText( messageTemplate, templateArgs );

        if(requiresLineWrap( message, this.maxMessageTextLength )){
            List<Map<String, Object>> logData = wrappedLogData(name, message, null, null, HyattLogLevel.ERROR);
            logIt(logData, this.asJson, Level.ERROR);
        } else {
            Map<String, Object> data = normalLogData( name, message, null, null, HyattLogLevel.ERROR );
            logIt( data, this.asJson, Level.ERROR );
        }
    }

    @Override
    public void error(Event name, Throwable throwable, String messageTemplate, Object... templateArgs) {
        String message = this.determineLogMessageText(messageTemplate, templateArgs);

        if(requiresLineWrap( message, this.maxMessageTextLength )){
            List<Map<String, Object>> logData = wrappedLogData(name, message, null, throwable, HyattLogLevel.ERROR);
            logIt(logData, this.asJson, Level.ERROR);
        } else {
            Map<String, Object> data = normalLogData( name, message, null, throwable, HyattLogLevel.ERROR );
            logIt( data, this.asJson, Level.ERROR );
        }
    }

    @Override
    public void error(Event name, Map<String, Object> keyValues) {
        // With no template the message is null, so no wrapping is possible and the entry's message
        // holds a copy of keyValues.
        Map<String, Object> data = normalLogData( name, null, keyValues, null, HyattLogLevel.ERROR );
        logIt( data, this.asJson, Level.ERROR );
    }

    @Override
    public void error(Event name, Map<String, Object> keyValues, Throwable throwable) {
        // With no message, a copy of the caller's map becomes the message data, so the throwable's
        // error keys are written into the copy.
        Map<String, Object> data = normalLogData( name, null, keyValues, throwable, HyattLogLevel.ERROR );
        logIt( data, this.asJson, Level.ERROR );
    }


    /**
     * Chunks are written in list order, one log line each, so their wrappedLogId indexes appear in
     * ascending order.
     */
    private void logIt( List<Map<String, Object>> logData, boolean asJson, Level level ) {
        for ( Map<String, Object> data : logData ) {
            logIt( data, asJson, level );
        }
    }

    private void logIt( Map<String, Object> data, boolean asJson, Level level ) {
        String jsonMessage = null;

        // JSON is built only when requested; otherwise the map goes to SLF4J through "{}" and is
        // rendered with its toString.
        if ( asJson ) {
            jsonMessage = this.structuredFormat.convertDataMapToJson( data );
        }

        switch ( level ) {
            case DEBUG:
                if ( jsonMessage != null ) {
                    this.logger.debug( jsonMessage );
                } else {
                    this.logger.debug( "{}", data );
                }
                break;
            case INFO:
                if ( jsonMessage != null ) {
                    this.logger.info( jsonMessage );
                } else {
                    this.logger.info( "{}", data );
                }
                break;
            case WARN:
                if ( jsonMessage != null ) {
                    this.logger.warn( jsonMessage );
                } else {
                    this.logger.warn( "{}", data );
                }
                break;
            case ERROR:
                if ( jsonMessage != null ) {
                    this.logger.error( jsonMessage );
                } else {
                    this.logger.error( "{}", data );
                }
                break;
            // Level.TRACE, which this class never passes, would land here and be written at DEBUG.
            default:
                if ( jsonMessage != null ) {
                    this.logger.debug( jsonMessage );
                } else {
                    this.logger.debug( "{}", data );
                }
        }
    }

    /**
     * A null template yields a null message, which makes addMessageData omit messageText and
     * requiresLineWrap return false.
     */
    private String determineLogMessageText(String template, Object[] templateArgs) {
        if(template == null){
            return null;
        }
        String message;
        if ( templateArgs == null ) {
            message = template;
        } else {
            // For example, "user {} took {}ms" with ["bob", 12] becomes "user bob took 12ms";
            // surplus arguments are not placed in the text.
            message = MessageFormatter.arrayFormat(template, templateArgs).getMessage();
        }
        return message;
    }

    /**
     * Builds one complete entry per chunk of longMessage; every chunk repeats the event, common
     * data and any error data so each line can be read on its own.
     */
    private List<Map<String, Object>> wrappedLogData( Event event, final String longMessage, Map<String, Object> userData, Throwable t, HyattLogLevel level ) {
        // Taken once so every chunk of one message carries the same timestamp.
        String timestampText = this.structuredFormat.timestamp();

        // How the text is split is decided by LogTools.wrapText using the configured width.
        List<String> wrappedMessages = LogTools.wrapText( longMessage, this.maxMessageTextLength );

        List<Map<String, Object>> logData = new ArrayList<>();

        // One short id shared by all chunks; buildLogId joins it with the chunk index and total,
        // so three chunks get positions 1, 2 and 3 of 3 under one id.
        String wrappedId = LogTools.uuidWith( 8 );

        int index = 1;
        int maxCount = wrappedMessages.size();

        for ( String wrappedMessage : wrappedMessages ) {
            // When userData is null each chunk gets its own fresh map holding only that chunk's
            // text.
            Map<String, Object> messageData = this.addMessageData( wrappedMessage, userData );

            this.updateMessageDataWithError( messageData, t, level );

            messageData.put( HyattLogSchema.WRAPPED_LOG_ID.getKey(), LogTools.buildLogId( wrappedId, index, maxCount ) );

            // Rebuilt for each chunk, so the thread name and MDC values are read again every time.
            Map<String, Object> commonData = this.commonData( level );

            commonData.put( HyattLogSchema.TIMESTAMP.getKey(), timestampText );
            commonData.put( HyattLogSchema.MESSAGE.getKey(),  messageData );

            Map<String, Object> rtapData = this.rtapData(event);
            rtapData.put(RtapSchema.DATA.getKey(), commonData);
            logData.add(rtapData);
            index++;
        }
        return logData;
    }

    /**
     * Builds the single entry used when no wrapping is needed: source and event at the top, data
     * below, with the message map nested inside data.
     */
    private Map<String, Object> normalLogData( Event event, String message, Map<String, Object> userData, Throwable t, HyattLogLevel level ) {
        String timestampText = this.structuredFormat.timestamp();

        Map<String, Object> messageData = this.addMessageData( message, userData );

        // Error data is added only at ERROR level; at other levels a throwable argument is
        // ignored.
        this.updateMessageDataWithError( messageData, t, level );

        Map<String, Object> commonData = this.commonData( level );

        commonData.put( HyattLogSchema.TIMESTAMP.getKey(), timestampText );
        commonData.put( HyattLogSchema.MESSAGE.getKey(), messageData );

        Map<String, Object> rtapData = this.rtapData(event);
        rtapData.put(RtapSchema.DATA.getKey(), commonData);
        return rtapData;
    }

    /**
     * Merges the keys from buildErrorData into the message map, so they sit beside messageText and
     * user keys and replace any user key with the same name.
     */
    private void updateMessageDataWithError( Map<String, Object> messageData, Throwable t, HyattLogLevel level ) {
        if ( t != null && level == HyattLogLevel.ERROR ) {
            messageData.putAll( this.structuredFormat.buildErrorData( t, this.backtraceLimit ) );
        }
    }

    /**
     * Picks the message map by case: both present puts messageText into the caller's map, text
     * alone makes a new map, data alone copies it, and neither gives an empty map.
     */
    private Map<String, Object> addMessageData( String message, Map<String, Object> userData ) {
        if ( message != null && userData != null ) {
            // The caller's map is changed in place and returned, so later error and wrappedLogId
            // keys also land in it.
            userData.put(HyattLogSchema.MESSAGE_TEXT.getKey(), message);
            return userData;
        } else if ( message != null ) {
            Map<String, Object> messageData = new LinkedHashMap<>();
            messageData.put( HyattLogSchema.MESSAGE_TEXT.getKey(), message );
            return messageData;
        } else if ( userData != null && !userData.isEmpty() ) {
            // A copy keeps later error keys out of the caller's map; insertion order is kept in
            // the copy.
            return new LinkedHashMap<>( userData );
        } else {
            // Returns an empty map rather than null so the "message" key is always present in
            // data.
            return new LinkedHashMap<>();
        }
    }

    /**
     * Creates the top-level entry map in insertion order source, event, then data (added by the
     * caller).
     */
    private Map<String,Object> rtapData(Event eventName) {
        String eventText = this.createEventText(eventName);
        Map<String,Object> rtapData = new LinkedHashMap<>();
        // The source comes from the MDC key "source" and is stored as null when the MDC has no
        // such entry.
        rtapData.put(RtapSchema.SOURCE.getKey(), MDC.get(RtapSchema.SOURCE.getKey()) );
        rtapData.put(RtapSchema.EVENT.getKey(), eventText);
        return rtapData;
    }

    /**
     * Wraps only when the width is positive, the message exists and is strictly longer: width 100
     * wraps at 101 characters but not at 100.
     */
    private boolean requiresLineWrap(String message, int maxWidth) {
        if ( maxWidth > 0 && message != null ) {
            if ( message.length() > maxWidth ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gathers the fields shared by every entry, read fresh from the current thread and the MDC on
     * each call.
     */
    private Map<String, Object> commonData(HyattLogLevel logLevel) {
        Map<String, Object> commonData = new LinkedHashMap<>();

        commonData.put( HyattLogSchema.LEVEL.getKey(), logLevel.name() );
        // Records the thread's name, not its numeric id.
        commonData.put( HyattLogSchema.THREAD_ID.getKey(), Thread.currentThread().getName() );
        // Instance and version ids are stored even when the MDC has no value, so these keys appear
        // as null.
        commonData.put( HyattLogSchema.INSTANCE_ID.getKey(), MDC.get( HyattLogSchema.INSTANCE_ID.getKey() ) );
        commonData.put( HyattLogSchema.VERSION_ID.getKey(), MDC.get( HyattLogSchema.VERSION_ID.getKey() ) );
        // Client, session, request and app-chain values are added through StructuredFormat instead
        // of a direct put.
        this.structuredFormat.updateDataWithNonNullKeyValue( commonData, HyattLogSchema.CLIENT_ID );
        this.structuredFormat.updateDataWithNonNullKeyValue( commonData, HyattLogSchema.SESSION_ID );
        this.structuredFormat.updateDataWithNonNullKeyValue( commonData, HyattLogSchema.REQUEST_ID );
        this.structuredFormat.updateDataWithNonNullKeyValue( commonData, HyattLogSchema.APP_CHAIN );
        // The logger name includes the ".rtap" suffix added in the constructor.
        commonData.put( HyattLogSchema.LOGGING_CLASS.getKey(), this.logger.getName() );
        return commonData;
    }

    /**
     * Keeps a valid name as is: Event("order.placed") gives "order.placed", while Event("order
     * placed") fails the pattern because of the space and gives "LOG".
     */
    private String createEventText(Event eventName){
        if(eventName == null || !EVENT_VALIDATION_REGEX.matcher(eventName.getEventName()).matches()){
            return DEFAULT_EVENT_NAME;
        }
        return eventName.getEventName();
    }
}
