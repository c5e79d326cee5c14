/*
 * Product is a managed document that finds its calculation stylesheet and tariff XML through a
 * class loader taken from the fixtures. It uses the valid release with the greatest "From" value
 * as its associated release. That release supplies both the jar whose loader resolves resources
 * and the relative path of the tariff XML. Fixture products load that tariff XML as their root
 * when turned rich. In IDE mode the tariff is reloaded whenever its resource reports a newer
 * modification time. tariff_url must run before a view transform for the path_to_product parameter
 * to be passed on. It also derives the class_ids and supplier_ids meta data.
 */
package ima.controller;

import fad.app.error.Error_support;
import fad.util.Assert;
import fad.util.SystemUtil;
import fad.xml.dom.Stylesheet;

import ima.fixtures.IMA_fixtures;
import ima.fixtures.Release;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import galteza.text.Strings;

import managed_data.Abstract_document;
import managed_data.Managed_document;
import managed_data.Managed_file_resolver;
import managed_data.Managed_meta_data;
import managed_data.Managed_stylesheet;
import managed_data.Managed_transformation_chain;

import net.evvemex.ima.types.Paper;
import net.evvemex.xml.xslt.resolve.IMA_xsl_uri_resolver;

import org.xml.sax.InputSource;

import ixrerix.XML_element;
import ixrerix.Xml;

public class Product extends IMA_managed_document {

	private ClassLoader class_loader;

