/*
 * STAND-IN for the vendor's Serialio serial library (class SerOutputStream), which no registry
 * serves: the members this program calls, writing through SerialPortLocal and jSerialComm.
 */
package Serialio;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes bytes to a serial port that is already open. Closing the stream leaves the port open.
 */
public class SerOutputStream extends OutputStream {
    private SerialPortLocal port;

    public SerOutputStream(SerialPortLocal port) {
        this.port = port;
    }

    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    public void write(byte[] buf, int offset, int length) throws IOException {
        port.write(buf, offset, length);
    }
}
