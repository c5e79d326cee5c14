/*
 * Controller for a person document that prepares its XSL transformations, propagates its address
 * to related documents after storing, and keeps the person's depot contracts in sync with Inex
 * responses. Before each transformation, on_pre_transform injects the id of the newest scoring
 * note, which scoring_id caches until the persistent store's modification anchor moves. The
 * default chain runs "validate" only until it has run once, "generate_discount_releases" only when
 * requested, and then "check". After a store, address fields are copied on a single background
 * thread to linked documents whose "Adresse" points back into the chain of already updated
 * documents. update_depots_from_inex requests depots, then creates or updates each one via
 * emplace_depot, depot and update_depot.
 */
package ima.controller;

import fad.app.error.Error_support;
import fad.swingXt.binding.data.Predicate;
import fad.swingXt.event.Default_message_event_bus;
import fad.swingXt.renderer.Caption_supplier;
import fad.util.Assert;

import inex.messaging.Inex_message_handler;
import inex.messaging.Inex_status_nok_exception;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import galteza.text.Strings;

import managed_data.Abstract_document;
import managed_data.File_line;
import managed_data.Managed_configuration;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_fetch_request;
import managed_data.Managed_relation_list;
import managed_data.Managed_stylesheet;
import managed_data.Managed_transformation_chain;
import managed_data.Managed_ui_document;
import managed_data.Query_persistent_store;
import managed_data.SQLDB_persistent_store;
import managed_data.Transformation_scope;
import managed_data.XMLDB_persistent_store;
import managed_data.Xsl_transformation_chain_element;

import net.evvemex.xml.om.types.Contract_depot;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.XmlDocument;
import ixrerix.jaxp.JAXP_node;

public class Person
extends 
    Contact_base
