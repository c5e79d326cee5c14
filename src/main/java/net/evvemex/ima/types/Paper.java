/*
 * Represents a stored paper record and links it to its product, its Sparte and its suppliers, to
 * its local file and to its remote source. Derived attributes requested through get are resolved
 * from the newest live Release to its Product, with the paper itself used when no release or
 * product is found. A paper number maps to a 12-digit, slash-grouped path, and that path plus the
 * paper's type names the file under the download directory; nr turns a path back into the number.
 * Papers are loaded by number from the managed store, or through an XML request to the tariff
 * service when that load fails or gives an empty path. Downloads, an availability check against
 * the stored MD5 hash and a lazily built class loader for jar papers all rest on the same path and
 * type.
 */
package net.evvemex.ima.types;

import appKit.download.Download;

import fad.app.error.Error_support;
import fad.app.impl.Application;
import fad.app.impl.dialog.Message;
import fad.app.impl.dialog.Message_supplier;
import fad.collection.Sets;
import fad.collection.Sorting;
import fad.lang.Types;
import fad.messaging.IMA_msg_handler;
import fad.swingXt.binding.data.Predicate;
import fad.util.Assert;
import fad.util.StringUtil;
import fad.util.io.Files;

import fusion.lang.Functions;
import fusion.lang.Objects;
import fusion.lang.Strings;

import ima.controller.Preferences;
import ima.controller.Product;
import ima.fixtures.IMA_fixtures;
import ima.fixtures.Release;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import galteza.collection.AbstractIterable;
import galteza.core.Predicates;

import managed_data.Abstract_document;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_fetch_request;
import managed_data.Managed_meta_data;
import managed_data.Managed_transformation_chain;
import managed_data.Persistent_store;
import managed_data.XMLDB_persistent_store;

import net.evvemex.ima.IMA_app_advisor;
import net.evvemex.ima.util.Server;

import org.xmldb.api.base.ResourceIterator;

import ixrerix.XML_writer;
import ixrerix.Xml;
import ixrerix.XmlDocument;

@SuppressWarnings("serial")
public class Paper extends Managed_document {

	/**
	 * Filled on the first call of class_loader() and reused after that; stays null until then.
	 */
	private ClassLoader class_loader = null;

	/**
	 * Reads the Product list from the newest live release, or from this paper when there is no
	 * such release, and returns the first entry that is a Product instance; returns null when no
	 * entry is.
	 */
	private final Product product() {			
		Managed_document _self = this.newest_release();
		if (_self == null) {
			_self = this;
		}
		for (Managed_document doc : (Collection<Managed_document>) _self.get("Product")) {
			if (doc instanceof Product) {
				return (Product)doc;
			}
		}
		return null;
	}

	private final Managed_document sparte() {
		// Die Sparte gibt es ebenfalls zweimal. Bei add liegt sie direkt an der Papierklasse
		// im newest_release aber am Produkt.		
		Object sparte = null;
		// The product, when one is found, is asked for the Sparte; otherwise this paper's own
		// attribute is used.
		Managed_document _self = this.product();
		if (_self == null) {
			_self = this;
		}
		sparte = _self.get("Sparte");
		// The EMPTY_HASH_MAP sentinel marks an absent value; only other values are treated as a
		// list, and the loop returns its first element, so an empty list also ends in null.
		if (sparte != Managed_document.EMPTY_HASH_MAP) {
			for (Managed_document doc : (List<Managed_document>)sparte) {
				return doc;
			}
		}
		return null;
	}

	/**
	 * Returns a fixed text for more than one supplier, the Kurzname or Name of a single supplier,
	 * and null when the list is null or empty.
	 */
	private final String supplierName(boolean short_name) {
		String txt = null;
		List<Managed_document> suppliers = this.suppliers();
		if (suppliers != null && suppliers.size() > 1) {
			txt = "Mehrere Anbieter";
		} else if (suppliers != null && suppliers.size() == 1) {
			txt = (String) suppliers.get(0).get((short_name?"Kurzname":"Name"));
		}

		return txt;
	}

