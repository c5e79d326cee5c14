/*
 * Connects a managed model document to its UI side. It puts job parameters into each
 * transformation, records views and stores in a history manager, and adds a "Develop" submenu to
 * the edit actions for privileged users. Only the four-argument constructor registers a store
 * listener on the origin, and dispose removes it again. History is active only when a manager was
 * given and the root element's "history" attribute is not "no". The history manager also supplies
 * the history action list.
 */
package ima.controller;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import fad.app.impl.Application;
import fad.swingXt.action.GlobalCommandIds;
import fad.swingXt.action.Swing_action;
import fad.swingXt.action.Swing_action_list;
import fad.util.SystemUtil;

import ima.history.IMA_ui_history_mgr;
import ima.license.IMA_license;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Optional;

import javax.swing.SwingConstants;

import managed_data.Abstract_document;
import managed_data.IDADocumentListener;
import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.Managed_transformation_chain;
import managed_data.Managed_ui_document;

import model.IMA_counters;

import net.evvemex.ima.IMA_app_advisor;

public class IMA_ui_document extends Managed_ui_document implements SwingConstants
{
  /**
   * Set only by the four-argument constructor and null otherwise; a null manager turns off every
   * history feature in this class.
   */
  private final IMA_ui_history_mgr         ui_history_mgr;
  private final Local_event_handler        event_handler;

  public IMA_ui_document(String path, Managed_ui_document source, Managed_document _origin, IMA_ui_history_mgr history_mgr) throws Managed_exception
  {
    super(path, source, _origin);

    ui_history_mgr    =        history_mgr;
    event_handler     =        new Local_event_handler(this);

    // After each store of the model document, the listener adds this UI document to the history.
    _origin.addDocumentListener(event_handler);
  }


  public IMA_ui_document(Managed_document _origin)
  {
    super(_origin);

    event_handler =     new Local_event_handler(this);
    ui_history_mgr    =        null;
  }


  public IMA_ui_document(String name, Managed_ui_document prev_doc, Managed_document origin)
  {
    super(name, prev_doc, origin);

    ui_history_mgr    =        null;
    event_handler     =        new Local_event_handler(this);
  }


  @Override
  public void dispose()
  {
    super.dispose();
    
    // Unregisters the store listener so the model document stops calling back into this disposed
    // UI document.
    model_document().removeDocumentListener(event_handler);
  }


  /**
   * Static, and it holds the UI document only through a weak reference, so the model document's
   * listener list does not keep the UI document reachable.
   */
  private static class Local_event_handler implements IDADocumentListener
  {
    private final WeakReference<IMA_ui_document>   ui_document;
    
    
    public Local_event_handler(IMA_ui_document parent)
    {
      ui_document =     new WeakReference<>(parent);
    }
    
    
  	@Override
    public void onPostStore(Managed_document document)
  	{
  	  // The UI document may already have been collected; in that case the store is ignored.
  	  if (ui_document.get() == null)
  	    return;
  	  
      // addToHistory checks history_mgr_enabled itself, so a store with history disabled records
      // nothing.
      ui_document.get().addToHistory(ui_document.get());
  	}
  }

  
  @Override
  public boolean on_pre_transform(Managed_transformation_chain chain, Abstract_document _doc, Map<Object, Object> _job_params, boolean from_data_view)
  {
    // The counters may be null, and then no "broker_count" entry is added to the job parameters.
    IMA_counters counters =        IMA_app_advisor.instance().get_counters();

    if (counters != null)
      _job_params.put("broker_count", counters.brokers_count());
    
        
    /*
     * ----------------------------------------------------------------------------------*\
     * before starting our very first task, we will start a background task  to check the
     * validity of the 
     * license  
     * ----------------------------------------------------------------------------------+   
     */
    _job_params.put("start_license_task", IMA_managed_document.check_license());
    

    // The entries are put first so the map already holds them when the base class handles the
    // transformation.
    super.on_pre_transform(chain, _doc, _job_params, from_data_view);

    // Only view documents are recorded, and only while history is enabled; the base class result
    // is ignored and true is always returned.
    if (_doc.is_view() && history_mgr_enabled())
       addToHistory(this);
    
    return true; 
  }
  
  
  @Override
  protected void on_post_transform(Managed_transformation_chain chain, Abstract_document _doc, Map<Object, Object> _job_params)
  {
    // Only delegates to the base class; it is overridden here without extra steps.
    super.on_post_transform(chain, _doc, _job_params);
  }
  
  
  /**
   * an action list for the history items of this ui document.
   */

