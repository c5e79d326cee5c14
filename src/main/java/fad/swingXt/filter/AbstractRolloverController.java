package fad.swingXt.filter;

import fad.swingXt.renderer.RendererController;

import java.awt.Cursor;
import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

/**
 * The RolloverController listens for rollover, rolloverClick and
 * rolloverRightClick properties. When any of these occur it determines
 * the appropriate context and performs the action.
 */
abstract public class AbstractRolloverController<T extends JComponent> implements PropertyChangeListener {

	private T component;
	private Cursor oldCursor;

	/**
	 * Responding to rollover properties when the click property has 
	 * changed. 
	 * 
	 */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
    	
    	// Events are ignored unless they come from the installed component, so before install and
    	// after release every event is dropped.
    	if ((component == null) ||
        	(component != evt.getSource())) {
        	return;
        }

        Object value = evt.getNewValue();
        // All three properties carry a Point as the new value. A null point skips click dispatch, but
        // the component is still repainted below.
        Point p = (Point) value;
        if ("__rollOver__".equals(evt.getPropertyName()) &&
        	((p == null) || (this.getRendererController(p) == null))) {
        	rollover((Point) evt.getOldValue(), p);
        }
        
    	if (p != null) {
        	RendererController cellRenderer = this.getRendererController(p);
        	if (cellRenderer != null) {
		        if ("__rollOver__".equals(evt.getPropertyName())) {
		        	// The old and new points are both passed so the cursor can be restored when
		        	// the pointer leaves a rollover cell.
		        	rollover(
		        		(Point) evt.getOldValue(),
		        		(Point) evt.getNewValue());
		        } else
		        if ("__rollOverClicked__".equals(evt.getPropertyName())) {
		        	// clicks are only processed while the component is enabled
		        	if ((value != null) && 
		        		(component.isEnabled())) {
		        		cellRenderer.doClick((Point) value);
		        	}
		        } else
		        if ("__rollOverRightClicked__".equals(evt.getPropertyName())) {
		        	if ((value != null) && 
		           		(component.isEnabled())) {
		        		cellRenderer.doRightClick((Point) value);
		        	}
		        }
        	}
        }
        
        // This runs for every event from the component, even when no renderer controller matched
        // the point.
        getComponent().repaint();
    }

    protected T getComponent() { 
    	return component; 
    }
    
    /**
     * This controller needs client properties of type rollOverClicked
     */
    public void install(T c) {
    	// Releasing first detaches this listener from any earlier component, so one controller
    	// never listens to two components.
    	release();
    	this.component = c;
        this.component.addPropertyChangeListener("__rollOverClicked__", this);
        this.component.addPropertyChangeListener("__rollOverRightClicked__", this);
        this.component.addPropertyChangeListener("__rollOver__", this);
    }

    public void release() {
        if (component == null) {
        	return;
        }
        this.component.removePropertyChangeListener("__rollOverClicked__", this);
        this.component.removePropertyChangeListener("__rollOverRightClicked__", this);
        this.component.removePropertyChangeListener("__rollOver__", this);
        this.component = null;
    }
    
    /**
     * Returns null when no renderer is at the point. Callers treat null as no rollover.
     */
    protected abstract RendererController getRendererController(Point p);
    
    /**
     * Null or negative coordinates never count as a rollover.
     */
    protected boolean hasRollover(Point p) {
    	if ((p == null) ||
    		(p.x < 0) || (p.y < 0)) {
    		return false;
    	}
    	RendererController rendererController = this.getRendererController(p);
    	return (rendererController != null) ? rendererController.hasRollover(p) : false;
    }
    
    protected void rollover(Point p, Point q) {
        setRolloverCursor(q);
    }
    
    /**
     * A non-null oldCursor means the hand cursor is showing, and it holds the cursor to restore.
     */
    protected void setRolloverCursor(Point p) {
        // save the original cursor if it hasn't been saved
        if ((oldCursor == null) && 
        	(p != null) && 
        	(hasRollover(p))) {
            oldCursor = getComponent().getCursor();
            // change appearance of component to indicate user action
            getComponent().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        } else 
        if ((oldCursor != null) &&
        	(!hasRollover(p))) {
        	// restore old cursor
        	getComponent().setCursor(oldCursor);
        	// Cleared so the next rollover saves the cursor current at that time.
        	oldCursor = null;
        }
    }
}
