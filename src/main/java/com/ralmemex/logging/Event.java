package com.ralmemex.logging;

/**
 * A class that represents an Event
 */
public class Event {

    private final String eventName;

    /**
     * Creates a Domain Event that can be logged
     *
     * @param eventName        the name of the Event
     */
    public Event( String eventName ) {
        // Whitespace-only names are rejected along with null, so equals, hashCode and toString
        // never see a null name. The stored name is not trimmed.
        if ( eventName == null || eventName.trim().isEmpty() ) {
            throw new IllegalArgumentException( "Event Name Must Not Be Null or Empty!" );
        }
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }

    @Override
    public boolean equals( Object o ) {
        if ( this == o ) return true;
        if ( o == null || getClass() != o.getClass() ) return false;
        Event event = ( Event ) o;
        // Comparison is exact and case-sensitive, so "LOG" and "log" are different events.
        return eventName.equals( event.eventName );
    }

    @Override
    public int hashCode() {
        return eventName.hashCode();
    }

    @Override
    public String toString() {
        return "Event{" +
            "eventName='" + eventName + '\'' +
            '}';
    }
}
