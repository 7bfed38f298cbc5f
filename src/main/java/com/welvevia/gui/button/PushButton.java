package com.welvevia.gui.button;

import javax.swing.JButton;

/**
 * The standard push button of the program's panels.
 */
public class PushButton extends JButton {
}
