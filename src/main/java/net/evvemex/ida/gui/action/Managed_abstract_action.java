/*
 * Base for Swing actions that create, open and display managed documents, driven by the action's
 * parameter map. The create(parent) method resolves the parent and configuration from parameters
 * such as parent, relation, config and entity_name. It builds the new document either from an XML
 * element parameter or from an xpath-to-value map passed to create_by_configuration, then links it
 * to the parent through handleRelationship and may store it. The show_document methods move
 * display onto the Swing event thread, where show_document_edt picks an owner window and either
 * reuses an open view or opens a new one. The super_parent field is set by create and shared with
 * establishRelationship and RelationHandler, so the caller's parent is marked changed.
 */
package net.evvemex.ida.gui.action;

import fad.app.IApplicationWindow;
import fad.app.IView;
import fad.app.IViewDescriptor;
import fad.app.Managed_ui_document_aware;
import fad.app.impl.Application;
import fad.app.impl.WindowManager;
import fad.app.impl.dialog.Message_dialog;
import fad.app.page.History_page;
import fad.app.page.SingleViewPageDescriptor;
import fad.lang.Types;
import fad.swingXt.Swing;
import fad.swingXt.Swing_overlay_dialog;
import fad.swingXt.action.Swing_action;
import fad.swingXt.binding.data.ID;
import fad.swingXt.binding.data.Meta_data;
import fad.util.Assert;
import fad.util.DateUtil;
import fad.xml.XMLUtil;

import fusion.lang.Objects;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;

import galteza.text.Strings;

import managed_data.File_line;
import managed_data.IDADocumentListener;
import managed_data.ManagedRelationDescription;
import managed_data.Managed_configuration;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_ui_document;
import managed_data.Persistent_store;
import managed_data.Query_persistent_store;

import net.evvemex.ida.gui.IDADialog;
import net.evvemex.ida.gui.IDAPageDescriptor;
import net.evvemex.ida.gui.IDAWindow;
import net.evvemex.ida.gui.Managed_app_view;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.Xml;

public abstract class Managed_abstract_action extends Swing_action
{
  /**
   * Parameter key for passing a ready document instead of an id; domain_object falls back to it
   * when the id parameter is not a Managed_document_id.
   */
  public static final String DOMAIN_OBJECT_TARGET = "__domainObjectTarget__";
  /**
   * Parameter key for an explicit parent UI document; when it is absent, parent_ui_document looks
   * the document up from the parent window.
   */
  public static final String PARENT_UI_DOCUMENT = "__parent_ui_document__";
  public static final String IDA_RELATION_PARAMETER_KEY = "relation";
  public static final String IDA_PARENT_PARAMETER_KEY = "parent";
  public static final String IDA_QUERY_PARAMETER_KEY = "query";
  public static final String IDA_ID_PARAMETER_KEY = "id";
  public static final String IDA_CONFIG_PARAMETER_KEY = "config";
  /**
   * Same key as IDA_CONFIG_PARAMETER_KEY, so both constants name one parameter.
   */
  public static final String CONFIG_ID = IDA_CONFIG_PARAMETER_KEY;
  
  public static final String ENTITY_NAME_KEY = "entity_name";
  public static final String IDA_LEVEL_PARAMETER_KEY = "level";
  public static final String IDA_BINDING_PATH_PARAMETER_KEY = "binding_path";  
  /**
   * The parent passed to the latest create(parent) call, kept even when a parent parameter
   * replaces the local parent. It is marked changed after creation, and after a relation is
   * established with a different document.
   */
  protected Managed_document super_parent;

  public Managed_abstract_action(String action_command)
  {
    setActionCommand(action_command);
  }

  
  /**
   * Returns null when either argument is null, so callers must handle a missing relation as well
   * as an unknown name.
   */
  protected ManagedRelationDescription getRelationInfo(Managed_document parent, String relationName)
  {
    ManagedRelationDescription relationInfo = null;
    if (relationName != null && parent != null) {
      relationInfo = parent.relation_info(relationName);
    }
    return relationInfo;
  }

  /**
   * Marks the document incomplete against the parent's element at the action's trimmed
   * incompletePath, when that is given and found.
   */
  protected void mark_incomplete(Managed_document document, Managed_document parent)
  {
    String incompletePath = Strings.nullToEmpty(getParameter("incompletePath")).trim();
    if (incompletePath.isEmpty())
      return;
    // The path is evaluated on the parent's XML, not on the document being marked.
    XML_element completionElement = parent.xpath_elem(incompletePath);
    if (completionElement != null)
      document.MarkIncomplete(completionElement);
  }

