package net.evvemex.xml.xslt.resolve;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import ixrerix.Entities;

import managed_data.Managed_xsl_uri_resolver;

/**
 * Resolves clipboard: to the text on the system clipboard, as &lt;clipboard&gt;text&lt;/clipboard&gt;
 * (empty when the clipboard holds no text or there is no display).
 */
public class ClipboardURIResolver extends Managed_xsl_uri_resolver {

  public ClipboardURIResolver() {
    super();
  }

  public ClipboardURIResolver(Object context) {
    super(context);
  }

  @Override
  public Object handle(String[] path, String parent_ref) throws Exception {
    String text = "";
    if (!GraphicsEnvironment.isHeadless()) {
      final Transferable content = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
      if (content != null && content.isDataFlavorSupported(DataFlavor.stringFlavor))
        text = (String) content.getTransferData(DataFlavor.stringFlavor);
    }
    return "<clipboard>" + Entities.XML.escape(text) + "</clipboard>";
  }
}
