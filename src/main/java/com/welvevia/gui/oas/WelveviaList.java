package com.welvevia.gui.oas;

import javax.swing.JList;

/**
 * The program's list of items to choose from.
 */
public class WelveviaList extends JList {

    public WelveviaList() {
    }

    /**
     * Shows the given items in array order, one a row.
     */
    public WelveviaList(Object[] items) {
        super(items);
    }
}
