/*
 * Builds the Swing panel that programs a DSP IO rack over one port. It creates a DspIORackModel
 * for the port, shows received text in a scrolling area, and has two buttons that send the options
 * files or the rack software named in VerIni. Both buttons disable the pair before sending.
 * sendAll queues options then rack and lets finishedListener start the rack transfer when the
 * model reports FINISHED. runMainApp sends the "go" command.
 */
package com.welvevia.progutility.gui;

import com.welvevia.gui.button.MemPushButton;
import com.welvevia.progutility.model.DspIORackModel;
import com.welvevia.progutility.model.ProgUtilityModel;
import com.welvevia.progutility.model.VerIni;
import com.welvevia.system.ini.PortsIni;
import com.welvevia.util.event.EventListener;
import com.welvevia.util.event.EventType;
import com.welvevia.util.usermode.TechModeModel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

public class DspRackView extends BaseView {
    /**
     * Owns the port; the constructor creates it first, and the command panel, the log panel and
     * every send go through it.
     */
    private DspIORackModel model;
    private CommandPanel cmdPanel;
    private ProgUtilTextArea rcvTA = new ProgUtilTextArea();
    /**
     * Pending sendAll steps; empty means no run is in progress, which sendAll uses as its guard.
     */
    private List<Action> actionsToSend = Collections.synchronizedList(new ArrayList<Action>());

    /**
     * Appends received text, passed as a String closure, to the receive area.
     */
    private EventListener msgListener = new EventListener() {
        public void eventGenerated(EventType event, Object closure, Object source) {
            rcvTA.append((String)closure);
        }
    };

    /**
     * Starts the next queued sendAll action once a transfer on this view's own port has finished.
     */
    private EventListener finishedListener = new EventListener() {
        public void eventGenerated(EventType event, Object closure, Object source) {
            // Only FINISHED advances the queue, and with an empty queue sendNext does nothing, so
            // single button transfers start nothing more.
            if (event == ProgUtilityModel.FINISHED) {
                sendNext();
            }
        }
    };

    /**
     * Unlike the options button, this queued step does not disable the buttons before sending.
     */
    private final Action optionsAction = new Action() {
        public void doAction() {
            model.sendOptions();
        }
    };

    /**
     * Goes through sendRack, so the queued step reads the rack name from VerIni just as the button
     * does.
     */
    private final Action rackAction = new Action() {
        public void doAction() {
            sendRack();
        }
    };

    private JScrollPane rcvScroll = new JScrollPane();
    private GridBagLayout mainLayout = new GridBagLayout();
    private JPanel downloadPanel = new JPanel();
    private TitledBorder fileDownloadBorder;
    private MemPushButton sendRackBtn = new MemPushButton();
    private MemPushButton sendOptionsBtn = new MemPushButton();
    private GridBagLayout downloadLayout = new GridBagLayout();
    protected JLabel rackLabel = new JLabel();
    private JLabel configLabel = new JLabel();
    private JLabel setupLabel = new JLabel();
    private LogPanel logPanel;
    private JPanel centrePanel = new JPanel();
    private JPanel dummyPanel = new JPanel();

    /**
     * The model must exist before the listeners, CommandPanel and LogPanel get it, and jbInit
     * needs both panels; buttons start enabled only in PortsIni debug mode.
     */
    public DspRackView(String port, boolean logging, Logger serLogger, TechModeModel techModeModel) {
        super(techModeModel);
        model = new DspIORackModel(port, serLogger);
        model.addRcvListener(msgListener);
        model.addListener(this);
        model.addListener(finishedListener);
        cmdPanel = new CommandPanel(model,false);
        logPanel = new LogPanel(model, techModeModel, logging);
        jbInit();
        enableProgramming(PortsIni.getInstance().isDebugMode());    }

