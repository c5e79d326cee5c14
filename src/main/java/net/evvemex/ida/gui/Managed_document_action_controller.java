/*
 * Runs named commands for a managed UI document against its managed document: saving, deleting,
 * discarding, printing, setting values by XPath, inserting or removing XML nodes, and running XSL
 * transformations. getController keeps one controller per UI document in a static map, and dispose
 * removes it. execute first transforms the document, then branches on the action string; actions
 * with no branch, and branches whose try block fails, are handed to a UI node task. Template
 * transformations run in the nested Transformer task, either directly or behind a progress dialog,
 * and its URI resolver lets a running stylesheet query cancellation and report progress.
 */
package net.evvemex.ida.gui;

import fad.app.impl.Configuration;
import fad.app.impl.dialog.Message_dialog;
import fad.app.impl.dialog.Progress_dialog;
import fad.lang.Types;
import fad.swingXt.action.AbstractActionController;
import fad.swingXt.action.ActionFace;
import fad.swingXt.action.Action_dispatcher;
import fad.swingXt.event.Default_message_event_bus;
import fad.swingXt.event.Default_progress_event_bus;
import fad.swingXt.node.NodeManager;
import fad.swingXt.node.UI_node;
import fad.swingXt.node.UI_node_base;
import fad.swingXt.node.UI_node_task;
import fad.swingXt.task.Task_base;
import fad.util.BeanUtil;
import fad.util.LogUtils;
import fad.xml.dom.Document;
import fad.xml.dom.XSL_uri_resolver;
import fad.xml.xslt.resolve.Managed_xsl_output_resolver;

import fusion.lang.Assert;
import fusion.lang.Strings;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import galteza.core.Objects;

import managed_data.File_line;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_stylesheet;
import managed_data.Managed_ui_document;
import managed_data.Managed_xsl_uri_resolver;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.jaxp.JAXP_node;
import ixrerix.saxon.Tiny_node;

@Deprecated
public class Managed_document_action_controller extends AbstractActionController {

	/**
	 * Key of this controller in the controllers map; its transform refreshes the view after most
	 * edits.
	 */
	protected final Managed_ui_document uiDocument;
	
	/**
	 * Taken from uiDocument at construction; it is the default target whenever an action carries
	 * no "id" parameter.
	 */
	protected final Managed_document document;
	
	/**
	 * UI node registered for the document; cmd_print, hasAction and isEnabled defer to it for
	 * actions it reports.
	 */
	protected final UI_node node ;
	
	/**
	 * Replaced by each call to transform(String, boolean, Map); it is also the monitor for the
	 * background-thread wait.
	 */
	private Transformer transformer;

	/**
	 * Set on the event dispatch thread once showProgressDialog has returned; a non-EDT caller of
	 * transform polls it.
	 */
	private boolean stopWaiting = false;
	
	/**
	 * Entries are added by getController and removed by dispose, so a UI document maps to one
	 * controller at a time.
	 */
	private static final Map<Managed_ui_document, Managed_document_action_controller> controllers = new HashMap<Managed_ui_document, Managed_document_action_controller>();

	/**
	 * create instantiates this class, so assigning a subclass changes which controller
	 * getController builds and caches.
	 */
	public static Class<? extends Managed_document_action_controller> implementation = Managed_document_action_controller.class;

	public static Managed_document_action_controller create(Managed_ui_document uiDocument) {
		return BeanUtil.instantiate(implementation, uiDocument);
	}
	
	/**
	 * Returns the cached controller, or creates and stores one on first request for this UI
	 * document.
	 */
	public static Managed_document_action_controller getController(Managed_ui_document uiDocument) {
		Managed_document_action_controller ret = controllers.get(uiDocument);
		if (ret == null) {
			controllers.put(uiDocument, ret = create(uiDocument));
		}
				
		return ret;
	}
	
	public Managed_document_action_controller(Managed_ui_document uiDocument) {
		super();
		this.uiDocument = uiDocument;
		this.document = uiDocument.getMNDocument();
		this.node = Assert.checkNotNull(NodeManager.getInstance().getNode(document));
	}

