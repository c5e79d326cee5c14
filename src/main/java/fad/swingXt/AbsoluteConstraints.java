package fad.swingXt;

/**
 * Where a component stands in an {@link AbsoluteLayout}: its position, and its size (-1: the
 * preferred width or height).
 */
public class AbsoluteConstraints {

	public final int x;
	public final int y;
	public final int width;
	public final int height;

	public AbsoluteConstraints(int x, int y) {
		this(x, y, -1, -1);
	}

	public AbsoluteConstraints(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