	/**
	 * Takes Anbieter from the product, or from this paper without one; the sentinel gives null,
	 * while an empty list is returned as it is.
	 */
	private final List<Managed_document> suppliers() {
		Object anbieter = null;
		Managed_document _self = this.product();
		if (_self == null) {
			_self = this;
		}

		anbieter = _self.get("Anbieter");
		if (anbieter != Managed_document.EMPTY_HASH_MAP) {
			return (List<Managed_document>)anbieter;
		}
		return null;
	}	

	/**
	 * Derived names are computed from the linked product, Sparte and suppliers instead of stored
	 * values; every other name goes to the base class. ClassName is null for a transient Sparte,
	 * while class_id still returns its id.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Object get(Managed_meta_data managed_meta_data, boolean use_super) {

		Object result = null;

		switch (managed_meta_data.getName()) {

			case "supplier_id":
				List<Managed_document> list = suppliers();

				if (list != null) {

					// Returns on the first element, so supplier_id is the first supplier's id, and
					// an empty list falls through to null.
					for (Managed_document d : list) {
						return d.getId();
					}
				}
				return null;

			case "class_id":
				Managed_document sparte = sparte();
				return sparte != null ? sparte.getId() : null;

			case "ProductName": 
				Managed_document product = product();
				return product != null ? product.description() : null;

			case "ClassName": 
				sparte = sparte();
				return sparte != null && !sparte.isTransient() ? sparte.description() : null;

			case "SupplierName":
				return supplierName(false);

			case "ShortSupplierName":	
				return supplierName(true);			

			case "product_id":
				Object obj = product();

				return obj != null ? ((Managed_document)obj).getId() : null;

			default:
				result = super.get(managed_meta_data, use_super);
				break;		
		}

		return result;

	}

	public Paper(Managed_document_id managed_document_id) {
		super(managed_document_id);
	}

	public Paper() {

	}

	/**
	 * Fetches the ids of all papers in the first persistent store of Paper
	 * that have the given {@code type}.
	 * @param type paper type to match
	 * @param ctx context providing the persistent store
	 * @return ids of the matching papers
	 * @throws Managed_exception
	 */
	public static Iterator<Managed_document_id> files(final String type, final Managed_context ctx) throws Managed_exception {
		// Only the first store registered for Paper is queried; Iterator.next() throws
		// NoSuchElementException when none is registered.
		final Persistent_store s = Objects.cast(ctx.getPersistentStores("Paper").iterator().next());
		final Managed_fetch_request.ManagedIdFetchRequest r = new Managed_fetch_request.ManagedIdFetchRequest("Paper");
		r.add(new Predicate("Type", "eq", type));        
		return s.iterator(r);
	}

	/**
	 * Same query as files with the type fixed to pdf; it compares the stored Type value.
	 */
	public static Iterator<Managed_document_id> pdf_papers(final Managed_context ctx) throws Managed_exception {
		final Persistent_store s = Objects.cast(ctx.getPersistentStores("Paper").iterator().next());
		final Managed_fetch_request.ManagedIdFetchRequest r = new Managed_fetch_request.ManagedIdFetchRequest("Paper");
		r.add(new Predicate("Type", "eq", "pdf"));        
		return s.iterator(r);
	}