  protected Optional<Managed_document_id> domain_object_id() 
  {
    // The cast to ID runs before the type check, so the parameter must be an ID or null; other ID
    // kinds give an empty result.
    ID id = (ID) getParameter(IDA_ID_PARAMETER_KEY);
    if(id instanceof Managed_document_id) {
      return Optional.<Managed_document_id>of((Managed_document_id)id);
    }
    return Optional.<Managed_document_id>empty();
  }
  
  /**
   * An id parameter wins, and that document is loaded from the store; otherwise the
   * DOMAIN_OBJECT_TARGET parameter is returned as is. The cast to E is unchecked, so a wrong type
   * only shows up where the caller uses the value.
   */
  protected <E extends Managed_document> Optional<E> domain_object() throws Managed_exception 
  {
    Optional<Managed_document_id> id = domain_object_id();
    if(id.isPresent()) {
      return Optional.<E>of((E) Managed_document.load(id.get()));
    }
    return Optional.<E>ofNullable((E)getParameter(DOMAIN_OBJECT_TARGET));
  }
  
  protected Optional<Managed_ui_document> parent_ui_document() 
  {
    // The explicit parameter comes first; the window hierarchy is consulted through
    // getParentDocument only when it is null.
    Managed_ui_document parent_ui_document = (Managed_ui_document) getParameter(PARENT_UI_DOCUMENT);
    
    if(parent_ui_document == null) {
      Window parent_window = parent_window();
      if(parent_window != null) {
        return getParentDocument(parent_window);
      }
    }
    // Reached with a non-null value, or with null when there is no parent window, which gives an
    // empty result.
    return Optional.<Managed_ui_document>ofNullable(parent_ui_document);
  }
  
  protected Managed_context getDefaultContext() 
  {
    return Managed_context.getDefaultContext();
  }
  
  protected Persistent_store getDefaultStore()
  {
    return getDefaultContext().getDefaultPersistentStore();  
  }
  
  protected String getConfigParameter()
  {
    String result = Strings.nullToEmpty((String)getParameter(IDA_CONFIG_PARAMETER_KEY));  
    if(result.isEmpty()) {
      String entity_name = Strings.nullToEmpty((String) getParameter(ENTITY_NAME_KEY));
      if(!entity_name.isEmpty()) {
        result =   Application.app_advisor().launcher().
        getStartupConfiguration().xpath_text(
             String.format("/*/config[@name = '%s']", entity_name.toLowerCase())
        );
      }
    }
    return result;
  }
  
  
  /**
   * Builds a document from an XML element. The element is serialized and reparsed as a JAXP tree,
   * and its config attribute picks the configuration. A non-empty id attribute becomes the
   * document id, while an empty or missing one passes null to the configuration. The reparsed root
   * becomes the document's root before assign is called.
   */
  public Managed_document create(XML_element node, Managed_document parent) throws Exception
  {
    Persistent_store pstore = getDefaultStore();
    XML_element e = Xml.load(node.serialize(), Xml.DocumentType.JAXP_TREE).getRootElement();
    Managed_configuration _config = Managed_configuration.config_by_path(e.attr_val("config"));
    
    String id = Strings.nullToEmpty(e.attr_val("id"));
    Managed_document result = _config.create(id.isEmpty() ? null : new Managed_document_id(id), parent);
    result.xml_root_element(e);

    result.assign();
    return result;
    
  }
  
  private String reference_path(Managed_configuration _config, ManagedRelationDescription relationInfo)
  {
    String result = null;
    String path = "/%s/References/Reference[@relation='%s']/@id";
    
    String entityname = _config.entity_base_name();

    String relation = Strings.nullToEmpty(relationInfo.getForeignName());
    
    if(relationInfo.isAcross()) {
      relation =  Strings.nullToEmpty(relationInfo.getName());
    }
    
    if(!relation.isEmpty()) {
      result = String.format(path, entityname, relation);
    }
    return result;
  }
  
