package net.evvemex.xml.xslt.resolve;

import fad.app.impl.Application;
import fad.util.StringUtil;

import java.io.File;
import java.net.URI;

import managed_data.Managed_xsl_uri_resolver;

/**
 * Resolves file: URIs (file:/dir/a.xml, file:///C:/a.xml, file:a.xml from the user's data folder
 * where it is there, as the job list jobs.xml): a stored document for a /db path, else a local
 * file, a virtual file or a class-path resource.
 */
public class IDAFileURIResolver extends Managed_xsl_uri_resolver {

  public IDAFileURIResolver() {
    super();
  }

  public IDAFileURIResolver(Object context) {
    super(context);
  }

  @Override
  public Object handle(String[] path, String parent_ref) throws Exception {
    final String href = href();
    String file_name = StringUtil.urlDecode(path[0]);
    if (href != null && href.startsWith("file://")) {
      file_name = new File(new URI(href)).getPath();
    } else if (!file_name.startsWith("/")) {
      File user_file = new File(Application.app_advisor().getUserData().getLocalAppData(), file_name);
      if (user_file.exists())
        file_name = user_file.getPath();
    }
    return getFile(file_name, parent_ref);
  }
}
