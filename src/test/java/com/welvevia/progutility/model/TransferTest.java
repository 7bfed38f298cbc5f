/*
 * Drives the console and DSP rack models through commands and XMODEM sends over a serial line,
 * then checks both what the models report and what reaches the far end. Each test opens one model
 * through open(), which hooks the shared Events listener to it and starts its receive thread;
 * close() undoes that after the test. Most tests start the card on the far end and compare the
 * files it saved under line.received(). One test answers in the card's place through openFar() to
 * choose each ACK and NAK, and one leaves the far end silent.
 */
package com.welvevia.progutility.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fazecast.jSerialComm.SerialPort;
import com.welvevia.progutility.SerialLine;
import com.welvevia.progutility.SerialLine.Events;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

/**
 * Commands and XMODEM transfers through the models, over a socat line with a card stand-in on the
 * far end.
 */
public class TransferTest {
    /**
     * As a JUnit rule it is applied around every test method, so each test gets its own line.
     */
    @Rule
    public SerialLine line = new SerialLine();

    /**
     * XMODEM control bytes as they travel on the line; FLASH_OK is the card's answer once a
     * received file is saved.
     */
    private static final byte EOT = 4;
    private static final byte ACK = 6;
    private static final byte NAK = 21;
    private static final byte FLASH_OK = 0x55;

    /**
     * Kept so close() can stop whichever model open() started, whatever its type.
     */
    private ProgUtilityModel model;
    /**
     * One listener shared by every model that open() registers; each test waits on it with
     * until().
     */
    private Events events = new Events();

    /**
     * Generic so the caller gets back the concrete model type and can chain calls such as
     * sendRack.
     */
    private <M extends ProgUtilityModel> M open(M model) {
        this.model = model;
        model.addListener(events);
        model.startReceiving();
        assertTrue(model.isPortOpen());
        return model;
    }

    @After
    public void close() {
        // The receive task is told to stop before the port is closed under it.
        model.getRcvTask().setRunning(false);
        model.close();
    }

    /**
     * Makes a file of the given length named taskN.bin in the line's folder; that name is what the
     * models put into their messages, for example task10.bin.
     */
    private File file(int length) throws Exception {
        return line.userFile(new File(line.getRoot(), "task" + length + ".bin").getPath(), length);
    }

    @Test
    public void sendHubSendsTheHubFileWithPB() throws Exception {
        line.startCard();
        ConsoleModel console = open(new ConsoleModel(line.near(), Logger.getLogger("CONSP")));
        // Writes 300 bytes at the hub path VerIni gives, which is the file sendHub reads.
        File hub = line.userFile(VerIni.instance().getHubName(), 300);
        console.sendHub();
        String messages = events.until(ProgUtilityModel.FINISHED, 30);
        assertTrue(messages, messages.contains("Completed sending hub.bin"));
        // The card keeps whole 128-byte blocks, so the 300 bytes arrive as three blocks (384
        // bytes), which is why PB.bin is compared with the padded data.
        assertArrayEquals(SerialLine.padded(SerialLine.read(hub)),
                SerialLine.read(new File(line.received(), "PB.bin")));
    }

    @Test
    public void aBlockAckedOnItsFifthAttemptCompletesTheTransfer() throws Exception {
        // No card is started: this test answers in its place through the far port opened next.
        open(new DspIORackModel(line.near(), Logger.getLogger("DSPP"))).sendRack(file(10).getPath());
        SerialPort card = line.openFar();
        assertEquals("PR\r", new String(take(card, 3)));
        // the receive thread is paused once the command has gone
        Thread.sleep(300);
        // The first NAK asks for the first block, as an XMODEM receiver does.
        card.writeBytes(new byte[] {NAK}, 1);
        for (int attempt = 1; attempt <= 5; attempt++) {
            // Each try is 132 bytes: SOH, block number, its complement, 128 data bytes and a
            // checksum, and the 10-byte file fits in one block. Four NAKs make the model resend
            // it, and the ACK on the fifth try ends the block.
            assertEquals(132, take(card, 132).length);
            card.writeBytes(new byte[] {attempt < 5 ? NAK : ACK}, 1);
        }
        // With no block left the model sends EOT and then waits for the card's flash answer.
        assertArrayEquals(new byte[] {EOT}, take(card, 1));
        card.writeBytes(new byte[] {FLASH_OK}, 1);
        String messages = events.until(ProgUtilityModel.FINISHED, 10);
        // 10 bytes round down to 0kB in the message.
        assertTrue(messages, messages.endsWith("Completed sending task10.bin (0kB)\n"));
        card.closePort();
    }

    /**
     * Reads up to count bytes and stops at the first read that returns nothing; the array is then
     * shorter than count, so a length check fails instead of blocking.
     */
    private static byte[] take(SerialPort port, int count) {
        byte[] data = new byte[count];
        int got = 0;
        int read;
        while (got < count && (read = port.readBytes(data, count - got, got)) > 0) {
            got += read;
        }
        return Arrays.copyOf(data, got);
    }