  /**
   * Describes the new document as a map from xpath to value, turns the map into XML and hands it
   * to the two-argument create. Later puts overwrite earlier ones for the same path, so the order
   * below sets priority: id, config and lastChange first, then the parent reference, then fixture
   * defaults, then action parameters.
   */
  protected Managed_document create_by_configuration(
      Managed_configuration _configuration, 
      ManagedRelationDescription relationInfo,
      Managed_document parent)  throws Managed_exception 
  {
    
    String base_name = _configuration.entity_base_name();
    // Optional explicit id; when it is empty, no id attribute is written and create passes a null
    // id to the configuration.
    String new_id = Strings.nullToEmpty((String) getParameter("new_id"));

    String configFileName = _configuration.getConfigFileName();
    String now = DateUtil.formatZeit("yyyy-MM-dd HH:mm:ss", new Date());       
    
    Map<String, String> xpath_values = new TreeMap<String, String>();
    
    if (!fusion.lang.Strings.isEmpty(new_id)) {
      xpath_values.put(fusion.lang.Strings.join(new String[] {"/", base_name,"/@id"}), new_id);
    }

    xpath_values.put(fusion.lang.Strings.join(new String[] {"/", base_name,"/@config"}), configFileName);
    xpath_values.put(fusion.lang.Strings.join(new String[] {"/", base_name,"/@lastChange"}), now);
   
    // The parent id is written as a reference only for relations with foreign constraints or
    // across relations.
    if(relationInfo != null && (relationInfo.hasForeignConstraints() || relationInfo.isAcross())) {
      xpath_values.put(reference_path(_configuration, relationInfo), parent.getId());
    }
    
    // handle XSD/config defaults
    if(hasDefaultNodes()) {
      // Each fixture element gives a target xpath in its path attribute and the value as its text;
      // non-element nodes are skipped.
      List<XML_node> defaults = getDefaultNodes();
      for (XML_node elem : defaults) {
        if (elem instanceof XML_element) {
          xpath_values.put(((XML_element) elem).attr_val("path"),
              ((XML_element) elem).text());
        }
      }
    }
    
     // Now check all action parameters
     for (Object entry_obj : getParameters().keySet()) 
     {
      Object param = getParameter(entry_obj);
      // List-valued parameters are read as XML nodes. Each node except References becomes a child
      // of the root element named after the node, holding the node's text.
      if (param instanceof List) {
        List list = (List) Objects.cast(param);
        for (int i = 0; i < list.size(); i++) {
          XML_node elem = (XML_node) list.get(i);
          if (!("References".equals(elem.getLocalName()))) {
            xpath_values.put(fusion.lang.Strings.join(new String[] {"/", base_name,"/", elem.getLocalName()}), elem.text());
          }
        }
        // A list parameter is fully handled here and is never also treated as a field value.
        continue;
      }

      
      // Any other parameter is turned into a string. A key with field metadata maps to its
      // normalized path; otherwise a relation of that name maps to its reference path, and keys
      // matching neither are ignored. Because this runs last, parameters override fixtures and
      // defaults.
      String value_str  = param.toString();
      String key_str    = entry_obj.toString();
      
      
     
      Meta_data descr = _configuration.getMetaData(key_str);
      ManagedRelationDescription relation_descr = _configuration.getRelationInfo(key_str);
      
      if(descr != null) {
        xpath_values.put(Managed_configuration.normalizePath(_configuration, descr.getPath()), value_str);
      }
      else {
        if(relation_descr != null) {
          if(reference_path(_configuration, relation_descr) != null) {
            xpath_values.put(reference_path(_configuration, relation_descr), value_str);
          }
        }
      }
    }
    
    // Any failure while building the XML or creating the document is wrapped in Managed_exception,
    // the only checked type this method declares.
    try {
      return create(
          Xml.load(XMLUtil.xpathToXml(xpath_values,true, getEncoding(parent)), Xml.DocumentType.JAXP_TREE),
          parent
      );
      
    } catch (Exception e) {
      throw new Managed_exception(e);
    } 
  
  }


