/*
 * Contract for receivers of global events: GlobalEventCenter calls isWantedEventType with each
 * event's int type and calls handleEvent only when that returns true, on the sending thread.
 */
package com.sonyericsson.notes.event;

public interface GlobalEventBaseListener {
    /**
     * This function is called if any event happen which client is interested
     * in.
     *
     * @param event the detail event object
     */
    public void handleEvent(NotesEventBase event);
    /**
     * This function tells if this event is the wanted event type. Every client
     * listener should implement it, and return true if the event is interesting
     * to it
     *
     * @param type
     * @return true - the client is interested in
     */
    public boolean isWantedEventType(int type);
}
