package fad.swingXt.action;

import fad.swingXt.resource.GUIResources;
import fad.util.Assert;
import fad.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import galteza.text.Strings;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX based parser that will create Actions and Action sets described in an XML
 * document.
 */
class INActionParser extends DefaultHandler {

	// XML tag and attribute constants
	private static final String ACTION_SET_ELEMENT = "action-set";
	private static final String ACTION_GROUP_ELEMENT = "action-group";
	private static final String ACTION_ELEMENT = "action";
	private static final String ACTION_LIST_ELEMENT = "action-list";
	private static final String ACTION_TYPE_ELEMENT = "action-type";
	private static final String ACTION_VALUE_ELEMENT = "property";
	private static final String EMPTY_ELEMENT = "empty";

	private static final String ACCEL_ATTRIBUTE = "accel";
	private static final String DESC_ATTRIBUTE = "desc";
	private static final String LARGE_ICON_ATTRIBUTE = "lgicon";
	private static final String ICON_ATTRIBUTE = "icon";
	private static final String SMICON_ATTRIBUTE = "smicon";
	private static final String DOCOMMAND_ATTRIBUTE = "docommand";
	private static final String ID_ATTRIBUTE = "id";
	private static final String IDREF_ATTRIBUTE = "idref";
	private static final String MNEMONIC_ATTRIBUTE = "mnemonic";
	private static final String TYPE_ATTRIBUTE = "type";
	private static final String NAME_ATTRIBUTE = "name";
	private static final String CLASS_ATTRIBUTE = "class";

	/** The Action_mgr that is populated with the parsed entries. */
	private Action_mgr mgr;

	/** Intermediate Stack for keeping track of nested Action lists. */
	private Stack<Swing_action_list> actionListStack;

	/** Intermediate Stack for keeping track of nested Action sets. */
	private Stack<List<Action>> actionsetStack;

	/**
	 * Map of ActionType instances keyed by their names. Encountered action-type
	 * elements get saved here and reused when encountered with type reference
	 * attributes in subsequent action elements.
	 */
	private final Map<String, ActionType> types;

	/**
	 * ActionList that actions get added to, both Action and ActionList elements
	 * encountered are added as elements.
	 */
	private Swing_action_list currActionList;

	/**
	 * The currently active ActionGroup, if any. If the value is non-null, it gets
	 * set as the group of each encountered action.
	 */
	private String currActionGroup;

	/** The id or idref of the currently parsed action or action list. */
	private String currActionId;

	/**
	 * The current ActionSet, if the currently active element is inside an
	 * action-set element. Encountered actions get added to it.
	 */
	private List<Action> currActionSet;

	/**
	 * Type info object for currently active action. This is non-null when a
	 * ActionType object is currently constructed from reading the XML definition.
	 */
	private ActionType currActionType;

	/**
	 * Switch that tracks whether the currently active element is a property
	 * element. Reset to false when the property element ends.
	 */
	private boolean propertyElem = false;

	/** Text collected for the currently active property element. */
	private final StringBuilder propertyText = new StringBuilder();

	/** Single factory object to get SAXParsers from. */
	private static SAXParserFactory parserFactory;

	/** The InputSource to parse. */
	private final InputSource source;

	/**
	 * Creates a new ActionList parser for a given XML input source.
	 * 
	 * @param source The XML source to parse.
	 */
	public INActionParser(InputSource source) {
		this.source = source;

		this.types = new HashMap<>();

		// Add the default type.
		ActionType type = new ActionType("showPage");
		type.setClassName(ShowPageStateAction.class.getName());
		// An action declared with type="showPage" copies its "page" attribute into the action,
		// because createAction reads one attribute per value key of the type.
		type.addValueKey("page");
		// This built-in type exists only until the first parse ends, since endDocument clears the
		// types map and only the constructor adds it.
		this.types.put(type.getTypeName(), type);
	}

