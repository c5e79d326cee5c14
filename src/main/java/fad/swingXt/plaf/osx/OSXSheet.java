/*
 * Shows a JDialog as a sheet attached to the top of its owner window. show runs three steps in
 * order: place the dialog centered under the owner's title area and disable the owner, grow the
 * dialog open from zero height with a Swing timer, then re-enable the owner. The dialog is made
 * undecorated at construction.
 */
package fad.swingXt.plaf.osx;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.Timer;

public class OSXSheet {

    private JDialog dlg;

    /**
     * The dialog must have an owner window, because placement, disabling and re-enabling all go
     * through getOwner.
     */
    public OSXSheet(JDialog dlg) {
        this.dlg = dlg;
        init();
    }

    private void init() {
        dlg.setUndecorated(true);
        dlg.getRootPane().setWindowDecorationStyle(JRootPane.NONE);
    }

    /**
     * x centers the dialog over the owner: an owner at x 100 and 400 wide with a 300-wide dialog
     * gives x 150. y is the owner's top plus its top inset, plus the content pane's y when the
     * owner is a JFrame or JDialog, so the sheet starts below any menu bar.
     */
    private Point determineSheetLocation() {
        Point sheetPoint = null;
        Window parentWindow = dlg.getOwner();
        Point parentPoint = parentWindow.getLocation();

        if (parentWindow instanceof JFrame) {
            sheetPoint = new Point(
                    parentPoint.x + (parentWindow.getWidth() - dlg.getWidth()) / 2,
                    parentPoint.y + parentWindow.getInsets().top
                    + ((JFrame) parentWindow).getRootPane().getContentPane().getY());
        }
        else if (parentWindow instanceof JDialog) {
            sheetPoint = new Point(
                    parentPoint.x + (parentWindow.getWidth() - dlg.getWidth()) / 2,
                    parentPoint.y + parentWindow.getInsets().top
                    + ((JDialog) parentWindow).getRootPane().getContentPane().getY());
        }
        else {
            sheetPoint = new Point(
                    parentPoint.x + (parentWindow.getWidth() - dlg.getWidth()) / 2,
                    parentPoint.y + parentWindow.getInsets().top);
        }

        return sheetPoint;
    }

    /**
     * The owner is disabled while the sheet is up, and uninstall undoes this.
     */
    private final void install() {
        dlg.setLocation(determineSheetLocation());
        dlg.getOwner().setEnabled(false);
    }

    /**
     * The content pane is hidden while the bounds animate and shown again once the final bounds
     * are set.
     */
    private void showUsingSlowAnimation() {
        dlg.getContentPane().setVisible(false);

        final Rectangle sheetBounds = dlg.getBounds();
        final int parentWidth = dlg.getParent().getWidth();
        // The start has zero height and is no wider than the parent, centered in the sheet's span.
        // A 300-wide sheet over a 200-wide parent starts at the sheet's x plus 50, with width 200.
        final Rectangle start = new Rectangle(parentWidth < sheetBounds.width ? sheetBounds.x + (sheetBounds.width - parentWidth) / 2
                : sheetBounds.x, sheetBounds.y, Math.min(sheetBounds.width, parentWidth), 0);

        dlg.setBounds(start);

        final Timer timer = new Timer(20, null);
        timer.addActionListener(new ActionListener() {
            long startTime;
            long endTime;

            @Override
            public void actionPerformed(ActionEvent e) {
                long now = System.currentTimeMillis();
                // The 200 ms run is timed from the first tick rather than from start(), because
                // startTime is still 0 until that tick.
                if (startTime == 0) {
                    startTime = now;
                    endTime = startTime + 200;
                }

                if (now > endTime) {
                    timer.stop();
                    dlg.setBounds(sheetBounds);
                    dlg.getContentPane().setVisible(true);
                    Component c = dlg.getFocusTraversalPolicy().getInitialComponent(dlg);
                    if (c != null)
                        c.requestFocus();
                    else
                        dlg.getContentPane().requestFocus();
                }
                else {
                    // f runs from 0 to 1, and each edge is interpolated linearly. At 100 ms f is
                    // 0.5, so a 150-high sheet is drawn 75 high.
                    float f = (float) (now - startTime) / (endTime - startTime);

                    dlg.setBounds((int) (start.x * (1 - f) + sheetBounds.x * f),
                            (int) (start.y * (1 - f) + sheetBounds.y * f),
                            (int) (start.width * (1 - f) + sheetBounds.width * f),
                            (int) (start.height * (1 - f) + sheetBounds.height * f));
                }
            }
        });
        timer.setRepeats(true);
        timer.setInitialDelay(5);
        timer.start();

        // For a modal dialog this call blocks until the dialog is hidden, while the timer keeps
        // firing. Only after that do show's later steps run.
        dlg.setVisible(true);
    }

    private void uninstall() {
        dlg.getOwner().setEnabled(true);
    }

    /**
     * The owner is re-enabled right after showUsingSlowAnimation returns. For a modal dialog that
     * is when the sheet closes, and for a non-modal one it is at once.
     */
    public void show() {
        install();
        showUsingSlowAnimation();
        uninstall();
    }
}
