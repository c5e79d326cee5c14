/*
 * Represents a contract document stored as managed XML. Computed properties are served by get,
 * with other properties passed through to the base class. Before each XSL transformation it adds a
 * contract-document stylesheet, an optional one-off depot-config step, a seal and the XML of
 * related mails, issued vertrag and customer archive documents as parameters. Archiving seals the
 * document, prints the sealed printouts, stores the document, stamps unsent mails and closes the
 * status; any failure rolls the seal back. It also queries the remote order status, issues a
 * "vertrag" copy from an "antrag", creates change requests, and after each store recomputes bundle
 * termination dates on a background task.
 */
package ima.controller;

import appKit.download.Download_Exception;

import de.zendavio.util.Assert;
import de.zendavio.util.DateUtil;

import fad.app.error.Error_support;
import fad.messaging.IMA_msg_handler;
import fad.messaging.MessageInterface;
import fad.messaging.MessageProvider;
import fad.messaging.sync.ISynchronizeManager;
import fad.swingXt.binding.data.Predicate;
import fad.swingXt.event.Default_message_event_bus;
import fad.swingXt.event.Default_progress_event_bus;
import fad.swingXt.task.Task_base;
import fad.util.StringUtil;

import fusion.lang.Strings;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import managed_data.Abstract_document;
import managed_data.File_line;
import managed_data.Managed_configuration;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_fetch_request;
import managed_data.Managed_meta_data;
import managed_data.Managed_stylesheet;
import managed_data.Managed_transformation_chain;
import managed_data.Managed_ui_document;
import managed_data.Transformation_scope;
import managed_data.Xsl_transformation_chain_element;
import managed_data.print.IDAPrintException;
import managed_data.print.Printing;

import net.evvemex.ima.gui.action.IMA_printing;
import net.evvemex.ima.gui.action.Print_action;
import net.evvemex.ima.messaging.ContractMessage;
import net.evvemex.ima.types.Paper;
import net.evvemex.xml.om.types.Archive_document;

import org.apache.commons.jxpath.JXPathNotFoundException;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.XML_writer;
import ixrerix.Xml;
import ixrerix.XmlDocument;

/**
 * Supplies messages through toMessage and seals through seal() and has_seal(); most document
 * access goes through the inherited get, set, set_value and store.
 */
public class Contract extends Insurance_base implements MessageProvider, Seal_supplier, Contract_simple {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Managed_ui_document create_ui_document(Managed_ui_document parent,
			String name, Map<Object, Object> arguments) throws Managed_exception {
		// The UI document gets this contract and the history manager, and the call arguments
		// become its parameters.
		Contract_ui_document ui_document =  new Contract_ui_document(name, parent, this, ima_history_mgr());
		ui_document.putParameters(arguments);
		return ui_document;
	}
	
	/**
	 * Only "Titel", "Zustand", "Geschaeft" and "ContractCount" are computed here. Any other
	 * property, and any case that breaks out of the switch, ends in super.get.
	 */
	@Override
	public Object get(String property) {
		
		Object value = null;
		
		switch(property){
		case "Titel":
			
			// A non-empty "Name" wins over the generated title. "Name" is not intercepted, so this
			// inner get reaches super.get.
			String title = Strings.nullToEmpty(get("Name"));
			
			//Contract cancellation etc. use custom name
			//otherwise auto-generate title
			if(title.isEmpty() == false){
				return title;
			}
			
			String supplier, product;
			// If the product path cannot be resolved, the title is only the supplier short name
			// read from the contract's own "Anbieter" path.
			try{
				supplier = Strings.nullToEmpty(selectValue("Produkt/Anbieter/Kurzname"));
				product = Strings.nullToEmpty(selectValue("Produkt/Name"));		
			}
			catch(JXPathNotFoundException e){
				return Strings.nullToEmpty(selectValue("Anbieter/Kurzname")).trim();
			}
		// Supplier short name "X" with an empty product name gives "X " and then "X" after trim;
		// if both are empty the title is "".
		return supplier.concat(" ").concat(product).trim();	
		
		// An "anfrage" always shows "-". Otherwise the stored status text is turned into a display
		// label, and unknown texts also become "-".
		case "Zustand":
			if(Strings.nullToEmpty(get("Status")).equals("anfrage")){
				return "-";
			}
			else{
				value = super.get(property);
				if(value instanceof String){
					String status = (String)value;
					switch(status){
					case "initial": return "-";
					case "closed": return "Nicht versendet";
					case "unbearbeitet": return "Warte auf Prüfung";
					case "bearbeitet": return "Bearbeitet";
					case "abgelehnt": return "Abgelehnt";
					case "storniert": return "Storniert";
					case "policiert": return "Policiert";
					default: return "-";
					}
				}
			}
			// This is reached when the stored value is not a String; super.get is then called
			// again at the end and the raw value is returned.
			break;
			
			//load and return the referenced business document;
			//the value "direct" marks a direct business
			case "Geschaeft":
				// "direct" yields a fixed label, and any other non-empty value is loaded as a
				// document URN. A failed load is only debug-logged, and the raw value from
				// super.get is returned.
				value = super.get(property);
				if(value instanceof String && ((String)value).isEmpty() == false){
					String urn = (String)value;
					if(urn.equals("direct")){
						return "Direktgeschäft";
					}
					else{
						try {
							return Managed_document.load(urn);
						} catch (Managed_exception e) {
							Assert.debug(e);
						}
						
					}
				}
			break;
			// Counts the entries of "Vertraege" and returns the count as text, with "0" when the
			// list is null.
			case "ContractCount": 
				List<Contract_simple> vertraege = (List<Contract_simple>)get("Vertraege");
				return vertraege != null ? Integer.toString(vertraege.size()) : "0";
		}
		
		return super.get(property);
	}

