package fad.swingXt;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.FormSubmitEvent;
import javax.swing.text.html.HTML;

import fad.swingXt.action.Action_dispatcher;
import fad.util.Assert;

import net.evvemex.idif.NativeServiceManager;

/**
 * Follows the links of the program's views. "action:cmd?name=value&..." runs the command with the
 * parameters; "mailto:" writes a mail with the program when its SMTP settings are usable
 * ({@link #smtpValidator}), else with the system's mail program; any other link opens in the
 * system's browser. Made for an editor pane, it follows the links clicked there.
 */
public class Hyperlink_visit_listener implements HyperlinkListener {

	/** Tells whether the program can send mail itself; unset, mail goes to the system's program. */
	public static BooleanSupplier smtpValidator;

	public static final String ACTION_SCHEME = "action";
	public static final String MAILTO_SCHEME = "mailto";
	/** The command that writes a mail with the program; its parameter "mailto" holds the link. */
	public static final String NEW_OUTGOING_COMMAND = "cmd_new_outgoing";

	private final JEditorPane pane;

	public Hyperlink_visit_listener(JEditorPane pane) {
		this.pane = pane;
		pane.addHyperlinkListener(this);
	}

	@Override
	public void hyperlinkUpdate(HyperlinkEvent e) {
		if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED)
			return;
		try {
			// a form (<form action="action:cmd">, the editor kit submitting none itself) runs its
			// command with the form's fields as parameters
			if (e instanceof FormSubmitEvent submit) {
				visit(new URI(submit.getSourceElement().getAttributes().getAttribute(HTML.Attribute.ACTION) + "?" + submit.getData()), pane);
				return;
			}
			URI uri = e.getURL() != null ? e.getURL().toURI() : new URI(e.getDescription().replace(" ", "%20"));
			visit(uri, pane);
		} catch (Exception ex) {
			Assert.debug(ex);
		}
	}

	/**
	 * Follows the link on behalf of the source (the component it was clicked in), on the event
	 * dispatch thread as the browser's actions run (a browser calls from its own thread).
	 */
	public static void visit(URI uri, Object source) {
		Swing.dispatch_to_edt(() -> follow(uri, source));
	}

	private static void follow(URI uri, Object source) {
		String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
		try {
			switch (scheme) {
			case ACTION_SCHEME -> run_action(uri, source);
			case MAILTO_SCHEME -> {
				boolean done = false;
				if (smtpValidator != null && smtpValidator.getAsBoolean()) {
					Map<Object, Object> params = new HashMap<>();
					params.put("mailto", uri.toString());
					done = Action_dispatcher.getInstance().execute(NEW_OUTGOING_COMMAND, params, source);
				}
				if (!done)
					NativeServiceManager.getServiceManager().getLaunchService().open(uri.toString());
			}
			default -> NativeServiceManager.getServiceManager().getLaunchService().open(uri.toString());
			}
		} catch (Throwable t) {
			Assert.debug(t);
		}
	}

	/** "action:cmd_open?id=abc&config=x" runs cmd_open with id and config. */
	private static void run_action(URI uri, Object source) throws Throwable {
		String ssp = uri.getRawSchemeSpecificPart();
		String command = ssp;
		Map<Object, Object> params = new HashMap<>();
		int q = ssp.indexOf('?');
		if (q >= 0) {
			command = ssp.substring(0, q);
			for (String pair : ssp.substring(q + 1).split("&")) {
				if (pair.isEmpty())
					continue;
				int eq = pair.indexOf('=');
				String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				params.put(k, v);
			}
		}
		command = URLDecoder.decode(command.replaceFirst("^//", ""), StandardCharsets.UTF_8);
		// the window the link was clicked in, as the browser's actions are given it
		if (source instanceof java.awt.Component c)
			params.put("__window_source__", Swing.window_ancestor(c));
		Action_dispatcher.getInstance().execute(command, params, source);
	}
}