  /**
   * Creates the child document for this action's parameters and links it to the parent. A parent
   * parameter replaces the given parent by loading it, while super_parent keeps the given one. The
   * configuration comes from getConfigParameter or, failing that, from the relation. Any throwable
   * goes to Assert.debug and the method then returns null, but the finally block still stores and
   * marks documents.
   */
  protected Managed_document create(Managed_document parent) throws Exception 
  {
     
    Managed_document result = null;
    ManagedRelationDescription relInfo = null;
    super_parent = parent;
    
    try
    {
      Optional<String> parent_id = Optional.ofNullable((String)getParameter(IDA_PARENT_PARAMETER_KEY));
      if(parent_id.isPresent()) {
        parent = Managed_document.load(parent_id.get());
      }
      String configName = Strings.nullToEmpty(getConfigParameter());
      
      String relationName = (String) getParameter(IDA_RELATION_PARAMETER_KEY);
      
      if (!fusion.lang.Strings.isEmpty(relationName)) {
        relInfo = getRelationInfo(parent, relationName);
        // Only a relation with exactly one referenced entity can imply the configuration: a
        // reference_count of 1 gives the configuration path of reference 0. With two or more
        // references, the config parameter is required.
        if(relInfo != null && fusion.lang.Strings.isEmpty(configName) && relInfo.reference_count() == 1) {
          configName = relInfo.configuration_path(relInfo.reference_name(0));
        }
      }

      boolean manual_creation = false;
      
      // The first XML_element parameter that yields a document wins; the iteration order of the
      // parameter map decides which one when several are present.
      for (Object keyVal : getParameters().keySet()) {
        Object value = getParameter(keyVal);
        if (value instanceof XML_element) {
          result =  create((XML_element) Objects.cast(value), parent);
          if(result != null) {
            break;
          }
        }
      }

      // Creation from a configuration is chosen whenever the configuration name is non-empty.
      manual_creation = manual_creation || !configName.isEmpty() && !"".equals(configName);

      // With a configuration name, create_by_configuration runs only when no XML element produced
      // a document. Without one, the XML-built result or null carries on.
      if(!manual_creation || result == null) {
        if (manual_creation) {
          
          Managed_configuration _configuration  = Managed_configuration.load(configName);
        
          result = create_by_configuration(_configuration, relInfo, parent);
        }
      }
   
      handleRelationship(relInfo, relationName, parent, result);
  
      result.transform_flag(true);
      
      
      // Only the exact string true forces an immediate store, after the result is marked changed.
      String force_store = Strings.nullToEmpty((String) getParameter("force_store"));
      if("true".equals(force_store)) {
        result.setChanged();
        result.store(File_line.file_line("Benutzeraktion"));
      }
      
     
      return result;
    }
    catch (Throwable e) 
    {
       Assert.debug(e);
    }
    finally {
      // Runs in finally, so also after a caught failure. A result linked through an across
      // relation, or through one without a foreign name, is transformed and stored here.
      if(relInfo != null && result != null) {
        boolean across_or_other_store = relInfo.getForeignName() == null || relInfo.isAcross(); 
        if(across_or_other_store) {
          result.transform();
          result.store(File_line.file_line("Benutzeraktion"));
        }
      }
      // The caller's parent is marked changed whether or not a document was created.
      if(super_parent != null) {
        super_parent.setChanged();
      }
      Managed_configuration _configuration = result == null ? null : result.configuration();
      // The loaded or given parent is stored unless no document was created or the configuration's
      // text contains debug. The file_line tag carries the enclosing method name, read through an
      // anonymous class, plus a fixed number.
      if(parent != null && _configuration != null && !_configuration.toString().contains("debug")) {
        parent.store(File_line.file_line("Benutzeraktion", new Object(){}.getClass().getEnclosingMethod().getName(), 373));
      }
    }
    // Reached only when the try block threw.
    return null; 
   
  }

  /**
   * Copies the parameters whose keys are also field names of the document's configuration, turning
   * null values into empty strings; those parameter values must be strings.
   */
  protected void setup_fields(Managed_document result)
  {
    Set<String> set = new HashSet<String>(result.configuration().getFieldNames());
    set.retainAll(getParameters().keySet());
    for (String aKey : set) {
      String value = (String) getParameter(aKey);
      result.set(aKey, Strings.nullToEmpty(value));
    }
  }
  
