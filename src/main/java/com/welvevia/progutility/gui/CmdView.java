/*
 * Contract for a view: run the main application and expose its ProgUtilityModel.
 */
package com.welvevia.progutility.gui;

import com.welvevia.progutility.model.ProgUtilityModel;

public interface CmdView {
    
    /**
     * Run the main application
     */
    void runMainApp();
    
    ProgUtilityModel getModel();
    
}
