package com.welvevia.util.inifile;

import java.util.HashMap;
import java.util.Map;

/**
 * The keys and values under one [heading] of an ini file.
 */
public class IniFileHeading {

    private String name;
    private Map<String, String> values = new HashMap<String, String>();

    /**
     * Package-private, so headings are made and filled only by IniFile while it loads.
     */
    IniFileHeading(String name) {
        this.name = name;
    }

    void setValue(String key, String value) {
        // A later line with the same key replaces the earlier value.
        values.put(key, value);
    }

    boolean itemExists(String key) {
        return values.containsKey(key);
    }

    /**
     * Get the value of a key under this heading.
     *
     * @param key the key, as written before the '='
     * @return the value, trimmed
     * @throws IniFileException if the key is not under this heading
     */
    public String getValue(String key) throws IniFileException {
        String value = values.get(key);
        // Stored values are never null, so null here can only mean a missing key.
        if (value == null) {
            throw new IniFileException("no key '" + key + "' under [" + name + "]");
        }
        return value;
    }
}
