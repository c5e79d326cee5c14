/*
 * Represents an incoming mail whose read and archive status are persisted in the background and
 * whose HTML body is rendered with embedded cid: references turned into local file URLs.
 * flagAsRead, flagAsUnread and setArchive raise flag_status, then go through flag_status or
 * set_status. Those switch the document to RICH state, set the field and hand a copy to
 * store_flagged_document, which stores it on a single-thread executor. While flag_status is up,
 * setChanged is ignored, so status edits do not mark the mail as changed. htmlString decodes the
 * body, and replace_cid_url resolves each cid through cid_to_file and cid_to_archive_id.
 */
package ima.controller;

import fad.lang.Types;
import fad.swingXt.binding.data.Predicate;
import fad.timemachine.INTimeMachine;
import fad.timemachine.RevisionNotFoundException;
import fad.util.Assert;
import fad.util.StringUtil;

import fusion.lang.Strings;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import managed_data.Abstract_document;
import managed_data.Fetch_request_iterator_base;
import managed_data.File_line;
import managed_data.HtmlProvider;
import managed_data.Invalid_document_id_error;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_fetch_request;
import managed_data.Managed_transformation_chain;
import managed_data.Query_persistent_store;

import net.evvemex.ima.task.ImaSyncArchiveTask;

/**
 * Eine eingehende Mail mit anzeigespezifischen Eigenschaften, 
 * wie z.B. dem Lese- und dem Archivstatus.
 */
public class Mail_incoming extends IMA_managed_document implements HtmlProvider{
	
	/**
	 * True only while one of the synchronized status methods runs; setChanged reads it to drop
	 * change notifications caused by the status write.
	 */
	private boolean flag_status = false;
	
	@Override
	public Object get(String property_name){
		// Compatibility
		switch(property_name){
		case "Subject":
		case "Betreff":
			return super.get("Betreff");
		case "Body":
		case "Inhalt":
			return super.get("Inhalt");
		}
		
		return super.get(property_name);
	}
	
	/**
	 * Wird ignoriert, solange ein Status-Flag (gelesen, archiviert) gesetzt wird,
	 * damit das Setzen des Status das changed Flag nicht beeinflusst.
	 */
	@Override
	public void setChanged(boolean isChanged){
		if(this.flag_status){
			return;
		}
		
		super.setChanged(isChanged);
	}

	/**
	 * Kennzeichnet das Mail als ungelesen.
	 */
	public synchronized final void flagAsUnread(){
		flag_status = true;
		try{
			// The finally block lowers the guard even if storing throws, so later edits still
			// reach setChanged.
			flag_status(this, "Gelesen", false, "ungelesen");
		} finally{
			flag_status = false;
		}
	}
	
	
	/**
	 * Kennzeichnet das Mail als gelesen.
	 */
	public synchronized final void flagAsRead(){
		flag_status = true;
		try{
			flag_status(this, "Gelesen", true, "gelesen");
		} finally{
			flag_status = false;
		}
	}

	/***
	 * Kennzeichnet ein Mail als archiviert oder setzt den Archiv-Status zurück.
	 * @param archive Kennung, die den Archivordner repräsentiert, oder aber nichts, 
	 * dann wird diese Mail nicht mehr als im Archiv eingeordnet angesehen.
	 */
	public synchronized final void setArchive(String archive) {
		flag_status = true;
		try{
			// An empty string clears the archive status and is logged as "dearchiviert"; any other
			// value, null included, is logged as "archiviert".
			set_status(this, "Archiv", archive, "".equals(archive) ? "dearchiviert" : "archiviert");
		} finally{
			flag_status = false;
		}	
	}

	public static void flag_status(
			Managed_document document, 
			String field, 
			boolean status, 
			String status_text) {
		
		Managed_document.StateType saved_state = document.state(); 
		
		// The boolean is autoboxed, so this returns early without storing when the document
		// already holds the same Boolean.
		if(document.get_value(field, true).equals(status)){
			/* schon gesetzt...  */
			return;
		}	
		
		try{
			document.turn_into(Managed_document.StateType.RICH);
			document.set(field, status);
			store_flagged_document(document, status_text);
		} finally{
			// The document is returned to its previous state whether or not the set or the queuing
			// fails.
			document.turn_into(saved_state);
		}
	}

