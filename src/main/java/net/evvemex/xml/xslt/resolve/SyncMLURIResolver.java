/*
 * An empty name (sync:) is answered by status(); any other name goes to the base class. status
 * writes the XML through an XML_writer into a StringWriter and returns the collected text.
 */
package net.evvemex.xml.xslt.resolve;

import fad.syncml.Sync_mgr;

import ixrerix.XML_writer;

import java.io.StringWriter;

import managed_data.Managed_xsl_uri_resolver;

/**
 * Resolves sync: (or sync:status) to the state of the running SyncML managers:
 * &lt;sync&gt;&lt;manager description=".." document=".." progress=".." maximum=".."/&gt;...&lt;/sync&gt;.
 */
public class SyncMLURIResolver extends Managed_xsl_uri_resolver {

  public SyncMLURIResolver() {
    super();
  }

  public SyncMLURIResolver(Object context) {
    super(context);
  }

  @Override
  public Object handle(String[] path, String parent_ref) throws Exception {
    // sync: leaves path[0] empty.
    if (path[0].isEmpty())
      return status();
    return super.handle(path, parent_ref);
  }

  public Object status() throws Exception {
    final StringWriter sw = new StringWriter();
    final XML_writer w = new XML_writer(sw);
    // The root is written even with no managers, which gives an empty sync element.
    w.writeStartElement("sync");
    for (Sync_mgr mgr : Sync_mgr.getSyncManagers()) {
      w.writeStartElement("manager");
      w.writeAttributeString("description", mgr.getDescription());
      w.writeAttributeString("document", mgr.getDocumentId());
      // Progress and maximum are the values at the time of the call, written as decimal text, e.g.
      // progress="40" maximum="100".
      w.writeAttributeString("progress", String.valueOf(mgr.currentProgressValue()));
      w.writeAttributeString("maximum", String.valueOf(mgr.currentMaximum()));
      // Each manager is closed before the next one starts, so they end up as siblings under sync.
      w.writeEndElement();
    }
    w.writeEndElement();
    return sw.toString();
  }
}
