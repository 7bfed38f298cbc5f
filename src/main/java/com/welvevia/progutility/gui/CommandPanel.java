/*
 * Panel of low-level programming commands. It has Erase Hidden, K, Kernel and BootLoader buttons
 * plus a free-text command field with a Send button, and each control forwards to a
 * ProgUtilityModel. Kernel and BootLoader first open a FileSelector seeded with the model's card
 * name and default file name, and send only when a file comes back. The field sends on the Send
 * button or the Enter key, then clears itself. enableProgramming toggles the four buttons but
 * leaves the command field and Send enabled.
 */
package com.welvevia.progutility.gui;

import com.welvevia.gui.button.PushButton;
import com.welvevia.progutility.model.ProgUtilityModel;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

public class CommandPanel extends JPanel {

    /**
     * The no-argument constructor leaves this null, and every button handler dereferences it.
     */
    private ProgUtilityModel utilModel;
    private JPanel buttonPanel = new JPanel();
    private PushButton eraseHiddenBtn = new PushButton();
    private PushButton bootLoaderBtn = new PushButton();
    private PushButton kernelBtn = new PushButton();
    private PushButton kBtn = new PushButton();
    private PushButton sendCmdBtn = new PushButton();
    private GridBagLayout gridBagLayout1 = new GridBagLayout();
    private JLabel cmdLabel = new JLabel();
    private JTextField cmdTF = new JTextField();
    private GridBagLayout buttonLayout = new GridBagLayout();
    private TitledBorder titledBorder1;
    /**
     * Applied once, at the end of jbInit; hideEraseHiddenBtn can still hide the button later.
     */
    private boolean showEraseHidden = true;

    public CommandPanel() {
        jbInit();
    }

    /**
     * Create up the programming panel. With config a boolean saying whether the erase hidden button should show.
     * 
     * @param model
     *            the programming model.
     * @param showEraseHidden
     *            should the erase hidden button be shown
     */
    public CommandPanel(ProgUtilityModel model, boolean showEraseHidden) {
        utilModel = model;
        this.showEraseHidden = showEraseHidden;
        jbInit();
    }

    /**
     * Show the erase hidden button. This is the default behaviour
     * 
     * @param model
     *            the programming model.
     */    
    public CommandPanel(ProgUtilityModel model) {
        // Delegates with showEraseHidden = true.
        this(model, true);
    }

    /**
     * Hide the erase hidden btn.
     */
    public void hideEraseHiddenBtn() {
        // Changes visibility only. The button's enabled state is still driven by
        // enableProgramming.
        eraseHiddenBtn.setVisible(false);
    }
    
    /**
     * Hide the kernel btn.
     */
    public void hideKernelBtn() {
        kernelBtn.setVisible(false);
    }

    private void jbInit() {
        titledBorder1 = new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(148, 145, 140)), "Command panel");
        buttonPanel.setLayout(buttonLayout);
        eraseHiddenBtn.setText("Erase Hidden");
        eraseHiddenBtn.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                eraseHiddenBtn_actionPerformed(e);
            }

        });
        bootLoaderBtn.setText("BootLoader");
        bootLoaderBtn.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                bootLoaderBtn_actionPerformed(e);
            }

        });
        kernelBtn.setText("Kernel");
        kernelBtn.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                kernelBtn_actionPerformed(e);
            }

        });
        kBtn.setText("K");
        kBtn.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                kBtn_actionPerformed(e);
            }

        });
        setLayout(gridBagLayout1);
        cmdLabel.setHorizontalAlignment(SwingConstants.LEFT);
        cmdLabel.setText("Command:");
        sendCmdBtn.setMnemonic('0');
        sendCmdBtn.setText("Send");
        sendCmdBtn.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                sendCmdBtn_actionPerformed(e);
            }

        });
        // Enter is caught in keyPressed, so pressing it in the field sends the command the same
        // way the Send button does.
        cmdTF.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                cmdTF_keyPressed(e);
            }
        });
        setBorder(titledBorder1);
        titledBorder1.setTitleColor(Color.blue);
        cmdTF.setFont(new Font("SansSerif", Font.PLAIN, 14));
        // Row 1 is the button strip across both columns and row 2 is the label. Row 3 holds the
        // field, with weight 1.0, and Send, with weight 0.25, so the field takes most of the extra
        // width.
        add(buttonPanel, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        buttonPanel.add(eraseHiddenBtn, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
        // An ipadx of 20 widens the K button beyond its one-letter text.
        buttonPanel.add(kBtn, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 20, 0));
        buttonPanel.add(kernelBtn, new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
        buttonPanel.add(bootLoaderBtn, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 3), 0, 0));
        add(cmdLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE,
                new Insets(10, 20, 0, 0), 0, 0));
        add(cmdTF, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 0), 0, 0));
        add(sendCmdBtn, new GridBagConstraints(1, 3, 1, 1, 0.25, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(5, 5, 0, 10), 0, 0));

        // Runs after the button is added; GridBagLayout skips invisible components, so the other
        // buttons share the row.
        eraseHiddenBtn.setVisible(showEraseHidden);
    }

    private void eraseHiddenBtn_actionPerformed(ActionEvent e) {
        utilModel.sendEraseHidden();

    }

    private void kBtn_actionPerformed(ActionEvent e) {
        utilModel.sendk();
    }
    
    private void kernelBtn_actionPerformed(ActionEvent e) {
        String cardname = utilModel.getCardname();
        // The dialog is seeded with the model's card name and default kernel name.
        FileSelector fileSelector = new FileSelector(cardname, utilModel.getKernelname());
        fileSelector.setVisible(true);
        // The result is read right after setVisible returns. A null result means no file was
        // chosen, and nothing is sent.
        File selectedFile = fileSelector.getSelectedFile();
        if (selectedFile != null) {
            utilModel.sendKernel(selectedFile);
        }
    }

    private void bootLoaderBtn_actionPerformed(ActionEvent e) {
        String cardname = utilModel.getCardname();
        // Same flow as the kernel button, seeded with the default boot file name instead.
        FileSelector fileSelector = new FileSelector(cardname, utilModel.getBootname());
        fileSelector.setVisible(true);
        File selectedFile = fileSelector.getSelectedFile();
        if (selectedFile != null) {
            utilModel.sendBootLoader(selectedFile);
        }
    }

    /**
     * Sends the command (string) from the command textfield.
     */
    private void sendTFCommand() {
        String command = cmdTF.getText();
        // Only empty text is ignored; the text is not trimmed, so input made only of spaces is
        // still sent.
        if (command.length() > 0) {
            utilModel.sendCommand(command);
            // The field is cleared and refocused only after a send, so a blank entry leaves focus
            // where it was.
            cmdTF.setText("");
            cmdTF.requestFocus();
        }
    }

    private void sendCmdBtn_actionPerformed(ActionEvent e) {
        sendTFCommand();
    }

    void cmdTF_keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            // Consuming the key stops any further handling of that Enter press.
            e.consume();
            sendTFCommand();
        }
    }

    /**
     * Enables or disables the programming buttons.
     * 
     * @param enable
     *            should the controls be enabled.
     */
    public void enableProgramming(boolean enable) {
        // The command field and the Send button are not part of this toggle.
        bootLoaderBtn.setEnabled(enable);
        eraseHiddenBtn.setEnabled(enable);
        kBtn.setEnabled(enable);
        kernelBtn.setEnabled(enable);
    }
}
