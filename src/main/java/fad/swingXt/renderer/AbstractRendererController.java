/*
 * A base for cell renderer controllers that builds one Swing component on first use and re-dresses
 * it for each cell. installContext stores the adapter, parent, row, column and per-cell flags,
 * then runs configure, which applies state, colors, border, subclass content and painter in that
 * order, and finally discards the per-cell flags and value. Colors come from fields set by
 * callers, and focus colors and borders from UIManager keys built from a prefix. getValue falls
 * back to the adapter's model when no value was passed in. parseParameter fills
 * [[key]count,offset] placeholders with the data model's text for the current row.
 */
package fad.swingXt.renderer;

import fad.lang.Types;
import fad.swingXt.Swing_list;
import fad.swingXt.Swing_table;
import fad.swingXt.binding.data.Data_model;
import fad.swingXt.binding.data.Meta_data;
import fad.swingXt.decorator.Paint_delegate_base;
import fad.swingXt.decorator.Paint_delegate_support_default;
import fad.swingXt.decorator.Painter_support;
import fad.swingXt.filter.Component_adapter;
import fad.swingXt.table.INDefaultColumnModel;
import fad.swingXt.table.Swing_table_column;
import fad.util.Assert;
import fad.util.StringUtil;

import fusion.lang.Strings;

import java.awt.Color;
import java.awt.Insets;
import java.awt.Point;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

public abstract class AbstractRendererController<T extends JComponent> implements RendererController {

	/**
	 * Leading alignment is the default; subclass constructors run after this and may replace it,
	 * as the button controller does with CENTER.
	 */
	public AbstractRendererController() {
		super();

		setHorizontalAlignment(SwingConstants.LEADING);
	}

	/**
	 * Per-cell flags and value for the cell being configured. installContext fills the current
	 * instance and resetValues replaces it once configure ends, so outside a configure pass the
	 * flags read false and the value is null.
	 */
	private class RendererValues {

		private boolean selected;
		private boolean focused;
		private boolean leaf;
		private boolean expanded;
		private Object	value;

	}

	/**
	 * Created once by getRendererComponent and reused for every cell, so each configure step must
	 * set every property that an earlier cell may have changed.
	 */
	private T							component;

	private boolean						visible	= true;
	private int							alignment;
	private Paint_delegate_base<?>		painter;
	private int							row;
	private int							col;
	private Border						border;

	private Color						selectionBackground;
	private Color						selectionForeground;

	/**
	 * One empty border of one pixel, shared by all instances and returned by getNoFocusBorder for
	 * unfocused cells that have no explicit border.
	 */
	private static final Border			noFocusBorder	= new EmptyBorder(1, 1, 1, 1);
	private Color						background;
	private Color						foreground;
	private JComponent					parent;
	private Component_adapter			adapter;
	private StringConverter				converter;
	private boolean						editable;
	private String						tooltip;

	private RendererValues				values			= new RendererValues();

	public int getHorizontalAlignment() {
		return alignment;
	}

	public void setHorizontalAlignment(int alignment) {
		this.alignment = alignment;
	}

	@Override
	public T getInvisibleRendererComponent() {
		return null;
	}

	public RendererValues getValues() {
		return values;
	}

	public boolean hasValues() {
		return values != null;
	}

	@Override
	public T getRendererComponent() {
		if (component == null) {
			component = createRendererComponent();
		}
		return component;
	}

	/**
	 * Acts only when the component supports painters and a painter is set. The painter goes on the
	 * background layer, and the component is made non-opaque so it does not fill its own
	 * background over the painter.
	 */
	protected void configurePainter() {
		if (getRendererComponent() instanceof Painter_support) {
			if (getPainter() != null) {
				((Painter_support) getRendererComponent()).setPainter(Paint_delegate_support_default.BACKGROUND_LAYER, getPainter());

				getRendererComponent().setOpaque(false);
			}
		}
	}

	public void setPainter(Paint_delegate_base painter) {
		this.painter = painter;
	}

