package fad.swingXt.fuml.elm;

import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Processor;
import fad.swingXt.LegacyPanel;
import fad.swingXt.Swing;
import fad.swingXt.Swing_panel;
import fad.swingXt.fuml.attr.Component_attributes;
import fad.util.Assert;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.Component;
import java.awt.Container;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import ixrerix.XML_element;

/**
 * The gridpanel processor.
 *
 */
public class Gridpanel_node_classical extends Panel_node_base implements Processor.ProcessorListener {

	/**
	 * Creates new gridpanel processor.
	 * See {@link Panel_node_base} for more detail.
	 *
	 */
	public Gridpanel_node_classical(XML_element xml, Mapper mp, Processor root) {
		super(xml, mp, root);
		// Registering here lets onPostCreation reset the shared stack after each creation.
		root.addProcessorListener(this);
	}

	/**
	 * Defines which attribiutes are valid by the given <tt>Gridpanel</tt> node.
	 *
	 */
	@Override
	protected boolean is_attr_constrain(String attr) {
		// Only these attributes are accepted on a gridpanel node.
		return attr.startsWith("GridPanel.") || attr.equals("mode") || attr.equals("margin");
	}

	/**
	 * Creates new <tt>Swing_panel</tt> instance.
	 *
	 */
	@Override
	public Swing_panel instantiate() {
		Swing_panel pnl = new LegacyPanel();
		pnl.setLayout(createLayout(pnl));
		pnl.setOpaque(false);
		return pnl;
	}

	/**
	 * Called on a node initialization.
	 *
	 */
	@Override
	public void init() {
		super.init();

		// "margin" is mapped to the padding connector for gridpanels
		deregister_attr_connector("margin");
		deregister_attr_connector("padding");
		register_connector("margin", Component_attributes.padding);
	}

	/**
	 * Clears the stack.
	 *
	 * @param root root processor.
	 */
	@Override
	public void onPostCreation(Processor root) {
		// Called after the whole tree is built. This drops any info left behind by a container
		// whose last child never reached the pop above.
		component_connector().constraintStack.clear();
	}

	/**
	 * Returns {@link GridComponentConnector} for the given node.
	 *
	 */
	@Override
	protected GridComponentConnector component_connector() {
		return gridComponentConnector;
	}

	/**
	 * holds the singleton instance of the component connector for gridpanels
	 */
	private final static GridComponentConnector gridComponentConnector = new GridComponentConnector();


	/**
	 * Connects gridpanel componenets.
	 *
	 * @see TableLayout
	 */
	protected static class GridComponentConnector extends Container_node_base.Component_connector {

		/**
		 * stores important constraint information during process both on the
		 * gridpanel node and on all child nodes
		 */
		private final Stack<ConstraintInfo> constraintStack = new Stack<ConstraintInfo>();

