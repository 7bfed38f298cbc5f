/*
 * STAND-IN for a card of the desk (a console core or a DSP rack) on the far end of a serial line.
 * The cards are devices and are not rebuilt: this is a plain stand-in that lets the program's
 * commands and file transfers run. It echoes what it receives and answers each CR-ended command
 * with a ">" prompt. On PA, PB, PC, PR, "PT <address>" or an empty command it first receives a
 * file by XMODEM, saves it in the folder given and answers 0x55 (flash programmed).
 *
 * Usage: java -cp target/progutility.jar card.CardStandIn <serial line> <folder for files>
 */
package card;

import com.fazecast.jSerialComm.SerialPort;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CardStandIn {
    private static final int SOH = 1;
    private static final int EOT = 4;
    private static final int ACK = 6;
    private static final int NAK = 21;
    private static final int CAN = 24;
    private static final int FLASH_OK = 0x55;

    private SerialPort port;
    private File saveDir;

    public CardStandIn(String portName, File saveDir) throws IOException {
        this.saveDir = saveDir;
        port = SerialPort.getCommPort(portName);
        if (!port.openPort()) {
            throw new IOException("cannot open " + portName);
        }
    }

    public static void main(String[] args) throws IOException {
        new CardStandIn(args[0], new File(args[1])).run();
    }

    /**
     * Answers commands until the line closes.
     */
    public void run() throws IOException {
        StringBuilder line = new StringBuilder();
        int b;
        while ((b = readByte(0)) >= 0) {
            write(b);
            if (b == '\r') {
                String command = line.toString().trim();
                line.setLength(0);
                if (command.matches("P[ABCR]|PT .+|")) {
                    receiveFile(command);
                }
                write('\n');
                write('>');
            } else {
                line.append((char) b);
            }
        }
        port.closePort();
    }

    /**
     * XMODEM receive: NAK once a second until the first block comes (ten tries), then ACK each
     * good block in sequence and NAK any other; EOT saves the file, CAN or silence abandons it.
     */
    private void receiveFile(String command) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int expected = 1;
        int b = -1;
        for (int tries = 0; tries < 10 && b < 0; tries++) {
            write(NAK);
            b = readByte(1000);
        }
        while (b >= 0) {
            if (b == SOH) {
                byte[] packet = new byte[131];
                int count = 0;
                int read = 0;
                while (count < packet.length && read >= 0) {
                    read = readByte(1000);
                    if (read >= 0) {
                        packet[count++] = (byte) read;
                    }
                }
                int sum = 0;
                for (int index = 2; index < 130; index++) {
                    sum += packet[index] & 0xff;
                }
                boolean good = count == packet.length && (packet[0] & 0xff) == (expected & 0xff)
                        && (packet[1] & 0xff) == 255 - (expected & 0xff) && (packet[130] & 0xff) == (sum & 0xff);
                if (good) {
                    data.write(packet, 2, 128);
                    expected++;
                }
                write(good ? ACK : NAK);
            } else if (b == EOT) {
                saveDir.mkdirs();
                String name = command.length() == 0 ? "file" : command.replace(' ', '_');
                FileOutputStream out = new FileOutputStream(new File(saveDir, name + ".bin"));
                data.writeTo(out);
                out.close();
                write(FLASH_OK);
                return;
            } else if (b == CAN) {
                return;
            }
            b = readByte(10000);
        }
    }

    /**
     * @param millis how long to wait, 0 for no limit
     * @return the byte, or -1 when none came in time or the line has closed
     */
    private int readByte(int millis) {
        byte[] buf = new byte[1];
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, millis, 0);
        return port.readBytes(buf, 1) == 1 ? buf[0] & 0xff : -1;
    }

    private void write(int b) {
        port.writeBytes(new byte[] {(byte) b}, 1);
    }
}
