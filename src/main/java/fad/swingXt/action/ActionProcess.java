package fad.swingXt.action;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Global action "cmd_process": starts the program given by the parameter "process" (with the
 * arguments of the parameter "arguments", a collection or a blank-separated string) as an
 * operating-system process, and waits for it when the parameter "wait" is true.
 */
public class ActionProcess extends Swing_action {

	private static final long serialVersionUID = 1L;
	public static final String COMMAND = "cmd_process";

	public ActionProcess() {
		super(COMMAND, "Programm starten", false);
	}

	@Override
	protected boolean doExecute() throws Throwable {
		Object program = getParameter("process");
		if (program == null)
			return false;
		List<String> cmd = new ArrayList<>();
		cmd.add(program.toString());
		Object args = getParameter("arguments");
		if (args instanceof Collection)
			for (Object a : (Collection<?>) args)
				cmd.add(String.valueOf(a));
		else if (args != null && !args.toString().isBlank())
			cmd.addAll(List.of(args.toString().trim().split("\\s+")));
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		if (Boolean.TRUE.equals(getParameter("wait")))
			return p.waitFor() == 0;
		return true;
	}
}
