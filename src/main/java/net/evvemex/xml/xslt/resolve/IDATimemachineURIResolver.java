package net.evvemex.xml.xslt.resolve;

import fad.timemachine.INTimeMachine;

import java.io.File;
import java.util.List;

import ixrerix.Entities;
import ixrerix.Xml;

import managed_data.Managed_xsl_uri_resolver;

/**
 * Resolves timemachine: URIs on the stored revisions of a document (id= the document id, default
 * the document the stylesheet runs on; type= the content type, default xml):
 * timemachine:revisions lists them as &lt;revisions&gt;&lt;revision nr=".." size=".." modified=".."/&gt;...,
 * timemachine:checkout,revision=n gives the content of revision n (default the latest) as XML.
 */
public class IDATimemachineURIResolver extends Managed_xsl_uri_resolver {

  public IDATimemachineURIResolver() {
    super();
  }

  public IDATimemachineURIResolver(Object context) {
    super(context);
  }

  private String identifier() {
    final String id = getParameter("id");
    if (id != null && !id.isEmpty())
      return id;
    return getMNDocument() != null ? getMNDocument().id().absolute_id() : null;
  }

  private String content_type() {
    final String type = getParameter("type");
    return type != null && !type.isEmpty() ? type : "xml";
  }

  public Object revisions() {
    final StringBuilder sb = new StringBuilder("<revisions id=\"").append(Entities.XML.escape(identifier())).append("\">");
    final List<File> files = INTimeMachine.getInstance().getRevisions(identifier(), content_type());
    for (File f : files) {
      sb.append("<revision nr=\"").append(f.getName().split(",")[1])
          .append("\" size=\"").append(f.length())
          .append("\" modified=\"").append(f.lastModified()).append("\"/>");
    }
    return sb.append("</revisions>").toString();
  }

  public Object checkout() throws Exception {
    final INTimeMachine tm = INTimeMachine.getInstance();
    final String revision = getParameter("revision");
    final int nr = revision != null && !revision.isEmpty() ? Integer.parseInt(revision)
        : tm.getLatestRevisionNumber(identifier(), content_type());
    return Xml.load(tm.checkOut(identifier(), content_type(), nr), Xml.DocumentType.TINY_TREE);
  }
}
