/*
 * Drives a device over a serial port. The constructor opens the port and hands it to an RcvTask,
 * which turns incoming bytes into text events. The class sends text commands and binary files.
 * Each file goes out on a SendFileToCore thread as XMODEM-style 128-byte blocks with a one-byte
 * checksum, while the RcvTask is paused so that only the transfer reads the port. Progress and
 * failures reach listeners as FILE_MSG, ERROR_MSG, SENDING and FINISHED events rather than as
 * return values. startKernelMode shares 'lock' and 'promptReceived' with a temporary listener so
 * that it can block until the device sends a '>' prompt.
 */
package com.welvevia.progutility.model;

import Serialio.SerInputStream;
import Serialio.SerOutputStream;
import Serialio.SerialPortLocal;

import com.welvevia.util.event.DefaultEventType;
import com.welvevia.util.event.EventListener;
import com.welvevia.util.event.EventNotifier;
import com.welvevia.util.event.EventType;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Events fired here go to this notifier's own listeners, which are separate from the RcvTask
 * listeners that receive raw text.
 */
public abstract class ProgUtilityModel extends EventNotifier {

    protected static final Logger logger = Logger.getLogger(ProgUtilityModel.class);

    /**
     * The port object always exists, but it is opened only when the constructor gets a non-empty
     * name, so callers check portOpen rather than null.
     */
    protected SerialPortLocal port = new SerialPortLocal();

    private RcvTask rcvTask;

    public static final EventType FILE_MSG = new DefaultEventType();
    public static final EventType SENDING = new DefaultEventType();
    public static final EventType FINISHED = new DefaultEventType();
    public static final EventType ERROR_MSG = new DefaultEventType();


    /**
     * One minute, used both for each block's ACK/NAK reply and for the result byte after EOT; the
     * initial NAK wait uses the ten-second value.
     */
    private static final long MIN_TIMEOUT = 60000;
    private static final long TEN_SEC_TIMEOUT = 10000;

    /**
     * Standard XMODEM control bytes, written to and compared against the raw serial stream.
     */
    private static final short ACK = 6;
    private static final short NAK = 21;
    private static final short EOT = 4;
    private static final short SOH = 1;
    private static final short CAN = 24;

    /**
     * Single-byte results the device returns after EOT; while waiting for one of them, any other
     * byte is ignored.
     */
    private static final short OK = 0x55;
    private static final short FAIL = 0xaa;

    private Object lock = new Object();

    /**
     * Set under 'lock' when the '>' prompt arrives, so that a wakeup without it waits on.
     */
    private boolean promptReceived = false;

    /**
     * Flag to indicate the port has been successfully initialised
     */
    private boolean portOpen = false;

    /**
     * When the core has finished booting up, a '>' message
     * is sent from the serial port.
     * This listener is used to listen out for this message and notify
     * 'lock', thus the main thread can resume after the lock.wait() call in
     * <code>startKernelMode</code>
     */
    private EventListener rcvTaskListener = new EventListener() {
        public void eventGenerated(EventType event, Object closure, Object source) {
            String msg = (String) closure;
            // The prompt may arrive embedded in a longer chunk of text, so any message containing
            // '>' counts.
            if (msg.indexOf(">") != -1) {
                // Setting the flag and notifying under the same lock that startKernelMode holds
                // while it sends "beg" means the prompt cannot be signalled before the waiter is
                // ready.
                synchronized (lock) {
                    promptReceived = true;
                    lock.notify();
                }
            } else {
                logger.debug("unrecognised message received: " + msg);
            }
        }
    };

    public ProgUtilityModel(String portName, Logger msgLogger) {
        rcvTask = new RcvTask();
        logger.error("connection to " + portName);
        // A null or empty name leaves portOpen false, so every later send returns without doing
        // anything.
        if (portName != null && !portName.equals("")) {
            try {
                port.setPortName(portName);
                port.setBitRate(11);
                port.open();
                // initTask throws if the port has no port number; the catch then leaves portOpen
                // false even though open() succeeded.
                rcvTask.initTask(port, false, msgLogger);
                logger.warn("opened " + port);
                // Set only after both the open and initTask succeed.
                portOpen = true;
            } catch (IOException ex) {
                logger.warn("opening port " + portName + " " + ex.getMessage());
            }
        } else {
            logger.warn("no port name for " + getClass().getName());
        }
    }