	/**
	 * Returns the "file" attribute of the Calculation element, or null with a debug message when
	 * there is no such element; an empty attribute is returned as is.
	 */
	String getRelativeFileNameToXsl() {
		XML_element xml_element = xpath_elem("Calculation");
		if (xml_element != null) return xml_element.attr_val("file");
		else Assert.debug("%s - calculate xsl not found", id());
		return null;
	}
	/**
	 * verify that resource reachable
	 * @param url URL
	 * @return true if ressource exists
	 */
	private boolean url_exists(URL url) {
		// Reachability means the connection opens and its input stream can be opened and closed.
		// Any IOException, including a malformed URL, yields false.
		try {
			URLConnection connection = url.openConnection();
			connection.connect();
			connection.getInputStream().close();
			return true;
		}
		catch (MalformedURLException e) {}
		catch (IOException e) {}
		return false;
	}
	/**
	 * looks up the resource through the product's class loader
	 * @param resource_name - the resource that we search for
	 * @return URl if existing and reachable else null
	 */
	public URL find_resource(String resource_name) {
		// Null when no class loader can be determined, when the loader has no such resource, or
		// when url_exists cannot open it.
		if (class_loader() != null) {
			URL resource = class_loader().getResource(resource_name);
			if (resource != null && url_exists(resource)) return resource;
		}
		return null;
	}
	private ClassLoader class_loader() {
		// Resolved lazily and cached once non-null. While it stays null (no fixtures, or neither
		// source applies), the lookup is repeated on every call.
		if (class_loader == null && ima_fixtures().isPresent()) {
			IMA_fixtures ima_fixtures = ima_fixtures().get();
			// With the jar loader enabled, the loader of the release's jar paper is preferred. The
			// fixtures' own loader is only a fallback in IDE mode.
			if (ima_fixtures.isJarLoaderEnabled()) {
				Optional<Paper> jar_paper = associated_release().jar_paper();
				if (jar_paper.isPresent()) class_loader = jar_paper.get().class_loader();
			}
			if (class_loader == null && SystemUtil.IDE_MODE) class_loader = ima_fixtures.class_loader();
		}
		return class_loader;
	}
	private URL xsl_resource() {
		return find_resource(getRelativeFileNameToXsl());
	}
	public boolean is_valid() {
		// associated_release already yields null for an invalid release, so this is true only when
		// a valid release is found.
		Release release = associated_release();
		if (release == null) return false;
		return release.is_valid();
	}
	public boolean calculation_defined() {
		String xsl_name = getRelativeFileNameToXsl();
		return xsl_name != null;
	}
	Optional<Stylesheet> product_calculate_xsl(IMA_fixtures ima_fixtures) throws IOException {
		// Empty when there is no valid release, no Calculation element, or an empty file name. A
		// name that is given but cannot be found throws FileNotFoundException carrying that name
		// instead.
		if (!is_valid()) return Optional.empty();
		Optional<String> relative_file_name_xsl = Optional.ofNullable(getRelativeFileNameToXsl());
		if (!relative_file_name_xsl.isPresent()) return  Optional.empty();
		if (relative_file_name_xsl.get().isEmpty()) return Optional.empty();
		URL url = xsl_resource();
		if (url == null) throw new FileNotFoundException(relative_file_name_xsl.get());
		IMA_xsl_uri_resolver resolver = new IMA_xsl_uri_resolver(getURIResolver().getTarget());
		// Resources served from inside a jar ("jar" protocol) are flagged as remote for the
		// managed stylesheet.
		boolean is_remote_resource = "jar".equalsIgnoreCase(url.getProtocol());
		Managed_stylesheet managed_stylesheet = new Managed_stylesheet(url, resolver, is_remote_resource);
		String path = Strings.nullToEmpty(id().path()), document_id = id().document_id();
		// The log group joins the path, with '/' and '+' turned into '_', directly to the document
		// id. For example, path "a/b+c" and id "x" give "xslt_product_a_b_cx".
		managed_stylesheet.add_log_group_name("xslt_product_" + path.replace('/', '_').replace('+', '_') + document_id);
		return Optional.of(managed_stylesheet);
	}
	/**
	 * Cache of the chosen release; it stays empty while create_release finds none, so later calls
	 * try again.
	 */
	private Optional<Release> associated_release = Optional.empty();
	public Release associated_release() {
		if (!associated_release.isPresent()) {
			associated_release = Optional.ofNullable(create_release());
		}
		if (!associated_release.isPresent()) return null;
		// Validity is checked on every call, so a cached release that has become invalid yields
		// null while staying cached.
		if (!associated_release.get().is_valid()) return null;
		return associated_release.get(); 
	}
	private Release create_release() {
		// look at Release ordered by from : descending order
		// select the first Release which is valid
		List<Managed_document> release_list = releases();
		// Sorts descending by the "From" text, with null treated as "". Strings compare character
		// by character, so "2" sorts before "10". Because the TreeSet uses this comparator,
		// releases with equal "From" count as one and only the first added is kept.
		Comparator<Release> comparator = (a, b) -> -1 * 
				fusion.lang.Strings.nullToEmpty(a.get("From")).compareTo(fusion.lang.Strings.nullToEmpty(b.get("From")));
		SortedSet<Release> releases = new TreeSet<>(comparator);
		for (Managed_document document : release_list) {
			// Every related "Release" document is cast to Release; invalid ones are skipped before
			// sorting.
			Release release = (Release)document;
			if (!release.is_valid()) continue;
			releases.add(release);
		}
		Iterator<Release> iterator = releases.iterator();
		if (iterator.hasNext()) return iterator.next();
		return null;
	}
	/**
	 * ask for receiving registered Release instances
	 * @return List<Managed_document> 
	 */
	public List<Managed_document> releases () {
		// A missing relation is returned as an empty list so callers can iterate without a null
		// check.
		List<Managed_document> document_list = getRelational("Release");
		if (document_list == null) return Collections.emptyList();
		return document_list;
	}
	public Optional<String> path_to_product() {
		Release release = associated_release();
		if (release != null) {
			// A null or empty relative path both lead to an empty result.
			String path_to_product = Strings.nullToEmpty(release.relative_path_to_product());
			if (!path_to_product.isEmpty()) {
				return Optional.of(path_to_product);
			}
		}
		return Optional.empty();
	}
	/**
	 * in IDE_MODE overriden for wrapping on-File-Change mechanics
	 * whenever released no reloading will be considered
	 */
	@Override
	public XML_element xml_root_element() {
		XML_element xml_element = super.xml_root_element();
		// reload_on_file_change is only set by a successful reload_tariff in IDE mode. Otherwise
		// the root is returned without any file check.
		if (xml_element != null && reload_on_file_change) {
			Optional<URL> optional_url = tariff_url();
			if (optional_url.isPresent()) {
				try {
					long last_modified = optional_url.get().openConnection().getLastModified();
					// A modification time newer than the recorded one triggers a reload. The root
					// is then read again below so the reloaded tree is returned.
					if (last_modified > last_tariff_modification) reload_tariff();
				}
				catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
			return super.xml_root_element();
		}
		return xml_element;
	}
	/**
	 * Builds the message for parse failures from the product, its release and its path.
	 */
	private final String error_text() {
		return String.format("parsing failed for product %s, release %s with path %s", this, 
				associated_release(), path_to_product());
	}
	private boolean reload_on_file_change = false;
	/**
	 * reloads the tariff XML of the associated release as tiny tree;
	 * in IDE mode later file changes trigger a reload as well
	 */
	protected void reload_tariff() {
		try {
			Optional<InputSource> optional_input_source = tariff_input_stream_reader();
			// Nothing is changed when no tariff URL or stream is available.
			if (!optional_input_source.isPresent()) return;
			xml_root_element(Xml.load(optional_input_source.get(), Xml.DocumentType.TINY_TREE).getRootElement());
			reload_on_file_change = SystemUtil.IDE_MODE;
			// The time recorded at reading is refreshed from the URL after a successful load, for
			// the next comparison in xml_root_element.
			last_tariff_modification = last_tariff_modification();
		}
		catch (IOException e) {
			// I/O failures are only logged for debugging. Any other failure, such as a parse
			// error, is reported wrapped with error_text.
			Assert.debug(e);
		}
		catch (Throwable t) {
			Error_support.report(new RuntimeException(error_text(), t));
		}
	}
	@Override
	protected void on_turn_into_rich () {
		// Only fixture documents load their tariff here, and they do so before the superclass
		// handling runs.
		if (id().is_fixture()) reload_tariff();
		super.on_turn_into_rich();
	}
	/**
	 * Written by tariff_url and read by on_pre_transform, so the view parameter appears only after
	 * a tariff lookup has found a path.
	 */
	private Optional<String> optional_path_to_product = Optional.empty();
	private final Optional<URL> optional_url_to_product = Optional.empty();
	/**
	 * -1 marks that no tariff modification time has been read yet.
	 */
	protected long last_tariff_modification = -1L; 
	protected long last_tariff_modification() {
		Optional<URL> optional_url = tariff_url();
		// Returns -1 when there is no tariff URL; I/O errors while asking for the time are
		// rethrown unchecked.
		if (!optional_url.isPresent()) return -1L;
		try {
			return optional_url.get().openConnection().getLastModified();
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	protected Optional<URL> tariff_url() {
		if (associated_release() == null) {
			SystemUtil.logger.warning(String.format("Product.on_turn_into_rich(%s) no associated release available", id()));
			return Optional.empty();
		}
		// Refreshes the field consumed by on_pre_transform as a side effect; an absent path also
		// clears it.
		optional_path_to_product = path_to_product();
		if (!optional_path_to_product.isPresent()) {
			SystemUtil.logger.warning(String.format("Product.on_turn_into_rich(%s) no path to product is given", id()));
			return Optional.empty();
		}
		// The release's relative path is resolved through the same class loader as the calculation
		// stylesheet.
		URL url = find_resource(path_to_product().get());
		if (url == null) {
			return Optional.empty();
		}
		return Optional.of(url);
	}
	private final Managed_file_resolver file_resolver = Managed_file_resolver.getResolver();
	protected Optional<InputSource> tariff_input_stream_reader()
			throws IOException {
		Optional<URL> optional_url = tariff_url();
		if (!optional_url.isPresent()) return Optional.empty();
		// The modification time is recorded before the stream is opened, so it matches the content
		// about to be read.
		last_tariff_modification = optional_url.get().openConnection().getLastModified();
		InputStream product_stream = file_resolver.getInputStream(optional_url.get());
		if (product_stream == null) return Optional.empty();
		// The URL's external form is used as the system id, so relative references in the tariff
		// resolve against it.
		InputSource input_source = Xml.xml_input_source(product_stream, optional_url.get().toExternalForm());
		return Optional.of(input_source);
	}
	@Override
	protected boolean on_pre_transform(Managed_transformation_chain scope, Abstract_document document,
			Map<Object, Object> parameters, boolean multipass) {
		// Only view documents receive the product parameters. Each parameter is added only when
		// its value is present.
		if (document.is_view()) {
			if (optional_path_to_product.isPresent()) {
				parameters.put("path_to_product", optional_path_to_product.get());
			}
			if (optional_url_to_product.isPresent()) {
				parameters.put("url_to_product", optional_url_to_product.get().toExternalForm());
			}
		}
		return super.on_pre_transform(scope, document, parameters, multipass);
	}
	/**
	 * adds the derived meta data class_ids and supplier_ids
	 */
	@Override
	public Object get (Managed_meta_data meta_data, boolean multi_value) {
		switch (meta_data.getName()) {
			// Both derived keys return a set of the absolute ids of the non-null related
			// documents, so duplicates collapse and order is lost. Any other name is handled by
			// the superclass.
			case "class_ids" : {
				Set<String> result = new HashSet<String>();
				for (Insurance_type insuranceClass : classes()) {
					if (insuranceClass == null) continue;
					result.add(insuranceClass.id().absolute_id());
				}
				return result;
			}
			case "supplier_ids" : {
				Set<String> result = new HashSet<String>();
				for (Supplier supplier : suppliers()) {
					if (supplier == null) continue;
					result.add(supplier.id().absolute_id());
				}
				return result;
			}
		}
		return super.get(meta_data, multi_value);
	}
	protected final List<Insurance_type> classes() {
		// The untyped list from the "Sparte" relation is cast unchecked to the element type.
		return (List)get("Sparte");
	}
	protected final List<Supplier> suppliers() {
		return (List)get("Anbieter");
	}

}
