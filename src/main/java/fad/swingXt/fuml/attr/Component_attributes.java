/*
 * Maps markup attribute text onto Swing component properties. Each public Attr_connector receives
 * a Node, the attribute name and the text, takes the node's object as the target component, and
 * sets tooltip, focus, border, transparency, enablement, visibility, binding, font, size, cursor
 * or colour. Padding, margin and background also supply a default text through default_val. The
 * size connectors share the client properties "minimum_size" and "minimum_size_plain", so minimum
 * width and height set separately build on each other. The static insets helper turns a 1-, 2- or
 * 4-number list into Insets for padding and margin.
 */
package fad.swingXt.fuml.attr;

import fad.lang.Types;
import fad.markup.Attr_connector;
import fad.markup.Node;
import fad.swingXt.Swing;
import fad.swingXt.Swing_dimension;
import fad.swingXt.Swing_font;
import fad.swingXt.Swing_insets;
import fad.swingXt.Swing_web_editor_pane;
import fad.swingXt.binding.BindingSupport;
import fad.swingXt.decorator.Painter_support;
import fad.swingXt.fonts.Swing_font_mgr;
import fad.swingXt.fuml.elm.Panel_node_base;
import fad.util.Assert;
import fad.util.StringUtil;

import fusion.lang.Strings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import managed_data.Managed_ui_document;

import ixrerix.XML_element;
import ixrerix.XmlDocument;

public class Component_attributes extends Types {
    /**
     * Tooltip verbinden.
     */
    public final static Attr_connector toolTipConnector = (n, name, text) -> {
        JComponent c = n.object();
        // The text goes into a fixed 300-wide HTML div with 12px padding, so long tooltips wrap;
        // the text is inserted as is, so any markup in it renders as HTML.
        c.setToolTipText("<html><div width='300' style='padding:12px;font-size:12px;'>" + text + "</div></html>");
    };

    public final static Attr_connector focusableConnector = (n, name, text) -> {
        JComponent c = n.object();
        boolean b = bool(text);
        c.setFocusable(b);
    };

    public final static Attr_connector borderConnector = (n, name, text) -> {
        JComponent c = n.object();
        // empty border NONE
        if ("none".equalsIgnoreCase(text)) {
            c.setBorder(new EmptyBorder(0, 0, 0, 0));
        } else {
            Border border = UIManager.getBorder(text);
            if (border != null) {
                c.setBorder(border);
            }
        }
    };

    /**
     * The default "-1" fails the non-negative check in insets. The decoded insets are stored under
     * the client property "padding" for every component, but only Panel_node_base nodes also get
     * an EmptyBorder; on those, null insets remove the border.
     */
    public final static Attr_connector padding = new Attr_connector() {
        @Override
        public Optional<String> default_val() {
            return Optional.of("-1");
        }

        @Override
        public void connect(Node n, String name, String text) {
            JComponent c = n.object();
            Insets ins = insets(text);
            c.putClientProperty("padding", ins);
            if (n instanceof Panel_node_base) {
                c.setBorder(ins != null ? new EmptyBorder(ins) : null);
            }
        }
    };

    /**
     * Reads 1, 2 or 4 numbers in CSS order: one value sets all sides, two set top/bottom then
     * left/right, and four set top, left, bottom, right. For example "4,8" gives Insets(4,8,4,8).
     * A negative value, another count or undecodable text leaves ins null before it goes to
     * Swing_insets.create.
     */
    public static Insets insets(String text) {
        Insets ins = null;
        Number[] border = decodeNumberList(text);
        if (border != null) {
            switch (border.length) {
                // ----------------------------------------------------
                // 1, 2 oder 4 Parameter
                // ----------------------------------------------------
                case 1: {
                    int top = border[0].intValue();
                    if (top >= 0) {
                        ins = new Insets(top, top, top, top);
                    }
                    break;
                }
                case 2: {
                    int top = border[0].intValue();
                    int left = border[1].intValue();
                    if (left >= 0 && top >= 0) {
                        ins = new Insets(top, left, top, left);
                    }
                    break;
                }
                case 4: {
                    int top = border[0].intValue();
                    int left = border[1].intValue();
                    int bottom = border[2].intValue();
                    int right = border[3].intValue();
                    // Every side must be non-negative, so "1,2,-1,3" keeps ins null.
                    if (top >= 0 && left >= 0 && bottom >= 0 && right >= 0) {
                        ins = new Insets(top, left, bottom, right);
                    }
                    break;
                }
            }
        }
        return Swing_insets.create(ins);
    }

