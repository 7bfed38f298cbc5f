package com.welvevia.progutility.model;

import com.welvevia.util.PathIni;
import com.welvevia.util.inifile.IniFileException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Sets up Log4J
 */
public class LogConfigurator {
    private static final Logger logger = Logger.getLogger(LogConfigurator.class);


    // Location of the log dir
    private static final String LOGDIR= File.separator + "logs" + File.separator + "prgutil" + File.separator;
    // Key use to find the  correct file name
    private static final String FILEKEY = "log4j.appender.R";
    // Rest of the key
    private static final String END_FILEKEY = ".File";
    // Name of the configuration file
    private static final String CONFIGNAME = "progUtilLog.cfg";

    /**
     * Prevent object instantiation
     */
    private LogConfigurator() {}

    /**
     * Set up the log4j stuff
     *
     * @todo put in SUN stuff to redirect the system.err and system.out
     */
    public static void init() {
        // A basic console configuration is set first so that errors logged before the property
        // configuration below are still visible.
        BasicConfigurator.configure();
        LogProperties props = new LogProperties();
        String baseDir = null;
        try {
            baseDir = PathIni.instance().getCustPath();
        } catch (IniFileException e) {
            logger.error("getting basedir ", e);
            // If the path ini cannot be read, logs go under the current directory.
            baseDir = ".";
        } catch (IOException e2) {
            logger.error("getting basedir ", e2);
            baseDir = ".";
        }
        String logDirLocation = baseDir + LOGDIR;

        // if the logs\prgutil dir does not exist then create it.
        try {
            File logDir = new File(logDirLocation);
            if (!logDir.exists()) {
                // mkdirs creates the missing parent levels too.
                logDir.mkdirs();
            }
        } catch (Exception ex) {
            logger.error("could not create " + logDirLocation, ex);
        }
        // Only the R appender has a default file name in LogProperties. The other keys have no
        // value, so their paths end in "null".
        setLocation(props, "log4j.appender.R.File", logDirLocation);
        setLocation(props, "log4j.appender.Rconsp.File", logDirLocation);
        setLocation(props, "log4j.appender.Rconss.File", logDirLocation);
        setLocation(props, "log4j.appender.Rdspp.File", logDirLocation);
        setLocation(props, "log4j.appender.Rdsps.File", logDirLocation);
        PropertyConfigurator.configure(props);
        if (logger.isInfoEnabled()) {
            logger.info("Configured Log4J");
        }


        // No default sets log4j.stderr, so this redirect only happens if the property is set
        // elsewhere.
        String stderrFilename = props.getProperty("log4j.stderr");
        if (stderrFilename != null) {
            stderrFilename = logDirLocation + System.getProperty("file.separator") + stderrFilename;
            checkFilePermissions(stderrFilename);
            checkStderrSpace(stderrFilename);
            try {
                System.setErr(new PrintStream(new FileOutputStream(stderrFilename, true)));
                logger.warn("stderr redirected to " + stderrFilename);
            } catch (Exception e) {
                logger.warn("failed redirect", e);
            }
        }

    }

    private static void checkStderrSpace(String filename) {
        File file = new File(filename);
        // An existing stderr file over about 1 MB is renamed to .bak before appending, replacing an
        // older .bak.
        if (file.exists() && file.length() > 1000000) {
            new File(filename + ".bak").delete();
            file.renameTo(new File(filename + ".bak"));
        }
    }

    /**
     * Set the file output location
     *
     * @param props   the log4j properties to update
     * @param key     the key to update
     * @param logDir  the location for the logs
     */
    private static void setLocation(Properties props, String key, String logDir) {
        String logname = (String) props.get(key);
        String fullLogLocation = logDir + logname;
        checkFilePermissions(fullLogLocation);
        props.put(key, fullLogLocation);
    }

    private static void checkFilePermissions(String filename) {
        File logFile = new File(filename);
        if (logFile.exists() && !logFile.canWrite()) {
            try {
                // pass the path as one argument so paths with spaces work
                Process proc = Runtime.getRuntime().exec(new String[] {"attrib", "-R", logFile.toString()});
                proc.waitFor();
            } catch (Exception ex) {
                logger.error(ex);
            }
        }
    }
}
