package com.welvevia.util.inifile;

/**
 * Thrown when a heading is not in the ini file.
 */
public class IniFileHeadingException extends IniFileException {

    public IniFileHeadingException(String message) {
        // A subclass, so callers catching IniFileException also catch a missing heading.
        super(message);
    }
}
