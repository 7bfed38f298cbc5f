package com.welvevia.system.ini;

import com.welvevia.util.PathIni;
import com.welvevia.util.inifile.IniFile;

import org.apache.log4j.Logger;

/**
 * The serial port of each tab, whether it logs from the start, and the debug mode, read from
 * ports.ini in the install folder.
 */
public class PortsIni {
    private static final Logger logger = Logger.getLogger(PortsIni.class);
    private static final String FILE_NAME = "ports.ini";
    private static final String HEADING = "PORTS";
    private static final String CONSOLE_PRIMARY = "Console Primary";
    private static final String DSP_PRIMARY = "DSP Primary";
    private static final String CONSOLE_SECONDARY = "Console Secondary";
    private static final String DSP_SECONDARY = "DSP Secondary";
    private static final String LOGGING = " Logging";

    private static PortsIni instance;

    /**
     * Empty when ports.ini cannot be read, so every port name is then null.
     */
    private IniFile iniFile = new IniFile();

    /**
     * A read failure is only logged, so the program still starts, with every port null and every
     * flag false.
     */
    private PortsIni() {
        try {
            // The top path always ends in a separator, so the file name follows it directly.
            iniFile.loadText(PathIni.instance().getTopPath() + FILE_NAME);
        } catch (Exception ex) {
            logger.error("Cannot load " + FILE_NAME, ex);
        }
    }

    public static synchronized PortsIni getInstance() {
        if (instance == null) {
            instance = new PortsIni();
        }
        return instance;
    }

    /**
     * @return the value of the key, or null if it is missing
     */
    private String getPort(String key) {
        try {
            return iniFile.getValue(HEADING, key);
        } catch (Exception ex) {
            // A missing [PORTS] heading also lands here, so this warning names the key even when
            // the whole heading is absent.
            logger.warn("no " + key + " in " + FILE_NAME);
            return null;
        }
    }

    /**
     * @return true if the key is 1; false if it is 0 or missing
     */
    private boolean isSet(String key) {
        try {
            // Any other number, such as 2, counts as off, as does a value that is not a number.
            return iniFile.getIntValue(HEADING, key) == 1;
        } catch (Exception ex) {
            return false;
        }
    }

    public String getConsolePrimary() {
        return getPort(CONSOLE_PRIMARY);
    }

    public String getDspPrimary() {
        return getPort(DSP_PRIMARY);
    }

    public String getConsoleSecondary() {
        return getPort(CONSOLE_SECONDARY);
    }

    public String getDspSecondary() {
        return getPort(DSP_SECONDARY);
    }

    public boolean isConsolePrimaryLogging() {
        // Looks up the key "Console Primary Logging" under [PORTS].
        return isSet(CONSOLE_PRIMARY + LOGGING);
    }

    public boolean isDspPrimaryLogging() {
        return isSet(DSP_PRIMARY + LOGGING);
    }

    public boolean isConsoleSecondaryLogging() {
        return isSet(CONSOLE_SECONDARY + LOGGING);
    }

    public boolean isDspSecondaryLogging() {
        return isSet(DSP_SECONDARY + LOGGING);
    }

    public boolean isDebugMode() {
        return isSet("Debug Mode");
    }
}
