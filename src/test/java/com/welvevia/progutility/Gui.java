package com.welvevia.progutility;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Finds and presses the components of the program's windows.
 */
public final class Gui {

    private Gui() {
    }

    /**
     * @return the first component of the type, in depth-first order, whose visible text is the
     *         text given (any text if null)
     */
    public static <T extends Component> T find(Container root, Class<T> type, String text) {
        for (Component child : root.getComponents()) {
            // A match is returned before its children are searched, so an outer component wins
            // over one inside it.
            if (type.isInstance(child) && (text == null || text.equals(text(child)))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(Component component) {
        if (component instanceof AbstractButton) {
            // Tags become spaces and runs of spaces collapse, so "<html>Send<br>Hub</html>"
            // matches "Send Hub".
            return ((AbstractButton) component).getText().replaceAll("<[^>]*>", " ").replaceAll(" +", " ").trim();
        }
        if (component instanceof JLabel) {
            return ((JLabel) component).getText();
        }
        // Other components have the empty text, so they match only a search for "" or null.
        return component instanceof JTextComponent ? ((JTextComponent) component).getText() : "";
    }

    /**
     * Presses the button with the text in the container, on the event thread.
     */
    public static void click(Container root, String text) throws Exception {
        // If no button has the text, button is null and the click fails with an exception.
        final AbstractButton button = find(root, AbstractButton.class, text);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // invokeAndWait returns only after the listeners have run, so the caller sees
                // their effects.
                button.doClick();
            }
        });
    }
}
