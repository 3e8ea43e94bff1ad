package com.ralmemex.logging.log4j2;

import com.ralmemex.logging.EventType;
import com.ralmemex.logging.HyattLogSchema;
import com.ralmemex.logging.LoggerLayout;
import com.ralmemex.logging.RtapSchema;
import com.ralmemex.logging.utils.LogTools;
import com.ralmemex.logging.utils.StructuredFormat;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Node;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginConfiguration;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.AbstractStringLayout;
import org.slf4j.MDC;

/**
 * This class is used to log the event in JSON format. 
 */
@Plugin(name = "StructuredLayout", category = Node.CATEGORY, elementType = Layout.ELEMENT_TYPE, printObject = true)
public class StructuredLayout extends AbstractStringLayout implements LoggerLayout {

   public static final String HOSTNAME = "hostName";

   private final StructuredFormat sFormat;

   private int backtraceLimit;
   private String instanceId;
   private String appName;
   private String appVersion;
   /**
    * Message text is capped at 10000 characters by default; setMaximumMessageTextLength replaces
    * the cap.
    */
   private int maxMessageTextLength = LogTools.DEFAULT_MAX_WIDTH;

   @Override
   public void setBacktraceLimit(int backtraceLimit) {
      this.backtraceLimit = backtraceLimit;
   }

   /**
    * Name of the instance in cluster. 
    * @param instanceId name of the instance as defined in cluster. 
    */
   @Override
   public void setInstanceId(String instanceId) {
      this.instanceId = instanceId;
   }

   /**
    * Name of the application.
    * @param applicationName name of the application. 
    */
   @Override
   public void setApplicationName(String applicationName) {
        appName = applicationName;
   }

   /**
    * The version of the application. 
    * @param applicationVersion version of the application. 
    */
    @Override
    public void setApplicationVersion(String applicationVersion) {
        appVersion = applicationVersion;
    }
 
    /**
     * Allows static alteration of the width for the log message.
     * @param maxMessageLength number of characters to trim log text to.
     */
    @Override
    public void setMaximumMessageTextLength(int maxMessageLength) {
        maxMessageTextLength = maxMessageLength;
    }

    /**
     * Creates a layout that outputs the log event data as JSON format. 
     * @param configuration the configuration whose hostName property is the default instance id
     * @param charset the charset to be used for the log
     */
    protected StructuredLayout(Configuration configuration, Charset charset) {
        super(configuration, charset, null, null);
        sFormat = new StructuredFormat();
        // The limit is -1 until setBacktraceLimit is called, and is passed unchanged to
        // buildErrorData.
        backtraceLimit = -1;
    }
    
    /**
     * Creates the layout from the attributes of a log4j2 configuration element.
     */
    @PluginFactory
    public static StructuredLayout createLayout(@PluginConfiguration Configuration configuration,
            @PluginAttribute(value = "charset", defaultString = "UTF-8") Charset charset,
            @PluginAttribute(value = "backtraceLimit", defaultInt = -1) int backtraceLimit,
            @PluginAttribute("instanceId") String instanceId,
            @PluginAttribute("applicationName") String applicationName,
            @PluginAttribute("applicationVersion") String applicationVersion,
            @PluginAttribute(value = "maximumMessageTextLength", defaultInt = LogTools.DEFAULT_MAX_WIDTH) int maximumMessageTextLength) {
        StructuredLayout layout = new StructuredLayout(configuration, charset);
        layout.setBacktraceLimit(backtraceLimit);
        layout.setInstanceId(instanceId);
        layout.setApplicationName(applicationName);
        layout.setApplicationVersion(applicationVersion);
        layout.setMaximumMessageTextLength(maximumMessageTextLength);
        return layout;
    }

    /**
     * Logs event data in JSON format.
     * @param event the event used to log stuff
     */
    @Override
    public String toSerializable(LogEvent event) {
       return doJsonLayout(event);
    }
    
