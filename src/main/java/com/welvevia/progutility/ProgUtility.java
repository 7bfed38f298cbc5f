/*
 * Starts the programming utility and shows its main window. main installs the Plastic XP look and
 * feel with the ExperienceBlue theme, then builds a ProgUtility, whose constructor does the rest
 * of the startup in order. It sets up logging, reads the desk type from the DESKINFO section of
 * the config ini, builds the main frame and registers it with ParentFrameHolder, then centres and
 * shows it. Any exception during startup is logged and not rethrown.
 */
package com.welvevia.progutility;

import com.welvevia.gui.ParentFrameHolder;
import com.welvevia.progutility.gui.ProgUtilityFrame;
import com.welvevia.progutility.model.LogConfigurator;
import com.welvevia.system.ini.ConfigIni;
import com.welvevia.system.kind.DeskType;
import com.welvevia.util.inifile.IniFileException;
import com.jgoodies.looks.plastic.PlasticLookAndFeel;
import com.jgoodies.looks.plastic.PlasticXPLookAndFeel;
import com.jgoodies.looks.plastic.theme.ExperienceBlue;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.IOException;

import javax.swing.UIManager;

import org.apache.log4j.Logger;

public class ProgUtility {

    private static final Logger  logger = Logger.getLogger(ProgUtility.class);

    public ProgUtility() {
        LogConfigurator.init();
        try {
            // Set the desk type from the config ini.
            int deskType = ConfigIni.instance().getIniFile().getIntValue("DESKINFO", "Desk Type");
            DeskType.setDeskType(deskType);
            
            ProgUtilityFrame frame = new ProgUtilityFrame();
            ParentFrameHolder.instance().setMainFrame(frame);
            frame.validate();
            // Center the window
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            Dimension screenSize = toolkit.getScreenSize();
            Dimension frameSize = frame.getSize();
            // The frame size is capped at the screen size so the centring offsets never go
            // negative. For example, a 1400x900 frame on a 1280x1024 screen gets width 1280, so x
            // = 0 and y = (1024-900)/2 = 62.
            if (frameSize.height > screenSize.height) {
                frameSize.height = screenSize.height;
            }
            if (frameSize.width > screenSize.width) {
                frameSize.width = screenSize.width;
            }
            frame.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
        
            logger.warn("size: " + frame.getSize());
            frame.setVisible(true);
        }
        catch (IniFileException ex) {
            logger.error("Setting deskType", ex);
        }
        catch (IOException ex) {
            logger.error("loading configIni", ex);
        }
        catch (Exception ex) {
            logger.error( "Starting ProgUtility", ex);
        }
        
    }

    //Main method
    public static final void main(String[] args) {
        try {
            // A failure to install the look and feel is swallowed, and the default look and feel
            // stays in use.
            PlasticLookAndFeel.setPlasticTheme(new ExperienceBlue());
            UIManager.setLookAndFeel(new PlasticXPLookAndFeel());
        }
        catch (Exception ex) {}

        // The instance is not kept, because the constructor does all the startup work.
        new ProgUtility();

    }

}
