package com.welvevia.progutility.gui;

import com.welvevia.progutility.model.ProgUtilityModel;
import com.welvevia.system.ini.PortsIni;
import com.welvevia.util.event.EventListener;
import com.welvevia.util.event.EventType;
import com.welvevia.util.images.ImageMgr;
import com.welvevia.util.usermode.TechModeModel;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

/**
 * This class is the container for the gui. It contains the main pane
 * which has the tabs for the consoles and dsp racks.
 *
 */
public class ProgUtilityFrame extends JFrame {
    private static final Logger logger = Logger.getLogger(ProgUtilityFrame.class);

    private ConsoleView consoleView;
    private DspRackView dspRack1;
    private ConsoleView consoleView2;
    private DspRackView dspRack2;
    /**
     * One TechModeModel is shared by all four views, so a mode change made in any tab applies to
     * every one.
     */
    private TechModeModel techModeModel = new TechModeModel();
    private JPanel contentPane;
    private JTabbedPane mainPane = new JTabbedPane();
    private GridBagLayout mainLayout = new GridBagLayout();

    private EventListener modelListener = new EventListener() {
        public void eventGenerated(EventType event, Object closure, Object source) {
            if(event == ProgUtilityModel.ERROR_MSG) {
                showErrorDialog((String) closure);
            }
        }
    };
    private static final String CONSOLE_TAB_1 = "Console 1";
    private static final String DSP_TAB_1 = "DSP Rack 1";
    private static final String CONSOLE_TAB_2 = "Console 2";
    private static final String DSP_TAB_2 = "DSP Rack 2";

    /**
     * Create the gui. It creates two consoles and two racks using the ports
     * from the PortsIni class.
     */
    public ProgUtilityFrame() {
        logger.warn("Starting ProgUtility");
        // Window events must be enabled for processWindowEvent to receive WINDOW_CLOSING and close
        // the ports.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        jbInit();
    }