    private String doJsonLayout(LogEvent event) {

        // Loggers whose name ends in ".rtap" pass a prebuilt record as their first parameter, and
        // it is written as is. Events from all other loggers are wrapped in a source, event and
        // data envelope.
        if (event.getLoggerName().endsWith(".rtap")) {
            
            String jsonText = buildJsonLogString(event);
            // A newline is added only when missing, so no blank line follows a record that already
            // ends in one.
            if (jsonText.endsWith("\n")) {
                return jsonText;
            }
            return jsonText + "\n";
        }
        
        //normal logger- start to build data elements
        Map<String, Object> data = buildContextMap(event);
        Map<String, Object> messageData = buildMessageBlock(event);
        data.put(HyattLogSchema.MESSAGE.getKey(), messageData);
        
        // Insertion order sets the JSON key order: source, event, data.
        Map<String, Object> logPayload = new LinkedHashMap<>();
        logPayload.put(RtapSchema.SOURCE.getKey(), determineSource());
        logPayload.put(RtapSchema.EVENT.getKey(), EventType.APP_FRAMEWORK.getEvent().getEventName());
        logPayload.put(RtapSchema.DATA.getKey(), data);
        String jsonMessage = sFormat.convertDataMapToJson(logPayload);
        
        return jsonMessage + "\n";
    }

        
    private String buildJsonLogString(LogEvent event) {
        
        //create JSON data from event args sent via Slf4j Logger.
        try {
            
            // The first parameter must be a Map. Any other type, or a failed conversion, lands in
            // the catch block.
            if (event.getMessage().getParameters() != null && event.getMessage().getParameters().length > 0) {
                @SuppressWarnings("unchecked")
                Map<String, Object> logData = (Map<String, Object>) event.getMessage().getParameters()[0];
                return sFormat.convertDataMapToJson(logData);
            } 
            // With no parameters the formatted message is used. It is trimmed so the check below
            // adds exactly one trailing newline.
            return event.getMessage().getFormattedMessage().trim();
            
        } catch (Exception e) {
            // Any exception yields this fixed text, so the event is still written as one line.
            return "Could Not Create JSON data From Event Args";
        }
    }

    private Map<String, Object> buildContextMap(LogEvent event) {
        
        // LinkedHashMap keeps the context fields in the order they are added.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put(HyattLogSchema.TIMESTAMP.getKey(), sFormat.timestamp(event.getTimeMillis()));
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

    private String determineInstance(LogEvent event) {
        
        //if not set use the configured hostName property.
        if (instanceId == null) {
            if (getConfiguration() != null) {
                // The id is resolved once and then cached. With no configuration, "missing" is
                // cached for good. If the hostName property is absent, the id stays null and the
                // lookup repeats on the next event.
                instanceId = getConfiguration().getProperties().get(HOSTNAME);
            } else {
                instanceId = "missing";
            }
            
        }
        // This runs on every event and puts the id into the current thread's MDC.
        MDC.put(HyattLogSchema.INSTANCE_ID.getKey(), instanceId);
        return instanceId;
    }
    
    private String determineSource() {

        // A source already in the calling thread's MDC wins over the configured application name.
        // Otherwise the name is stored there for later events on this thread.
        String source = MDC.get(RtapSchema.SOURCE.getKey());
        if (source == null) {
            MDC.put(RtapSchema.SOURCE.getKey(), appName);
            return appName;
        }

        return source;
    }
 
    private String determineVersion() {

        // Same precedence as the source: a version already in the MDC wins over the configured
        // one.
        String version = MDC.get(HyattLogSchema.VERSION_ID.getKey());
        if (version == null) {
            MDC.put(HyattLogSchema.VERSION_ID.getKey(), appVersion);
            return appVersion;
        }

        return version;
    }

    private Map<String, Object> buildMessageBlock(LogEvent event) {

        // A HashMap gives no fixed order between the message text and the error fields.
        Map<String, Object> message = new HashMap<>();
        
        //limit the width of the message text.
        String fixedWidth = LogTools.truncateString(event.getMessage().getFormattedMessage(), maxMessageTextLength);
        message.put(HyattLogSchema.MESSAGE_TEXT.getKey(), fixedWidth);
        
        Throwable t = event.getThrown();
        if (t == null) {
            return message;        
        }
        
        message.putAll(sFormat.buildErrorData(t, backtraceLimit));
        return message;

    }
}
