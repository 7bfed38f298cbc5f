package com.welvevia.util.usermode;

import java.awt.event.ActionEvent;

import javax.swing.JPanel;

/**
 * Panel base for the buttons that switch the tech mode; subclasses lay out the buttons and route
 * them to the handlers here.
 */
public class TechModeFunctions extends JPanel {

    private TechModeModel techModeModel;

    public TechModeFunctions(TechModeModel techModeModel) {
        this.techModeModel = techModeModel;
    }

    /**
     * Switch to FE supervisor mode.
     */
    protected void techModeBtn_actionPerformed(ActionEvent e) {
        // The model stores no mode, so listeners learn of the change only through the event it
        // fires.
        techModeModel.setMode(TechMode.FE_SUPERVISOR_MODE);
    }

    /**
     * Switch back to user mode.
     */
    protected void userModeBtn_actionPerformed(ActionEvent e) {
        techModeModel.setMode(TechMode.USER_MODE);
    }
}
