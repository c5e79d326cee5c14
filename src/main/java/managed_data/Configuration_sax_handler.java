/*
 * Fills a Managed_configuration from SAX callbacks. A depth counter tells the root element, whose
 * attributes set the configuration's own properties, from deeper elements. Those deeper elements
 * are dispatched by local name to add fields, relations, templates, triggers, properties,
 * formatters and print entries. A relation stays open from its start tag to its end tag so that
 * the reference elements between them attach to it. Relative file names resolve against the folder
 * of the configuration's path, and a failure while handling an element surfaces as a SAXException
 * naming the path and the element.
 */
package managed_data;

import java.io.File;

import managed_data.print.PDFFormatter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a document type's config.xml into its Managed_configuration. The format (root element of
 * any name; paths of files are relative to the folder of the config.xml):
 *
 * <pre>
 * &lt;entity type="Person" caption="Person" class="ima.controller.Person" extends="path/to/config.xml"
 *         history="true" exist-db-configuration="collection.xconf"&gt;
 *   &lt;field name="Name" path="/Person/Name" type="string" class="java.lang.String"/&gt;
 *   &lt;relation name="contracts" foreign="customer" unique="false" across="false" delete="cascade"
 *             foreign-possibilities="customer owner"&gt;
 *     &lt;reference name="contract" config="evvemex/ima/contract/1.0/config.xml"/&gt;
 *   &lt;/relation&gt;
 *   &lt;template name="dialog" title="Bearbeiten" src="dialog.xsl"/&gt;
 *   &lt;trigger event="pre_store" template="check"/&gt;
 *   &lt;property name="store" value="false"/&gt;
 *   &lt;formatter name="pdf" prerender="pdf_pre.xsl" render="pdf_fo.xsl"/&gt;
 *   &lt;printing id="antrag" name="Antrag" source="ida:pdf"/&gt;
 * &lt;/entity&gt;
 * </pre>
 */
public class Configuration_sax_handler extends DefaultHandler
{
	private final Managed_configuration configuration;
	private final String folder;
	/**
	 * The relation whose start tag has been read but not its end tag; null outside relation
	 * elements.
	 */
	private ManagedRelationDescription relation;
	/**
	 * Nesting level of the current element: 1 for the root, raised in startElement and lowered at
	 * the end of endElement.
	 */
	private int depth = 0;

	public Configuration_sax_handler(Managed_configuration configuration)
	{
		this.configuration = configuration;
		String path = configuration.getPath();
		// Keeps everything up to and including the last slash, e.g. "a/b/config.xml" gives "a/b/".
		// A path without a slash, or no path at all, gives "", so names are used as they stand.
		int slash = path != null ? path.lastIndexOf('/') : -1;
		this.folder = slash >= 0 ? path.substring(0, slash + 1) : "";
	}

	private File file(String relative_path)
	{
		// Asks the shared resolver first and falls back to a plain File of the same joined path
		// when the resolver returns null.
		File file = Managed_configuration.file_resolver().getFile(folder + relative_path);
		return file != null ? file : new File(folder + relative_path);
	}

	private static String attr(Attributes attributes, String name)
	{
		// A missing attribute reads as "" and values are trimmed, so " x " and "x" look the same
		// to callers.
		String value = attributes.getValue(name);
		return value == null ? "" : value.trim();
	}

	private static boolean bool(Attributes attributes, String name)
	{
		// "true" and "yes" in any case give true; anything else, an absent attribute included,
		// gives false.
		return "true".equalsIgnoreCase(attr(attributes, name)) || "yes".equalsIgnoreCase(attr(attributes, name));
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		depth++;
		// Uses the local name when the parser reports one, as in namespace-aware parsing, and the
		// qualified name otherwise.
		String name = localName == null || localName.isEmpty() ? qName : localName;
		try
		{
			// The root is chosen by depth, whatever its name. Other names match at any depth,
			// except reference, which counts only while a relation is open; unknown elements are
			// ignored.
			if ( depth == 1 )
				root(attributes);
			else if ( name.equals("field") )
				field(attributes);
			else if ( name.equals("relation") )
				relation(attributes);
			else if ( name.equals("reference") && relation != null )
				relation.addReferenceConfiguration(attr(attributes, "name"), attr(attributes, "config"));
			else if ( name.equals("template") )
				configuration.addTemplate(attr(attributes, "name"), attr(attributes, "title"), file(attr(attributes, "src")));
			else if ( name.equals("trigger") )
				configuration.addTrigger(attr(attributes, "event"), attr(attributes, "template"));
			else if ( name.equals("property") )
				property(attributes);
			else if ( name.equals("formatter") )
				configuration.addFormatter(new PDFFormatter(attr(attributes, "name"), file(attr(attributes, "prerender")),
					file(attr(attributes, "render"))));
			else if ( name.equals("printing") )
				// (id, source, name, document): no document yet, so the constructor is named by its types
				configuration.addPrintInfo(Managed_configuration.getIdaPrintClass()
					.getConstructor(String.class, String.class, String.class, Managed_document.class)
					.newInstance(attr(attributes, "id"), attr(attributes, "source"), attr(attributes, "name"), null));
		}
		catch ( RuntimeException | ReflectiveOperationException e )
		{
			// Reports unchecked and reflective failures alike, such as an unknown class, a bad
			// delete value or a missing constructor, with the configuration path and element name,
			// so parsing stops at the first bad element.
			throw new SAXException(configuration.getPath() + ": " + name + ": " + e.getMessage(), e instanceof Exception ? e : null);
		}
	}

