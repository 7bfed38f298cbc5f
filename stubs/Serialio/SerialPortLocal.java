/*
 * STAND-IN for the vendor's Serialio serial library (class SerialPortLocal), which no registry
 * serves. It holds only the members this program calls, written from those calls, and hands the
 * port work to jSerialComm.
 */
package Serialio;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * One serial port: 8 data bits, 1 stop bit, no parity, at the rate set by its rate code.
 */
public class SerialPortLocal {
    /**
     * A rate code is an index into this list, so code 11 is 115200 bit/s.
     */
    private static final int[] BIT_RATES = {110, 300, 600, 1200, 2400, 4800, 9600, 14400, 19200,
            38400, 57600, 115200};
    private static int portCount = 0;

    private String portName;
    private int bitRate = 9600;
    private int timeoutRx = 0;
    private int portNum = -1;
    private SerialPort serialPort;

    public void setPortName(String portName) {
        this.portName = portName;
    }

    public void setBitRate(int rateCode) {
        bitRate = BIT_RATES[rateCode];
    }

    public void open() throws IOException {
        try {
            serialPort = SerialPort.getCommPort(portName);
        } catch (SerialPortInvalidPortException ex) {
            throw new IOException("cannot open " + portName, ex);
        }
        serialPort.setComPortParameters(bitRate, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        setTimeoutRx(timeoutRx);
        if (!serialPort.openPort()) {
            throw new IOException("cannot open " + portName);
        }
        portNum = portCount++;
    }

    public void close() throws IOException {
        if (serialPort != null) {
            serialPort.closePort();
        }
        portNum = -1;
    }

    public boolean isOpen() {
        return serialPort != null && serialPort.isOpen();
    }

    /**
     * @return a number for the open port, or -1 until open() succeeds
     */
    public int getPortNum() {
        return portNum;
    }

    /**
     * @param millis how long getData waits for a first byte; 0 returns at once
     */
    public void setTimeoutRx(int millis) {
        timeoutRx = millis;
        if (serialPort != null) {
            serialPort.setComPortTimeouts((millis == 0 ? SerialPort.TIMEOUT_NONBLOCKING
                    : SerialPort.TIMEOUT_READ_SEMI_BLOCKING) | SerialPort.TIMEOUT_WRITE_BLOCKING, millis, 0);
        }
    }

    /**
     * This replacement has no optional features, break detection ("sigBreak") among them.
     */
    public boolean isSupported(String feature) {
        return false;
    }

    public boolean sigBreak() throws IOException {
        throw new IOException("sigBreak is not supported");
    }

    /**
     * Read what has arrived, waiting for it no longer than the receive timeout.
     *
     * @return the number of bytes put into buf
     */
    public int getData(byte[] buf) throws IOException {
        int count = openPort().readBytes(buf, buf.length);
        if (count < 0) {
            throw new IOException("reading " + portName);
        }
        return count;
    }

    public void putString(String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        write(bytes, 0, bytes.length);
    }

    void write(byte[] buf, int offset, int length) throws IOException {
        if (openPort().writeBytes(buf, length, offset) != length) {
            throw new IOException("writing to " + portName);
        }
    }

    SerialPort openPort() throws IOException {
        if (!isOpen()) {
            throw new IOException(portName + " is not open");
        }
        return serialPort;
    }

    public String toString() {
        return portName;
    }
}
