/*
 * Holds the utility's version string, shown on BaseView's about button.
 */
package com.welvevia.progutility;

public class Version {

    /**
     * version <major>.<minor>.<micro>
     */
    public static final String ALPHAPRG_LONG_VER = "2.6.1";

    private Version() {
    }
}