  /**
   * When no relation was resolved from the parent, it is looked up on the result itself. If the
   * result references exactly one document under the relation name, that document replaces the
   * parent. A relation with a foreign name is linked at once. Otherwise installRelationHandler
   * gets the result first, so the listener sits on the result and holds the parent.
   */
  protected void handleRelationship(ManagedRelationDescription relationInfo, String  relationName,  Managed_document parent, Managed_document result) throws Exception {
    
    if(relationInfo == null) {
      relationInfo = getRelationInfo(result, relationName);
    }

    if (relationInfo != null) {
      Collection<Managed_document> referencedDocuments = result.getReferencedDocuments(relationName); 
      
      if (referencedDocuments.size() == 1) {
        parent = referencedDocuments.iterator().next();
      }

      if (relationInfo.getForeignName() != null) {
        establishRelationship(parent, result, relationInfo.getForeignName(), relationInfo);
      }
      else {
        installRelationHandler(result, relationInfo, parent, relationInfo.getForeignName());
      }
    }
  }

  /**
   * Starts from UTF-8 and keeps it unless the store is a Query_persistent_store, which supplies
   * its own default encoding. The store is the document's own, or the default store when the
   * document is null or has none.
   */
  private String getEncoding(Managed_document aDocument)
  {
    String encoding = "UTF-8";
    
    Persistent_store store = null;

    if (aDocument != null) {
      store = aDocument.persistent_store();
    }

    if (store == null) {
      store = Managed_context.getDefaultContext().getDefaultPersistentStore();
    }

    if (store instanceof Query_persistent_store) {
      encoding = ((Query_persistent_store)store).getDefaultEncoding();
    }

    return encoding;
  }
  
  protected Managed_ui_document getView(Managed_document doc) throws Managed_exception
  {
    return doc.create_ui_document();
  }
  
   /**
    * Shorthand that opens the document at dialog level.
    */
   protected Managed_ui_document getView(Managed_document doc, Optional<Managed_ui_document> parent_ui_doc, Map<Object, Object> params) throws Managed_exception {
    return getView(doc, "dialog", parent_ui_doc, params);
  }
  
  /**
   * A null or empty level falls back to dialog, and an absent parent UI document is passed as
   * null.
   */
  protected Managed_ui_document getView(Managed_document doc, String level, Optional<Managed_ui_document> parent_ui_doc, Map<Object, Object> params) throws Managed_exception
  {
    return doc.create_ui_document(
        parent_ui_doc.isPresent() ? parent_ui_doc.get() : null, 
        fusion.lang.Strings.isEmpty(level) ? "dialog" : level, params
    );
  }

  /**
   * Shows the document's default UI document with no level, binding path or parent UI document.
   */
  protected void show_document(Managed_document doc) throws Managed_exception 
  {
    show_document(getView(doc), null, null, Optional.<Managed_ui_document>empty());
  }
  
  private ExecutorService executor_service()
  {
    return  Application.global_execution_service();
  }
  
  /**
   * Captures the source component and a synchronized copy of the parameters on the calling thread,
   * then shows the document on the Swing event thread. Any parent UI document is transformed
   * afterwards, even when showing throws.
   */
  protected void show_document(
      final Managed_ui_document doc, 
      final String level, 
      final String binding_path,
      final Optional<Managed_ui_document> parent_ui_doc 
  )
  {
    final Component source_component = (Component)getSource();
    final Map<Object, Object> params = Collections.synchronizedMap(new HashMap(getParameters().size()));
    params.putAll(getParameters());
    Swing.dispatch_to_edt(() ->
    {
      try {
        show_document_edt(doc, level, binding_path, parent_ui_doc, source_component, params);
      }
      finally {
        if(parent_ui_doc.isPresent()) {
          parent_ui_doc.get().transform();
        }
      }
    });
  }
  
  /**
   * Finds the application window that should own the view. It tries an explicit __window_source__
   * parameter, then the window or overlay around the source component, then the one around the
   * parent UI document's component. The result is empty when none of these exist, or when the
   * window manager knows no application window for the container.
   */
  protected final Optional<IApplicationWindow> window_owner(
      Optional<Managed_ui_document> parent_ui_doc,
      Optional<Component> source_component, 
      Map<Object, Object> params
  ) 
  {
    Window win = (Window)params.get("__window_source__");
    Container container = null;
    if(win != null){
      container = win;
    }
    else if(source_component.isPresent()) {
      container = Swing.window_or_overlay_ancestor(source_component.get());
    }
 
    if(container == null && !parent_ui_doc.isPresent()) {
      return Optional.<IApplicationWindow>empty(); 
    }
    
    if(container == null) {
      container = Swing.window_or_overlay_ancestor(parent_ui_doc.get().getComponent());
    }
    
    return Optional.<IApplicationWindow>ofNullable(Application.getWindowManager().getAppWindow(container));
  }
  
