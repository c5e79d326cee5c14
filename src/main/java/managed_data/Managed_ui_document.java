/*
 * Wraps a model document as a user interface: the model is transformed through the template's XSL
 * chain into UI markup, and the markup processor turns that markup into Swing objects bound to
 * model paths. Before each of its own transformations, the document passes the dialog name and
 * wizard level to the model, transforms the model, and rebuilds its edit actions. Afterwards it
 * drops the cached Swing object and copies the wizard's currentLevel into a separate holder tree.
 * The last known wizard level is carried from one transformation to the next. Completeness is
 * judged from complete and enabled attributes in the model and from Level elements in the UI
 * output. The static block registers, once per class load, which binding class serves each Swing
 * component class.
 */
package managed_data;

import core.Default_event_bus;
import core.Event_bus;

import fad.app.IApplicationWindow;
import fad.app.error.Error_support;
import fad.app.impl.Application;
import fad.app.impl.dialog.Message;
import fad.app.impl.dialog.Message_dialog;
import fad.lang.Types;
import fad.markup.Node;
import fad.markup.Processor;
import fad.swingXt.DatePanel;
import fad.swingXt.IDAYesNoPanel;
import fad.swingXt.INButtonGroup;
import fad.swingXt.INDirectoryChooserPane;
import fad.swingXt.INSwitch;
import fad.swingXt.Swing;
import fad.swingXt.Swing_date_picker;
import fad.swingXt.Swing_filter_field;
import fad.swingXt.Swing_formatted_text_field;
import fad.swingXt.Swing_hyperlink;
import fad.swingXt.Swing_money_field;
import fad.swingXt.Swing_numberfield;
import fad.swingXt.Swing_panel;
import fad.swingXt.Swing_radio_group;
import fad.swingXt.Swing_table;
import fad.swingXt.Swing_web_editor_pane;
import fad.swingXt.action.Action_mgr;
import fad.swingXt.action.Swing_action;
import fad.swingXt.action.Swing_action_list;
import fad.swingXt.binding.BindingFactory;
import fad.swingXt.binding.Editor_binding;
import fad.swingXt.binding.xml.AbstractButtonBinding;
import fad.swingXt.binding.xml.BooleanBinding;
import fad.swingXt.binding.xml.ButtonGroupBinding;
import fad.swingXt.binding.xml.Combobox_binding;
import fad.swingXt.binding.xml.DateBinding;
import fad.swingXt.binding.xml.DirectoryChooserBinding;
import fad.swingXt.binding.xml.FileBinding;
import fad.swingXt.binding.xml.FilterFieldBinding;
import fad.swingXt.binding.xml.FormattedTextBinding;
import fad.swingXt.binding.xml.LabelBinding;
import fad.swingXt.binding.xml.Legacy_text_binding;
import fad.swingXt.binding.xml.ListBinding;
import fad.swingXt.binding.xml.MoneyBinding;
import fad.swingXt.binding.xml.NumberBinding;
import fad.swingXt.binding.xml.RadioBinding;
import fad.swingXt.binding.xml.RelationFieldBinding;
import fad.swingXt.binding.xml.Table_binding;
import fad.swingXt.binding.xml.YesNoBinding;
import fad.swingXt.event.Default_message_event_bus;
import fad.swingXt.event.MessageSource;
import fad.swingXt.event.Message_event_bus;
import fad.swingXt.event.Message_event_listener;
import fad.swingXt.fuml.elm.ModalTextAreaElement;
import fad.swingXt.node.Managed_document_ui_node;
import fad.swingXt.node.NodeManager;
import fad.util.Assert;
import fad.util.LogUtils;
import fad.util.Stopwatch;
import fad.util.SystemUtil;
import fad.xml.dom.OutputResolver;
import fad.xml.dom.Stylesheet;
import fad.xml.dom.XSL_uri_resolver;

import fusion.lang.Strings;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JToggleButton;
import javax.swing.text.JTextComponent;

import net.evvemex.ida.gui.Managed_app_view;
import net.evvemex.ida.gui.Managed_wizard_pane;
import net.evvemex.ida.gui.Relation_field;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.Xml;
import ixrerix.XmlDocument;

