package net.evvemex.xml.xslt.resolve;

import fad.app.impl.Application;

import managed_data.Managed_xsl_uri_resolver;

/**
 * Resolves license: to the license file's content (license: or license:content) and
 * license:valid-trial-days to &lt;r&gt;days&lt;/r&gt;. It only reads what the license manager holds.
 */
public class LicenseURIResolver extends Managed_xsl_uri_resolver {

  public LicenseURIResolver() {
    super();
  }

  public LicenseURIResolver(Object context) {
    super(context);
  }

  @Override
  public Object handle(String[] path, String parent_ref) throws Exception {
    if (path[0].isEmpty())
      return content();
    return super.handle(path, parent_ref);
  }

  public Object content() {
    return Application.app_advisor().getLicenseManager().getLicFileContent();
  }

  public Object validTrialDays() {
    return "<r>" + Application.app_advisor().getLicenseManager().getValidTrialDays() + "</r>";
  }
}
