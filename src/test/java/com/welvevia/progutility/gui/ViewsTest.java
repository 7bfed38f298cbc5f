/*
 * Builds console and DSP rack views on a virtual serial line and drives them by pressing their
 * buttons. Each test opens one view through open, which starts its model's receiving, and close
 * stops that model after every test. Some tests start a card on the far end with startCard and
 * check what it echoes or the files it saves under received(). Others open the far end themselves
 * and read the exact bytes each button sends.
 */
package com.welvevia.progutility.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fazecast.jSerialComm.SerialPort;
import com.welvevia.gui.oas.WelveviaList;
import com.welvevia.progutility.Gui;
import com.welvevia.progutility.SerialLine;
import com.welvevia.progutility.SerialLine.Events;
import com.welvevia.progutility.model.ProgUtilityModel;
import com.welvevia.progutility.model.VerIni;
import com.welvevia.util.usermode.TechModeModel;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

/**
 * The console and DSP rack tabs, built as the frame builds them, pressed as a user presses them.
 */
public class ViewsTest {
    /**
     * A fresh socat pair per test, removed after it.
     */
    @Rule
    public SerialLine line = new SerialLine();

    /**
     * One mode model handed to every view a test builds.
     */
    private TechModeModel techModeModel = new TechModeModel();
    /**
     * Kept so close can stop the view that open started; a view built without open is never
     * started.
     */
    private BaseView view;

    private <V extends BaseView> V open(V view) {
        this.view = view;
        view.getModel().startReceiving();
        return view;
    }

    @After
    public void close() {
        // Stops the receive task first, then closes the model.
        view.getModel().getRcvTask().setRunning(false);
        view.getModel().close();
    }

    @Test
    public void fileUploadIsEnabledAndDisabledOnEveryTab() throws Exception {
        // A null port opens no line; this test only checks which buttons are enabled.
        ConsoleView console = open(new ConsoleView(null, false, Logger.getLogger("CONSP"), techModeModel));
        // Not opened, so its model never receives; only its buttons are looked at.
        DspRackView rack = new DspRackView(null, false, Logger.getLogger("DSPP"), techModeModel);
        String[] consoleButtons = {"Send Hub s/w", "Send Core s/w", "Send Options", "Reprogram Hubs in Console", "Erase Hidden",
            "Kernel", "BootLoader", "K", "Run Kernel", "Run Main App"};
        for (String text : consoleButtons) {
            assertFalse(text, Gui.find(console, JButton.class, text).isEnabled());
        }
        Gui.click(console, "Enable File Upload");
        for (String text : consoleButtons) {
            assertTrue(text, Gui.find(console, JButton.class, text).isEnabled());
        }
        // Enabling on the console enables the rack's button too, and disabling on the rack
        // disables the console's, so the enable state is shared between views.
        assertTrue(Gui.find(rack, JButton.class, "Send Rack s/w").isEnabled());
        Gui.click(rack, "Disable File Upload");
        assertFalse(Gui.find(console, JButton.class, "Send Hub s/w").isEnabled());
        assertFalse(Gui.find(rack, JButton.class, "Send Rack s/w").isEnabled());
        assertFalse(Gui.find(rack, JButton.class, "Run Kernel").isEnabled());
    }

    @Test
    public void whatTheCardSendsShowsInTheTabsTextArea() throws Exception {
        line.startCard();
        ConsoleView console = open(new ConsoleView(line.near(), false, Logger.getLogger("CONSP"), techModeModel));
        Gui.find(console, JTextField.class, null).setText("ver");
        Gui.click(console, "Send");
        JTextArea area = Gui.find(console, JTextArea.class, null);
        // Polls up to 5 s for the card's ">" prompt after its echo of "ver".
        for (int tries = 0; tries < 50 && !area.getText().contains(">"); tries++) {
            Thread.sleep(100);
        }
        assertEquals("ver\n>", area.getText());
    }