  /**
   * Records the level and binding path in params, requires a parent window to exist, and then
   * opens the document in a new IDAWindow.
   */
  protected boolean show_document_as_window(
      final Managed_ui_document doc, 
      final String level, 
      final String binding_path, 
      final Optional<Managed_ui_document> parent_ui_doc, 
      final Component source_component,
      final Map<Object, Object> params) 
  {
    params.put("wizard_level", level);
    params.put(Managed_ui_document.BINDING_PARAM_KEY, binding_path);
    
    if(this.parent_window() == null) {
      throw new IllegalStateException("no parent window");
    }
    
    new IDAWindow().showPage(new IDAPageDescriptor(doc));
    
    return true;

  }
  
  /**
   * Opens the document in a new dialog owned by the source component's window, calling
   * configure_dialog before the page is shown.
   */
  protected boolean show_document_as_dialog(
      Managed_ui_document doc, 
      String level, 
      String binding_path, 
      Optional<Managed_ui_document> parent_ui_doc, 
      Component source_component,
      Map<Object, Object> params) 
  {
    params.put("wizard_level", level);
    params.put(Managed_ui_document.BINDING_PARAM_KEY, binding_path);

    Window parent_window = Swing.window_ancestor(source_component);

    if(parent_window == null) {
      throw new IllegalStateException("no parent window");      
    }
    
    IDADialog newDialog = new IDADialog(parent_window);

    configure_dialog(newDialog);

    newDialog.showPage(new IDAPageDescriptor(doc));
    
    return true;
  }
  
  /**
   * Empty by default; show_document_as_dialog calls it before showing the page.
   */
  protected void configure_dialog(IDADialog dialog)
  {
    
  }
  
  /**
   * Inside an existing overlay dialog, the document is added as a view to that window's page and
   * true is returned at once. Otherwise a new History_page dialog with overlay enabled is built.
   * Its owner is the source component when that is a Window, else __window_source__ or the
   * source's window. The fullscreen parameter is parsed as a boolean defaulting to false, modality
   * comes from show_modal, and a cancelled dialog returns false.
   */
  protected boolean show_document_as_overlay(
      Managed_ui_document doc, 
      String level, 
      String binding_path, 
      Optional<Managed_ui_document> parent_ui_doc, 
      Component source_component,
      Map<Object, Object> params) 
  {
    params.put("wizard_level", level);
    params.put(Managed_ui_document.BINDING_PARAM_KEY, binding_path);
    
    Container window_or_dialog = source_component instanceof Window ? 
        (Window)source_component : Swing.window_or_overlay_ancestor(source_component);
        
    if(window_or_dialog instanceof Swing_overlay_dialog) {
      IApplicationWindow app_window = Application.getWindowManager().getAppWindow(window_or_dialog);
      
      Managed_app_view aView = new Managed_app_view(doc);
      
      app_window.getPage().showView(aView);
      
      return true;
    
    }
    
    // the action's parameters stay with each transform, as show_document_edt keeps them
    doc.put_default_parameters(parameter_arguments);
    doc.putParameters(params);
    
    IDAPageDescriptor descriptor = new IDAPageDescriptor(doc);
    Window win = (Window)params.get("__window_source__");
    
    if(win == null) {
      win = Swing.window_ancestor(source_component);
    }
    
    if(win == null) {
      throw new IllegalStateException("no parent window");      
    }
    IDADialog newDialog = new IDADialog(win);
    
    if(source_component instanceof Window) {
      newDialog = new IDADialog((Window)source_component);
    }
    
    newDialog.setPageClass(History_page.class);
    newDialog.setOverlayEnabled(true);
    
    Swing_overlay_dialog theDialog = (Swing_overlay_dialog) newDialog.getComponent();

    theDialog.fullscreen( Types.bool(Strings.nullToEmpty((String) params.get("fullscreen")), false));
    theDialog.modal(show_modal());

    newDialog.showPage(descriptor);
    
    return !newDialog.isDialogCancelled();
    
  }  
  
  /**
   * Overlay dialogs are non-modal unless a subclass returns true here.
   */
  protected boolean show_modal()
  {
    return false;
  }
  
