package net.evvemex.xml.xslt.resolve;

import managed_data.Managed_xsl_uri_resolver;

/**
 * The program's default resolver of stylesheet URIs (IMA_app_advisor sets it as default): it
 * resolves for the document, XML or controller a stylesheet runs on, hands the registered schemes
 * (ima:, file:, license:, ...) to their resolvers and resolves the rest itself.
 */
public class IMA_xsl_uri_resolver extends Managed_xsl_uri_resolver {

  public IMA_xsl_uri_resolver() {
    super();
  }

  public IMA_xsl_uri_resolver(Object context) {
    super(context);
  }

  /** A resolver without a document. */
  public static IMA_xsl_uri_resolver createDefaultResolver() {
    return new IMA_xsl_uri_resolver();
  }
}
