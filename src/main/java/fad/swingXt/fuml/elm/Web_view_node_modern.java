/*
 * Builds an embedded browser view for a web-view element and, once connected, picks what it shows.
 * instantiate chooses light or heavy mode from "light" and the embedded flag from "embedded".
 * on_connected takes the first case that applies: a "document" resource rendered with an optional
 * template, or the model document's own HTML when it provides one and the element has no children.
 * Next comes the first child element turned into HTML by a shared XSL stylesheet, or else a "uri"
 * loaded directly. The stylesheet is loaded on first use and kept in a static field.
 */
package fad.swingXt.fuml.elm;

import fad.lang.Resources;
import fad.lang.Types;
import fad.markup.Mapper;
import fad.markup.Processor;
import fad.swingXt.Swing_chrome_view;
import fad.util.Assert;
import fad.xml.dom.Stylesheet;
import fad.xml.dom.XSLException;
import fad.xml.dom.XSL_transformer;

import fusion.lang.Strings;

import java.io.StringWriter;
import java.net.URL;
import java.util.Iterator;

import javax.xml.transform.stream.StreamResult;

import managed_data.HtmlProvider;
import managed_data.Managed_document;
import managed_data.Managed_stylesheet;
import managed_data.Managed_ui_document;

import net.evvemex.ida.gui.Managed_swing_chrome_view;

import ixrerix.XML_element;

public class Web_view_node_modern extends Component_node_base
{
	/**
	 * Shared by all instances; web_xsl fills it on first use and returns the same stylesheet
	 * afterwards.
	 */
	private static Stylesheet cached_web_xsl;

	private static Stylesheet web_xsl()
	{
		if (cached_web_xsl == null)
		{
			URL xsl_url = Resources
					.getResource(
							Web_view_node_modern.class,
							"evvemex/ima/share/web.xsl");
			cached_web_xsl = new Managed_stylesheet(xsl_url);
		}
		return cached_web_xsl;
	}

	public Web_view_node_modern(XML_element anchor, Mapper factory, Processor processor)
	{
		super(anchor, factory, processor);
	}

	public Object instantiate()
	{
		// Falls back to false for "light", giving heavy mode, and to true for "embedded".
		Swing_chrome_view.Mode im_mode = Types.bool(attr_val("light"), false) ? Swing_chrome_view.Mode.LIGHT
				: Swing_chrome_view.Mode.HEAVY;

		boolean is_embedded_auto = Types.bool(this.attr_val("embedded"), true);

		String id = Strings.nullToEmpty(attr_val("id"));

		return new Managed_swing_chrome_view(im_mode, ui_document(),
				is_embedded_auto, id);
	}

	public void dispose()
	{
		((Swing_chrome_view) object()).dispose_browser();
	}

	/**
	 * Nodes with the same non-empty id hash alike; without an id the hash comes from
	 * fingerprint().
	 */
	@Override
	protected int new_hash_code()
	{
		String id = Strings.nullToEmpty(attr_val("id"));
		if(id.isEmpty())
		{
			return fingerprint();
		}else
		{
			return id.hashCode();
		}
	}

	protected void on_connected(boolean created)
	{
		super.on_connected(created);
		Managed_swing_chrome_view doc_view = (Managed_swing_chrome_view) object();

		String resource = Strings.nullToEmpty(this.attr_val("document"));

		final String template = Strings.nullToEmpty(attr_val("template"));
		//if we applied a document we should use it as context
		doc_view.ui_context_document(ui_document());

       if (!resource.isEmpty())
       {
          Managed_ui_document uidoc = null;
          try
          {
            Managed_document mdoc = Managed_document.load(resource);

            // The model document is moved to the RICH state before a UI document is created from
            // it.
            mdoc.turn_into(Managed_document.StateType.RICH);

            uidoc = (template.isEmpty()) ? mdoc.create_ui_document() : mdoc
                .create_ui_document(template);

            // A null UI document leaves the view showing what it had.
            if(uidoc != null)
            {
               doc_view.ui_document(uidoc);
            }
          } catch (Throwable xx)
          {
             // Any Throwable while loading the resource is only reported, so the view keeps its
             // earlier content.
             Assert.debug(xx);
          }

       }else //no resource for Doc_view
       {
          String uri = this.attr_val("uri");

          Managed_document mdoc = ui_document().model_document();

          if(Strings.isEmpty(uri))
          {
             // Child elements decide between the model's HTML and the XSL rendering below.
             Iterator i = node().element_iterator();

             // no child elements: show the HTML provided by the model document
             if(mdoc instanceof HtmlProvider && !i.hasNext())
             {
                // A null or empty HTML string loads "<html/>" instead, so the view is cleared
                // rather than left stale.
                String html = ((HtmlProvider)mdoc).htmlString();
                if(html != null && !"".equals(html))
                {
                   doc_view.load_text(html);
                }else
                {
                   doc_view.load_text("<html/>");
                }
                // Returning here keeps the XSL rendering below from running.
                return;
             }

             // Only the first child element is rendered; further children are ignored. With no
             // children and no HtmlProvider, nothing is loaded.
             if(i.hasNext())
             {
                XML_element doc = (XML_element) i.next();

                try{
                   // The transform writes UTF-8 HTML into a string and tells the stylesheet, via
                   // web_engine, that it runs in the embedded engine.
                   XSL_transformer t = XSL_transformer.create(web_xsl());

                   t.set_output_property("method", "html");
                   t.set_output_property("encoding", "utf-8");

                   t.setParameter("web_engine", "embedded");

                   StringWriter out = new StringWriter();

                   t.transform(doc, new StreamResult(out));

                   doc_view.load_text(out.toString());
                } catch (XSLException e)
                {
                   // Unlike the resource path, stylesheet errors propagate as unchecked
                   // exceptions.
                   throw new RuntimeException(e);
                }
             }
          }else
          {
             doc_view.load_url(uri);
          }

       }
	}
}
