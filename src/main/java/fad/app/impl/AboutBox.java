/*
 * Shows a modal dialog with the application's name and version, centred on screen. display blocks
 * until the user closes it.
 */
package fad.app.impl;

import fad.swingXt.Swing;
import fad.swingXt.Swing_dialog;

import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class AboutBox {
    public void display(Window owner) {
        // The owner must be a JFrame; any other Window fails this cast with ClassCastException.
        AboutDialog dlg = new AboutDialog((JFrame) owner);
        dlg.setModal(true);
        dlg.pack();
        Swing.center(dlg);
        dlg.setVisible(true);
    }

    private class AboutDialog extends Swing_dialog {

        public AboutDialog(JFrame owner)  {
            super(owner);
            // The box shows the application's name and version.
            Application_advisor advisor = Application.app_advisor();
            setTitle(advisor.name());
            // With no version, the text reads just "Version " with nothing after it.
            String version = advisor.getVersion() != null ? advisor.getVersion().version_string() : "";
            JLabel label = new JLabel("<html><b>" + advisor.name() + "</b><br/>Version " + version + "</html>");
            label.setBorder(BorderFactory.createEmptyBorder(20, 30, 20, 30));
            add_component(label);
        }
    }
}