	public Paint_delegate_base getPainter() {
		return painter;
	}

	/**
	 * Non-String parameters pass through unchanged. In a String, each [[key]count,offset]
	 * placeholder is replaced by the current row's text for column key, so "id=[[NAME]0]" with
	 * NAME holding "Smith" gives "id=Smith". A count above 0 cuts that many characters from offset
	 * when the column uses a label renderer. A key without meta data gives an empty text.
	 */
	protected Object parseParameter(Object param) {
		Object value = param;

		if (!(param instanceof String)) {
			return value;
		}

		String pattern = "\\[\\[(.*?)\\](.*?)\\]";
		String s = param.toString();
		Data_model dm = getComponentAdapter().getDataModel();
		Pattern p = Pattern.compile(pattern, Pattern.DOTALL);
		Matcher m = p.matcher(s);
		StringBuffer sb = new StringBuffer();
		String paramValue = "";
		int count = 0;
		// Declared outside the loop, so a placeholder without an offset reuses the last one given;
		// before any is given it is 1.
		int offset = 1;
		try {
			while (m.find()) {
				paramValue = "";
				String key = m.group(1);
				String[] opt = m.group(2).split(",");
				count = Types.decodeInt(opt[0]);
				if (opt.length > 1) offset = Types.decodeInt(opt[1]);
				Meta_data meta = dm.getMetaData(key);
				// A key without meta data gets an empty text.
				if (meta != null) {
					s = "";
					JComponent parentComponent = getComponentAdapter().getComponent();
					// For a table, the column is found by key and the view row is converted to the
					// model row. If the column's renderer wraps a LabelRendererController, that
					// controller's converter is used, so the text matches what the cell shows.
					// Other wrapped controllers fall back to the meta data converter, and a
					// renderer that is not a TableRendererAdapter leaves the text empty.
					if (parentComponent instanceof Swing_table) {
						Swing_table table = (Swing_table) parentComponent;
						INDefaultColumnModel cm = (INDefaultColumnModel) table.getColumnModel();
						Swing_table_column column = cm.getINtableColumn(key);
						int colIndex = column.getModelIndex();
						int rowIndex = table.convertRowIndexToModel(getRow());
						Object o = table.getModel().getValueAt(rowIndex, colIndex);
						TableCellRenderer cellRenderer = table.getCellRenderer(getRow(), column);
						if (cellRenderer instanceof TableRendererAdapter) {
							TableRendererAdapter tableRendererAdapter = (TableRendererAdapter) cellRenderer;
							RendererController controller = tableRendererAdapter.controller;
							if (controller instanceof LabelRendererController) {
								LabelRendererController lblController = (LabelRendererController) controller;
								s = lblController.getStringConverter().getStringValue(o);
								if (count > 0) {
									s = StringUtil.cutText(s, offset,
													count).trim();
								}
							} else {
								Object value2 = dm.getValueAt(key, table.convertRowIndexToModel(getRow()));
								s = meta.getConverter().encode(meta.getEncodeFormat(),
												value2);
							}

						}

					}
					// Lists pass the row to the data model as it is, without index conversion.
					if (parentComponent instanceof Swing_list) {
						Object value2 = dm.getValueAt(key, getRow());
						s = meta.getConverter().encode(meta.getEncodeFormat(),
										value2);
					}
					paramValue = s;
				}
				// quoteReplacement keeps $ and backslashes in cell text literal instead of letting
				// the matcher read them as group references.
				m.appendReplacement(sb, Matcher.quoteReplacement(Strings.nullToEmpty(paramValue)));
			}
		} catch (StringIndexOutOfBoundsException e) {
			Assert.debug(e);
		}
		m.appendTail(sb);
		value = sb.toString();
		return value;
	}

	/**
	 * Guards installContext against re-entry: a nested call made while configure runs returns at
	 * once, so it cannot overwrite the context of the cell being configured.
	 */
	private boolean lock = false;

