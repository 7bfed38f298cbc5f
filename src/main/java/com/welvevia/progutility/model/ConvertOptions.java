package com.welvevia.progutility.model;

import com.welvevia.util.inifile.IniFile;
import com.welvevia.util.inifile.IniFileException;
import com.welvevia.util.inifile.IniFileHeading;
import com.welvevia.util.inifile.IniFileHeadingException;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Converts the options.ini file to options.dat which is the binary data
 * the console requires
 */
public class ConvertOptions {
    private static final Logger logger = Logger.getLogger(ConvertOptions.class);
    private static final String CONSOLE = "CONSOLE";

    private static final int NUM_INS_LISTS = 4;
    private static final String HEX_STRING = "0X";
    // outfile to write the data to
    private DataOutputStream outfile;
    // Content of the options config ini
    private IniFile configIni;
    // Content of the studio setup ini
    private IniFile setupIni;

    private static final int NUM_MAIN_LINE_MONITORS = 4;

    private BufferedOutputStream bos;

    private int numInputs;
    private int numOutputs;
    private int numInserts;


    /**
     * Constructor
     *
     * @param outfilename the filename to save options.dat to
     * @throws IOException   on exceptions reading config files
     * @throws IniFileException on exceptions reading config files
     */
    public ConvertOptions(String outfilename) throws IOException, IniFileException {

        configIni = new IniFile();
        configIni.loadText(VerIni.instance().getOptionIniName());

        setupIni = new IniFile();
        setupIni.loadText(VerIni.instance().getStudioIniName());

        numInputs = setupIni.getIntValue("Misc", "Number of inputs");
        numOutputs = setupIni.getIntValue("Misc", "Number of outputs");
        numInserts = setupIni.getIntValue("Misc", "Number of inserts");

        // The output file is opened last, so a failure above leaves no file open.
        bos = new BufferedOutputStream(new FileOutputStream(outfilename));
        outfile = new DataOutputStream(bos);

    }


    /**
     * Convert options.ini to options.dat
     *
     * @return true on success
     */
    public boolean convertOptions() {

        // Any failure part way through returns false and leaves the output file partly written.
        boolean converted = false;

        try {
            saveDeskIdConfig();

            saveConsoleConfig();

            saveRacksConfig();

            saveStudioMisc();

            savePorts("Input ", numInputs);

            savePorts("Output ", numOutputs);

            saveInserts();

            saveStudioListInfo();

            saveConsoleSetup();

            saveMeterSettings();

            saveMonitoring();

            saveTalkback();

            savePSUData();

            saveOptionalChannelButtons();

            saveOptionalRevFaderEnable();

            saveCueDir();

            saveChanPack();

            saveFaderMeteringBGLeds();

            saveRedundancy();

            outfile.flush();


            converted = true;
        } catch (Exception ex) {
            converted = false;
            logger.error("converting options ", ex);
        } finally {
            // Closing flushes what is buffered, on failure too.
            try {
                outfile.close();
            } catch (IOException ex) {
                converted = false;
                logger.error("closing options ", ex);
            }
        }


        return converted;
    }


    /**
     * Save out the console type
     * console id
     * console label
     * whether offline or not
     *
     * @throws IOException if file write fails
     * @throws IniFileException if ini read fails
     */
    private void saveDeskIdConfig() throws IOException, IniFileException {
        // Every field is written big-endian with a fixed width, so the order and size of the
        // writes define the options.dat layout the console reads. Adding, removing or reordering a
        // write shifts every field after it.
        outfile.writeShort(configIni.getIntValue("DESKINFO", "Desk Type")); // 2
        outfile.writeShort(configIni.getIntValue("DESKINFO", "Desk ID")); // 2
        // Labels take exactly 8 bytes: 7 characters plus a terminating null.
        outfile.writeBytes(charCheck(configIni.getValue("DESKINFO", "Desk Label"), 8)); // 8
        outfile.writeShort(configIni.getIntValue("DESKINFO", "offline editor")); // 2
    }


