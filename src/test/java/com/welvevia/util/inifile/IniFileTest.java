/*
 * Checks how IniFile reads a small ini text: trimming, lookups by heading and key, and which
 * exception a missing or bad entry raises. The fixture is written fresh before each test. It holds
 * a key before any heading, a padded heading, a key with a doubled inner space, a value that is no
 * number and a line with no equals sign.
 */
package com.welvevia.util.inifile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The ini rules that the settings and the options conversion rest on.
 */
public class IniFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private IniFile iniFile = new IniFile();

    @Before
    public void load() throws Exception {
        File file = folder.newFile("test.ini");
        // x1 is not a number, and "not a key line" has no '=', yet loading still has to succeed
        // for the tests to run.
        Files.write(file.toPath(), ("stray=1\n[ PSU ]\n Omega  Module 4 = 7 \nName=LS 1\nBad=x1\n"
                + "not a key line\n[Misc]\nNumber=2\n").getBytes());
        iniFile.loadText(file.getPath());
    }

    @Test
    public void keysAndValuesAreTrimmedAndKeepTheirInnerSpaces() throws Exception {
        assertEquals(7, iniFile.getIntValue("PSU", "Omega  Module 4"));
        assertEquals("LS 1", iniFile.getHeading("PSU").getValue("Name"));
        assertEquals(2, iniFile.getIntValue("Misc", "Number"));
    }

    @Test
    public void missingHeadingsKeysAndNumbersAreIniFileExceptions() {
        // One missing heading, one missing key, one value that is no number, and a key that
        // differs from the real one only by having a single inner space.
        String[][] bad = {{"Nothing", "Number"}, {"Misc", "Nothing"}, {"PSU", "Bad"}, {"PSU", "Omega Module 4"}};
        for (String[] item : bad) {
            try {
                iniFile.getIntValue(item[0], item[1]);
                fail(item[0] + " " + item[1]);
            } catch (IniFileException ex) {
                // Only the missing heading raises IniFileHeadingException; the other cases raise
                // some other IniFileException.
                assertEquals(item[0], item[0].equals("Nothing"), ex instanceof IniFileHeadingException);
            }
        }
    }

    @Test
    public void itemExistsOnlyForAKeyUnderItsHeading() {
        assertTrue(iniFile.itemExists("Misc", "Number"));
        assertFalse(iniFile.itemExists("Misc", "Name"));
        assertFalse(iniFile.itemExists("Nothing", "Number"));
        // stray comes before any heading, so it belongs to none.
        assertFalse(iniFile.itemExists("PSU", "stray"));
    }
}
