/*
 * Hands out JAXP Result targets for documents written by a transformation and finishes them on
 * close. resolve sends hrefs accepted by the "/db" matcher to a virtual file stream; other hrefs
 * are parsed as URIs, where file URIs write to a temporary file that close copies over the target,
 * other schemes write into a new DOM, and name=value parameters such as caching and id are
 * collected. Because uri, id and the file fields are single fields, each resolve must be followed
 * by its close before the next output starts.
 */
package fad.xml.xslt.resolve;

import fad.lang.Entities;
import fad.oldcache.CacheElement;
import fad.swingXt.event.Default_message_event_bus;
import fad.swingXt.event.Default_progress_event_bus;
import fad.util.StringUtil;
import fad.util.io.Files;
import fad.xml.IDACache;
import fad.xml.dom.OutputResolver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamResult;

import galteza.io.Virtual_file;
import galteza.text.CharsMatcher;

import ixrerix.Xml;
import ixrerix.XmlDocument;

public class Managed_xsl_output_resolver
    implements OutputResolver {

  protected final Map<String, Object> properties = new HashMap<String, Object>();
  protected Result result;
  /**
   * Set by caching=hold; close then marks the stored cache element with a hold property.
   */
  private boolean cacheHold = false;
  private boolean cachingOnce;
  private String id;
  private URI uri;
  private XmlDocument context;
  protected Default_message_event_bus message_event_bus;
  protected Default_progress_event_bus progress_event_bus;

  /**
   * These setters return this so that calls can be chained after get.
   */
  public Managed_xsl_output_resolver message_event_bus(Default_message_event_bus bus) {
    message_event_bus = bus;
    return this;
  }

  public Managed_xsl_output_resolver progress_event_bus(Default_progress_event_bus bus) {
    progress_event_bus = bus;
    return this;
  }

  public void put_property(String key, Object value) {
    properties.put(key, value);
  }

  /**
   * The class instantiated by get(XmlDocument); may be replaced by a subclass.
   */
  public static Class<? extends Managed_xsl_output_resolver> implementation =
      Managed_xsl_output_resolver.class;
  protected Map<String, String> params = new HashMap<String, String>();
  private File currentFile;
  private File temporaryFile;

  public XmlDocument getContext() {
    return context;
  }

  public static Managed_xsl_output_resolver get(XmlDocument context) {
    Throwable x = null;
    try {
      // Uses the no-arg constructor of the configured class; any failure, including a missing
      // constructor, becomes a RuntimeException.
      Managed_xsl_output_resolver r = implementation.newInstance();
      r.context = context;
      return r;
    } catch (Throwable e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Handles one name=value pair, e.g. "caching=hold" sets cacheHold and "id=k" sets id; a part
   * that does not split into exactly two pieces is not stored in params, and any caching value
   * other than once or hold clears cachingOnce.
   */
  protected void parseParameters(String parameter) {
    String[] parts = StringUtil.split(parameter, "=");
    if (parts.length == 2) {
      params.put(parts[0], parts[1]);
    }
    if (parts[0].equals("caching")) {
      if ("once".equalsIgnoreCase(parts[1])) {
        cachingOnce = true;
      }
      else if ("hold".equalsIgnoreCase(parts[1])) {
        cacheHold = true;
      }
      else cachingOnce = false;
    }
    if (parts[0].equals("id")) {
      id = parts[1];
    }
  }

  @Override
  public Result resolve(String href, String base) throws IOException {
    // The parent folders are created before the file, and the stream opened here is closed later
    // by close.
    if (CharsMatcher.everyCharOf("/db").matching(href)) {
      Virtual_file vf = new Virtual_file(href);
      vf.parent().mkdirs();
      vf.create();
      OutputStream os = vf.asByteTarget().openStream();
      return new StreamResult(os);
    }
    return resolveOld(href, base);
  }

  private Result resolveOld(String href, String base) throws IOException {
    try {
      // Entity escapes are undone first, e.g. "&amp;" becomes "&", so the query separators survive
      // parsing.
      uri = new URI(Entities.XML.unescape(href));
      String query;
      String separator = "&";
      // For "file:/out/a.xml?caching=hold&id=k" the output goes to a file named a.xml in the temp
      // directory and the parameters come from the query, split on "&".
      if (uri.getScheme().startsWith("file")) {
        currentFile = new File(uri);
        temporaryFile = new File(Files.getTempDir(), currentFile.getName());
        result = new StreamResult(temporaryFile);
        query = uri.getQuery();
      }
      else {
        // For "cache:id=k:caching=hold" the scheme-specific part "id=k:caching=hold" is split on
        // ":".
        result = new DOMResult(Xml.create_w3c_document());
        query = uri.getSchemeSpecificPart();
        separator = ":";
      }
      String[] parts = StringUtil.split(query, separator);
      if (parts != null && parts.length > 0) {
        for (String part : parts) {
          parseParameters(part);
        }
      }
      return result;
    }
    catch (Exception e) {
      // Any failure while parsing, such as a URI without a scheme, is rethrown as an IOException.
      throw new IOException(e);
    }
  }

  @Override
  public void close(Result result) throws IOException {
    try {
      if (result instanceof StreamResult && ((StreamResult) result).getOutputStream() != null) {
        ((StreamResult) result).getOutputStream().close();
      }
      // the cache scheme stores the result in the data cache
      if (uri != null && uri.getScheme().startsWith("cache")) {
        CacheElement element;
        // The cache key is built from the id parameter, and the Result object itself is stored as
        // the value.
        Object key = IDACache.createKey(id, true);
        element = IDACache.getDataCache().put(key, result);
        if (cacheHold) {
          element.putProperty("__hold_property__", Boolean.TRUE);
        }
      }
      if (temporaryFile != null) {
        // The temporary file is scheduled for deletion at exit before its content is copied over
        // the target file.
        temporaryFile.deleteOnExit();
        Files.copy(temporaryFile, currentFile, true);
      }
    }
    catch (Exception e) {
      throw new IOException(e);
    }
    finally {
      // Runs even on failure so the next resolve starts with empty params and no files; uri, id
      // and the caching flags stay until they are overwritten.
      params.clear();
      temporaryFile = null;
      currentFile = null;
    }
  }
}