	/**
	 * Picks the live release with the greatest From value, with the release id breaking ties;
	 * releases that aren't rich count as an empty From and rank below any release with one. From
	 * values compare as text, so "9" ranks above "10". Null and transient entries are logged and
	 * skipped; null is returned when no live release is left.
	 */
	public Release newest_release() {

		Sorting s = 
				Sorting.natural().onResultOf(new Functions.Function<String, Release>() {

					@Override
					public String apply(Release obj) {
						return obj.is_rich() ? obj.xpath_val("From") : "";
					}
				}).compound(Sorting.natural().onResultOf(new Functions.Function<Managed_document_id, Release>() {

					@Override
					public Managed_document_id apply(Release r) {
						return r.id();
					}
				}));

		List<Release> releases = (List<Release>) this.get("Release");
		List<Release> alive_releases = new ArrayList<>();

		for (Release release : releases) {
			if (release == null || release.isTransient()) {
				Assert.debug("Paper(%s).newest_release() release doesn't exist %s", this.getId(), release != null ? release.id() : release);
			} else {
				alive_releases.add(release);
			}
		}

		if (alive_releases.size() > 0) {
			return (Release) s.max(alive_releases);
		} else {
			return null;
		}
	}


	/**
	 * Queries the default context's first query service for Paper records whose Tag contains the
	 * given text and loads each hit by id. A null tag becomes the text "null" through
	 * String.valueOf. Any exception is reported and ends the scan, so the list holds only the
	 * papers loaded before it.
	 */
	public static  List<Paper> papers_by_tag(String tag) {

		// single quotes are doubled to keep the tag inside the XQuery string literal
		String xquery = "for $r in collection('ima/Paper')/*/*[contains(Tag,'"+String.valueOf(tag).replace("'", "''")+"')] return $r";

		List<Paper> list_papers = new ArrayList<>();
		try {
			ResourceIterator i = Managed_context.getDefaultContext().getFirstQueryService().queryResourceSet(xquery).getIterator();
			while(i.hasMoreResources()) {
				Managed_document_id mdi = XMLDB_persistent_store.xmldb_resource_to_id(i.nextResource()).get();
				Managed_document doc = Managed_document.load(mdi);
				list_papers.add((Paper)doc);
			}

		} catch(Exception e) {
			Error_support.report(e);
		}

		return list_papers;
	}


