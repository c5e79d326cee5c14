/*
 * Lets a RendererController act as a JTable cell renderer. For each cell it copies the table's
 * selection and normal colours into the controller. It then installs the cell context together
 * with the Swing_table's component adapter and returns the controller's renderer component. Every
 * other RendererController method is forwarded unchanged, so the adapter can stand wherever a
 * controller is expected. One wrapped controller serves every cell this adapter renders, so its
 * state always reflects the most recently rendered cell.
 */
package fad.swingXt.renderer;

import fad.swingXt.Swing_table;
import fad.swingXt.filter.Component_adapter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class TableRendererAdapter implements TableCellRenderer, RendererController
{
	/**
	 * Protected so subclasses and package classes can reach the wrapped controller directly, as
	 * MemoRendererController does to obtain a column's string converter.
	 */
	protected RendererController	controller;
	
	public TableRendererAdapter()
	{
		// Without an argument, the adapter wraps a new LabelRendererController.
		this(null);		
	} // TableRendererAdapter
	
	public TableRendererAdapter(RendererController controller)
	{
		super();
		
		// A null controller is replaced, so the field is never null and the forwarding methods
		// need no checks.
		if (controller == null)
		{
			controller = new LabelRendererController();
		} // if
		
		this.controller = controller;
	} // TableRendererAdapter

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{		
		// The cast requires a Swing_table; passing any other JTable throws ClassCastException.
		Component_adapter controller2 = ((Swing_table) table).getComponentAdapter();
		// The colours are refreshed from the table on every call, so changes to the table's
		// colours reach the next cell that is painted.
		controller.setSelectionBackground(table.getSelectionBackground());
		controller.setSelectionForeground(table.getSelectionForeground());
		controller.setBackground(table.getBackground());
		controller.setForeground(table.getForeground());
		// Tables have no tree state, so isLeaf and expanded are always passed as true; row and
		// column are the view indexes Swing supplies.
		controller.installContext(controller2, table, value, row, column, isSelected, hasFocus, true, true);

		// Unlike the tree adapter, this always returns the visible component and does not consult
		// isVisible.
		return controller.getRendererComponent();
	} // getTableCellRendererComponent

	@Override
	public void doClick(Point point)
	{
		// The remaining methods only forward, so mouse handling on the table reaches the
		// controller through this adapter.
		controller.doClick(point);
	} // doClick

	@Override
	public void doRightClick(Point point)
	{
		controller.doRightClick(point);
	} // doRightClick

	@Override
	public void doRollover(boolean start)
	{
		controller.doRollover(start);
	} // doRollover

	@Override
	public boolean hasRollover(Point point)
	{
		return controller.hasRollover(point);
	} // hasRollover

	@Override
	public Component_adapter getComponentAdapter()
	{
		return controller.getComponentAdapter();
	} // getComponentAdapter

	@Override
	public JComponent getRendererComponent()
	{
		return controller.getRendererComponent();
	} // getRendererComponent
	
	@Override
	public void installContext(Component_adapter componentAdapter, JComponent component, Object value, int row, int col, boolean isSelected, boolean hasFocus, boolean isLeaf, boolean expanded)
	{
		controller.installContext(componentAdapter, component, value, row, col, isSelected, hasFocus, isLeaf, expanded);
	} // installContext

	@Override
	public void setSelectionBackground(Color color)
	{
		controller.setSelectionBackground(color);
	} // setSelectionBackground
	
	@Override
	public void setSelectionForeground(Color color)
	{
		controller.setSelectionForeground(color);
	} // setSelectionForeground

	@Override
	public JComponent getInvisibleRendererComponent()
	{
		return controller.getInvisibleRendererComponent();
	} // getInvisibleRendererComponent

	@Override
	public boolean isVisible()
	{
		return controller.isVisible();
	} // isVisible

	@Override
	public Color getSelectionBackground()
	{
		return controller.getSelectionBackground();
	} // getSelectionBackground

	@Override
	public Color getSelectionForeground()
	{
		return controller.getSelectionForeground();
	} // getSelectionForeground

	@Override
	public void setBackground(Color color)
	{
		controller.setBackground(color);
	} // setBackground

	@Override
	public void setForeground(Color color)
	{
		controller.setForeground(color);
	} // setForeground

	@Override
	public String getTooltipText()
	{
		return controller.getTooltipText();
	} // getTooltipText
	
	@Override
	public void setTooltipText(String text)
	{
		controller.setTooltipText(text);
	} // setTooltipText
} // TableRendererAdapter
