/*
 * Appends 14999 characters and then 3 more, giving 15002, which is past 15000; dropping the first
 * 5000 leaves 10002 characters, whose last six are "ooonew".
 */
package com.welvevia.progutility.gui;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ProgUtilTextAreaTest {

    @Test
    public void appendingPast15000CharactersDropsTheFirst5000() {
        ProgUtilTextArea area = new ProgUtilTextArea();
        char[] old = new char[14999];
        Arrays.fill(old, 'o');
        area.append(new String(old));
        area.append("new");
        assertEquals(10002, area.getText().length());
        assertEquals("ooonew", area.getText().substring(9996));
    }
}
