/*
 * Builds a Swing_combobox from a markup element and refreshes it each time the node is connected.
 * on_connected resets the widget and applies the editable flag. emplace_model then either fills a
 * mutable model from Item/Action children or adapts the enclosing table's data model. After that
 * it registers the listener, prototype, autocomplete, initial selection and binding, in that
 * order. The items map is shared with ItemRenderer and turns stored item values into display text.
 * actionPerformed runs a selected Action once the event queue is ready, and init registers the
 * per-attribute connectors.
 */
package fad.swingXt.fuml.elm;

import fad.lang.Types;
import fad.markup.Attr_connector;
import fad.markup.Connector;
import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Processor;
import fad.swingXt.Swing_combobox;
import fad.swingXt.Swing_titled_separator;
import fad.swingXt.action.Swing_action;
import fad.swingXt.autocomplete.Swing_combobox_autocomplete;
import fad.swingXt.binding.data.Data_model;
import fad.swingXt.binding.data.Data_model_to_list_model_adapter;
import fad.swingXt.binding.data.Meta_data;
import fad.swingXt.filter.Sorter;
import fad.swingXt.fuml.Grammar;
import fad.swingXt.highlighter.Highlighter;
import fad.swingXt.renderer.AbstractRendererController;
import fad.swingXt.renderer.ComboBoxRendererAdapter;
import fad.swingXt.renderer.LabelRendererController;
import fad.util.Assert;
import fad.util.SystemUtil;

import fusion.lang.Objects;
import fusion.lang.Strings;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.MutableComboBoxModel;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import galteza.core.Identifiable;

import ixrerix.XML_element;
import ixrerix.XML_node;

public class Combobox_node extends Component_node_base implements ActionListener {


	/**
	 * Maps each stored model value (the name attribute, or the text when there is no name) to its
	 * display text. It is filled only for non-editable combos, cleared on each static refill, and
	 * read by ItemRenderer.
	 */
	private final HashMap<String, String> items = new HashMap<>();



	public Combobox_node(XML_element node, Mapper mapper, Processor processor) {
		super(node, mapper, processor);
	}



	public Object instantiate() {
		// Starts with NULL_MODEL; emplace_model replaces it during on_connected, so the widget
		// holds no usable model before connection.
		return new Swing_combobox<Object>(Swing_combobox.NULL_MODEL);
	}



	private void emplace_model(Swing_combobox combobox) {
		// The model is either reset, using bound content or this node's current items,
		// or filled, using this node's current items.
		List item_nodes = nodes("./*[local-name()='Item' or local-name()='Action']");
		// Any Item or Action child switches to a static list; with none, the model comes from the
		// surrounding table's data model.
		if (!item_nodes.isEmpty()) {
			// Static or Action
			prepare_mutable_model(combobox);
			items.clear();
			// Clearing the map and the model together keeps them in step. Without it, is_duplicate
			// would find the previous items on reconnect and skip re-adding them.
			combobox.removeAllItems();

			// ItemRenderer is installed only when the list is neither editable nor autocompleted.
			// In that case the model holds item values that must be mapped back to text, while
			// editable combos store the text itself.
			if (!combobox.isEditable() && !Types.bool(attr_val("autocomplete"))) {
				combobox.setRenderer(new ItemRenderer());
			}

			for (XML_node item_node : (List<XML_node>) item_nodes) {
				process_xml_item(combobox, (XML_element) item_node);
			}
		} else {
			// Dynamic
			apply_dynamic_data_model(combobox);
		}
	}



	private void prepare_mutable_model(Swing_combobox cb) {
		cb.force_reset();
		// A fresh DefaultComboBoxModel is needed because the later addItem/removeAllItems calls
		// require a mutable model.
		if (cb.getWrappedModel() == Swing_combobox.NULL_MODEL || !(cb.getWrappedModel() instanceof MutableComboBoxModel)) {
			cb.setModel(new DefaultComboBoxModel<Object>());
		}

		// Clears any selection carried over from the previous model, so nothing is preselected
		// until setSelectedItem runs.
		cb.setSelectedIndex(-1);
		cb.revalidate();
		cb.repaint();
	}



