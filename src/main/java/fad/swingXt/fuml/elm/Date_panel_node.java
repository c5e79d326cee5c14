package fad.swingXt.fuml.elm;

import fad.markup.Mapper;
import fad.markup.Processor;
import fad.swingXt.DatePanel;

import ixrerix.XML_element;

/**
 * The date field of a view (DatePanel: day, month and year): Managed_ui_document binds it through
 * DateBinding, so a date entered as 12.03.1970 is kept as 1970-03-12.
 */
public class Date_panel_node extends Component_node_base {
	public Date_panel_node(XML_element owner, Mapper mapper, Processor builder) {
		super(owner, mapper, builder);
	}

	@Override
	public Object instantiate() {
		return new DatePanel();
	}
}
