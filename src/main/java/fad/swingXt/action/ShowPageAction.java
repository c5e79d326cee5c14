/*
 * A ShowPageStateAction that adds no behavior of its own.
 */
package fad.swingXt.action;

public class ShowPageAction extends ShowPageStateAction
{
	private static final long serialVersionUID = 1L;

}
