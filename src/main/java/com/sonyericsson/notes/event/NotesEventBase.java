/*
 * getEventType supplies the int that GlobalEventCenter passes to each listener's isWantedEventType
 * for filtering.
 */
package com.sonyericsson.notes.event;

/**
 * This is the base type for every global event used inside Notes. Global event
 * is used to deliver messages between different objects cross the system.
 */
public interface NotesEventBase {
    public int getEventType();
}
