/*
 * Declares what a container offers for its button bar: action listeners, default-button
 * registration, several addButton overloads, gaps and fillers, lookup by string, a separator
 * toggle and a separate content pane.
 */
package fad.swingXt.dialog;

import java.awt.Container;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;

/**
 * A container with a button area.
 */
public interface ButtonAreaContainer {

    void addActionListener(ActionListener l);

    void removeActionListener(ActionListener l);

    void registerDefaultButton(JButton button);

    AbstractButton addButton(AbstractButton button);

    AbstractButton addButton(AbstractButton button, boolean flushDefaultButton);

    AbstractButton addButton(AbstractButton button, boolean setDefaultButton, boolean setDefaultCancel);

    /**
     * Unlike the overloads that take a button, this one builds the button from a title and an
     * action command and returns it as a JButton.
     */
    JButton addButton(String title, String actionCommand, boolean flushDefaultButton);

    void setButtonBarSeparatorVisible(boolean visible);

    void removeAllButtons();

    void addGap(int width);

    void addUnrelatedGap();

    void addGap();

    void addFiller();

    AbstractButton getButton(String text);

    void setContentPane(Container container);

    int getButtonCount();
}
