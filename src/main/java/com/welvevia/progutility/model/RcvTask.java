/*
 * Background thread that polls an opened serial port, turns the received bytes into text, and
 * fires each chunk as a string event to its listeners. initTask must run before start, because run
 * uses the port it stores. While paused, the loop keeps running but reads nothing, so another
 * thread can read the port directly. When capture is on, the raw bytes are also assembled into
 * lines and written to the message logger. Any exception inside the loop stops the thread for
 * good.
 */
package com.welvevia.progutility.model;

import Serialio.SerialPortLocal;

import com.welvevia.util.event.DefaultEventType;
import com.welvevia.util.event.EventListener;
import com.welvevia.util.event.EventNotifier;
import com.welvevia.util.event.EventType;

import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class RcvTask extends Thread {

    protected static final Logger logger = Logger.getLogger(RcvTask.class);

    private Logger msgLogger;

    /**
     * Used to store the message sent from the core.
     * This is then logged (grouped).
     * This will make log files nice to read and
     * more importantly the timestamps will be correct
     * for each log entry.
     */
    private StringBuffer currentMsg = new StringBuffer();

    private static final EventType MSG = new DefaultEventType();
    private final EventNotifier notifier = new EventNotifier();
    /**
     * Volatile because other threads pause or stop the loop while it is running.
     */
    private volatile boolean paused = false;
    private volatile boolean running = true;
    /**
     * Counts break signals detected on ports that support them.
     */
    private int breakCnt = 0;
    private boolean crFilter = false;
    private boolean capture = false;
    private boolean quiet = false;
    private boolean echo = false;
    private SerialPortLocal port = null;

    public RcvTask() {
    }

    public void initTask(SerialPortLocal sp, boolean crFilter, Logger msgLogger)
            throws IOException {
        // A port number of -1 is treated as an uninitialised port and rejected before any state is
        // stored.
        if (sp.getPortNum() == -1) {
            throw new IOException("TermSndTask: serial port not initialized");
        }
        this.port = sp;
        this.crFilter = crFilter;
        this.msgLogger = msgLogger;
        port.setTimeoutRx(0);
        setName("RcvTask");

    }

    public boolean isUsable() {
        return (port != null && port.isOpen());
    }

    public void addListener(EventListener listener) {
        notifier.addListener(listener);
    }

    public void removeListener(EventListener listener) {
        notifier.removeListener(listener);
    }

    public void run() {
        // Reads at most 128 bytes per poll, with a 1 ms sleep between polls.
        byte[] inBuf = new byte[128];
        int rdCnt;
        boolean chkBreak = port.isSupported("sigBreak");

        while (running) {
            try {
                if (!paused) {
                    if (chkBreak && port.sigBreak()) {
                        breakCnt++;
                    }
                    rdCnt = port.getData(inBuf);
                } else {
                    rdCnt = 0;
                }
                if (rdCnt > 0) {
                    StringBuffer strBuff = new StringBuffer();
                    for (int i = 0; i < rdCnt; i++) {
                        // Bytes are signed, so values 128 to 255 come out negative and are dropped
                        // by the test below.
                        int b = inBuf[i];

                        // Negative (high-bit) bytes are dropped from the text; carriage returns
                        // are also dropped, unless crFilter turns each into a newline that ends
                        // a message.
                        if (b >= 0) {
                            if (b != 13) {
                                strBuff.append((char) b);
                            } else if (crFilter) {
                                // With crFilter, the text so far is sent as one event at each CR.
                                // For example, "ok\r>" gives "ok\n" and then ">"; without
                                // crFilter, the same bytes give one event, "ok>".
                                strBuff.append("\n");
                                notifier.fireEventChanged(MSG, strBuff.toString(), this);
                                strBuff.setLength(0);
                            }
                        }
                    }
                    if (capture) {
                        // Capture uses the raw buffer, not the filtered text, so its line
                        // splitting is independent of crFilter.
                        processCapture(rdCnt, inBuf);
                    }
                    if (strBuff.length() > 0) {
                        notifier.fireEventChanged(MSG, strBuff.toString(), this);
                    }
                    rdCnt = 0;
                }
                sleep(1);
            } catch (Exception e) {
                logger.error("TermRcvTask ", e);
                e.printStackTrace();
                // Clearing the flag ends the thread after a single failure instead of retrying the
                // read.
                running = false;
            }
        }

    }

    private void processCapture(int rdCnt, byte[] inBuf) {
        /* and add to log */

        if (msgLogger.isInfoEnabled()) {
            for (int index = 0; index < rdCnt; index++) {
                int val = inBuf[index];
                if (val >= 32) {
                    currentMsg.append((char) val);
                } else {
                    // Only NUL, CR and LF end a line; other control bytes and high-bit bytes are
                    // dropped. With "abc\r\n", "abc" is logged once, and the LF finds an empty
                    // buffer and logs nothing.
                    if (val == 0 || val == 13 || val == 10) {
                        if (currentMsg.length() > 0) {
                            msgLogger.info(currentMsg.toString().trim());


                            // Clear the message ready for the next one.
                            currentMsg.delete(0, currentMsg.length());
                        }
                    }
                }
            }
        }
    }

    public boolean getCrFilter() {
        return crFilter;
    }

    public boolean getEcho() {
        return echo;
    }

    public boolean getQuiet() {
        return quiet;
    }

    public boolean getCapture() {
        return capture;
    }

    public void setCrFilter(boolean s) {
        crFilter = s;
    }

    public void setEcho(boolean s) {
        echo = s;
    }

    public void setRunning(boolean runningState) {
        running = runningState;
    }

    public synchronized void setPause(boolean pauseState) {
        paused = pauseState;
    }

    public void setQuiet(boolean s) {
        quiet = s;
    }

    public void setCapture(boolean startCapture) {
        // Does nothing without a message logger or when the state is unchanged; otherwise it also
        // switches the logger level between INFO and WARN.
        if (msgLogger != null && startCapture != capture) {
            if (startCapture) {
                capture = true;
                msgLogger.setLevel(Level.INFO);
            } else {
                capture = false;
                msgLogger.setLevel(Level.WARN);
            }
        }
    }
}
