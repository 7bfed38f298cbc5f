package com.welvevia.util.inifile;

/**
 * Thrown when a value cannot be read from an ini file: a missing heading or key, or a value that
 * is not a number where one is wanted.
 */
public class IniFileException extends Exception {

    public IniFileException(String message) {
        // The message names the heading, key or value at fault.
        super(message);
    }
}
