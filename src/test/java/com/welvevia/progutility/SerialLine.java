package com.welvevia.progutility;

import card.CardStandIn;

import com.fazecast.jSerialComm.SerialPort;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.rules.TemporaryFolder;

/**
 * A virtual serial line made by socat in a temporary folder: the program opens {@link #near()},
 * and either a card stand-in or the test itself works the far end.
 */
public class SerialLine extends TemporaryFolder {
    private Process socat;
    private List<File> made = new ArrayList<File>();

    /**
     * socat links two pseudo-terminals, and each end is a path inside the temporary folder.
     */
    protected void before() throws Throwable {
        super.before();
        // raw passes bytes unchanged, and echo=0 stops each end getting its own writes back.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + near(), "pty,raw,echo=0,link=" + far())
                .start();
        // socat makes the links after it starts, so this waits up to 100 times 50 ms, 5 s, for
        // both. It goes on even if they are still missing.
        for (int tries = 0; tries < 100 && !(new File(near()).exists() && new File(far()).exists()); tries++) {
            Thread.sleep(50);
        }
    }

    protected void after() {
        // Stopping socat closes both ends of the line.
        socat.destroy();
        for (File file : made) {
            // Only files this rule made are deleted; a user file that already existed is kept.
            file.delete();
        }
        super.after();
    }

    public String near() {
        return getRoot() + "/near";
    }

    public String far() {
        return getRoot() + "/far";
    }

    /**
     * @return the folder where the card stand-in saves the files it receives
     */
    public File received() {
        return new File(getRoot(), "received");
    }

    /**
     * @return the user's file of that name, made with random bytes for this test when it is missing
     */
    public File userFile(String name, int length) throws IOException {
        File file = new File(name);
        if (!file.exists()) {
            // A name with no folder part has no parent, and this call then throws.
            file.getParentFile().mkdirs();
            byte[] data = new byte[length];
            // Seeded with the length, so the same length gives the same bytes on every run.
            new Random(length).nextBytes(data);
            Files.write(file.toPath(), data);
            made.add(file);
        }
        return file;
    }

    /**
     * Runs a card stand-in on the far end until the line closes.
     */
    public void startCard() throws IOException {
        final CardStandIn card = new CardStandIn(far(), received());
        Thread thread = new Thread() {
            public void run() {
                try {
                    card.run();
                } catch (IOException ex) {
                    // the line has closed
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Opens the far end for the test to read.
     */
    public SerialPort openFar() {
        SerialPort port = SerialPort.getCommPort(far());
        port.openPort();
        // Semi-blocking: a read waits up to 300 ms for the first byte, then returns whatever has
        // arrived.
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 300, 0);
        return port;
    }

    /**
     * @return what arrives at the far end until it is quiet for 300 ms
     */
    public static String read(SerialPort port) {
        StringBuilder text = new StringBuilder();
        byte[] buf = new byte[256];
        int count;
        // Stops at the first read that times out with nothing, so a 300 ms pause ends the text.
        while ((count = port.readBytes(buf, buf.length)) > 0) {
            text.append(new String(buf, 0, count));
        }
        return text.toString();
    }

    /**
     * @return the bytes of a saved file, padded with zeros to whole 128-byte blocks
     */
    public static byte[] padded(byte[] data) {
        // Rounds up to whole blocks: 300 bytes give (300 + 127) / 128 * 128 = 384, 256 stays 256,
        // and 0 gives 0.
        byte[] padded = new byte[(data.length + 127) / 128 * 128];
        // The tail past the data stays zero, as a new Java array starts.
        System.arraycopy(data, 0, padded, 0, data.length);
        return padded;
    }

    public static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Collects the events a model fires.
     */
    public static class Events implements com.welvevia.util.event.EventListener {
        private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();

        public void eventGenerated(com.welvevia.util.event.EventType event, Object closure, Object source) {
            // Only the type and the closure are kept; the source is dropped.
            events.add(new Object[] {event, closure});
        }

        /**
         * Waits for an event of the type and gives the text of it and of every event before it,
         * one a line.
         */
        public String until(com.welvevia.util.event.EventType type, int seconds) throws InterruptedException {
            StringBuilder messages = new StringBuilder();
            Object[] event;
            do {
                // The wait is per event, not in total, so a steady stream of other events can keep
                // the loop going longer.
                event = events.poll(seconds, TimeUnit.SECONDS);
                if (event == null) {
                    throw new AssertionError("no event in " + seconds + " s after:\n" + messages);
                }
                // Empty and non-text closures are left out of the text.
                if (event[1] instanceof String && ((String) event[1]).length() > 0) {
                    messages.append(event[1]).append('\n');
                }
            } while (event[0] != type);
            return messages.toString();
        }

        /**
         * Waits until the text of the events received holds the end given, and gives that text.
         */
        public String textUntil(String end, int seconds) throws InterruptedException {
            StringBuilder text = new StringBuilder();
            while (text.indexOf(end) < 0) {
                Object[] event = events.poll(seconds, TimeUnit.SECONDS);
                if (event == null) {
                    throw new AssertionError("no '" + end + "' in " + seconds + " s after: " + text);
                }
                // Appends every closure, so a null closure adds "null" to the text.
                text.append(event[1]);
            }
            return text.toString();
        }
    }
}
