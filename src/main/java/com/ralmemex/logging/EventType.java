/*
 * Fixed event names, each wrapped in a single Event built when the enum loads; DELIM holds the
 * pipe delimiter.
 */
package com.ralmemex.logging;

/**
 * A set of available Event Types
 */
public enum EventType {

    DELIM("|"),
    APP_LOG("LOG"),
    APP_METRIC("METRIC"),
    APP_FRAMEWORK("FRAMEWORK");

    private final Event event;

    EventType(String eventName) {
        this.event = new Event(eventName);
    }

    public Event getEvent(){
        return this.event;
    }
}
