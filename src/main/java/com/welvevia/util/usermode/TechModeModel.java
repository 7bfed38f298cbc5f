package com.welvevia.util.usermode;

import com.welvevia.util.event.DefaultEventType;
import com.welvevia.util.event.EventNotifier;
import com.welvevia.util.event.EventType;

/**
 * Tells its listeners when the tech mode is set.
 */
public class TechModeModel extends EventNotifier {

    /**
     * Fired with the new TechMode as the closure.
     */
    public static final EventType MODE_CHANGED = new DefaultEventType();

    public void setMode(TechMode mode) {
        // Fires even when the mode is unchanged, and no current mode is kept to ask for later.
        fireEventChanged(MODE_CHANGED, mode, this);
    }
}
