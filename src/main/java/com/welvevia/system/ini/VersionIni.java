package com.welvevia.system.ini;

import com.welvevia.util.PathIni;
import com.welvevia.util.inifile.IniFile;

import org.apache.log4j.Logger;

/**
 * The software version, read from version.ini in the install folder.
 */
public class VersionIni {
    private static final Logger logger = Logger.getLogger(VersionIni.class);
    private static final String FILE_NAME = "version.ini";

    private static VersionIni instance;

    /**
     * Starts empty and getValue never returns null, so getVersion never returns null.
     */
    private String version = "";

    /**
     * A file that cannot be read is logged and leaves the version empty.
     */
    private VersionIni() {
        try {
            IniFile iniFile = new IniFile();
            // A missing [VERSION] heading or Version key throws and is caught below, so the
            // version stays empty.
            iniFile.loadText(PathIni.instance().getTopPath() + FILE_NAME);
            version = iniFile.getValue("VERSION", "Version");
        } catch (Exception ex) {
            logger.error("Cannot read the version from " + FILE_NAME, ex);
        }
    }

    public static synchronized VersionIni instance() {
        if (instance == null) {
            instance = new VersionIni();
        }
        return instance;
    }

    public String getVersion() {
        return version;
    }
}
