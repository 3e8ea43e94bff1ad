package com.ralmemex.logging;

import java.util.Map;

/**
 * Defines the Interface for a HyattLogger. It currently supports following logging levels:
 *  DEBUG | INFO | WARN | ERROR
 *
 * There are multiple ways in which to use Hyatt Logging. There are two general approaches supported. One is to replicate the
 * slf4j principles of using templated messages along with parameters and the other is to use a Key/Value structure. In
 * addition you can leverage these both in the same log.
 *
 * For drill down of reporting an Event should be used on each log. A default event will be used in cases where one is
 * not provided.
 *
 *
 */
public interface HyattLogger {

    /**
     * Logs a message at the DEBUG Level
     *
     * @param messageTemplate the template text that will be applied to its variables using the args
     * @param templateArgs the arguments that will replaced the {} markers in the message template
     */
    void debug(String messageTemplate, Object ... templateArgs);

    /**
     * Logs a message at the DEBUG Level using the given Domain Event and Message Template and arguments
     *
     * @param eventName the event name that will be used to report on the logged message
     * @param messageTemplate the template text that will be applied to its variables using the args
     * @param templateArgs the arguments that will replaced the {} markers in the message template
     */
    void debug(Event eventName, String messageTemplate, Object ... templateArgs);

    /**
     * Logs user original Key/Values provided with the log at the DEBUG level.
     *
     * @param eventName the event name that will be used to report on the logged message
     * @param keyValues the key value pairs that should be added to the log message
     */
    void debug(Event eventName, Map<String, Object> keyValues);

    /**
     * Checks whether debug level logging is enabled.
     *
     * @return true if debug is enabled, false otherwise
     */
    boolean isDebugEnabled();

    /**
     * Logs a message at the INFO Level using the given Message Template & Arguments
     *
     * @param messageTemplate the template text that will be applied to its variables using the args
     * @param templateArgs the arguments that will replaced the {} markers in the message template
     */
    void info(String messageTemplate, Object ... templateArgs);

    /**
     * Logs a message at the INFO Level using the given Domain Event and Message Template and arguments
     *
     * @param eventName the event name that will be used to report on the logged message
     * @param messageTemplate the template text that will be applied to its variables using the args
     * @param templateArgs the arguments that will replaced the {} markers in the message template
     */
    void info(Event eventName, String messageTemplate, Object ... templateArgs);

    /**
     * Logs user original Key/Values provided with the log at the INFO level.
     *
     * @param eventName the event name that will be used to report on the logged message
     * @param keyValues the key value pairs that should be added to the log message
     */
    void info(Event eventName, Map<String, Object> keyValues);

    /**
     * Logs a message at the WARN Level using the given Message Template & Arguments
     *
     * @param messageTemplate the template text that will be applied to its variables using the args
     * @param templateArgs the arguments that will replaced the {} markers in the message template
     */
    void warn(String messageTemplate, Object ... templateArgs);

    /**
     * Logs a message at the WARN Level using the given Domain Event and Message Template and arguments
     *
     * @param eventName the event name that will be used to report on the logged message
     * @param messageTemplate the template text that will be applied to its variables using the args
     * @param templateArgs the arguments that will replaced the {} markers in the message template
     */
    void warn(Event eventName, String messageTemplate, Object ... templateArgs);

    /**
     * Logs user original Key/Values provided with the log at the WARN level.
     *
     * @param eventName the event name that will be used to report on the logged message
     * @param keyValues the key value pairs that should be added to the log message
     */
    void warn(Event eventName, Map<String, Object> keyValues);

    /**
     * Logs a message at the ERROR Level using the given Message Template & Arguments
     *
     * @param messageTemplate the template text that will be applied to its variables using the args
     * @param templateArgs the arguments that will replaced the {} markers in the message template
     */
    void error(String messageTemplate, Object ... templateArgs);

    /**
     * Logs the provided message as well as the error data of the given throwable at the ERROR level.
     *
     * @param messageTemplate the formatted message that should be added to the log message
     * @param throwable the associated error data to be added to the log message
     */
    void error(String messageTemplate, Throwable throwable);

    /**
     * Logs a message at the ERROR Level using the given Domain Event and Message Template and arguments
     *
     * @param eventName the event name that will be used to report on the logged message
     * @param messageTemplate the template text that will be applied to its variables using the args
     * @param templateArgs the arguments that will replaced the {} markers in the message template
     */
    void error(Event eventName, String messageTemplate, Object ... templateArgs);

    /**
     * Logs the formatted message as well as the error data of the given throwable at the ERROR level.
     *
     * @param eventName the event name that will be used to report on the logged message
     * @param throwable the associated error data to be added to the log message
     * @param messageTemplate the formatted message that should be added to the log message
     * @param templateArgs the arguments that will replaced the {} markers in the message template
     */
    void error(Event eventName, Throwable throwable, String messageTemplate, Object ... templateArgs);

    /**
     * Logs original Key/Values provided at the ERROR level.
     *
     * @param eventName the event name that will be used to report on the logged message
     * @param keyValues the key value pairs that should be added to the log message
     */
    void error(Event eventName, Map<String, Object> keyValues);

    /**
     * Logs original Key/Values provided as well as the error data of the given throwable at the ERROR level.
     *
     * @param name the event name that will be used to report on the logged message
     * @param  keyVals the key value pairs that should be added to the log message
     * @param throwable the associated error data to be used with the Key/Value pairs
     */
    void error(Event name, Map<String, Object> keyVals, Throwable throwable);
}
