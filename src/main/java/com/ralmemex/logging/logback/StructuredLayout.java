/*
 * Turns each logback event into one JSON line. Events from loggers whose name ends in ".rtap" have
 * their first argument map serialized as is, or their formatted message used when there are no
 * arguments. All other events get a context map (timestamp, level, thread, instance, version,
 * MDC-derived ids, logger name) plus a message block, wrapped in a payload with source and event
 * name. Instance id, source and version are also written to the calling thread's SLF4J MDC, so
 * those values are shared with later events on that thread.
 */
package com.ralmemex.logging.logback;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxy;
import ch.qos.logback.core.LayoutBase;

import com.ralmemex.logging.EventType;
import com.ralmemex.logging.HyattLogSchema;
import com.ralmemex.logging.LoggerLayout;
import com.ralmemex.logging.RtapSchema;
import com.ralmemex.logging.utils.LogTools;
import com.ralmemex.logging.utils.StructuredFormat;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.MDC;

/**
 * This class is used to log the event in JSON format.
 */
public class StructuredLayout extends LayoutBase<ILoggingEvent> implements LoggerLayout {

   /**
    * Key of the logback context property read when no instance id has been configured.
    */
   public static final String HOSTNAME = "HOSTNAME";

   private final StructuredFormat sFormat;


    /**
     * Passed unchanged to buildErrorData with each thrown error; -1 is the default when
     * setBacktraceLimit is never called.
     */
    private int backtraceLimit = -1;
    private String instanceId;
    private String appName;
    private String appVersion;
    private int maxMessageTextLength = LogTools.DEFAULT_MAX_WIDTH;


   public StructuredLayout() {
      sFormat = new StructuredFormat();
   }

    @Override
    public void setBacktraceLimit(int backtraceLimit) {
      this.backtraceLimit = backtraceLimit;
   }

   @Override
   public void setInstanceId(String instanceId) {
      this.instanceId = instanceId;
   }

    @Override
    public void setApplicationName(String applicationName) {
        appName = applicationName;
    }

    @Override
    public void setApplicationVersion(String applicationVersion) {
        appVersion = applicationVersion;
    }
 
    @Override
    public void setMaximumMessageTextLength(int maxMessageLength) {
        maxMessageTextLength = maxMessageLength;
    }

   @Override
   public String doLayout(ILoggingEvent event) {
      return doLayoutInJson(event);
   }

   private String doLayoutInJson(ILoggingEvent event) {

      if (event.getLoggerName().endsWith(".rtap")) {
         
         String jsonText =   buildJsonLogStringFromRtapLogger(event);
         // A newline is added only when missing, so text that already ends in one does not gain a
         // blank line.
         if (jsonText.endsWith("\n")) {
            return jsonText;
         }
         return jsonText + "\n";

      } 
      // else - normal logger- start to build data elements
      Map<String, Object> data = buildContextMap(event);
      // Because data is a LinkedHashMap, the message block is added as its last entry, after the
      // context fields.
      Map<String, Object> messageData = buildMessageBlock(event);
      data.put(HyattLogSchema.MESSAGE.getKey(), messageData);

      // Insertion order here fixes the order source, event, data in the payload map.
      Map<String, Object> logPayload = new LinkedHashMap<>();
      logPayload.put(RtapSchema.SOURCE.getKey(), determineSource());
      logPayload.put(RtapSchema.EVENT.getKey(), EventType.APP_FRAMEWORK.getEvent().getEventName());
      logPayload.put(RtapSchema.DATA.getKey(), data);
      String jsonMessage = sFormat.convertDataMapToJson(logPayload);

      return jsonMessage + "\n";
   }

   private String buildJsonLogStringFromRtapLogger(ILoggingEvent event) {

      // create JSON data from event args sent via Slf4j Logger.
      try {

         // A first argument that is not a Map throws ClassCastException; that, like any conversion
         // failure, is caught and replaced with the fixed text below.
         if (event.getArgumentArray() != null && event.getArgumentArray().length > 0) {
            @SuppressWarnings("unchecked")
            Map<String, Object> logData = (Map<String, Object>) event.getArgumentArray()[0];
            return sFormat.convertDataMapToJson(logData);
         }
         // Used for rtap events logged without arguments; the formatted message is returned
         // without conversion.
         return event.getFormattedMessage();         

      } catch (Exception e) {
         return "Could Not Create JSON data From Event Args";
      }

   }

   private Map<String, Object> buildContextMap(ILoggingEvent event) {

      Map<String, Object> data = new LinkedHashMap<>();
      data.put(HyattLogSchema.TIMESTAMP.getKey(), sFormat.timestamp(event.getTimeStamp()));
      data.put(HyattLogSchema.LEVEL.getKey(), event.getLevel().toString());
      data.put(HyattLogSchema.THREAD_ID.getKey(), event.getThreadName());
      data.put(HyattLogSchema.INSTANCE_ID.getKey(), determineInstance(event));
      data.put(HyattLogSchema.VERSION_ID.getKey(), determineVersion());
      sFormat.updateDataWithNonNullKeyValue(data, HyattLogSchema.CLIENT_ID);
      sFormat.updateDataWithNonNullKeyValue(data, HyattLogSchema.SESSION_ID);
      sFormat.updateDataWithNonNullKeyValue(data, HyattLogSchema.REQUEST_ID);
      sFormat.updateDataWithNonNullKeyValue(data, HyattLogSchema.APP_CHAIN);
      data.put(HyattLogSchema.LOGGING_CLASS .getKey(), event.getLoggerName());

      return data;
   }

   private String determineInstance(ILoggingEvent event) {

      // if not set use the host name.
      if (instanceId == null) {
         // The layout's logback context computes HOSTNAME when asked, and the id is cached once
         // non-null. If the property is missing, the lookup repeats on every event.
         instanceId = getContext().getProperty(HOSTNAME);
      }
      // Written on every event, so the thread's MDC always holds the instance id used in the
      // output.
      MDC.put(HyattLogSchema.INSTANCE_ID.getKey(), instanceId);
      return instanceId;
   }

   private String determineSource() {

      String source = MDC.get(RtapSchema.SOURCE.getKey());
      // A source already in the MDC takes precedence over appName; otherwise appName is stored so
      // later events on this thread find it.
      if (source == null) {
         MDC.put(RtapSchema.SOURCE.getKey(), appName);
         return appName;
      }

      return source;
   }

   private String determineVersion() {

      String version = MDC.get(HyattLogSchema.VERSION_ID.getKey());
      // Same precedence as determineSource: an MDC version wins, else appVersion is stored and
      // returned.
      if (version == null) {
         MDC.put(HyattLogSchema.VERSION_ID.getKey(), appVersion);
         return appVersion;
      }

      return version;
   }

   private Map<String, Object> buildMessageBlock(ILoggingEvent event) {

      Map<String, Object> message = new HashMap<>();
      
    //limit the width of the message text.
      String fixedWidth = LogTools.truncateString(event.getFormattedMessage(), maxMessageTextLength);
     message.put(HyattLogSchema.MESSAGE_TEXT.getKey(), fixedWidth);

      ThrowableProxy throwableProxy = (ThrowableProxy) event.getThrowableProxy();
      if (throwableProxy == null) {
         return message;
      }

      // Error fields are merged into the same map as the message text, so an error key equal to
      // the message text key would replace it.
      message.putAll(sFormat.buildErrorData(throwableProxy.getThrowable(), backtraceLimit));
      return message;
   }

}
