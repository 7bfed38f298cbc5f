package com.welvevia.util.event;

/**
 * Receives the events fired by an {@link EventNotifier}.
 */
public interface EventListener {

    /**
     * An event has been fired.
     *
     * @param event   the event type
     * @param closure the data that goes with the event, may be null
     * @param source  the object that fired the event
     */
    void eventGenerated(EventType event, Object closure, Object source);
}