	/**
	 * Creates a new SAX parser from a lazily initialized shared factory.
	 */
	private SAXParser getParser() throws SAXException, ParserConfigurationException {
		// The factory is built once and shared by every parser instance. Its features are set
		// before it is stored, so every parser it hands out has external entities disabled.
		if (parserFactory == null) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Resolve no external entities in action definitions
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parserFactory = factory;
		}
		return parserFactory.newSAXParser();
	}

	/**
	 * Parses the source.
	 * 
	 * @param mgr A manager to populate with new Action + ActionList entries.
	 */
	public void parse(Action_mgr mgr) throws SAXException, IOException, ParserConfigurationException {
		// Every handler method uses mgr, so it has to be set before parsing starts.
		this.mgr = mgr;
		getParser().parse(source, this);
	}

	/**
	 * Handles a element. This can either be a declaration, which typically follows
	 * information for what kind of action that is, or a reference to an
	 * already-declared action. Depending on whether we're currently working on a
	 * ActionSet, a new action gets added to that set as well.
	 */
	private void handleAction(Attributes attributes) {

		// idref wins over id. An action already registered under that name is reused, so it is
		// never created or configured twice.
		currActionId = attributes.getValue(IDREF_ATTRIBUTE);

		if (currActionId == null) {
			currActionId = attributes.getValue(ID_ATTRIBUTE);
		}

		Action action = mgr.getAction(currActionId);

		if (action == null) {
			action = createAction(attributes);
		}

		// A reused action is added again to the current set and list, so one action can appear in
		// several places.
		if (currActionSet != null) {
			this.currActionSet.add(action);
		}

		if (currActionList != null) {
			this.currActionList.add(action);
		}

	}

	/**
	 * Handles an action type declaration and adds it to the types map.
	 */
	private void handleActionType(Attributes attributes) {
		// A later action-type with the same name replaces the earlier one, including the built-in
		// "showPage". Its value keys come from the property text handled in characters.
		String value = attributes.getValue(NAME_ATTRIBUTE);
		this.currActionType = new ActionType(value);
		this.currActionType.setClassName(attributes.getValue(CLASS_ATTRIBUTE));
		this.types.put(value, this.currActionType);
	}

	/**
	 * Makes a declaration for a new ActionSet block. This gets called when a start
	 * element encounters a ActionSet declaration and causes all subsequent actions
	 * to get added to this set. The previously active set gets saved to a stack so
	 * that ActionSets can be nested.
	 */
	private void handleActionSet(Attributes attributes) {
		List<Action> list = new ArrayList<>();
		// The enclosing set is saved so that endElement can restore it when this nested set
		// closes.
		if (this.currActionSet != null) {
			this.actionsetStack.push(this.currActionSet);
		}
		// The set is registered when its element opens, before any of its actions are parsed.
		this.mgr.addActionSet(attributes.getValue(ID_ATTRIBUTE), list);
		this.currActionSet = list;
	}

	/**
	 * Helper method to create an Action from an ActionType. The type has to be
	 * specified as an attribute on the parent element. It can either be one of the
	 * pre-defined types, or one that was defined previously inside the current XML
	 * document.
	 * 
	 * @param attributes An attribute list of the element were parsing to fetch the
	 *                   type from and match to existing ones.
	 * @return An action of type specified in the attriute if match to an
	 *         ActionType was found, otherwise default Action type.
	 */
	private Action createAction(Attributes attributes) {
		Action result = null;
		if (attributes != null) {
			Action action = null;
			String value = attributes.getValue(TYPE_ATTRIBUTE);
			try {
				/*
				 * The resulting action has to be constructed and configured from the specified
				 * type.
				 */
				if ((value != null) && value.length() > 0) {
					// An unknown type name or a missing class attribute throws here. The generic
					// catch below then falls back to a default action.
					ActionType type = this.types.get(value);
					// The type's class needs a public no-argument constructor.
					action = (Action) Class.forName(type.getClassName()).newInstance();
					for (String key : type.getValueKeys()) {
						String keyValue = attributes.getValue(key);
						// Only non-empty attributes named by the type's value keys are copied.
						// Swing_action_base takes them as default parameters; any other Action
						// gets them as plain values.
						if ((keyValue != null) && keyValue.length() > 0) {

							if (action instanceof Swing_action_base) {
								((Swing_action_base) action).putDefaultParameter(key, keyValue);
							} else {
								action.putValue(key, keyValue);
							}
						}
					}

					// Inside the menuBar list the typed action is wrapped, so the menu enabling
					// rules apply to it.
					if (menu_bar_action_list)
						action = new Menu_action(action);
				} else {
					action = create_action();
				}
			} catch (ClassNotFoundException e) {
				Assert.debug(e.getLocalizedMessage());
				action = create_action();

			} catch (Exception e) { // instantiation
				Assert.debug(e);
				action = create_action();
			}

			// This runs after wrapping, so values put on a Menu_action with a delegate end up in
			// the delegate.
			configureAction(action, attributes);

			// Every created action is registered, including the one that heads an action-list.
			mgr.addAction(action);

			result = action;
		}
		// This is null only when attributes is null.
		return result;
	}

	/**
	 * Fallback action: a Menu_action inside the menuBar list, a Swing_action everywhere else.
	 */
	private Swing_action_base create_action() {

		if (menu_bar_action_list)
			return new Menu_action();
		else
			return new Swing_action();
	}

	/**
	 * Gets an Icon for the specified path from the GUI resources.
	 * 
	 * @param name File path.
	 * @return The icon for the specified path.
	 */
	private Icon getIcon(String name) {
		return GUIResources.getIcon(name);
	}

	/**
	 * Convenience method to configure an Action from an Attributes object.
	 */
	private void configureAction(Action action, Attributes attributes) {

		action.putValue(Action.NAME, attributes.getValue(NAME_ATTRIBUTE));
		action.putValue(Action.ACTION_COMMAND_KEY, attributes.getValue(ID_ATTRIBUTE));
		// desc fills both the short and the long description.
		action.putValue(Action.SHORT_DESCRIPTION, attributes.getValue(DESC_ATTRIBUTE));
		action.putValue(Action.LONG_DESCRIPTION, attributes.getValue(DESC_ATTRIBUTE));

		final String isNew = attributes.getValue("isNew");
		// Only "yes", in any letter case, marks an action as new. Every other value leaves the key
		// unset.
		if (isNew != null && isNew.equalsIgnoreCase("yes")) {
			action.putValue("isNew", true);
		}

		String value = attributes.getValue(SMICON_ATTRIBUTE);
		if ((value != null) && (!value.trim().equals(""))) {
			action.putValue(Action.SMALL_ICON, getIcon(value));
			action.putValue("iconpath", value);
		}

		// Binds action command keys to the doCommands they represent.

		final String docommand = attributes.getValue(DOCOMMAND_ATTRIBUTE);
		if (docommand != null && docommand.length() > 0 && action instanceof Swing_action) {
			((Swing_action) action).setDoCommand(docommand);
		}

		value = attributes.getValue(ICON_ATTRIBUTE);
		if ((value != null) && (!value.trim().equals(""))) {
			// The icon attribute goes to its own keys, not to SMALL_ICON.
			action.putValue("__Icon__", getIcon(value));
			action.putValue("__IconPath__", value);

		}
		value = attributes.getValue(LARGE_ICON_ATTRIBUTE);
		if ((value != null) && (!value.trim().equals(""))) {
			action.putValue("__LargeIcon__", getIcon(value));
			// This overwrites the "iconpath" set from smicon, so when both attributes are given
			// the large icon's path wins.
			action.putValue("iconpath", value);
		}

		// Only the first character is used, taken as its upper-case char code: "F" and "f" both
		// give 70.
		value = attributes.getValue(MNEMONIC_ATTRIBUTE);
		if ((value != null) && (!value.equals("")))
			action.putValue(Action.MNEMONIC_KEY, new Integer(Character.toUpperCase(value.charAt(0))));

		// The text is parsed by KeyStroke.getKeyStroke(String), e.g. "control S". A string it
		// cannot parse stores null.
		value = attributes.getValue(ACCEL_ATTRIBUTE);

		if ((value != null) && (!value.equals("")))
			action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(value));

		// Groups apply only to Swing_action_base actions; other actions ignore the current group.
		if (currActionGroup != null) {
			if (action instanceof Swing_action_base) {
				((Swing_action_base) action).setGroup(currActionGroup);
			}
		}
	}

	/**
	 * Set when an action-list with id "menuBar" opens. It stays set for every nested list until
	 * that list closes in endElement.
	 */
	boolean menu_bar_action_list = false;

	/**
	 * Parses an action-list element and adds the ActionList to the mgr. An
	 * already registered ActionList referenced by the idref attribute is reused.
	 * <p>
	 * Because these elements can be nested, the new ActionList is pushed on a
	 * stack and becomes the current ActionList until its element ends.
	 */
	private void handleActionList(Attributes attributes) {
		String id = attributes.getValue(ID_ATTRIBUTE);
		currActionId = attributes.getValue(IDREF_ATTRIBUTE);

		if (!menu_bar_action_list) {
			// Once set, a nested list with a different id does not clear it.
			menu_bar_action_list = "menuBar".equalsIgnoreCase(Strings.emptyToNull(id));
		}

		Swing_action_list list = mgr.getActionList(currActionId);
		if (list == null) {
			// The list's own action is built from the list element's attributes. Because the flag
			// is already set above, the menuBar list's own action is a Menu_action as well.
			Action action = this.createAction(attributes);

			if (this.currActionSet != null) {
				this.currActionSet.add(action);
			}
			list = new Swing_action_list(action);
			this.mgr.addActionList(id, list);
		}

		// A nested list becomes an entry of its parent list.
		if (this.currActionList != null) {
			this.currActionList.add(list);
		}

		// Pushed so that endElement can pop it and go back to the parent list.
		this.actionListStack.add(list);
		this.currActionList = list;
	}

	public void startDocument() {
		this.actionListStack = new Stack<>();
		this.actionsetStack = new Stack<>();
		this.currActionId = null;
		this.currActionList = null;
	}

	/**
	 * Method inherited from SAX DocumentHandler. Method acts as a branching points
	 * where incoming elements get passed off to either the action related methodes,
	 * or to ActionList helpers.
	 */
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (ACTION_LIST_ELEMENT.equals(qName)) {
			this.handleActionList(attributes);
		} else if (ACTION_ELEMENT.equals(qName)) {
			this.handleAction(attributes);
		} else if (EMPTY_ELEMENT.equals(qName)) { // insert separator
			if (this.currActionList != null) {
				// A null entry in the list stands for a separator.
				this.currActionList.add(null);
			}
		} else if (ACTION_TYPE_ELEMENT.equals(qName)) {
			this.handleActionType(attributes);
		} else if (ACTION_VALUE_ELEMENT.equals(qName)) {
			this.propertyElem = true;
			this.propertyText.setLength(0);
		} else if (ACTION_SET_ELEMENT.equals(qName)) {
			this.handleActionSet(attributes);
		} else if (ACTION_GROUP_ELEMENT.equals(qName)) {
			this.currActionGroup = attributes.getValue(ID_ATTRIBUTE);
			if (this.currActionGroup == null) {
				// Groups do not nest. Ending any group element clears the current group.
				this.currActionGroup = StringUtil.uniqid("action_group");
			}
		}

	}

	/**
	 * Method used to fetch key values from Action properties. The characters are
	 * collected until the property element ends.
	 */
	public void characters(char[] chars, int start, int length) throws SAXException {
		// Property text counts only inside an action-type. The collected text becomes one value
		// key when the property ends, which createAction later reads as an attribute name.
		if (this.propertyElem && this.currActionType != null) {
			this.propertyText.append(chars, start, length);
		}
	}

	/**
	 * Another SAX DocumentHandler method. Gets called when ending a element. Should
	 * set objects that are children of the element, such as the ActionList, back
	 * to the initial state to prepare for for startElement activity.
	 */
	public void endElement(String uri, String localName, String qName) {
		if (ACTION_LIST_ELEMENT.equals(qName)) {
			try {
				// The closed list is popped first, then its parent on the stack becomes current.
				// When no parent is left, the current list is null.
				this.currActionList = this.actionListStack.pop();
				if ("menuBar".equalsIgnoreCase(this.currActionList.getId())) {
					menu_bar_action_list = false;
				}
				this.currActionList = this.actionListStack.peek();
			} catch (EmptyStackException e) {
				// No parent to current ActionList
				this.currActionList = null;
			}
		} else if (ACTION_ELEMENT.equals(qName)) {
			currActionId = null;

		} else if (ACTION_TYPE_ELEMENT.equals(qName)) {
			this.currActionType = null;
		} else if (ACTION_VALUE_ELEMENT.equals(qName)) {
			String key = this.propertyText.toString().trim();
			if (this.currActionType != null && key.length() > 0) {
				this.currActionType.addValueKey(key);
			}
			this.propertyElem = false;
		} else if (ACTION_SET_ELEMENT.equals(qName)) {
			try {
				// Restores the enclosing set. After the outermost set closes, the current set is
				// null.
				this.currActionSet = this.actionsetStack.pop();
			} catch (EmptyStackException e) {
				this.currActionSet = null;
			}
		} else if (ACTION_GROUP_ELEMENT.equals(qName)) {
			this.currActionGroup = null;
		}
	}

	/**
	 * SAX DocumentHandler method that gets called when parsing the source document
	 * ends. Nulls possible active elements and clears the types.
	 */
	public void endDocument() {
		this.currActionList = null;
		this.currActionSet = null;
		this.currActionId = null;
		// This also drops the built-in "showPage" type.
		this.types.clear();
	}

	/**
	 * Class to hold all necessary information about an ActionType. Because the XML
	 * declaration can have an arbitrary number of parameters, the value names need
	 * to be kept track of in order to know what values to fetch from the
	 * attributes when creating an action.
	 */
	private class ActionType {

		/** Name of the class that determines semantics of this type. */
		private String className;

		/** Name of this type. */
		private final String typeName;

		/** Names of all the properties this type defines. */
		private final List<String> valueKeys;

		public ActionType(String typeName) {
			this.typeName = typeName;
			this.valueKeys = new ArrayList<String>();
		}

		public String getClassName() {
			return className;
		}

		public String getTypeName() {
			return typeName;
		}

		public void setClassName(String className) {
			this.className = className;
		}

		public void addValueKey(String key) {
			this.valueKeys.add(key);
		}

		public List<String> getValueKeys() {
			return this.valueKeys;
		}
	}
}