    @Test
    public void theConsoleCommandPanelSendsItsCommands() throws Exception {
        final ConsoleView console = open(new ConsoleView(line.near(), false, Logger.getLogger("CONSP"), techModeModel));
        SerialPort card = line.openFar();
        Gui.click(console, "Enable File Upload");
        Gui.click(console, "Erase Hidden");
        // Erase Hidden sends "eh" and a carriage return, K sends "k" alone, and Send with an empty
        // field sends nothing; each read stops after 300 ms of quiet.
        assertEquals("eh\r", SerialLine.read(card));
        Gui.click(console, "K");
        assertEquals("k", SerialLine.read(card));
        Gui.click(console, "Reprogram Hubs in Console");
        assertEquals("ph\r", SerialLine.read(card));
        Gui.click(console, "Send");
        assertEquals("", SerialLine.read(card));
        final JTextField field = Gui.find(console, JTextField.class, null);
        field.setText("ver");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // the field is in no window, so the key goes to its listener rather than the focus
                for (KeyListener listener : field.getKeyListeners()) {
                    // Enter in the field sends its text with a carriage return and then clears the
                    // field.
                    listener.keyPressed(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
                }
            }
        });
        assertEquals("ver\r", SerialLine.read(card));
        assertEquals("", field.getText());
        // Closes the far end that openFar opened.
        card.closePort();
    }

    @Test
    public void sendAllSendsCoreOptionsAndHubInTurnThenReprogramsTheHubs() throws Exception {
        line.startCard();
        ConsoleView console = open(new ConsoleView(line.near(), false, Logger.getLogger("CONSP"), techModeModel));
        // Made with random bytes at the path VerIni gives when no such file exists, and deleted
        // after the test.
        line.userFile(VerIni.instance().getCoreName(), 300);
        line.userFile(VerIni.instance().getHubName(), 200);
        Events events = new Events();
        console.getModel().addListener(events);
        console.sendAll(null);
        // Three sends, each ending in a FINISHED event, after which the card has saved a file
        // named after the command.
        for (String command : new String[] {"PA", "PC", "PB"}) {
            // Drops the events before FINISHED, and fails if 30 s pass with no event.
            events.until(ProgUtilityModel.FINISHED, 30);
            assertTrue(command, new File(line.received(), command + ".bin").exists());
        }
        JTextArea area = Gui.find(console, JTextArea.class, null);
        for (int tries = 0; tries < 50 && !area.getText().contains("ph"); tries++) {
            Thread.sleep(100);
        }
        // After the three files the card echoes "ph" and then its prompt.
        assertTrue(area.getText(), area.getText().contains("ph\n>"));
    }

    @Test
    public void sendAllSendsTheRackAfterTheOptions() throws Exception {
        line.startCard();
        DspRackView rack = open(new DspRackView(line.near(), false, Logger.getLogger("DSPP"), techModeModel));
        File rackFile = line.userFile(VerIni.instance().getDspRackName(), 300);
        Events events = new Events();
        rack.getModel().addListener(events);
        rack.sendAll(null);
        // Two FINISHED events: the first after PC.bin is saved, the second after PR.bin.
        events.until(ProgUtilityModel.FINISHED, 30);
        assertTrue(new File(line.received(), "PC.bin").exists());
        events.until(ProgUtilityModel.FINISHED, 30);
        // The 300-byte file is saved padded to whole blocks: (300 + 127) / 128 * 128 = 384 bytes,
        // the last 84 of them zeros.
        assertArrayEquals(SerialLine.padded(SerialLine.read(rackFile)),
                SerialLine.read(new File(line.received(), "PR.bin")));
    }

    @Test
    public void processorModeRunsTheKernelAndTheRacksMainApp() throws Exception {
        DspRackView rack = open(new DspRackView(line.near(), false, Logger.getLogger("DSPP"), techModeModel));
        SerialPort card = line.openFar();
        Gui.click(rack, "Enable File Upload");
        // Each button sends its command with a carriage return: "beg" for the kernel, "go" for the
        // main app.
        Gui.click(rack, "Run Kernel");
        assertEquals("beg\r", SerialLine.read(card));
        Gui.click(rack, "Run Main App");
        assertEquals("go\r", SerialLine.read(card));
        card.closePort();
    }

    @Test
    public void kernelSendsTheFileChosenFromTheCardsFolders() throws Exception {
        line.startCard();
        final ConsoleView console = open(new ConsoleView(line.near(), false, Logger.getLogger("CONSP"), techModeModel));
        // A relative folder under install, with a kernel file and one other file.
        File folder = new File("install/core-test");
        File kernel = new File(folder, "CoreKernel-test.bin");
        folder.mkdirs();
        Files.write(kernel.toPath(), new byte[] {1, 2, 3});
        Files.write(new File(folder, "other.bin").toPath(), new byte[] {4});
        try {
            Gui.click(console, "Enable File Upload");
            // invokeLater lets the test thread go on while the click opens the selector, which the
            // loop below finds among the showing windows.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    Gui.find(console, JButton.class, "Kernel").doClick();
                }
            });
            FileSelector selector = null;
            for (int tries = 0; tries < 50 && selector == null; tries++) {
                Thread.sleep(100);
                for (Window window : Window.getWindows()) {
                    if (window instanceof FileSelector && window.isShowing()) {
                        selector = (FileSelector) window;
                    }
                }
            }
            WelveviaList list = Gui.find(selector, WelveviaList.class, null);
            // Of the two files only the kernel file is listed.
            assertEquals(1, list.getModel().getSize());
            list.setSelectedIndex(0);
            Gui.click(selector, "OK");
            // Waits up to 10 s for the completion label; 3 bytes show as 0kB.
            for (int tries = 0; tries < 100 && Gui.find(console, JLabel.class, "Completed sending CoreKernel-test.bin (0kB)") == null; tries++) {
                Thread.sleep(100);
            }
            // sent with an empty command, padded to one block
            byte[] received = SerialLine.read(new File(line.received(), "file.bin"));
            // 3 bytes pad to (3 + 127) / 128 * 128 = 128, and index 2 holds the third byte sent.
            assertEquals(128, received.length);
            assertEquals(3, received[2]);
        } finally {
            // The files go before the folder, since File.delete removes only an empty folder.
            new File(folder, "other.bin").delete();
            kernel.delete();
            folder.delete();
        }
    }
}
