package com.welvevia.progutility.model;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Model for programming the DSP/IO rack, with names taken from the version ini.
 */
public class DspIORackModel extends ProgUtilityModel {

    /**
     * Constructor
     *
     * @param port      serial port to use
     * @param serlogger logger to serial file
     */
    public DspIORackModel(String port, Logger serlogger) {
        super(port, serlogger);

    }

    /**
     * Get the card name
     *
     * @return the card name
     */
    public String getCardname() {
        return VerIni.instance().getDSPCard();
    }

    /**
     * Get the kernel name
     *
     * @return the kernel name
     */
    public String getKernelname() {
        return VerIni.instance().getDSPKernelName();
    }

    /**
     * Get the Bootloader name
     *
     * @return the bootloader name
     */
    public String getBootname() {
        return VerIni.instance().getDSPBootloaderName();
    }

    /**
     * Send the rack file to the DspIORack
     *
     * @param filename name of the rack file
     */
    public void sendRack(String filename) {
        SendFileToCore sendFile = new SendFileToCore("PR", filename);
        sendFile.start();
    }

    /**
     * Send a list of tasks
     */
    public void sendTasks(List tasks, List taskAddresses) {
        // Tasks are sent one after another on a single background thread, so the transfers never
        // overlap.
        Thread sendThread = new Thread(new SendTasks(tasks, taskAddresses));
        sendThread.start();
    }


    private class SendTasks implements Runnable {

        private List tasks;
        private List taskAddresses;

        public SendTasks(List tasks, List taskAddresses) {
            this.tasks = tasks;
            this.taskAddresses = taskAddresses;
        }

        public void run() {
            // Both lists must be parallel: taskAddresses needs at least as many entries as tasks,
            // or get throws IndexOutOfBoundsException. Each entry is cast to String.
            for (int index = 0; index < tasks.size(); ++index) {
                String taskName = (String) tasks.get(index);
                String taskAddress = (String) taskAddresses.get(index);
                SendFileToCore sendFile = new SendFileToCore("PT " + taskAddress, taskName);
                // run() is called directly, not start(), so each file finishes before the next
                // task begins.
                sendFile.run();
            }

        }

    }

    /**
     * Send a single task
     *
     * @param taskName    name of the task file
     * @param taskAddress destination address of the task
     */
    public void sendTask(String taskName, String taskAddress) {

        // Sends on a new thread and returns at once.
        SendFileToCore sendFile = new SendFileToCore("PT " + taskAddress, taskName);
        sendFile.start();
    }

}
