package net.evvemex.xml.xslt.resolve;

import fad.xml.IDACache;

import ixrerix.XML_element;

import managed_data.Managed_xsl_uri_resolver;

/**
 * Resolves cache:key to the data cached under that name, else to the task result the document the
 * stylesheet runs on cached under "id-key" (as iil:store with cache:key puts it).
 */
public class CacheURIResolver extends Managed_xsl_uri_resolver {

  public CacheURIResolver() {
    super();
  }

  public CacheURIResolver(Object context) {
    super(context);
  }

  @Override
  public Object handle(String[] path, String parent_ref) throws Exception {
    final String key = path[0];
    final Object data = IDACache.getDataByName(key);
    if (data != null)
      return data;
    final Object target = getTarget();
    String id = null;
    if (getMNDocument() != null)
      id = getMNDocument().getId();
    else if (target instanceof XML_element)
      id = ((XML_element) target).attr_val("id");
    if (id == null)
      return null;
    return IDACache.getTaskResultCache(target).getValue(id + "-" + key);
  }
}
