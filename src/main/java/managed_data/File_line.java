package managed_data;

import java.io.Serializable;

/// Where a change of the data comes from: a description of the action and the source file and
/// line of the code that asked for it. Stores and the sync log carry it along with each write or
/// removal.
public final class File_line implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String description;
	private final String path_to_file;
	private final int line_num;

	private File_line(String description, String path_to_file, int line_num)
	{
		this.description = description == null ? "" : description;
		this.path_to_file = path_to_file == null ? "" : path_to_file;
		this.line_num = line_num;
	}

	/// the caller's file and line, without a description
	public static File_line file_line()
	{
		return of_caller("");
	}

	/// the caller's file and line with the given description
	public static File_line file_line(String description)
	{
		return of_caller(description);
	}

	public static File_line file_line(String description, String path_to_file)
	{
		return new File_line(description, path_to_file, 0);
	}

	public static File_line file_line(String description, String path_to_file, int line_num)
	{
		return new File_line(description, path_to_file, line_num);
	}

	/// the first frame outside this class is the caller
	private static File_line of_caller(String description)
	{
		for ( StackTraceElement frame : new Throwable().getStackTrace() )
		{
			if ( !frame.getClassName().equals(File_line.class.getName()) )
			{
				String file = frame.getFileName() != null ? frame.getFileName() : frame.getClassName();
				return new File_line(description, file, Math.max(frame.getLineNumber(), 0));
			}
		}
		return new File_line(description, "", 0);
	}

	public String description()
	{
		return description;
	}

	public String path_to_file()
	{
		return path_to_file;
	}

	/// the line number as text, as it is written into the logs
	public String line_num()
	{
		return String.valueOf(line_num);
	}

	@Override
	public String toString()
	{
		return description + " (" + path_to_file + ":" + line_num + ")";
	}
}