    public final static Attr_connector margin = new Attr_connector() {
        @Override
        public Optional<String> default_val() {
            return Optional.of("-1");
        }

        @Override
        public void connect(Node n, String name, String text) {
            JComponent c = n.object();
            // The default "-1" stores null. Other text stores insets(text). Only the client
            // property changes here, not the component's own border or margin.
            if (!"-1".equalsIgnoreCase(text)) {
                c.putClientProperty("margin", insets(text));
            } else {
                c.putClientProperty("margin", null);
            }
        }
    };

    /**
     * Treats the text as an element id in the node's owning XML document and maps that element
     * back to its Node through the processor. An empty id, an unknown id or a non-JComponent
     * object leaves the focus order unchanged.
     */
    public static final Attr_connector nextFocusableComponentConnector = (n, name, text) -> {
        XmlDocument doc = n.node().owner_document();
        String id = text;
        Node node = null;
        if (!id.isEmpty()) {
            XML_element el = doc.getElementById(id);
            if (el != null) {
                node = n.processor().node(el);
            }
        }
        if (node != null && node.object() instanceof JComponent) {
            n.<JComponent>object().setNextFocusableComponent((JComponent) node.object());
        }
    };



    /**
     * Komponente transparent darstellen
     */
    public final static Attr_connector transparentConnector = (n, name, text) -> {
        JComponent c = n.object();
        String value = text.toLowerCase();
        // Numeric text sets painter opacity, and only on Painter_support components. Non-numeric
        // text is read as a boolean "transparent" flag.
        if (Strings.isNumeric(value)) {
            // gui painter opacity
            if (c instanceof Painter_support) {
                Painter_support painter = (Painter_support) c;
                float opacity = decodeNumber(value).floatValue();
                // Values above 1 count as percentages: "50" becomes 0.5, while "0.5" and "1" are
                // used as they are.
                if (opacity > 1f) {
                    opacity /= 100;
                }
                painter.setComponentTransparency(opacity);
            }
        } else {
            // A transparent button also stops filling its content area and loses its border, so
            // only its text or icon is painted.
            if (c instanceof javax.swing.JButton) {
                JButton b = (JButton) c;
                b.setContentAreaFilled(!bool(value));
                b.setBorder(null);
            }
            c.setOpaque(!bool(value));
            // The scroll pane's viewport paints its own background, so it must become non-opaque
            // too for the pane to look transparent.
            if (c instanceof javax.swing.JScrollPane) {
                ((JScrollPane) c).getViewport().setOpaque(!bool(value));
            }
        }
    };

    /**
     * Enable/disable von Component.
     */
    public static final Attr_connector disabledConnector = new Attr_connector() {
        @Override
        public void connect(Node n, String name, String text) {
            JComponent c = n.object();
            // Empty text leaves the enabled state as it is; "true" disables the component.
            if (text.length() > 0) {
                c.setEnabled(!bool(text));
            }
        }
    };

    /**
     * Visible der Komponente.
     */
    public static final Attr_connector visibleConnector = new Attr_connector() {
        @Override
        public void connect(Node n, String name, String text) {
            JComponent c = n.object();
            // Empty text leaves visibility as it is; other text is decoded as a boolean.
            if (text.length() > 0) {
                c.setVisible(bool(text));
            }
        }
    };

    public static final Attr_connector pathConnector = (n, n2, text) -> {
        String path = text;
        String id_path = text;
        JComponent c = n.object();
        c.putClientProperty("path", text);
        // The processor is cast to Managed_ui_document.MnMarkup outside the try block, so another
        // processor type throws instead of being logged.
        Managed_ui_document md = ((Managed_ui_document.MnMarkup) n.processor()).getUiDocument();
        try {
            // html editor
            if (c instanceof Swing_web_editor_pane) {
                String doc_id = md.model_document().id().toString();
                ((Swing_web_editor_pane) c).document_id(doc_id);
                ((Swing_web_editor_pane) c).xpath(id_path);
            }
            // ui document
            if (c instanceof BindingSupport) {
                ((BindingSupport) c).setBindingPath(id_path, md);
            }
        } catch (Exception ex) {
            Assert.debug("Fehler Binding " + id_path);
            Assert.debug(ex);
        }
    };

