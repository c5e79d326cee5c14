/*
 * Demo panel that lays out fifteen buttons in a MigLayout grid of three columns, with each button
 * stretched to fill its cell, and shows the panel in a 640 by 480 frame when run as a program.
 */
package fad.swingXt;

import javax.swing.JButton;

import net.miginfocom.swing.MigLayout;

public class Mig_layout_test extends Swing_panel {

    public Mig_layout_test() {
        final MigLayout migLayout = new MigLayout();

        // "wrap 3" starts a new row after every third component, so fifteen buttons form five
        // rows; "fillx" lets the grid take the panel's full width.
        migLayout.setLayoutConstraints("wrap 3, fillx");

        setLayout(migLayout);

        // "grow" makes each button expand to the size of its cell.
        add(new JButton("Button 1"), "grow");
        add(new JButton("Button 2"), "grow");
        add(new JButton("Button 3"), "grow");
        add(new JButton("Button 4"), "grow");
        add(new JButton("Button 5"), "grow");
        add(new JButton("Button 6"), "grow");
        add(new JButton("Button 7"), "grow");
        add(new JButton("Button 8"), "grow");
        add(new JButton("Button 9"), "grow");
        add(new JButton("Button 10"), "grow");
        add(new JButton("Button 11"), "grow");
        add(new JButton("Button 12"), "grow");
        add(new JButton("Button 13"), "grow");
        add(new JButton("Button 14"), "grow");
        add(new JButton("Button 15"), "grow");
    }

    public static void main(String[] args) {
        final Swing_frame frame = new Swing_frame("Mig_layout_test");
        frame.addComponent(new Mig_layout_test());
        frame.setSize(640, 480);
        frame.setVisible(true);
    }
}