    /**
     * Save out the console configuration
     * number of hubs
     * number of faders
     * cut/on button
     * Selection monitor type
     * loudspeaker monitor type
     *
     * @throws IOException if file write fails
     * @throws IniFileException if ini read fails
     */
    private void saveConsoleConfig() throws IOException, IniFileException {
        outfile.writeShort(configIni.getIntValue(CONSOLE, "No.Of HUBS"));
        outfile.writeShort(configIni.getIntValue(CONSOLE, "No.Of faders"));
        outfile.writeShort(configIni.getIntValue(CONSOLE, "Cut/On Button"));
        outfile.writeShort(configIni.getIntValue(CONSOLE, "Sel. Monitor Type"));
        outfile.writeShort(configIni.getIntValue(CONSOLE, "LS Monitor Type"));
    }


    /**
     * Save out the rack configuration
     * Number of relay cards
     * Position of relay cards
     * Zeta information
     *
     * @throws IOException if file write fails
     * @throws IniFileException if ini read fails
     */
    private void saveRacksConfig() throws IOException, IniFileException {
        outfile.writeShort(configIni.getIntValue("RACKS", "No. Of Opto/Relay Cards"));
        // Writes 11 slots, 10 to 20 inclusive, each as a short.
        for (int index = 10; index <= 20; ++index) {
            outfile.writeShort(configIni.getIntValue("RACKS", "Digital I/O Rack SLOT " + index));
        }

        saveZetaRack();
    }

    /**
     * Save of zeta related values
     *
     * @throws IOException if file write fails
     * @throws IniFileException if ini read fails
     */
    private void saveZetaRack() throws IOException, IniFileException {
        saveZetaBulkSlots();
        saveZetaDac();
        saveZetaAdc();
    }

    /**
     * Saves the config for zeta bulk slots 11 to 14
     *
     * @throws IOException if file write fails
     * @throws IniFileException if ini read fails
     */
    private void saveZetaBulkSlots() throws IOException, IniFileException {
        // Each bulk slot writes 1 card short plus 8 shorts for each of pairs A and B, so 17 shorts
        // per slot and 68 in total.
        for (int bulkSlot = 11; bulkSlot <= 14; ++bulkSlot) {
            int cardType = configIni.getIntValue("ZETA MAIN RACK", "SLOT " + bulkSlot);
            // The ini value is read as decimal digits and then decoded as hex, so a stored 21
            // becomes 0x21 = 33. A value containing non-decimal hex digits cannot reach here
            // through getIntValue.
            short card = Integer.decode(HEX_STRING + cardType).shortValue();
            outfile.writeShort(card);

            writeZetaSlot(bulkSlot, "A");
            writeZetaSlot(bulkSlot, "B");
        }
    }


    /**
     * Write one zeta slot to options.dat file
     *
     * @param bulkSlot slot number
     * @param pair A/B
     * @throws IOException if file write fails
     * @throws IniFileException if ini read fails
     */
    private void writeZetaSlot(int bulkSlot, String pair) throws IOException, IniFileException {
        String key = "SLOT " + bulkSlot + " " + pair + " ";
        outfile.writeShort(configIni.getIntValue("ZETA MAIN RACK", key + "INPUT SIZE"));
        outfile.writeShort(configIni.getIntValue("ZETA MAIN RACK", key + "INPUT FIRST"));
        outfile.writeShort(configIni.getIntValue("ZETA MAIN RACK", key + "OUTPUT SIZE"));
        outfile.writeShort(configIni.getIntValue("ZETA MAIN RACK", key + "OUTPUT FIRST"));
        outfile.writeShort(configIni.getIntValue("ZETA MAIN RACK", key + "MODE"));
        outfile.writeShort(configIni.getIntValue("ZETA MAIN RACK", key + "REDUNDANT"));
        outfile.writeShort(configIni.getIntValue("ZETA MAIN RACK", key + "RACK"));
        outfile.writeShort(configIni.getIntValue("ZETA MAIN RACK", key + "PORT"));
    }

    /**
     * Save the zeta DAC info
     *
     * @throws IOException if file write fails
     * @throws IniFileException if ini read fails
     */
    private void saveZetaDac() throws IOException, IniFileException {
        // Covers slots 15 to 17 only; slot 18 starts the ADC range in saveZetaAdc.
        for (int dacPort = 15; dacPort < 18; ++dacPort) {
            int dacCardType = configIni.getIntValue("ZETA MAIN RACK", "SLOT " + dacPort);
            short dacCard = Integer.decode(HEX_STRING + dacCardType).shortValue();
            outfile.writeShort(dacCard);
        }
    }

