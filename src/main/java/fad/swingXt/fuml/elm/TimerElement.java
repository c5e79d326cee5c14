/*
 * Creates an INTimer from the emplace_started and stop attributes, both parsed as integers and 0
 * when absent. An Action child is connected as the timer's expire action.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Connector;
import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Processor;
import fad.swingXt.INTimer;
import fad.swingXt.action.Swing_action;
import fad.swingXt.fuml.Grammar;

import ixrerix.XML_element;

public class TimerElement extends Component_node_base {

	public TimerElement(XML_element node, Mapper mapper, Processor processor) { super(node, mapper, processor); }

	@Override public Object instantiate() {
		final Integer _delay;
		// A non-numeric value makes Integer.parseInt throw NumberFormatException while the timer
		// is being created.
		if(attr_val("emplace_started").isEmpty())
			_delay = 0;
		else
			_delay = Integer.parseInt(attr_val("emplace_started"));
		final Integer _stop;
		if(attr_val("stop").isEmpty()) _stop = 0;
		else _stop = Integer.parseInt(attr_val("stop"));
		return new INTimer(_delay, _stop);
	}
	@Override public void init() {
		super.init();
		register_connector(Grammar.Action.tagname(), actionConnector);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" }) protected static final Connector actionConnector = new Connector() {

		@Override public void connect(Node elem, Node child) {
			final Swing_action action = (Swing_action) child.object();
			((INTimer) elem.object()).setExpireAction(action);

		}
	};
}