  /**
   * Searches the views of every IDAWindow among all frames and returns the first one showing the
   * same template id and model document id.
   */
  private Optional<Managed_app_view> already_opened_view(final Managed_ui_document doc)
   {
    for (Frame frame : Frame.getFrames()) {
      IApplicationWindow app_window = Application.getWindowManager().getAppWindow(frame);
      if(app_window instanceof IDAWindow) {
        IDAWindow ida_window = (IDAWindow) app_window;
        for(IView view : ida_window.getPage().getViews()) {
          
          if(view instanceof Managed_app_view) {
            Managed_app_view managed_app_view = (Managed_app_view) view;
            String aTemplate = managed_app_view.ui_document().getTemplateId(); 
            String otherTemplate = doc.getTemplateId();
            Managed_document_id aManagedDocID = managed_app_view.ui_document().model_document().id(); 
            Managed_document_id otherID = doc.model_document().id();
            
            boolean already_open = aTemplate.equals(otherTemplate) && aManagedDocID.equals(otherID);
            
            if(already_open) {
              return Optional.<Managed_app_view>of(managed_app_view);
            }
          }
        }
      }
    }
    
    return Optional.<Managed_app_view>empty();
  }
  
  /**
   * Runs on the event thread, and pushes the level, binding path and parameters into the UI
   * document before any view is chosen. In the other branch, the owner's active view is reused
   * when it shows this UI document: its window is brought to front and it is re-transformed with
   * the new parameters. Otherwise a new view is added to the owner's page. Any throwable is
   * rethrown unchecked.
   */
  protected boolean show_document_edt(
      final Managed_ui_document doc, 
      final String level, 
      final String binding_path, 
      final Optional<Managed_ui_document> parent_ui_doc, 
      final Component source_component,
      final Map<Object, Object> params) 
  {
     try
    {
      Optional<IApplicationWindow> owner_window = 
          window_owner(parent_ui_doc, Optional.ofNullable(source_component), params)
      ;
      
      params.put("wizard_level", level);
      params.put(Managed_ui_document.BINDING_PARAM_KEY, binding_path);
      doc.put_default_parameters(parameter_arguments);
      doc.putParameters(params);
      Optional<Managed_app_view> already_opened_view = already_opened_view(doc);
      
      // owners that are neither single view pages nor IDA windows get the document in a window of its own
      if(!(owner_window.isPresent() && owner_window.get().getPage().getDescriptor() instanceof SingleViewPageDescriptor) && 
         (!owner_window.isPresent() || !(owner_window.get() instanceof IDAWindow)))
      {
        if(already_opened_view.isPresent()) {
          already_opened_view.get().getPage().getApplicationWindow().getPage().showView((IViewDescriptor) already_opened_view.get());          
        }
        else {
          IDAWindow newAppWindow = new IDAWindow();
          newAppWindow.showPage(new IDAPageDescriptor(doc));
        }
      }
      else
      {
        IView active_view = owner_window.get().getPage().getActiveView();
        
        Managed_app_view showME = active_view instanceof Managed_app_view ? (Managed_app_view) active_view : null;
        // Compares UI documents with equals, unlike already_opened_view, which compares template
        // and model document ids.
        if(showME != null && showME.ui_document().equals(doc)) {
          // already opened
          ((Window)showME.getPage().getApplicationWindow().getComponent()).toFront();
          showME.ui_document().putParameters(params);  
          showME.ui_document().transform(true);
        }
        else {
          Managed_app_view aView = new Managed_app_view(doc);
          owner_window.get().getPage().showView(aView);
        }
      }
      
      return true;
  }
  
  catch(Throwable thr) {
    throw new RuntimeException(thr);
  }
  }
  
  /**
   * True whenever the fixtures parameter holds a list, even an empty one.
   */
  protected boolean hasDefaultNodes()
  {
    return  getDefaultNodes() != null;
  }

  protected List<XML_node> getDefaultNodes()
  {
   // A non-list value under fixtures is ignored and gives null.
   Object dNodes = getParameter("fixtures");
    if (dNodes != null && (dNodes instanceof List)) {
      return ((List<XML_node>)dNodes);
    }
    return null;
  }