    /**
     * Save the zeta ADC info
     *
     * @throws IOException if file write fails
     * @throws IniFileException if ini read fails
     */
    private void saveZetaAdc() throws IOException, IniFileException {
        // Covers slots 18 to 20 inclusive, three shorts.
        for (int adcPort = 18; adcPort <= 20; ++adcPort) {
            int adcCardType = configIni.getIntValue("ZETA MAIN RACK", "SLOT " + adcPort);
            short adcCard = Integer.decode(HEX_STRING + adcCardType).shortValue();
            outfile.writeShort(adcCard);
        }
    }


    /**
     * Save out miscellaneous studio information
     *
     * @throws IOException if file write fails
     * @throws IniFileException if ini read fails
     */
    private void saveStudioMisc() throws IOException, IniFileException {
        writeLabels("Insert List Labels", "Insert list ", NUM_INS_LISTS);
        // note that the labels are written in the order defined in the ini file and not the order in the list positions
        writeListPosition("Insert List Label Order", "Insert list position ", NUM_INS_LISTS);
    }

    /**
     * Loop through the required labels and write that to the file
     *
     * @param heading key word to search the ini file with
     * @param key     ini file this key
     * @param num     number of labels
     * @throws IOException if file write fails
     */
    private void writeLabels(String heading, String key, int num) throws IOException {
        // A missing label is written as blanks rather than failing the conversion, so the record
        // length stays the same.
        for (int index = 0; index < num; ++index) {
            String label = "";
            String fullKey = key + index;
            try {
                label = setupIni.getValue(heading, fullKey);
            } catch (IniFileException ex) {
                label = "";
            }
            outfile.writeBytes(charCheck(label, 8));
        }
    }



    /**
     * Loop through the list positions and write that to the file
     *
     * @param heading key word to search the ini file with
     * @param key     ini file this key
     * @param num     number of labels
     * @throws IOException if file write fails
     */
    private void writeListPosition(String heading, String key, int num) throws IOException {
        for (int index = 0; index < num; ++index) {
            int pos = 0;
            String fullKey = key + index;
            try {
                // A missing position is written as 0.
                pos = setupIni.getIntValue(heading, fullKey);
            } catch (IniFileException ex) {
                pos = 0;
            }
            outfile.writeShort(pos);
        }
    }


    /**
     * Pad the string with spaces, cut it to length - 1 chars and null terminate it
     *
     * @param newString string to check
     * @param length number of chars
     * @return the string of the given length
     */
    public static String charCheck(String newString, int length) {

        // A null input throws NullPointerException.
        String okString = null;
        // Appending 8 spaces makes short input long enough to cut. For a length above 9, short
        // input would throw StringIndexOutOfBoundsException. Example: "AB" with length 8 gives "AB
        // " plus a null, 8 bytes in all.
        newString = newString.concat("        ");
        okString = newString.substring(0, (length - 1));
        okString = okString.concat(String.valueOf('\0'));

        return okString;
    }

    /**
     * Save input or output ports to options.dat
     * Source number, rack, slot, port, type, association,
     * default label, user label and description
     *
     * @todo use constants for field size
     * @param type input or output label/section name
     * @param numPorts number of ports
     * @throws IOException if file write fails
     * @throws IniFileException if ini read fails
     */
    private void savePorts(String type, int numPorts) throws IOException, IniFileException {
        // Each port record is 6 shorts, two 8-byte labels and a 32-byte description: 60 bytes in
        // all.
        for (int index = 0; index < numPorts; ++index) {
            String heading = type + index;

            //Write out the same data for both input and output
            outfile.writeShort(setupIni.getIntValue(heading, "Source number"));
            outfile.writeShort(setupIni.getIntValue(heading, "Rack"));
            outfile.writeShort(setupIni.getIntValue(heading, "Slot"));
            outfile.writeShort(setupIni.getIntValue(heading, "Port"));
            outfile.writeShort(setupIni.getIntValue(heading, "Type"));
            outfile.writeShort(setupIni.getIntValue(heading, "Association"));
            outfile.writeBytes(charCheck(setupIni.getValue(heading, "Default label"), 8));
            outfile.writeBytes(charCheck(setupIni.getValue(heading, "User label"), 8));
            // The description is null-padded to 32 bytes with no guaranteed terminator, unlike the
            // labels.
            outfile.writeBytes(padNullString(setupIni.getValue(heading, "Description"), 32));
        }
    }