		/**
		 * Handles a single child component inside a gridpanel. Calculates all values required
		 * for the component and the bounding gridpanel and performs the registration with the
		 * gridpanel layout
		 *
		 * @param container bounding gridpanel
		 * @param component currently handled child component
		 */
		@Override
		protected void _connect(Node container, Node component) {
			Container ctnr = (Container)container.object();

			// reuse the info on top of the stack if it belongs to this container
			ConstraintInfo ci;
			// The info on top of the stack is reused only while it belongs to this container. The
			// first child of a gridpanel finds no matching info and builds a new layout, which
			// pushes its own info.
			if (constraintStack.size() == 0 || ctnr != (ci = constraintStack.peek()).container) {
				try {
					ci = initContainer(container);
				} catch (Exception e) {
					Assert.debug(e);
					return;
				}
			}
			TableLayout layout = (TableLayout) ctnr.getLayout();

			java.awt.Component comp = (java.awt.Component) component.object();

			// Copy the column's default constraints so per-child alignment changes do not alter
			// the shared column definition.
			TableLayoutConstraintsExt cons = cloneTLC(ci.columnDefs.get(ci.col));
			// if this is a gap column, then find the next real column and set the cursor to it ;-)
			if (cons.gapColumn) {
				while (true) {
					if (ci.col + 1 >= ci.getColumnCount()) {
						ci.col = 0;
						ci.row++;
					} else {
						ci.col++;
					}
					if (ci.row >= ci.grid.size() || !ci.grid.getValue(ci.row, ci.col)) {
						break;
					}
					ci.col++;
				}
			}

			// read component info
			int colSpan = decodeInt(component.attr_val("GridPanel.ColumnSpan"));
			if (colSpan == -1)
				colSpan = 1;
			int rowSpan = decodeInt(component.attr_val("GridPanel.RowSpan"));
			if (rowSpan == -1)
				rowSpan = 1;

			String width = component.attr_val("GridPanel.Width"); // TODO: Width
			double currColSize = layout.getColumn(ci.col); // TODO: replace with column width
			
			String vAlign = component.attr_val("GridPanel.VAlign");
			if (vAlign.length() > 0) {
				cons.vAlign = getJustification(vAlign);
			}
			String hAlign = component.attr_val("GridPanel.HAlign");
			if (hAlign.length() > 0) {
				cons.hAlign = getJustification(hAlign);
			}
			// alignment values: 0 = left/top, 2 = full
			String fill = component.attr_val("GridPanel.Fill");
			if (fill.equalsIgnoreCase("both")) {
				cons.hAlign = TableLayout.FULL;
				cons.vAlign = TableLayout.FULL;
			} else if (fill.equalsIgnoreCase("vertical")) {
				cons.vAlign = TableLayout.FULL;
				cons.hAlign = TableLayout.LEFT;
			} else if (fill.equalsIgnoreCase("horizontal")) {
				cons.hAlign = TableLayout.FULL;
				cons.vAlign = TableLayout.TOP;
			} else if (fill.equalsIgnoreCase("none")) {
				cons.hAlign = (cons.hAlign == TableLayout.FULL) ? TableLayout.LEFT : cons.hAlign;
				cons.vAlign = (cons.vAlign == TableLayout.FULL) ? TableLayout.TOP : cons.vAlign;
			}

			if (width.length() > 0) {
				try {
					double width2 = getSize(width);
					layout.setColumn(ci.col, width2);
				} catch (Exception e) {
					// parse error handler
				}
			}
			String height = component.attr_val("GridPanel.Height");
			double newRowSize = TableLayout.PREFERRED;
			if (height.length() > 0) {
				try {
					newRowSize = getSize(height); // TODO: calculcate proper height
				} catch (Exception e) {
					// parse error handler
				}
			}
			// update layout
			int rc = ci.row;
			for (int j = 0; j < rowSpan; j++, rc++) {
				// Rows past the layout's end are created on demand. With an AutoRowGap, each new
				// row gets a gap row after it, and that gap row is fully marked so the cursor
				// skips it.
				if (rc >= layout.getNumRow()) {
					layout.insertRow(rc, newRowSize);
					// insert automatic gap row after new row, if set
					if (ci.autoGap != 0) {
						ci.grid.add();
						layout.insertRow(rc + 1, ci.autoGap);
						for (int k = 0; k < ci.getColumnCount(); k++) {
							ci.grid.setValue(rc + 1, k, true);
						}
					}
				}
				// A row keeps the larger of its current and requested size, so a later child in
				// the same row cannot lower a value set by an earlier one.
				if (layout.getRow(rc) < newRowSize)
					layout.setRow(rc, newRowSize);
				int cc = ci.col;
				for (int k = 0; k < colSpan; k++, cc++) {
					// Cells past the last column are not marked. A span reaching beyond the grid
					// only affects the constraints.
					if (cc < ci.columns)
						ci.grid.setValue(rc, cc, true);
				}
			}

			cons.col1 = ci.col;
			cons.row1 = ci.row;
			// Bounds are inclusive. A child at column 1 with span 2 gets col1=1 and col2=2.
			cons.col2 = ci.col + colSpan - 1;
			cons.row2 = ci.row + rowSpan - 1;

			ci.container.add(comp, cons);

			// Advance past the span, wrapping to column 0 of the next row. Keep going while the
			// cell is occupied by an earlier row span or a gap row. With 3 columns, a span-2 child
			// at column 1 moves the cursor to the next row, column 0.
			do {
				if (colSpan > 1) {
					ci.col += colSpan;
				} else {
					ci.col++;
				}
				if (ci.col >= ci.columns) {
					ci.row++;
					ci.col = 0;
				}
			} while (ci.row < ci.grid.size() && ci.grid.getValue(ci.row, ci.col));

			// pop the stack once the last child of the container has been handled
			List<XML_element> children = container.child_nodes();
			// Once the container's last child is placed, its info is removed so a sibling
			// gridpanel starts with a fresh layout.
			if (children.get(children.size() - 1).isSame(component.node())
				&& constraintStack.size() > 0) {
				constraintStack.pop();
			}
		}

