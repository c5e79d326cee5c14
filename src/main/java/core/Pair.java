package core;

/**
 * Two values held together; the fields are read directly.
 */
public class Pair<A, B> {

	public final A first;
	public final B second;

	public Pair (final A first, final B second) {
		this.first = first;
		this.second = second;
	}
}