    void jbInit() {
        super.jbInit();
        fileDownloadBorder = new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(148, 145, 140)),"File Downloads");
        rcvScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        centrePanel.setLayout(mainLayout);
        downloadPanel.setBorder(fileDownloadBorder);
        downloadPanel.setLayout(downloadLayout);
        fileDownloadBorder.setTitleColor(Color.blue);
        sendRackBtn.setMinimumSize(new Dimension(117,35));
        sendRackBtn.setPreferredSize(new Dimension(117,35));
        sendRackBtn.setText("Send Rack s/w");
        sendRackBtn.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        sendRackBtn_actionPerformed(e);
                    }
                });
        sendOptionsBtn.setMinimumSize(new Dimension(109,35));
        sendOptionsBtn.setPreferredSize(new Dimension(109,35));
        sendOptionsBtn.setText("Send Options");
        sendOptionsBtn.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        sendOptionsBtn_actionPerformed(e);
                    }
                });
        rcvScroll.getViewport().add(rcvTA, null);
        logPanel.setBorder(BorderFactory.createEtchedBorder());
        // The receive area at column 1 spans rows 0 to 3 with weight 1.0 and takes the spare
        // space, while column 0 stacks the log, download, filler and command panels.
        centrePanel.add(rcvScroll, new GridBagConstraints(1, 0, 1, 4, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        centrePanel.add(logPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        centrePanel.add(downloadPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));
        // An empty panel in row 2 that fills the gap between the download panel and the command
        // panel.
        centrePanel.add(dummyPanel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // Anchored SOUTH so the command panel sits at the bottom of its cell.
        centrePanel.add(cmdPanel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
                ,GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
        // The options button spans rows 0 and 1 so it lines up with its two labels, the option ini
        // and studio ini names.
        downloadPanel.add(sendOptionsBtn, new GridBagConstraints(0, 0, 1, 2, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        downloadPanel.add(configLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 2, 5), 0, 0));
        downloadPanel.add(setupLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
        downloadPanel.add(sendRackBtn, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        downloadPanel.add(rackLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        add(centrePanel, new GridBagConstraints(0, 0, 3, 1, 1.0, 1.0
                ,GridBagConstraints.NORTHEAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 10), 0, 0));

        initFileLocations();
    }

    /**
     * An exception from VerIni skips the remaining labels and shows its message in an error
     * dialog; labels already set keep their text.
     */
    private void initFileLocations() {
        try {
            configLabel.setText(VerIni.instance().getOptionIniName());
            setupLabel.setText(VerIni.instance().getStudioIniName());
            rackLabel.setText(VerIni.instance().getDspRackName());
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Reads the rack name from VerIni at send time rather than from rackLabel.
     */
    private void sendRack() {
        model.sendRack(VerIni.instance().getDspRackName());
    }

    public ProgUtilityModel getModel() {
        return model;
    }

    /**
     * Starts the rack's main application by sending "go" through the model.
     */
    public void runMainApp() {
        model.sendCommand("go");
    }

    /**
     * Disables both buttons, then starts the rack transfer.
     */
    private void sendRackBtn_actionPerformed(ActionEvent e) {
        enableButtons(false);
        sendRack();
    }

    /**
     * Disables both buttons, then starts the options transfer.
     */
    private void sendOptionsBtn_actionPerformed(ActionEvent e) {
        enableButtons(false);
        model.sendOptions();
    }

    /**
     * Queues options and then rack, and starts the first; the rack starts when the options transfer
     * has finished. It is ignored while items remain queued.
     */
    void sendAll(ActionEvent e) {
        if (actionsToSend.isEmpty()) {
            actionsToSend.add(optionsAction);
            actionsToSend.add(rackAction);
            sendNext();
        }
    }

    /**
     * Removes the head and runs it; the following step waits for the next FINISHED.
     */
    private void sendNext() {
        if (!actionsToSend.isEmpty()) {
            Action action = actionsToSend.remove(0);
            action.doAction();
        }
    }

     /**
      * Switches the two file buttons; the command panel is handled in enableProgramming.
      */
     void enableButtons(boolean value) {
        sendOptionsBtn.setEnabled(value);
        sendRackBtn.setEnabled(value);
    }


    /**
     * Adds this view's two buttons and its command panel to what the base view enables or
     * disables.
     */
    protected void enableProgramming(boolean enable) {
        super.enableProgramming(enable);
        enableButtons(enable);
        cmdPanel.enableProgramming(enable);
    }
}