		/**
		 * Initializes a new layout.
		 *
		 * @param container descriptor element containing the gridpanel information.
		 * @return constraint info for the given node.
		 */
		private ConstraintInfo initContainer(Node container) throws Exception {
			Container ctnr = (Container) container.object();

			TableLayout layout = new TableLayout();
			// This replaces the layout set in instantiate(). A gridpanel without children keeps
			// that earlier layout.
			ctnr.setLayout(layout);

			ConstraintInfo info = new ConstraintInfo();
			info.container = ctnr;

			TableLayoutConstraintsExt cons;
			XML_element currCol;
			int i;
			List<XML_element> columns;
			columns = container.node().xpath("GridPanel.ColumnDef/*[name()='Column' or name()='ColumnGap']");
			// alignment values: 0 = left/top, 2 = full
			if (columns.size() == 0) {
				cons = new TableLayoutConstraintsExt();
				cons.hAlign = TableLayout.FULL;
				cons.vAlign = TableLayout.TOP;
				layout.insertColumn(0, TableLayout.FILL);
				info.columnDefs.add(cons);
				// setColumnCount replaces the cell matrix, so it must run before the RowGap rows
				// are marked below.
				info.setColumnCount(1);
			} else {
				double width;
				for (i = 0; i < columns.size(); i++) {
					cons = new TableLayoutConstraintsExt();
					currCol = columns.get(i);
					width = getSize(currCol.attr_val("width"));
					if (currCol.getLocalName().equals("ColumnGap")) {
						cons.gapColumn = true;
					}
					cons.hAlign = TableLayout.FULL;
					cons.vAlign = TableLayout.TOP;
					String align = currCol.attr_val("valign");
					if (align.length() > 0) {
						cons.vAlign = getJustification(align);
					}
					align = currCol.attr_val("halign");
					if (align.length() > 0) {
						cons.hAlign = getJustification(align);
					}
					align = currCol.attr_val("fill");
					if (align.equalsIgnoreCase("both")) {
						cons.hAlign = TableLayout.FULL;
						cons.vAlign = TableLayout.FULL;
					} else if (align.equalsIgnoreCase("vertical")) {
						cons.vAlign = TableLayout.FULL;
					} else if (align.equalsIgnoreCase("horizontal")) {
						cons.hAlign = TableLayout.FULL;
					} else if (align.equalsIgnoreCase("none")) {
						cons.hAlign = (cons.hAlign == TableLayout.FULL) ? TableLayout.LEFT : cons.hAlign;
						cons.vAlign = (cons.vAlign == TableLayout.FULL) ? TableLayout.TOP : cons.vAlign;
					}

					layout.insertColumn(i, width);
					info.columnDefs.add(cons);
				}
				info.setColumnCount(columns.size());
			}

			columns = container.node().xpath("GridPanel.RowDef/*[name()='Row' or name()='RowGap']");
			double height;
			for (i = 0; i < columns.size(); i++) {
				currCol = columns.get(i);
				height = getSize(currCol.attr_val("height"));
				if (currCol.getLocalName().equals("RowGap")) {
					// RowGap rows are fully marked so no child is ever placed in them.
					for (int j = 0; j < info.getColumnCount(); j++) {
						info.grid.setValue(i, j, true);
					}
				}
				layout.insertRow(i, height);
				if (i >= info.grid.size()) {
					List<Boolean> row = new ArrayList<Boolean>();
					for (int j = 0; j < info.columns; j++) {
						row.add(Boolean.FALSE);
					}
					info.grid.add();
				}
			}
			columns = container.node().xpath("GridPanel.RowDef/AutoRowGap");
			if (columns.size() > 0) {
				// Only the first AutoRowGap element is used.
				info.autoGap = getSize(columns.get(0).attr_val("height"));
			}
			constraintStack.push(info);
			return info;
		}

		/**
		 * Creates a copy of <tt>cons</tt> and returns the copy.
		 *
		 * @param cons source object.
		 * @return copy of the source object.
		 */
		private TableLayoutConstraintsExt cloneTLC(TableLayoutConstraintsExt cons) {
			TableLayoutConstraintsExt out = new TableLayoutConstraintsExt();
			out.col1 = cons.col1;
			out.col2 = cons.col2;
			out.row1 = cons.row1;
			out.row2 = cons.row2;
			out.vAlign = cons.vAlign;
			out.hAlign = cons.hAlign;
			out.gapColumn = cons.gapColumn;
			return out;
		}

		/**
		 * Returns justify constraint constant by the given string.
		 * 0 = top/left, 1 = center, 3 = bottom/right.
		 *
		 * @param align justification value as a string.
		 * @return constraint constant to justification.
		 */
		private int getJustification(String align) {
			if (align.equalsIgnoreCase("TOP") || align.equalsIgnoreCase("LEFT"))
				return 0;
			else if (align.equalsIgnoreCase("BOTTOM") || align.equalsIgnoreCase("RIGHT"))
				return 3;
			else if (align.equalsIgnoreCase("MIDDLE") || align.equalsIgnoreCase("CENTER"))
				return 1;
			// Unknown values fall back to 0 (top/left).
			return 0;
		}

