/*
 * Builds a deprecated Swing button bar on the JGoodies Forms builders, either a vertical stack or
 * a horizontal row, chosen once by the constructor's orientation. createUI puts the inner panel
 * into a BorderLayout, and getButtonContainer binds a fresh builder to that panel. Every later
 * add, gap and filler call is then forwarded to whichever builder matches the orientation. The
 * panel field and the two builder fields are shared state: only the builder for the current
 * orientation is created, and removeAllButtons swaps in a new panel and rebuilds everything.
 */
package fad.swingXt.widget;

import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.builder.ButtonStackBuilder;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.Sizes;

import fad.swingXt.Swing;
import fad.swingXt.Swing_frame;
import fad.swingXt.Swing_panel;
import fad.util.Stopwatch;
import fad.util.SystemUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingConstants;

/**
 * An implementation of button bars using the JGoodies Forms library
 */
@Deprecated
public class ButtonBarPanel_classical extends JComponent implements SwingConstants {

    /**
     * Inner panel that the builders lay out; removeAllButtons replaces it rather than clearing it.
     */
    protected Swing_panel bar = new Swing_panel();
    /**
     * Only VERTICAL selects the stack builder; any other value, including HORIZONTAL, selects the
     * row builder.
     */
    private int orientation = SwingConstants.VERTICAL; // vertical layout
    private ButtonBarBuilder barBuilder;
    private ButtonStackBuilder stackBuilder;

    /**
     * The stretch hint is accepted but not read; createUI must run here so the builder exists
     * before any add call.
     */
    public ButtonBarPanel_classical(int orientation, int stretch_hint) {
        this.orientation = orientation;
        createUI();
    }

    protected void createUI() {

        Stopwatch stopwatch = Stopwatch.emplace_started();

        //close existing
        removeAll();

        // removeAll first discards any previous inner panel, so a rebuild leaves just one child in
        // the center.
        setLayout(new BorderLayout());
        Container editor = getButtonContainer(); // Create the main UI panel
        add(editor); //add the button panel


        //all of the layout is done via the Builder
        Swing.revalidate_component(bar);

        // Logs a warning only when the stopwatch reports the build as slow.
        if (stopwatch.is_slow()) {
            SystemUtil.logger.warning("ButtonBarPanel::createUI" + stopwatch);
        }

    }

    /**
     * Create and layout the button panel
     */
    protected Container getButtonContainer() {
        bar.setOpaque(false);
        this.emplace_builder();
        return bar;
    }

    protected void emplace_builder() {
        // Only the builder for this orientation is created, which is why every method below
        // branches on orientation the same way.
        if (this.orientation == VERTICAL) {
            this.stackBuilder = new ButtonStackBuilder(bar);
            // Column 1 gets FILL alignment, preferred size and a grow weight of 1.0, so stacked
            // buttons stretch to the full width of the bar.
            this.stackBuilder.getLayout().setColumnSpec(1, new ColumnSpec(ColumnSpec.FILL, Sizes.PREFERRED, 1.0));
        } else {
            this.barBuilder = new ButtonBarBuilder(bar);
        }
    }

    public void add(JComponent btn) {
        // Forwards a 75 by 23 size, which the three-argument add ignores.
        this.add(btn, 75, 23);
    }

    public void addGap() {
        // Related gaps depend on the platform and are opposite by orientation: a vertical stack
        // gets one on every platform except macOS, and a horizontal row gets one only on macOS.
        if (this.orientation == VERTICAL) {
            if (!SystemUtil.is_mac()) {
                this.stackBuilder.addRelatedGap();
            }
        } else if (SystemUtil.is_mac()) {//only add gap on mac
            this.barBuilder.addRelatedGap();
        }
    }

    public void addUnrelatedGap() {
        if (this.orientation == VERTICAL) {
            this.stackBuilder.addUnrelatedGap();
        } else {
            this.barBuilder.addUnrelatedGap();
        }
    }

    public void addFiller() {
        if (this.orientation == VERTICAL) {
            this.stackBuilder.addGlue();
        } else {
            this.barBuilder.addGlue();
        }
    }

    /**
     * The gap argument is not used; a single related gap is added only on Windows, in either
     * orientation.
     */
    public void addGap(int gap) {
        if (this.orientation == VERTICAL) {
            if (SystemUtil.is_windows()) {
                this.stackBuilder.addRelatedGap();
            }
        } else {
            if (SystemUtil.is_windows()) {
                this.barBuilder.addRelatedGap();
            }
        }
    }

    /**
     * add a button component to the bar; width and height are ignored
     */
    public void add(JComponent btn, int width, int height) {
        if (this.orientation == VERTICAL) {
            this.stackBuilder.addButton(btn);
        } else {
            this.barBuilder.addButton(btn);
        }
    }

    public void addFixed(JComponent btn) {
        if (this.orientation == VERTICAL) {
            this.stackBuilder.addFixed(btn);
        } else {
            this.barBuilder.addFixed(btn);
        }

    }

    /**
     * Reads the current panel's children in the order they were added.
     */
    public Component[] getButtons() {
        return bar.getComponents();
    }

    public void removeAllButtons() {
        // The new panel must be assigned before createUI, because getButtonContainer and
        // emplace_builder bind the builder to whatever the field holds at that moment.
        bar = new Swing_panel();
        createUI();
    }

    public void remove(AbstractButton btn) {
        // Removes the button from the panel directly, without going through the builder.
        bar.remove(btn);
    }

    public static void main(String[] args) {
        // Demo: a horizontal bar where the glue after test1 takes the spare width, pushing test2
        // and test3 toward the far end; the gap between those two appears only on macOS.
        ButtonBarPanel_classical bar = new ButtonBarPanel_classical(SwingConstants.HORIZONTAL, 1);
        bar.add(new JButton("test1"));
        bar.addFiller();
        bar.add(new JButton("test2"));
        bar.addGap();
        bar.add(new JButton("test3"));
        Swing_frame f = new Swing_frame("test classical");
        f.addComponent(bar);
        f.setSize(400, 400);
        f.setVisible(true);
    }
}