	/**
	 * The risk hash is regenerated for a vertrag, or while the document is unsealed, so a sealed
	 * antrag or anfrage keeps its frozen hash.
	 */
	@Override
	protected boolean gen_risk_hash_enabled(Transformation_scope scope){
		return is_vertrag() || !has_seal();
	}
	
	/**
	 * Same seal condition as the risk hash, combined with the base class's own condition.
	 */
	@Override
	protected boolean gen_products_xsl_enabled(Transformation_scope scope){
		return super.gen_products_xsl_enabled(scope) && (is_vertrag() || !has_seal());
	}
	
	/**
	 * Check whether contract document should be generated
	 * 
	 * A contract document is created if 
	 * there are no questions to answer in the contract dialog and a remark (description of the contract)
	 * EXISTS
	 *
	 * @param scope
	 *          the current transformation scope
	 * @return whether contract document should be generated
	 */
	protected boolean gen_contract_xsl_enabled(Transformation_scope scope) {
		
		// In XPath, comparing a missing Beratung element with '' gives false, so an absent remark
		// also disables the document.
		return scope.document.xpath_bool("not(/Contract/Questions/Question)"
				+ " and /Contract/Beratung!=''");
	}
	
	@Override
	protected Managed_transformation_chain create_default_transformation_chain(
			Managed_transformation_chain transformation_chain) {
		
		// The contract stylesheet is added with its enable check before the base class completes
		// the chain.
		Managed_stylesheet stylesheet = configuration().getTemplate("generate_contract");
		
		transformation_chain.add(new Xsl_transformation_chain_element(stylesheet, x -> gen_contract_xsl_enabled(x)));
			
		return super.create_default_transformation_chain(transformation_chain);
	}
	
	/**
	 * One-shot flag: while true, the next on_pre_transform inserts the depot-config stylesheet and
	 * clears the flag again.
	 */
	boolean config_updated = false;
	
	@Override
	protected boolean on_pre_transform(Managed_transformation_chain transformation_chain,
			Abstract_document document, 
			Map<Object, Object> parameters, 
			boolean transform_children){
		
		//insert the depot config update once after the config has changed
		if(config_updated){
			Managed_stylesheet stylesheet = configuration().getTemplate("update_depot_config");
			// Inserted at index 1; on_post_transform removes index 1 once that stylesheet has run,
			// so the chain must not shift between the two calls.
			transformation_chain().add(1, new Xsl_transformation_chain_element(stylesheet));
			config_updated = false;
		}
		
		super.on_pre_transform(transformation_chain, document, parameters, transform_children);
		
		// A vertrag without a stored seal gets a freshly generated seal as a transform parameter
		// only; the document itself is not changed.
		if(is_vertrag() && Strings.nullToEmpty(get("Seal")).isEmpty()){
			parameters.put("seal", createSeal());
		}
		
		// Each helper adds its key only when it has something to add, so stylesheets see a missing
		// parameter rather than an empty set.
		obtain_mails(parameters);
		obtain_vertraege(parameters);
		obtain_maklervollmacht(parameters);
		obtain_schweigepflicht(parameters);
		
		// Returns true whatever the base class returned, so the transform always proceeds.
		return true;
	}
	
	@Override
	protected void on_post_transform(XmlDocument result, Managed_stylesheet stylesheet){
		super.on_post_transform(result, stylesheet);
		// Undoes the insertion made in on_pre_transform, so the depot-config step runs for one
		// transformation only.
		if("update_depot_config".equals(stylesheet.name())){
			transformation_chain().remove(1);
		}
	}
	
		
	/**
	 * Each mail is turned RICH before its root element is taken, so the stylesheet receives the
	 * full mail content.
	 */
	private void obtain_mails(Map<Object, Object> params){
		
		Set<XML_element> mailRefs = new HashSet<>();
		for(Mail ref : mails()){
			mailRefs.add(ref.turn_into(StateType.RICH).xml_root_element());
		}
				
		if(mailRefs.size() == 0){
			return;
		}
		
		params.put("mails", mailRefs);
	}
	
	private void obtain_vertraege(Map<Object, Object> params){
		
		Set<XML_element> contractRefs = new HashSet<>();
		
		// related_vertrag() runs a fetch query on each call, so the issued vertrag is queried
		// twice here.
		if(!related_vertrag().isPresent()) return;
		
		contractRefs.add(related_vertrag().get().turn_into(StateType.RICH).xml_root_element());
		
		params.put("vertraege", contractRefs);
		
	}
	
	
	/**
	 * Uses the cached customer query of maklervollmacht(); the list keeps the query order.
	 */
	private void obtain_maklervollmacht(Map<Object, Object> params){
		
		List<XML_element> refs = new ArrayList<>();
		
		for(Archive_document ref : maklervollmacht()){
			refs.add((ref.turn_into(StateType.RICH).xml_root_element()));
		}
		
		if(refs.size() == 0){
			return;
		}
		
		params.put("maklervollmacht", refs);
	}
	
