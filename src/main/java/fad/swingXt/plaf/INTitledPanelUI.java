package fad.swingXt.plaf;

import java.awt.Container;

import javax.swing.plaf.PanelUI;

/**
 * Abstract panel UI whose one extra duty is exposing the title bar.
 */
public abstract class INTitledPanelUI extends PanelUI
{

    /**
     * Returns the <code>Container</code> that displays the titlebar
     * 
     * @return the container used to display the titlebar
     */
	public abstract Container getTitleBar();
	
}
