/*
 * Writes to the Windows registry by running the reg command-line tool, and fails on a non-zero
 * exit code.
 */
package net.evvemex.ima;

public class Win_registry {

	public static final String HKEY_CURRENT_USER = "HKEY_CURRENT_USER";

	private Win_registry () {
		// hide public constructor
	}

	public static void write_val (String path, String key, String name, String val) throws Exception {

		// For path HKEY_CURRENT_USER\Software and key App, the target is
		// HKEY_CURRENT_USER\Software\App; /f overwrites an existing value without prompting.
		String[] command = {"reg", "add", path + "\\" + key, "/v", name, "/t", "REG_SZ", "/d", val, "/f"};

		execute_command (command, "Error adding registry value");
	}

	public static void create_key (String path, String key) throws Exception {

		String[] command = {"reg", "add", path + "\\" + key, "/f"};

		execute_command (command, "Error creating registry key");
	}

	private static void execute_command (String[] command, String error_msg) throws Exception {

		Runtime runtime = Runtime.getRuntime ();
		Process process = runtime.exec (command);

		// The call blocks until reg exits, and the streams are closed only afterwards; the command
		// line, joined by spaces, goes into the exception message.
		int exit_code = process.waitFor ();
		process.getOutputStream ().close ();
		process.getInputStream ().close ();
		process.getErrorStream ().close ();
		if (exit_code != 0) {
			throw new RuntimeException (error_msg
					+ ": "
					+ String.join (" ", command)
					+ " Exit-Code: "
					+ exit_code);
		}
	}
}