	/**
	 * Same pattern as obtain_maklervollmacht, based on the schweigepflicht() query.
	 */
	private void obtain_schweigepflicht(Map<Object, Object> params){
		
		List<XML_element> refs = new ArrayList<>();
		
		for(Archive_document ref : schweigepflicht()){
			refs.add((ref.turn_into(StateType.RICH).xml_root_element()));
		}
		
		if(refs.size() == 0){
			return;
		}
		
		params.put("schweigepflicht", refs);
	}
	
	//-----------------------------------------------------------------
	
	@Override
	public void release(){
		
		// Clears the seal at its configured path and invalidates the risk hash, so the next
		// transform recomputes it.
		Managed_meta_data meta_data = configuration().getMetaData("Seal");
		set_value(meta_data.getPath(), "");
		//invalidate hash on deploy
		set_value("/*/Temp/Hash/@risk",""); 

		// Mails already in state "send" keep their seal; every other mail is made RICH, unsealed
		// and stored. A store failure is rethrown unchecked and stops the loop, while mails stored
		// earlier stay stored.
		for(Mail mail : mails()){
			if("send".equals(Strings.nullToEmpty(mail.get("State")))) continue;
			
			mail.turn_into(StateType.RICH);
			mail.set_value("/*/Seal","");
			
			try {
				mail.store(File_line.file_line("contract_release"));
			} catch (Managed_exception e) {
				throw new RuntimeException(e);
			}
		}
		
		// The transform runs after the seal is gone, so the seal-dependent stylesheets are enabled
		// again.
		transform();
	}
	
	@Override
	public List<Printing> getDocumentInfos(){
		
		// Each entry is cast to IMA_printing, so the base class must return that type. Unsealed
		// contracts get their list back unchanged.
		List<Printing> infos = super.getDocumentInfos();
		
		for(Printing printInfo : infos){
			
			//override seal value
			if(!has_seal()){
				continue;
			}
			
			((IMA_printing)printInfo).setSeal((String)get("Seal"));
		}
			
		
		return infos;
	}
	
