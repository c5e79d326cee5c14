/*
 * Stacks the visible children top to bottom at full width with equal heights, and gives the last
 * one the leftover pixels. For a height of 200 and three visible children, the heights are 66, 66
 * and 68 at y 0, 66 and 132.
 */
package appKit.ui.visual;

import appKit.ui.View;
import appKit.ui.Visual;

public class FillLayoutVisual extends Visual  {

	@Override
	public void layout() {

		View view = getView();

		int visibleCount = 0;

		int subViewCount = view.getSubViewCount();
		for (int i = 0; i < subViewCount; i++) {
			View subView = view.get(i);
			if(subView.isVisible()) {
				 visibleCount++;
			}
		}




		int width = getWidth();
		int height = getHeight();




		int x=0;
		int y=0;

		int cellHeight = height;
		// This avoids dividing by zero; invisible children keep their previous size and location.
		if (visibleCount == 0) {
			cellHeight = 0;
		}else {
			cellHeight = cellHeight / visibleCount;
		}
		int extraHeight = height - cellHeight * visibleCount;

		int visibleIndex = 0;

		for (int i = 0; i < subViewCount; i++) {
			View subView = view.get(i);
			if(subView.isVisible()) {
				int h = cellHeight;
				if (visibleIndex == visibleCount - 1) {
					h += extraHeight;
				}

				subView.setSize(width, h);
				subView.setLocation(x,y);

				y += h;

				visibleIndex++;

			}

		}
	}
}
