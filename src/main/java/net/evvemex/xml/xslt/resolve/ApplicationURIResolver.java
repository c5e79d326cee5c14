package net.evvemex.xml.xslt.resolve;

import fad.app.impl.Application;

import ixrerix.Entities;

import managed_data.Managed_xsl_uri_resolver;

/**
 * Resolves app: URIs on the running application: app:config gives the start configuration
 * (application.xml), app:property,name=key gives &lt;r&gt;value&lt;/r&gt; of an application property, and
 * app:mode gives &lt;app ide=".." server=".." debug=".."/&gt;.
 */
public class ApplicationURIResolver extends Managed_xsl_uri_resolver {

  public ApplicationURIResolver() {
    super();
  }

  public ApplicationURIResolver(Object context) {
    super(context);
  }

  public Object config() {
    return Application.getInstance().getConfig();
  }

  public Object property() {
    return "<r>" + Entities.XML.escape(Application.get(getParameter("name"), "")) + "</r>";
  }

  public Object mode() {
    return "<app ide=\"" + Application.IDE_MODE + "\" server=\"" + Application.SERVER_MODE
        + "\" debug=\"" + Application.isDebugMode() + "\"/>";
  }
}
