/*
 * Abstract panel holding the processor-mode buttons, the file-transfer progress label and the
 * about area. It reacts to ProgUtilityModel events through eventGenerated: SENDING disables the
 * buttons, FINISHED enables them again and FILE_MSG updates the progress text. It also reacts to
 * TechModeModel mode changes through an inner listener that enables or disables programming. The
 * constructor registers only the mode listener and builds no layout, so subclasses must call
 * jbInit. Subclasses supply enableButtons, runMainApp and getModel.
 */
package com.welvevia.progutility.gui;

import com.welvevia.gui.button.LogoButton;
import com.welvevia.gui.button.PushButton;
import com.welvevia.progutility.Version;
import com.welvevia.progutility.model.ProgUtilityModel;
import com.welvevia.system.ini.PortsIni;
import com.welvevia.system.ini.VersionIni;
import com.welvevia.util.event.EventListener;
import com.welvevia.util.event.EventType;
import com.welvevia.util.usermode.TechMode;
import com.welvevia.util.usermode.TechModeModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

public abstract class BaseView extends JPanel implements CmdView, EventListener {
    /* processor mode panel */

    private JPanel buttonCmdPane = new JPanel();
    /**
     * Created in jbInit, so it is null until jbInit runs.
     */
    private TitledBorder btnBorder;
    private PushButton runMainAppBtn = new PushButton();
    private PushButton runKernelBtn = new PushButton();

    /* Main panel */

    private JPanel fileTransPanel = new JPanel();
    private TitledBorder fileTransBorder;
    private JPanel aboutPanel = new JPanel();
    private JLabel versionLabel = new JLabel();

    /* third column panel */
    private LogoButton aboutButton = new LogoButton(Version.ALPHAPRG_LONG_VER, "Programming Utility");
    private JLabel fileProgressLabel = new JLabel();

    private BorderLayout fileTransLayout = new BorderLayout();
    private GridBagLayout buttonLayout = new GridBagLayout();

    private JLabel kernelLabel = new JLabel();
    private BorderLayout aboutLayout = new BorderLayout();
    private JButton sendAllBtn = new JButton();

    private GridBagLayout mainLayout = new GridBagLayout();

    private TechModeModel techModeModel;
    
    /**
     * Listen for changes in the tech mode.
     */
    private EventListener modeListener = new EventListener(){
        // For MODE_CHANGED the closure carries the new TechMode. Other event types are ignored.
        public void eventGenerated(EventType event, Object closure, Object source) {
            if (event == TechModeModel.MODE_CHANGED){
                userModeChanged((TechMode)closure);
            }
        }
    };

    public BaseView(TechModeModel techModeModel) {
        this.techModeModel = techModeModel;
        // The buttons come from field initialisers, which run before this body, so a mode change
        // that arrives before jbInit still enables or disables real buttons.
        techModeModel.addListener(modeListener);
    }


    /**
     * A message has been published.
     * 
     * @param event the event type
     * @param closure the closure
     */
    public void eventGenerated(EventType event, Object closure, Object source) {
        // Events are matched by identity against the model's constants, and events that are not
        // listed are ignored.
        if (event == ProgUtilityModel.SENDING) {
            enableButtons(false);
        }
        else if (event == ProgUtilityModel.FINISHED) {
            enableButtons(true);
        }
        else if (event == ProgUtilityModel.FILE_MSG) {
            // FILE_MSG expects a String closure; any other type throws ClassCastException.
            setFileMsg((String)closure);
        }
    }

    /**
     * Subclasses decide which controls SENDING and FINISHED toggle.
     */
    abstract void enableButtons(boolean enable);