	private void apply_dynamic_data_model(Swing_combobox cb) {
		// try to bind & reset
		cb.force_reset();

		// check Column / MetaData
		Meta_data meta_info = null;

		AbstractRendererController controller = null;

		// Only the first child element of the ColumnMetaData node is tried as a renderer
		// controller. The ColumnMetaData node itself must produce a Meta_data, otherwise the cast
		// below fails.
		XML_element meta_data_node = (XML_element) node(Grammar.ColumnMetaData.tagname());
		if (meta_data_node != null) {
			if (meta_data_node.element_iterator().hasNext()) {
				XML_element provider_node = meta_data_node.element_iterator().next();
				Node provider = processor().node(provider_node);
				Object impl = provider.object();
				if (impl instanceof AbstractRendererController) {
					controller = (AbstractRendererController) impl;
				}
			}

			meta_info = (Meta_data) processor().node(meta_data_node).object();
		}

		// Without an enclosing table data model, the combobox keeps whatever model it had after
		// force_reset.
		if (Table_node.data_model_for(this).isPresent()) {
			Data_model model = Table_node.data_model_for(this).get();
			if (meta_info != null) {
				model.addField(meta_info);
			} else {
				// soft error - we will try to fetch data without field info
				Assert.debug("WARN: missing Column / MetaData");
			}
			cb.setModel(new Data_model_to_list_model_adapter(model));
		}

		// An explicit controller from the metadata wins. Otherwise a LabelRendererController is
		// set only when modal selection is off.
		if (controller != null) {
			cb.setRendererController(controller);
		} else if (!cb.isModalSelectionEnabled()) {
			cb.setRendererController(new LabelRendererController());
		}

		cb.setSelectedIndex(-1);
	}



	private void process_xml_item(Swing_combobox combobox, XML_element item) {
		String nodename = item.getLocalName();

		// The type value "seperator" is matched case-insensitively as written. The trimmed text
		// becomes the separator's title.
		if ("seperator".equalsIgnoreCase(Strings.nullToEmpty(item.attr_val("type")))) {
			combobox.addItem(new Swing_titled_separator(Strings.nullToEmpty(item.text()).trim()));
		} else if (is_action_node(nodename)) {
			// The Action object is resolved from the element through ui_document and added to the
			// model itself, so ItemRenderer shows its NAME value.
			combobox.addItem((Action) ui_document().getObject(item));
		} else {
			add_standard_item(combobox, item);
		}
	}



	private boolean is_action_node(String nodename) {
		return Strings.isEmpty(nodename) ? false : (nodename.equalsIgnoreCase(Grammar.Action.tagname()) || nodename.equalsIgnoreCase(Grammar.CompoundAction.tagname()));
	}



	private void add_standard_item(Swing_combobox cb, XML_element item) {
		String cb_item_name = item.text();
		// A present name attribute becomes the stored value even if it is empty. Example: Item
		// name="de" with text "German" stores "de" and maps "de" to "German". The same element in
		// an editable combo stores "German".
		String item_value = item.attribute("name") != null ? item.attr_val("name") : cb_item_name;
		if (is_duplicate(cb, item_value, cb_item_name)) {
			return;
		}

		if (cb.isEditable()) {
			cb.addItem(cb_item_name);
		} else {
			items.put(item_value, cb_item_name);
			cb.addItem(item_value);
		}
	}



	private boolean is_duplicate(Swing_combobox cb, String item_value, String cb_item_name) {
		for (int i = 0; i < cb.getItemCount(); i++) {
			Object item = cb.getItemAt(i);

			// Compares by the same key that add_standard_item would store: the text when editable,
			// the value otherwise.
			if (cb.isEditable() ? cb_item_name.equals(item) : item_value.equals(item)) {
				return true;
			}
		}

		return false;
	}