    public void startReceiving() {
        // Thread.start may run only once, so a second call on an open port throws
        // IllegalThreadStateException.
        if (portOpen) {
            rcvTask.start();
        }
    }

    public void sendKernel(File file) {
        sendFile(file);
    }

    public void sendBootLoader(File file) {
        sendFile(file);
    }

    public abstract String getKernelname();

    public abstract String getBootname();

    public abstract String getCardname();

    public boolean isPortOpen() {
        return portOpen;
    }

    public void addRcvListener(EventListener listener) {
        rcvTask.addListener(listener);
    }

    public void close() {
        try {
            if (rcvTask != null) {
                // This only pauses the receive thread; its loop keeps running and polling while
                // paused.
                rcvTask.setPause(true);
            }
            if (port != null)
                port.close();
            else
                logger.info("closing port; port == null");
        } catch (IOException ex) {
            logger.error("closing port", ex);
        }
    }

    public SerialPortLocal getPort() {
        return port;
    }

    public void sendEraseHidden() {
        sendCommand("eh");
    }

    /**
     * send a 'k' during the memory check process.
     */
    public void sendk() {
        try {
            // Unlike sendCommand, this writes the bare character with no carriage return and does
            // not check portOpen.
            port.putString("k");
        } catch (IOException ex) {
            logger.error("sending message ", ex);
        }

    }

    /**
     * The transfer runs asynchronously on its own thread; the outcome is reported only through
     * events.
     */
    public void sendFile(File file) {
        if (!portOpen) {
            return;
        }
        try {
            if (!file.exists()) {
                String errMsg = "cannot read " + file.getName();
                logger.error(errMsg);
                fireEventChanged(ERROR_MSG, errMsg, this);
            } else {
                SendFileToCore sendFileToCore = new SendFileToCore("",
                        file);
                // A missing file is reported at once; for an existing file, any later failure
                // arrives as an ERROR_MSG event from the thread.
                sendFileToCore.start();
            }
        } catch (Exception e) {
            logger.error("sending file ", e);
        }

    }

    /**
     * The command is sent, followed by a carriage return, before the transfer starts, so the
     * device can be told what the file is for.
     */
    public void sendFile(String command, String filename) {
        if (!portOpen) {
            return;
        }
        try {
            File file = new File(filename);

            if (!file.exists()) {
                String errMsg = "cannot read " + filename;
                logger.error(errMsg);
                fireEventChanged(ERROR_MSG, errMsg, this);
            } else {
                SendFileToCore sendFileToCore = new SendFileToCore(command,
                        file);
                sendFileToCore.start();
            }
        } catch (Exception e) {
            logger.error("sending file ", e);
        }
    }

    public void toggleLogging() {
        if (rcvTask != null) {
            rcvTask.setCapture(!rcvTask.getCapture());
        }
    }

    public void enableLogging(boolean enable) {
        if (rcvTask != null) {
            rcvTask.setCapture(enable);
        }
    }

    public boolean isLogging() {
        if (rcvTask == null) {
            return false;
        } else {
            return rcvTask.getCapture();
        }
    }

    public void sendFile(String filename) {
        sendFile("", filename);
    }

    public void setPause(boolean pauseState) {
        rcvTask.setPause(pauseState);
    }

    /**
     * Type-safe enumeration; the transfer loop compares states by identity.
     */
    private static final class XmodemState {
        public static final XmodemState WAIT_FOR_NAK = new XmodemState("wait");
        public static final XmodemState SEND_BLOCK = new XmodemState("send");
        public static final XmodemState WAIT_FOR_ACK = new XmodemState("wait for ACK");
        public static final XmodemState RESEND_BLOCK = new XmodemState("resend");

        private String type;

        private XmodemState(String type) {
            this.type = type;
        }

        public String toString() {
            return type;
        }

    }

    /**
     * A Timer whose single task sets a volatile flag after the delay, so the busy-wait loops can
     * poll isTimedOut without locking.
     */
    private static final class TimeOut extends Timer {

        private volatile boolean timedOut = false;
        private TimeOutTask timeOutTask = new TimeOutTask();

