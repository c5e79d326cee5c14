package fad.app.impl;

import fad.swingXt.Swing;
import fad.swingXt.Swing_dialog;

import java.awt.Window;

import javax.swing.JFrame;

public class AboutBox {
    public void display(Window owner) {
        // owner must be a JFrame or null; any other Window fails this cast. Because the dialog is
        // modal, display blocks until it closes.
        AboutDialog dlg = new AboutDialog((JFrame) owner);
        dlg.setModal(true);
        dlg.pack();
        Swing.center(dlg);
        dlg.setVisible(true);
    }

    private class AboutDialog extends Swing_dialog {

        public AboutDialog(JFrame owner)  {
            super(owner);
        }
    }
}
