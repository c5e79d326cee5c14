/*
 * Creates a Managed_swing_canvas for a view element and fills it with a UI document.
 * configure_canvas takes the document from the "document" resource. Without one, it builds a UI
 * document on the global execution service from a configuration, taken from the element or
 * inherited from the enclosing document. instantiate configures the canvas only when "src" is
 * empty; on_connected configures it again, parents its view to the UI document captured at
 * construction, and transforms it with the "parameters" attribute. Parameters use a query-string
 * form such as "a=1&b", parsed by extractParameters.
 */
package fad.swingXt.fuml.elm;

import fad.app.impl.Application;
import fad.markup.Mapper;
import fad.markup.Processor;
import fad.util.Assert;

import fusion.lang.Strings;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import managed_data.Managed_configuration;
import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.Managed_swing_canvas;
import managed_data.Managed_ui_document;

import ixrerix.XML_element;

public class View_node extends Component_node_base
{

    /**
     * Captured at construction so on_connected can set the canvas's view's parent to the enclosing
     * UI document.
     */
    private final Managed_ui_document parentUi;

    public View_node(XML_element node, Mapper factory, Processor processor)
    {
        super(node, factory, processor);
        parentUi = this.ui_document();
    }

    private void configure_canvas(Managed_swing_canvas canvas) throws Managed_exception
    {
        String resource = this.attr_val("document");
        String name =  attr_val("name");
        String config = attr_val("config");

        /* Inherit the config of the store container doc */
        if(Strings.isEmpty(config))
        {
            config = this.ui_document().model_document().getConfig();
        }
        final Managed_configuration conf =
                Managed_configuration.config_by_path(config);

        if (Strings.isEmpty(resource))
        {
            /*
             * No resource, just a config. Build a UI document asynchronously
             * from the config and show it in the canvas.
             */
            try
            {
                Application.getInstance();
                // The Future from submit is handed straight to the canvas; creating and
                // transforming the UI document run on the execution service rather than the
                // calling thread.
                canvas.showDocument(Application.global_execution_service()
                    .submit(new Callable<Managed_ui_document>()
                    {
                        @Override public Managed_ui_document call() throws Exception
                        {
                            Managed_ui_document uidoc = conf.create()
                                .create_ui_document();
                            uidoc.transform();
                            return uidoc;
                        }
                    }));

            } catch (Exception e)
            {
                // Any failure while submitting or showing is rethrown unchecked.
                throw new RuntimeException(e);
            }
            // The config-only path stops here, so no resource is loaded and no parameters are
            // added.
            return;
        }

        Managed_document mdoc = Managed_document.load(resource);

        //  if we have parameters, add them to the document
        String parameterString = this.attr_val("parameters");
        if(!Strings.isEmpty(parameterString)) {
            mdoc.putParameters(extractParameters(parameterString));
        }

        // A new UI document is shown only when the canvas has no view yet or its view belongs to
        // another model document (compared by reference), which keeps the second call from
        // on_connected from replacing the view for the same document.
        if(canvas.getMNView() == null || (mdoc != (canvas.getMNView().model_document())))
        {
            // An empty name takes the default UI document; otherwise the named one is created.
            canvas.showDocument(name.isEmpty() ? mdoc.create_ui_document() : mdoc.create_ui_document(name));
        }
    }

    @Override public Object instantiate()
    {
        try
        {
            final Managed_swing_canvas canvas = new Managed_swing_canvas();

            // The "src" attribute must be empty, compared ignoring case, for the canvas to be
            // configured here.
            if ("".equalsIgnoreCase(attr_val("src")))
            {
                configure_canvas(canvas);
            }
            return canvas;

        } catch (Managed_exception e)
        {
            // Managed_exception is wrapped so instantiate throws only unchecked exceptions.
            throw new RuntimeException(e);
        }

    }

    @Override public void dispose()
    {
       final Managed_swing_canvas canvas = (Managed_swing_canvas) object();

       if(canvas != null)
           canvas.dispose();
    }

    /**
     * Splits on "&" and then at the first "="; "a=1&b=x=y&c" gives {a=1, b=x=y, c=""}. A repeated
     * key keeps its last value, and a pair with no "=" maps to the empty string.
     */
    private static Map<Object, Object> extractParameters(
            final String attributeVal)
    {
        final Map<Object, Object> resultMap =
                new HashMap<Object, Object>();

        for (String element : attributeVal.split("&"))
        {
            int indexOfEquals = element.indexOf('=');
            if (indexOfEquals > -1)
            {
                resultMap.put(
                        element.substring(0, indexOfEquals),
                        element.substring(indexOfEquals + 1));
            } else
            {
                resultMap.put(element, Strings.EMPTY);
            }
        }

        return resultMap;
    }

    protected void on_connected(boolean created)
    {
        super.on_connected(created);
        final Managed_swing_canvas canvas = (Managed_swing_canvas) object();

        try
        {
            configure_canvas(canvas);

        } catch (Managed_exception e)
        {
            // A configuration failure is only reported, so the rest of the connection still runs.
            Assert.debug(e);
        }

        if (canvas.getMNView() != null)
        {
            canvas.getMNView().setParent(parentUi);
        }

        //  if we have parameters, this will add them to the view's document
        String parameterString = this.attr_val("parameters");
        if(!Strings.isEmpty(parameterString) && canvas.getMNView() != null) {
            // The transform runs only when the canvas has a view; it receives the same parsed
            // parameters that configure_canvas put on a loaded document.
            canvas.getMNView().transform(true, extractParameters(parameterString));
        }
    }
}