        private class TimeOutTask extends TimerTask {
            @Override
            public void run() {
                timedOut = true;
                // This cancels only the task; the Timer thread is stopped by the owner's call to
                // cancel(), as run and waitForNak do after each wait.
                cancel();
            }
        }

        private TimeOut() {
        }

        public TimeOut(long millis) {
            timedOut = false;
            // Scheduling starts the countdown at construction, so a new TimeOut is created for
            // every wait rather than reused.
            schedule(timeOutTask, millis);
        }

        public boolean isTimedOut() {
            return timedOut;
        }
    }

    /**
     * Runs one complete transfer. It sends the command, waits for the receiver's NAK, sends the
     * blocks with up to five attempts each, sends EOT or three CANs, and then waits for the flash
     * result byte.
     */
    class SendFileToCore extends Thread {

        private File file;
        private String fileDesc;
        private String command;
        private int retries;
        /**
         * Shared with waitForNak, which sets it; run reads it immediately afterwards to tell
         * whether the NAK arrived in time.
         */
        private TimeOut timer;

        public SendFileToCore(String command, String filename) {
            this(command, new File(filename));
        }

        public SendFileToCore(String command, File file) {
            super();
            this.command = command;
            this.file = file;
            fileDesc = file.getName();
        }

        public void run() {

            fireEventChanged(SENDING);
            logger.warn("sending command " + command + " and file " + fileDesc);
            // An empty command still sends a lone carriage return.
            sendCommand(command);
            retries = 5;

            DataInputStream binfileIn = null;
            SerInputStream spIn = null;
            SerOutputStream spOut = null;

            try {
                // Paused before the streams are opened, so that RcvTask does not consume the
                // NAK/ACK bytes meant for this loop.
                rcvTask.setPause(true);
                spIn = new SerInputStream(port);
                spIn.setRcvTimeout(1);
                spOut = new SerOutputStream(port);
                logger.warn("sending " + fileDesc);
                binfileIn = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                // Taken as the file length before anything is read. A zero value skips the
                // transfer and falls through to the zero-length error.
                int fSize = binfileIn.available();
                if (fSize > 0) {

                    waitForNak(spIn);
                    if (timer.isTimedOut()) {
                        fireEventChanged(ERROR_MSG, (fileDesc + " timed out waiting for NAK"), this);
                    } else {
                        fireEventChanged(FILE_MSG, fileDesc + " Beginning transfer", this);
                        // Rounded up to whole blocks: for example, 300 bytes gives 2 full blocks
                        // plus 1 for the remaining 44 bytes, which createPacket pads with 84
                        // zeros.
                        int blockCount = fSize / 128;
                        if (fSize % 128 > 0) {
                            blockCount++;
                        }
                        int currentBlock = 0;
                        // The timer and retries checked here are those left by the last attempt on
                        // the previous block.
                        while ((currentBlock < blockCount) && (!timer.isTimedOut()) && (retries != 0)) {
                            currentBlock++;

                            byte[] buffer = createPacket(currentBlock, binfileIn);

                            // Starting in RESEND_BLOCK makes the inner loop send the block for the
                            // first time; ACK moves it to SEND_BLOCK, which ends the loop.
                            XmodemState state = XmodemState.RESEND_BLOCK;
                            // Each block gets a fresh five attempts.
                            retries = 5;
                            int data = 0;


                            while ((state == XmodemState.RESEND_BLOCK) && (retries != 0) && (!timer.isTimedOut())) {

                                //FYI, the second time through we will be here directly!
                                //resend the same block
                                spOut.write(buffer);
                                data = 0;

                                timer = new TimeOut(MIN_TIMEOUT);
                                try {
                                    // Busy-polls the stream until an ACK or NAK arrives or the
                                    // minute runs out; other bytes are overwritten by the next
                                    // read.
                                    while ((!timer.timedOut) && (data != ACK) && (data != NAK)) {

                                        if (spIn.available() > 0) {
                                            data = spIn.read();
                                        }

                                    }
                                    timer.cancel();
                                    if (data == ACK) {
                                        state = XmodemState.SEND_BLOCK;
                                        // Eight 128-byte blocks make 1 kB, so progress is reported
                                        // every 32 blocks (4 kB): at block 64 of 100 the message
                                        // reads "8kB / 12 kB".
                                        if (currentBlock % 32 == 0)
                                            fireEventChanged(FILE_MSG, fileDesc + " " + currentBlock / 8 + "kB / " + blockCount / 8 + " kB", this);
                                    } else if (data == NAK) {
                                        state = XmodemState.RESEND_BLOCK;
                                    }
                                } catch (IOException e) {
                                    logger.info("reading serial stream ", e);
                                }
                                // Only an attempt that is not acknowledged uses up a retry.
                                if (data != ACK) {
                                    // A NAK, a timeout with no reply and an IOException each use
                                    // up a retry; after five, the loops end and the transfer is
                                    // cancelled.
                                    retries--;
                                }

                            }
                        }

                        if (retries == 0) {
                            fireEventChanged(ERROR_MSG, "failed to send " + fileDesc + " due to too many retries", this);
                        } else if (timer.isTimedOut()) {
                            fireEventChanged(ERROR_MSG, fileDesc + " timed out waiting for ACK", this);
                        }
                        // Three CAN bytes tell the receiver to abandon the transfer, whether the
                        // failure was a timeout or running out of retries.
                        if ((timer.isTimedOut()) || (retries == 0)) {
                            spOut.write(CAN);
                            spOut.write(CAN);
                            spOut.write(CAN);
                        } else {
                            // EOT ends the data; the device then programs its flash and answers
                            // with OK or FAIL.
                            spOut.write(EOT);
                            fireEventChanged(FILE_MSG, "Please wait (programming Flashrom)...", this);
                            timer = new TimeOut(MIN_TIMEOUT);
                            // Sets the receive timeout back to zero from the 1 used during the
                            // blocks, before waiting for the single result byte.
                            spIn.setRcvTimeout(0);
                            int data = -1;
                            while ((data != OK) && (data != FAIL) && (!timer.isTimedOut())) {
                                if (spIn.available() > 0) {
                                    data = spIn.read();
                                }
                            }
                            timer.cancel();
                            // No answer within the minute is reported in the same way as an
                            // explicit FAIL.
                            if ((timer.isTimedOut()) || (data == FAIL)) {
                                fireEventChanged(FILE_MSG, "!! Flashrom error sending " + fileDesc + " !!", this);
                            } else {
                                fireEventChanged(FILE_MSG, "Completed sending " + fileDesc + " (" + blockCount / 8 + "kB)", this);
                            }
                        }
                    }
                } else {
                    fireEventChanged(ERROR_MSG, fileDesc + " nothing to read (file length zero)", this);
                }
            } catch (Exception ex) {
                logger.error("xmodem ", ex);
                fireEventChanged(ERROR_MSG, ex.getMessage(), this);
            } finally {
                try {
                    if (binfileIn != null) {
                        binfileIn.close();
                    }
                    if (spOut != null) {
                        spOut.close();
                    }
                } catch (IOException ex) {
                    logger.error("closing file ", ex);
                    fireEventChanged(ERROR_MSG, ex.getMessage(), this);
                }
                // Always unpaused and always followed by FINISHED, even after an exception, so the
                // text receiver and the GUI recover in every case.
                rcvTask.setPause(false);
                fireEventChanged(FINISHED, "", this);
            }
        }

