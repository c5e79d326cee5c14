package net.evvemex.xml.om.types;

import managed_data.File_line;
import managed_data.Managed_document;
import managed_data.Managed_exception;

/**
 * A {@link Managed_document} representation for a news item of an RSS source. Its flags (read:
 * Gelesen, archived: Archiv) are boolean fields that are stored as soon as they are flagged.
 */
public class News extends Managed_document
{
	public static final String READ = "Gelesen";
	public static final String ARCHIVE = "Archiv";

	/**
	 * Sets the boolean field of the document and stores it. A failing store is reported as an
	 * unchecked exception.
	 */
	public static void flag_status(Managed_document document, String field, boolean value)
	{
		document.turn_into(StateType.RICH);
		document.set(field, Boolean.valueOf(value));
		try
		{
			document.store(File_line.file_line("News.flag_status"));
		}
		catch (Managed_exception e)
		{
			throw new RuntimeException(e);
		}
	}

	private boolean flag(String field)
	{
		return "true".equals(String.valueOf(get(field)));
	}

	public boolean is_read()
	{
		return flag(READ);
	}

	public void flagAsRead()
	{
		flag_status(this, READ, true);
	}

	public void flagAsUnread()
	{
		flag_status(this, READ, false);
	}

	public boolean is_archived()
	{
		return flag(ARCHIVE);
	}

	public void setArchive(boolean archive)
	{
		flag_status(this, ARCHIVE, archive);
	}
}