public class Managed_ui_document extends Abstract_document
		implements MnUiContext, MessageSource, Message_event_bus {
	
	/**
	 * Parameter key for the requested wizard page; on_pre_transform fills it with the last known
	 * level when a transformation arrives without it.
	 */
	public static final String LEVEL_PARAM_KEY = "wizard_level";
	public static final Object BINDING_PARAM_KEY = "__binding_param_key__";
	/**
	 * Separate tree that set_value writes into and that initialize_current_level fills with the
	 * Wizard's currentLevel; its root is handed to xml_root_element in the constructor.
	 */
	private final XmlDocument currentLevelHolder = Xml.create("r", Xml.DocumentType.JAXP_TREE);

	/**
	 * Read by each Managed_processor only in its constructor, so classes added later do not reach
	 * processors that already exist.
	 */
	public static final Set<Class<?>> markupGrammar = new HashSet<>();
	private final MnMarkup markup = new MnMarkup();
	
	public static final String DATA_CACHE_KEY = "ida_data_cache";

	/**
	 * Every MessageSource and Message_event_bus method of this class delegates to this handler.
	 */
	private final Default_message_event_bus msh = new Default_message_event_bus(this);
	private final Map<String, String> session = new HashMap<>();
	
	/**
	 * Both buses are registered with the default context in the constructor and unregistered in
	 * dispose, so each instance must be disposed to detach them.
	 */
	private final Event_bus<Persistent_store_event_listener> persistent_store_event_bus = new Default_event_bus<Persistent_store_event_listener>();
	private final Event_bus<Managed_document_event_handler> managed_document_event_bus = new Default_event_bus<Managed_document_event_handler>();
	
	/**
	 * Stack of UI contexts with the newest at the front; getObject resets it to hold only this
	 * document after building the Swing tree.
	 */
	private final LinkedList<MnUiContext> uiContext = new LinkedList<MnUiContext>();
	private Managed_ui_document parent = null;
	
	private final Managed_document model_document;
	
	public static final String REPAINT_SUPPORT_KEY = "__repaintSupport__";
	private String templateId = "dialog";

	private Managed_ui_swing_filtering swing_filtering;
	
	/**
	 * Registers both event buses with the default context and its default persistent store;
	 * dispose reverses these registrations.
	 */
	protected Managed_ui_document(final Managed_document model_document) {
		uiContext.push(this);
		// Makes the holder's root the initial root element before the model reference is assigned.
		xml_root_element(currentLevelHolder.getRootElement()); 
		
		this.model_document = model_document;
		
		Managed_context context = Managed_context.getDefaultContext();
		context.register(managed_document_event_bus);
		context.getDefaultPersistentStore().register(persistent_store_event_bus);
	}

	/**
	 * Created on first call and reused afterwards.
	 */
	public Managed_ui_swing_filtering swing_filtering() {
		return swing_filtering == null ? swing_filtering = 
			new Managed_ui_swing_filtering() : swing_filtering;
	}

	/**
	 * Builds the action list indexed as "edit-action". Help and calculator are always added. Close
	 * is added unless the model uses the preferences configuration. Discard and delete are added
	 * only for store-enabled entities that are neither "Preferences" nor fixtures.
	 * on_pre_transform calls this after clearing the action map.
	 */
	protected Swing_action_list emplace_edit_actions() {
		Swing_action_list edit_action_list = new Swing_action_list();
		{
			edit_action_list.setId("edit-action");
			edit_action_list.setActionCommand("edit-action"); // Indiziere unter "edit-action"
			model_document().configuration().entity_base_name();
			Swing_action helpAction = new Swing_action();
			helpAction.setActionCommand("cmd_show_as_overlay");
			helpAction.setName("Hilfe");
			helpAction.putParameter("config", "evvemex/ima/help/1.1/config.xml");
			// Dialog name is the configuration text with slashes replaced by underscores, plus "_"
			// and the template id; for example, "a/b" with template "dialog" gives "a_b_dialog".
			helpAction.putParameter("dialog_name",
				model_document.configuration().toString().replaceAll("/", "_") + "_" + this.templateId);
			helpAction.putParameter("fullscreen", "yes");
			helpAction.setIcon(null);
			helpAction.setFace(null);
			edit_action_list.add(helpAction);
	
			if (!model_document().getConfig().
					equals("evvemex/ima/preferences/1.1/config.xml")) {
				Swing_action closeAction = new Swing_action();
				closeAction.setActionCommand("cmd_close");
				closeAction.setName("Schließen");
				closeAction.setIcon(null);
				closeAction.setFace(null);
				edit_action_list.add(closeAction);
			}
	
			Swing_action calcAction = new Swing_action("Rechenhelfer");
			calcAction.setActionCommand("cmd_open_calculator");
			edit_action_list.add(calcAction);
	
			if (model_document().configuration().isStoreEnabled() && 
				!"Preferences".equals(model_document().configuration().entity_base_name()) && 
				!model_document().id().is_fixture()) {
				// Nur für persistierbare Entitäten, nicht für Preferences und Fixtures.
				Swing_action cancelAction = new Swing_action();
				cancelAction.setActionCommand("cmd_discard");
				cancelAction.setName("Eingaben verwerfen");
				edit_action_list.add(cancelAction);
				Swing_action deleteAction = new Swing_action();
				deleteAction.setActionCommand("cmd_delete");
				// Caption is the entity caption followed by a space and the fixed word; the id
				// parameter carries the model's absolute id for the delete command.
				deleteAction.setName(model_document().entity_caption().concat(" ".concat("löschen")));
				deleteAction.putParameter("id", model_document().id().absolute_id());
				edit_action_list.add(deleteAction);
		}
		
	}

	return edit_action_list;
}


/**
 * Writes straight into the model; no UI transformation is triggered here.
 */
public void set_model_value(String path, String value) {
	model_document().set_value(path, value);
}

	/**
	 * should_transform only decides whether a UI transformation with trigger "submit_value" is
	 * queued through Managed_app_view; the task number is stored as property "task_num" before
	 * transform runs.
	 */
	public void submit_model_value(String path, String value, boolean should_transform) {
	model_document().submit_value(path, value, false);
			Map<Object, Object> map = new HashMap<Object, Object>();
			map.put("trigger", "submit_value");
			if (should_transform)
				Managed_app_view.submit( this, a_task_num -> {
					putProperty("task_num", a_task_num);
					transform(map);
				});
	}

	public Swing_action_list history_action_list() {
		return null; 
	}

	/**
	 * The template id is assigned after the base constructor has run. setParent then links this
	 * document's model as a child of the parent's model.
	 */
	public Managed_ui_document(final String template_id, Managed_ui_document a_parent, Managed_document managed_document) {

		this(managed_document);
		this.templateId = template_id;
		this.setParent(a_parent);
	}

	@Deprecated
	public XmlDocument current_level_holder_document() {
		return currentLevelHolder;
	}

	@Override
	protected Managed_transformation_chain create_default_transformation_chain() {
		// Without a model document, the chain carries no stylesheet; otherwise it uses the
		// configuration's template for the current template id.
		Managed_transformation_chain chain = new Managed_transformation_chain(this);

		Managed_document model_document = model_document();
		if (model_document != null)
			chain.addXslStylesheetToTransformationChain(model_document.configuration().getTemplate(getTemplateId()));

		return chain;
	}
	

	public Event_bus<Persistent_store_event_listener> persistent_store_event_bus() {
		return persistent_store_event_bus;
	}

	
	public Event_bus<Managed_document_event_handler> managed_document_event_bus() {
		return managed_document_event_bus;
	}
 
	@Override
	public boolean xml_root_element(XML_element xml_root_element) {
		// When the new root is accepted and is not the holder's own root, the holder root is
		// renamed to the same local name. This keeps paths built from the UI tree by
		// initialize_current_level starting with a matching root name.
		boolean i_result = super.xml_root_element(xml_root_element);
		if (i_result) 
			if (!xml_root_element.isSame(currentLevelHolder.getRootElement()))
				currentLevelHolder.getRootElement()
					.local_name(xml_root_element().getLocalName());
		return i_result;
	}	

	public String title() {
		// Falls back to the model description when the template has no title or an empty one.
		String i_title = Strings.nullToEmpty(model_document().configuration().title_for_template(getTemplateId()));
		return i_title.isEmpty() ? model_document().description() : i_title;
	}

	
	public Processor markup_processor() {
		return markup;
	}
	
	
	@Override
	public Optional<XML_node> set_value(String path, String value) {
		// Writes into the holder tree, not the transformed output; setting the transform flag
		// makes transformation_required report true on the next query.
		Optional<XML_node> result = set_value(current_level_holder_document(), path, value);
		transform_flag(true);
		return result;
	}

	private final LinkedHashMap<String, Action> actions = new LinkedHashMap<String, Action>();
	/**
	 * Actions are keyed by action command, and a Swing_action_list by its id. If a list with the
	 * same id is already stored, members it lacks are merged in and its selected_action_enabled is
	 * cleared; the new list itself is then not stored, because the key exists. Actions without a
	 * key are ignored. Actions whose key is already known to Action_mgr are ignored as well.
	 */
	public void addAction(Action a_action) {
		String i_actionName = (String) a_action.getValue(Action.ACTION_COMMAND_KEY);
		if (a_action instanceof Swing_action_list) {
			i_actionName = ((Swing_action_list) a_action).getId();
			Action iAction = actions.get(i_actionName);
			if (iAction instanceof Swing_action_list) {
				for (Action i : (Swing_action_list) a_action) {
					if (!((Swing_action_list) iAction).contains(i)) {
						((Swing_action_list) iAction).selected_action_enabled = false;
						((Swing_action_list) iAction).add(i);
					}
				}
			}
		}
		if (!Strings.isEmpty(i_actionName)) {
			if (actions.containsKey(i_actionName) || 
					null != Action_mgr.getInstance().getAction(i_actionName))
				Assert.debug("Heads up: Action with command %s already registered in Action_mgr", i_actionName);
			else
				actions.put(i_actionName, a_action);
		}
	}

	public Collection<Action> getActions() {
		// Read-only view in insertion order, backed by the live map.
		return Collections.unmodifiableCollection(actions.values());
	}

	public boolean has_action(String a_actionName) {
		return actions.containsKey(a_actionName);
	}

	public Action get_action(String a_actionId) {
		return actions.get(a_actionId);
	}		
	
	
	public String getTemplateId() {
		return templateId;
	}
	
	/**
	 * Undoes the constructor's bus registrations and releases the transformer and the markup
	 * processor.
	 */
	public void dispose() {
		Managed_context context = Managed_context.getDefaultContext();
		context.unregister(managed_document_event_bus);
		context.getDefaultPersistentStore().unregister(persistent_store_event_bus);
		if (defaultTransformer != null) defaultTransformer.dispose();
		markup.dispose();
		actions.clear();
	}
	
	public List<MnUiContext> getCurrentContextHierarchy() {
		// Read-only view that reflects later pushes and resets.
		return Collections.unmodifiableList(uiContext);
	}
	
	public void pushMnUiContext(MnUiContext a_context) {
		uiContext.push(a_context);
	}
	
	@Override
	public String getId() {
		// Uses the model's id when a model is present.
		return hasMNDocument() ? getMNDocument().getId() : super.getId();
	}

	/**
	 * Combines the same values equals compares, so equal documents produce equal hash codes.
	 */
	public static int identity_hash(final Managed_document a_dataDocument, final String a_template, final String a_mode) {
		return Objects.hash(a_dataDocument, a_template, a_mode);
	}

	@Override
	public int hashCode() { 
		// A missing mode counts as "", matching equals.
		String mode = Strings.nullToEmpty(getParameters().get("mode"));
		return identity_hash(model_document(), getTemplateId(), mode);
	}
	
	public Object getObject(XML_element node) {
		return markup.getObject(node);
	}
	
	/**
	 * Chain anchor at the last transformation done by query_check; starting at -1 makes the first
	 * check transform. For example, anchor 3 > -1 transforms and stores 3, and a later check still
	 * at 3 does nothing.
	 */
	long query_check_anchor = -1L;
	@Override
	protected Abstract_document query_check() {
		if (transformation_chain().previous_transformation_anchor() > query_check_anchor) {
			transform();
			query_check_anchor = transformation_chain().previous_transformation_anchor();
		}	
		return this;
	}

	/**
	 * Scans the UI markup for elements with a non-empty path, excluding Column, and resolves each
	 * path in the model. It returns the markup node of the first element whose model node is the
	 * same node as a_node, or null. The xpath call transforms the UI document first.
	 */
	private Node binding_component(final Managed_ui_document a_ui_document, XML_node a_node) {
		String i_filterExpression = "//*[name()!='Column' and @path!='']";
		List<XML_node> nodes = a_ui_document.xpath(i_filterExpression);
		Node iResult = null;
		
		for (int i1 = 0; i1 < nodes.size(); i1++) {
			XML_element element = (XML_element) nodes.get(i1);
			String iXPath = element.attr_val("path");
			XML_node iNode = a_ui_document.getMNDocument().xpath_node(iXPath);
			if (a_node.isSame(iNode)) {
				Object iOBj = a_ui_document.getNodeObjectInstantiator(element);
				iResult = (Node) iOBj;
				break;
			}
			else continue;
		}
		
		return iResult;
	}

	/**
	 * A non-empty requested level goes straight to that page. Otherwise the model node at a_path
	 * is resolved, the UI component bound to it is found, and the wizard model's Level containing
	 * that path supplies the page, after which the component requests focus. Nothing happens when
	 * the markup has no Wizard.
	 */
	private void evaluate_wizard_level(String a_request_level, String a_path) throws Throwable {
		XML_element i_wizard_xml_level = xpath_elem("//Wizard");
		if (i_wizard_xml_level == null) return;
		Managed_wizard_pane wizard_obj = (Managed_wizard_pane) getNodeObjectInstantiator(i_wizard_xml_level).object();
		String a_wizard_level = Strings.nullToEmpty(a_request_level);
		if (a_wizard_level != Strings.EMPTY) wizard_obj.gotoPage(a_wizard_level);
		else {
			String a_component_path = Strings.nullToEmpty(a_path);
			if (a_component_path != Strings.EMPTY) {
				String i_filter_xpath_expr = "Level[*//*[name()!='Column' and @path=\"%s\"]]/@name";
				XML_element i_component_xml_level = getMNDocument().xpath_elem(a_component_path);
				if (i_component_xml_level != null) {
					Node iComponent = binding_component(this, i_component_xml_level);
					if (iComponent != null) {
						String i_path = iComponent.attr_val("path");
						String i_path_xpath = String.format(i_filter_xpath_expr, i_path);
						String i_wizard_level = wizard_obj.getWizardModel().getXmlNode().xpath_text(i_path_xpath);
						wizard_obj.gotoPage(i_wizard_level);
						((Component) iComponent.object()).requestFocusInWindow();
					}
				}
			}
		}
	}

	/**
	 * The list lives as a property of the markup processor and is created on first use.
	 */
	private List<JComponent> getRepaintSupportList() {
		final Processor p = markup;
		List<JComponent> repaints = fusion.lang.Objects.cast(p.getProperty(REPAINT_SUPPORT_KEY));
		if (null == repaints) {
			repaints = new ArrayList<>();
			p.putProperty(REPAINT_SUPPORT_KEY, repaints);
		}
		return repaints;
	}

	public void addForRepaintSupport(final JComponent target) {
		getRepaintSupportList().add(target);
	}

	public Node getNodeObjectInstantiator(XML_element node) {
		return markup.node(node);
	}

	@Override
	protected Xml.DocumentType getXmlDocumentType() {
		// Transformed output uses a tiny tree, while the level holder uses a JAXP tree.
		return Xml.DocumentType.TINY_TREE;
	}

	public static String PARENT_UI_DOCUMENT_KEY = "parent_ui_document";

    /**
     * Acts only when the parent changes. A non-null parent is stored as a default parameter, and
     * the model is added as a child of the parent's model. Setting null clears only the field.
     */
    @Deprecated
    public void setParent(Managed_ui_document parent) {
        if (this.parent != parent) {
            this.parent = parent;
            if (parent != null) {
                put_default_parameter(PARENT_UI_DOCUMENT_KEY, parent);
                parent.model_document().add_child(model_document()); 
            }
        }
    }

	public Managed_ui_document getParent() {
		return parent;
	}

	public boolean hasMNDocument() {
		return null != getMNDocument();
	}
	
	public final Managed_document getMNDocument() {
		return model_document();
	}
	
	@Override
	public String getDescription() {
		try {
			// Takes the first description attribute anywhere in the model; any exception is logged
			// and the fixed fallback text is returned.
			return getMNDocument().xpath_val("//@description");
		}
		catch (Exception e) {
			Assert.debug(e);
			return "Unbekannt";
		}
	}
	
	@Override
	public XML_node xpath_node(String path) {
		// Transforms first so the query runs against current output.
		transform();
		return xml_root_element().xpath_node(path);
	}
	
	@Override
	protected boolean transformation_required(Managed_transformation_chain a_chain) {
		// Also true after set_value raised the transform flag.
		return super.transformation_required(a_chain) 
			|| transform_flag();
	}

	@Override
	public List<XML_node> xpath(String path) {
		transform();
		return xml_root_element().xpath(path);
	}

	public boolean transform(Map params) {
		return transform(false, params);
	}
	
	@Override
	public XmlDocument transform(Stylesheet stylesheet, 
								 XSL_uri_resolver base_uri, OutputResolver result_uri, 
								 Map params) {
		// The caller's map is modified in place; a null map is replaced so the template id can
		// always be passed as "ui_name".
		if (null == params)
			params = new HashMap<>();

		params.put("ui_name", getTemplateId());

		return super.transform(stylesheet, base_uri, result_uri, params);
	}
	
	@Override
	public boolean transform(boolean source_snapshot, Map params) {
		if (null == params)
			params = new HashMap<>();
		
		params.put("ui_name", getTemplateId());
		
		return super.transform(source_snapshot, params);
	}

	/**
	 * Depth-first search for a JButton whose text equals the given text; the first match gets
	 * focus and ends the search. A button that does not match is still searched as a container.
	 */
	public boolean requestFocus(Component c, String text) {
		if (c instanceof JButton) {
			if (((JButton) c).getText().equals(text)) {
				c.requestFocusInWindow();
				return true;
			}
		}
		if (c instanceof Container) {
			Container cont = (Container) c;
			int cnt = cont.getComponentCount();
			for (int i = 0; i < cnt; ++i) {
				if (requestFocus(cont.getComponent(i), text))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Equal when the class, the model document, the template id and the "mode" parameter match,
	 * with a missing mode treated as "".
	 */
	@Override
	public boolean equals(Object a_object) {
		if (a_object == null)
			return false;
		if (getClass() != a_object.getClass())
			return false;
		final Managed_ui_document a_that = (Managed_ui_document) a_object;
		final Managed_document a_data_document = a_that.model_document();
			if (!model_document().equals(a_data_document))
			return false;
		if (!a_that.templateId.equals(templateId))
			return false;
		if (!Strings.nullToEmpty(a_that.getParameters().get("mode"))
				.equals(Strings.nullToEmpty(getParameters().get("mode"))))
			return false;
		return true;
	}
	
	/**
	 * Reads currentLevel of the first Wizard in the given document; a missing Wizard or an empty
	 * attribute gives an empty Optional.
	 */
	private Optional<String> current_level(XmlDocument a_xml_document) {
		XML_element iWizard = a_xml_document.xpath_elem("//Wizard[1]");
		if (iWizard == null)
			return Optional.empty();
		String iLevel = Strings.nullToEmpty(iWizard
				.attr_val("currentLevel"));
		return iLevel.isEmpty() ? 
				Optional.empty() :  Optional.of(iLevel); 
	}

	private void initialize_current_level(Managed_ui_document a_ui_document_instance, Map<Object, Object> params) {
		final XML_element iWizard_elem = a_ui_document_instance
			.xpath_elem("//Wizard[1]");

		if (iWizard_elem == null)
			return;

		final String iXPath = Xml.unique_xpath(iWizard_elem);
		
		XmlDocument i_current_level_holder_document = current_level_holder_document();
		
		String iLevel = Strings.nullToEmpty(iWizard_elem
			.attr_val("currentLevel"));

		set_value(i_current_level_holder_document, iXPath.concat("/@currentLevel"), iLevel);

	} 

	@Override
	protected void on_post_transform(Managed_transformation_chain a_chain,
									 Abstract_document a_caller, Map<Object, Object> params) {
		try {
			// Only this document's own transformations reset the cache and the level; the finally
			// block still passes every call to super.
			if (a_caller != this)
				return;
			// Drops the cached Swing object so the next getObject builds it from the new markup.
			reset_object();
	
			Managed_ui_document a_ui_document_instance
				= (Managed_ui_document) a_caller;
			initialize_current_level(a_ui_document_instance, params);
		}
		finally {
			super.on_post_transform(a_chain, a_caller, params);
		}
	}

	
	/**
	 * Last known wizard page, set from the request in on_pre_transform and from the output's
	 * Wizard in on_post_transform.
	 */
	private Optional<String> current_wizard_level = Optional.empty();

	public String current_wizard_level() {
		return current_wizard_level.isPresent() ? 
			current_wizard_level.get() : "";
	}

	/**
	 * When the request names no level, the last known one is reused and written into params. For
	 * example, if the last known level is "p2" and the request has no key, params gets "p2". A
	 * request with no level and no known level leaves the state empty.
	 */
	@Override
	protected void on_pre_transform(XmlDocument document, Managed_stylesheet stylesheet,
			Map<Object, Object> params) { 
		String current_level = (String) params.get(LEVEL_PARAM_KEY);
		if (current_level == null && current_wizard_level.isPresent()) {
			current_level = current_wizard_level.get();
			params.put(LEVEL_PARAM_KEY, current_level);
		}
		current_wizard_level = Optional.ofNullable(current_level);
		
		super.on_pre_transform(document, stylesheet, params);
	}
	
	@Override
	protected void on_post_transform(XmlDocument a_document, Managed_stylesheet a_stylesheet) {
		// Only a non-empty currentLevel in the output replaces the requested level; otherwise the
		// requested one stays.
		Optional<String> iPossibleNewCurrentLevel = current_level(a_document);
		if (iPossibleNewCurrentLevel.isPresent())
			current_wizard_level = iPossibleNewCurrentLevel;
		super.on_post_transform(a_document, a_stylesheet);
	}

	@Override
	public boolean on_pre_transform(Managed_transformation_chain a_chain,
									Abstract_document a_caller, Map<Object, Object> params, 
									boolean a_document) { 
		// Does its own work only for this document. It passes dialog name and wizard level to the
		// model, merges all model parameters into params, and transforms the model with them
		// before this document's own transformation continues. The action map is then rebuilt from
		// scratch. The method always returns true.
		super.on_pre_transform(a_chain, a_caller, params, a_document);
		if (a_caller == this) {
                    model_document.putParameter("dialogname", getTemplateId());
		    model_document.putParameter("current_wizard_level", current_wizard_level());
                    params.putAll(model_document.getParameters());
                    model_document.transform(false, params);
		    actions.clear();
				Swing_action_list edit_action_list = emplace_edit_actions();
				if (edit_action_list.size() > 0)
					addAction(edit_action_list);
		}
		return true;
	}

	/**
	 * Starts null and is set to empty by reset_object after each of this document's own
	 * transformations.
	 */
	private Optional<WeakReference<Object>> object; 

	private final void reset_object() {
		object = Optional.empty();
	}
	
	/**
	 * Transforms, then builds the root object through the markup processor when none is cached,
	 * and resets the context stack to this document alone even if building throws. Only a weak
	 * reference is held, so the result can be null once the built object has been collected.
	 */
	public Object getObject() {
		transform();
		if (!object.isPresent())
			try {
				object = Optional.of(new WeakReference<Object>(markup.getObject(xml_root_element())));
			}
			finally {
				uiContext.clear(); 
				uiContext.push(this);
			}
		return object.get().get();
	}
	
	/**
	 * Transforms the model before building. An application window yields its component, a
	 * Container yields itself, and anything else, including a failure, yields null.
	 */
	public Container getComponent() {
		model_document().transform();
		try {
			Object i_result = getObject();
			if (i_result instanceof IApplicationWindow)
				return ((IApplicationWindow) i_result).getComponent();
			else
				return (i_result instanceof Container) 
						? (Container)i_result : null;
		}
		catch(Exception e) {
			Assert.debug(e);
			return null;
		}
	}
	
	public void repaint() {
		// Only empties the repaint support list.
		List<JComponent> repaints = getRepaintSupportList();
		repaints.clear();
	}
	
	/**
	 * The message starts with the model's description and a line break, followed by the given
	 * caption, or the fixed default text when the caption is null or empty. In debug mode each id
	 * is appended on its own line. The dialog is shown at warning level.
	 */
	public static void showMessageDialog(XML_element iXml, Component c, String caption, List<String> ids) {
		String iCaption = iXml.xpath_text("/*/@description") + "\n";
		if (caption == null || caption.length() == 0)
			iCaption += "Die Eingaben sind unvollständig. Bitte überprüfen Sie die markierten Felder.";
		else
			iCaption += caption;
		if ((Application.isDebugMode()) && ids != null)
            for (String i_id : ids) {
            	iCaption = iCaption + "\n";
            	iCaption = iCaption + i_id;
             }
		Message_dialog msgDlg = new Message_dialog();
        msgDlg.setMessage(new Message(iCaption, LogUtils.WARN.intValue()));
        msgDlg.show();
	}
	
	
	/**
	 * Checks incomplete rather than unacceptable entries and shows the dialog; the overloads
	 * without a component use getComponent.
	 */
	public boolean checkComplete(Component c) {
		return checkComplete(c, false);
	}
	
	public boolean checkUnacceptable(Component c) {
		return checkComplete(c, true);
	}
	
	public boolean checkUnacceptable() {
		return checkUnacceptable(null);
	}
	
	public boolean checkComplete() {
		return checkComplete(null);
	}
	
	/**
	 * Requires no incomplete Level in the UI output and no incomplete element in the model.
	 */
	public boolean isComplete() {
		List<XML_node> iList = getIncompleteLevels();
		if (iList.size() > 0)
			return false;
		iList = getIncompleteElements();
		return iList.size() > 0 ? false : true;
	}
	
	private boolean checkComplete(Component c, boolean unacceptable) {
		return checkComplete(c, unacceptable, true);
	}

	/**
	 * When checking for incompleteness while incomplete levels exist, the caption is the first
	 * level's comment. Otherwise the matching model elements are collected with their unique
	 * xpaths as ids, and the caption ends up as the last element's comment. With no such elements,
	 * it returns !unacceptable without a dialog: true for an incomplete check, false for an
	 * unacceptable check. Otherwise the dialog and markers are shown only when show is true, and
	 * the unacceptable flag is returned.
	 */
	public boolean checkComplete(Component c, boolean unacceptable, boolean show) {
		List<XML_node> levels = getIncompleteLevels();
		String iCaption = "";
		List<String> ids = new ArrayList<String>();
		if (!unacceptable && levels.size() > 0) {
			String iComment = ((XML_element) levels.get(0)).attr_val("comment");
			if (iComment.length() > 0)
				iCaption = iComment;
		}
		else {
			List<XML_node> elements = unacceptable ? getUnacceptableElements() : getIncompleteElements();
			if (elements.size() == 0)
				return !unacceptable;
			XML_element element;
			String iId;
			for (int i1 = 0; i1 < elements.size(); ++i1) {
				element = (XML_element)elements.get(i1);
				iCaption = element.attr_val("comment");
				iId = Xml.unique_xpath(element);
				ids.add(iId);
				if (iCaption.length() == 0)
					continue;
			}
		}
		if (c == null)
			c = getComponent();
		if (show) {
			showMessageDialog(model_document().xml_root_element(), c, iCaption, ids);
			if (unacceptable)
				showUnacceptable(c);
			else
				showIncomplete(c);
		}
		return unacceptable;
	}

	public void showPage(String a_page) throws Throwable {
		showPage(getComponent(), a_page);
	}
	
	/**
	 * Every Managed_wizard_pane found below c goes to the page; the walk does not descend into
	 * wizard panes themselves.
	 */
	public void showPage(Container c, String a_page) throws Throwable {
		int i_result = c.getComponentCount();
		for (int i1 = 0; i1 < i_result; ++i1) {
			Component iComponent = c.getComponent(i1);
			if (iComponent instanceof Managed_wizard_pane) {
				((Managed_wizard_pane) iComponent).gotoPage(a_page);
			}
			else if (iComponent instanceof Container)
				showPage((JComponent)iComponent, a_page);
		}
	}
	
	public void showIncomplete(Component c) {
		showIncomplete(getComponent());
	}
	
	public void showUnacceptable(Component c) {
		showUnacceptable(getComponent());
	}
	
	public void showIncomplete(Container c) {
		showIncomplete(c, false);
	}
	
	public void showUnacceptable(Container c) {
		showIncomplete(c, true);
	}
	
	private void showIncomplete(Container c, boolean unacceptable) {
		// A wizard pane handed in marks its own fields, and the walk ends there.
		if (c instanceof Managed_wizard_pane) {
			if (unacceptable)
				((Managed_wizard_pane)c).showUnacceptable();
			else
				((Managed_wizard_pane)c).showIncomplete();
			return;
		}
		int i_result = c.getComponentCount();
		Component iComponent;
		for (int i1 = 0; i1 < i_result; ++i1) {
			iComponent = c.getComponent(i1);
			if (!(iComponent instanceof Managed_wizard_pane)) {
				if (iComponent instanceof Container)
					showIncomplete((Container)iComponent, unacceptable);
			}
		}
	}

	
	@Override
	public Managed_document model_document() {
		return model_document;
	}

	public boolean isUnacceptable(String path) {
		// An element whose enabled attribute is present and parses as false gives false before
		// complete is read.
		XML_element element = model_document().xpath_elem(path);
		String iAtr = element.attr_val("complete");
		String enabled = Strings.nullToEmpty(element.attr_val("enabled"));
		if (!enabled.isEmpty()) {
			if (!Types.bool(enabled))
				return false;
		}
		return (iAtr == null || !iAtr.equals("unacceptable")) ? true : false;
	}

	public boolean isComplete(String path) {
		XML_element element = model_document().xpath_elem(path);
		String iAtr = Strings.nullToEmpty(element.attr_val("complete"));
		String enabled = Strings.nullToEmpty(element.attr_val("enabled"));
		if (!enabled.isEmpty()) {
			if (!Types.bool(enabled))
				return false;
		}
		return "false".equalsIgnoreCase(iAtr) || "unacceptable".equalsIgnoreCase(iAtr) ;
	}
	
	/**
	 * Matches elements whose complete is 'false', excluding elements marked enabled='false' and
	 * elements whose direct parent is. Only the direct parent is checked, so a disabled
	 * grandparent does not exclude an element.
	 */
	public List<XML_node> getIncompleteElements() {
		return model_document()
			.xpath("//*[not(@enabled = 'false')][@complete = 'false'][..[not(@enabled = 'false')]]");
	}
	
	public List<XML_node> getUnacceptableElements() {
		return model_document()
			.xpath("//*[not(@enabled = 'false')][@complete = 'unacceptable'][..[not(@enabled = 'false')]]");
	}
	
	public List<XML_node> getIncompleteLevels() {
		// Queries the UI output, which xpath transforms first.
		return this.xpath("//Level[@complete='false']");
	}
	
	@Override
	public void addMessageListener(Message_event_listener l) {
		msh.addMessageListener(l);
	}
	
	@Override
	public void description(String value) {
		msh.description(value);
	}
	
	@Override
	public void caption(String value) {
		msh.caption(value);
	}
	
	@Override
	public void removeMessageListener(Message_event_listener l) {
		msh.removeMessageListener(l);
	}
	
	public void fireMessage(String aMessage, Level aLevel) {
		msh.fireMessage(aMessage, aLevel);
	}
	
	/**
	 * A non-empty complete attribute on the page decides on its own. Otherwise each bound
	 * descendant, other than default or Column, with a non-empty path is looked up in the model,
	 * and attribute targets are skipped. The page is incomplete as soon as an element's complete
	 * is unacceptable or parses false, or the model reports incomplete info for the path. Any
	 * exception becomes IllegalArgumentException.
	 */
	public boolean isPageComplete(XML_element aPage) {
		try {
			String iAtr = aPage.attr_val("complete");
			if (iAtr.length() > 0)
				return Types.bool(iAtr);
			List<XML_node> nodes = aPage.xpath(".//*[name()!='default' and name()!='Column' and @path!='']");
			XML_element node;
			XML_node node1;
			String path;
			for (int i1 = 0; i1 < nodes.size(); ++i1) {
				node = (XML_element) nodes.get(i1);
				path = node.attr_val("path");
				if (path.isEmpty())
					continue;
				node1 = model_document().xpath_node(path);
				if (node1 != null && !node1.isAttribute()) {
					iAtr = Strings.nullToEmpty(((XML_element)node1).attr_val("complete"));
					if ("unacceptable".equalsIgnoreCase(iAtr) || (!"".equals (iAtr) && Types.bool(iAtr) == false))
						return false;
					if (getMNDocument().getIncompleteInfo(path) != null)
						return false;
				}
			}
			return true;
		}
		catch (Exception e) {
			Assert.debug(e);
			throw new IllegalArgumentException("invalid page");
		}
	}

	
	@Override
	public String getContextName() {
		// Store-enabled configurations are named by entity base name; all others by configuration
		// path.
		Managed_configuration config = getMNDocument().configuration();
		String entity_name = config.entity_base_name();
		StringBuffer sb = new StringBuffer();
		
		if (config.isStoreEnabled())
			sb.append(entity_name);  // Kontext nur anhand der Bezeichnung bestimmt
		else {
			sb.append(config.getPath());
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return String.format("\"%s\" of %s", templateId, model_document);
	}

	public Map<String, String> getSession() {
		return session;
	}

	public void persist_model() throws Managed_exception {
		// Stores the model, tagging the store call with a File_line built from a fixed label.
		model_document().store(File_line.file_line("Benutzeraktion"));
	}

	/**
	 * Holds the UI document only weakly, so the listener does not keep it reachable.
	 * transforming_view is set when the UI document announces its own transformation and cleared
	 * when that transformation finishes. While it is set, model transformations do not
	 * re-transform the UI. This matters because on_pre_transform transforms the model during the
	 * UI document's own transformation.
	 */
	public static abstract class IMA_transformation_event_handler_base<T extends Managed_ui_document> 
			implements Managed_transformation_chain.Managed_transform_listener {
		
		private final WeakReference<T> ui_document;
		
		private boolean transforming_view;
		
		public IMA_transformation_event_handler_base(T ui_document) {
			this.ui_document = new WeakReference<>(ui_document);
		}
		
		@Override
		public void on_should_transform(Abstract_document a_caller, Map<Object, Object> params) {
			if (a_caller == ui_document.get())
				transforming_view = true;
		}
		
		/**
		 * Lets subclasses decide whether a finished model transformation should re-transform the
		 * UI document.
		 */
		protected abstract boolean transform_ui_document(Abstract_document a_caller);
		
		@Override
		public void on_transformed(Abstract_document a_caller, Map<Object, Object> params) {

			if (ui_document.get() != null 
					&& a_caller == ui_document.get().model_document()
					&& (!transforming_view
					&& transform_ui_document(a_caller)))
				ui_document.get().transform();
			
			if (a_caller == ui_document.get())
				transforming_view = false;
		}
		
	}
	
	/**
	 * True only while the render task runs on the event dispatch thread.
	 */
	private boolean rendering = false;
	
	public boolean is_rendering() {
		return rendering;
	}
	
	/**
	 * Runs on the event dispatch thread. A different container replaces the panel's first child,
	 * detached from any previous parent and added at "Center", then revalidated with the callback.
	 * If the container is unchanged, it gets addNotify and the callback directly. The markup
	 * processor is reset and the flag cleared even on failure; slow renders are logged.
	 */
	public void render(Swing_panel swing_panel, Supplier<Container> active_component, Consumer<Container> rendered) {
		Swing.dispatch_to_edt( () -> {
			final Stopwatch watch = Stopwatch.emplace_started();
			try {
				rendering = true;
				final Container old_component = swing_panel.getComponentCount() > 0 ? 
						(Container)swing_panel.getComponent(0) : null;
				final Container new_component = active_component.get();
				if (old_component != new_component) {
					if (old_component != null)
						swing_panel.remove(old_component);
					swing_panel.add(Swing.detach(new_component),"Center");
					Swing.revalidate_component(new_component, rendered);
				} else if (rendered != null) {
					new_component.addNotify();
					rendered.accept(new_component);
				}
			}
			finally {
				markup_processor().reset();
				rendering = false;
				if (watch.is_slow_for_rendering())
					SystemUtil.logger.warning("Managed_ui_document::render" + watch);
			}
		});
	}
	
	/**
	 * Stores the level as a document parameter and queues a transformation with source_snapshot
	 * true and trigger "current_level".
	 */
	public void current_level(String a_new_level) {
		putParameter(LEVEL_PARAM_KEY, a_new_level);
		Map<Object, Object> map = new HashMap<Object, Object>();
		map.put("trigger", "current_level");
		Managed_app_view.submit( this, a_task_num -> transform(true, map));
	}

	/**
	 * Processor preloaded with every class registered in markupGrammar at construction time; the
	 * ui document may stay unset with the no-argument constructor.
	 */
	public static class Managed_processor extends Processor {

		private Managed_ui_document ui_document;

		public Managed_processor(Managed_ui_document a_ui_document) {
			this();
			this.ui_document = a_ui_document;
		}
		
		public Managed_processor() {
			for (Class<?> i_entry : markupGrammar)
				addMappingCollection(i_entry);
		}
		
		public void ui_document(final Managed_ui_document a_ui_document) {
			this.ui_document = a_ui_document;
		}
		
		public Managed_ui_document getUiDocument() {
			return ui_document;
		}
		
		/**
		 * Loads the resource through Managed_file_resolver as a tiny tree and builds its root; a
		 * root object that is not a JComponent fails the cast.
		 */
		public JComponent component(final String xmlResourceName) throws IOException {
			return (JComponent) getObject(Xml.load(
				Managed_file_resolver.getResolver().getInputStream(xmlResourceName),
				Xml.DocumentType.TINY_TREE).getRootElement()
			);
		}
	}
	
	/**
	 * Always reports the enclosing document, whatever was set through ui_document.
	 */
	public class MnMarkup extends Managed_processor {

		@Override
		public Managed_ui_document getUiDocument() {
			return Managed_ui_document.this;
		}

	}
	
	static {
		// Sets a system-wide property once, when the class loads, before any instance exists.
		System.setProperty(
			"fad.swingXt.binding.defaultBindingContext",
			"fad.swingXt.binding.Binding_context_default"
		);

		NodeManager.getInstance().addMapping(Managed_document.class, Managed_document_ui_node.class);

		// Maps each Swing component class to the binding class that connects it to a model path.
		BindingFactory factory = BindingFactory.getInstance();
		factory.addMapping(Swing_numberfield.class, NumberBinding.class);
		factory.addMapping(Swing_formatted_text_field.class, FormattedTextBinding.class);
		factory.addMapping(JEditorPane.class, Editor_binding.class);
		factory.addMapping(Swing_web_editor_pane.class, Editor_binding.class);
		factory.addMapping(JTextComponent.class, Legacy_text_binding.class);
		factory.addMapping(JComboBox.class, Combobox_binding.class);
		factory.addMapping(JButton.class, AbstractButtonBinding.class);
		factory.addMapping(JToggleButton.class, AbstractButtonBinding.class);
		factory.addMapping(INSwitch.class, BooleanBinding.class);
		factory.addMapping(JButton.class, AbstractButtonBinding.class);
		factory.addMapping(Swing_hyperlink.class, AbstractButtonBinding.class);
		factory.addMapping(INButtonGroup.class, ButtonGroupBinding.class);
		factory.addMapping(Swing_money_field.class, MoneyBinding.class);
		factory.addMapping(IDAYesNoPanel.class, YesNoBinding.class);
		factory.addMapping(Swing_radio_group.class, RadioBinding.class);
		factory.addMapping(JCheckBox.class, BooleanBinding.class);
		factory.addMapping(DatePanel.class, DateBinding.class);
		factory.addMapping(Swing_date_picker.class, DateBinding.class);
		factory.addMapping(JList.class, ListBinding.class);
		factory.addMapping(Swing_table.class, Table_binding.class);
		factory.addMapping(Relation_field.class, RelationFieldBinding.class);
		factory.addMapping(Swing_filter_field.class, FilterFieldBinding.class); 
		factory.addMapping(JLabel.class, LabelBinding.class);
		factory.addMapping(INDirectoryChooserPane.class, DirectoryChooserBinding.class);
		factory.addMapping(JFileChooser.class, FileBinding.class);
		factory.addMapping(ModalTextAreaElement.ModalTextArea.class, Legacy_text_binding.class);
		
		// Installs an XSLT error listener with the shared error support at class load.
		Error_support.addErrorListener(new XSLTErrorHandler());
	}
}
