/*
 * Process-wide singleton that holds listeners in registration order. In sendEvent it hands each
 * event, synchronously on the caller's thread, to every listener whose isWantedEventType accepts
 * its type.
 */
package com.sonyericsson.notes.event;

import java.util.ArrayList;

public class GlobalEventCenter {
    private static GlobalEventCenter mInstance = new GlobalEventCenter();
    private ArrayList<GlobalEventBaseListener> mListeners = new ArrayList<GlobalEventBaseListener>();

    public static GlobalEventCenter getInstance() {
        return mInstance;
    }
    public void registerEventListener(GlobalEventBaseListener eventListener) {
        // contains compares with equals, so a listener registered twice is kept once and receives
        // each event once.
        if (!mListeners.contains(eventListener)) {
            mListeners.add(eventListener);
        }
    }
    public void removeEventListener(GlobalEventBaseListener eventListener) {
        mListeners.remove(eventListener);
    }
    public void cleanEventListener() {
        mListeners.clear();
    }
    public void sendEvent(NotesEventBase event) {
        for (GlobalEventBaseListener listener : mListeners) {
            if (listener.isWantedEventType(event.getEventType())) {
                listener.handleEvent(event);
            }
        }
    }
}