    /**
     * Font-weight einer Komponente.
     */
    public static final Attr_connector fontWeightConnector = (n, name, text) -> {
        JComponent c = n.object();
        int style = Font.PLAIN;
        // Only "BOLD" in any case gives bold. Any other text resets the style to plain, which
        // drops italic. The size is kept.
        if (text.equalsIgnoreCase("BOLD")) {
            style = Font.BOLD;
        }
        c.setFont(c.getFont().deriveFont(style));
    };

    /**
     * Einstellung ermöglicht anhand einer Schlüsselbezeichnung Verwendungsort Fonts bezogen zu bestimmen.
     *
     * normal = Standard, toolbar = Standard Toolbar, small = kleiner Font, large = großer Font, larger = größerer Font
     * oder in Pixel angeben
     */
    public static final Attr_connector fontSizeConnector = (n, name, text) -> {
        // Keywords map to fixed sizes: "small" 11, "normal" and "toolbar" 12, "large" 14, "larger"
        // 18, "xxl" 20. Numeric text is used as the size, so "16" gives 16. Other text returns
        // without changing the font. A null current font is left alone, and any exception is
        // rethrown as a RuntimeException.
        JComponent c = n.object();
        try {
            int size = 12;
            switch (text.toLowerCase()) {
                // ----------------------------------------------
                // size keyword
                // ----------------------------------------------
                case "toolbar":
                    size = 12;
                    break;
                case "small":
                    size = 11;
                    break;
                case "normal":
                    size = 12;
                    break;
                case "large":
                    size = 14;
                    break;
                case "larger":
                    size = 18;
                    break;
                case "xxl":
                    size = 20;
                    break;
                // ----------------------------------------------
                // sonst
                // ----------------------------------------------
                default:
                    if (Strings.isNumeric(text)) {
                        size = decodeNumber(text).intValue();
                    } else return;
            }
            Font font = c.getFont();
            if (font != null) {
                int s = size;
                // Swing_font has its own two-argument deriveFont. The result of either branch is
                // wrapped again through Swing_font.create.
                if (font instanceof Swing_font) {
                    font = ((Swing_font) font).deriveFont(s, true);
                } else {
                    font = font.deriveFont((float) s);
                }
                font = Swing_font.create(font);
                c.setFont(font);
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    };

    /**
     * Fontfamilie setzten.
     */
    public static final Attr_connector fontFamilyConnector = (n, n2, text) -> {
        // The text is a comma-separated fallback list. The first name that Swing_font_mgr resolves
        // wins and keeps the current style and size; if no name matches, the current font is set
        // again.
        JComponent c = n.object();
        Font font = c.getFont();
        String[] sfonts = StringUtil.split(text, ",");
        for (String name : sfonts) {
            Font new_font = Swing_font_mgr.font_for_name(name);
            if (new_font != null) {
                font = new_font.deriveFont(font.getStyle(), font.getSize());
                break;
            }
        }
        c.setFont(font);
    };

    /**
     * Stores the decoded boolean under the client property "autoSubmit"; the component itself is
     * not changed.
     */
    public static final Attr_connector autosubmitConnector = (n, name, text) -> n.<JComponent>object().putClientProperty("autoSubmit", bool(text));

    /* SIZE-CONNECTOR *********************************************************************************************************************************************** */

    /**
     * MinWidth für eine Komponente setzen.
     */
    public static final Attr_connector minWidthConnector = (n, n2, text) -> {
        // The height comes from the plain Dimension saved by an earlier min-width or min-height
        // call, or from the current minimum size. Both the Swing_dimension and the plain Dimension
        // are saved, so "100" after a min-height of 30 gives a minimum of 100×30.
        JComponent c = n.object();
        int width = decodeNumber(text).intValue();
        // lese mindestgröße
        Dimension d = (Dimension) c.getClientProperty("minimum_size_plain");
        if (d == null) {
            d = c.getMinimumSize();
        }
        Dimension new_d = new Dimension(width, d.height);
        Swing_dimension dim = Swing_dimension.create(new_d);
        c.setMinimumSize(dim);
        c.putClientProperty("minimum_size", dim);
        c.putClientProperty("minimum_size_plain", new_d);
    };

    public static final Attr_connector minHeightConnector = (n, n2, text) -> {
        JComponent c = n.object();
        int height = decodeInt(text);
        // Unlike the min-width connector, this reads the Swing_dimension stored under
        // "minimum_size" to keep the width.
        Dimension d = (Dimension) c.getClientProperty("minimum_size");
        if (d == null) {
            d = c.getMinimumSize();
        }
        Dimension new_d = new Dimension(d.width, height);
        Swing_dimension dim = Swing_dimension.create(new_d);
        c.setMinimumSize(dim);
        c.putClientProperty("minimum_size", dim);
        c.putClientProperty("minimum_size_plain", new_d);
    };

    /**
     * MaxWidth für eine Komponente setzen.
     */
    public static final Attr_connector maxWidthConnector = (n, n2, text) -> {
        JComponent c = n.object();
        int width = decodeNumber(text).intValue();
        // Copies the current maximum size and replaces only the width, so an earlier max-height
        // survives.
        Dimension d = c.getMaximumSize();
        Swing_dimension dim = Swing_dimension.create(d);
        dim.width(width);
        c.setMaximumSize(dim);
    };

    /**
     * PrefWidth für eine Komponente setzen.
     */
    public static final Attr_connector prefWidthConnector = (n, n2, text) -> {
        JComponent c = n.object();
        int pref_width = decodeNumber(text).intValue();
        // Copies the current preferred size and replaces only the width.
        Dimension d = c.getPreferredSize();
        Swing_dimension dim = Swing_dimension.create(d);
        dim.width(pref_width);
        c.setPreferredSize(dim);
    };

    public static final Attr_connector prefHeightConnector = (n, n2, text) -> {
        JComponent c = n.object();
        int pref_height = decodeInt(text);
        // Copies the current preferred size and replaces only the height, keeping any preferred
        // width set before.
        Dimension d = c.getPreferredSize();
        Swing_dimension dim = Swing_dimension.create(d);
        dim.height(pref_height);
        c.setPreferredSize(dim);
    };

    /**
     * MaxHeight für eine Komponente setzen.
     */
    public static final Attr_connector maxHeightConnector = (n, n2, text) -> {
        JComponent c = n.object();
        try {
            int max_height = 0;
            // "preferred" caps the height at the current preferred height, so the component cannot
            // grow taller.
            if (text.equalsIgnoreCase("preferred")) {
                Dimension d = c.getPreferredSize();
                max_height = d.height;
            } else {
                max_height = decodeInt(text);
            }
            Dimension d = c.getMaximumSize();
            Swing_dimension dim = Swing_dimension.create(d);
            dim.height(max_height);
            c.setMaximumSize(dim);
        } catch (Throwable ex) {
            // Any failure, including undecodable text, clears the maximum size back to the Swing
            // default.
            c.setMaximumSize(null);
        }
    };

    /* SIZE-CONNECTOR END **************************************************************************************************************************************************** */

    /**
     * Mouscursor setzten.
     */
    public static final Attr_connector cursorConnector = (n, name, text) -> {
        JComponent c = n.object();
        // Only the exact text "hand" is recognised; anything else leaves the cursor unchanged.
        switch(text){
            case "hand":
                c.setCursor(new Cursor(Cursor.HAND_CURSOR));
                break;
        }
    };

    /**
     * Background-Color einer Komponente.
     */
    public static final Attr_connector background = new Attr_connector() {
        @Override
        public Optional<String> default_val(Optional<JComponent> component) {
            // Textfeld weiß
            if (component.isPresent()) {
                if (component.get() instanceof JTextField) {
                    return Optional.of("#fff");
                } else if(component.get() instanceof JPanel)
                    return Optional.of("none");
            }
            return Optional.empty();
        }

        @Override
        public void connect(Node n, String name, String text) {
            JComponent c = n.object();
            // Matching is case-sensitive. "none" only turns opacity off and keeps the background
            // colour. "random" derives a pastel from a random colour. Other text is decoded as a
            // colour, and undecodable text leaves the component unchanged.
            switch (text) {
                case "none":
                    c.setOpaque(false);
                    break;
                case "random":
                    Color col = Swing.getRandomColor();
                    col = Swing.getRandomPastelColor(col);
                    c.setOpaque(true);
                    c.setBackground(col);
                    break;
                default:
                    Color bg = decodeColor(text);
                    if (bg != null) {
                        c.setOpaque(true);
                        c.setBackground(bg);
                    }
                    break;
            }
        }
    };

    /**
     * Forground-Color einer Komponente.
    */
    public static final Attr_connector foreground = (n, name, text) -> {
        Component c = n.object();
        // A colour that cannot be decoded leaves the foreground unchanged.
        Color col = decodeColor(text);
        if (col != null) {
            c.setForeground(col);
        }
    };

}