    /**
     * Save out the inserts
     *
     * @throws IOException if file write fails
     * @throws IniFileException if ini read fails
     */
    private void saveInserts() throws IOException, IniFileException {
        // Every insert index up to numInserts gets a record, so the file layout does not depend on
        // which inserts exist.
        for (int index = 0; index < numInserts; ++index) {
            String heading = "Insert " + index;
            try {

                IniFileHeading iniHeading = setupIni.getHeading(heading);

                // A non-numeric value throws NumberFormatException, which is not caught here and
                // aborts the whole conversion.
                outfile.writeShort(Integer.parseInt(iniHeading.getValue("Source number")));
                outfile.writeShort(Integer.parseInt(iniHeading.getValue("Association")));
                outfile.writeBytes(charCheck(iniHeading.getValue("Default label"), 8));
                outfile.writeBytes(charCheck(iniHeading.getValue("User label"), 8));
                outfile.writeShort(Integer.parseInt(iniHeading.getValue("List number")));
                outfile.writeShort(Integer.parseInt(iniHeading.getValue("List index")));
            } catch (IniFileHeadingException ex) { // this insert doesn't exist so write out some defaults
                outfile.writeShort(0); // source number
                outfile.writeShort(0); // association
                outfile.writeBytes(charCheck("", 8)); // default label
                outfile.writeBytes(charCheck("", 8)); // user label
                // A list number of -1 marks an insert that belongs to no list.
                outfile.writeShort(-1); // list number
                outfile.writeShort(0);  // list index
            }
        }
    }

    /**
     * Save the studio list information
     * This is the number of rows and sources of the insert lists and the insert order
     *
     * @throws IOException if file write fails
     * @throws IniFileException if ini read fails
     */
    private void saveStudioListInfo() throws IOException, IniFileException {
        saveListInfo("Insert", NUM_INS_LISTS);
        saveListOrder("Insert Lists Order", numInserts);
    }

    /**
     * Save the number of rows for each input list
     * Number of data lines in that list
     * // @todo make up common method for this and the writelabels
     *
     * @param type list type
     * @param num number of lists
     * @throws IOException if file write fails
     * @throws IniFileException if ini read fails
     */
    private void saveListInfo(String type, int num) throws IOException, IniFileException {
        String keyStrRows = type + " " + "list num rows" + " ";
        String keyStrSources = type + " " + "list num sources" + " ";
        for (int index = 0; index < num; ++index) {
            outfile.writeShort(setupIni.getIntValue("Lists Info", keyStrRows + index));
            outfile.writeShort(setupIni.getIntValue("Lists Info", keyStrSources + index));
        }
    }


    /**
     * Save the order of the inserts.
     * Missing items are written as 0
     *
     * @param key ini key
     * @param num number of items in list
     * @throws IOException if file write fails
     * @throws IniFileException if ini read fails
     */
    private void saveListOrder(String key, int num) throws IOException, IniFileException {
        // One short per insert, with 0 for any item that is absent.
        for (int index = 0; index < num; ++index) {
            if (!setupIni.itemExists(key, "Item " + index)) {
                outfile.writeShort(0);
            } else {
                outfile.writeShort(setupIni.getIntValue(key, "Item " + index));
            }
        }
    }

    /**
     * Save out the console setup information.
     * This is items from the console options screen.
     * Such as pfl follows fader and track select
     *
     * @throws IOException if file write fails
     * @throws IniFileException if ini read fails
     */
    private void saveConsoleSetup() throws IOException, IniFileException {
        String heading = "Console";
        outfile.writeShort(setupIni.getIntValue(heading, "Assign fader 1"));
        outfile.writeShort(setupIni.getIntValue(heading, "Aux sends clear to"));
        outfile.writeShort(setupIni.getIntValue(heading, "Fader cancels PFL"));
        outfile.writeShort(setupIni.getIntValue(heading, "PFL switch"));
        outfile.writeShort(setupIni.getIntValue(heading, "Track AFL switch"));
        outfile.writeShort(setupIni.getIntValue(heading, "Direct output AFL"));

        heading = "Operating Levels";
        outfile.writeShort(setupIni.getIntValue(heading, "Max analogue level"));
        outfile.writeShort(setupIni.getIntValue(heading, "Line up level"));
        outfile.writeShort(setupIni.getIntValue(heading, "Line up as dBFS digital"));
        outfile.writeShort(setupIni.getIntValue(heading, "Line up as dBu analogue"));

    }

