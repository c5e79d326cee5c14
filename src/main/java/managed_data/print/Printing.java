package managed_data.print;

import com.lowagie.text.pdf.PdfCopyFields;
import com.lowagie.text.pdf.PdfReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import managed_data.Managed_configuration;
import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.Managed_ui_document;

/**
 * A printout of a document, as its config.xml lists it (a Document element of the printings), or
 * a group of such printouts (its children). The source URI says how it is made: "ida:NAME" runs the
 * document through its formatter NAME (a prerender and a render stylesheet into FOP, see
 * PDFFormatter), "relation:NAME" prints the documents of a relation, "file:" or "paper:" names a
 * ready PDF file. The printouts of the children are appended to the printout of the parent.
 */
public class Printing
{
	public static final String TYPE_IDA = "ida";
	public static final String TYPE_RELATION = "relation";

	protected Managed_document document;
	protected File file;
	protected final Map<Object, Object> parameters = new HashMap<>();
	protected List<Printing> children;
	protected String completion;
	protected boolean note;
	protected String pagesToPrint = "all";
	protected int pageCount;

	private final String id;
	private final String uri;
	private final String name;
	private String configPath;
	private boolean check = true;
	private String showPreConditions;
	private boolean withSeal;
	private boolean withSignature;
	private boolean decidePrinting;
	private boolean order;
	private boolean autoDownloadEnabled;

	/// a printing with an own id, its source URI and its name (as the printings of a config.xml)
	public Printing(String id, String uri, String name, Managed_document document)
	{
		this.id = id;
		this.uri = uri == null || uri.isEmpty() ? null : uri;
		this.name = name;
		this.document = document;
	}

	/// a printing whose source URI is its id
	public Printing(String uri, String name, Managed_document document)
	{
		this(uri, uri, name, document);
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name != null && !name.isEmpty() ? name : id;
	}

	/// the source URI; a source without a scheme names a formatter of the document (ida:)
	public URI getURI()
	{
		if ( uri == null )
			return null;
		int colon = uri.indexOf(':');
		try
		{
			if ( colon < 2 )
				return new URI(TYPE_IDA, uri, null);
			try
			{
				// as written, so that its escapes (an id with its slashes encoded) are not quoted again
				return new URI(uri);
			}
			catch ( URISyntaxException e )
			{
				return new URI(uri.substring(0, colon), uri.substring(colon + 1), null);
			}
		}
		catch ( URISyntaxException e )
		{
			throw new IllegalArgumentException(uri, e);
		}
	}

	/// the kind of source: the scheme of the URI, or null for a group
	public String type()
	{
		URI u = getURI();
		return u != null ? u.getScheme() : null;
	}

	/// true if this printing has no source of its own and only groups its children
	public boolean symbolic()
	{
		return uri == null;
	}

	public Managed_document context_document()
	{
		return document;
	}

	public Map<Object, Object> getParameters()
	{
		return parameters;
	}

	public Printing add(Printing child)
	{
		if ( children == null )
			children = new ArrayList<>();
		children.add(child);
		return this;
	}

	public Iterable<Printing> getChildren()
	{
		return children != null ? children : new ArrayList<>();
	}

	public File print() throws IDAPrintException, Managed_exception, IOException
	{
		return print((String)null);
	}

	/// prints this printing and its children into one PDF file
	public File print(String groupId) throws IDAPrintException, IOException
	{
		try
		{
			File result = null;
			String type = type();
			if ( TYPE_IDA.equals(type) )
				result = print_by_ida(groupId);
			else if ( TYPE_RELATION.equals(type) )
				result = printUsingRelation(groupId);
			else if ( uri != null )
				result = new File(getURI().getSchemeSpecificPart());
			file = mergeChildren(result, groupId);
			return file;
		}
		catch ( IDAPrintException | IOException e )
		{
			throw e;
		}
		catch ( Exception e )
		{
			throw new IDAPrintException(document, this, e);
		}
	}

	protected File print(Printing printing, String groupId)
		throws IDAPrintException, Managed_exception, IOException
	{
		return printing.print(groupId);
	}

