package managed_data;

import fad.xml.db.IDADatabase;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;

/**
 * Brings documents of an older database version to the current one (when the database is rebuilt
 * from the time machine). Each step from version v to v+1 is the stylesheet
 * upgrade/db{v}_to_db{v+1}.xsl (found through the configuration's file resolver), which gets the
 * document's id as parameter "id"; a version without such a stylesheet keeps the documents as
 * they are.
 */
public final class ManagedUpgrade
{
	private ManagedUpgrade()
	{
	}

	/// the version of the documents of the current database
	public static int getLastVersion()
	{
		return IDADatabase.STANDARD_VERSION;
	}

	/// the document (read from the given source) upgraded from the given version to the last
	public static InputSource upgrade(String document_id, InputSource source, int from_version)
	{
		InputSource current = source;
		for ( int version = from_version; version < getLastVersion(); version++ )
		{
			File xsl = Managed_configuration.file_resolver().getFile(
				String.format("upgrade/db%d_to_db%d.xsl", version, version + 1));
			if ( xsl == null || !xsl.exists() )
				continue;
			try
			{
				Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(xsl));
				transformer.setParameter("id", document_id);
				StringWriter out = new StringWriter();
				transformer.transform(new SAXSource(current), new StreamResult(out));
				current = new InputSource(new StringReader(out.toString()));
				current.setSystemId(source.getSystemId());
			}
			catch ( TransformerException e )
			{
				throw new RuntimeException("upgrade of " + document_id + " from version " + version + " failed", e);
			}
		}
		return current;
	}
}
