package com.welvevia.progutility.model;

import com.welvevia.util.inifile.IniFile;
import com.welvevia.util.inifile.IniFileException;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Singleton that writes the meter block of the binary setup data: the global parameters first,
 * then 32 per-meter records.
 */
public class MeterSettings {
    private final static MeterSettings instance = new MeterSettings();

    private MeterSettings() {

    }

    public static MeterSettings getMeterSettings() {
        return instance;
    }

    /**
     * Produces binary data with the meter settings from the ini file
     *
     * @param outfile  file to put the binary data into
     * @param setupIni ini file to read from
     * @throws IOException      thrown if failed to write to outfile
     * @throws IniFileException thrown if failed to read a value from the ini file
     */
    public void saveMeterSettings(DataOutput outfile, IniFile setupIni) throws IOException, IniFileException {
        String heading = "";

        // set up global parameters for this 'group'

        saveGlobalMeter(setupIni, outfile);
        // now loop round the meters

        for (int i = 0; i < 32; i++) {
            // Sections are read as "Metering 0" to "Metering 31"; a missing key raises
            // IniFileException and stops the output part way, leaving the global part already
            // written.
            heading = "Metering " + i;

            // now put data into file

            outfile.writeByte(setupIni.getIntValue(heading, "Meter Type"));
            outfile.writeByte(setupIni.getIntValue(heading, "Upstand Order"));
            outfile.writeByte(setupIni.getIntValue(heading, "Dipswitch"));
        }
    }

    /**
     * Saves the global meter parameters
     *
     * @param setupIni ini file to read from
     * @param outfile  binary destination
     * @throws IOException      write error
     * @throws IniFileException read error
     */
    private void saveGlobalMeter(IniFile setupIni, DataOutput outfile) throws IOException, IniFileException {
        final String heading = "Global Meter Parameters";

        // Two 16-bit values, big-endian under the DataOutput contract, so the global part is 4
        // bytes and comes before the meter records.
        outfile.writeShort(setupIni.getIntValue(heading, "VU meter ref"));
        outfile.writeShort(setupIni.getIntValue(heading, "PPM meter ref"));
    }
}
