/*
 * Renders a cell value or a text template into a JLabel for the table, list and combo box
 * renderers. When a template text is set, configureContent expands each "[[field]maxLen,min]"
 * placeholder through parseParameters. A placeholder naming a colour becomes an encoded colour
 * string, and a placeholder naming a data field becomes that field's formatted value in the
 * current row. Without a template, the converter's string value is shown. configureState sizes the
 * label to the cell and reconciles its horizontal alignment with the column metadata's display
 * hint.
 */
package fad.swingXt.renderer;

import fad.lang.Types;
import fad.swingXt.Swing;
import fad.swingXt.Swing_table;
import fad.swingXt.binding.data.Data_model;
import fad.swingXt.binding.data.Meta_data;
import fad.swingXt.binding.data.Meta_data.DisplayHint;
import fad.swingXt.table.INDefaultColumnModel;
import fad.swingXt.table.Swing_table_column;
import fad.util.Assert;
import fad.util.StringUtil;

import fusion.lang.Strings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

public class LabelRendererController extends AbstractRendererController<JLabel> {

    /**
     * Template text, held with runs of spaces collapsed by setText; null means the plain string
     * value is rendered instead.
     */
    private String text;
    /**
     * Maps metadata alignment to SwingConstants, so a display hint can drive the label's
     * alignment.
     */
    private Map<DisplayHint.Align, Integer> mdAlignments;
    /**
     * Inverse of mdAlignments; used to write the label's alignment back into metadata that has no
     * mapped hint.
     */
    private Map<Integer, DisplayHint.Align> jlAlignments;
    {
        mdAlignments = new HashMap<DisplayHint.Align, Integer>()
        {{
            put(DisplayHint.Align.LEFT, SwingConstants.LEFT);
            put(DisplayHint.Align.CENTER, SwingConstants.CENTER);
            put(DisplayHint.Align.RIGHT, SwingConstants.RIGHT);
        }};

        jlAlignments = new HashMap<Integer, DisplayHint.Align>()
        {{
            put(SwingConstants.LEFT, DisplayHint.Align.LEFT);
            put(SwingConstants.CENTER, DisplayHint.Align.CENTER);
            put(SwingConstants.RIGHT, DisplayHint.Align.RIGHT);
        }};
    }

    public LabelRendererController() {
        super();
    }

    public LabelRendererController(StringConverter controller) {
        super();
        setStringConverter(controller);
    }

    @Override
    protected JLabel createRendererComponent() {
        return new Label_renderer();
    }

    /**
     * Chooses black or white text by weighted luminance (0.3 R + 0.59 G + 0.11 B). A white
     * background gives 1.0, which is above 0.5, so the result is black. A navy (0,0,0.5) gives
     * 0.055, so the result is white.
     */
    private static Color computeForeground(Color bg) {
        float [] colors = bg.getRGBColorComponents(null);
        return ((colors[0] * 0.3f + colors[1] * 0.59f + colors[2]
                * 0.11f) > .5f) ? Color.BLACK : Color.WHITE;
    }

    /**
     * Blends c2 over c1 by c2's alpha, working on packed RGB: red and blue share one multiply and
     * green another, each weighted (alpha+1) and (255-alpha), then shifted down 8 bits. The result
     * keeps c2's alpha byte. With alpha 178, a channel of 255 over 0 gives 255*179>>8 = 178. A
     * null on either side returns the other colour.
     */
    private static Color blendColor(Color c1, Color c2) {
        if (c2 == null)
            return c1;
        if (c1 == null)
            return c2;
        int alpha = c2.getAlpha();
        int rb = (c2.getRGB() & 0xff00ff) * (alpha + 1) + (c1.getRGB() & 0xff00ff) * (255 - alpha) & ~0xff00ff;
        int g = (c2.getRGB() & 0xff00) * (alpha + 1) + (c1.getRGB() & 0xff00) * (255 - alpha) & 0xff0000;
        return new Color(c2.getRGB() & ~0xffffff | (rb | g) >> 8);
    }

    /**
     * Selected cells take a contrasting black or white colour computed from the selection
     * background. The "HyperlinkColor" prefix swaps in the look-and-feel hyperlink foreground,
     * which only shows when the cell is not selected. A name ending in "2" instead gives the
     * foreground at alpha 178 (about 70%) blended over the background.
     */
    protected final static String parseColor(AbstractRendererController<?> controller, String colorParameter) {
        Color bkColor = controller.isSelected() ? controller.getSelectionBackground() : controller.getBackground();
        Color fgColor = controller.isSelected() ? controller.getSelectionForeground() : controller.getForeground();
        if (colorParameter.startsWith("HyperlinkColor")) {
            fgColor = UIManager.getColor("Hyperlink.foreground");

        }

        Color color = controller.isSelected() ? computeForeground(bkColor) : fgColor;

        if (colorParameter.endsWith("2")) {
            color = blendColor(bkColor, setAlpha(fgColor, 178));
        }

        return Types.encodeColor(color);
    }

    /**
     * Returns a copy of the colour's RGB with the given alpha; values outside 0..255 are rejected.
     */
    private final static Color setAlpha(Color color, int alpha) {
        if (alpha < 0 || alpha > 255)
            throw new IllegalArgumentException("invalid alpha value");
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
    }

