/*
 * Builds a demo frame holding a label, five text fields and a busy label, then shows it from main.
 */
package fad.swingXt.decorator.test;

import fad.swingXt.Swing_busy_label;
import fad.swingXt.Swing_frame;
import fad.swingXt.Swing_panel;
import fad.swingXt.Swing_textfield;

import java.awt.BorderLayout;

import javax.swing.JLabel;

public class BusyPainterTest extends Swing_frame {
    public BusyPainterTest() {
        super("Busy Painter Test");

        setSize(640, 480);
        Swing_panel swing_panel = new Swing_panel(new BorderLayout());
        JLabel label = new JLabel("test");

        addComponent(label);

        addComponent(new Swing_textfield());
        addComponent(new Swing_textfield());
        addComponent(new Swing_textfield());
        addComponent(new Swing_textfield());
        addComponent(new Swing_textfield());

        Swing_busy_label swing_busy_label = new Swing_busy_label();
        // The busy label goes straight onto the content pane, not through addComponent like the
        // other components.
        getContentPane().add(swing_busy_label);
        swing_busy_label.setVisible(true);

        // pack resizes the frame to its preferred size, which replaces the 640 by 480 set above.
        pack();
    }

    public static void main(String[] args) {
        new BusyPainterTest().setVisible(true);
    }
}