	/**
	 * Returns the first child element's object when it is an AbstractRendererController, and null
	 * for a null node, a node with no children, or any other object type.
	 */
	private AbstractRendererController extract_renderer_controller(XML_element renderer_node) {
		if (renderer_node != null) {
			if (renderer_node.element_iterator().hasNext()) {
				XML_element controller_node = renderer_node.element_iterator().next();
				Node controller = processor().node(controller_node);
				Object impl = controller.object();
				if (impl instanceof AbstractRendererController) {
					return (AbstractRendererController) impl;
				}
			}
		}
		return null;
	}



	/**
	 * Holds the most recently selected Action. It is cleared before each add, so it never holds
	 * more than one entry.
	 */
	private final Set<Action> actions = new HashSet<>();

	
	public void actionPerformed(ActionEvent event) {
		// Events fired while the node is still constructing, such as those caused by filling the
		// model, are ignored.
		if (isConstructing()) {
			return;
		}

		// Only events with a non-zero modifier mask reach the action; any event whose modifiers
		// are 0 is dropped.
		if (event.getModifiers() == 0) {
			return;
		}
		
		Object value = ((JComboBox) event.getSource()).getSelectedItem();

		if (value instanceof Action) {
			Action action = (Action) value;
			actions.clear();
			actions.add(action);

			// The Action runs later, once the event queue is ready, and receives the original
			// combobox event.
			SystemUtil.wait_and_invoke_if_event_queue_ready(new SystemUtil.EventQueueReady() {
				@Override
				public void eventQReady() {
					Action action = (Action) value;
					action.actionPerformed(event);
				}
			});
		}
	}



	@Override
	public void on_connected(boolean created) {
		super.on_connected(created);

		Swing_combobox cb = (Swing_combobox) object();
		// Unbinding and removing autocomplete first means the model rebuild below starts from a
		// plain widget on every reconnect.
		cb.unbind();

		Swing_combobox_autocomplete.undecorate(cb);

		// The editable flag must be set before emplace_model, which branches on isEditable for the
		// renderer, the stored value and the duplicate check.
		cb.setEditable(Types.bool(attr_val("editable")));
		emplace_model(cb);

		// Removes any listener whose class is this class or one of its superclasses, so earlier
		// Combobox_node listeners are not left behind on reconnect.
		for (ActionListener l : cb.getActionListeners()) {
			if (l.getClass().isAssignableFrom(getClass())) {
				cb.removeActionListener(l);
			}
		}
		cb.addActionListener(this);

		String prototype = attr_val("prototype");
		if (prototype != null && prototype.length() > 0) {
			cb.setPrototypeDisplayValue(prototype);
		}

		// Autocomplete is applied only after the model is filled, because emplace_model skips
		// ItemRenderer when autocomplete is on.
		if (Types.bool(attr_val("autocomplete"))) {
			Swing_combobox_autocomplete.decorate(cb);
		}
		
		setSelectedItem(cb);

		cb.setFilters(null);
		// Filters are cleared before the data model is loaded and bound.
		cb.loadDataModelAndBind();
	}



	/**
	 * Selects the first item whose id equals the selected attribute; later matches are skipped
	 * because the current selection already carries that id. Every item is cast to Identifiable,
	 * so this relies on all model entries implementing it.
	 */
	private void setSelectedItem(Swing_combobox cb) {
		String selectedAttr = attr_val("selected");
		if (!selectedAttr.isEmpty()) {
			int count = cb.getItemCount();
			for (int i=0; i<count; i++) {
				Identifiable item = (Identifiable) cb.getItemAt(i);
				if (item.getId().equals(selectedAttr)) {
					if (cb.getSelectedItem() == null || !item.getId().equals(((Identifiable) cb.getSelectedItem()).getId())) {
						cb.setSelectedItem(item);
					}
				}
			}
		}
	}



