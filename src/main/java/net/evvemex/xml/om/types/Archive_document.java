/*
 * Models an archived file as an XML document that can report its revision number, find its
 * customer through its references, and store itself with extra steps. get() answers "Revision"
 * with a default list holding "1" when the document is thin or rich, has meta data for that name
 * and has no stored value. store() branches on the root type attribute and on DataSource. For an
 * "external" document with a data source, it adds a Revision entry, stores, writes an MD5
 * checksum, checks the file into the time machine and starts an archive sync task. file() fetches
 * a revision's physical file through the printing mechanism, and toFile() and on_pre_transform()
 * build on it.
 */
package net.evvemex.xml.om.types;

import de.zendavio.util.Assert;
import de.zendavio.util.DateUtil;

import fad.timemachine.INTimeMachine;
import fad.util.StringUtil;
import fad.util.io.Files;

import ima.controller.IMA_managed_document;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import galteza.io.Physical_file;
import galteza.text.Strings;

import managed_data.Abstract_document;
import managed_data.File_line;
import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.Managed_transformation_chain;
import managed_data.Managed_ui_document;
import managed_data.print.IDAPrintException;

import net.evvemex.ima.gui.action.IMA_printing;
import net.evvemex.ima.task.ImaSyncArchiveTask;
import net.evvemex.ima.util.Charset_detector;
import net.evvemex.ima.vfs.MimeType;

import ixrerix.XML_element;

public class Archive_document extends IMA_managed_document implements MimeType
{

	//== public methods ==========================================================

	/**
	 * The @{link get} impl for the revision data goes as following:
	 * <ul>
	 *     <li>only for "Revision" on thin or rich documents with existing meta data, otherwise the default lookup is used</li>
	 *     <li>stored value not null: then return it</li>
	 *     <li>otherwise return a list containing "1"</li>
	 * </ul>
	 */
	@Override
	public Object get(final String name)
	{
		// Only "Revision" is handled here, and only when the document is thin or rich and meta
		// data exists for it; every other case falls through to super.get.
		if ("Revision".equals(name))
		{
			final var meta_data = configuration().getMetaData(name);
			if ((is_thin() || is_rich()) && meta_data != null)
			{
				var value = this.get_value(meta_data.getName(), false);
				// With no stored value the caller gets a one-element list holding "1", so such
				// documents always report at least revision 1.
				if (value == null)
				{
					var list = new ArrayList<>();
					list.add("1");
					value = list;
				}
				return value;

			}
		}
		return super.get(name);
	}

	public int getLatestRevisionNumber()
	{
		// last() selects the final Revision in document order, not the highest number; -1 means no
		// Revision exists, and a non-numeric attribute throws NumberFormatException.
		var last_revision = xpath_elem("/*/Revisions/Revision[last()]");
		if (last_revision != null)
		{
			return Integer.valueOf(last_revision.attr_val("revision"));
		}
		return -1;
	}

	public boolean file_exists()
	{
		var filepath = (String) get("Dateipfad");
		return new File(filepath).exists();
	}
	
	public String get_customer_id() {
		String customer_id = "";
		// Returns the empty string at once when there is neither a Kunde nor an Objekt reference.
		if (!xpath_bool("exists(/*/References/Reference[@relation = ('Kunde', 'Objekt')])"))
			return customer_id;
		final XML_element documentReferences = xpath_elem("/*/References");
		// A direct Kunde reference takes precedence over the Objekt fallback below.
		customer_id = documentReferences.xpath_text("Reference[@relation = 'Kunde']/@id");
		
		if (!Strings.isNullOrEmpty(customer_id))
			return customer_id;
		
		// Fallback: loads the referenced object and takes the id of its first Kunde or Eigentuemer
		// reference; a Managed_exception while loading is swallowed, leaving the result empty.
		final String objectId = documentReferences.xpath_text("Reference[@relation = 'Objekt']/@id");
		if (!Strings.isNullOrEmpty(objectId))
			try{
			final Managed_document object = existingDocument(objectId);
			if (object != null)
				customer_id = object.xpath_text("/*/References/Reference[@relation = ('Kunde', 'Eigentuemer')][1]/@id");
			}catch (Managed_exception e){
				/*doNothing*/
			}
			
		// Ensures the caller never receives null.
		return Strings.nullToEmpty(customer_id);
	}

