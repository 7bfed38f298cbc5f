package com.welvevia.util.event;

/**
 * An event type with no data of its own; each instance is a distinct type.
 */
public class DefaultEventType implements EventType {
}