  /**
   * Resolves the UI document of the view that holds this action's source component. It falls back
   * to the page's active view and, on a single-view page, to the first view. The result is empty
   * when no application window or page is found, or when the view is not
   * Managed_ui_document_aware.
   */
  protected Optional<Managed_ui_document> getParentDocument(Window aWindow)
  {
    WindowManager wManager = Application.getWindowManager();
    IApplicationWindow appWin = null;
    if(aWindow instanceof IApplicationWindow) {
      appWin = (IApplicationWindow) aWindow;
    }
    else {
      appWin = wManager.getAppWindow(aWindow);
    }
    
    if(appWin != null && appWin.getPage() != null) {
      
      IView activeView = appWin.getPage().getViewForComponent((Component)getSource());
      if(activeView == null) {
        activeView = appWin.getPage().getActiveView();
      }

      if(activeView == null && appWin.getPage().getDescriptor() instanceof SingleViewPageDescriptor) {
        if(appWin.getPage().getViews().length > 0) {
          activeView = appWin.getPage().getViews()[0];
        }
      }
      
      if(activeView != null) {
        if(activeView instanceof Managed_ui_document_aware) {
          Managed_ui_document_aware uiDoc = (Managed_ui_document_aware) activeView;
          return Optional.<Managed_ui_document>of(uiDoc.ui_document());
        }
      }
    }
    return Optional.<Managed_ui_document>empty();
  }
  
  /**
   * Enables storing on the relation only around addReference, and disables it again even when
   * adding fails. The caller's original parent is marked changed when the link went to a different
   * document.
   */
  protected void establishRelationship(Managed_document parent, Managed_document child, String relationName,
      ManagedRelationDescription relation)
      throws Exception {
    relation.setStoreEnabled(true);
    try {
      relation.addReference(parent, child, relationName);
    }
    finally {
      relation.setStoreEnabled(false);
    }

    if (super_parent != parent && super_parent != null) {
      super_parent.setChanged();
    }
  }

  /**
   * Holds the most recently installed handler; each install replaces it.
   */
  private RelationHandler relation_handler;
  protected void installRelationHandler(Managed_document parent, ManagedRelationDescription relationInfo,
      Managed_document child, String foreignName)
  {    
    relation_handler = new RelationHandler(relationInfo, child, foreignName);
    parent.addDocumentListener(relation_handler);
  }

  /**
   * One-shot listener. Before the watched document is stored, it links that document to the held
   * parent, stores the parent, and then removes itself even if linking fails. Failures are
   * rethrown as RuntimeException.
   */
  protected class RelationHandler implements IDADocumentListener
  {

    private final ManagedRelationDescription relation_info;
    private final Managed_document parent;
    private final String foreign_name;

    public RelationHandler(ManagedRelationDescription relationInfo, Managed_document parent, String foreignName)
    {
      this.relation_info = relationInfo;
      this.parent = parent;
      this.foreign_name = foreignName;
    }

    public void onPreStore(Managed_document aDocument)
    {
      try {
        establishRelationship(this.parent, aDocument, this.foreign_name, this.relation_info);
        parent.store(File_line.file_line("onPreStore"));
        if (super_parent != parent  && super_parent != null) {
          super_parent.setChanged();
        }
      }
      catch (Exception e) {
        throw new RuntimeException(e);
      }
      finally {
        aDocument.removeDocumentListener(this);
      }
    }

    /**
     * Only the pre-store event is acted on; the other events are ignored.
     */
    public void onPostStore(Managed_document aDocument)
    {
    }

    public void onPreDelete(Managed_document aDocument)
    {
    }

    public void onPostDelete(Managed_document aDocument)
    {
    }
  };

  /**
   * Handles only a Managed_exception with error code PREVENT_SAVE: it shows a message dialog with
   * a fixed text followed by the exception message and reports the failure as handled. Everything
   * else returns false.
   */
  @Override
  protected boolean handleFailure(Throwable t)
  {
    boolean result = false;
    if(t instanceof Managed_exception)  {
        Managed_exception e = (Managed_exception) t;
        if(e.getErrorCode() == Managed_exception.ErrorCode.PREVENT_SAVE) {
          String content = 
              "Sie können nicht fortfahren.\n" +
              e.getMessage();
          new Message_dialog("", content).showPage();
          result = true;
        }
    };
    return result;
  }

  @Override
  public boolean execute(Map<Object, Object> parameters) throws Throwable
  {
    return super.execute(parameters);
  }
  
  
  
  
}