    /**
     * Draw the gui and configure the listeners
     */
    private void jbInit() {
        contentPane = (JPanel)getContentPane();
        contentPane.setLayout(mainLayout);
        setSize(765, 584);
        setTitle("Programming Utility");
        setIconImage(ImageMgr.getImage("progutil"));
        contentPane.add(mainPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        initMainPane();
        // Clearing the default button stops Enter in any tab from triggering a button.
        getRootPane().setDefaultButton(null);
    }

    /**
     * Set the frame visible. Also get the models to start receiving messages
     * now that the gui is visible
     * @param b true to show the frame
     */
    public void setVisible(boolean b) {
        // The models start receiving only after the frame is shown, and only for tabs that are
        // enabled, so messages do not arrive before the GUI can display them.
        super.setVisible(b);
        if(b) {
            // indexOfTab returns -1 for an unknown title, which would make isEnabledAt throw, so
            // these titles must match the ones given to addTab.
            if(mainPane.isEnabledAt(mainPane.indexOfTab(CONSOLE_TAB_1))) {
                consoleView.getModel().startReceiving();
            }
            if(mainPane.isEnabledAt(mainPane.indexOfTab(DSP_TAB_1))) {
                dspRack1.getModel().startReceiving();
            }
            if(mainPane.isEnabledAt(mainPane.indexOfTab(CONSOLE_TAB_2))) {
                consoleView2.getModel().startReceiving();
            }
            if(mainPane.isEnabledAt(mainPane.indexOfTab(DSP_TAB_2))) {
                dspRack2.getModel().startReceiving();
            }
        }
    }

    /**
     * Create the views inside the main tabbed pane. There is a tab for each
     * of the two consoles and each of the two racks. Create the listeners
     * between the models. This allows the gui's to be updated when something
     * changes in another GUI.
     */
    private void initMainPane() {
        // Each view gets its own named logger and its port and logging flag from PortsIni; the
        // primary ports feed tab 1 and the secondary ports feed tab 2.
        consoleView = new ConsoleView(PortsIni.getInstance().getConsolePrimary()
                , PortsIni.getInstance().isConsolePrimaryLogging()
                , Logger.getLogger("CONSP"), techModeModel);
        consoleView.getModel().addListener(modelListener);
        dspRack1 = new DspRackView(PortsIni.getInstance().getDspPrimary()
                , PortsIni.getInstance().isDspPrimaryLogging()
                , Logger.getLogger("DSPP"), techModeModel);
        dspRack1.getModel().addListener(modelListener);
        consoleView2 = new ConsoleView(PortsIni.getInstance().getConsoleSecondary()
                , PortsIni.getInstance().isConsoleSecondaryLogging()
                , Logger.getLogger("CONSS"), techModeModel);
        consoleView2.getModel().addListener(modelListener);
        dspRack2 = new DspRackView(PortsIni.getInstance().getDspSecondary()
                , PortsIni.getInstance().isDspSecondaryLogging()
                , Logger.getLogger("DSPS"), techModeModel);
        dspRack2.getModel().addListener(modelListener);

        // The change listener is added before any tab exists, so the first addTab, which selects
        // tab 0, already colours it.
        mainPane.addChangeListener(new TabChangeListener());
        // Each model notifies the other three views but not its own, so a change in one tab
        // updates the other tabs.
        ProgUtilityModel model = consoleView.getModel();
        model.addListener(dspRack1);
        model.addListener(consoleView2);
        model.addListener(dspRack2);

        model = consoleView2.getModel();
        model.addListener(dspRack1);
        model.addListener(consoleView);
        model.addListener(dspRack2);

        model = dspRack1.getModel();
        model.addListener(consoleView);
        model.addListener(consoleView2);
        model.addListener(dspRack2);

        model = dspRack2.getModel();
        model.addListener(consoleView);
        model.addListener(consoleView2);
        model.addListener(dspRack1);

        // Tabs are added only after all listeners are wired, so setVisible finds every title.
        mainPane.addTab(CONSOLE_TAB_1, consoleView);
        mainPane.addTab(DSP_TAB_1, dspRack1);
        mainPane.addTab(CONSOLE_TAB_2, consoleView2);
        mainPane.addTab(DSP_TAB_2, dspRack2);
        logger.warn("Console Port open " + consoleView.getModel().isPortOpen());
        logger.warn("DSP Rack Port open " + dspRack1.getModel().isPortOpen());
        logger.warn("Console Sec Port open " + consoleView2.getModel().isPortOpen());
        logger.warn("DSP Rack Sec Port open " + dspRack2.getModel().isPortOpen());

        logger.warn("Frame configured");
    }

    /**
     * This class is used to change the colour of the tab that is currently
     * being viewed
     */
    private class TabChangeListener implements ChangeListener {
        public void stateChanged(ChangeEvent ce) {
            int iSelTab = mainPane.getSelectedIndex();
            for(int i=0;i<mainPane.getTabCount();i++){
                // Passing null resets a tab to its default foreground, so only the selected tab
                // stays blue.
                mainPane.setForegroundAt(i, null);
            }
            // When no tab is selected the index is -1 and setForegroundAt would throw.
            mainPane.setForegroundAt(iSelTab, Color.blue);
        }
    }

    /**
     * Handle window events. Ensure that the ports
     * are closed when the program exits.
     * @param e The window event
     */
    protected void processWindowEvent(WindowEvent e){
        // The superclass runs first so normal close handling happens before the ports are shut and
        // the JVM exits.
        super.processWindowEvent(e);
        if(e.getID() == WindowEvent.WINDOW_CLOSING) {
            shutdown();
            System.exit(0);
       }
    }

    /**
     * Close all of the ports on the consoles and dsps.
     */
    private void shutdown() {
        // The consoles shut down through their views while the racks close their models directly.
        consoleView.shutdown();
        consoleView2.shutdown();
        dspRack1.getModel().close();
        dspRack2.getModel().close();
    }

    /**
     * show an error dialog.
     * @param msg The message to show
     */
    private void showErrorDialog(String msg) {
        JOptionPane.showMessageDialog(this, msg, "Error", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * This button will send files stored in the browsers
     * when it has been pressed an are you sure message is displayed
     * @param e The action event
     */
    void sendAllBtn_actionPerformed(ActionEvent e) {
        int ans = JOptionPane.showConfirmDialog(this, "Are you sure you want to reprogram the console and racks?"
                , "Are you sure?", JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        if(ans == JOptionPane.YES_OPTION) {
            // Order here is console 1, console 2, rack 1, rack 2, not tab order.
            consoleView.sendAll(e);
            consoleView2.sendAll(e);
            dspRack1.sendAll(e);
            dspRack2.sendAll(e);
        }
    }

}
