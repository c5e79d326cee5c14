/*
 * Placeholder Node for child elements the Processor cannot map; it has no mapper.
 */
package fad.markup;

import ixrerix.XML_element;

public class NoElement extends Node_base {
	public NoElement(XML_element node, Processor processor) {
		super(node, null, processor);
	}

	@Override
	public void init() {}
}
