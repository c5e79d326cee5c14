/*
 * A JButton whose painting goes through a ComponentPainterSupport. init, called from every
 * constructor, registers a component-layer delegate that calls JButton's own paintComponent, so
 * the standard look is drawn as one layer among any painters added later through setPainter or
 * setPainters. paintComponent hands a copied Graphics2D to the support when it has painters, and
 * otherwise falls back to the normal path. Text is trimmed on set, and setting an icon turns off
 * focus painting.
 */
package fad.swingXt;

import fad.swingXt.decorator.ComponentPainterSupport;
import fad.swingXt.decorator.Paint_delegate_base;
import fad.swingXt.decorator.Painter_support;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;

public class OldInButton extends JButton implements Painter_support {

    private ComponentPainterSupport<Swing_panel> ps;
    /**
     * Kept separately from JButton's default-button state; this class only stores and returns it.
     */
    private Boolean isDefault = false;
    protected Paint_delegate_base<JComponent> componentPainter;

    {
        // The instance initializer runs before each constructor body, so componentPainter already
        // exists when init registers it.
        componentPainter = new Paint_delegate_base<JComponent>() {
            @Override public void paint(Graphics2D g2, JComponent targetComponent, int width, int height) {
                // Qualified super call reaches JButton's painting directly, avoiding recursion
                // through this class's paintComponent override.
                OldInButton.super.paintComponent(g2);
            }

            // Left empty because all drawing for this layer happens in paint.
            @Override
            public void doPaint(Graphics2D g2, JComponent targetComponent, int width, int height) {}
        };
    }

    @Override
    public void setIcon(Icon defaultIcon) {
        // Focus painting is turned off whenever an icon is set, including a null icon.
        setFocusPainted(false);
        super.setIcon(defaultIcon);
    }

    @Override
    protected void configurePropertiesFromAction(Action action) {
        super.configurePropertiesFromAction(action);
    }

    public OldInButton(Action action) {
        super(action);
        init();
    }

    public OldInButton(Icon icon) {
        super(icon);
        init();
    }

    public OldInButton(String text, Icon icon) {
        super(text, icon);
        init();
    }

    public OldInButton(String text) {
        super(text);
        init();
    }

    public OldInButton() {
        init();
    }

    private void init() {
        setDefaultCapable(true);
        ps = new ComponentPainterSupport<>(this);
        ps.setPainter(ComponentPainterSupport.COMPONENT_LAYER, componentPainter);
    }

    public Boolean isDefault() {
        return isDefault;
    }

    public void setAsDefault(Boolean isDefault) {
        this.isDefault = isDefault;
    }

    @Override
    public void setText(String text) {
        // Null is passed through unchanged; otherwise surrounding whitespace is removed, so " OK "
        // becomes "OK".
        if (text != null) {
            super.setText(text.trim());
        } else {
            super.setText(text);
        }
    }

    @Override protected void paintComponent(Graphics g) {
        if (ps.hasPainters()) {
            // Painters work on a copy so that transform, clip or color changes do not leak into
            // the caller's Graphics; the copy is disposed afterwards.
            Graphics2D g2 = (Graphics2D) g.create();
            ps.paint(g2, this, getWidth(), getHeight());
            g2.dispose();
        } else super.paintComponent(g);
    }

    @Override public Paint_delegate_base<JComponent> getComponentPainter() {
        return componentPainter;
    }

    public void setPainters(Map<Integer, List<Paint_delegate_base>> painterMap) {
        ps.setPainters(painterMap);
    }

    @Override public List<Paint_delegate_base> getPainters() {
        return ps.getPainters();
    }

    @Override public void setPainter(Integer layer, Paint_delegate_base painter) {
        ps.setPainter(layer, painter);
    }

    @Override public void setComponentTransparency(float transparency) {
        ps.setComponentTransparency(transparency);
    }
}
