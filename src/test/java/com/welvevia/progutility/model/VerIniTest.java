/*
 * Checks the paths and names that VerIni builds from the shipped version.ini: binaries under
 * install/bin, customer files under install/cust1, and the kernel and card names as bare words.
 */
package com.welvevia.progutility.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The file names that VerIni builds from the shipped version.ini.
 */
public class VerIniTest {

    @Test
    public void namesAreBuiltUnderTheInstallFolders() {
        // The shared instance, the same one TransferTest reads the hub and config.bin paths from.
        VerIni verIni = VerIni.instance();
        assertEquals("install/bin/core.bin", verIni.getCoreName());
        assertEquals("install/bin/hub.bin", verIni.getHubName());
        assertEquals("install/bin/dsprack.bin", verIni.getDspRackName());
        assertEquals("install/cust1/config.ini", verIni.getOptionIniName());
        assertEquals("install/cust1/setup.ini", verIni.getStudioIniName());
        assertEquals("install/cust1/config.bin", verIni.getConfigBin());
        assertEquals("corekernel", verIni.getCoreKernelName());
        assertEquals("dsp", verIni.getDSPCard());
    }
}
