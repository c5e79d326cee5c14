package fad.swingXt.action;

import fad.util.Assert;

import java.net.URL;

import net.evvemex.idif.NativeServiceManager;

/**
 * An action that opens a URL with the native launch service.
 * 
 */
public class OpenUrlAction extends Swing_action_base {

	public static final String URL_PARAMETER_KEY = "url";

	private URL url;

	public OpenUrlAction() {
		this.setActionCommand("cmd_open_url");
	}

	/**
	 * These constructors set no action command; only the no-argument one does. A malformed string
	 * leaves url null, so the "url" parameter is used instead.
	 */
	public OpenUrlAction(String urlString) {
		try {
			this.url = new URL(urlString);
		} catch (Exception e) {
			Assert.debug(e);
		}
	}

	public OpenUrlAction(URL url) {
		this.url = url;
	}

	/**
	 * Opens the URL of this action, or else the one given in the "url" parameter.
	 */
	protected boolean doExecute() {
		URL url = this.url;

		// The parameter is read on every execution and never stored in the field.
		if (url == null) { // lazily analyze "url" parameter
			Object obj = this.getParameter(URL_PARAMETER_KEY);
			if (obj instanceof URL)
				url = (URL) obj;
			else if (!(obj instanceof URL)) {
				try {
					// A missing, malformed or non-String parameter leaves url null, and the action
					// returns false.
					url = new URL((String) obj);
				} catch (Exception e) {
					Assert.debug(e);
				}
			}
		}
		if (url != null) {
			try {
				// Returns false when the launch service throws.
				NativeServiceManager.getServiceManager().getLaunchService().open(url.toString());
				return true;
			} catch (Exception e) {
				Assert.debug(e);
			}
		} else {
			return false;
		}
		return false;
	}
}
