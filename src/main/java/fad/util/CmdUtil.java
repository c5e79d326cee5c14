/*
 * Runs an external tool as a child process. A subclass names the tool and supplies command
 * templates; getCommand splits a template on spaces, puts the resolved executable path first and
 * fills %name% placeholders from pairs stored with putValue. executeUntilFinish then starts the
 * process, collects its output while polling for exit, logs what it printed and returns the exit
 * code, or -1 on failure. Relative tool locations are resolved once per instance and cached.
 */
package fad.util;

import fad.app.impl.Application;

import fusion.lang.Streams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

public abstract class CmdUtil
{

	/**
	 * Flat name/value pairs: each even index holds a name and the following odd index its value.
	 */
	private String[] parameters;
	private String path;
	private boolean cwd = false;

	protected String getValue(final String valueName)
	{
		// Scans from the last pair backwards, so a name put twice yields its newest value; names
		// compare case-insensitively. parameters stays null until the first putValue, so a lookup
		// needs at least one stored pair.
		for (int i = parameters.length - 2; i >= 0; i -= 2)
			if (parameters[i].equalsIgnoreCase(valueName)) return parameters[i + 1];
		return null;
	}

	protected void cwd(boolean cwd)
	{
		this.cwd = cwd;
	}

	protected void putValue(final String valueName, final String value)
	{
		if (parameters == null)
		{
			parameters = new String[] { valueName, value };
		}
		else
		{
			int length = parameters.length;
			// Grows the array by one pair per call; earlier pairs are kept, never replaced.
			String[] newStrings = new String[length + 2];
			System.arraycopy(parameters, 0, newStrings, 0, length);
			newStrings[length] = valueName;
			newStrings[length + 1] = value;
			parameters = newStrings;
		}

	}

	private int wait_for(String[] args)
	{
		try
		{
			final ProcessBuilder builder = new ProcessBuilder(args);
			// When set, the child runs in the directory holding the executable.
			if (cwd)
			{
				String ep = getExecutablePath();
				File ff = new File(ep);
				builder.directory(ff.getParentFile());
			}

			final Process process = builder.start();
			final InputStream is = process.getInputStream();
			final InputStream es = process.getErrorStream();

			// Each round copies both streams into the buffers, then waits 1000/60 = 16 ms (integer
			// division) for the process to exit.
			int checks_per_second = 60;
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			ByteArrayOutputStream error_output = new ByteArrayOutputStream();
			try
			{
				while (true)
				{
					Streams.copy(is, os);
					Streams.copy(es, error_output);

					if (process.waitFor(1000 / checks_per_second, TimeUnit.MILLISECONDS))
					{
						return process.exitValue();
					}
				}
			}
			finally
			{
				// Runs on exit and on failure alike: standard output is logged as info and error
				// output as a warning, each only if non-empty.
				if (!os.toString().isEmpty()) SystemUtil.logger.info(os.toString());
				if (!error_output.toString().isEmpty()) SystemUtil.logger.warning(error_output.toString());

				os.close();
				error_output.close();
			}
		}
		catch (final Exception exc)
		{
			// Any failure to start or wait is logged and reported as -1, the same code a process
			// could return itself.
			Assert.debug(exc);
			return -1;
		}
	}

	// Gibt den Namen des Prozesses durch die Konsole zurueck
	protected abstract String getUtitlityName();

	protected String getUtitlityDirectory()
	{
		return "external/" + getUtitlityName();
	}

	/**
	 * A name starting with / is returned as is if it exists, or null otherwise, and is not cached.
	 * Other names resolve against the working directory as dir/linux/name, replaced by
	 * dir/osx/name on macOS (falling back to /opt/local/bin/name when absent) or
	 * dir\windows\name.exe on Windows, with ../ima/ prefixed in IDE mode. Example: name tool gives
	 * external/tool/linux/tool.
	 */
	protected String getExecutablePath()
	{
		if (path == null)
		{
			String dir = getUtitlityDirectory();
			String name = getUtitlityName();
			if (name.startsWith("/"))
			{
				File f = new File(name);
				if (f.isAbsolute() && f.exists())
				{
					return f.getAbsolutePath();
				}
				else
				{
					return null;
				}
			}
			else
			{
				boolean is_ide = Application.IDE_MODE;
				path = new File((is_ide ? "../ima/" : "") + dir + "/linux/" + name).getAbsolutePath();

				if (SystemUtil.is_mac())
				{
					path = new File((is_ide ? "../ima/" : "") + dir + "/osx/" + name).getAbsolutePath();
					File f = new File(path);
					if (!f.exists()) path = "/opt/local/bin" + "/" + name;
				}
				else if (SystemUtil.is_windows())
				{
					// Path setzen
					path = new File((is_ide ? "..\\ima\\" : "") + dir + "\\windows\\" + name + ".exe")
							.getAbsolutePath();
				}
			}
		}
		return path;
	}

	protected String[] getRawCommand(int index)
	{
		List<String> tokens = new ArrayList<String>();
		// Splits on spaces only, so an argument cannot contain a space; runs of spaces produce no
		// empty tokens.
		StringTokenizer st = new StringTokenizer(getCommands()[index], " ");
		while (st.hasMoreTokens())
			tokens.add(st.nextToken());
		return tokens.toArray(new String[0]);
	}

	/**
	 * Example: token -o%out%.png with out stored as /tmp/a: the first % is at 2 and its partner at
	 * 6, so -o, the value of out and .png give -o/tmp/a.png. Token 50%% gives 50%, and a name with
	 * no stored value is dropped. Every % needs a closing partner.
	 */
	protected String[] getCommand(int index)
	{
		String[] raw_command = getRawCommand(index);

		List<String> output = new ArrayList<String>();
		output.add(getExecutablePath());
		for (int i = 0; i < raw_command.length; ++i)
		{
			StringBuffer buffer = new StringBuffer();
			String token = raw_command[i];
			int next = token.indexOf("%");
			int lastIndex = -1;
			while (next != -1)
			{
				buffer.append(token, lastIndex + 1, next);
				lastIndex = token.indexOf("%", next + 1);

				if (lastIndex == next + 1)
				{
					// escaped %
					buffer.append('%');

				}
				else
				{
					String value = getValue(token.substring(next + 1, lastIndex));
					if (value != null) buffer.append(value);
				}

				next = token.indexOf("%", lastIndex + 1);
			}
			buffer.append(token.substring(lastIndex + 1));
			output.add(buffer.toString());
		}
		return output.toArray(new String[0]);
	}

	private void printCmdString(String[] cmd)
	{
		StringBuffer cmdcomplete = new StringBuffer();
		for (int i = 0; i < cmd.length; i++)
		{
			cmdcomplete.append(cmd[i]);
			cmdcomplete.append(" ");
		}

	}

	public int executeUntilFinish(int index) throws java.io.IOException
	{
		return executeUntilFinish(getCommand(index));
	}

	// ausfuehren bis Programm beendet wurde
	public int executeUntilFinish(String[] cmd) throws java.io.IOException
	{
		printCmdString(cmd);
		try
		{
			int returnValue = wait_for(cmd);
			if (returnValue != 0) System.err.println("process exit code: " + returnValue);

			return returnValue;
		}
		catch (final Exception exc)
		{
			exc.printStackTrace();
			// Sets the interrupt flag again before reporting -1.
			Thread.currentThread().interrupt();
			return -1;
		}
	}

	/**
	 * One template per index, read by getRawCommand; placeholders are written %name%.
	 */
	protected abstract String[] getCommands();
}
