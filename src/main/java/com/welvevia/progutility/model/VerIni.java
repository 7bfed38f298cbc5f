/*
 * Singleton that loads version.ini from the top directory given by PathIni and turns its entries
 * into file paths and system names. FILES entries that are relative are placed under the bin or
 * cust1 subdirectory of the top directory; absolute ones are used as they are. SYSTEM entries are
 * returned raw. Lookups that fail are logged, and an empty string is returned in their place.
 */
package com.welvevia.progutility.model;

import com.welvevia.util.PathIni;
import com.welvevia.util.inifile.IniFile;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Utility class used to read the program 'locations' from the ini file
 */
public class VerIni {
    private static final Logger logger = Logger.getLogger(VerIni.class);
    private static final String FILE_NAME = "version.ini";

    private static final String SYSTEM_PATH = ".." + System.getProperty("file.separator");
    private static final String STK_DIR = "stk" + System.getProperty("file.separator");
    private static final String BIN_DIR = "bin" + System.getProperty("file.separator");
    private static final String CUST_DIR = "cust1" + System.getProperty("file.separator");

    /**
     * Created eagerly when the class loads, so version.ini is read once; changes to the file need
     * a restart.
     */
    private static final VerIni instance = new VerIni();
    private IniFile iniFile;
    private String topDir;

    private VerIni() {
        try {
	        topDir=PathIni.instance().getTopPath();
            iniFile = new IniFile();
            iniFile.loadText(topDir+FILE_NAME);
        } catch (Exception ex) {
            // A load failure is only logged; later lookups then fail in their own try blocks and
            // return empty strings.
            logger.error("Cannot load " + FILE_NAME, ex);
        }
    }

    public final static VerIni instance() {
        return instance;
    }

    /**
     * For example, a relative "core.bin" read under the key CoreFile becomes topDir + "bin" +
     * separator + "core.bin".
     */
    private String getBasePath(String key, String subDir) {
        String name = "";
        try {

          name = iniFile.getValue("FILES", key);

          // Is name an absolute path, ie a drive letter is present or the platform says so
			if((name.length() > 1 && name.charAt(1)==':') || new File(name).isAbsolute()){
				// Absolute names are returned unchanged.
				;
			} else {
				name = topDir+ subDir + name;
			}
        } catch (Exception ex) {
            logger.error("getting path for " + key);
        }

        return name;
    }

    private String getBinPath(String key) {
        return getBasePath(key, BIN_DIR);
    }

    private String getStkPath(String key) {
        return getBasePath(key, STK_DIR);
    }

    private String getCustPath(String key) {
        return getBasePath(key, CUST_DIR);
    }

    public String getCoreName() {
        return getBinPath("CoreFile");
    }

    public String getHubName() {
        return getBinPath("HubFile");
    }

    public String getOptionIniName() {
        return getCustPath("ConfigFile");
    }

    public String getStudioIniName() {
        return getCustPath("StudioConfigFile");
    }

    /**
     * Fixed path, not read from the ini; it is the output written by the options conversion and
     * the file then sent.
     */
    public String getConfigBin() {
        return topDir+CUST_DIR + "config.bin";
    }

    public String getDspRackName() {
        return getBinPath("DspRackFile");
    }

    public String getCoreCard() {
        return getSystemIniValue("Core");
    }

    public String getCoreKernelName() {
        return getSystemIniValue("CoreKernel");
    }

    public String getCoreBootloaderName() {
        return getSystemIniValue("CoreBootloader");
    }

    public String getDSPCard() {
        return getSystemIniValue("DSP");
    }

    public String getDSPKernelName() {
        return getSystemIniValue("DSPKernel");
    }

    public String getDSPBootloaderName() {
        return getSystemIniValue("DSPBootloader");
    }

    private String getSystemIniValue(String key) {
        String value = "";
        try {
            value = iniFile.getValue("SYSTEM", key);
        } catch (Exception ex) {
            logger.error("getting path from " + key, ex);
        }

        return value;
    }


}