	/**
	 * Loads the paper's record from the managed store by number. When that throws
	 * Managed_exception, or the loaded paper has an empty Path, the paper is fetched from the
	 * tariff service through loadFromInex instead; failures of that fallback are rethrown
	 * unchecked.
	 */
	public static Paper paper_by_nr(long nr) {

		try {
			Paper paper = (Paper)Managed_document.load(Managed_document_id.get(Strings.join("/Paper/", nr, ".xml")));
			if (paper.path().equals("")) {
				try {
					return loadFromInex(String.valueOf(nr));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			} else {
				return paper;
			}
		} catch (Managed_exception e) {
			try {
				return loadFromInex(String.valueOf(nr));
			} catch (Exception e2) {
				throw new RuntimeException(e2);
			}
		}
	}


	@Override
	public boolean on_pre_transform(
			Managed_transformation_chain managed_transformation_chain,
			Abstract_document abstract_document, Map<Object, Object> hashMap,
			boolean resolve_annotations) {

		// Only view documents get the base pre-transform and the uri parameter; for others nothing
		// happens, and true is returned either way.
		if (abstract_document.is_view()) {

			super.on_pre_transform(managed_transformation_chain, abstract_document, hashMap,
					resolve_annotations);            

			String path = path();
			File fn = null;
			// The static file(String) finds the extension by loading the paper again from its
			// number, not from this instance.
			fn = file(path);
			abstract_document.putParameter("uri", fn.toURI().toASCIIString());
		}

		return true;
	}

	public static String download_directory() {
		return download_directory(null);
	}

	/**
	 * Appends a paper subfolder to the given base, or to the paper path from the preferences when
	 * the base is null, and creates it with its parents. The result of mkdirs is ignored; the
	 * absolute path is returned either way.
	 */
	public static String download_directory(String downloadDir) {

		if (downloadDir == null) {
			downloadDir = Preferences.app_preferences().getPaperPath();
		}

		File dir = new File(downloadDir, "paper");
		dir.mkdirs();	    
		return dir.getAbsolutePath();
	}

	/**
	 * If a paper document is exported, then this path identifies the path
	 * within the paper directory. This is a string representation of the
	 * paper_no divided evenly with a 0 padding up to 12 digits, the digits
	 * are separated by /.<br>Example: {@code 000/000/001/234}
	 * @return Path
	 */
	public final String path() {
		// A missing Path gives the empty string, never null.
		return Strings.nullToEmpty(selectValue("Path"));
	}


	/**
	 * 
	 * @return boolean Returns, wether the file type is of type jar.
	 */
	public boolean is_type_jar(){
		return "jar".equalsIgnoreCase(type());
	}


	@Override
	public final String type() {
		// No stored Type means pdf, so type() never returns an empty extension.
		final String v = Strings.nullToEmpty(selectValue("Type"));
		if (v.isEmpty()) {
			return "pdf";
		} else {
			return v;
		}
	}

	public final String hash() {
		// Empty when no Hash is stored, which available() accepts for any file.
		return Strings.nullToEmpty(selectValue("Hash"));
	}
	
    /**
     * Reads the current fixtures from the application's advisor; the cast requires that advisor to
     * be an IMA_app_advisor.
     */
    protected final static IMA_fixtures getDefaultsGeneration() {
        Application.getInstance();
        return ((IMA_app_advisor)Application.app_advisor()).current_fixtures();
    }
    
    /**
     * Returns the URL of this paper's file in the jar download directory,
     * or an empty Optional if the type isn't jar.
     * @return Optional with the location of the jar file.
     */
    public Optional<URL> jar_url(){

		if (is_type_jar()) {
			IMA_fixtures generations = getDefaultsGeneration();
			
			// The file is built from the fixtures' jar download directory and this paper's path; a
			// MalformedURLException while converting it is rethrown unchecked.
			File folder = this.file(generations.jar_download_directory());
			try {
				return Optional.of(folder.toURI().toURL());
			} catch (MalformedURLException e) {
				throw new RuntimeException(e);
			}

		} else {
			return Optional.empty();
		}
	}
    
    /**
     * Built once: a URLClassLoader over this paper's jar when the fixtures enable jar loading and
     * the type is jar, otherwise the fixtures' own class loader.
     */
    public ClassLoader class_loader() {
    	if (class_loader == null) {
            IMA_fixtures generations = getDefaultsGeneration();
            if (generations.isJarLoaderEnabled() && is_type_jar()) {                
                // jar_url() can't be empty here because is_type_jar() was just checked; the set
                // holds that one URL.
                class_loader = new URLClassLoader(Sets.newHashSet(jar_url().get()).toArray(new URL[1]));
            }
            if (class_loader == null) {
                class_loader = generations.class_loader();
            }
    	}
    	return class_loader;
    }

    /**
     * True when the file with this paper's path and type exists in the default download directory
     * and either no hash is stored or the hex MD5 of the file equals the stored hash. The
     * comparison is case-sensitive, so the stored hash must use the same letter case as
     * encode_hex_string. Any exception is logged and gives false.
     */
    public boolean available() {
    	
        try {
            final String expected_md5 = hash();
            final String path = path();
            final String ext = type();
            File file = new File(download_directory(), path + "." + ext);
            if (!file.exists()) {
                return false;
            }
            final String hash = StringUtil.encode_hex_string(Files.md5_digest(file));

            return expected_md5.length() == 0 || expected_md5.equals(hash);
            
        } catch (final Exception e) {
            Assert.debug(e);
        }
        return false;
    }

	/**
	 * Returns the address of the paper server.
	 * @return URL of the server hosting this paper_no
	 * @throws IOException 
	 */
	public static String base_url() throws IOException {
		return Server.getPaperServer();
	}
	/**
	 * Returns a file of {@code path} on the local file system based on
	 * the paper-download location and the default extension {@code pdf}.
	 */
	public static File file(final String path) {
		return file(path, "pdf");
	}

	/**
	 * Calculates the file of a given {@code path} in {@code download_dir}.
	 * The extension is read from paper::type if the paper has one,
	 * otherwise {@code extension} is used.
	 */
	public static File file(File download_dir, final String path, final String extension) {
	    // Loading by path can reach the tariff service, and a failed load there comes back as a
	    // RuntimeException.
	    Managed_document doc_paper = paper_by_path(path);
	    String default_ext = extension;
        // Uses the stored Type attribute, not type(), so for a paper without a Type the caller's
        // extension is kept.
        if (doc_paper != null && !StringUtil.isEmpty(doc_paper.get("Type"))) {
            default_ext = (String)doc_paper.get("Type");
        }
	    return new File(download_dir, path + '.' + default_ext);		
	}

	public static File file(final String path, final String extension) {
		return file(new File(download_directory()), path, extension);
	}

	/**
	 * Returns the URL where this papers binary content can be found.
	 * @param path of the resource
	 * @return URL to the resource
	 * @throws IOException 
	 */
	public static URL url(final String path) throws IOException {
		// base_url() and path are concatenated with no separator added.
		return new URL(base_url() + path);
	}

	/**
	 * Extracts the paper_no of the given path.
	 */
	public static Long nr(final String path) {
		// Drops every slash and all leading zeros, then parses what is left: 000/000/001/200 gives
		// 1200, as zeros after the first other digit are kept. An all-zero path leaves an empty
		// buffer, so Long.valueOf fails and null is returned; a null path also ends in null.
		try {
			final StringBuffer buffer = new StringBuffer();
			boolean found_non_zero = false;
			for (int i=0;i<path.length();i++) {
				final char c = path.charAt(i);
				if ((found_non_zero || c != '0') && c != '/') {
					found_non_zero = true;
					buffer.append(c);
				}
			}
			return Long.valueOf(buffer.toString());
		} catch (final Exception e) {
			Assert.debug(e);
		}
		return null;
	}

	/**
	 * Calculates the path from a paper number.
	 * @param paper_no
	 * @return path
	 */
	public static String path(final long paper_no) {
		// Left-pads the number with zeros to 12 digits, cuts it into groups of 3 and joins them
		// with slashes: 42 gives 000/000/000/042.
		return StringUtil.implode(StringUtil.split(StringUtil.pad(String.valueOf(paper_no), '0', 12, StringUtil.Pad.LEFT), 3, false), "/");
	}

	/**
	 * Null when no number can be read from the path; otherwise the result of paper_by_nr, with its
	 * tariff service fallback.
	 */
	public static Paper paper_by_path(final String path) {
		Paper paper = null;
		final Long p = nr(path);
		if (p != null) {
			paper = paper_by_nr(p.longValue());
		}
		return paper;
	}

	/**
	 * Uses this paper's own path and type and loads nothing, unlike the static file overloads.
	 */
	public File file(final File directory) {
		final String path = this.path();
		final String extension = this.type();
		return new File(directory, path.concat(".").concat(extension));
	}

	public File file() {
		// The static file(String) loads the paper again by number to choose the extension,
		// defaulting to pdf.
		return this.file(this.path());
	}

	public Download download() {
		return download(null, null);
	}

	/**
	 * Takes the first non-empty value of Path and Url and appends it to the paper server address,
	 * so a stored Url is used only when Path is empty. Empty when both are empty.
	 */
	public Optional<URL> source_url() throws IOException {
		final String url = Strings.nullToEmpty(selectValue("Url"));
		final Optional<String> optional = AbstractIterable.from(this.path(), url)
				.firstMatch(Predicates.isNot(Predicates.StringPredicate.NULL_OR_EMPTY));        
		if (optional.isPresent()) {
			return Optional.of(url(optional.get()));                
		} else {
			return Optional.empty();
		}
	}

	public Download download(final String filename, final String description) {
		try{
			// Any failure, including an IOException while looking up the server, is rethrown
			// unchecked.
			return download(new File(download_directory()), filename, description);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns a Download object that allows the bulk paper downloader to tackle this paper
	 * and protects us from having dirty paper downloads.
	 * @param target_dir target of the download
	 * @param filename override the default filename with this filename
	 * @param description for the progress dialog
	 * @return download object
	 * @throws IOException 
	 */
	public Download download(final File target_dir, final String filename, final String description) throws IOException {
		// url.get() throws NoSuchElementException when both Path and Url are empty; that exception
		// is not caught below.
		final Optional<URL> url = source_url();
		final File file = this.file(target_dir);
		final String size = Strings.nullToEmpty(selectValue("TotalBytes"));
		try {
			// An IllegalArgumentException while decoding TotalBytes makes this method return null
			// instead of a Download.
			long l = Types.decodeNumber(size).longValue();
			return new Download(url.get(), file, l, this.hash(), filename, description, Boolean.TRUE);
		} catch (IllegalArgumentException e) {
			Assert.debug("Paper(%s) no TotalBytes given assume jar isn't available", this.getId());
		}		
		return null;
	}

	/**
	 * Error that holds either a paper or only a path and turns it into a user message; with a
	 * paper, the path is taken from it.
	 */
	public static class Paper_not_found_error extends Exception implements fad.app.impl.dialog.Message_supplier {

		private final String path;		
		private Paper paper;

		public Paper_not_found_error(Paper paper) {
			this.paper = paper;
			this.path = paper.path();
		}

		public Paper_not_found_error(final String path) {
			this.path = path;
		}

		public String path() {
			return this.path;
		}

		public Paper paper() {
			return this.paper;
		}

		@Override
		public Message message() {
			String text = "%s\nDas Dokument %s wurde nicht gefunden."
					+ " Bitte wenden Sie sich an den Support.";		
			// The same name fills both placeholders: the paper's description when a paper is
			// known, otherwise the path.
			String name = paper != null ? paper.description() : path;
			return new Message(String.format(text, name, name));

		}

	}

	/**
	 * Writes the request Message, Body, getPaper, Request and Nr, nested in that order, with the
	 * number as the text of Nr; the five end calls close them from the innermost outward.
	 */
	private static String paper_message(String paper_nr) throws IOException {

		StringWriter out = new StringWriter();		
		XML_writer writer = new XML_writer(out);		
		writer.writeStartDocument();
		writer.writeXMLDeclaration();
		writer.writeStartElement("Message");
		writer.writeAttributeString("xmlns:inex", "http://tariff.example");
		writer.writeAttributeString("xmlns", "http://tariff.example");		
		writer.writeStartElement("Body");
		writer.writeStartElement("getPaper");
		writer.writeStartElement("Request");
		writer.writeStartElement("Nr");
		writer.writeString(paper_nr);
		writer.writeEndElement();
		writer.writeEndElement();
		writer.writeEndElement();
		writer.writeEndElement();
		writer.writeEndElement();		

		return out.toString();
	}

	/**
	 * Sends the request to the endpoint from a system property, which has a built-in default, and
	 * parses the reply as a JAXP tree. A NOK status becomes an IOException; otherwise the first
	 * Paper element of the reply is serialized and parsed into a new Paper.
	 */
	public static Paper loadFromInex(String paper_nr) throws IOException, Managed_exception {
		
		final String inex_address = System.getProperty("net.evvemex.ima.tariff_service.url", "https://tariff.example/services/TarifService_1_0_0_0/");


		IMA_msg_handler  msg = new IMA_msg_handler();
		msg.setDestinationURL(inex_address);		
		XmlDocument result = Xml.load(msg.message(paper_message(paper_nr)), Xml.DocumentType.JAXP_TREE);

		// XPath name() compares the qualified name, so the status element must carry the inex
		// prefix.
		String status = result.xpath("//*[name()='inex:StatusID']").get(0).text();

		if ("NOK".equals(status)) {
			throw new IOException(status);
		}

		return (Paper)Paper.create(new StringReader	(result.xpath("//Paper").get(0).serialize()));
	}

}