	/**
	 * Saving is allowed only when the freshly built UI document reports nothing unacceptable; a
	 * Managed_exception is rethrown unchecked, and because cmd_save calls this outside its try,
	 * that exception leaves execute.
	 */
	private boolean allowSave(Managed_document document) {
		try {
			return !document.create_ui_document().checkUnacceptable();
		} catch (Managed_exception e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void dispose() {
		super.dispose();
		// Removing the entry makes the next getController for this UI document build a new
		// controller.
		controllers.remove(uiDocument);
	}
	
	@Override
	public boolean execute(String action, Map<Object, Object> params) throws Throwable {
		 
		// Runs before every action, including those that end up as UI node tasks.
		document.transform();

		if ("cmd_delete".equals(action)) {
			Managed_document document = this.document;
			// With a non-empty "id" the task deletes that loaded document instead of this
			// controller's document.
			String id_ = Strings.nullToEmpty(params.get("id"));
			if (!Strings.isEmpty(id_)) {
				document = Managed_document.load(id_);
			}
			// When the deleted document is not the UI document's model, the UI is refreshed with
			// force after the task starts.
			boolean fireChangedEvent = !uiDocument.model_document().id().equals(document.id());
			
			start_ui_node_task(action, params, document);

			if (fireChangedEvent) {
				uiDocument.transform(true);
			}
			return true;
			
		} else if ("cmd_check_complete".equals(action)) {
			return uiDocument.checkComplete();
		} else if ("cmd_print".equals(action)) {
			// An action the UI node provides takes precedence over the print handling below.
			if (node.hasAction(action)) 
				return node.execute(action, params);
			
			/* Store the document before printing */
			try {
				// Store failures are ignored so printing still proceeds.
				document.store(File_line.file_line("ACTION_PRINT"));
			} catch (Exception e) {
			}
			
			// The parameters are copied so "doc" can be added without touching the caller's map;
			// the dispatcher receives a read-only view.
			Map __params = new HashMap();
			__params.putAll(params);
			__params.put("doc", document);
			return Action_dispatcher.getInstance().execute(action, Collections.unmodifiableMap(__params), this);
		} else if ("cmd_save".equals(action)) {
			// With storing disabled, save is treated as a successful no-op.
			if (!document.configuration().isStoreEnabled()) {
				return true;
			}
			
			// Unchanged documents are not stored and still report success.
			if (document.hasChanged()) {
				if (allowSave(document)) {
					try {
						document.store(File_line.file_line("ACTION_SAVE"));
					} catch (Managed_exception e) {
						Message_dialog dialog = new Message_dialog();
						// Shadows the field: the message names the document the exception reports,
						// which may differ from this one.
						Managed_document document = e.getDocument();
						String message = "Das Dokument \"" + document.description() + "\" kann nicht gespeichert werden.\n";
						// A PREVENT_SAVE error appends the text of the //PreventSave element to
						// the message.
						if (e.getErrorCode() == Managed_exception.ErrorCode.PREVENT_SAVE) {
							message += document.xpath_elem("//PreventSave").text();
						}
						dialog.setMessage(message, LogUtils.WARN_INT);
						dialog.show();
						return false;
					}
				} else {
					return false;
				}
			}
			
			return true;
		} else if ("cmd_save_id".equals(action)) {
			// The id may be a Managed_document_id (its absolute id is used) or a String; any other
			// type returns false. A store failure is logged and also returns false.
			String id = null;
			if (params.get("id") instanceof Managed_document_id) {
				id = ((Managed_document_id)params.get("id")).absolute_id();
			} else if (params.get("id") instanceof String) {
				id = ((String)params.get("id"));
			}
			
			if (id != null) {
				try {
					Managed_document doc = Managed_document.load(id);
					doc.setChanged();
					doc.store(File_line.file_line("ACTION_SAVE_ID"));
					return true;
				} catch (Managed_exception e) {
					fad.util.Assert.debug("Failed to save document " + id, e);
				}
			}
			return false;
		} else if ("cmd_transform".equals(action)) {
			// Only the exact string "true" marks the document changed before transforming.
			String setchanged = Strings.nullToEmpty(params.get("setchanged"));
			if (!setchanged.isEmpty()) {
				if ("true".equals(setchanged)) {
					document.setChanged();
				}
			}			
			
			return on_transform(params);
			
		} else if ("cmd_changed".equals(action)) {
			document.setChanged();
			return true;
			
		} else if ("cmd_set_value".equals(action)) {
			try {
				// An empty path returns false before anything is written.
				String xpath = Strings.nullToEmpty(params.get("path"));
				String transform = Strings.nullToEmpty(params.get("transform"));
				Object value = params.get("value");
				Managed_document document = resolve_action_target_document(params.get("id"));
				
				if (xpath.isEmpty())
					return false;

				// A null value clears the target by writing an empty string.
				switch(value) {
					case null:
						document.set_value(xpath, "");
						break;
					case XML_node value_node:
						// An element with child elements is written as a subtree at index 0;
						// otherwise only its text is written.
						if (((XML_element) value_node).has_child_nodes() && !((XML_element) value_node).child_elements().isEmpty()) {
							document.set_value(xpath, (XML_element) value_node, 0);
						}
						else {
							document.set_value(xpath, ((XML_element) value_node).text());
						}
						break;
					case String s:
						document.set_value(xpath, Strings.nullToEmpty(((String) value)));
						break;
					// An empty list writes nothing but still marks the document changed and
					// transforms below.
					case List l:
						if (l.isEmpty())
							break;
						
						// If every item is an element with child elements they are written
						// together as siblings; otherwise each item is written on its own.
						// Example: [a with children, plain b] gives allNested false, so a is
						// written at index 0 and b's text is written to the path.
						boolean allNested = true;
						for (XML_node node : ((List<XML_node>) l)) {
							boolean nested = node instanceof XML_element elements && elements.has_child_nodes() && !elements.child_elements().isEmpty();
							if (!nested) {
								allNested = false;
								break;
							}
						}
						
						if (allNested) {
							List<XML_element> xml_elements = new ArrayList<XML_element>(((List<XML_node>) l).size());
							for (XML_node node : ((List<XML_node>) l))
								xml_elements.add((XML_element) node);
							
							document.set_value_siblings(xpath, xml_elements);
						}else {
							for (int i = 0; i < l.size(); i++) {
								XML_element child_node = (XML_element) l.get(i);
								
								if (child_node.has_child_nodes() && !child_node.child_elements().isEmpty()) {
									document.set_value(xpath, child_node, i);
								}
								else {
									document.set_value(xpath, child_node.text());
								}
							}
						}
						break;
					default:
						// Other types are written as String.valueOf, e.g. Integer 5 becomes "5".
						document.set_value(xpath, Strings.nullToEmpty(String.valueOf(value)));
						break;
				}
				document.setChanged(true);
				
				
				// "disabled" skips the UI refresh; any other value, including empty, is converted
				// with Types.bool and passed to uiDocument.transform.
				switch(transform) {
				case "disabled": break;
				default :
					uiDocument.transform(Types.bool(transform));
					break;
				}
				return true;
			} catch (Exception e) { fad.util.Assert.debug(e); }
		} else if ("cmd_model_set_value".equals(action)) {
			try {
				// Unlike cmd_set_value, the value is always stringified and always written to this
				// controller's document.
				String xpath = Strings.nullToEmpty(params.get("path"));
				String transform = Strings.nullToEmpty(params.get("transform"));
				String value = Strings.nullToEmpty(params.get("value"));
				
				if (xpath.isEmpty())
					return false;
				
				document.set_value(xpath, Strings.nullToEmpty(value));
				document.setChanged(true);
				
				switch(transform) {
				case "disabled": break;
				default :
					uiDocument.transform(Types.bool(transform));
					break;
				}
				return true;
			} catch (Exception e) { fad.util.Assert.debug(e); }
		} else if ("cmd_remove_node".equals(action)) {
			try {
				String xpath = (String)params.get("path");
				String transform = (String)params.get("transform");
				Managed_document doc = null;
				String id_ = Strings.nullToEmpty(params.get("id"));
				if (!("".equals(id_))) {
					doc = Managed_document.load(id_);
				} else {
					doc = document;
				}
				
				if (xpath != null && xpath.length() > 0 && doc != null) {
					// Returns false when the path matches no element; otherwise that element is
					// detached from its parent.
					XML_element elem = doc.xml_root_element().xpath_elem(xpath);
					if (elem == null)
						return false;
					
					XML_element parent = (XML_element) elem.parent();
					parent.remove_child(elem);
					doc.setChanged();
					// Only "yes" transforms the edited document, but the UI document is refreshed
					// either way.
					if ("yes".equals(transform)) {
						doc.transform();
					}

					uiDocument.transform();
					return true;
				}
			} catch (Exception e) { fad.util.Assert.debug(e); }
		} else if ("cmd_insert_node".equals(action)) {
			try {
				String xpath = (String)params.get("path");
				String transform = (String)params.get("transform");
				
				Managed_document doc = null;
				String id_ = Strings.nullToEmpty(params.get("id"));
				if (!("".equals(id_))) {
					doc = Managed_document.load(id_);
				} else {
					doc = document;
				}
				
				// Each entry must be an XML_element; it is serialized and reparsed into a new
				// Document whose implementation is appended under the element the path selects.
				List nodes = (List)params.get("node");
				
				if (xpath != null && !xpath.isEmpty() && doc != null && nodes != null) {
					
					// The root is loaded before the path lookup so the XPath runs against a loaded
					// tree.
					doc.load_xml_root();
					XML_element root = doc.xml_root_element();
					
					if (root != null) {
						XML_element parent = root.xpath_elem(xpath);
						for (int i = 0; i < nodes.size(); i++) {
							XML_element elem_ = (XML_element)nodes.get(i);
							String sxml = elem_.serialize(true);
							Document js_doc = new Document(new StringReader(sxml));
							parent.append_child(js_doc.getImplementation());
						}
						doc.setChanged();

						// A missing "transform" counts as "yes"; the UI is refreshed only when the
						// document transform returns true.
						if (transform == null || transform.equals("yes")) {
							if (doc.transform(true)) {
								uiDocument.transform(true);
							}
						}
						return true;
					}
				}
			} catch (Exception e) { fad.util.Assert.debug(e); }
		} else if ("cmd_discard".equals(action)) {
			try {
				// When the persistent store still requires insertion for this id, the document is
				// removed; otherwise discard is called. Either way the UI is refreshed.
				if (document.persistent_store().insertion_required(document.id())) {
					document.remove(File_line.file_line("ACTION_DISCARD"));
				}
				else {
					document.discard();
				}
				uiDocument.transform();
				return true;
			} catch (Exception e) { fad.util.Assert.debug(e); }
		}
		
		// Reached by actions without a branch here (such as cmd_execute_task and cmd_iil) and by
		// branches whose try block failed or returned nothing, since their catches only log.
		return start_ui_node_task(action, params, document);
	}
	
	/**
	 * Overwritten by every start_ui_node_task call.
	 */
	private UI_node_base ui_node;
	
	/**
	 * The document's UI node is wrapped in a one-element list; "__source__" must be a JComponent
	 * or null, or the cast throws.
	 */
	private boolean start_ui_node_task(String action, Map<Object, Object> params, Managed_document document) {
		this.ui_node = NodeManager.getInstance().getNode(document);
		List nodes = new ArrayList();
		nodes.add(ui_node);
		return UI_node_task.start(action, params, nodes, (JComponent)params.get("__source__"));
	}
	
	/**
	 * A Managed_document_id yields its absolute id, anything else is cast to String (other types
	 * throw); null or empty ids select this controller's document.
	 */
	private Managed_document resolve_action_target_document(Object z_id) throws Managed_exception {
	
		String z_absolute_id = "";
	
		if (z_id instanceof Managed_document_id) {
			
			Managed_document_id _z_id = (Managed_document_id) z_id;
	
			z_absolute_id = (_z_id == null ? "" : Strings.nullToEmpty(_z_id.absolute_id()));
		}
		else {
			z_absolute_id = Strings.nullToEmpty((String) z_id);
		}
		
		if (!z_absolute_id.isEmpty()) {
			return Managed_document.load(z_absolute_id);
		}
		else {
			return this.document;
		}
		
	}
	
	private boolean on_transform(Map<Object, Object> params) throws Managed_exception {
		// "source" is used as the template when "template" is absent or empty.
		String template = galteza.text.Strings.emptyToNull((String) params.get("template"));
		String id = null;
		if (params.get("id") instanceof Managed_document_id) {
			id = (((Managed_document_id)params.get("id")) == null ? null : galteza.text.Strings.emptyToNull(((Managed_document_id)params.get("id")).absolute_id()));
		} else {
			id = galteza.text.Strings.emptyToNull((String) params.get("id"));
		}
		
		String source = galteza.text.Strings.emptyToNull((String) params.get("source"));
		template = Objects.first_non_null(template, source);
		String sForce = (String)params.get("force");
		String value = (String)params.get("value");
		String actionValuePassedAs = (String)params.get("actionValuePassedAs");
		String changed = (String) params.get("changed");
		List vars = (List)params.get("parameter");
		boolean force = false;
		Map __params = new HashMap();
		// Every parameter is copied; the strings "true"/"false" become Booleans and XML nodes are
		// converted for XSLT. Example: {"force":"true"} gives force=TRUE here, while sForce above
		// keeps the original string.
		for (Map.Entry entry : params.entrySet()) {
			if ("true".equals(entry.getValue())) {
				__params.put(entry.getKey(), Boolean.TRUE);
			} else if ("false".equals(entry.getValue())) {
				__params.put(entry.getKey(), Boolean.FALSE);
			} else {
				if (entry.getValue() instanceof XML_node) {
					__params.put(entry.getKey(), convertToSaxonCompatibleNode((XML_node) entry.getValue()));
				} else {
					__params.put(entry.getKey(), entry.getValue());
				}
			}
		}
		
		// Each element in "parameter" becomes a parameter named by its local name: converted as a
		// node when it has child elements, else as its text, replacing any copied entry of that
		// name.
		if (vars != null) {
			for (int i = 0; i < vars.size(); i++) {
				XML_element child_node = (XML_element)vars.get(i);
				
				if (child_node.has_child_nodes() && !child_node.child_elements().isEmpty()) {
					__params.put(child_node.getLocalName(), convertToSaxonCompatibleNode(child_node));
				}
				else {
					__params.put(child_node.getLocalName(), child_node.text());
				}
			}
		}
		
		// Any non-null "changed", even "false", marks the document changed.
		if (changed != null) {
			document.setChanged();
		}
		
		if (sForce != null && sForce.length() > 0) {
			force = Types.bool(sForce);
		}
		
		String asynchronous = (String)params.get("async");
		// Example: actionValuePassedAs="sel" with value="3" adds sel="3" to the parameters.
		if (!Strings.isEmpty(value) && !Strings.isEmpty(actionValuePassedAs)) {
			__params.put(actionValuePassedAs, value);
		}
		
		boolean async = false;
		if (asynchronous != null) {
			async = Types.bool(asynchronous);
		}
		
		// Dispatch order: "dialog" goes to the UI document, then a matching transformation chain,
		// then another loaded document by id; with no template this document and then the UI
		// document are transformed and true is returned; otherwise the template is run.
		if ("dialog".equals(template)) {
			return uiDocument.transform(force, __params);
		}
		else if (document.hasTransformationChain(template)) {
			return document.getTransformationChainbyId(template).transform(__params);
		}
		
		if (id != null) {
			// transform other document. for now, we can only update already loaded documents. 
			return Managed_document.existingDocument(id).transform(force, __params);
		} 
		
		if (template == null) {
			document.transform(force, __params);
			uiDocument.transform(__params);
		}
		else {
			return transform(template, async, __params);
		}
		
		return true;
	}

	private void showProgressDialog(Task_base task) {
		Progress_dialog dialog = new Progress_dialog(task);
		dialog.setHistoryPaneEnabled(true);
		dialog.show();
	}

	/**
	 * Event buses found in the parameters under their IDs are attached to the new task before it
	 * runs.
	 */
	protected boolean transform(String template, boolean async, Map<Object, Object> params) {
		transformer = new Transformer(document, template, params);
		transformer.setAsynchronousEnabled(async);
		
		Default_message_event_bus message_event_bus = (Default_message_event_bus) fusion.lang.Objects.cast(params.get(Default_message_event_bus.ID));
		Default_progress_event_bus progress_event_bus = (Default_progress_event_bus) fusion.lang.Objects.cast(params.get(Default_progress_event_bus.ID));
		if (message_event_bus != null) {
			transformer.messageSourceHelper(message_event_bus);
		}
		if (progress_event_bus != null) {
			transformer.progress_source_helper(progress_event_bus);
		}
		
		if (async) {
			
			// On the event dispatch thread the dialog is shown directly; elsewhere it is queued
			// there and this thread polls every 100 ms until the queued call has finished showing
			// it.
			if (SwingUtilities.isEventDispatchThread()) {
				showProgressDialog(transformer);
			}
			else {
				stopWaiting = false;
				SwingUtilities.invokeLater(new Runnable() {
					
					@Override
					public void run() {
						showProgressDialog(transformer);
						synchronized(transformer) {
							stopWaiting = true;	
						}
					}
				});
				
				// wait on this thread until the dialog call on the event dispatch thread has returned
				while (!stopWaiting) {
					synchronized (transformer) {
						try {
							transformer.wait(100);
						} catch (InterruptedException e) {
						}
					}
				}
			}
		} else {
			transformer.execute();
		}
		// The result reflects only cancellation, not whether a stylesheet was found.
		return !transformer.isCanceled();
	}
	
	@Override
	public boolean hasAction(String action) {
		// Listed actions are claimed by this controller; anything else is answered by the UI node.
		switch(action) {
		case "cmd_save":
		case "cmd_delete":
		case "cmd_save_id":
		case "cmd_execute_task":
		case "cmd_transform":
		case "cmd_check_complete":
		case "cmd_set_value":
		case "cmd_model_set_value":
		case "cmd_remove_node":
		case "cmd_insert_node":
		case "cmd_discard":
		case "cmd_iil":
		case "cmd_print":
		case "cmd_changed":
			return true;
			
		default: 
			return node.hasAction(action);
		}
	}

	@Override
	public boolean isEnabled(String action) {
		// The node's answer wins when it provides the action; otherwise an action is enabled
		// exactly when this controller lists it.
		return node.hasAction(action) ? node.isEnabled(action) : hasAction(action);
	}
	
	@Override
	public ActionFace getFace(String action) {
		return null;
	}
	
	/**
	 * Controllers are equal when their documents have the same non-null id; two null ids are not
	 * equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Managed_document_action_controller) {
			Managed_document o_document = ((Managed_document_action_controller)obj).document;
			String oid = o_document.getId();
			String id = document.getId();
			return id != null && id.equals(oid);
		}
		return false;
	}
	
	private void fireSaveChanged() {
		fireEnabledChanged("cmd_save", document.hasChanged());
	}
	
	/**
	 * Background task that runs one template over a document, exposing its progress and
	 * cancellation to the stylesheet through TransformerIUR.
	 */
	public static class Transformer extends Task_base {

		private final String template;
		private TransformerIUR iur;
		private final Map<Object, Object> params;
		private final Managed_document document;
		
		public Transformer(Managed_document document, String template, Map<Object, Object> params) {
			super("IDA Transformer - " + document.getId());
			this.template = template;
			this.params = params;
			this.document = document;
		}

		public boolean transform() throws Exception {
			if (this.template != null) {
				
				// The template is looked up in the document's configuration first, then as a file
				// through Configuration.getFile.
				Managed_stylesheet stylesheet = document.configuration().getTemplate(template);
				if (stylesheet == null) {
					File file = Configuration.getFile(template);
					if (file != null) {
						stylesheet = new Managed_stylesheet(file);
					}
				}
				
				// The output resolver for the document's owner receives the task's event buses and
				// every parameter as a property, keyed by toString.
				Managed_xsl_output_resolver resolver = Managed_xsl_output_resolver.get(document.xml_root_element().owner_document());
				resolver.message_event_bus(messageSourceHelper());
				resolver.progress_event_bus(progress_source_helper());
				
				for (Object key : params.keySet()) {
					resolver.put_property(key.toString(), params.get(key));
				}
				
				// Without a stylesheet nothing is transformed and false is returned, though the
				// resolver has already been configured.
				if (stylesheet != null) {
				
					document.transform(stylesheet, getURIResolver(
							document.getURIResolver()),
								resolver, params);
					
					return true;
				}
			}
			return false;
		}
		
		/**
		 * One TransformerIUR is created per Transformer, on first use, and reused afterwards.
		 */
		protected XSL_uri_resolver getURIResolver(Managed_xsl_uri_resolver managedResolver) {
			if (this.iur == null) {
				iur = new TransformerIUR(managedResolver);
			}
			return this.iur;
		}
		
		@Override
		public void cancel(boolean mayInterrupt) {
			super.cancel(mayInterrupt);
		}
		
		@Override
		protected void executionStopped(boolean stopped) {
		}
		
		@Override
		protected void asyncExecution() throws Exception {
			// Progress starts with bounds -1, -1 before the transform; if transform throws,
			// fireProgressEnded is not reached.
			fireProgressStarted(-1, -1);
			transform();
			fireProgressEnded();
		}
		
		/**
		 * Answers stylesheet requests for cancellation and progress commands from this task; every
		 * other request goes to the wrapped resolver.
		 */
		public class TransformerIUR extends Managed_xsl_uri_resolver {

			private final Managed_xsl_uri_resolver parent;
			
			public TransformerIUR(Managed_xsl_uri_resolver parent) {
				super(parent.getManagedDocument());
				this.parent = parent;
			}
			
			@Override
			public Object handle(String path[], String method) throws Exception {
				initializeParams(path);
				if (path[0].equals("is_canceled")) {
					// Example: a canceled task yields "<result>true</result>".
					return "<result>" + Transformer.this.isCanceled() + "</result>";
				}else if (path[0].equals("progress_started")) {
					// "min" and "max" are parsed with Integer.valueOf, so a missing or non-numeric
					// value throws.
					int min = Integer.valueOf(getParameter("min"));
					int max = Integer.valueOf(getParameter("max"));
					Transformer.this.fireProgressStarted(min, max);
					return "<Ok/>";
				}else if (path[0].equals("progress_ended")) {
					Transformer.this.fireProgressEnded();
					return "<Ok/>";
				}else if (path[0].equals("progress_message")) {
					String message = getParameter("message");
					Transformer.this.messageSourceHelper().setDescription(message);	
					return "<Ok/>";
				}else if (path[0].equals("progress_title")) {
					String title = getParameter("title");
					Transformer.this.messageSourceHelper().setText(title);
					return "<Ok/>";
				}else if (path[0].equals("progress_incremented")) {
					// "value" is decoded with Types.decodeInt, given +1 as the second argument.
					int i = Types.decodeInt(getParameter("value"), +1);
					Transformer.this.fireProgressIncremented(i);
					return "<Ok/>";
				}
				
				// The parent receives this resolver's href before handling the delegated request.
				parent.href(href());
				return parent.handle(path, method);
			}
		};
	}
	
	/**
	 * Tiny_node yields its NodeInfo, JAXP_node a DOMSource over its underlying DOM node, and any
	 * other node is serialized into a StreamSource.
	 */
	private static Object convertToSaxonCompatibleNode(XML_node node) {
        if (node instanceof Tiny_node) {
            return (((Tiny_node)node)).getNodeInfo();
        }
        else if (node instanceof JAXP_node) {
            return new DOMSource(((JAXP_node)node).underlying_impl());
        }
        else {
            String sxml = node.serialize();
            StringReader sr = new StringReader(sxml);
            return new StreamSource(sr);            
        }
    }
}
