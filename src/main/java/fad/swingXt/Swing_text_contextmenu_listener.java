/*
 * Shows one shared popup menu with cut, copy, paste and a select-all entry when a popup trigger
 * reaches a text component that this listener watches. Presses and releases both go to
 * handlePopup, because platforms differ in which of the two reports the trigger. handlePopup
 * stores the clicked component in c, and the select-all action works on that stored component.
 */
package fad.swingXt;

import fad.swingXt.action.Swing_cut_copy_paste_helper;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

public class Swing_text_contextmenu_listener extends MouseAdapter {

    private JPopupMenu popup = new Swing_popup_menu();
    private JMenuItem select_all_menu_item;
    /**
     * Set on each popup trigger and null before the first one, so the select-all action can only
     * act once handlePopup has shown the menu.
     */
    private JTextComponent c = null;
    private String last_selected_action = "";
    private String saved = "";

    public Swing_text_contextmenu_listener() {
        popup.add(Swing_cut_copy_paste_helper.CUT_ACTION);
        popup.add(Swing_cut_copy_paste_helper.COPY_ACTION);
        popup.add(Swing_cut_copy_paste_helper.PASTE_ACTION);
        AbstractAction all_action = new AbstractAction("Alles markieren") {

            @Override
            public void actionPerformed(ActionEvent e) {
                last_selected_action = "s";
                saved = c.getText();
                c.selectAll();
            }
        };
        select_all_menu_item = popup.add(all_action);
        select_all_menu_item.setMnemonic('a');
    }

    @Override
    public void mousePressed(MouseEvent e) {
        handlePopup(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        handlePopup(e);
    }

    /**
     * Sources that are not text components are ignored. Otherwise focus is requested first, so the
     * component owns keyboard focus while its menu is open.
     */
    private void handlePopup(MouseEvent e) {
        if (e.isPopupTrigger()) {
            if (!(e.getSource() instanceof JTextComponent)) {
                return;
            }
            c = (JTextComponent) e.getSource();
            if (!c.isFocusOwner()) {
                c.requestFocusInWindow();
            }
            popup.show(e.getComponent(), e.getX(), e.getY());
        }
    }
}
