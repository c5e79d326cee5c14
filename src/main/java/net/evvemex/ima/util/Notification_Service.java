package net.evvemex.ima.util;

import fad.app.impl.Application;
import fad.util.CmdUtil;
import fad.util.SystemUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import galteza.text.Strings;

public class Notification_Service extends CmdUtil
{
	private static final boolean ALLOW_IDE_MODE = false;

	private static final String WIN_IMA_PLUS_EXECUTABLE = "IMA+Notifier";
	private static final String WIN_IMA_MINUS_EXECUTABLE = "IMA-Notifier";

	private static final String MAC_IMA_PLUS_EXECUTABLE = "IMA+.app/Contents/MacOS/terminal-notifier";
	private static final String MAC_IMA_MINUS_EXECUTABLE = "IMA.app/Contents/MacOS/terminal-notifier";

	private static final boolean IS_IMA_PLUS = Application.getInstance().getVendor().equals("evvemex");

	private static final boolean IS_WINDOWS = SystemUtil.is_windows();
	private static final boolean IS_WIN_10_OR_11 = SystemUtil.isWindows10() || SystemUtil.isWindows11();
	private static final boolean IS_WIN_x64 = "64".equals(System.getProperty("sun.arch.data.model"));

	private static final boolean IS_MAC = SystemUtil.is_mac();

	/**
	 * Shared by every instance, so toggle_notifications_enabled flips it for all of them at once,
	 * while show_notification silences one instance only.
	 */
	private static boolean notifications_enabled = true;

	private boolean show_notification = true;

	private String title;
	private String message;
	private String url;

	public Notification_Service()
	{
		set_params(null, null);
	}

	public Notification_Service(final String message)
	{
		set_params(null, message);
	}

	public Notification_Service(final String title, final String message)
	{
		set_params(title, message);
	}

	public void set_params(final String title, final String message)
	{
		this.title = title;
		this.message = message;
	}

	public void execute()
	{
		// Each guard returns silently, so nothing is shown on Windows older than 10 or on a 32-bit
		// JVM; a null or empty title or message only prints a line to standard output.
		if(!notifications_enabled || !show_notification)
			return;

		if(!IS_WINDOWS && !IS_MAC)
			return;

		if(IS_WINDOWS && ((!IS_WIN_10_OR_11) || !IS_WIN_x64))
			return;

		if(Strings.isNullOrEmpty(title) || Strings.isNullOrEmpty(message))
		{
			System.out.printf("!!! Error: Title or Message not set. Title: %s | Message: %s\n", title, message);
			return;
		}

		try
		{
			ProcessBuilder pb = new ProcessBuilder();
			pb.directory(getWorkingDir());
			pb.command(getCommands());
			// start does not wait for the helper, so execute returns at once and the exit status
			// is never read; a launch failure surfaces as an unchecked RuntimeException.
			pb.start();
		}
		catch(IOException ex)
		{
			throw new RuntimeException(ex);
		}
	}
	public static void toggle_notifications_enabled()
	{
		notifications_enabled = !notifications_enabled;
	}

	public void set_title(String title)
	{
		this.title = title;
	}

	public String get_title()
	{
		return this.title;
	}

	public void set_message(String message)
	{
		this.message = message;
	}

	public void set_show_notification(boolean show_notification)
	{
		this.show_notification = show_notification;
	}

	public void set_url(String url)
	{
		this.url = url;
	}

	/**
	 * The first argument is the action and the rest are alternating key and value strings; a call
	 * with no arguments throws ArrayIndexOutOfBoundsException on args[0].
	 */
	public void set_ima_url(String ... args)
	{
		set_ima_url(args[0], Arrays.copyOfRange(args, 1, args.length));
	}

	public void set_ima_url(String action, Map<Object, Object> params)
	{
		String[] params_array = new String[params.size() * 2];

		int call_index = 0;
		for(Map.Entry<Object, Object> entry : params.entrySet())
		{
			params_array[call_index++] = entry.getKey().toString();
			params_array[call_index++] = entry.getValue().toString();
		}

		set_ima_url(action, params_array);
	}

	public void set_ima_url(String action, String[] params)
	{
		// In IDE mode the call returns early and any earlier url stays in place.
		if(!ALLOW_IDE_MODE && Application.IDE_MODE)
			return;

		StringBuilder url = new StringBuilder();
		url.append(get_ima_url_scheme()).append("://").append(action);

		if(params.length != 0)
			url.append("?");

		for(int i = 0; i < params.length; i++)
		{
			if(i != 0 && (i & 1) == 0)
				url.append("&");

			url.append((i & 1) == 0 ? params[i] : URLEncoder.encode(params[i], StandardCharsets.UTF_8));

			if((i & 1) == 0)
				url.append("=");
		}

		this.url = url.toString();
	}

	@Override
	protected String getUtitlityName()
	{
		if(IS_WINDOWS)
		{
			return IS_IMA_PLUS ? WIN_IMA_PLUS_EXECUTABLE : WIN_IMA_MINUS_EXECUTABLE;
		}
		else
		{
			if(IS_MAC)
			{
				return IS_IMA_PLUS ? MAC_IMA_PLUS_EXECUTABLE : MAC_IMA_MINUS_EXECUTABLE;
			}
		}

		return null;
	}

	@Override
	protected String getUtitlityDirectory()
	{
		return "external/notification_service";
	}

	@Override
	protected String[] getCommands()
	{
		List<String> cmds = new ArrayList<>();

		String title = this.title;
		// Repeats the replacement until no double space is left, so four spaces become two on the
		// first pass and one on the second; title and message must be non-null, which execute
		// checks first.
		while(title.contains("  "))
		{
			title = title.replace("  ", " ");
		}

		String message = this.message;
		while(message.contains("  "))
		{
			message = message.replace("  ", " ");
		}

		cmds.add(getExecutablePath());

		if(IS_WINDOWS)
		{
			cmds.add("-t");
			cmds.add(title);
			cmds.add("-d");
			cmds.add(message);

			if(!Strings.isNullOrEmpty(url))
			{
				cmds.add("-u");
				cmds.add(url);
			}

			// icon.gif is resolved against the JVM's current directory, not the helper's working
			// directory set in execute.
			if(new File("icon.gif").exists())
			{
				cmds.add("-l");
				cmds.add(new File("icon.gif").getAbsolutePath());
				cmds.add("c");
				cmds.add("1");
			}
		}
		else if(IS_MAC)
		{
			cmds.add("-title");
			cmds.add(title);
			cmds.add("-message");
			cmds.add(message);

			if(!Strings.isNullOrEmpty(url))
			{
				cmds.add("-open");
				cmds.add(url);
			}
		}

		return cmds.toArray(new String[cmds.size()]);
	}


	private File getWorkingDir()
	{
		String dir = getUtitlityDirectory();
		boolean IDE_MODE = Application.IDE_MODE;

		// In IDE mode the helper directory is looked up one level up under ima, e.g.
		// ../ima/external/notification_service.
		if(IDE_MODE)
			return new File("../ima/" + dir);
		else
			return new File(dir);
	}

	private String get_ima_url_scheme()
	{
		return "ima";
	}
}