	@Override
	public void installContext(Component_adapter adapter,
					JComponent parent,
					Object value,
					int row,
					int col,
					boolean isSelected,
					boolean hasFocus,
					boolean expanded,
					boolean isLeaf) {
		if (lock) return;
		lock = true;
		try {
			this.adapter = adapter;
			this.parent = parent;
			this.values.value = value;
			this.row = row;
			this.col = col;
			this.values.selected = isSelected;
			this.values.focused = hasFocus;
			this.values.expanded = expanded;
			this.values.leaf = isLeaf;
			configure();
		} finally {
			lock = false;
			// Only the per-cell flags and value are cleared. The adapter, parent, row and column
			// stay, so later calls such as doClick get the value through getValue's adapter
			// lookup.
			resetValues();
		}
	}

	protected void resetValues() {
		this.values = new RendererValues();
	}

	@Override
	public Component_adapter getComponentAdapter() {
		return adapter;
	}

	/**
	 * Later steps override earlier ones. A border set in configureContent replaces the one from
	 * configureBorder, and the painter step runs last, so it can change the icon or the opacity.
	 */
	protected void configure() {
		configureState();
		configureColors();
		configureBorder();
		configureContent();
		configurePainter();
	}

	protected abstract T createRendererComponent();

	protected abstract void configureContent();

	/**
	 * Needs a non-null parent. Font and orientation follow the parent, and enabled is reset to
	 * true for each cell.
	 */
	protected void configureState() {
		getRendererComponent().setFont(parent.getFont());
		getRendererComponent().setEnabled(true);
		getRendererComponent().applyComponentOrientation(parent.getComponentOrientation());
	}

	/**
	 * A color that was never set stays null, and a null background or foreground makes the
	 * component use its parent's color.
	 */
	protected void configureColors() {
		if (isSelected()) {
			getRendererComponent().setBackground(getSelectionBackground());
			getRendererComponent().setForeground(getSelectionForeground());
		} else {
			getRendererComponent().setBackground(getBackground());
			getRendererComponent().setForeground(getForeground());
		}

		if (isFocused()) {
			configureFocusColors();
		}
	}

	/**
	 * Focus colors apply only to selected, editable cells, and each one is applied only when
	 * UIManager returns a color for it.
	 */
	protected void configureFocusColors() {
		if (isSelected() && isEditable()) {

			Color col = getFocusForeground();
			if (col != null) {
				getRendererComponent().setForeground(col);
			}

			col = getFocusBackground();
			if (col != null) {
				getRendererComponent().setBackground(col);
			}

		}
	}

	/**
	 * An explicit border from setBorder wins over the focus-dependent borders.
	 */
	protected Border getBorder() {
		if (border != null) {
			return border;
		}
		if (isFocused()) {
			return getFocusBorder();
		} else {
			return getNoFocusBorder();
		}
	}

	/**
	 * For a Swing_list with cell padding, the padding becomes an outer empty border around the
	 * normal border. A list without padding leaves b null, so the component gets no border. Other
	 * parents get getBorder directly.
	 */
	protected Border createBorder() {
		Border b = null;
		JComponent parent = getComponentAdapter().getComponent();
		if (parent instanceof Swing_list) {
			Insets insets = ((Swing_list) parent).getCellPadding();
			if (insets != null) {
				b = BorderFactory.createCompoundBorder(new EmptyBorder(insets), getBorder());
			}
		} else {
			b = getBorder();
		}
		return b;
	}

	protected void configureBorder() {
		getRendererComponent().setBorder(createBorder());
	}

	public int getCol() {
		return col;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean b) {
		visible = b;
	}

	public boolean isExpanded() {
		return getValues().expanded;
	}

	public boolean isFocused() {
		return (hasValues() && getValues().focused);
	}

	public boolean isLeaf() {
		return getValues().leaf;
	}

	public JComponent getParent() {
		return parent;
	}

	public int getRow() {
		return row;
	}

	public void setStringConverter(StringConverter c) {
		converter = c;
	}