	/// runs the document through the formatter that the URI names
	protected File print_by_ida(String groupId) throws Exception
	{
		String formatter_name = getURI().getSchemeSpecificPart();
		AbstractFormatter formatter = document.configuration().getFormatter(formatter_name);
		if ( formatter == null )
			throw new IDAPrintException(document, this,
				new Managed_exception("no formatter %s in %s", formatter_name, document.configuration()));
		// the print view hangs below a view of the record the document is printed for (relation
		// Kontext, as a print choice keeps it, shown over that record's view), so it takes over its seal
		String context = document.xpath_val("/*/References/Reference[@relation = 'Kontext'][1]/@id");
		Managed_ui_document parent = context == null || context.isEmpty() ? null
			: Managed_document.load(context).create_ui_document();
		Managed_ui_document ui_document = document.create_ui_document(parent, "print", new HashMap<>(parameters));
		return formatter.render(ui_document, this);
	}

	/// prints the documents of the relation that the URI names, each with its printing of the
	/// same id, into one file
	protected File printUsingRelation(String groupId) throws Exception
	{
		String relation = getURI().getSchemeSpecificPart();
		List<File> files = new ArrayList<>();
		for ( Managed_document related : document.getReferencedDocuments(relation) )
		{
			for ( Printing printing : related.getAllPrintings() )
			{
				if ( id != null && id.equals(printing.getId()) || name != null && name.equals(printing.getName()) )
				{
					// a printing its configuration names is made for the related document
					if ( printing.document == null )
						printing = Managed_configuration.getIdaPrintClass().getConstructor(String.class, String.class, String.class,
							Managed_document.class).newInstance(printing.id, printing.uri, printing.name, related);
					// with the parameters of the document it is printed from (a print choice's mv_ids)
					printing.getParameters().putAll(document.default_parameters());
					printing.getParameters().putAll(parameters);
					File printed = print(printing, groupId);
					if ( printed != null )
						files.add(printed);
				}
			}
		}
		return concat(files);
	}

	/// the given file followed by the printouts of the children
	protected File mergeChildren(File first, String groupId) throws Exception
	{
		if ( children == null || children.isEmpty() )
			return first;
		List<File> files = new ArrayList<>();
		if ( first != null )
			files.add(first);
		for ( Printing child : children )
		{
			child.getParameters().putAll(parameters);
			File printed = print(child, groupId);
			if ( printed != null )
				files.add(printed);
		}
		return concat(files);
	}

	/// one PDF of all pages of the given PDFs, or the only one, or null
	protected static File concat(List<File> files) throws Exception
	{
		if ( files.isEmpty() )
			return null;
		if ( files.size() == 1 )
			return files.get(0);
		File result = File.createTempFile("ima", ".pdf");
		try ( FileOutputStream out = new FileOutputStream(result) )
		{
			PdfCopyFields copy = new PdfCopyFields(out);
			for ( File f : files )
				copy.addDocument(new PdfReader(f.getAbsolutePath()));
			copy.close();
		}
		return result;
	}

	public boolean check_complete_state_enabled()
	{
		return check;
	}

	public void setCheck(boolean check)
	{
		this.check = check;
	}

	public String getConfigPath()
	{
		return configPath;
	}

	public void setConfigPath(String configPath)
	{
		this.configPath = configPath;
	}

	public String getShowPreConditions()
	{
		return showPreConditions;
	}

	public void setShowPreConditions(String showPreConditions)
	{
		this.showPreConditions = showPreConditions;
	}

	public boolean getWithSeal()
	{
		return withSeal;
	}

	public void setWithSeal(Boolean withSeal)
	{
		this.withSeal = withSeal != null && withSeal;
	}

	public boolean getWithSignature()
	{
		return withSignature;
	}

	public void setWithSignature(Boolean withSignature)
	{
		this.withSignature = withSignature != null && withSignature;
	}

	public boolean isDecidePrinting()
	{
		return decidePrinting;
	}

	public void setDecidePrinting(boolean decidePrinting)
	{
		this.decidePrinting = decidePrinting;
	}

	public void setPagesToPrint(String pagesToPrint)
	{
		this.pagesToPrint = pagesToPrint == null || pagesToPrint.isEmpty() ? "all" : pagesToPrint;
	}

	public boolean isOrder()
	{
		return order;
	}

	public void setOrder(boolean order)
	{
		this.order = order;
	}

	public boolean isAutoDownloadEnabled()
	{
		return autoDownloadEnabled;
	}

	public void setAutoDownloadEnabled(boolean autoDownloadEnabled)
	{
		this.autoDownloadEnabled = autoDownloadEnabled;
	}

	@Override
	public String toString()
	{
		return getName() + " [" + uri + "]";
	}
}
