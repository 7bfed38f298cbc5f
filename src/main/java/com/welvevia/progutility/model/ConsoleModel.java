package com.welvevia.progutility.model;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Model for programming the console core, with card, kernel and bootloader names taken from the
 * version ini.
 */
public class ConsoleModel extends ProgUtilityModel {

    public ConsoleModel(String port, Logger msgLogger) {
        super(port, msgLogger);
    }

    /**
     * Get the name of the console kernel
     *
     * @return the kernel name
     */
    public String getKernelname() {
        return VerIni.instance().getCoreKernelName();
    }

    /**
     * Get the name of the console bootloader
     *
     * @return the bootloader name
     */
    public String getBootname() {
        return VerIni.instance().getCoreBootloaderName();
    }

    /**
     * Get the console card type
     *
     * @return the card name
     */
    public String getCardname() {
        return VerIni.instance().getCoreCard();
    }

    /**
     * Send the hub file to the console
     */
    public void sendHub() {
        String hubFile = VerIni.instance().getHubName();
        File file = new File(hubFile);
        // A missing file is only logged; nothing is sent and no error reaches the caller.
        if (!file.exists()) {
            logger.error("File does not exist " + hubFile);
        } else {
            // The transfer runs on its own thread, so this returns before the file has been sent.
            SendFileToCore sendFileToCore = new SendFileToCore("PB", hubFile);
            sendFileToCore.start();
        }
    }

    /**
     * Send the cpu file to the console
     */
    public void sendCore() {
        String coreFile = VerIni.instance().getCoreName();
        File file = new File(coreFile);
        if (!file.exists()) {
            logger.error("File does not exist " + coreFile);
        } else {
            // Same flow as the hub file but with the "PA" command; a missing file is only logged.
            SendFileToCore sendFileToCore = new SendFileToCore("PA", coreFile);
            sendFileToCore.start();
        }


    }


}
