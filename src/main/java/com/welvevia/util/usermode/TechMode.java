package com.welvevia.util.usermode;

/**
 * The modes a user can work in; only the field engineer modes may reprogram the cards.
 */
public final class TechMode {
    /**
     * The constructor is private, so these are the only instances and modes can be compared with
     * ==.
     */
    public static final TechMode USER_MODE = new TechMode("user");
    public static final TechMode FE_DEBUG = new TechMode("FE debug");
    public static final TechMode FE_SUPERVISOR_MODE = new TechMode("FE supervisor");

    private String type;

    private TechMode(String type) {
        this.type = type;
    }

    public String toString() {
        return type;
    }
}
