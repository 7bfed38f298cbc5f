package com.welvevia.progutility.gui;

import com.welvevia.gui.button.PushButton;
import com.welvevia.progutility.model.ProgUtilityModel;
import com.welvevia.util.event.EventListener;
import com.welvevia.util.event.EventType;
import com.welvevia.util.usermode.TechMode;
import com.welvevia.util.usermode.TechModeFunctions;
import com.welvevia.util.usermode.TechModeModel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.apache.log4j.Logger;

/**
 * This GUI provides a button to switch logging on/off between the programming
 * utility and the console/dsps. It also provides buttons to enable and disable
 * file upload by switching the tech mode.
 *
 */
public class LogPanel extends TechModeFunctions {

    private static final Logger logger = Logger.getLogger(LogPanel.class);

    /**
     * This layout has its gaps set but is never installed; the panel uses the GridBagLayout set in
     * jbInit.
     */
    private GridLayout panelLayout = new GridLayout();

    private PushButton logBtn = new PushButton();
    private PushButton changeModeBtn = new PushButton();
    private PushButton userModeBtn = new PushButton();
    private ProgUtilityModel model;
    private TechModeModel techModeModel;

    /**
     * Only MODE_CHANGED events are acted on, and their closure is cast to TechMode, so that event
     * must always carry a TechMode.
     */
    private EventListener modeListener = new EventListener() {
        public void eventGenerated(EventType event, Object closure, Object source) {
            if(event == TechModeModel.MODE_CHANGED) {
                modeChanged((TechMode)closure);
            }
        }
    };

    /**
     * The logging state is pushed into the model before jbInit runs, so setButtonText shows the
     * matching label from the start.
     */
    public LogPanel(ProgUtilityModel model, TechModeModel techModeModel, boolean logging) {
        super(techModeModel);
        this.model = model;
        this.model.enableLogging(logging);
        // The listener is registered before the buttons exist; a mode change fired during
        // construction reaches modeChanged, which does nothing here.
        techModeModel.addListener(modeListener);
        jbInit();
    }

    /**
     * Draw the gui and setup the listeners
     */
    private void jbInit() {
        panelLayout.setHgap(10);
        panelLayout.setVgap(10);
        setLayout(new GridBagLayout());
        setButtonText();
        // Preferred and minimum sizes are both set so that GridBagLayout keeps each button at
        // 100x35 rather than collapsing it when space is short.
        Dimension btnSize = new Dimension(100,35);
        logBtn.setPreferredSize(btnSize);
        changeModeBtn.setPreferredSize(btnSize);
        userModeBtn.setPreferredSize(btnSize);
        logBtn.setMinimumSize(btnSize);
        changeModeBtn.setMinimumSize(btnSize);
        userModeBtn.setMinimumSize(btnSize);
        logBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                logBtn_actionPerformed(e);
            }
        });
        changeModeBtn.setText("<html><font face=dialog size=2><center>Enable<p>File Upload</html>");
        userModeBtn.setText("<html><font face=dialog size=2><center>Disable<p>File Upload</html>");
        changeModeBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // action redirected to techModeFunction value in super class
                techModeBtn_actionPerformed(e);
            }
        });
        userModeBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // action redirected to userModeFunction value in super class
                userModeBtn_actionPerformed(e);
            }
        });
        // All three buttons share row 0 with weightx 1.0, so extra width is split evenly, and
        // HORIZONTAL fill stretches them across it.
        add(changeModeBtn, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        add(userModeBtn, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        add(logBtn, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
    }

    /**
     * This is the listener for the button which turn logging on/off
     *
     * @param e The action event
     */
    private void logBtn_actionPerformed(ActionEvent e) {
        // The label is read back from the model after toggling rather than flipped locally, so it
        // cannot drift from the real logging state.
        model.toggleLogging();
        setButtonText();
    }

    /**
     * Set the log button text to match the current logging state
     */
    private void setButtonText() {
        if(model.isLogging()) {
            logBtn.setText("Stop Logging");
        }
        else {
            logBtn.setText("Start Logging");
        }
    }

    /**
     * The file browser may be empty when changing mode.
     * @return true
     */
    protected boolean canFileBeEmpty() {
        // Always true, so the superclass accepts an empty file browser when the mode is switched
        // from this panel.
        return true;
    }

    /**
     * called when the tech mode changes.
     * @param mode new mode
     */
    protected void modeChanged(TechMode mode) {

    }
}
