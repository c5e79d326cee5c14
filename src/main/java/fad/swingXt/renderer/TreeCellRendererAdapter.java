/*
 * Lets a RendererController act as a JTree cell renderer. For each node it unwraps a
 * DefaultMutableTreeNode to its user object and takes the selection colours from the look and
 * feel's Tree defaults. It then installs the context with the Swing_tree's component adapter and
 * column 0. It returns the visible or the invisible renderer component, depending on the
 * controller's isVisible. Every other RendererController method is forwarded unchanged to the
 * wrapped controller.
 */
package fad.swingXt.renderer;

import fad.swingXt.Swing_tree;
import fad.swingXt.filter.Component_adapter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

public class TreeCellRendererAdapter implements TreeCellRenderer, RendererController
{
	/**
	 * One controller serves every node of the tree, so its state reflects the node rendered last.
	 */
	protected RendererController	controller;
	
	public TreeCellRendererAdapter(RendererController controller)
	{
		super();
		
		// A null controller is replaced by a label controller, so forwarding never meets null.
		if (controller == null)
		{
			controller = new LabelRendererController();
		} // if
		
		this.controller = controller;
	} // TreeCellRendererAdapter
	
	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean isLeaf, int row, boolean hasFocus)
	{
		JComponent c = null;		
		// The cast requires a Swing_tree; any other JTree throws ClassCastException.
		Component_adapter controller2 = ((Swing_tree) tree).getComponentAdapter();
		// Only DefaultMutableTreeNode is unwrapped; other node types reach the controller as they
		// are, so a String user object arrives as the String, not as its node.
		if (value instanceof DefaultMutableTreeNode)
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			value = node.getUserObject();			
		} // if
		// Only the selection colours are set here; background and foreground keep whatever the
		// controller already holds. UIManager.getColor returns null if the look and feel lacks the
		// key.
		controller.setSelectionBackground(UIManager.getColor("Tree.selectionBackground"));
		controller.setSelectionForeground(UIManager.getColor("Tree.selectionForeground"));		
		// A tree has a single column, so the column index is always 0.
		controller.installContext(controller2, tree, value, row, 0, isSelected, hasFocus, expanded, isLeaf);
		
		// isVisible is asked after installContext, so it can depend on the node just installed; a
		// hidden node gets the invisible component.
		c = controller.isVisible() ? controller.getRendererComponent() : controller.getInvisibleRendererComponent();
		return c;
	} // getTreeCellRendererComponent

	@Override
	public void doClick(Point point)
	{
		// The remaining methods only forward to the wrapped controller.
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
	public Component_adapter getComponentAdapter()
	{
		return controller.getComponentAdapter();
	} // getComponentAdapter

	@Override
	public JComponent getInvisibleRendererComponent()
	{
		return controller.getInvisibleRendererComponent();
	} // getInvisibleRendererComponent

	@Override
	public JComponent getRendererComponent()
	{
		return controller.getRendererComponent();
	} // getRendererComponent
	
	@Override
	public boolean hasRollover(Point point)
	{
		return controller.hasRollover(point);
	} // hasRollover

	@Override
	public void installContext(Component_adapter componentAdapter, JComponent component, Object value, int row, int col, boolean isSelected, boolean hasFocus, boolean isLeaf, boolean expanded)
	{
		controller.installContext(componentAdapter, component, value, row, col, isSelected, hasFocus, isLeaf, expanded);
	} // installContext
	
	@Override
	public boolean isVisible()
	{
		return controller.isVisible();
	} // isVisible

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
} // TreeCellRendererAdapter
