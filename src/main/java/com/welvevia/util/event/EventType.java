package com.welvevia.util.event;

/**
 * Identifies a kind of event. Events are compared by identity, so each type is a single shared
 * instance.
 */
public interface EventType {
}