  @Override
  public Swing_action_list history_action_list()
  {
    Managed_document doc =     model_document();

    Optional customer_document = Optional.empty();

    // A customer is passed to the history manager only when the model document implements
    // Customer_supplier; otherwise the Optional stays empty.
    if (doc instanceof Customer_supplier)
        customer_document = ((Customer_supplier) doc).customer();

    // Without a history manager there is no history list, as in the base class; this is the only
    // place the manager's action list is built.
    if (ui_history_mgr == null)
      return null;

    // The manager builds the entries from the model document and its optional customer; the id and
    // the 22x22 icon identify this list in the UI.
    Swing_action_list list = ui_history_mgr.create_action_list(doc, customer_document);
    list.setId("historyActions");
    list.setSmallIcon(new FlatSVGIcon("images/history.svg", 22, 22));

    return list;
  }
  
  public IMA_ui_history_mgr history_mgr()
  {
    return ui_history_mgr;
  }
  
  public boolean history_mgr_enabled()
  {
    // An explicit "no" on the root element turns history off even when a manager exists; a missing
    // or other value leaves the decision to whether the manager is set.
    String history        =     xml_root_element.attr_val("history");
    if ("no".equals(history))
        return false;

    return ui_history_mgr != null;
  }
  

  private final void addToHistory(IMA_ui_document doc)
  {
    // This guard also guarantees ui_history_mgr is non-null before add is called.
    if (!history_mgr_enabled())
      return;

    ui_history_mgr.add(doc);
  }
  
  
  @Override
  protected Swing_action_list emplace_edit_actions()
  {
    Swing_action_list list        =     super.emplace_edit_actions();
    IMA_license       license     =     IMA_license.ima_license();
    IMA_sync_preferences prefs    =     IMA_sync_preferences.ima_sync_preferences();

    // The developer submenu appears if any one of these holds: IDE mode, an "imadev" or "support"
    // license permission, "dev" debug mode, or a developer license in the sync preferences.
    if (SystemUtil.IDE_MODE || license.has_permission("imadev") || license.has_permission("support") || Application.isDebugMode("dev") || prefs.has_license_developer())
    {
      Swing_action_list         dev_actions =     new Swing_action_list();
      
      dev_actions.setName("Develop");
      
      // The document name hides links to the test views when that view is already open, and it
      // labels the correction sync action.
      String doc_name        =     model_document().toString();
      // The entity name picks the entity-specific actions further down; for example, "Person" or
      // "Company" adds the data transfer actions.
      String user_id         =     model_document().entityName();

      Swing_action action;

      action =     new Swing_action("IMA-Notify"); action.setActionCommand("cmd_imanotify");
      dev_actions.add(action);

      action       =     new Swing_action("Deep Link Imports anzeigen");
      action.setActionCommand("cmd_show_view"); action.putParameter("id", "deeplink_overview_page");
      dev_actions.add(action);
      
      // Comparing by name keeps a view from offering a link to itself, for example no "Testfälle
      // anzeigen" entry while "Testfälle" is shown.
      if (!doc_name.equals("Testf\u00e4lle"))
      {
        action =        new Swing_action("Testf\u00e4lle anzeigen"); action.setActionCommand("cmd_show_view");
        action.putParameter("id", "testcases_page");

        dev_actions.add(action);
      }

      if (!doc_name.equals("Testresultate"))
      {
        action =        new Swing_action("Testresultate anzeigen"); action.setActionCommand("cmd_show_view");
        action.putParameter("id", "testresults_page");
        dev_actions.add(action);
      }


      
      action =      new Swing_action("Rechenhelfer (Dev)"); action.setActionCommand("cmd_open_calculator_dev");
      dev_actions.add(action);

      action =      new Swing_action("Schnellvergleich"); action.setActionCommand("cmd_new_online_comparison");
      dev_actions.add(action);

      action =      new Swing_action("Testf\u00e4lle (Web)"); action.setActionCommand("cmd_new_online_testcases");
      dev_actions.add(action);
      
      action =      new Swing_action("Online eVB Person");
      action.setActionCommand("cmd_new_online_evb_person");
      dev_actions.add(action);

      action =      new Swing_action("Online eVB Firma");
      action.setActionCommand("cmd_new_online_evb_company");
      dev_actions.add(action);

      action =      new Swing_action("Dokument Inspektor anzeigen"); action.setActionCommand("cmd_debug");
      
      dev_actions.add(action);

      action      =     new Swing_action("Korrekturabgleich f\u00fcr " + doc_name); action.setActionCommand("cmd_ima_correction_sync");
      // The action carries the model document's absolute id so the command knows which document to
      // sync.
      action.putParameter("id", model_document().id().absolute_id());
      dev_actions.add(action);


      action      =     new Swing_action("Timemachine erzeugen"); action.setActionCommand("cmd_create_timemachine");
      dev_actions.add(action);
      
      action      =     new Swing_action("check timemachine documents"); action.setActionCommand("cmd_check_timemachine");
      dev_actions.add(action);
      
      action      =     new Swing_action("Pr\u00fcfe Custom-URL (ima:...)"); action.setActionCommand("cmd_check_custom_url");
      dev_actions.add(action);
      
      action      =     new Swing_action("Datenbestand reparieren"); action.setActionCommand(GlobalCommandIds.ACTION_DATA_REPAIR);
      dev_actions.add(action);

      action      =     new Swing_action("Speicherabbild erzeugen"); action.setActionCommand(GlobalCommandIds.ACTION_HEAP);
      dev_actions.add(action);
      
      action      =     new Swing_action("Gr\u00f6\u00dfe in Archivdokumente schreiben"); action.setActionCommand(GlobalCommandIds.ACTION_WRITE_ARCHIVE_DOCS_SIZE);
      dev_actions.add(action);

      // Moving records and fixing archive customer references only apply to customer entities,
      // Person or Company; both actions take the document's absolute id as "src_id".
      if (user_id != null && (user_id.equals("Person") || user_id.equals("Company")))
      {
        action       =   new Swing_action("Datens\u00e4tze \u00fcbertragen");
        action.setActionCommand("cmd_new");
        action.putParameter("config", "evvemex/ima/app/move_data/1.1/config.xml");
        action.putParameter("src_id", model_document().id().absolute_id());
        dev_actions.add(action);
        
        action       =   new Swing_action("Kundenreferenzen im Archiv beheben");
        action.setActionCommand("cmd_fix_archive_customer_references");
        action.putParameter("src_id", model_document().id().absolute_id());
        dev_actions.add(action);
      }

      if (user_id != null && (user_id.equals("Contract") || user_id.equals("Note")))
      {
        // Reads the id of the reference whose relation is "Kunde"; an empty result means no
        // customer reference, so the recreate action is left out.
        String cust_id        =    model_document().xpath_text("/*/References/Reference[@relation eq 'Kunde']/@id");
        if (!cust_id.isEmpty())
        {
          action       =   new Swing_action("Kunde wieder anlegen");
          action.setActionCommand("cmd_recreate_customer");
          action.putParameter("id", cust_id);
          dev_actions.add(action);
        }
      }

      action       =     new Swing_action("IDA Sandbox");
      action.setActionCommand("cmd_new");
      action.putParameter("config", "evvemex/ima/sandbox/1.1/config.xml");
      dev_actions.add(action);

        // All developer actions go into the base list as one nested submenu named "Develop", after
        // the base edit actions.
        list.add(dev_actions);
    }
    
    return list;
  }

}
