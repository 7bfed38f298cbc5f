package com.welvevia.gui.button;

/**
 * A push button for the actions that write to a card's memory.
 */
public class MemPushButton extends PushButton {
}