    /**
     * Expands placeholders of the form "[[field]maxLen,min]". For example, "[[Name]20,5]" gives
     * field "Name", maxLen 20 and min 5. Each match is replaced by its computed text, and the rest
     * of the input is appended unchanged.
     */
    public static String parseParameters(String info, AbstractRendererController<?> controller) {
        Data_model dm = controller.getComponentAdapter().getDataModel();
        // The reluctant groups keep one match from spanning several placeholders, and DOTALL lets
        // a placeholder span line breaks.
        final Pattern ptn = Pattern.compile("\\[\\[(.*?)\\](.*?)\\]", Pattern.DOTALL);
        final Matcher m = ptn.matcher(info);
        StringBuffer s = new StringBuffer();
        String text = "";
        // Declared outside the loop, so a placeholder without a min value reuses the min of the
        // previous placeholder, starting from 1.
        int min = 1;
        try {
            while (m.find()) {
                // Reset for each match, so a field with no metadata, or a component that is not a
                // table, is replaced by an empty string.
                text = "";
                String f = m.group(1); //field
                String[] arr = m.group(2).split(",");
                // maxLen must be the first comma-separated value; 0 or less leaves the value
                // uncut.
                int maxLen = Types.decodeInt(arr[0]);
                if (arr.length > 1) min = Types.decodeInt(arr[1]);
                if (StringUtil.contains(f, true, new String[]{"TextColor", "HyperlinkColor"})) {
                    text = parseColor(controller, f);
                } else {
                    Meta_data md = dm.getMetaData(f);
                    if (md != null) {
                        // Reassigning info here does not affect the matcher, which keeps scanning
                        // the original input.
                        info = "";
                        if (controller.getComponentAdapter().getComponent() instanceof Swing_table) {
                            Swing_table _table = (Swing_table) controller.getComponentAdapter().getComponent();
                            TableColumnModel cm = _table.getColumnModel();
                            Swing_table_column tc = ((INDefaultColumnModel) cm).getINtableColumn(f);
                            // With no matching column, appendReplacement is skipped for this
                            // match, so the placeholder text is carried into the output by the
                            // next append.
                            if (tc==null) continue;
                            int colModel = tc.getModelIndex();
                            int row = _table.convertRowIndexToModel(controller.getRow());
                            Object cellValue = _table.getModel().getValueAt(row, colModel);


                            // The other column's own renderer decides the formatting. A label
                            // renderer's converter is reused so the value reads the same as in its
                            // own column. Any other controller falls back to the metadata
                            // converter and encode format.
                            TableCellRenderer r = _table.getCellRenderer(controller.getRow(), tc);
                            if (r instanceof TableRendererAdapter) {
                                TableRendererAdapter ta = (TableRendererAdapter) r;
                                if (ta.controller instanceof LabelRendererController) {
                                    LabelRendererController lrc = (LabelRendererController) ta.controller;
                                    info = lrc.getStringConverter().getStringValue(cellValue);
                                    if (maxLen > 0)
                                        info = StringUtil.cutText(info, min, maxLen).trim();
                                } else {
                                    Object value = dm.getValueAt(f, _table.convertRowIndexToModel(controller.getRow()));
                                    info = md.getConverter().encode(md.getEncodeFormat(), value);
                                }
                            }

                        }
                        text = info;
                    }
                }

                // quoteReplacement stops '$' and '\' in cell values from being read as group
                // references.
                m.appendReplacement(s, Matcher.quoteReplacement(Strings.nullToEmpty(text)));
            }
        } catch (StringIndexOutOfBoundsException e) {
           Assert.debug(e);
        }
        m.appendTail(s);
        // Collapses empty div pairs into self-closing tags, so "<div></div>" becomes "<div />".
        return s.toString().replaceAll("<div([^<]*)></div>", "<div $1/>");
    }

    /**
     * A template goes through placeholder expansion and then Swing.scale_px before it is set.
     * Otherwise the converted cell value is shown as is.
     */
    protected void configureContent() {

        if (getText() != null) {
            String s =   parseParameters(getText(), this);

            s = Swing.scale_px(s);
            getRendererComponent().setText(s);
        } else {
            getRendererComponent().setText(getStringValue());
        }
    }

    public String getText() {
        return text;
    }

    /**
     * Collapses each run of spaces to one by dropping any space that is followed by another: "a
     * b" becomes "a b". A null becomes the empty string.
     */
    public void setText(String text) {
        this.text = Strings.nullToEmpty(text);
        text = this.text;
        StringBuffer b = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ' ' && (i + 1 < text.length()) && text.charAt(i + 1) == ' ')
                continue;
            b.append(c);
        }
        this.text = b.toString();
    }

    protected void configureState() {
        super.configureState();
        // Sizing the label to the cell bounds and aligning to the top lets multi-line text start
        // at the cell's top edge.
        getRendererComponent().setVerticalAlignment(SwingConstants.TOP);
        Rectangle cellBounds = getComponentAdapter().getCellBounds(getRow(), getCol());
        if (cellBounds != null) {
            getRendererComponent().setSize(cellBounds.width, cellBounds.height);
            getRendererComponent().setMaximumSize(new Dimension(cellBounds.width, cellBounds.height));
        }

        // Starts from the controller's own alignment; a mapped metadata hint overrides it below.
        int index = getHorizontalAlignment();
        Data_model model = getComponentAdapter().getDataModel();
        JComponent component = getComponentAdapter().getComponent();

        if (model != null && component instanceof Swing_table) {
            String mdColName = model.getFieldName(((Swing_table) component).convertColumnIndexToModel(getCol()));
            Meta_data md = model.getMetaData(mdColName);
            DisplayHint.Align dHalign = md.getDisplayHint().halign;
            Integer jlAlignment = mdAlignments.get(dHalign);

            if (jlAlignment != null) {
                index = jlAlignment;
            }
            else {
                // With no usable hint, the label's current alignment is stored in the shared
                // display hint, so later cells of the same column read it from there.
                DisplayHint.Align jlHalign = jlAlignments.get(index);
                if (dHalign != jlHalign)
                    md.getDisplayHint().halign = jlHalign;
            }
        }
        getRendererComponent().setHorizontalAlignment(index);
    }
}
