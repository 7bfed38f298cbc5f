/*
 * Puts the program title on a push button; pressing it opens an information dialog titled About,
 * with the title on the first line and "Version " plus the version on the second.
 */
package com.welvevia.gui.button;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * Shows the program's title; pressing it shows the title and the version.
 */
public class LogoButton extends PushButton {
    private String version;
    private String title;

    public LogoButton(String version, String title) {
        this.version = version;
        this.title = title;
        // Runs after both fields are set, since setText reads the title and the listener's dialog
        // reads both.
        jbInit();
    }

    private void jbInit() {
        setText(title);
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                this_actionPerformed(e);
            }
        });
    }

    private void this_actionPerformed(ActionEvent e) {
        JOptionPane.showMessageDialog(this, title + "\nVersion " + version, "About",
                JOptionPane.INFORMATION_MESSAGE);
    }
}