	@SuppressWarnings("unchecked")
	private void root(Attributes attributes) throws ClassNotFoundException
	{
		// Each of these attributes overrides only when it is given, which leaves any earlier value
		// in place.
		if ( !attr(attributes, "type").isEmpty() )
			configuration.setType(attr(attributes, "type"));
		if ( !attr(attributes, "caption").isEmpty() )
			configuration.caption(attr(attributes, "caption"));
		if ( !attr(attributes, "class").isEmpty() )
			configuration.setImplementationClass((Class<? extends Managed_document>)class_for(attr(attributes, "class")));
		if ( !attr(attributes, "extends").isEmpty() )
			configuration.setParent(Managed_configuration.config_by_path(attr(attributes, "extends")));
		if ( !attr(attributes, "exist-db-configuration").isEmpty() )
			configuration.path_to_exist_db_configuration(folder + attr(attributes, "exist-db-configuration"));
		// history, by contrast, is always set, so an absent attribute turns it off.
		configuration.history_enabled(bool(attributes, "history"));
	}

	/// the named class, not yet initialized (reading a configuration runs no code of its classes)
	private static Class<?> class_for(String name) throws ClassNotFoundException
	{
		return Class.forName(name, false, Configuration_sax_handler.class.getClassLoader());
	}

	private void field(Attributes attributes) throws ClassNotFoundException
	{
		String class_name = attr(attributes, "class");
		// With no class attribute the field's values are Strings, and with no type it is a
		// "string" field.
		Class<?> element_class = class_name.isEmpty() ? String.class : class_for(class_name);
		String type = attr(attributes, "type");
		// a field takes part in the full-text search of the record lists (Managed_fetch_loader
		// matches the indexable fields) unless concatenate="false"
		Managed_meta_data field = configuration.createMetaData(type.isEmpty() ? "string" : type,
			!"false".equalsIgnoreCase(attr(attributes, "concatenate")));
		field.setName(attr(attributes, "name"));
		field.setPath(attr(attributes, "path"));
		field.setElementClass(element_class);
		configuration.addField(field);
	}

	private void relation(Attributes attributes)
	{
		String delete = attr(attributes, "delete");
		String possibilities = attr(attributes, "foreign-possibilities");
		// delete defaults to NULLIFY; otherwise its upper-cased text names the constant, e.g.
		// "cascade" gives CASCADE. An unknown word throws IllegalArgumentException, which
		// startElement reports as a SAXException. foreign-possibilities splits on runs of
		// whitespace and commas: "customer, owner" gives {"customer", "owner"}.
		relation = new ManagedRelationDescription(attr(attributes, "name"), attr(attributes, "foreign"),
			bool(attributes, "unique"), bool(attributes, "across"),
			delete.isEmpty() ? ManagedRelationDescription.DeleteState.NULLIFY
				: ManagedRelationDescription.DeleteState.valueOf(delete.toUpperCase()),
			possibilities.isEmpty() ? new String[0] : possibilities.split("[\\s,]+"));
	}

	private void property(Attributes attributes)
	{
		String value = attr(attributes, "value");
		// "true" or "false" in any case become a Boolean, e.g. "FALSE" gives Boolean.FALSE; any
		// other value, "" included, stays a String.
		Object typed = "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value) ? (Object)Boolean.valueOf(value) : value;
		configuration.addProperty(attr(attributes, "name"), typed);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		String name = localName == null || localName.isEmpty() ? qName : localName;
		// The open relation is added only when its end tag is read, after all its reference
		// children.
		if ( name.equals("relation") && relation != null )
		{
			configuration.addRelation(relation);
			relation = null;
		}
		depth--;
	}
}