    @Test
    public void sendTasksSendsEachTaskAfterTheOtherWithItsAddress() throws Exception {
        line.startCard();
        DspIORackModel rack = open(new DspIORackModel(line.near(), Logger.getLogger("DSPP")));
        File first = file(128);
        File second = file(1000);
        // Each path goes with the address at the same index; the card saves the command "PT 1000"
        // as PT_1000.bin.
        rack.sendTasks(Arrays.asList(first.getPath(), second.getPath()), Arrays.asList("1000", "2000"));
        // There is one FINISHED per task, so the second wait ends only after both sends.
        events.until(ProgUtilityModel.FINISHED, 30);
        events.until(ProgUtilityModel.FINISHED, 30);
        // 128 bytes are one whole block and arrive unpadded; 1000 bytes take eight blocks (1024
        // bytes), so the second file is compared padded.
        assertArrayEquals(SerialLine.read(first), SerialLine.read(new File(line.received(), "PT_1000.bin")));
        assertArrayEquals(SerialLine.padded(SerialLine.read(second)),
                SerialLine.read(new File(line.received(), "PT_2000.bin")));
    }

    @Test
    public void sendOptionsConvertsTheIniFilesAndSendsConfigBinWithPC() throws Exception {
        line.startCard();
        open(new DspIORackModel(line.near(), Logger.getLogger("DSPP"))).sendOptions();
        String messages = events.until(ProgUtilityModel.FINISHED, 30);
        assertTrue(messages, messages.startsWith("File conversion in progress...\nCompleted conversion - preparing to send\n"));
        assertTrue(messages, messages.contains("Completed sending config.bin"));
        // The config.bin written by the conversion is what the card received under PC.
        assertArrayEquals(SerialLine.padded(SerialLine.read(new File(VerIni.instance().getConfigBin()))),
                SerialLine.read(new File(line.received(), "PC.bin")));
    }

    @Test
    public void aCommandReachesTheCardWithItsCrAndTheAnswerReachesTheListener() throws Exception {
        line.startCard();
        Events received = new Events();
        open(new ConsoleModel(line.near(), Logger.getLogger("CONSP"))).addRcvListener(received);
        model.sendCommand("ver");
        // the card prompts only once the CR has come; the CR itself is dropped from the text
        assertEquals("ver\n>", received.textUntil(">", 5));
    }

    @Test
    public void theCrFilterTurnsEachCrIntoANewline() throws Exception {
        line.startCard();
        Events received = new Events();
        open(new ConsoleModel(line.near(), Logger.getLogger("CONSP"))).addRcvListener(received);
        model.getRcvTask().setCrFilter(true);
        model.sendCommand("ver");
        // With the filter on, the echoed CR becomes a newline, followed by the card's own newline
        // and prompt.
        assertEquals("ver\n\n>", received.textUntil(">", 5));
    }

    @Test
    public void loggingPutsTheCardsLinesIntoTheLogUntilStopped() throws Exception {
        LogConfigurator.init();
        line.startCard();
        open(new ConsoleModel(line.near(), Logger.getLogger("CONSP")));
        // A marker unique to this run, so text that earlier runs left in the log cannot match.
        long run = System.nanoTime();
        model.enableLogging(true);
        model.sendCommand("logged" + run);
        // Gives the echo time to arrive and be logged before logging is switched off.
        Thread.sleep(500);
        model.toggleLogging();
        model.sendCommand("unlogged" + run);
        Thread.sleep(500);
        String log = new String(Files.readAllBytes(new File("install/cust1/logs/prgutil/prgUtil.log").toPath()));
        // Each logged line carries its level and the CONSP logger name.
        assertTrue(log.contains("INFO CONSP - logged" + run));
        assertFalse(log.contains("unlogged" + run));
    }

    @Test
    public void aMissingFileIsReportedAsUnreadable() throws Exception {
        line.startCard();
        // The file does not exist, so the model reports it as an error instead of sending.
        open(new ConsoleModel(line.near(), Logger.getLogger("CONSP"))).sendKernel(new File("nokernel.bin"));
        assertEquals("cannot read nokernel.bin\n", events.until(ProgUtilityModel.ERROR_MSG, 5));
    }

    @Test
    public void aZeroLengthFileIsNotSent() throws Exception {
        line.startCard();
        open(new DspIORackModel(line.near(), Logger.getLogger("DSPP"))).sendRack(file(0).getPath());
        // The empty file still ends in FINISHED, with the zero-length reason as its only message.
        assertEquals("task0.bin nothing to read (file length zero)\n", events.until(ProgUtilityModel.FINISHED, 10));
    }

    @Test
    public void aLineWithNobodyAnsweringTimesOutWaitingForNak() throws Exception {
        // With no card started nothing answers, so the first NAK never comes; the 20-second wait
        // leaves room for the model's own timeout.
        open(new DspIORackModel(line.near(), Logger.getLogger("DSPP"))).sendRack(file(10).getPath());
        String messages = events.until(ProgUtilityModel.FINISHED, 20);
        assertTrue(messages, messages.endsWith("task10.bin timed out waiting for NAK\n"));
    }
}
