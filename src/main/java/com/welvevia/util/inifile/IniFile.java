package com.welvevia.util.inifile;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * An ini file read as text: "[Heading]" lines start a heading and "key=value" lines add to the
 * current one. Keys and values are trimmed, spaces inside them are kept; other lines are ignored.
 */
public class IniFile {

    private Map<String, IniFileHeading> headings = new HashMap<String, IniFileHeading>();

    /**
     * Read the headings, keys and values of a text ini file.
     *
     * @param filename the file to read
     * @throws IOException if the file cannot be read
     */
    public void loadText(String filename) throws IOException {
        // ISO-8859-1 maps every byte to one char, so no byte in the file makes the read fail.
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filename),
                StandardCharsets.ISO_8859_1));
        try {
            IniFileHeading heading = null;
            String line;
            while ((line = reader.readLine()) != null) {
                // Trimmed first, so indented headings and keys are still found.
                line = line.trim();
                int equals = line.indexOf('=');
                if (line.startsWith("[") && line.endsWith("]")) {
                    // A heading that appears twice replaces the first, and the keys read under the
                    // first are lost.
                    String name = line.substring(1, line.length() - 1).trim();
                    heading = new IniFileHeading(name);
                    headings.put(name, heading);
                } else if (heading != null && equals > 0) {
                    // Split at the first '=', so "a = b=c" gives key "a" and value "b=c". A
                    // repeated key keeps its last value.
                    heading.setValue(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
                }
            }
        } finally {
            reader.close();
        }
    }

    /**
     * Get a heading and all its keys.
     *
     * @param heading the heading name, without brackets
     * @return the heading
     * @throws IniFileHeadingException if the heading is not in the file
     */
    public IniFileHeading getHeading(String heading) throws IniFileHeadingException {
        IniFileHeading iniHeading = headings.get(heading);
        if (iniHeading == null) {
            throw new IniFileHeadingException("no heading [" + heading + "]");
        }
        return iniHeading;
    }

    public String getValue(String heading, String key) throws IniFileException {
        return getHeading(heading).getValue(key);
    }

    /**
     * Get a value as a decimal number.
     *
     * @throws IniFileException if the heading or key is missing or the value is not a number
     */
    public int getIntValue(String heading, String key) throws IniFileException {
        String value = getValue(heading, key);
        try {
            // A leading '+' or '-' is accepted, and the value was already trimmed on load.
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            throw new IniFileException("[" + heading + "] " + key + "=" + value + " is not a number");
        }
    }

    /**
     * @return true if the key is under the heading
     */
    public boolean itemExists(String heading, String key) {
        IniFileHeading iniHeading = headings.get(heading);
        return iniHeading != null && iniHeading.itemExists(key);
    }
}
