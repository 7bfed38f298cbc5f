package com.welvevia.util.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps a list of listeners and passes each fired event to all of them, on the thread that fires
 * it. Events are fired from worker threads too, so the list may change while it is being walked.
 */
public class EventNotifier {

    /**
     * Copy-on-write, so a listener added or removed during a fire leaves the walk in progress
     * untouched; that walk sees the list as it was when the loop began.
     */
    private List<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Fire an event with no closure, this notifier being the source.
     *
     * @param type the event type
     */
    public void fireEventChanged(EventType type) {
        fireEventChanged(type, null, this);
    }

    /**
     * Fire an event to every listener.
     *
     * @param type    the event type
     * @param closure the data that goes with the event
     * @param source  the object that fired the event
     */
    public void fireEventChanged(EventType type, Object closure, Object source) {
        // A listener that throws stops the rest from hearing this event, and the exception goes to
        // the firing thread.
        for (EventListener listener : listeners) {
            listener.eventGenerated(type, closure, source);
        }
    }
}