	/**
	 * Falls back to TO_STRING_CONVERTER on first use and keeps it.
	 */
	public StringConverter getStringConverter() {
		if (converter == null) {
			converter = StringConverter.TO_STRING_CONVERTER;
		}
		return converter;
	}

	/**
	 * Any exception from the converter is logged through Assert.debug and gives an empty string; a
	 * null result also becomes empty.
	 */
	public String getStringValue() {
		String s = "";
		Object o = getValue();
		try {
			s = getStringConverter().getStringValue(o);
			s = Strings.nullToEmpty(s);
		} catch (Exception e) {
			Assert.debug(e);
		}
		return s;
	}

	public boolean isSelected() {
		return (hasValues() && getValues().selected);
	}

	/**
	 * Uses the value passed to installContext. When that value is null and row and column are
	 * non-negative, it asks the adapter instead, converting view indexes to model indexes. After
	 * installContext the values are reset, so a later click on view row 3 reads the model row that
	 * row 3 converts to.
	 */
	public Object getValue() {
		RendererValues v = getValues();
		Object value = null;
		if (v != null) {
			value = getValues().value;
		}

		int r = getRow();
		int c = getCol();
		if (value == null && r >= 0 && c >= 0) {
			value = getComponentAdapter().getValueAt(getComponentAdapter().convertRowIndexToModel(r), getComponentAdapter().convertColIndexToModel(c));
		}
		return value;
	}

	public Color getBackground() {
		return background;
	}

	@Override
	public void setBackground(Color color) {
		background = color;

	}

	public Color getForeground() {
		return foreground;
	}

	@Override
	public void setForeground(Color c) {
		foreground = c;
	}

	@Override
	public Color getSelectionBackground() {
		return selectionBackground;
	}

	@Override
	public void setSelectionBackground(Color selectionBackground) {
		this.selectionBackground = selectionBackground;
	}

	@Override
	public Color getSelectionForeground() {
		return selectionForeground;
	}

	@Override
	public void setSelectionForeground(Color selectionForeground) {
		this.selectionForeground = selectionForeground;
	}

	public Color getFocusBackground() {
		return UIManager.getColor(getUIManagerKey("focusCellBackground")); //$NON-NLS-1$
	}

	/**
	 * Selected cells first try the selected highlight border. If UIManager has none, or the cell
	 * is unselected, the plain focus highlight border is used, which may still be null.
	 */
	protected Border getFocusBorder() {
		Border border = null;
		if (isSelected()) {
			border = UIManager.getBorder(getUIManagerKey("focusSelectedCellHighlightBorder")); //$NON-NLS-1$
		}
		if (border == null) {
			border = UIManager.getBorder(getUIManagerKey("focusCellHighlightBorder")); //$NON-NLS-1$
		}
		return border;
	}

	public Color getFocusForeground() {
		return UIManager.getColor(getUIManagerKey("focusCellForeground")); //$NON-NLS-1$
	}

	/**
	 * Keys are the prefix plus the suffix. The base prefix is empty, so subclasses can override
	 * getUIManagerPrefix to look up their own keys.
	 */
	protected String getUIManagerKey(String keySuffix) {
		return getUIManagerPrefix() + keySuffix;
	}

	protected String getUIManagerPrefix() {
		return "";
	}

	public Border getNoFocusBorder() {
		return noFocusBorder;
	}

	public boolean isEditable() {
		return editable;
	}

	@Override
	public String getTooltipText() {
		return tooltip;
	}

	@Override
	public void setTooltipText(String tooltip) {
		this.tooltip = tooltip;
	}

	public void setBorder(Border b) {
		this.border = b;
	}

	public void setEditable(boolean b) {
		editable = b;
	}

	/**
	 * By default the interaction hooks do nothing and hasRollover reports false; subclasses
	 * override them.
	 */
	@Override
	public void doClick(Point point) {
		// override me
	}

	@Override
	public void doRightClick(Point point) {
		// override me
	}

	@Override
	public boolean hasRollover(Point point) {
		return false;
	}

	@Override
	public void doRollover(boolean rollover) {
		// override me
	}
}
