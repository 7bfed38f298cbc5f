package com.welvevia.system.kind;

/**
 * The type of desk this program is set up for, from config.ini.
 */
public class DeskType {

    /**
     * Static, so one desk type is shared by the whole program.
     */
    private static int deskType;

    private DeskType() {
    }

    public static void setDeskType(int type) {
        deskType = type;
    }
}
