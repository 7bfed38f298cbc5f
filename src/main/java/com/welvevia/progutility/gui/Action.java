/*
 * Callback interface with one method that runs an action.
 */
package com.welvevia.progutility.gui;

public interface Action {
    void doAction();
}
