/*
 * Split pane that finds its divider by scanning its own children for the first
 * BasicSplitPaneDivider.
 */
package fad.swingXt.widget;

import fad.swingXt.INSplitPane;

import java.awt.Component;

import javax.swing.plaf.basic.BasicSplitPaneDivider;

public class ISplitPane extends INSplitPane {
	
	boolean   isPainted = false;
	boolean   hasProportionalLocation = false;
	double    proportionalLocation;
	int       location;

	@Override
	public BasicSplitPaneDivider getDivider() {
		Component comp[] = getComponents();
		int ncomp = getComponentCount();
		for (int i=0; i<ncomp; i++ ){
			if (comp[i] instanceof BasicSplitPaneDivider)
				return (BasicSplitPaneDivider)comp[i];
		}
		// Reached when no child is a BasicSplitPaneDivider.
		return null;
	}

}
