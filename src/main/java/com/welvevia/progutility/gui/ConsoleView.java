/*
 * Builds the Swing panel that programs a console over one port. It creates a ConsoleModel for that
 * port, shows the text the model receives in a scrolling area, and offers buttons that send hub
 * software, core software, options files or the "ph" command. Each button runs an Action, and each
 * file-sending action first disables the four buttons. sendAll queues four actions and starts only
 * the first; finishedListener starts the next one each time the model reports FINISHED. jbInit
 * lays out the panels and then fills the file-name labels from VerIni, and shutdown closes the
 * model.
 */
package com.welvevia.progutility.gui;

import com.welvevia.gui.button.MemPushButton;
import com.welvevia.progutility.model.ConsoleModel;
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

public class ConsoleView extends BaseView {
    /**
     * Owns the port for this view; the constructor creates it before anything else, and the
     * actions, the command panel and the log panel all act through it.
     */
    private ConsoleModel utilModel;
    private CommandPanel cmdPanel;
    private JScrollPane rcvTextScroll = new JScrollPane();
    private ProgUtilTextArea rcvTA = new ProgUtilTextArea();
    private GridBagLayout consoleLayout = new GridBagLayout();
    private JPanel centrePanel = new JPanel();
    /**
     * Pending sendAll steps, head first; an empty list means no sendAll run is in progress, and
     * sendAll uses that as its guard.
     */
    private List<Action> actionsToSend = Collections.synchronizedList(new ArrayList<Action>());

    /**
     * Appends each block of received text, passed as the closure, to the receive area; the closure
     * is cast, so it must be a String.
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
            // Other event types are ignored here; when the queue is empty sendNext does nothing,
            // so a FINISHED from a single button-press transfer does not start anything.
            if (event == ProgUtilityModel.FINISHED) {
                sendNext();
            }
        }
    };


    /**
     * Disables all four buttons before the hub file transfer starts, so no second transfer can be
     * started from them meanwhile.
     */
    private final Action hubFileAction = new Action() {
        public void doAction() {
            enableButtons(false);
            utilModel.sendHub();
        }
    };

    /**
     * Sends the "ph" command; unlike the file actions it leaves the buttons as they are, and in
     * sendAll it is the last step.
     */
    private final Action hubAction = new Action() {
        public void doAction() {
            utilModel.sendCommand("ph");
        }
    };

    /**
     * Same pattern as the hub file action: disable the buttons, then start the options transfer.
     */
    private final Action optionsFileAction = new Action() {
        public void doAction() {
            enableButtons(false);
            utilModel.sendOptions();
        }
    };

    /**
     * Same pattern for the core software transfer, which is the first step of sendAll.
     */
    private final Action coreFileAction = new Action() {
        public void doAction() {
            enableButtons(false);
            utilModel.sendCore();
        }
    };

    private JPanel hubUpdatePanel = new JPanel();
    private TitledBorder titledBorder1;
    private MemPushButton hubBtn = new MemPushButton();
    private JPanel filePanel = new JPanel();
    private TitledBorder titledBorder2;
    private GridBagLayout fileLayout = new GridBagLayout();
    private MemPushButton hubFileBtn = new MemPushButton();
    private JLabel hubFileLabel = new JLabel();
    private MemPushButton coreFileBtn = new MemPushButton();
    private JLabel coreLabel = new JLabel();
    private MemPushButton optionsFileBtn = new MemPushButton();
    private JLabel configOptionsLabel = new JLabel();
    private JLabel setupOptionsLabel = new JLabel();
    private LogPanel logPanel;

    /**
     * Order matters: the model must exist before listeners are added and before CommandPanel and
     * LogPanel receive it, and jbInit must run after those panels exist because it places them.
     * Registering this view as well as finishedListener lets the base view react to model events
     * too. The buttons start enabled only when PortsIni reports debug mode.
     */
    public ConsoleView(String port, boolean logging, Logger serLogger, TechModeModel techModeModel) {
        super(techModeModel);
        utilModel = new ConsoleModel(port, serLogger);
        utilModel.addRcvListener(msgListener);
        utilModel.addListener(this);
        utilModel.addListener(finishedListener);
        cmdPanel = new CommandPanel(utilModel);
        logPanel = new LogPanel(utilModel, techModeModel, logging);
        jbInit();
        enableProgramming(PortsIni.getInstance().isDebugMode());
    }

    /**
     * Returns the ConsoleModel through its ProgUtilityModel type.
     */
    public ProgUtilityModel getModel() {
        return utilModel;
    }


