/*
 * Button element that creates a plain JButton and keeps the Button_node connectors unchanged,
 * since init only calls super.init.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Mapper;
import fad.markup.Processor;

import javax.swing.JButton;

import ixrerix.XML_element;

public class PrintButtonElement extends Button_node {
	public PrintButtonElement(XML_element owner, Mapper mapper, Processor builder) {
		super(owner, mapper, builder);
	}
	@Override
	public Object instantiate() {
		return new JButton();
	}
	@Override
	public void init() {
		super.init();
	}
}
