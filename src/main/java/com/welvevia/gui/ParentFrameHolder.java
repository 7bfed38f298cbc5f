package com.welvevia.gui;

import javax.swing.JFrame;

/**
 * Holds the program's main window, so that dialogs can open over it.
 */
public class ParentFrameHolder {
    /**
     * The one holder for the whole program; getMainFrame returns whatever setMainFrame last
     * stored.
     */
    private static final ParentFrameHolder instance = new ParentFrameHolder();

    private JFrame mainFrame;

    private ParentFrameHolder() {
    }

    public static ParentFrameHolder instance() {
        return instance;
    }

    /**
     * @return the main window, or null until one is registered
     */
    public JFrame getMainFrame() {
        return mainFrame;
    }

    public void setMainFrame(JFrame mainFrame) {
        this.mainFrame = mainFrame;
    }
}
