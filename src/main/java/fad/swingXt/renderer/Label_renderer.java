/*
 * A JLabel used only as a renderer stamp. It is opaque, so its background fills the cell. Layout,
 * repaint and most property-change notifications are dropped, and text anti-aliasing is set up
 * before painting.
 */
package fad.swingXt.renderer;

import fad.swingXt.Swing;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JLabel;

class Label_renderer extends JLabel {

        public Label_renderer() {
            super();
            setOpaque(true);
        }

        /**
         * Renderer stamps are painted directly and never live in a hierarchy, so the validation
         * and repaint calls below are no-ops.
         */
        @Override
        public void invalidate() { }
            // not needed

        @Override
        public void validate() { }
            // not needed

        @Override
        public void revalidate() { }
            // not needed

        @Override
        public void repaint(long tm, int x, int y, int width, int height) { }
            // not needed

        @Override
        public void repaint(Rectangle r) { }
            // not needed

        @Override
        public void repaint() { }
            // not needed

        @Override
        protected void paintComponent(Graphics g) {
            Swing.setup_text_anti_aliasing(g);
            super.paintComponent(g);
        }

        /**
         * The reference comparison only matches an interned "text" name, so only text changes
         * reach listeners.
         */
        @Override
        protected void firePropertyChange(String propertyName, Object oldValue,
                                          Object newValue) {
            // Strings get interned...
            if (propertyName == "text")
                super.firePropertyChange(propertyName, oldValue, newValue);
        }

        /**
         * Every boolean property change is swallowed.
         */
        @Override
        public void firePropertyChange(String propertyName, boolean oldValue,
                                       boolean newValue) { }
    }