		/**
		 * Returns size value of the given string.
		 *
		 * @param width size as string.
		 * @return size value.
		 */
		private double getSize(String width) throws Exception {
			if ("minimum".equalsIgnoreCase(width)) {
				return TableLayout.MINIMUM;
			} else if (width.endsWith("%")) { // percentage values
				// "25%" gives 0.25. "0%" and "100%" become PREFERRED and FILL.
				double relat = Double.valueOf(new StringBuffer(width).deleteCharAt(width.length() - 1).toString()) / 100;
				// remap TableLayout reserved values to the size they represent
				if (relat == 0)
					relat = TableLayout.PREFERRED;
				if (relat == 1)
					relat = TableLayout.FILL;
				return relat;
			}
			// The number is parsed with the default locale, so the decimal separator depends on
			// it. The parsed value is then passed through Swing.scale.
			return Swing.scale(NumberFormat.getInstance().parse(width).doubleValue());
		}
	}

	/**
	 * Holds dynamic gridpanel information for the ongoing init process.
	 *
	 */
	static private class ConstraintInfo {

		/**
		 * Gridpanel container this information belongs to.
		 *
		 */
		public Container container;

		/**
		 * Current row where a child element will be added in the grid.
		 *
		 */
		public int row = 0;

		/**
		 * Current column where a child element will be added in the grid.
		 *
		 */
		public int col = 0;

		/**
		 * keeps total number of columns of this layout including column gaps.
		 * this value is set only when initially instantiateing the gridlayout.
		 * any following change in column count will NOT be detected by the gridlayout mechanism.
		 */
		private int columns = 0;

		/**
		 * Matrix of the cells used in the grid.
		 *
		 */
		public CellMatrix grid;

		/**
		 * Defines height of gap rows after each regular -= non gap -= row in the grid.
		 *
		 */
		public double autoGap = 0;

		/**
		 * Defines number of columns used in each row.
		 *
		 * @param columns number of columns to be set.
		 */
		public void setColumnCount(int columns) {
			this.columns = columns;
			grid = new CellMatrix(columns);
		}

		/**
		 * Returns number of columns set for each row.
		 *
		 * @return number of columns
		 */
		public int getColumnCount() {
			return columns;
		}

		/**
		 * Stores column definitions (alignments, sizes and types).
		 *
		 */
		public List<TableLayoutConstraintsExt> columnDefs = new ArrayList<TableLayoutConstraintsExt>();
	}

	/**
	 * Handles data of all children in a grid.
	 *
	 */
	private static class CellMatrix {

		/**
		 * Stores used cell in each row.
		 *
		 */
		private final List<List<Boolean>> grid = new ArrayList<List<Boolean>>();

		/**
		 * Total number of columns.
		 *
		 */
		private int columnCount = 0;

		/**
		 * Creates new instance of the class by the given number of columns.
		 *
		 * @param columns number of columns in each row.
		 */
		public CellMatrix(int columns) {
			columnCount = columns;
		}

		/**
		 * Marks the cell corresponding to the given row and column as used.
		 *
		 * @param row row number the cell should be added to.
		 * @param col column number the cell should be added to.
		 * @param val use status.
		 */
		public void setValue(int row, int col, boolean val) {
			// Only one row is appended, so row may be at most size().
			if (row >= grid.size()) {
				add();
			}
			List<Boolean> cols = grid.get(row);
			cols.set(col, val);
		}

		/**
		 * Appends an empty row to the end of the grid.
		 *
		 */
		public void add() {
			List<Boolean> cols = new ArrayList<Boolean>();
			for (int i = 0; i < columnCount; i++) {
				cols.add(Boolean.FALSE);
			}
			grid.add(cols);
		}

		/**
		 * Returns number of rows in the grid.
		 *
		 * @return number of rows.
		 */
		public int size() {
			return grid.size();
		}

		/**
		 * Returns the state of the cell corresponding to the given row and column.
		 *
		 * @return <tt>true</tt> if the cell is used by a child element within the grid.
		 */
		public boolean getValue(int row, int col) {
			// Rows not yet added throw, which is why callers compare against size() first.
			List<Boolean> cols = grid.get(row);
			return cols.get(col);
		}
	}

	/**
	 * Simple data input object for TableLayout component.
	 * Supports gapColumns feature.
	 *
	 */
	private static class TableLayoutConstraintsExt extends TableLayoutConstraints {

		/**
		 * Defines a column gap corresponding to this definition.
		 * Gap column is a -- invisible -- column used for indentation and alignment purposes.
		 *
		 */
		public boolean gapColumn = false;

		/**
		 * Defines a row gap corresponding to this definition.
		 * Gap row is a -- invisible -- row used for indentation and alignment purposes.
		 *
		 */
		public boolean rowGap = false;
	}
}
