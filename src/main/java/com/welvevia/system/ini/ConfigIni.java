package com.welvevia.system.ini;

import com.welvevia.util.PathIni;
import com.welvevia.util.inifile.IniFile;
import com.welvevia.util.inifile.IniFileException;

import java.io.File;
import java.io.IOException;

/**
 * The desk's config.ini, read from the customer folder.
 */
public class ConfigIni {
    private static final String FILE_NAME = "config.ini";

    private static ConfigIni instance;

    private IniFile iniFile = new IniFile();

    private ConfigIni() throws IOException, IniFileException {
        // The customer path may lack a trailing separator, so one is always put before the file
        // name.
        iniFile.loadText(PathIni.instance().getCustPath() + File.separator + FILE_NAME);
    }

    /**
     * The first call reads config.ini.
     *
     * @throws IOException      if path.ini or config.ini cannot be read
     * @throws IniFileException if path.ini lacks a path
     */
    public static synchronized ConfigIni instance() throws IOException, IniFileException {
        // Synchronized so two first callers cannot both read the file. A failed read leaves
        // instance null, so the next call tries again.
        if (instance == null) {
            instance = new ConfigIni();
        }
        return instance;
    }

    public IniFile getIniFile() {
        return iniFile;
    }
}
