/*
 * Starts the whole program once and checks its main frame. The tests check the four tabs and their
 * labels, that events fired on one tab's model reach the buttons and labels of other tabs, and
 * that an error event fired off the test thread opens an Error dialog. A child JVM checks that
 * closing the window ends the process with status 0.
 */
package com.welvevia.progutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welvevia.gui.ParentFrameHolder;
import com.welvevia.gui.button.LogoButton;
import com.welvevia.progutility.gui.BaseView;
import com.welvevia.progutility.model.ProgUtilityModel;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The program started as the jar starts it, from the repo root, with no card on its lines.
 */
public class ProgUtilityTest {
    private static JFrame frame;
    private static JTabbedPane tabs;

    @BeforeClass
    public static void start() {
        // main must have registered its frame with ParentFrameHolder by the time it returns, or
        // frame below is null.
        ProgUtility.main(new String[0]);
        frame = ParentFrameHolder.instance().getMainFrame();
        // A null text takes the first JTabbedPane found depth first.
        tabs = Gui.find(frame.getContentPane(), JTabbedPane.class, null);
    }

    /**
     * Assumes every tab component is a BaseView; any other component fails the cast.
     */
    private static BaseView tab(int index) {
        return (BaseView) tabs.getComponentAt(index);
    }

    @Test
    public void theFrameOpensWithItsFourTabsAndTheVersion() {
        assertTrue(frame.isShowing());
        assertEquals("Programming Utility", frame.getTitle());
        String[] titles = {"Console 1", "DSP Rack 1", "Console 2", "DSP Rack 2"};
        for (int index = 0; index < titles.length; index++) {
            assertEquals(titles[index], tabs.getTitleAt(index));
            // Searched per tab, so each of the four tabs must carry its own version label and logo
            // button.
            assertNotNull(Gui.find(tab(index), JLabel.class, "2.6.1"));
            assertNotNull(Gui.find(tab(index), LogoButton.class, "Programming Utility"));
        }
        // Relative paths: the console tab shows the hub file and the last DSP rack tab the rack
        // file.
        assertNotNull(Gui.find(tab(0), JLabel.class, "install/bin/hub.bin"));
        assertNotNull(Gui.find(tab(3), JLabel.class, "install/bin/dsprack.bin"));
    }

    @Test
    public void progressFromOneTabShowsOnEveryTab() throws Exception {
        // Enabling upload on tab 0 alone is what lets the buttons of tabs 2 and 3 be enabled again
        // at FINISHED.
        Gui.click(tab(0), "Enable File Upload");
        ProgUtilityModel model = tab(0).getModel();
        JButton rackButton = Gui.find(tab(3), JButton.class, "Send Rack s/w");
        JButton consoleButton = Gui.find(tab(2), JButton.class, "Send Hub s/w");
        // Fired on tab 0's model from the test thread, yet checked on the buttons of tabs 2 and 3.
        model.fireEventChanged(ProgUtilityModel.SENDING, null, model);
        assertFalse(rackButton.isEnabled() || consoleButton.isEnabled());
        model.fireEventChanged(ProgUtilityModel.FILE_MSG, "core.bin 4kB / 8 kB", model);
        assertNotNull(Gui.find(tab(3), JLabel.class, "core.bin 4kB / 8 kB"));
        model.fireEventChanged(ProgUtilityModel.FINISHED, "", model);
        assertTrue(rackButton.isEnabled() && consoleButton.isEnabled());
        // Restores the disabled state for the other tests sharing this frame.
        Gui.click(tab(0), "Disable File Upload");
    }

    @Test
    public void anErrorOpensAnErrorDialog() throws Exception {
        final ProgUtilityModel model = tab(1).getModel();
        // Fired on a thread of its own, as a worker would, so the test thread stays free to find
        // and close the dialog.
        new Thread() {
            public void run() {
                model.fireEventChanged(ProgUtilityModel.ERROR_MSG, "cannot read rack.bin", model);
            }
        }.start();
        JOptionPane pane = null;
        // Polls up to 50 times at 100 ms, about 5 s; if no dialog shows, pane stays null and the
        // last assertion fails.
        for (int tries = 0; tries < 50 && pane == null; tries++) {
            Thread.sleep(100);
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    pane = Gui.find((JDialog) window, JOptionPane.class, null);
                    assertEquals("Error", ((JDialog) window).getTitle());
                    // Disposing the dialog releases whatever waits on it and keeps it from lasting
                    // into later tests.
                    window.dispose();
                }
            }
        }
        assertEquals("cannot read rack.bin", pane.getMessage());
    }

    @Test
    public void closingTheWindowExits() throws Exception {
        // Runs this class's main in a fresh JVM with the same class path, since closing the shared
        // frame here could end the test JVM.
        Process program = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), ProgUtilityTest.class.getName()).inheritIO().start();
        // waitFor gives false if the child is still running after 30 s.
        assertTrue(program.waitFor(30, TimeUnit.SECONDS));
        // 0 means the program ended itself on close; the child's main gives 3 when it does not.
        assertEquals(0, program.exitValue());
    }

    /**
     * Starts the program and closes its window; exits with 3 if the program does not exit.
     */
    public static void main(String[] args) throws Exception {
        start();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Dispatched on the event thread, as pressing the window's close box would be.
                frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
            }
        });
        // If closing has not ended the process within 10 s, exiting with 3 makes the exit-status
        // check fail.
        Thread.sleep(10000);
        System.exit(3);
    }
}