    /**
     * Save the meter settings
     *
     * @throws IOException if file write fails
     * @throws IniFileException if ini read fails
     */
    private void saveMeterSettings() throws IOException, IniFileException {
        MeterSettings.getMeterSettings().saveMeterSettings(outfile, setupIni);
    }


    /**
     * Save the main line and loudspeaker monitoring
     * Main line monitoring is with switch 1 and 2
     * Loudspeaker monitoring is with switch 3
     * For small and mains loudspeaker monitoring
     *
     * @throws IOException if file write fails
     * @throws IniFileException if ini read fails
     */
    private void saveMonitoring() throws IOException, IniFileException {
        for (int index = 0; index < NUM_MAIN_LINE_MONITORS; ++index) {
            String heading = "Main Line Monitor " + index;
            outfile.writeShort(setupIni.getIntValue(heading, "Mono Selection"));
            outfile.writeShort(setupIni.getIntValue(heading, "Stereo Selection"));
            outfile.writeShort(setupIni.getIntValue(heading, "Surround Selection"));
        }

        String heading = "LS Monitor Options";
        outfile.writeShort(setupIni.getIntValue(heading,"Switch 3 Input"));
        outfile.writeShort(setupIni.getIntValue(heading,"Main LS Output"));
        outfile.writeShort(setupIni.getIntValue(heading,"Small LS Output"));

        String label;
        // Six selector records, each with a 9-byte name, one extra zero byte and 3 shorts: 16
        // bytes.
        for (int i = 0; i < 6; i++) {
            heading = "LS Sel "+ i;
            outfile.writeBytes(padNullString(setupIni.getValue(heading,"Name"),9));
            outfile.writeByte(0);
            outfile.writeShort(setupIni.getIntValue(heading,"Output"));
            outfile.writeShort(setupIni.getIntValue(heading,"Mic Open"));
            outfile.writeShort(setupIni.getIntValue(heading,"Studio TB"));

        }

        // meter output selection
        for (int i =0; i<4;i++) {
            label = setupIni.getValue("LS Monitor Options","Meter Output "+i);
            label = padNullString(label, 9);
            outfile.writeBytes(label);
        }
    }


    /**
     * Save the talkback section
     * Listen back mic number
     * Remote talkback numbers
     *
     * @throws IOException if file write fails
     * @throws IniFileException if ini read fails
     */
    private void saveTalkback() throws IOException, IniFileException {
        saveOneTalkBack("Talkback Left");
        saveOneTalkBack("Talkback Right");
    }

    /**
     * Save a single talkback section
     *
     * @param heading talkback section in ini file
     * @throws IOException if file write fails
     * @throws IniFileException if ini read fails
     */
    private void saveOneTalkBack(String heading) throws IOException, IniFileException {
        outfile.writeShort(setupIni.getIntValue(heading, "LRM"));
        outfile.writeShort(setupIni.getIntValue(heading, "RTB1"));
        outfile.writeShort(setupIni.getIntValue(heading, "RTB2"));
        outfile.writeShort(setupIni.getIntValue(heading, "RTB3"));
        outfile.writeShort(setupIni.getIntValue(heading, "RTB4"));
    }