	public static void set_status(
			Managed_document document, 
			String field, 
			String status, 
			String status_text) {
		
		Managed_document.StateType saved_state = document.state(); 
		
		if(document.get_value(field, true).equals(status)){
			/* schon gesetzt...  */
			return;
		}	
		
		try{
			document.turn_into(Managed_document.StateType.RICH);
			document.set(field, status);
			store_flagged_document(document, status_text);
		} finally{
			document.turn_into(saved_state);
		}	
	}
	
	/**
	 * One worker thread, so queued stores run one at a time in submission order.
	 */
	static ExecutorService single_executor_service = Executors.newSingleThreadExecutor(); 

	/* Speichert eine Kopie des geänderten Objekts im Hintergrund */
	static void store_flagged_document(final Managed_document document, final String status_text){
		try {
			// The copy gets an id rebuilt from the original's id string and the original's XML
			// root, and that copy is what the background task stores.
			final Managed_document copy = new Managed_document(new Managed_document_id(document.id().toString()));
			copy.xml_root_element(document.xml_root_element());
			single_executor_service.submit(()->{
				try {
					document.persistent_store().store(copy, File_line.file_line(status_text));
					Managed_context.store_xml_string_in_timemachine(copy);
				} catch (Managed_exception managed_exception) {
					// Store failures happen on the worker thread and are only passed to
					// Assert.debug, so the caller never sees them.
					Assert.debug(managed_exception);
				}
			});
		} catch (Invalid_document_id_error err) {
			throw new RuntimeException(err);
		}
	}

