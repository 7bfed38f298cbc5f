/*
 * STAND-IN for the vendor's Serialio serial library (class SerInputStream), which no registry
 * serves: the members this program calls, reading through SerialPortLocal and jSerialComm.
 */
package Serialio;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads bytes from a serial port that is already open.
 */
public class SerInputStream extends InputStream {
    private SerialPortLocal port;

    public SerInputStream(SerialPortLocal port) {
        this.port = port;
    }

    /**
     * @param millis how long read() waits for a byte; this is the port's receive timeout
     */
    public void setRcvTimeout(int millis) {
        port.setTimeoutRx(millis);
    }

    public int available() throws IOException {
        int count = port.openPort().bytesAvailable();
        if (count < 0) {
            throw new IOException("reading " + port);
        }
        return count;
    }

    /**
     * @return the next byte, or -1 if none came within the receive timeout
     */
    public int read() throws IOException {
        byte[] buf = new byte[1];
        return port.getData(buf) > 0 ? buf[0] & 0xff : -1;
    }
}
