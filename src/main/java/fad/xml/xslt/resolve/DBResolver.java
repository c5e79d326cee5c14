package fad.xml.xslt.resolve;

import managed_data.Managed_context;
import managed_data.Managed_xsl_uri_resolver;

import org.xmldb.api.base.Resource;
import org.xmldb.api.base.ResourceSet;

public class DBResolver
    extends Managed_xsl_uri_resolver {

  public DBResolver(Object context) {
    super(context);
  }

  // mn resolver parameters

  public Object query() throws Exception {
    // get query string
    String query = getParameter("query");
    Managed_context context;
    context = Managed_context.getDefaultContext();
    ResourceSet set = context.getFirstQueryService().queryResourceSet(query);
    // be consistent with data base behaviour 
    if (set.getSize() == 0)
      return "<result/>";
    // return stripped first member as content
    Resource content = set.getMembersAsResource();
    String stripped = 
        ((String) content.getContent()).split("<exist:result[^<]*>")[1]
        .split("</exist:result>")[0];
    return "<result>" + stripped + "</result>";
  }
}
