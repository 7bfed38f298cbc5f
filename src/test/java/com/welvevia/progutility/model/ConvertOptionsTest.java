package com.welvevia.progutility.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The conversion of the shipped config.ini and setup.ini to config.bin, as the model calls it.
 */
public class ConvertOptionsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theShippedFilesConvertToTheFieldsTheCardReads() throws Exception {
        // The path is handed to the model, and the test reads the result back from that same file.
        File bin = folder.newFile("config.bin");
        assertTrue(new ConvertOptions(bin.getPath()).convertOptions());
        ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(bin.toPath()));
        // The whole file is 896 bytes, and each field is read at a fixed byte offset.
        assertEquals(896, data.capacity());
        // Desk Type=1
        assertEquals(1, data.getShort(0));
        // Desk Label=Studio A, cut to 7 characters and a NUL
        assertEquals("Studio \0", new String(data.array(), 4, 8, "ISO-8859-1"));
        // ZETA MAIN RACK SLOT 11=21, read as hex
        assertEquals(0x21, data.getShort(48));
        // Insert 1 is left out of setup.ini, so its list number is -1
        assertEquals(-1, data.getShort(520));
    }

    @Test
    public void aMissingKeyFailsTheConversion() throws Exception {
        // This test edits the shipped config.ini itself, so it copies it first and the finally
        // block puts it back even when an assertion fails; other tests read the same file.
        Path config = new File(VerIni.instance().getOptionIniName()).toPath();
        Path saved = folder.newFile("config.ini").toPath();
        Files.copy(config, saved, StandardCopyOption.REPLACE_EXISTING);
        try {
            String text = new String(Files.readAllBytes(config), "ISO-8859-1");
            // Dropping the whole line leaves that key out of its heading; the double space must
            // match the file exactly or nothing is removed.
            Files.write(config, text.replace("Omega  Module 4=0", "").getBytes("ISO-8859-1"));
            assertFalse(new ConvertOptions(folder.newFile("config.bin").getPath()).convertOptions());
        } finally {
            Files.copy(saved, config, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