        /**
         * Returns without throwing on timeout; the caller must check timer.isTimedOut() to know
         * whether the NAK came.
         */
        private void waitForNak(SerInputStream spIn) throws IOException {
            // wait up to ten seconds for the NAK that starts the xmodem transfer
            int data = -1;
            fireEventChanged(FILE_MSG, "Waiting for NAK handshake...", this);
            timer = new TimeOut(TEN_SEC_TIMEOUT);
            while ((!timer.isTimedOut()) && (data != NAK)) {
                if (spIn.available() > 0) {
                    data = spIn.read();
                }
            }
            timer.cancel();
        }

        /**
         * Builds one 132-byte block: SOH, block number, its complement, 128 data bytes at indexes
         * 3 to 130, and the checksum at index 131.
         */
        private byte[] createPacket(int currentBlock, DataInputStream binfileIn) throws IOException {
            int checksum = 0;
            byte buffer[] = new byte[132];
            int byteCount = 3;
            buffer[0] = SOH;
            //set the block number
            buffer[1] = (byte) (currentBlock % 256);
            buffer[2] = (byte) (255 - buffer[1]);
            //then the data, padded with zeros after the end of the file
            while (byteCount < 131) {
                // Once the stream is exhausted, the rest of the final block is filled with zero
                // bytes, which add nothing to the checksum.
                if (binfileIn.available() > 0) {
                    buffer[byteCount] = binfileIn.readByte();
                } else {
                    buffer[byteCount] = 0;
                }

                // The signed byte values are summed, and casting the result to byte keeps the low
                // eight bits, which equal the unsigned byte sum modulo 256.
                checksum += buffer[byteCount];
                byteCount++;
            }
            //checksum the data
            buffer[131] = (byte) (checksum % 256);

            return buffer;

        }
    }

