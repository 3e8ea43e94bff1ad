package com.ralmemex.logging.logback;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.LayoutBase;

import com.ralmemex.logging.HyattLogSchema;
import com.ralmemex.logging.RtapSchema;
import com.ralmemex.logging.utils.StructuredFormat;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * This is a logBack Layout class for logging on developer workstations.
 */
public class DevelopEnvLayout extends LayoutBase<ILoggingEvent> {

   //handy fields separator for pretty map printing.
   private static final String DELIM = "|";

   private final StructuredFormat structuredFormat = new StructuredFormat();

   /**
    * When true forces layout to convert RTAP Maps to JSON.
    */
   private boolean jsonFormat;
   
   /**
    * When true forces pretty printing with keys.
    */
   private boolean prettyPrintMap;

   /**
    * When true forces printing of values within DATA element of RTAP maps.
    */
   private boolean flatmapPrintValues;

   /**
    * When true forces printing of keys and values within DATA element of RTAP maps.
    */
   private boolean flatmapPrintKeyValues;

   private Set<String> includeFields;
   private Set<String> excludeFields;
   
   public DevelopEnvLayout() {
      includeFields = new HashSet<>();
      excludeFields = new HashSet<>();
   }

   /**
    * When true forces layout to convert RTAP Maps to JSON.
    */
   public void setJsonFormat(boolean jsonFormat) {
      this.jsonFormat = jsonFormat;
   }

   /**
    * When true forces producing of pretty map format. 
    */
   public void setPrettyPrintMap(boolean prettyPrintMap) {
      this.prettyPrintMap = prettyPrintMap;
   }
   
   /**
     * When true forces printing of values within DATA element of RTAP maps.
    */
   public void setFlatmapPrintValues(boolean flatmapPrintValues) {
      this.flatmapPrintValues = flatmapPrintValues;
   }
   
   /**
    * When true forces printing of keys and values within DATA element of RTAP maps.
    */
   public void setFlatmapPrintKeyValues(boolean flatmapPrintKeyValues) {
      this.flatmapPrintKeyValues = flatmapPrintKeyValues;
   }
   
   /**
    * Allows a list of key fields to be supplied for print when flat map printing is used. 
    */
   public void setIncludeFields(String includeFields) {
      if (StringUtils.isEmpty(includeFields)) {
         this.includeFields = new HashSet<>();
         return;
      } 
      // The string is split on commas with no trimming, so "a, b" yields "a" and " b". A null or
      // empty string clears the set.
      String[] keys = includeFields.split(",");
      this.includeFields = new HashSet<>(Arrays.asList(keys));
   }

   /**
    * Allows a list of key fields to be excluded for print when flat map printing is used. 
    */
   public void setExcludeFields(String excludeFields) {
      if (StringUtils.isEmpty(excludeFields)) {
         this.excludeFields = new HashSet<>();
         return;
      } 
      String[] keys = excludeFields.split(",");
      this.excludeFields = new HashSet<>(Arrays.asList(keys));
   }

   /**
    * This returns a read-only view of the current set. A later setter call swaps in a new set,
    * which a view taken earlier does not reflect.
    */
   public Set<String> getExcludeFields() {
      return Collections.unmodifiableSet(excludeFields);
   }
   
   public Set<String> getIncludeFields() {
      return Collections.unmodifiableSet(includeFields);
   }

   /**
    * Determines what to do with the formatted message. 
    * Events of rtap loggers have their structured data converted; others print the formatted message.
    */
   @Override
   public String doLayout(ILoggingEvent event) {
   
      // Other events print only the formatted message and a line end, with no level or timestamp.
      if (event.getLoggerName().endsWith(".rtap")) {
         return convertStructureLoggerData(event);
      }
      return event.getFormattedMessage() + "\n";
   }

   /**
    * The default behavior is to print the DATA map of the structured log data as is.
    * Settings allow JSON, pretty print of all data or just the values.
    */
   private String convertStructureLoggerData(ILoggingEvent event) {

      // Events from rtap loggers must carry at least one argument, and the first must be a Map;
      // otherwise this line throws.
      @SuppressWarnings("unchecked")
      Map<String, Object> log = (Map<String, Object>) event.getArgumentArray()[0];

      // The settings are checked in this order and the first true one wins: JSON, pretty map,
      // values, keys and values, then plain toString. Only JSON prints the whole record; the
      // others print just its DATA map.
      if (jsonFormat) {
         return structuredFormat.convertDataMapToJson(log) + "\n";
      }
      
      Map<String, Object> data = structuredFormat.getNestedMap(log, RtapSchema.DATA.getKey());
      
      if (prettyPrintMap) { 
         return prettyPrintMap(event, data);
      }

      if (flatmapPrintValues) {
         return structuredFormat.printFlattenedMapValues(data, includeFields, excludeFields) + "\n";
      }
      
      if (flatmapPrintKeyValues) { 
         return structuredFormat.printFlattenedMapValuesAndKeys(data, includeFields, excludeFields) + "\n";
      }
      return data.toString() + "\n";
   }

   /**
    * Creates simple format for development server logs.
    */
   private String prettyPrintMap(ILoggingEvent event, Map<String, Object> data) {

      StringBuilder sb = new StringBuilder();
      // The timestamp is read from the DATA map, not from the event.
      String timestamp = structuredFormat.getNestedValue(data, String.class, HyattLogSchema.TIMESTAMP.getKey());
      sb.append(timestamp).append(DELIM);
      sb.append(event.getLevel().toString()).append(DELIM);
      StackTraceElement caller = findElementForCaller(event);
      if (caller != null) {
         sb.append(caller.getFileName()).append(":").append(caller.getLineNumber()).append(DELIM);
      } else {
         sb.append(event.getLoggerName()).append(DELIM);
      }
      
      String msg = structuredFormat.prettyPrintLogData(data);
      sb.append(msg);
      return sb.toString();      
   }
   
   /**
    * Picks the first caller frame whose class name is a prefix of the logger name, e.g. class
    * "com.x.Foo" for logger "com.x.Foo.rtap". Returns null when no frame matches.
    */
   private StackTraceElement findElementForCaller(ILoggingEvent event) {

      for (StackTraceElement element : event.getCallerData()) {
         if (event.getLoggerName().startsWith(element.getClassName())) {
            return element;
         }
      }
      return null;
   }
}