	/**
	 * Writes the new seal, today's date as yyyy-MM-dd and the CLOSED status text into the paths
	 * configured for "Seal", "Erstellt" and "Zustand", skipping any that is not configured. It
	 * also appends a Seal entry under Seals, creating Seals on first use, so earlier seals are
	 * kept.
	 */
	protected String do_seal(){
		
		String seal = createSeal();
		
		Managed_meta_data meta_data = configuration().getMetaData("Seal");
		if(meta_data != null){
			xml_root_element().xpath_elem(meta_data.getPath()).setText(seal);
		}
		
		Managed_meta_data timestamp_data = configuration().getMetaData("Erstellt");
		if(timestamp_data != null){
			xml_root_element().xpath_elem(timestamp_data.getPath()).setText(LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
		}
		
		Managed_meta_data status_data = configuration().getMetaData("Zustand");
		if(status_data != null){
			xml_root_element().xpath_elem(status_data.getPath()).setText(StatusType.CLOSED.text());
		}
		
		XML_element seals_element = xml_root_element().xpath_elem("Seals");
		if(seals_element == null){
			seals_element = xml_root_element().append_element("Seals");
		}

		XML_element seal_element = seals_element.append_element("Seal");
		seal_element.setText(seal);
		// the fields (seal(), has_seal()) read what was written into the tree
		refresh_fields(xml_root_element());
		
		return seal;	
	}
	
	/**
	 * Clears the same three configured values as do_seal, but leaves the entries under Seals in
	 * place.
	 */
	protected void do_unseal() {
		Managed_meta_data meta_data = configuration().getMetaData("Seal");
		if(meta_data != null){
			xml_root_element().xpath_elem(meta_data.getPath()).setText("");
		}
		
		Managed_meta_data timestamp_data = configuration().getMetaData("Erstellt");
		if(timestamp_data != null){
			xml_root_element().xpath_elem(timestamp_data.getPath()).setText("");
		}
		
		Managed_meta_data status_data = configuration().getMetaData("Zustand");
		if(status_data != null){
			xml_root_element().xpath_elem(status_data.getPath()).setText("");
		}	
		refresh_fields(xml_root_element());
	}
	
	/**
	 * Archive the current {@link Contract}  by
	 * creating a seal and persisting the seal on the object.
	 * 
	 * State changes of the original object and all related {@link Mail} objects
	 * are persisted with the newly created seal.
	 * If the object has been previously sealed the method does nothing.
	 * 
	 * An exception will occur if the status of the contract is anything other
	 * than {@code "antrag"} or {@code "anfrage"}.
	 * 
	 * 
	 * @param task a {@link Default_progress_event_bus} instance for visualizing progress
	 * @return whether the operation succeeded
	 */
	public boolean archive(Default_progress_event_bus task, Default_message_event_bus msg_bus) throws IDAPrintException, Managed_exception, IOException, Download_Exception{
		
		//guards
		if(!isOrder() && !isOffer()) {
			// The status guard runs before the seal check, so a sealed contract of any other
			// status still throws.
			throw new IllegalStateException("only Contracts of status 'antrag' or 'anfrage' can be frozen");
		}
		
		if(has_seal()){
			return true;
		}
		
		// The progress range counts all printouts, including those skipped below for having no
		// seal.
		final List<Printing> all_printouts = getDocumentInfos();
		
		task.start_progress(0,all_printouts.size());
		
		Map<Object, Object> params = new HashMap<>();
		// The seal is written into the document before printing, so every printout carries the
		// same value as the stored document.
		String seal = do_seal();
		params.put("seal", seal);
		
		try {
		
			for(Printing printing : all_printouts){
				if(!printing.getWithSeal()){
					continue;
				}

				/*
				 * tell the renderer that this is not
				 * a copy of an already existent version
				 */
				((IMA_printing)printing).setRevisionManagementEnabled(true);

				((IMA_printing)printing).setSeal(seal);
				((IMA_printing)printing).setForcePrintWithSeal(true);
				// Each sealed printout is forced to print with this seal and is downloaded
				// automatically.
				printing.setAutoDownloadEnabled(true);
				
				try {
					printing.print();
				} 
				catch (IDAPrintException e) {
					
					//unpack the inner cause
					Throwable cause = Print_action.get_inner_cause(e);
									
					//handle well-known running print job errors
					if(cause instanceof Paper.Paper_not_found_error){
						try {
							Print_action.handle_error((Paper.Paper_not_found_error)cause, msg_bus, task, ((IMA_printing)printing), 1);
						}
						catch(IDAPrintException ex) {
							throw e;
						}
						
					}
					else{
						throw e;
					}
				}
				
				task.increment_progress();
			}
			
			task.end_progress();
			
			// The contract is stored first, then every mail not yet sent is stamped with the same
			// seal and stored.
			setChanged();
			store(File_line.file_line("contract_archive"));

			for(Mail mail : mails()){
				if("send".equals(Strings.nullToEmpty(mail.get("State")))) continue;

				mail.turn_into(StateType.RICH);
				mail.set_value("/*/Seal",seal);
				
				try {
					mail.store(File_line.file_line("contract_mail"));
				} catch (Managed_exception e) {
					throw new RuntimeException(e);
				}
			}
			
			// persist_status stores the document again, now with the CLOSED status.
			persist_status(StatusType.CLOSED);
			
			return true;
		}
		catch(Throwable t) {
			// Rollback for any failure, including unchecked ones: the seal path is cleared, and
			// unseal sets status INITIAL and stores, before the original throwable is rethrown.
			Managed_meta_data meta_data = configuration().getMetaData("Seal");
			set_value(xml_root_element(), meta_data.getPath(), "");
			unseal();//reverts changes
			setChanged();
			
			throw t;
		}
	}
	
	/**
	 * The seal is the formatted current time followed by the device id, left-padded with '0' to 11
	 * characters; device id "42" gives the suffix "00000000042".
	 */
	public static final String createSeal(){
		
		String deviceId = ISynchronizeManager.deviceId;
		
		//pad to length
		deviceId = StringUtil.pad(deviceId, '0', 11, StringUtil.Pad.LEFT);
		
		String sealDate = DateUtil.format("YYMMddHHmmss", new Date());
		
		return sealDate.concat(deviceId);
	}
	
	public void unseal(){
		set("Seal", "");
		// Stores the document, because persist_status both sets INITIAL and stores.
		persist_status(StatusType.INITIAL);
	}
	
	//-----------------------------------------------------------------
	
	/**
	 * Provides transparent access to the {@code "Seal"}.
	 * 
	 * @return the Seal that identifies the instance
	 */
	@Override
	public String seal(){
		// "Seal" is not intercepted by get, so this reads the stored value through super.get.
		return (String)get("Seal");
	}
	
	/**
	 * Sets the data to identify the instance.
	 * 
	 * @param seal the Seal that identifies the instance 
	 */
	public void seal(String seal){
		set("Seal", seal);
	}
	
	/**
	 * Convenience method to check whether a
	 * seal has been set on this object.
	 * 
	 * @return true if seal is set else false
	 */
	@Override
	public boolean has_seal(){
		// A null seal and an empty seal both count as unsealed.
		return Strings.isEmpty(this.seal()) == false;
	}
	
	/**
	 * @return true if contract is "antrag" else false
	 */
	public boolean isOrder(){
		// The literal is compared to the raw value, so a missing status gives false.
		return "antrag".equals(get("Status"));
	}
	
	/**
	 * @return true if contract is "anfrage" else false
	 */
	public boolean isOffer(){
		return "anfrage".equals(get("Status"));
	}
	
	/**
	 * Provides access to mail objects associated
	 * with this Contract instance, including the mails of
	 * a single bundle the contract belongs to.
	 * 
	 * @return a list of {@code Mail} objects, empty if none apply
	 */
	public List<Mail> mails(){
		
		// EVB contracts never have mails here and get a new, modifiable empty list.
		if(this instanceof Contract_EVB){
			return new ArrayList<Mail>(0);
		}
		
		String state = Strings.nullToEmpty(get("Status"));
		Object bu = get("BÜ");
		
		// && binds tighter than ||, so mails apply to a sealed antrag or anfrage, or to any
		// contract whose "BÜ" value is not null.
		if((state.equals("antrag") || state.equals("anfrage")) && has_seal() || (bu != null)){
			List<Mail> mails = getRelational("Mail");
			if(mails != null){
				
				List<Mail> _mails = new ArrayList<>();
				_mails.addAll(mails);
				
				// "Buendel" must not be null. The mails of the single bundle are added only when
				// this contract is not itself bundled and belongs to exactly one bundle.
				List<Contract_simple> bundles = (List<Contract_simple>)get("Buendel");
				
				if((this instanceof Contract_bundled) == false
						&& bundles.size() == 1){
					_mails.addAll((List<Mail>)((Contract_bundled)bundles.get(0)).get("Mail"));
				}
				
				return _mails;
			}
		}
		
		// This is an immutable empty list, unlike the one returned for EVB contracts, so callers
		// must not modify the result.
		return Collections.emptyList();
	}
	
	/**
	 * Cached query result and the time it was fetched. The anchor starts at -1 and is set from
	 * lastChange() on first use.
	 */
	private Optional<List<Archive_document>> maklervollmacht_list = Optional.empty();
	private long mv_query_anchor = -1;
	
	
	/**
	 * Returns references related to the customer bound to this contract <br/>
	 * 
	 * @return a list of {@link Archive_document} objects
	 */
	public List<Archive_document> maklervollmacht(){
		
		//is bu
		Object bu = get("BÜ");
		
		String state = Strings.nullToEmpty(getParameters().get("on_begin_transfer"));
		boolean is_transfer_mode = state == "";
		
		
		// The query only runs for contracts whose "BÜ" value is not null and only when the
		// transfer-mode check holds; otherwise a new empty list is returned.
		if(bu != null && is_transfer_mode){
			
			mv_query_anchor = mv_query_anchor == -1 ? lastChange() : mv_query_anchor;
			
			boolean update = false;
			// Refetches when the context's last write is newer than the anchor. With anchor 1000
			// and last write 1500, update is true and the query runs again.
			update = Managed_context.getDefaultContext().getLastWriteAccess() > mv_query_anchor;
			
			if(maklervollmacht_list.isPresent() && update == false){
				return maklervollmacht_list.get();
			}
			
			//TODO acquire lock 
			mv_query_anchor = System.currentTimeMillis();
			
			if(related_person().isPresent() == false){
				return new ArrayList<>();
			}
	
			Managed_fetch_request request = new Managed_fetch_request.ManagedDocumentFetchRequest<Archive_document>("Document");
			
			// Both predicates go into the same request, so only archive documents of this type
			// that belong to the related person are fetched.
			Predicate kunde_predicate = new Predicate("Kunde", "eq", related_person().get().id().absolute_id());
			Predicate type_predicate = new Predicate("Typ", "eq", "Maklervollmacht");
			
			request.add(kunde_predicate);
			request.add(type_predicate);
			
			List<Archive_document> maklervollmacht_list_local = null;
			
			try {
				maklervollmacht_list_local = request.execute();
			} catch (Managed_exception e) {
				Error_support.report(e);
			}
			
			maklervollmacht_list = Optional.of(maklervollmacht_list_local);
			
			return maklervollmacht_list_local;
		}
		
		return new ArrayList<>(0);
	}
	
	private Optional<List<Archive_document>> schweigepflicht_list = Optional.empty();
	private long schweigepflicht_query_anchor = -1;
	
	/**
	 * Same caching scheme as maklervollmacht(), with its own cache fields and the document type
	 * for the confidentiality waiver.
	 */
	public List<Archive_document> schweigepflicht(){

		//is bu
		Object bu = get("BÜ");
		
		String state = Strings.nullToEmpty(getParameters().get("on_begin_transfer"));
		boolean is_transfer_mode = state == "";
	
		if(bu != null && is_transfer_mode){
			
			schweigepflicht_query_anchor = schweigepflicht_query_anchor == -1 ? lastChange() : schweigepflicht_query_anchor;
			
			boolean update = false;
			update = Managed_context.getDefaultContext().getLastWriteAccess() > schweigepflicht_query_anchor;
			
			if(schweigepflicht_list.isPresent() && update == false){
				return schweigepflicht_list.get();
			}
			
			//TODO acquire lock 
			schweigepflicht_query_anchor = System.currentTimeMillis();
			
			if(related_person().isPresent() == false){
				return new ArrayList<>();
			}
			
			Managed_fetch_request request = new Managed_fetch_request.ManagedDocumentFetchRequest<Archive_document>("Document");
			
			Predicate kunde_predicate = new Predicate("Kunde", "eq", related_person().get().id().absolute_id());
			// Only the type predicate differs from the maklervollmacht() query.
			Predicate type_predicate = new Predicate("Typ", "eq", "Schweigepflichtentbindungserklärung");
			
			request.add(kunde_predicate);
			request.add(type_predicate);
			
			List<Archive_document> schweigepflicht_list_local = null;
			try {
				schweigepflicht_list_local = request.execute();
			} catch (Managed_exception e) {
				Error_support.report(e);
			}
			
			schweigepflicht_list = Optional.of(schweigepflicht_list_local);
			
			return schweigepflicht_list_local;
		}
		return new ArrayList<>(0);
	}

	@Override
	public MessageInterface toMessage() throws IOException {
		MessageInterface message = null;
		try {
			// Any failure while building the message is wrapped, so callers only need to handle
			// IOException.
			message = new ContractMessage(this);
		} catch (Exception e) {
			throw new IOException(e);
		}
		return message;
	}
	
	//-----------------------------------------------------------------
	public enum StatusType {
			
			INITIAL("initial"),
			CLOSED("closed"),
			UNPROCESSED("unbearbeitet"),
			PROCESSED("bearbeitet"),
			REJECTED("abgelehnt"),
			CANCELLED("storniert"),
			POLICED("policiert");
			
			private final String text;
			
			private StatusType(final String text) {
			        this.text = text;
			}

			String text(){
				return text;
			}
			
			/**
			 * Matching ignores case; a null or unknown text returns null rather than throwing.
			 */
			private static StatusType fromText(String text) {
				if (text != null) {
					for (StatusType type : StatusType.values()) {
						if (text.equalsIgnoreCase(type.text())) {
							return type; 
						}
					}
				}
				
				return null;
			}
	}
	
	/**
	 * Sort rank per stored status text: the empty text and "initial" share rank 1, and the three
	 * final states share rank 5.
	 */
	public static HashMap<String, Integer> status_order_map = new HashMap<String, Integer>();
	
	static {
		status_order_map.put("", 1);
		status_order_map.put(StatusType.INITIAL.text(), 1);
		status_order_map.put(StatusType.CLOSED.text(), 2);
		status_order_map.put(StatusType.UNPROCESSED.text(), 3);
		status_order_map.put(StatusType.PROCESSED.text(), 4);
		status_order_map.put(StatusType.POLICED.text(), 5);
		status_order_map.put(StatusType.REJECTED.text(), 5);
		status_order_map.put(StatusType.CANCELLED.text(), 5);
	}
	
	public static Integer status_order(String caption)
	{
		// Returns null for any text without a rank, for example "antrag".
		return(status_order_map.get(caption));
	}
	
	/** Status abfragen.
	 * @return Status des Vertrags */
	public StatusType status() {
		StatusType status = StatusType.fromText((String)get("Zustand"));
		// Any text that matches no constant, including null, counts as INITIAL.
		return status == null ? StatusType.INITIAL : status;
	}
	
	/** Status setzen.
	 *  @param status gewünschter neuer Status */
	public void persist_status(StatusType status) {
		
		// Writes the status text to the configured "Zustand" path and stores at once; a store
		// failure is reported, not thrown.
		Managed_meta_data meta_data = configuration().getMetaData("Zustand");
		
		set_value(meta_data, status.text());
		
		//TODO not nice: store from within business logic
		try {
			store(File_line.file_line("Vertrag " + status.text()));
		} catch (Managed_exception e) {
			Error_support.report(e);
		}
		
	}
	
	/**
	 * Requests the current status of this contract
	 */
	public StatusType request_status(IMA_msg_handler msg_handler) throws Contract_status_nok_exception, Contract_invalid_status_exception, IOException  {
		
		// Sends the request built from this contract's seal and parses the reply. Elements are
		// matched by their qualified name including the "inex" prefix, and each get(0) expects the
		// element to be present.
		XmlDocument doc = Xml.load(msg_handler.message(status_request_message()), Xml.DocumentType.JAXP_TREE);
		XML_node status_code_node = doc.xpath("//*[name()='inex:StatusID']").get(0);
		
		//not successful --> error message
		if ("NOK".equals(status_code_node.text())) {
			// A "NOK" status id ends the request with an exception that carries the reply
			// document.
			throw new Contract_status_nok_exception(doc, this);
		}
		
		XML_node status_text_node = doc.xpath("//*[name()='inex:Zustand']").get(0);
		String statustext = status_text_node.text();
		
		StatusType status = StatusType.fromText(statustext);
		if (status == null) {
			throw new Contract_invalid_status_exception(statustext, this);
		}
		
		// For a policed contract, the policy value and insurance number from the reply go into a
		// vertrag issued from this contract; issue failures are reported, not thrown.
		if(status == StatusType.POLICED){
			
			XML_node police_node = doc.xpath("//*[name()='inex:Police']").get(0);
			
			String policiert = police_node.text();
			set("Policiert", policiert);
			
			XML_node vsnr_node = doc.xpath("//*[name()='inex:VSNR']").get(0);
			String vsnr = vsnr_node.text();
			
			//create and store the resulting vertrag
			try {
				Contract contract = issue();
				contract.set("VSNR", vsnr);
				contract.set("Geschaeft", "/db/ima/Supplier/INVERS.xml");
				contract.set("Policiert", policiert);
				contract.setChanged(true);
				contract.store(File_line.file_line("contract_create_vertrag"));
			} catch (Managed_exception e) {
				Error_support.report(e);
			}
		}
		
		if(status == StatusType.CANCELLED){
			set("KuendigungDurch", "Kunde");
		}
		
		// The status is only returned; it is not persisted on this contract.
		return status;
	}
	
	private String status_request_message() throws IOException
	{
		// Builds Message/Body/getOrderStatus/Request with a fixed ConsumerID and the contract
		// seal. The default namespace and the "inex" prefix are bound to the same URI.
		StringWriter sw = new StringWriter();
		XML_writer writer = new XML_writer(sw);

		writer.writeStartDocument();
		writer.writeXMLDeclaration();
		writer.writeStartElement("Message");
		writer.writeAttributeString("xmlns:inex", "http://messaging.example");
		writer.writeAttributeString("xmlns", "http://messaging.example");

			
			writer.writeStartElement("Body");
			writer.writeStartElement("getOrderStatus");
				writer.writeStartElement("Request");
				writer.writeStartElement("ConsumerID");
				writer.writeString("INVERS");
				writer.writeEndElement();
				writer.writeStartElement("Contract");
				
				writer.writeStartElement("Seal");
					writer.writeString(seal());
				writer.writeEndElement();
				
				writer.writeEndElement();/* Contract */
				writer.writeEndElement();/* Request */
			writer.writeEndElement();/* getOrderStatus */
			writer.writeEndElement();/* Body */
		writer.writeEndElement();// corresponds to element 'Message'

		return sw.toString();
	}
	
	/**
	 * creates and persists a new contract document using the data
	 * contained in the current instance.
	 * 
	 * @throws Managed_exception if an error occured during (re)store operations 
	 */
	public Contract issue() throws Managed_exception, IOException {
		
		// Only an antrag with a person and a product can find an existing vertrag. For any other
		// contract a new copy is built and stored on every call.
		if(has_vertrag()){
			return related_vertrag().get();
		}
		else{
			// Turned RICH first so that toXml serialises the complete document.
			if(state() != StateType.RICH){
				turn_into(StateType.RICH);
			}
			
			XmlDocument doc = Xml.load(toXml(), Xml.DocumentType.JAXP_TREE);
			
			// Remote contracts get the local Contract configuration and the Database flag, and
			// lose their Temp section.
			if(this instanceof Remote_contract){
				doc.getRootElement().attr_val("config", new Managed_configuration("Contract").toString());
				doc.getRootElement().xpath_elem("Database").setText("true");
				
				doc.getRootElement().xpath_elem("Temp").remove();
			}
			
			Contract vertrag = (Contract)Managed_document.create(new StringReader(doc.serialize()));
			
			// The vertrag id is the part of the absolute id before the first dot plus "-v.xml":
			// "/db/c/C1.xml" becomes "/db/c/C1-v.xml".
			String id = id().absolute_id().split("\\.")[0] + "-v.xml";
			vertrag.id(new Managed_document_id(id));
			
			vertrag.set("Status", "vertrag");
			// related_vertrag later finds the vertrag by this Source reference together with the
			// status "vertrag".
			vertrag.add_reference("Source", id().absolute_id());
			
			//reset seal
			vertrag.set_value("/Contract/Seal","");
			vertrag.set_value("/Contract/Seals/Seal","");
			
			// The expiry is read from this document, not the copy, so it is found even though Temp
			// was removed from a remote copy.
			String expiry = Strings.nullToEmpty(xpath_text("/*/Temp/Rating/Product/Result/Vertragsablauf"));
			if(expiry.isEmpty() == false){
				vertrag.set_value("/Contract/Vertragsablauf", expiry);
			}
			
			vertrag.setChanged(true);
			vertrag.store(File_line.file_line("contract_issue"));
			
			return vertrag;
		}
		
	}
	
	public Contract create_change_request(String product_id) throws Managed_exception {
		
		// Turned RICH so the copy contains the full document.
		if(state() != StateType.RICH){
			turn_into(StateType.RICH);
		}
		
		Contract antrag = (Contract)Managed_document.create(new StringReader(toXml()));
		
		Product product = (Product)Managed_document.load(product_id);
		// The product must have at least one supplier; only the first one is used.
		Supplier supplier = product.suppliers().get(0);
		String supplier_id = supplier.id().absolute_id();
		
		Managed_document_id aenderungs_id = persistent_store().createId("Contract");
				
		antrag.id(aenderungs_id);
		// persist_status already stores the new antrag under its fresh id; the later store writes
		// the remaining changes.
		antrag.persist_status(StatusType.INITIAL);
		antrag.set("Antragsart", "aenderung");
		antrag.set("Seal", "");
		antrag.set_value("/*/References/*[@relation='Produkt']/@id", product_id);
		antrag.set("Produkt", product_id);
		antrag.set_value("/*/Produkt", product_id);
		
		antrag.set_value("/*/Product/@id", product_id);
		antrag.set_value("/*/Product/Name/@id", product_id);
		antrag.set_value("/*/Product/Name",(String)product.get("Name"));
		
		antrag.set("Anbieter", supplier_id);
		antrag.set_value("/*/Product/Supplier/@id",supplier_id);
		antrag.set_value("/*/Product/Supplier",(String)supplier.get("Name"));
		
		// Only a change to a vertrag makes the copy an antrag and links it through the vertrag's
		// "Nummer" as VSNR.
		if(is_vertrag()){
			antrag.set("Status", "antrag");
			antrag.set("VSNR", get("Nummer")); //add link to predecessor document
		}
		
		antrag.setChanged(true);
		antrag.store(File_line.file_line("create_change_request"));
		this.add_reference("Source", aenderungs_id.absolute_id());
		
		return antrag;
	}
	
	@Override
	public void setChanged(boolean changed) {
		super.setChanged(changed);
	}
	
	//----------------------------------------------------------------------
	
	/**
	 * Returns the product associated with this contract via
	 * the {@code "Produkt"} element.
	 *  
	 * @return the first associated {@link Product} or <code>null</code> if none
	 */
	public Product product(){
		
		// get("Produkt") must return a list; an empty list gives null.
		List<Product> products = (List<Product>)get("Produkt");
		
		for(Product product : products){
			return product;//first entry only
		}
		
		return null;
	}
	
	/**
	 * Returns the {@link Insurance_type} associated with this contract
	 * via the {@code "Sparte"} element.
	 * 
	 * @return the first associated {@link Insurance_type} or <code>null</code> if none
	 */
	public Insurance_type sparte(){
		
		// get("Sparte") must return a list; an empty list gives null.
		List<Insurance_type> sparten = (List<Insurance_type>)get("Sparte");
		
		for(Insurance_type sparte : sparten){
			return sparte;//first entry only
		}
		
		return null;
	}
	
	protected boolean has_product(){
		return product() != null;
	}
	
	public boolean has_vertrag(){
		
		return related_vertrag().isPresent();
	}
	
	/**
	 * Looks up the {@code "vertrag"} that was issued from this
	 * {@code "antrag"} in {@link Contract#issue()}.
	 * 
	 * @return the related {@link Contract}, if any
	 */
	protected Optional<Contract> related_vertrag(){
		
		// Only an antrag with a related person and a product can have an issued vertrag; otherwise
		// the query is skipped.
		if("antrag".equals(Strings.nullToEmpty(get("Status"))) == false 
				|| related_person().isPresent() == false 
				|| has_product() == false) return Optional.empty();
		
		Managed_fetch_request request = new Managed_fetch_request.ManagedDocumentFetchRequest<Contract>("Contract");
		
		Predicate status_predicate = new Predicate("Status", "eq", "vertrag");
		Predicate ref_predicate = new Predicate("Source", "eq", id().absolute_id());
		
		request.add(status_predicate);
		request.add(ref_predicate);
		
		List<Contract> contracts = null;
		try {
			// A failed query is reported and treated like an empty result.
			contracts = request.execute();
		} catch (Managed_exception e) {
			Error_support.report(e);
		}
		
		if(contracts == null || contracts.isEmpty()){
			return Optional.empty();
		}
		
		return Optional.ofNullable(contracts.get(0));
	}
	
	//------------------------------------------------------------------------------------------------------
	
	@Override
	public String entity_caption() {
		// The caption is the raw StatusDetailed text of the document.
		return xpath_val("/Contract/StatusDetailed");	}
	
	@Override
	protected void on_post_store(boolean notify){
		
		// Bundled and EVB contracts do not trigger the bundle update.
		if((this instanceof Contract_bundled) == false
				&& (this instanceof Contract_EVB) == false){
			
			Task_base task = new Task_base("store_termination_date_task") {
				
				@Override
				protected void asyncExecution() {
					
					//get bundles in which contract was stored
					List<Contract_bundled> bundles = (List<Contract_bundled>)Contract.this.get("Buendel");
					boolean bundles_exist = bundles.size() > 0;
					
					if(bundles_exist == true){
						
						//traverse possible bundles
						for(Contract_bundled bundle : bundles){
														
							//get single contracts that (might) be part of the current bundle contract
							Optional<List<Contract>> contracts = bundle.single_contracts();
							String bundle_termination = Strings.nullToEmpty(bundle.xpath_val("/Contract/Kuendigung"));
							List<String> termination_dates = new ArrayList<>();
							
							boolean every = true;
							
							// single_contracts() must return a present Optional here.
							for(Contract contract : contracts.get()){
								String termination = Strings.nullToEmpty(contract.xpath_val("/Contract/Kuendigung"));
								
								if(termination.isEmpty() == false){
									termination_dates.add(termination);
								}
								
								//this is already sufficient to stop the search
								if(termination.isEmpty() == true){
									// One contract without a termination date means the bundle has
									// no termination, so the scan stops.
									every = false;
									break;
								}
							}
							
							//sort the termination dates in descending fashion
							//so that we are able to use the biggest date
							Collections.sort(termination_dates, Collections.reverseOrder());
							
							if(every){
								String termination = termination_dates.get(0);
								// The bundle's termination is set only when it differs from the
								// current value, so unchanged bundles are not marked changed.
								if(bundle_termination.equals(termination) == false){
									bundle.set("Kuendigung", termination);
								}
							}
							else{
								if(bundle_termination.isEmpty() == false){
									bundle.set("Kuendigung", "");
								}
							}
						}
					}
				}
			};
			
			task.execute();
		}
		
		// The base handling runs right after the task is started, not after it has finished.
		super.on_post_store(notify);
	}
}