	/***
	 * Öffnet eine Antwort auf das Mail mit einem Editor (mailto).
	 */
	public void answer() {			
		try{
			// URLEncoder turns spaces into "+", which mailto does not decode; the replacement
			// makes "Re: Hi" become "Re%3A%20Hi".
			String subject = URLEncoder.encode((String) get("Betreff" ), StandardCharsets.UTF_8).replaceAll("\\+", "%20");
			String to = URLEncoder.encode((String) get("Sender"), StandardCharsets.UTF_8).replaceAll("\\+", "%20");
			String body = URLEncoder.encode((String) get("Inhalt" ), StandardCharsets.UTF_8).replaceAll("\\+", "%20");
			Desktop.getDesktop().mail(new URI("mailto:" + to + "?subject=" + subject + "&body=" + body));
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public String htmlString(){
		String location = xpath_val("/*/BodyHTML");
		String encoding = (String) get("BodyHTMLEncoding");
		String charset = (String) get("BodyHTMLCharset");
		
		// Missing or empty values default to the ISO-8859-15 charset and base64 encoding.
		if(StringUtil.nullToEmpty(charset).isEmpty()){
			charset = "ISO-8859-15";
		}
		
		if(StringUtil.nullToEmpty(encoding).isEmpty()){
			encoding = "base64";
		}
		
		if(!StringUtil.nullToEmpty(location).isEmpty()){
			try{
				final byte [] data;
				if("base64".equals(encoding)){
					data = StringUtil.base64_decode(location);					
				} else{
					// For any encoding other than base64 the text is only converted to bytes and
					// back in the same charset.
					data = location.getBytes(charset);
				}
				return replace_cid_url(new String(data, charset));
			} catch(Exception err){
				Assert.debug(err);
			}
		}
		return replace_cid_url(xpath_val("/*/Body"));
	}
	
	/**
	 * Group 1 is the cid up to a colon or quote and group 2 an optional type after one colon, so
	 * cid:abc:png gives "abc" and "png", and cid:abc" gives "abc" and "".
	 */
	static String reg_ex = "cid:([^:\\\"]*)[:]?([^:\\\"]*)";
	static Pattern reg_ex_compiled = Pattern.compile(reg_ex);
	
	/**
	 * Sucht in dem Text nach cid-URL's und ersetzt diese mit File-URL's 
	 * 
	 * @param string Der Text in dem die URL-Angaben ersetzt werden sollen.
	 * @return Der Text mit den ersetzten cid-URLs
	 */
	private String replace_cid_url(String string) {
		
		// Without related Document entries there is nothing to resolve, so the text is returned as
		// is.
		if(getRelational("Document").size() == 0){
			return string;
		}
				
		final String id = this.id().absolute_id();
		final Matcher matcher = reg_ex_compiled.matcher(string);
		final StringBuffer sb = new StringBuffer(string.length());
		final int max = matcher.groupCount();
		
		while(matcher.find()){
			String cid = matcher.group(0);
			cid = matcher.group(1);
			String file_type = max == 2 ? matcher.group(2) : "";
			try {
				File file = cid_to_file(cid, id, file_type);
				// An unresolved match is left out of appendReplacement, so its original text is
				// copied through by the next append and stays unchanged.
				if(file != null){
					// quoteReplacement keeps any "$" or "\" in the file URI from being read as
					// group references.
					matcher.appendReplacement(sb, Matcher.quoteReplacement("local:".concat(file.toURI().toASCIIString())));					
				}
			} catch (Throwable t) {
				Assert.debug(t);
			}
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	private File cid_to_file(String cid, String id, String file_type) throws IOException, Managed_exception {
		int revision = 1;
		// With an explicit type the content is addressed directly by cid under /db/ima/Document;
		// otherwise the path is replaced by the archive document's id.
		String folder_name = String.format("/db/ima/Document/%s.xml", cid);
		if(file_type.isEmpty()){ 
			/* 
			 * kein Dateityp angegeben ... 
			 * damit ein Object in ima/Document
			 */
			Managed_document_id id_archive = cid_to_archive_id(cid, id);
			Managed_document document = Managed_document.load(id_archive);
			file_type = (String) document.get("FileType");
			if(Strings.isEmpty(file_type)){
				// A looked-up document without a FileType gives null, which leaves that cid
				// unreplaced.
				return null;
			}
			folder_name = id_archive.absolute_id();
		}
		
		try{
			// Revision 1 is checked out as "ext.<type>"; if the time machine lacks it, the file is
			// fetched through ImaSyncArchiveTask instead.
			return INTimeMachine.getInstance().checkOut(folder_name, "ext.".concat(file_type), revision);
		} catch(RevisionNotFoundException err){
			return ImaSyncArchiveTask.download(folder_name, file_type, revision, "", true);
		}
			
	}

	private Managed_document_id cid_to_archive_id(String cid, String id) throws Managed_exception, IOException {
		Query_persistent_store store = (Query_persistent_store) Managed_context.getDefaultContext().getDefaultPersistentStore();
		Managed_fetch_request.ManagedIdFetchRequest request = new Managed_fetch_request.ManagedIdFetchRequest("Document");
		// Matches Document records by both cid and this mail's absolute id as Source, and the
		// first hit is used.
		request.add(new Predicate("CID", "eq", cid));
		request.add(new Predicate("Source", "eq", id));
		Fetch_request_iterator_base iterator = store.iterator(request);
		if(iterator.hasNext()){
			return iterator.next();
		}
		// No match raises an IOException, which replace_cid_url catches and logs.
		throw new IOException(String.format("Could not load content '%s'", cid));
	}
	
	public synchronized boolean isRead(){
		return Types.bool(get("Gelesen"));
	}
	
	public synchronized boolean isArchive(){
		return Types.bool(get("Archiv"));
	}
	
	public synchronized boolean isKIMA(){
		return Types.bool(get("Source").equals("KIMA"));
	}

	public synchronized boolean is_system_mail(){
		// A mail counts as a system mail when the sender address's display attribute is exactly
		// "Systemnachricht".
		return xpath_text("/Mail/Sender/Address/@display").equals("Systemnachricht");
	}
	
    /**
     * Kennzeichnet das Mail beim Anzeigen als gelesen.
     */
	@Override
	public boolean on_pre_transform(
			@SuppressWarnings("rawtypes") Managed_transformation_chain transformation_chain, 
			Abstract_document input_document,
			Map<Object, Object> parameters, boolean process_event){

		super.on_pre_transform(
				transformation_chain,
				input_document,
				parameters,
				process_event
			);
		
		// Showing the mail in a view marks it read once, since flagAsRead runs only when it is
		// still unread; the super result is ignored and true is always returned.
		if(input_document.is_view() && !isRead()){
			flagAsRead();
		}
		
		return true;
	}
	
	@Override
	protected void on_post_transform(
			@SuppressWarnings("rawtypes") Managed_transformation_chain transformation_chain, 
			Abstract_document input_document,
			Map<Object, Object> parameters){
		super.on_post_transform(
				transformation_chain,
				input_document,
				parameters
			);
	}	
}