	/**
	 * This method is used to store the managed document
	 *   
	 * @param fl -  a fileline object.
	 *              A fileline object contains Filename, Line numbers which should 
	 *              display document in the log exception etc using creation method
	 *              
	 * @return true if the document is stored successfully otherwise false
	 */
	@Override
	public boolean store(File_line fl)
	{
		var stored = false;
		try
		{
			// Everything is read before any change, so revision_element and storageId reflect the
			// state before a Revision is appended below.
			var data_source_elem = xpath_elem("/*/DataSource"); 
			var type = xpath_val("/*/@type");
			var fileType = "ext." + xpath_val("/*/FileType");
			var revision_element = xpath_elem("/*/Revisions/Revision[last()]");
			
			// For an external document with a data source, this appends Revision 1 with group 0,
			// the current time and the data file's size in bytes, creating Revisions if absent. It
			// then marks the document changed and re-transforms it.
			if (type.equals("external") && !StringUtil.isEmpty(data_source_elem))
			{
				var revisions = xpath_elem("/*/Revisions");
				if (revisions == null) 
				    revisions = xml_root_element().append_element("Revisions");
				var revision = revisions.append_element("Revision");
				revision.attr_val("revision", "1");
				revision.attr_val("groupId", "0");
				revision.attr_val("time", DateUtil.format("yyyy-MM-dd HH:mm:ss", new Date()));
				revision.attr_val("size", String.valueOf(new File(data_source_elem.text()).length()));
				setChanged();
				transform();
			}
			// storageId stays empty when no revision existed beforehand, which is what permits the
			// checksum, check-in and sync below.
			String storageId = "";
			if(revision_element != null)
				 storageId = revision_element.attr_val("storageId");
			
			if (!StringUtil.isEmpty(data_source_elem))
			{
				stored = super.store(fl);
				// The second phase runs only after a successful first store, for external
				// documents that had no storageId.
				if (stored && type.equals("external") && storageId.isEmpty())
				{
					final File file = new File(data_source_elem.text());
					if (file.exists() && file.isFile())
					{
						try
						{
							// A checksum failure is only logged, and check-in and sync still
							// proceed.
							this.xpath_elem("/Document/Checksum/Method").setText("MD5");
							this.xpath_elem("/Document/Checksum/Value").setText(Files.md5_digest_string(file));
							stored = super.store(fl);
						} catch (Exception e)
						{
							Assert.debug(
									"Failed to calculate md5 hash for printing: " + id().absolute_id());
						}
						/* For this document we have to upload the associated file into the TimeMachine
						 */
						try (var in = new FileInputStream(file))
						{
							// The file goes in under this document's id with the file type "ext."
							// plus FileType. An exception here reaches the outer catch, leaving
							// stored at the value set by the earlier store calls.
							INTimeMachine.getInstance().checkIn(in, getId(), fileType);
						}
						
						ImaSyncArchiveTask.archive_task(this).execute();
					}
				}
			}
			else
			{
				// Without a data source, a document with a revision is always stored, while one
				// without a revision is stored only when changed. In that case storageId is always
				// empty, so a stored "document-result" triggers the sync task.
				if(revision_element != null)
				{
					stored = super.store(fl);
				}
				else if(hasChanged())
				{
					stored = super.store(fl);
					if (stored && type.equals("document-result") && storageId.isEmpty())
					{
						ImaSyncArchiveTask.archive_task(this).execute();
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception is logged, and the method returns stored as it was, which is false if
			// the failure came before the first store.
			fad.util.Assert.debug(e);
		}
		return stored;
	}

	private File file() throws IOException
	{
		// With no revisions, the version passed on is -1.
		return file(getLatestRevisionNumber());
	}

	public File file(final int version) throws IOException
	{

		// Example: id "/db/x/a b.xml" with version 3 gives
		// "revision:document=%2Fdb%2Fx%2Fa+b.xml:version=3".
		final var revision = String.format("revision:document=%s:version=%d", URLEncoder.encode(getId(), StandardCharsets.UTF_8), version);
		final var printing_ui = new IMA_printing(revision, null, this);

		// Use the supplied print help mechanism
		try
		{
			return printing_ui.print();
		}
		catch (IDAPrintException | Managed_exception e)
		{
			// Print failures are wrapped so callers only handle IOException.
			throw new IOException(e);
		}
	}

	@Override
	public Physical_file toFile(final String mimeType) throws IOException
	{
		// The file is returned only when the requested type equals the FileType value exactly; any
		// other type yields null.
		if (mimeType.equals((String) get("FileType"))) return new Physical_file(file());
		return null;
	}

	@Override
	protected boolean on_pre_transform(Managed_transformation_chain mtc, Abstract_document top_s,
			Map<Object, Object> parameter, boolean stop_processing)
	{
		// Only for "txt" documents that have Documents/Document children. The charset is detected
		// with the platform default as fallback, each line is joined with "\n", and the trimmed
		// text is passed as the "text" parameter. IOException is rethrown unchecked, and every
		// path returns true.
		if (("txt".equalsIgnoreCase(get("FileType").toString())) && xpath("Documents/Document").size() != 0)
			try
			{
				File file = file();
				
				if (file != null)
				{
					Charset charset = Charset_detector.detect(file, Charset.defaultCharset());
					InputStreamReader isr = new InputStreamReader(new FileInputStream(file), charset);
					StringBuffer sb = new StringBuffer();
					BufferedReader br = new BufferedReader(isr);
					br.lines().forEach(line -> sb.append(line).append("\n"));
					
					parameter.put("text", sb.toString().trim());
					br.close();
					return true;
				}
			}
			catch (IOException e)
			{
				throw new RuntimeException(e);
			}
		
		return true;
	}
	@Override
	public Managed_ui_document create_ui_document(Managed_ui_document parent_ui_doc, String location_id, 
			Map<Object, Object> params) throws Managed_exception
	{
		// The ui document gets the history manager and the caller's parameters, and it skips
		// persist_model while its wizard level is "filechooser".
		Archive_ui_document archive_ui_doc = new Archive_ui_document(location_id, parent_ui_doc, this, ima_history_mgr());
		archive_ui_doc.putParameters(params);
		return archive_ui_doc;
	}

}