implements 
    Related_person_supplier
  , Customer
  , Customer_supplier
  , Caption_supplier
{
  /**
   * Set by on_post_transform once the "validate" stylesheet has produced output; the chain's
   * validate element checks it, so validation runs at most once per instance because nothing shown
   * resets it.
   */
  boolean validatehasRun = false;

  /**
   * Adds the scoring parameter before the superclass sees the map, and always reports true
   * regardless of what the superclass hook returns.
   */
  @Override
  protected boolean on_pre_transform(Managed_transformation_chain transformation_chain, Abstract_document source, Map<Object,Object> parameters, boolean start) 
  {
    emplace_xsl_params(parameters);
    super.on_pre_transform(transformation_chain, source, parameters, start);
    return true;
  }

  /**
   * Only the stylesheet named "validate" matters here; a stylesheet with a null name is ignored.
   */
  @Override
  protected void on_post_transform(XmlDocument output, Managed_stylesheet stylesheet) 
  {
    if (stylesheet.name() != null && stylesheet.name().equals("validate")) {
        validatehasRun = true;
    }
  }

  
  /**
   * Cached result of scoring_id; it may legitimately be null when no scoring note exists.
   */
  private String scoring_id;
  /**
   * Store modification anchor at the time scoring_id was last queried; 0 means it has never been
   * queried.
   */
  private long   scoring_anchor;
  protected String scoring_id()
  {
    long modification_anchor = Managed_context.getDefaultContext().getDefaultPersistentStore().modification_anchor();
    boolean anchor_moved = scoring_anchor < modification_anchor;
    // Cache hit only after a first query and while the store's anchor has not advanced, e.g.
    // cached at 42 and store still at 42 returns the cached id, while store at 43 queries again.
    // If the store reports 0, every call queries.
    if (scoring_anchor > 0 && !anchor_moved) 
    {
      return scoring_id;
    }
    
    // The context is assigned lazily because the store lookup below needs it.
    if (ctx == null) 
    {
        assign();
    }
    try 
    {
        // A store that is not a Query_persistent_store raises ClassCastException, which the catch
        // below reports and turns into a null result.
        Query_persistent_store store = (Query_persistent_store) ctx.getDefaultPersistentStore();
        // XMLDB selects scoring Note documents referencing this id, newest Datum first. The SQL
        // variant matches lowercased XmlData by regex, with the id lowercased and '+' escaped,
        // accepting id and type attributes in either order, and orders by the text inside <datum>:
        // SUBSTR starts at 8, right after the 7-character "<datum>", and its length drops 15
        // characters for "<datum>" plus "</datum>".
        String query = null;
        if (store instanceof XMLDB_persistent_store) 
        {
            query = "for $r in collection('ima/Note')/*[References/Reference[@id='"
                + id().absolute_id() 
                + "']][@type='scoring'] order by $r/Datum descending return $r";
        } 
        else if (store instanceof SQLDB_persistent_store) {
            /* SQL xmlQuery */
                query = "WHERE (LOWER(Id) LIKE '/db/ima/note%')\n"
                + "AND ((LOWER(XmlData) REGEXP '.+(<references\\\\s*>).*(<reference\\\\s*id\\\\s*=\\\\s*\""
                + id().absolute_id().toLowerCase().replace("+", "\\\\+")
                + "\"\\\\s*type\\\\s*=\\\\s*\"scoring\"\\\\s*/>).+')\n"
                + "    OR (LOWER(XmlData) REGEXP '.+(<references\\\\s*>).*(<reference\\\\s*type\\\\s*=\\\\s*\"scoring\"\\\\s*id\\\\s*=\\\\s*\""
                + id().absolute_id().toLowerCase().replace("+", "\\\\+")
                + "\"\\\\s*/>).+'))\n"
                + "ORDER BY CAST(SUBSTR(REGEXP_SUBSTR(LOWER(XmlData), '<datum>.+</datum>'), 8, LENGTH(REGEXP_SUBSTR(LOWER(XmlData), '<datum>.+</datum>'))-15) AS DATETIME);";
        }
        List database_response = Managed_context.getDefaultContext().getFirstQueryService().queryDocuments(query);
        // Recorded before inspecting the result, so an empty answer is cached as null until the
        // anchor moves again.
        scoring_anchor = modification_anchor;
        if (database_response.size() <= 0) 
        {
            scoring_id = null;
            return null;
        } 
        else 
        {
            
            // The SQL query sorts by Datum ascending, so there the newest scoring note is the last row.
            XML_node root = (XML_node)database_response.get(store instanceof SQLDB_persistent_store ? database_response.size() - 1 : 0);
            // The note's id attribute is normalised through Managed_document_id so the parameter
            // always carries the absolute form.
            String note_id = root.xpath_text("/Note/@id");
            Managed_document_id db_id = new Managed_document_id(note_id);
            scoring_id = db_id.absolute_id();
            return scoring_id;
        }
    } 
    catch (Exception e) 
    {
        Error_support.report(e);
    }
    return null;
  }
  

  /**
   * Puts the value under "scoring_id"; a null result is still put, so the key is always present.
   */
  private void emplace_xsl_params(Map<Object,Object> parameters)
  {
    parameters.put("scoring_id", scoring_id());
  }

    /**
     * Only the exact string "true" enables the discount-releases step; a missing or null parameter
     * disables it.
     */
    protected boolean gen_discount_releases_xsl_enabled(Transformation_scope scope)
    {
      
      return "true".equals(scope.parameters.get("on_show_discounts"));
    }


    /***
    *  hook to create a default transformation chain from configuration
    */
    @Override
    protected Managed_transformation_chain create_default_transformation_chain()
    {
        // Delegates to the overload so callers can also fill a chain they have already created.
        Managed_transformation_chain chain = new Managed_transformation_chain(this);
        return create_default_transformation_chain(chain);
    }

    /**
     * Order matters: validate, then generate_discount_releases, then check. The first two are
     * skipped when their template is not configured; check is always added.
     */
    protected Managed_transformation_chain create_default_transformation_chain(Managed_transformation_chain chain)
    {
        Managed_configuration config = configuration();
        Managed_stylesheet stylesheet;
        
        stylesheet = config.getTemplate("validate");
        if (stylesheet != null) 
        {
          // The predicate is evaluated per run, so after the first validate output sets
          // validatehasRun, later transformations skip this step.
          chain.add(new Xsl_transformation_chain_element(stylesheet, scope -> {
            return !validatehasRun;
        }));
       }

      stylesheet = config.getTemplate("generate_discount_releases");
      if (stylesheet != null) chain.add(new Xsl_transformation_chain_element(stylesheet, scope -> gen_discount_releases_xsl_enabled(scope)));

      stylesheet = config.getTemplate("check");
      chain.add(new Xsl_transformation_chain_element(stylesheet));

      return chain;
    }   

  
    @Override
    public Managed_ui_document create_ui_document(
        Managed_ui_document parent
      , String controller_key
      , Map<Object, Object> initargs
    ) throws Managed_exception 
    {
      // The UI document gets this controller and its history manager; initargs are applied as its
      // parameters after construction.
      Person_ui_document ui = new Person_ui_document(controller_key, parent, this, ima_history_mgr());
      ui.putParameters(initargs);
      return ui;
    }
    /**
     * Set by set_value when an element other than the root element is changed.
     */
    private boolean asset_has_changed = false;
    /**
     * Both collections start with this person's id. The first holds ids whose address may be
     * copied to documents whose "Adresse" references them; the second marks visited documents so
     * cyclic relations terminate.
     */
    @Override
    protected void on_post_store(boolean on_validate)
    {
      /* propagate this person's address to related documents whose 'Adresse' refers to an already processed document */
      Collection<String> own_related_assets = new ArrayList<String>();
      Collection<String> changed_related_assets = new ArrayList<String>();
      // add own id to processed documents
      own_related_assets.add(id().absolute_id());
      changed_related_assets.add(id().absolute_id());
      update_related_assets(this, own_related_assets, changed_related_assets);
      super.on_post_store(on_validate);
    }
    
    /**
     * One shared thread for all Person instances, so scheduled address updates run one at a time
     * off the caller's thread.
     */
    private static final ScheduledExecutorService store_executor_service = Executors.newSingleThreadScheduledExecutor();
    /**
     * Walks the named relations of assetDoc depth-first. Example: when person A is stored, a
     * spouse B whose Adresse is A's id is updated and added to own_related_assets, then B's child
     * C whose Adresse is B's id is also updated. C receives A's address, because each task reads
     * this person's fields.
     */
    private void update_related_assets(Managed_document assetDoc, Collection<String> own_related_assets, Collection<String> changed_related_assets) 
    {
      // Only these relation names are followed; other relations are never touched.
      String[] related_asset_names = new String[] 
      {
        "Ehe"
      ,"Gemeinschaft"
      ,"Kinder"
      ,"Eltern"
      ,"Asset"
      };
      for (int i = 0, end_i = related_asset_names.length; i < end_i; i++) 
      {
        for (Managed_document related_asset : assetDoc.getRelational(related_asset_names[i])) 
        {
          // Null entries and documents already visited on this walk are skipped.
          if (related_asset != null && !changed_related_assets.contains(related_asset.id().absolute_id())) 
          {
            Object ref = related_asset.get("Adresse");
            // A related document is updated only when its Adresse is a String naming a document
            // already in the chain; anything else, including null, is skipped without recursing.
            if (!(ref instanceof String) || !own_related_assets.contains((String)ref)) { continue; }
            // Added before recursion so documents that point at this related document are also
            // reached.
            own_related_assets.add(related_asset.id().absolute_id());
            // Runs about 1 ms later on the executor thread; the field values of this person are
            // read when the task runs, not when it is scheduled.
            store_executor_service.schedule(() -> {
              try {
                // Nulls become empty strings so a missing field compares equal to an empty one.
                String                PLZ      = Strings.nullToEmpty((String)get("PLZ"));
                String                _PLZ     = Strings.nullToEmpty((String)related_asset.get("PLZ"));
                String                Ort      = Strings.nullToEmpty((String)get("Ort"));
                String                _Ort     = Strings.nullToEmpty((String)related_asset.get("Ort"));
                String                Strasse  = Strings.nullToEmpty((String)get("Strasse"));
                String                _Strasse = Strings.nullToEmpty((String)related_asset.get("Strasse"));
                String                HNR      = Strings.nullToEmpty((String)get("Hausnummer"));
                String                _HNR     = Strings.nullToEmpty((String)related_asset.get("Hausnummer"));
                String                Az       = Strings.nullToEmpty((String)get("Adresszusatz"));
                String                _Az      = Strings.nullToEmpty((String)related_asset.get("Adresszusatz"));
                String             Bundesld    = Strings.nullToEmpty((String)get("Bundesland"));
                String             _Bundesld   = Strings.nullToEmpty((String)related_asset.get("Bundesland"));
                String             Land        = Strings.nullToEmpty((String)get("Land"));
                String             _Land       = Strings.nullToEmpty((String)related_asset.get("Land")); 
                // The four core address fields are always compared; Adresszusatz, Bundesland and
                // Land count as a difference only for Person targets.
                if (   !PLZ.equals(_PLZ) 
                    || !Ort.equals(_Ort) 
                    || !Strasse.equals(_Strasse)
                    || !HNR.equals(_HNR) 
                    || (related_asset instanceof Person 
                        && (!Az.equals(_Az) || !Bundesld.equals(_Bundesld) || !Land.equals(_Land)))) 
                {
                    related_asset.set("PLZ", get("PLZ"));
                    related_asset.set("Ort", get("Ort"));
                    related_asset.set("Strasse", get("Strasse"));
                    related_asset.set("Hausnummer", get("Hausnummer"));
                    // Asset targets receive only the four core fields. Other targets get the three
                    // extra fields when they differ, but only once the outer condition has already
                    // found a difference.
                    if (!(related_asset instanceof Asset) && (!Az.equals(_Az) || !Bundesld.equals(_Bundesld) || !Land.equals(_Land))) {
                        related_asset.set("Adresszusatz", get("Adresszusatz"));
                        related_asset.set("Bundesland", get("Bundesland"));
                        related_asset.set("Land", get("Land"));
                    }
                    // Marks the related document dirty before storing it; storing a Person this
                    // way triggers its own on_post_store and a fresh propagation walk.
                    related_asset.setChanged(true);
                    related_asset.store(File_line.file_line("update_related_assets"));
                }
              
              }
              catch(Managed_exception err) {
                // Store failures are only passed to Assert.debug; the remaining updates still run.
                Assert.debug(err);
              }
            }, 1, TimeUnit.MILLISECONDS);
            // Marked as visited even though the asynchronous update may not have run yet.
            changed_related_assets.add(related_asset.id().absolute_id());
            // Assets are end points: their own relations are not followed.
            if (!(related_asset instanceof Asset)) 
            {
              update_related_assets(related_asset, own_related_assets, changed_related_assets);
            }
          }
        }
      }
    }

    /**
     * Normalises the returned node to an element: when the changed node is an attribute, its
     * parent element is returned instead.
     */
    @Override
    public Optional<XML_node> set_value(String path, String value)
    {
      Optional asset = super.set_value(path, value);
      if (!asset.isPresent()) 
      {
          return asset;
      }
      Object node = asset.get();
      if (((XML_node)node).isAttribute()) 
      {
          node = ((XML_node)node).parent();
          asset = Optional.of(node);
      }
      // A change to the root element itself, or to one of its attributes, leaves asset_has_changed
      // untouched.
      if (!((XML_node)node).isSame(xml_root_element())) 
      {
          asset_has_changed = true;
      }
      return asset;
    }
  
    @Override
    protected void on_state_transition(Managed_document.StateType type) 
    {
        super.on_state_transition(type);
    }
  
    @Override
    public Optional<Customer> related_person()
    {
        // A person is its own related person and its own customer, so both suppliers always return
        // a present Optional.
        return Optional.of(this);
    }
  
    @Override
    public Optional<Customer> customer()
    {
        return Optional.of(this);
    }
    
    public String firstname() 
    {
        return (String)get("Vorname");
    }
    
    public String lastname() 
    {
        return (String)get("Name");
    }

    @Override
    public String full_name() 
    {
        return galteza.text.StringBuilder.separator(" ").skipNull().join(firstname(), lastname());
    }
  
    public String zip_code()
    {
        return (String)get("PLZ");
    }
        
    public String city() 
    {
        return (String)get("Ort");
    }

    @Override
    public String location() 
    {
        return galteza.text.StringBuilder.separator(" ").skipNull().join(zip_code(), city()).trim();
    }
    
    /**
     * Unlike full_name, nulls become empty strings and the result is trimmed, so a person with
     * only a last name yields just that name.
     */
    @Override
    public String caption() 
    {
      String first_name   = Objects.toString(get("Vorname"), "");
      String last_name    = Objects.toString(get("Name"), "");
      return first_name.concat(" ").concat(last_name).trim();
    }
    
    /**
     * Fetches contracts of the depot class whose Kunde is this person. Each result that is an
     * instance of Contract is reconfigured with the depot configuration, rebuilt as a
     * Contract_depot from its XML and stored, so calling this method can write to the store.
     */
    public List<Contract_depot> depots() throws Managed_exception
    {
      List<Contract_depot> depots = new ArrayList<Contract_depot>();

      List<Contract_depot> casted_depots = new ArrayList<Contract_depot>();
    	Managed_fetch_request fetch_request = new Managed_fetch_request.ManagedDocumentFetchRequest<>("Contract");
        	fetch_request.add(new Predicate("Sparte", "eq", "/db/ima/Class/Depots.xml"));
        	fetch_request.add(new Predicate("Kunde", "eq", id().absolute_id()));
    	try 
      {
        List<Managed_document> results = fetch_request.execute();
        
        for (Managed_document model : results) 
        {
          if (model instanceof Contract) 
          {
            model.configuration(Managed_configuration.config_by_path("evvemex/ima/contract/depot/1.1/config.xml"));
            model = Contract_depot.create(new StringReader(model.toXml()));
            model.setChanged();
            model.store(File_line.file_line("depots"));
          }
          // The rebuilt document replaces the fetched one in the list; other results are cast
          // directly.
          casted_depots.add(((Contract_depot)model));
        }
	    } 
      catch (Managed_exception err) 
      {
	      // A fetch error is rethrown, so no depot is taken as missing and stored again.
	      Assert.debug(err);
	      throw err;
	    }
      return casted_depots;
    }
    /**
     * Sends a getDepots request built from fetch_parms, records the external customer numbers,
     * then creates or updates every returned depot and finally loads fund rates for known depots
     * absent from the response. Returns false only when the response holds no contracts.
     */
    public boolean update_depots_from_inex(HashMap fetch_parms, Default_message_event_bus event_bus, Inex_message_handler inex_mgr) throws Exception
    {  
      // request via Inex
      String depots_request = inex_mgr.header_string();
      // The request body is derived from fetch_parms, whose entries are also treated below as
      // address key to customer number pairs.
      String depots_body    = inex_mgr.get_depots_request_string(fetch_parms);
      String depot_list_xml = inex_mgr.inex_request_message("getDepots", depots_request, depots_body);

      try {
        // Parses the reply; a NOK status arrives as Inex_status_nok_exception, which is logged and
        // rethrown.
        XML_node fetch_response = inex_mgr.inex_message(depot_list_xml);
        // process all contracts (containing Depots)
        List<XML_node> contract_nodes = fetch_response.xpath("//*[name()='inex:Response']/*[name()='Contract']");
          
        // Customer numbers are updated for every entry before the contract check, so they change
        // even when no depots come back. Keys and values must be Strings or the cast fails.
        Set depot_addr_keys = fetch_parms.entrySet();
        for (Iterator it = depot_addr_keys.iterator(); it.hasNext();){
            //iterate over my (addr -> nummer) keys
            Map.Entry each_addr_entry = (Map.Entry) it.next();
            String addr_key = (String) each_addr_entry.getKey();
            String addr_val = (String) each_addr_entry.getValue();
            update_external_customer_nr(addr_key, addr_val);
        } 

        if (contract_nodes.size() == 0 ) 
        {
          return false;
        }
        else 
        {
          ArrayList<String> found_depots = new ArrayList();
          
          XML_node contract_node;

          for(Iterator c_it = contract_nodes.iterator();c_it.hasNext();){
            contract_node = (XML_node)c_it.next();
            // The depot number is read from the nested Contract element; it is used both for
            // progress messages and to exclude the depot from the later rate refresh.
            String depot_nr = contract_node.xpath_text("*[name()='Contract']/*[name()='Parameter' and @key='Depotnummer']");
            event_bus.description("Depot " + depot_nr + " abrufen...");
            // Each call looks its depot up through depots(), which re-fetches all of this person's
            // depots per contract node.
            emplace_depot(inex_mgr, contract_node, event_bus);
            found_depots.add(depot_nr);
          }

          // Load rates for all remaining depots
          if (get("Depots") instanceof Managed_relation_list depot_list) 
          {
            // Fund rates are fetched only for depots in the "Depots" relation list whose number
            // was not in the response; emplace_depot already loaded rates for the others.
            Iterator depot_list_it = depot_list.iterator();
            while ( depot_list_it.hasNext() ) 
            {
              Object each_depot_item = depot_list_it.next();
              if (each_depot_item instanceof Contract_depot) 
              {
                Contract_depot each_depot = (Contract_depot)each_depot_item;
                // A missing Nummer becomes "", which never matches a found depot unless the
                // response also yielded an empty number.
                String reader_address = Strings.nullToEmpty((String) each_depot.get("Nummer"));
                if (!found_depots.contains(reader_address)) {
                    event_bus.description("Kurse für Depot " + reader_address + " abrufen...");
                    each_depot.get_fund_rates();
                }
              }
            }
          }
          
          return true;
        } // end else (contract_nodes.size() > 0)
      } // end try
      catch (Inex_status_nok_exception t)
      {
        Assert.debug(t);
        throw t;
      }
    } // end update_depots_from_inex

    /**
     * Fetches the full depot with getDepot and either updates the matching existing depot or
     * stores a new one under a freshly created Contract id; fund rates are loaded in both cases.
     */
    private void emplace_depot( Inex_message_handler inex_mgr, XML_node next_contract, Default_message_event_bus event_bus) throws Exception
    {
      String depot_request = inex_mgr.header_string();
      String depot_number  = next_contract.xpath_text("*[name()='Contract']/*[name()='Parameter' and @key='Depotnummer']");
      String anbieter_id   = next_contract.xpath_text("*[name()='References']/*[name()='Reference' and @relation='Anbieter']/@id");
      String contract_id   = next_contract.xpath_text("@*[name()='id']"); 

      Optional maybe_depot = depot(depot_number, anbieter_id);
      // An empty id tells the getDepot request that no local depot exists yet.
      String depot_id = maybe_depot.isPresent() ? ((Contract_depot)maybe_depot.get()).id().absolute_id() : "";
      // execute inex_request
      String depot_detail_xml = inex_mgr.inex_request_message("getDepot", depot_request, inex_mgr.get_depot_request_string("", "", id().absolute_id(), depot_number, contract_id, depot_id));
      // Only the first Contract element in the detail reply is used.
      XML_element doc_elem = inex_mgr.inex_message(depot_detail_xml).xpath_elem("//*[name()='Contract']");
      if (maybe_depot.isPresent()) 
      {
        // The renew flag makes update_depot stamp the current date, so an existing depot is always
        // stored.
        update_depot((Contract_depot)maybe_depot.get(), doc_elem, true);
        event_bus.description("Kurse für Depot " + depot_number + " abrufen...");
        Contract_depot existing_depot = (Contract_depot)maybe_depot.get();
        existing_depot.get_fund_rates();
      } 
      else 
      {
        // The new id overwrites the id attribute from the reply before the document is built, so
        // the stored depot gets a local Contract id.
        doc_elem.attr_val("id", persistent_store().createId("Contract").absolute_id());
        // The serialized element must describe a depot document, since the result is cast to
        // Contract_depot.
        Contract_depot new_depot = (Contract_depot)Managed_document.create(new StringReader(doc_elem.serialize()));
        new_depot.get_fund_rates();  
        new_depot.setChanged(true);
        new_depot.store(File_line.file_line("emplace_depot"));
      }
    }

    /**
     * Returns the first depot whose Depotnummer and Anbieter reference both match; the provider id
     * is compared with Objects.equals, so a null id matches only a depot without that reference.
     */
    private Optional<Contract_depot> depot(String depot_number, String anbieter_id) throws Managed_exception
    {
      List<Contract_depot> found_depots = depots();
      String current_depot_num;
      String current_anbieter_id;
      for (Iterator i = found_depots.iterator(); i.hasNext();)
      {
          Contract_depot curr_depot = (Contract_depot) i.next();
          current_depot_num     = curr_depot.xpath_text("/*/Contract/Parameter[@key='Depotnummer']");
          current_anbieter_id   = curr_depot.xpath_text("/*/References/Reference[@relation='Anbieter']/@id");
          if (depot_number.equals(current_depot_num) && Objects.equals(anbieter_id, current_anbieter_id))
          {
              return Optional.of(curr_depot);
          }
      }
      return Optional.empty();   
    }
  
    /**
     * Merges a freshly fetched depot element into an existing depot, field by field, and stores it
     * only when something changed or a date renewal was requested.
     */
    public void update_depot(Contract_depot current_depot, XML_element new_depot_elem, boolean do_renew_date) throws Exception
    {
        XML_element doc_elem;
        XML_element current_root_elem;
        boolean doc_update = false;
        // '<Parameter key="geschlossen">...
        String nd_geschlossen = new_depot_elem.xpath_text("*[name()='Contract']/*[name()='Parameter' and @key='geschlossen']");
        String _nd_geschlossen = null;
          
        // DepotPositions Update
        current_root_elem = current_depot.xpath_elem("/*");
        doc_elem = current_depot.xpath_elem("/*/DepotPositions");
        // Positions with zero shares are left out of the comparison.
        List c_elem_depots = current_depot.xpath("DepotPositions/Position[number(Anteile) != 0]");
        XML_node curr_node;
        String _c_key = "";
        // Builds a fingerprint from ID and share count in document order, e.g. positions (A,10),
        // (B,0), (C,5) give "A10C5".
        for (Iterator i = c_elem_depots.iterator(); i.hasNext();){
            curr_node = (XML_node) i.next();
            _c_key += curr_node.xpath_text("ID");
            _c_key += curr_node.xpath_text("Anteile");
        }
        XML_element new_elem_depots = new_depot_elem.xpath_elem("*[name()='DepotPositions']");
        // Same fingerprint for the incoming element, using namespace-agnostic name() tests.
        List n_elem_depots = new_depot_elem.xpath("*[name()='DepotPositions']/*[name()='Position'][number(*[name()='Anteile']) != 0]");
        String _n_key = "";
        for (Iterator i = n_elem_depots.iterator(); i.hasNext();){
            curr_node = (XML_node) i.next();
            _n_key += curr_node.xpath_text("*[name()='ID']");
            _n_key += curr_node.xpath_text("*[name()='Anteile']");
        }

        // Any difference in the fingerprints replaces the whole DepotPositions block; the old
        // block is removed only when it is a JAXP_node.
        if (!_n_key.equals(_c_key)){
            if (doc_elem != null && doc_elem instanceof JAXP_node){
                current_root_elem.remove_child(doc_elem);
            }
            current_root_elem.append_child(new_elem_depots);
            doc_update = true;
        }

        // Update Produkt-Ref for old Depots
        String nd_prod_id = Strings.nullToEmpty(new_depot_elem.xpath_text("*[name()='References']/*[name()='Reference' and @relation='Produkt']/@id"));
        String _nd_prod_id = Strings.nullToEmpty(current_depot.xpath_text("/*/References/Reference[@relation='Produkt']/@id"));
        // The product reference is copied whenever it differs, including when the new value is
        // empty.
        if (!nd_prod_id.equals(_nd_prod_id)){
            current_depot.set_value("/*/References/Reference[@relation='Produkt']/@id", nd_prod_id);
            doc_update = true;
        }

        // Update Anbieter-Ref for old Depots
        String nd_anbieter_id = Strings.nullToEmpty(new_depot_elem.xpath_text("*[name()='References']/*[name()='Reference' and @relation='Anbieter']/@id"));
        String _nd_anbieter_id = Strings.nullToEmpty(current_depot.xpath_text("/*/References/Reference[@relation='Anbieter']/@id"));
        // The provider reference is copied only when the new value is non-empty, so an empty
        // provider in the reply never clears it.
        if (!nd_anbieter_id.equals(_nd_anbieter_id) && !"".equals(nd_anbieter_id)){
            //compare new anbieter-id with the previous version, if new anbieter-id isn't empty
            current_depot.set_value("/*/References/Reference[@relation='Anbieter']/@id", nd_anbieter_id);
            doc_update = true;
        }

        nd_geschlossen = Strings.nullToEmpty(nd_geschlossen);
        _nd_geschlossen = Strings.nullToEmpty(current_depot.xpath_text("*[name()='Contract']/*[name()='Parameter' and @key='geschlossen']"));
        // A depot already marked "yes" keeps its closed state; otherwise any differing value,
        // including empty, is copied.
        if (!_nd_geschlossen.equals("yes") && !nd_geschlossen.equals(_nd_geschlossen)) { // don't update closed contracts
            current_depot.set_value("/Contract/Contract/Parameter[@key='geschlossen']", nd_geschlossen);
            doc_update = true;       
        }
        // Stamps the local date and time as yyyy-MM-dd HH:mm:ss and refreshes derived fields from
        // the root element; this alone forces a store.
        if (do_renew_date) {
            // Renew Date
            current_depot.set_value("/Contract/Datum", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            
            current_depot.refresh_fields(current_depot.xml_root_element());
            doc_update = true;
        }
        // An application in status "antrag" is promoted to "vertrag" on every update.
        if (current_depot.get("Status").equals("antrag")) {
            current_depot.set("Status", "vertrag");
            doc_update = true;
        }
        
        // Nothing is written unless one of the steps above set doc_update.
        if (doc_update) {
            current_depot.setChanged();
            current_depot.store(File_line.file_line("update_depot"));
        }
    }
}
