/*
 * Builds the default log4j settings in code: the root logger at warn sends to the console appender
 * stdout and to rolling file appender R. LogConfigurator.init prefixes each File value with the
 * log directory before handing these properties to PropertyConfigurator.
 */
package com.welvevia.progutility.model;

import java.util.Properties;

public class LogProperties extends Properties {
    public static final String DSPP = "dspp";
    public static final String DSPS = "dsps";
    public static final String CONSP = "consp";
    public static final String CONSS = "conss";

    private static final String APPENDER_KEY = "log4j.appender.R";

    public LogProperties() {
        // put in some default values
        setProperty("log4j.rootLogger", "warn, stdout, R");
        // this is connected to STDOUT of the VM
        setProperty("log4j.appender.stdout.Threshold", "info");
        setProperty("log4j.appender.stdout", "org.apache.log4j.ConsoleAppender");
        setProperty("log4j.appender.stdout.layout", "org.apache.log4j.PatternLayout");
        // set up the default appender
        setProperty(APPENDER_KEY, "org.apache.log4j.RollingFileAppender");
        // Bare file name; LogConfigurator.setLocation prepends the log directory.
        setProperty(APPENDER_KEY + ".File", "prgUtil.log");
        setProperty(APPENDER_KEY + ".Threshold", "info");
        // The file rolls over at 1000KB and up to 30 backups are kept.
        setProperty(APPENDER_KEY + ".MaxFileSize", "1000KB");
        setProperty(APPENDER_KEY + ".MaxBackupIndex", "30");
        setProperty(APPENDER_KEY + ".layout", "org.apache.log4j.PatternLayout");
        setProperty(APPENDER_KEY + ".layout.ConversionPattern", "%d{dd/MM/yyyy HH:mm:ss} %p %c - %m%n");
    }
}