    /**
     * Builds and places all components; the constructor does not call it. Outer grid: the button
     * pane spans column 0, rows 1-2; the progress panel sits at column 1, row 2; the about panel
     * spans column 2, rows 1-2.
     */
    void jbInit() {
        setLayout(mainLayout);
        // This title is later replaced by "Processor Mode".
        btnBorder = new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(148, 145, 140)),"Primay Control Processor Mode");
        fileTransBorder = new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(148, 145, 140)),"File Transfer Progress");
        buttonCmdPane.setBorder(btnBorder);
        buttonCmdPane.setLayout(buttonLayout);
        btnBorder.setTitle("Processor Mode");
        btnBorder.setTitleColor(Color.blue);
        runMainAppBtn.setText("Run Main App");
        runMainAppBtn.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                runMainAppBtn_actionPerformed(e);
            }

        });
        runKernelBtn.setText("Run Kernel");
        runKernelBtn.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                runKernelBtn_actionPerformed(e);
            }
        });
        fileTransPanel.setBorder(fileTransBorder);
        fileTransPanel.setLayout(fileTransLayout);
        fileProgressLabel.setHorizontalAlignment(SwingConstants.CENTER);
        fileProgressLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        // Non-blank placeholder text, so the label keeps one line of height before the first
        // message arrives.
        fileProgressLabel.setText("  ");
        kernelLabel.setForeground(Color.red);
        kernelLabel.setHorizontalAlignment(SwingConstants.CENTER);
        kernelLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        kernelLabel.setText("Use Kernel mode for reprogramming");
        fileTransBorder.setTitleColor(Color.blue);
        aboutPanel.setLayout(aboutLayout);
        sendAllBtn.setText("Send All");
        add(buttonCmdPane, new GridBagConstraints(0, 1, 1, 2, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 10, 10, 10), 0, 0));
        // Inside the button pane, Run Kernel is at column 0, Run Main App at column 1 and Send All
        // at column 2, with the kernel hint spanning columns 0-1 below them. An ipady of 20 makes
        // Run Main App taller.
        buttonCmdPane.add(runMainAppBtn,
                new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0,
                        GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH,
                        new Insets(5, 0, 5, 5), 0, 20));
        buttonCmdPane.add(runKernelBtn, new GridBagConstraints(0, 0, 1, 1, 1.0,
                1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 0, 5, 5), 0, 0));
        buttonCmdPane.add(kernelLabel, new GridBagConstraints(0, 1, 2, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        buttonCmdPane.add(sendAllBtn, new GridBagConstraints(2, 0, 1, 1, 1.0,
                1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 0, 5, 5), 0, 0));
        add(fileTransPanel, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 10), 0, 0));
        fileTransPanel.add(fileProgressLabel, BorderLayout.CENTER);
        add(aboutPanel, new GridBagConstraints(2, 1, 1, 2, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 10, 10), 0, 0));
        aboutPanel.add(aboutButton, BorderLayout.CENTER);
        aboutPanel.add(versionLabel, BorderLayout.SOUTH);
        // The text comes from VersionIni, which is separate from the Version constant shown on the
        // about button.
        versionLabel.setText(VersionIni.instance().getVersion());
        versionLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        versionLabel.setHorizontalAlignment(SwingConstants.CENTER);
        
        // Send All is placed in the layout but hidden, and no listener is attached to it here.
        sendAllBtn.setVisible(false);
    }
    

    private void runMainAppBtn_actionPerformed(ActionEvent e) {
        // Run Main App goes through the subclass's runMainApp, while Run Kernel calls the model
        // directly.
        runMainApp();

    }

    private void runKernelBtn_actionPerformed(ActionEvent e) {
        getModel().sendRunKernel();

    }

    /**
     * Sets the file transfer progress message.
     * 
     * @param msg the message
     */
    void setFileMsg(String msg) {
        fileProgressLabel.setText(msg);
    }
    
    /**
     * Method called when the user mode changes. If we are debug mode then this
     * will enable the buttons
     * 
     * @param mode - the new user mode;
     */
    void userModeChanged(TechMode mode){
        // Debug mode in the ports ini enables programming whatever the mode. Otherwise only
        // FE_DEBUG or FE_SUPERVISOR_MODE enable it, so, for example, any other mode outside debug
        // mode disables both buttons.
        boolean canProg = PortsIni.getInstance().isDebugMode() || 
                (mode == TechMode.FE_DEBUG || mode == TechMode.FE_SUPERVISOR_MODE);
        enableProgramming(canProg);
    }
    
    /**
     * Enables or disables the programming buttons.
     * 
     * @param enable should the controls be enabled.
     */
    protected void enableProgramming(boolean enable){
        // Only these two buttons change; Send All is not touched.
        runMainAppBtn.setEnabled(enable);
        runKernelBtn.setEnabled(enable);        
    }
}
