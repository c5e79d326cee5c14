/*
 * A node in a tree of views that keeps its parent, ordered children, position and size. Structural
 * or size changes mark the view and all its ancestors invalid. validate then lays out this view
 * through its Visual before validating each child. Repaint rectangles are clipped and passed up in
 * parent coordinates, and paint recurses into children in their own coordinate spaces.
 */
package appKit.ui;

import appKit.GraphicsContext;
import appKit.Scene;
import appKit.geometry.Bounds;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class View {

	///parent

	private View parent;

	protected void setParent(View parent) {
		View oldParent = this.parent;
		this.parent = parent;
	}

	public View getParent() {
		return parent;
	}

	/**
	 * Starts at this view itself and walks up the parents. It returns the first instance of type,
	 * or null if no ancestor matches.
	 */
	public <T extends View> T getAncestor(Class<T> type) {
		View view = this;
		while (view != null && !type.isInstance(view)) {
			view = view.getParent();
		}
		return (T) view;
	}


	public Scene getScene() {
		return getAncestor(Scene.class);
	}


	//subViews
	private final List<View> views = new ArrayList<>();

	/**
	 * index must lie between zero and the child count, or ArrayList throws.
	 */
	public void insert(View view, int index) {
		view.setParent(this);
		views.add(index, view);

		invalidate();
	}

	public int add(View view) {
		int index = getSubViewCount();
		insert(view, index);
		return index;
	}

	public View get(int index) {
		return views.get(index);
	}

	public int getSubViewCount() {
		return views.size();
	}


	public int indexOfView(View view) {
		return views.indexOf(view);
	}

	/**
	 * Returns -1 and changes nothing when view is not a child. Otherwise it detaches the first
	 * occurrence and returns its former index.
	 */
	public int removeView(View view) {
		int index = indexOfView(view);
		if (index != -1) {
			views.remove(index).setParent(null);
		}
		return index;
	}


	///size and location
	private int x = 0;
	private int y = 0;


	private int width = 200;
	private int height = 200;

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}


	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}


	public Bounds getBounds() {
		return new Bounds(x,y,getWidth(), getHeight());
	}



	/**
	 * Returns whether the position changed; unlike setSize, moving does not invalidate.
	 */
	public boolean setLocation(int x, int y) {

		int oldX = this.x;
		int oldY = this.y;

		if (oldX == x && oldY == y) {
			return false;
		}

		this.x = x;
		this.y = y;

		return true;
	}


	public boolean setSize(int width, int height) {
		int oldWidth = getWidth();
		int oldHeight = getHeight();

		if (width == oldWidth && height == oldHeight) {
			return false;
		}

		this.width = width;
		this.height = height;

		invalidate();

		return true;
	}



	/// visual

	private Class<? extends Visual> visualClass;

	private Visual visual;

	public void setVisual(Visual visual) {
		this.visual = visual;
		visual.install(this);
		invalidate();
	}

	public Visual getVisual() {
		return visual;
	}

	// visibility

	private boolean visible = true;

	public boolean isVisible() {
		return visible;
	}

	/// layout

	public boolean isValid() {
		return valid;
	}

	private boolean valid = false;

	private boolean inLayout = false;

	/**
	 * Invalidation climbs to the root, so a later validate from the top re-lays out every view on
	 * this chain.
	 */
	public void invalidate() {

		valid = false;

		if (parent != null) {
			parent.invalidate();
		}

		if (isDoubleBufferingEnabled()) {
			doubleBufferImage = null;
		}
	}

	public void validate() {
		if (!valid) {
			  layout();
			  valid = true;
		 }
	}


	/**
	 * inLayout stops a layout that re-enters on the same view. finally clears it even if a layout
	 * throws. Children are validated after the visual has sized and placed them.
	 */
	public void layout() {
		if(inLayout) {
			return;
		}
		inLayout = true;
		try {

			Visual visual = getVisual();
			if (visual != null) {
				visual.layout();
			}

			int count = getSubViewCount();
			for (int i = 0; i < count; i++) {
				View view = views.get(i);
				view.validate();
			}
		} finally {
			inLayout = false;
		}
	}


	/// painting
	private BufferedImage doubleBufferImage;
	private boolean doubleBufferedRepaintRequired = false;


	/**
	 * Clips the rectangle to this view, then shifts it into parent coordinates. For a view at
	 * (10,20) sized 100x50, repaint(-5,40,30,30) gives xMin 0, yMin 40, width 25 and height
	 * 49-40+1=10, so it calls parent.repaint(10,60,25,10).
	 */
	public void repaint(int x, int y, int width, int height) {
		if (parent != null) {
			int yBottom = y + height - 1;
			int xEnd = x + width - 1;
			int yMin = Math.max(y, 0);
			int xMin = Math.max(x, 0);

			int newWidth = Math.min(xEnd, getWidth()-1) - xMin + 1;
			int newHeight = Math.min(yBottom, getHeight()-1) - yMin + 1;
			if (newWidth > 0 && newHeight > 0) {
				parent.repaint(this.x + xMin, this.y + yMin, newWidth, newHeight);
			}
		}

		if (isDoubleBufferingEnabled()) {
			doubleBufferedRepaintRequired = true;
		}
	}

	/**
	 * Always false here, so the double-buffer branches run only in subclasses that override this.
	 */
	public boolean isDoubleBufferingEnabled() {
		return false;
	}

	public void paint(GraphicsContext graphicsContext) {
		int count = getSubViewCount();

		for (int i = 0; i < count; i++) {
			View view = get(i);

			Bounds bounds = view.getBounds();

			// Saving and restoring state keeps one child's translation and clip from leaking into
			// the next sibling.
			graphicsContext.saveState();
			graphicsContext.translate(bounds.x, bounds.y);
			graphicsContext.clipBounds(0, 0, bounds.width, bounds.height);

			view.paint(graphicsContext);

			graphicsContext.restoreState();


		}

	}
}