	/**
	 * Adds combobox-specific connectors on top of those registered by the base init, which must
	 * run first.
	 */
	public void init() {
		super.init();

		register_connector("editable", editableConnector);
		register_connector("modalSelection", modalSelectionConnector);
		register_connector("emptyText", emptyTextConnector);
		register_connector("command", commandConnector);
		register_connector("arrow", arrowConnector);
		register_connector("rows", rowsConnector);
		register_connector("sorting", sortingConnector);
		register_connector(Grammar.XPathHighlighter.tagname(), highlighterConnector);
	}



	@Override
	protected boolean use_min_height() {
		return true;
	}



	public static final Attr_connector modalSelectionConnector = new Attr_connector() {
		@Override
		public void connect(Node derivate, String name, String value) {
			Swing_combobox cb = (Swing_combobox) derivate.object();
			cb.setModalSelectionEnabled(Types.bool(value));
		}
	};

	public static final Attr_connector commandConnector = new Attr_connector() {
		public void connect(Node derivate, String name, String value) {
			Swing_combobox widget = (Swing_combobox) derivate.object();
			Swing_action action = new Swing_action();
			action.setActionCommand(value);
			widget.setShowSelectionAction(action);
		}
	};

	public static final Attr_connector arrowConnector = new Attr_connector() {
		@Override
		public void connect(Node derivate, String name, String value) {
			Swing_combobox cb = (Swing_combobox) derivate.object();
			cb.setArrowButtonVisibleEnabled(Types.bool(value));
		}
	};

	public static final Attr_connector rowsConnector = new Attr_connector() {
		@Override
		public void connect(Node derivate, String name, String value) {
			Swing_combobox cb = (Swing_combobox) derivate.object();
			cb.setMaximumRowCount(Types.decodeInt(value));
		}
	};

	public static final Attr_connector emptyTextConnector = new Attr_connector() {
		@Override
		public void connect(Node derivate, String name, String value) {
			Swing_combobox cb = (Swing_combobox) derivate.object();
			cb.setEmptyString(value);
		}
	};

	/**
	 * setEditable is called only when the value actually changes.
	 */
	public static final Attr_connector editableConnector = (derivate, name, value) -> {
		Swing_combobox cb = (Swing_combobox) derivate.object();
		boolean editable = Types.bool(value);
		if (cb.isEditable() != editable) {
			cb.setEditable(editable);
		}
	};

	public static final Connector highlighterConnector = (derivate,association) -> {
		Swing_combobox cb = (Swing_combobox) derivate.object();
		Highlighter highlighter = (Highlighter) association.object();
		cb.getHighlighters().addHighlighter(highlighter);
	};

	/**
	 * An empty or missing value gives Sorter type 0; any other value is decoded with
	 * Types.decodeConstant.
	 */
	public static final Attr_connector sortingConnector = (derivate, name, value) -> {
		int type = 0;
		if (!Strings.isEmpty(value)) {
			type = Types.decodeConstant(value);
		}
		Swing_combobox cb = (Swing_combobox) derivate.object();
		cb.setSorter(new Sorter(type));
	};



	// =========================================================================================================================
	// ITEM RENDERER
	// =========================================================================================================================



	class ItemRenderer extends BasicComboBoxRenderer {

		/**
		 * JComponent values such as titled separators are returned as their own renderer. Other
		 * values take their text from the items map, or from NAME for an Action, with null
		 * replaced by an empty string. Example: value "de" renders "German", and a value missing
		 * from the map renders "".
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			if (value instanceof JComponent) {
				return (JComponent) value;
			}

			String value_str = Combobox_node.this.items.get(Strings.nullToEmpty(value));
			if (value instanceof Action) {
				Action action = (Action) value;
				value_str = (String) action.getValue(Action.NAME);
			}

			Component c = super.getListCellRendererComponent(list, Strings.nullToEmpty(value_str), index, isSelected, cellHasFocus);
			// The owning combobox, taken from object(), is passed so the adapter can adjust the
			// cell for the Windows look and feel.
			ComboBoxRendererAdapter.makeCompatibleForWindowsLAF(Objects.cast(object()), c, list, Strings.nullToEmpty(value_str), index, isSelected, cellHasFocus);

			return c;
		}
	}

}
