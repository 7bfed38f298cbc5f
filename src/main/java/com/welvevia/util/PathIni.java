package com.welvevia.util;

import com.welvevia.util.inifile.IniFile;
import com.welvevia.util.inifile.IniFileException;

import java.io.File;
import java.io.IOException;

/**
 * The install locations, read from path.ini in the working directory.
 */
public class PathIni {
    private static final String FILE_NAME = "path.ini";
    private static final String HEADING = "PATHS";

    private static PathIni instance;

    private String topPath;
    private String custPath;

    private PathIni() throws IOException, IniFileException {
        IniFile iniFile = new IniFile();
        // A relative name, so path.ini is looked up in the working directory the program starts
        // from.
        iniFile.loadText(FILE_NAME);
        topPath = iniFile.getValue(HEADING, "TopPath");
        // Callers add file names straight after the top path.
        if (!topPath.endsWith("/") && !topPath.endsWith(File.separator)) {
            // For example "/opt/desk" becomes "/opt/desk/"; a path already ending in '/' is kept
            // as it is, even where the separator is '\'.
            topPath = topPath + File.separator;
        }
        // Kept as written, so callers add their own separator.
        custPath = iniFile.getValue(HEADING, "CustPath");
    }

    /**
     * The first call reads path.ini.
     *
     * @return the paths
     * @throws IOException      if path.ini cannot be read
     * @throws IniFileException if a path is missing from it
     */
    public static synchronized PathIni instance() throws IOException, IniFileException {
        // A failed read leaves instance null, so each later call reads path.ini again.
        if (instance == null) {
            instance = new PathIni();
        }
        return instance;
    }

    /**
     * @return the install folder, ending in a separator
     */
    public String getTopPath() {
        return topPath;
    }

    /**
     * @return the customer folder, holding the config ini files
     */
    public String getCustPath() {
        return custPath;
    }
}
