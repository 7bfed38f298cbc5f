/*
 * Shows a modal dialog that lists files for the user to pick one. The constructor takes the
 * directories directly under the PathIni top path whose names contain cardname, walks each of them
 * recursively, and collects every plain file whose name contains binName, ignoring case. jbInit
 * then builds the list from those files. OK stores the selected entry and Cancel stores null, and
 * both hide the dialog; the caller reads getSelectedFile once the modal dialog returns.
 */
package com.welvevia.progutility.gui;

import com.welvevia.gui.ParentFrameHolder;
import com.welvevia.gui.oas.WelveviaList;
import com.welvevia.util.PathIni;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.ListSelectionModel;

import org.apache.log4j.Logger;

/**
 * Gives a list of files to choose from.
 *
 */
public class FileSelector extends JDialog {
    private static final Logger logger = Logger.getLogger(FileSelector.class);

    private WelveviaList fileList = new WelveviaList();
    private JButton okBtn = new JButton();
    private JButton cancelBtn = new JButton();
    private GridBagLayout gridBagLayout1 = new GridBagLayout();
    /**
     * Holds File objects found by findFiles, in walk order; they become the list entries.
     */
    private List binfiles = new ArrayList();
    private String binName;
    /**
     * Stays null until OK is pressed with a selection; Cancel sets it back to null.
     */
    private File selectedFile = null;

    public FileSelector(String cardname, String binName) {
        super(ParentFrameHolder.instance().getMainFrame(), "File Selector", true);
        this.binName = binName;
        
        List dirs = new ArrayList();
        try {
            // Any exception in this scan, including a top directory that cannot be listed so that
            // list() returns null, empties dirs and is logged, so the dialog then shows an empty
            // list.
            String installDirname = PathIni.instance().getTopPath();
        File installDir = new File(installDirname);
            String[] filenames = installDir.list();
        for (int index = 0; index < filenames.length; index++) {
            String filename = filenames[index];
            File file = new File(installDirname + System.getProperty("file.separator") + filename);
            // Case-sensitive match: cardname "Hub" matches directory "HubV2" but not "hubv2";
            // plain files at the top level are skipped.
            if (file.isDirectory() && file.getName().indexOf(cardname) > -1) {
                dirs.add(file);
            }
        }
            } catch (Exception ex) {
                dirs.clear();
                logger.error("Creating list of directories for "+cardname, ex);
            }
  
        Iterator iter = dirs.iterator();
        while (iter.hasNext()) {
            File file = (File)iter.next();
            findFiles(file);
        }

        jbInit();

        // Centres the dialog over the main frame.
        this.setLocationRelativeTo(ParentFrameHolder.instance().getMainFrame());
    }

    /**
     * Recursive walk. Every plain file whose name contains binName, ignoring case, is added. For
     * example, with binName "Hub" the file "hub_v2.bin" matches. An unreadable directory returns
     * null from list() and is skipped.
     */
    private void findFiles(File file) {
        String lowerBinName = binName.toLowerCase();
        if (file.isDirectory()) {
            String[] filenames = file.list();
            for (int index = 0; filenames != null && index < filenames.length; index++) {
                String filename = filenames[index];
                File child = new File(file + System.getProperty("file.separator") + filename);
                findFiles(child);
            }
        } else {
            String lowerFilename = file.getName().toLowerCase();
            if (lowerFilename.indexOf(lowerBinName) > -1) {
                binfiles.add(file);
            }
        }
    }

    private void jbInit() {
        this.setSize(450, 300);
        okBtn.setText("OK");
        okBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okBtn_actionPerformed(e);
            }
        });
        cancelBtn.setText("Cancel");
        cancelBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelBtn_actionPerformed(e);
            }
        });
        // Replaces the list created at the field with one built from the collected files, so only
        // this instance is shown.
        fileList = new WelveviaList(binfiles.toArray());
        this.getContentPane().setLayout(gridBagLayout1);
        // Single selection, so OK yields at most one file.
        fileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.getContentPane().add(fileList, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        this.getContentPane().add(okBtn, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
                ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        this.getContentPane().add(cancelBtn, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
    }

    private void okBtn_actionPerformed(ActionEvent e) {
        // The cast holds because every list entry came from binfiles.
        selectedFile = (File)fileList.getSelectedValue();
        setVisible(false);
    }

    private void cancelBtn_actionPerformed(ActionEvent e) {
        selectedFile = null;
        setVisible(false);
    }

    /**
     * Returns null after Cancel, or before the dialog has been closed with OK.
     */
    public File getSelectedFile() {
        return selectedFile;
    }
}