    void jbInit() {
        super.jbInit();

        // Both borders share the same etched look; the second one's text is replaced further down.
        titledBorder1 = new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(148, 145, 140)),"Hub Software Update");
        titledBorder2 = new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(148, 145, 140)),"File Downloads");

        centrePanel.setLayout(consoleLayout);
        rcvTextScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

        hubUpdatePanel.setBorder(titledBorder1);
        titledBorder1.setTitleColor(Color.blue);

        hubBtn.setMinimumSize(new Dimension(193,35));
        hubBtn.setPreferredSize(new Dimension(193,35));
        hubBtn.setText("Reprogram Hubs in Console");
        hubBtn.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        hubBtn_actionPerformed(e);
                    }
                });
        logPanel.setBorder(BorderFactory.createEtchedBorder());
        filePanel.setBorder(titledBorder2);
        filePanel.setLayout(fileLayout);
        // Overrides the title given at construction, so the panel shows "File Uploads".
        titledBorder2.setTitle("File Uploads");
        titledBorder2.setTitleColor(Color.blue);
        hubFileBtn.setMaximumSize(new Dimension(111,50));
        hubFileBtn.setMinimumSize(new Dimension(111,35));
        hubFileBtn.setPreferredSize(new Dimension(111,35));
        hubFileBtn.setText("Send Hub s/w");
        hubFileBtn.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        hubFileBtn_actionPerformed(e);
                    }
                });
        coreFileBtn.setMinimumSize(new Dimension(115,35));
        coreFileBtn.setPreferredSize(new Dimension(115,35));
        coreFileBtn.setText("Send Core s/w");
        coreFileBtn.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        coreFileBtn_actionPerformed(e);
                    }
                });
        optionsFileBtn.setMaximumSize(new Dimension(109,35));
        optionsFileBtn.setMinimumSize(new Dimension(109,35));
        optionsFileBtn.setPreferredSize(new Dimension(109,35));
        optionsFileBtn.setText("Send Options");
        optionsFileBtn.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        optionsFileBtn_actionPerformed(e);
                    }
                });
        rcvTextScroll.getViewport().add(rcvTA, null);
        hubUpdatePanel.add(hubBtn, null);
        // Column 0 of filePanel holds the buttons and column 1 the file labels; the options button
        // spans rows 0 and 1 because it has two labels, the option ini name and the studio ini
        // name.
        filePanel.add(optionsFileBtn, new GridBagConstraints(0, 0, 1, 2, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        filePanel.add(configOptionsLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        filePanel.add(setupOptionsLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        // Weight 1.0 here gives column 0 any spare width in filePanel.
        filePanel.add(hubFileBtn, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        filePanel.add(hubFileLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        filePanel.add(coreFileBtn, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        filePanel.add(coreLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        // In centrePanel, column 0 stacks the log, file, hub update and command panels in rows 0
        // to 3; the receive area at column 1 spans all four rows with weight 1.0, so it takes all
        // spare space.
        centrePanel.add(logPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        centrePanel.add(filePanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        centrePanel.add(rcvTextScroll, new GridBagConstraints(1, 0, 1, 4, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        centrePanel.add(hubUpdatePanel,  new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        centrePanel.add(cmdPanel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        // Places the centre panel in this view across three columns, with a 10 pixel right inset.
        add(centrePanel, new GridBagConstraints(0, 0, 3, 1, 1.0, 1.0
                ,GridBagConstraints.NORTHEAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 10), 0, 0));

        // Labels are filled after the layout exists, so a failure here still leaves a complete
        // panel.
        initFileLocations();
    }

    /**
     * Any exception from VerIni stops the remaining label updates and shows its message in an
     * error dialog; labels set before the failure keep their text, so if getCoreName throws, only
     * the hub label is filled.
     */
    private void initFileLocations() {
        try {
            hubFileLabel.setText(VerIni.instance().getHubName());
            coreLabel.setText(VerIni.instance().getCoreName());
            configOptionsLabel.setText(VerIni.instance().getOptionIniName());
            setupOptionsLabel.setText(VerIni.instance().getStudioIniName());
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Closes the model and with it this view's port use.
     */
    public void shutdown() {
        utilModel.close();
    }

    /**
     * Each button handler runs the same Action object that sendAll queues, so a button press and a
     * queued step behave the same.
     */
    private void hubBtn_actionPerformed(ActionEvent e) {
        hubAction.doAction();
    }

    private void hubFileBtn_actionPerformed(ActionEvent e) {
        hubFileAction.doAction();
    }

    private void coreFileBtn_actionPerformed(ActionEvent e) {
        coreFileAction.doAction();
    }

    private void optionsFileBtn_actionPerformed(ActionEvent e) {
        optionsFileAction.doAction();
    }

    /**
     * Queues core, options, hub file and then the hub command, and starts the first one. It does
     * nothing while earlier items are still queued, so repeated presses never queue a duplicate
     * run. Only the first item is started here; each of the others starts when the transfer
     * before it has finished.
     */
    void sendAll(ActionEvent e) {
        if (actionsToSend.isEmpty()) {
            actionsToSend.add(coreFileAction);
            actionsToSend.add(optionsFileAction);
            actionsToSend.add(hubFileAction);
            actionsToSend.add(hubAction);
            sendNext();
        }

    }

    /**
     * Takes the head of the queue and runs it; the step after it is started by finishedListener,
     * not by a loop here.
     */
    private void sendNext() {
        if (actionsToSend.size() > 0) {
            Action action = actionsToSend.remove(0);
            action.doAction();
        }
    }

    /**
     * Only asks the user to press RESET; nothing is sent to the port here, whereas DspRackView
     * sends "go".
     */
    public void runMainApp() {
        JOptionPane.showMessageDialog(this,"Please press RESET on console", "Run Main Application", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Switches the four buttons together; the command panel is handled separately in
     * enableProgramming.
     */
    void enableButtons(boolean value){
          coreFileBtn.setEnabled(value);
        hubBtn.setEnabled(value);
        hubFileBtn.setEnabled(value);
        optionsFileBtn.setEnabled(value);
    }


    /**
     * Adds this view's four buttons and its command panel to what the base view enables or
     * disables.
     */
    protected void enableProgramming(boolean enable) {
        super.enableProgramming(enable);
        enableButtons(enable);
        cmdPanel.enableProgramming(enable);
    }
}
