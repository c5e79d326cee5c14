/*
 * Builds an INButtonGroup from a ButtonGroup element. The group's type and orientation come from
 * attributes when the group is created. After connection, each child Item element adds one entry,
 * with its name attribute as the key and its text as the label.
 */
package fad.swingXt.fuml.elm;

import fad.lang.Types;
import fad.markup.Mapper;
import fad.markup.Processor;
import fad.swingXt.INButtonGroup;

import java.util.List;

import ixrerix.XML_element;

public class Button_group_node extends Component_node_base {
	public Button_group_node(XML_element node, Mapper map, Processor prc) {
		super(node, map, prc);
	}

	public Object instantiate() {
		/* <ButtonGroup id="speed" type="radio" orient="vertical"> */
		String attr = attr_val("type");
		// Any type other than "toggle" (case-insensitive), including an empty one, gives a radio
		// group.
		INButtonGroup.Types type = INButtonGroup.Types.radio;
		if (attr.equalsIgnoreCase("toggle"))
			type = INButtonGroup.Types.toggle;
		attr = attr_val("orient");
		// The orient string is turned into an int constant by Types.decodeConstant before the
		// group is built.
		int orient = Types.decodeConstant(attr);
		return new INButtonGroup(type, orient);
	}

	public void on_connected(boolean created) {
		/* Item list */
		/* <Item name="1">Slow</Item> */
		/* <Item name="2">Normal</Item> */
		/* <Item name="3">Fast</Item> */

		INButtonGroup g = (INButtonGroup) object();
		List list = nodes("./Item");
		// Items are added in document order, one add call per Item element.
		for (int i = 0; i < list.size(); i++) {
			XML_element item = (XML_element) list.get(i);
			String n = item.attr_val("name");
			String text = item.text();
			g.add(n, text);
		}
	}

	protected boolean use_min_height() {
		return true;
	}

	protected boolean use_min_width() {
		return true;
	}

}