    /**
     * Appends a carriage return to each command and silently does nothing if the port never
     * opened.
     */
    public void sendCommand(String coreMessage) {
        if (!portOpen) {
            return;
        }

        try {
            port.putString(coreMessage + "\r");
        } catch (IOException ex) {
            logger.error("sending message ", ex);
        }
    }

    public void sendRunKernel() {
        sendCommand("beg");
    }

    /**
     * Blocks the caller until the device answers "beg" with a '>' prompt. The wait has no timeout.
     */
    void startKernelMode() {

        addRcvListener(rcvTaskListener);
        try {
            synchronized (lock) {
                // Cleared and sent while holding the lock, so that a prompt arriving before wait()
                // is recorded in the flag rather than lost.
                promptReceived = false;
                sendRunKernel();
                // Looping on the flag makes a wakeup without the prompt wait again.
                while (!promptReceived) {
                    lock.wait();
                }
            }
        } catch (Exception ex) {
            logger.error("starting kernel mode ", ex);
            fireEventChanged(ERROR_MSG, ex.getMessage(), this);
        }

        // Reached on both the normal and the exception path, so the temporary listener never
        // outlives the call.
        rcvTask.removeListener(rcvTaskListener);
    }

    /**
     * Converts and sends the options file on a separate thread
     * so the GUI does not hang.
     */
    public void sendOptions() {

        if (!isPortOpen()) {
            return;
        }

        // Conversion and the transfer both run on this thread, so the caller returns immediately.
        Thread convertThread = new Thread() {
            public void run() {
                boolean converted;
                String optionBin = VerIni.instance().getConfigBin();

                converted = convertOptionsFile(optionBin);

                if (converted) {
                    //the file has been converted, so send the option file
                    SendFileToCore sendFile = new SendFileToCore("PC", new File(optionBin));
                    // run() is called directly, not start(), so the send happens on this
                    // conversion thread only after conversion succeeds.
                    sendFile.run();
                }
            }
        };
        convertThread.start();
    }

    /**
     * Checks that both ini files exist, converts the options into the binary config file, and
     * returns true only if ConvertOptions reports success; any exception counts as failure.
     */
    private boolean convertOptionsFile(String optionBin) {
        boolean converted = false;
        String studioIni = VerIni.instance().getStudioIniName();
        String optionIni = VerIni.instance().getOptionIniName();

        File fileCheck = new File(studioIni);
        if (!fileCheck.exists()) {
            fireEventChanged(FILE_MSG, "Cannot find setup.ini", this);
            return false;
        }
        fileCheck = new File(optionIni);
        if (!fileCheck.exists()) {
            fireEventChanged(FILE_MSG, "Cannot find config.ini", this);
            return false;
        }

        fireEventChanged(FILE_MSG, "File conversion in progress...", this);
        try {
            ConvertOptions iniToBin = new ConvertOptions(optionBin);
            converted = iniToBin.convertOptions();
        } catch (Exception ex) {
            logger.error("converting options ", ex);
            converted = false;
        }

        if (converted) {
            fireEventChanged(FILE_MSG, "Completed conversion - preparing to send", this);
        } else {
            fireEventChanged(FILE_MSG, "Options conversion failed!", this);
        }

        return converted;
    }

    public RcvTask getRcvTask() {
        return rcvTask;
    }
}