    /**
     * Save the PSU data
     *
     * @throws IOException if file write fails
     * @throws IniFileException if ini read fails
     */
    private void savePSUData() throws IOException, IniFileException {
        String heading = "PSU";
        outfile.writeShort(configIni.getIntValue(heading, "Bulk 1 Module 1"));
        outfile.writeShort(configIni.getIntValue(heading, "Bulk 1 Module 2"));
        outfile.writeShort(configIni.getIntValue(heading, "Bulk 1 Module 3"));
        outfile.writeShort(configIni.getIntValue(heading, "Bulk 2 Module 1"));
        outfile.writeShort(configIni.getIntValue(heading, "Bulk 2 Module 2"));
        outfile.writeShort(configIni.getIntValue(heading, "Bulk 2 Module 3"));
        outfile.writeShort(configIni.getIntValue(heading, "Analogue 1"));
        outfile.writeShort(configIni.getIntValue(heading, "Analogue 2"));
        outfile.writeShort(configIni.getIntValue(heading, "Analogue 3"));
        outfile.writeShort(configIni.getIntValue(heading, "Fan Tray 1"));
        outfile.writeShort(configIni.getIntValue(heading, "Fan Tray 2"));
        outfile.writeShort(configIni.getIntValue(heading, "Fan Tray 3"));
        outfile.writeShort(configIni.getIntValue(heading, "Fan Tray 4"));
    }


    /**
     * Save out the optional channel button
     *
     * @throws IOException if file write fails
     * @throws IniFileException if ini read fails
     */
    private void saveOptionalChannelButtons() throws IOException, IniFileException {
        outfile.writeShort(configIni.getIntValue(CONSOLE, "opt chan buttons"));
        outfile.writeShort(configIni.getIntValue(CONSOLE, "opt chan 3 4 buttons"));
    }

    /**
     * Save out the optional channel fader reverse enable
     * On/off switch to enable or not
     *
     * @throws IOException if file write fails
     * @throws IniFileException if ini read fails
     */
    private void saveOptionalRevFaderEnable() throws IOException, IniFileException {
        outfile.writeShort(configIni.getIntValue(CONSOLE, "opt reverse fader enable"));
    }

    /**
     * Save out the cue dir information
     *
     * @throws IOException if file write fails
     * @throws IniFileException if ini read fails
     */
    private void saveCueDir() throws IOException, IniFileException {
        outfile.writeShort(configIni.getIntValue(CONSOLE, "Cue Director"));
        outfile.writeShort(configIni.getIntValue(CONSOLE, "Nexus Router"));
        outfile.writeShort(configIni.getIntValue(CONSOLE, "Image Video Router"));
        outfile.writeShort(configIni.getIntValue(CONSOLE, "Ross Video"));
    }

    /**
     * Save the channel pack setting
     *
     * @throws IOException if file write fails
     * @throws IniFileException if ini read fails
     */
    private void saveChanPack() throws IOException, IniFileException {
        outfile.writeShort(configIni.getIntValue(CONSOLE, "Channel Pack"));
    }

    /**
     * Save whether to display meter background LEDs on fader panel
     *
     * @throws IOException if file write fails
     * @throws IniFileException if ini read fails
     */
    private void saveFaderMeteringBGLeds() throws IOException, IniFileException {
        outfile.writeShort(configIni.getIntValue(CONSOLE, "Fader Metering BG LEDs"));
    }

    /**
     * Save out redundancy information
     *
     * @throws IOException if file write fails
     * @throws IniFileException if ini read fails
     */
    private void saveRedundancy() throws IOException, IniFileException {
        outfile.writeShort(configIni.getIntValue("RACKS", "No. of Redundant Gbit Cards"));
        outfile.writeShort(configIni.getIntValue("RACKS", "Redundant DSP Cards"));
        // The key contains two spaces and must match the ini text exactly.
        outfile.writeShort(configIni.getIntValue("PSU", "Omega  Module 4"));

    }



    /*
    * @todo move all the string stuff into a common class
    */

    private String padNullString(String str, int requiredLength) {
        return doPadString(str, requiredLength, '\0');
    }

    /**
     * Pad out a string to the required length
     *
     * @param str            string to pad
     * @param requiredLength length after padding
     * @param padChar        character to pad with
     * @return padded string
     */
    private String doPadString(String str, int requiredLength, char padChar) {
        // Output is exactly requiredLength characters: shorter input is padded and longer input is
        // truncated. writeBytes keeps only the low byte of each character.
        String newStr = "";
        int strLength = str.length();
        if (strLength < requiredLength) {
            int pad = requiredLength - strLength;

            newStr = str;
            for (int index = 0; index < pad; ++index) {
                newStr += padChar;
            }
        } else if (strLength > requiredLength) {
            newStr = str.substring(0, requiredLength);
        } else {
            newStr = str;
        }
        return newStr;
    }


}
