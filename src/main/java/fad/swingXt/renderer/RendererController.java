/*
 * Contract shared by cell controllers and the table and tree adapters that wrap them.
 * installContext hands over the component, value, row, column and state of one cell.
 * getRendererComponent, or getInvisibleRendererComponent when isVisible is false, then supplies
 * what gets painted. Colours, the tooltip, and click, right-click and rollover events reach the
 * controller through the same interface.
 */
package fad.swingXt.renderer;

import fad.swingXt.filter.Component_adapter;

import java.awt.Color;
import java.awt.Point;

import javax.swing.JComponent;

public interface RendererController
{
	public void doClick(Point point);
	
	public void doRightClick(Point point);
	
	public void doRollover(boolean start);
	
	public boolean hasRollover(Point point);
	
	public Component_adapter getComponentAdapter();
	
	public void setSelectionBackground(Color color);
	
	public void setBackground(Color color);
	
	public void setForeground(Color color);
		
	public void setSelectionForeground(Color color);
	
	public Color getSelectionBackground();
	
	public Color getSelectionForeground();
	
	public void setTooltipText(String text);
	
	public String getTooltipText();

	public JComponent getRendererComponent();
	
	public JComponent getInvisibleRendererComponent();
	
	public boolean isVisible();
	
	public void installContext(Component_adapter componentAdapter, JComponent jtable, Object value, int row, int col, boolean isSelected, boolean hasFocus, boolean isLeaf, boolean expanded);	
} // RendererController
