/*
 * Provides a text area whose right-click menu offers Cut and Copy to the system clipboard, and
 * which drops its oldest text once appended output grows too long. The constructor builds the menu
 * and mouse listeners once; each mouse press or release that is a popup trigger shows that menu at
 * the pointer. Every call to append goes through checkSize, so trimming happens only on that path.
 */
package com.welvevia.progutility.gui;

import java.awt.Component;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;

/**
 * This text area will have the standard cut copy popup menu and it will
 * also chuck stuff away when it gets too big.
 *
 */
public class ProgUtilTextArea extends JTextArea {
    /**
     * Built once in jbInit and reused for every popup; Cut is added before Copy, so Cut appears
     * first.
     */
    private JPopupMenu copyMenu = new JPopupMenu();
    private JMenuItem copyItem;
    private JMenuItem cutItem;

    public ProgUtilTextArea() {
        jbInit();
    }

    private void jbInit() {
        this.setFont(new Font("Dialog", Font.PLAIN, 10));
        // Press and release are both checked because platforms differ on which mouse event reports
        // the popup trigger.
        addMouseListener(
          new MouseAdapter() {
              public void mousePressed(MouseEvent e) {
                  this_mousePressed(e);
              }
              public void mouseReleased(MouseEvent e) {
                  this_mouseReleased(e);
              }

          });
        copyItem = new JMenuItem("Copy");
        copyItem.setMnemonic(KeyEvent.VK_C);
        copyItem.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        copyItem_actionPerformed(e);
                    }
                });
        cutItem = new JMenuItem("Cut");
        cutItem.setMnemonic(KeyEvent.VK_T);
        cutItem.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        cutItem_actionPerformed(e);
                    }
                });

        copyMenu.add(cutItem);
        copyMenu.add(copyItem);
    }

    /**
     * Trimming cuts at a fixed character offset, so it can split a line; for example, 15200
     * characters become 10200.
     */
    private void checkSize() {
        // Once the text reaches 15000 characters, the first 5000 are removed, leaving about 10000.
        if(getText().length() >= 15000){
            this.replaceRange("", 0, 5000);
        }
    }

    /**
     * Calling super.append before the trim means the removed text is always the oldest, never the
     * newly appended text.
     */
    public void append(String text) {
        super.append(text);
        checkSize();
    }

    private void this_mousePressed(MouseEvent e) {
        if(e.isPopupTrigger()){
            showPopupMenu((Component) e.getSource(), e.getX(), e.getY());
        }
    }

    private void this_mouseReleased(MouseEvent e) {
        if(e.isPopupTrigger()){
            showPopupMenu((Component) e.getSource(), e.getX(), e.getY());
        }
    }

    private void showPopupMenu(Component invoker, int x, int y) {
        copyMenu.show(invoker, x, y);
    }

    private void copyItem_actionPerformed(ActionEvent e) {
        Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
        String copyText = this.getSelectedText();
        StringSelection contents = new StringSelection(copyText);
        // A null owner means this area is not told when the clipboard content is later replaced.
        cb.setContents(contents, null);
    }

    private void cutItem_actionPerformed(ActionEvent e) {
        Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
        // The selection is read before replaceSelection clears it; reversing these steps would put
        // empty text on the clipboard.
        String cutText = this.getSelectedText();
        this.replaceSelection("");
        StringSelection contents = new StringSelection(cutText);
        cb.setContents(contents, null);
    }
}
