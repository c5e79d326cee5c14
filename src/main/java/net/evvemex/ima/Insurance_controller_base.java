package net.evvemex.ima;

import appKit.download.Download;

import core.Exceptions;
import core.Socket_closed_by_client_exception;

import fad.app.impl.Application;
import fad.messaging.IMA_msg_handler;
import fad.messaging.PlainHttpMessageHandler;
import fad.messaging.config.InvedawebMessagingConfiguration;
import fad.messaging.transport.Http_transport;
import fad.util.Assert;
import fad.util.StringUtil;
import fad.util.io.Files;
import fad.web_engine.Mime_type;
import fad.web_engine.Route;
import fad.web_engine.Route_base;
import fad.web_engine.Route_group;
import fad.web_engine.Web_engine_base;

import ima.controller.Comparison;
import ima.controller.Contract;
import ima.controller.Contract_controller;
import ima.controller.Insurance_base;
import ima.controller.Insurance_type;
import ima.controller.Web_ui_document_base;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import galteza.text.Strings;

import managed_data.Invalid_document_id_error;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_stylesheet;
import managed_data.Managed_ui_document;
import managed_data.print.IDAPrintException;
import managed_data.print.Printing;

import net.evvemex.ida.gui.Managed_document_action_controller;
import net.evvemex.ima.gui.action.IMA_printing;
import net.evvemex.ima.types.Paper;
import net.evvemex.ima.types.PaperDownloadTask;

import wt_kit.Web_request;
import wt_kit.Web_response;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.XML_writer;
import ixrerix.Xml;
import ixrerix.XmlDocument;

/**
 * Route callbacks store the incoming request and response in the inherited fields before calling
 * any helper, because helpers read them through request() and response() rather than through
 * parameters.
 */
public abstract class Insurance_controller_base<T extends Insurance_base> extends IMA_CRUD_controller_base<T> {

    /**
     * Built lazily by route_group() and then reused, so every caller gets the same group and the
     * same child route collection.
     */
    private Route_group route_group;

    public Insurance_controller_base(Web_engine_base web_engine) {
        super(web_engine);
    }

    @Override
    protected String id(Web_request request) {
        // Inside the "(*)" group, route parameter 0 is the wildcard and parameter 1 is the
        // document id; with fewer parameters the superclass decides.
        if (request.route_params().size() > 1) {
            return request.route_param(1);
        }
        return super.id(request);
    }

    @Override
    protected Object on_show(String id) {
        // by default
        // 0: '*'
        // 1: id
        String ext = Strings.nullToEmpty(request().route_param(2));

        // Route parameter 2 is the optional extension; a missing one becomes "" and so selects the
        // HTML branch below.
        Managed_ui_document document = ui_document(id);

        response().encoding("utf-8");

        // "xml" and "xmlc" transform the model first and return its serialization as the response
        // body. "" and "html" render into the response themselves and return null. Any other
        // extension returns null with only the encoding set.
        switch (ext) {
            case "xml":
                response().content_type_string(Mime_type.mime_type_for_file_extension("xml").get());
                document.transform();
                // Plain serialization is tried first; if it throws, the same model is serialized
                // again with the true flag, the form that "xmlc" always uses.
                try {
                    return document.model_document().toXml();
                } catch (Exception e) {
                    return document.model_document().toXml(true);
                }
            case "xmlc":
                response().content_type_string(Mime_type.mime_type_for_file_extension("xml").get());
                document.transform();
                return document.model_document().toXml(true);
            case "":
            case "html":
                response().content_type_string(Mime_type.mime_type_for_file_extension("html").get());
                render(document);
                return null;
            default:
                return null;
        }
    }

    @Override
    protected T create_document(Web_request request) {
        try {
            // The abbreviation taken from the request is looked up in insurance_type_id_map, and
            // that id is loaded as an Insurance_type from the default managed context. A missing
            // entry or a failed load ends up in the catch below.
            Managed_document_id inst_id = insurance_type_id_map().get(type_id_abbrev(request()));
            return create_document(request, (Insurance_type) Managed_context.getDefaultContext().load(inst_id));
        } catch (Throwable tw) {
            // Every Throwable, checked ones included, is wrapped so this override keeps its
            // unchecked signature.
            throw new RuntimeException(tw);
        }
    }

    protected boolean is_level_el(XML_element el) {
        // This is a substring test on the class attribute, so "level", "sublevel" or "levels" all
        // match; a missing attribute becomes "" and never matches.
        return Strings.nullToEmpty(el.attr_val("class")).contains("level");
    }

    /**
     * Walks from the element with the given id up through its ancestors and returns the id of the
     * first one, the element itself included, whose class marks it as a level. Throws
     * Level_not_found_error when the id is unknown or the walk reaches the root without a match.
     */
    protected String get_level(String form_id, Web_ui_document_base document) throws Comparison_controller.Level_not_found_error {
        XML_element form_el = document.elem_by_id(form_id);
        XML_element level_el = form_el;
        if (form_el == null) {
            throw new Comparison_controller.Level_not_found_error(form_id);
        }

        do {
            if (is_level_el(level_el)) {
                return level_el.attr_val("id");
            }
            // Each parent is cast to XML_element, and the loop stops once parent() yields null
            // above the root.
            level_el = (XML_element) level_el.parent();
        } while (level_el != null);

        throw new Comparison_controller.Level_not_found_error(form_id);
    }

    /**
     * Reuses the handler mapped to this request's model document unless there is none or it is
     * canceled. A new handler is put into the map before the background task starts, so concurrent
     * polls for the same document find it instead of creating another. The task is only submitted
     * while products still await a price. The returned handler is never null.
     */
    private Webservice_msg_handler emplace_webservice_handler(Web_request request, long anchor) {
        String id = id(request);
        Webservice_msg_handler handler = Insurance_base.ws_handler_by_session.get(ws_handler_id(request()));
        if (handler == null || handler.canceled()) {
            handler = new Webservice_msg_handler(anchor);
            ((Http_transport) handler.transport()).cookie_mgr(emplace_cookie_mgr(request));
            Insurance_base.ws_handler_by_session.put(ws_handler_id(request()), handler);
            Webservice_msg_handler finalHandler = handler;

            if (retrieve_prices_required(id)) {
                // The map key is captured on the request thread for the finally block below.
                // remove(key, value) deletes the entry only while it still maps to this handler,
                // so a newer handler installed meanwhile stays in place.
                Managed_document doc_id = ws_handler_id(request());
                Application.global_execution_service().submit(() -> {
                    Managed_ui_document doc = ui_document(id);
                    try {
                        finalHandler.addMessagingListener((response) -> {
                            Managed_document session = ws_handler_id(request);
                            // Reports are dropped once this handler has been replaced in the map,
                            // canceled or disconnected, so a superseded run cannot write prices
                            // into the current document.
                            if (Insurance_base.ws_handler_by_session.get(session) != finalHandler || finalHandler.canceled() || !finalHandler.transport().is_connected()) {
                                return;
                            }

                            try {
                                // A literal "error" reply is skipped. Any other reply is parsed,
                                // and its first report element is handed to on_price_retrieved;
                                // unparsable text is only logged.
                                if (!"error".equalsIgnoreCase(response)) {
                                    XML_element el = Xml.load(response, Xml.DocumentType.TINY_TREE).xpath_elem("//report");
                                    if (el != null) {
                                        on_price_retrieved(el, finalHandler);
                                    }
                                }
                            } catch (IOException ex) {
                                Assert.debug("invalid response: " + response);
                            }
                        });

                        // The listener is registered before retrieve_prices runs, so reports that
                        // come in while the request transform is still running are already
                        // handled.
                        retrieve_prices(finalHandler, id);

                        // Wakes pollers blocked in on_request_prices once the whole retrieval has
                        // finished, so they recount right away.
                        synchronized (finalHandler) {
                            finalHandler.notifyAll();
                        }

                    } catch (Throwable tw) {
                        // A client closing its socket counts as a normal end. Any other failure is
                        // recorded on the handler, which makes the next poll answer 500, and every
                        // still-pending product is marked failed so the pending count can reach
                        // zero.
                        if (!is_closed_by_client(tw)) {
                            finalHandler.exception(tw);
                            set_all_products_failed((Comparison) doc.model_document());
                        }
                    } finally {
                        Insurance_base.ws_handler_by_session.remove(doc_id, finalHandler);
                    }
                });
            }
        }

        return fusion.lang.Assert.checkNotNull(handler);
    }

    @Override
    protected Map<String, Object> xsl_params(Managed_ui_document document) {
        Map<String, Object> params = super.xsl_params(document);
        // The stylesheet gets both the pending count and a flag that is true when that count is
        // above zero; each value runs the count XPath on its own.
        boolean retrieve_required = retrieve_prices_required((Web_ui_document_base) document);
        params.put("pending_product_count", retrieve_prices_count((Web_ui_document_base) document));
        params.put("request_prices_required", retrieve_required);
        return params;
    }

    /**
     * Adds ".xml" and the "Product/" prefix when they are missing. Example: "abc" becomes
     * "abc.xml" and then "Product/abc.xml". "/Product/x.xml" stays as it is, and "/db/x" becomes
     * "/db/x.xml" with no prefix.
     */
    protected String normalize_product_id(String product_id) {
        if (!product_id.endsWith(".xml")) {
            product_id = product_id.concat(".xml");
        }
        if (!product_id.startsWith("/db") && !product_id.startsWith("Product")
                && !product_id.startsWith("/Product")) {
            product_id = "Product/".concat(product_id);
        }
        return product_id;
    }

    protected Route_group route_group() {
        if (route_group == null) {
            // The group pattern "(*)" captures the first path segment, which is why id() reads the
            // document id from route parameter 1.
            route_group = new Route_group("(*)");

            // The superclass routes and this class's action routes share one collection, and the
            // group callback hands back that same collection on every dispatch.
            Collection<Route_base> child_routes = super.child_routes();
            emplace_child_routes(child_routes);

            route_group.callback((request, response) -> () -> child_routes);
        }
        return route_group;
    }

    /**
     * Subclass hook for routes that child_routes() lists ahead of the group; the default adds
     * none.
     */
    protected void emplace_routes(Collection<Route_base> routes) {
    }

    protected void emplace_child_routes(Collection<Route_base> child_routes) {
        child_routes.add(new Route("GET /*/request_prices").callback(this::on_request_prices));
        child_routes.add(new Route("GET /*/contract").callback(this::on_contract));
        child_routes.add(new Route("GET /*/share").callback(this::on_share));
        child_routes.add(new Route("GET /*/inex").callback(this::on_inex));
        child_routes.add(new Route("GET /*/deeplink").callback(this::on_deeplink));
        child_routes.add(new Route("GET /*/store").callback(this::on_store));
        child_routes.add(new Route("GET /*/next").callback(this::on_next));
        child_routes.add(new Route("GET /*/back").callback(this::on_back));
    }

    /**
     * Renders the "share" view. When a share_url default parameter exists, the reduced model is
     * posted there form-encoded, and the XML reply's root is passed to the stylesheet as
     * result_dom. If the post or the parse fails, the failure is logged and the view is rendered
     * without result_dom.
     */
    private final Object on_share(Web_request request, Web_response response) {
        this.request = request;
        this.response = response;
        Managed_ui_document document = ui_document(id(request()), "share");
        Object share_url = document.default_parameters().get("share_url");
        Map<String, Object> model = new HashMap<>();
        model.putAll(xsl_params(document));
        if (share_url != null) {
            var messageHandler = new PlainHttpMessageHandler();
            messageHandler.setContentType("application/x-www-form-urlencoded");
            messageHandler.setDestinationURL(share_url.toString());

            try {
                String mes = messageHandler.message(Managed_context.reduce(document.model_document()).toXml());
                response.content_type_string("text/html; charset=utf-8");
                response.encoding("utf-8");
                response.status_code(200);
                model.put("result_dom", Xml.createDocument(mes).getRootElement());
                // render transforms the view again with its default parameters: the answer stays
                // one of them, as the deeplink's link does
                document.put_default_parameter("result_dom", model.get("result_dom"));
            } catch (Exception e) {
                Assert.debug(e);
            }
        }
        document.transform(true, model);
        render(document);
        return null;
    }

    /**
     * Same flow as on_share, with the inex_url default parameter and the "inex" view. Here
     * result_dom goes only into this transform's model and is not kept as a default parameter.
     */
    private final Object on_inex(Web_request request, Web_response response) {
        this.request = request;
        this.response = response;
        Managed_ui_document document = ui_document(id(request()), "inex");
        Object inex_url = document.default_parameters().get("inex_url");
        Map<String, Object> model = new HashMap<>();
        model.putAll(xsl_params(document));
        if (inex_url != null) {
            var messageHandler = new PlainHttpMessageHandler();
            messageHandler.setContentType("application/x-www-form-urlencoded");
            messageHandler.setDestinationURL(inex_url.toString());

            try {
                String mes = messageHandler.message(Managed_context.reduce(document.model_document()).toXml());
                response.content_type_string("text/html; charset=utf-8");
                response.encoding("utf-8");
                response.status_code(200);
                model.put("result_dom", Xml.createDocument(mes).getRootElement());
            } catch (Exception e) {
                Assert.debug(e);
            }
        }
        document.transform(true, model);
        render(document);
        return null;
    }

    private final Object on_deeplink(Web_request request, Web_response response) {
        this.request = request;
        this.response = response;
        Managed_ui_document document = ui_document(id(request()), "deeplink");
        // The deeplink URL check reads the current ui_document(), while the payload comes from the
        // "deeplink" view's model; send_to_deeplink looks the URL up again itself.
        Object deeplink_url = ui_document().default_parameters().get("deeplink_url");
        Map<String, Object> model = new HashMap<>();
        model.putAll(xsl_params(document));

        if (!StringUtil.isEmpty(deeplink_url)) {
            var dom = send_to_deeplink(document.model_document());
            if (dom != null) {
                response.content_type_string("text/html; charset=utf-8");
                response.encoding("utf-8");
                response.status_code(200);
                model.put("result_dom", dom.getRootElement());
                // A deeplink_url attribute in the reply replaces the stored default parameter, so
                // later renders link to the address the remote service returned.
                var link = dom.getRootElement().attr_val("deeplink_url");
                if (!StringUtil.isEmpty(link)) {
                    document.put_default_parameter("deeplink_url", link);
                }
            }
        }

        document.transform(true, model);
        render(document);
        return null;
    }

    /**
     * Renders the "store" view after posting the model to store_url through send_to_store. The
     * reply root becomes result_dom only when the post succeeded and the reply was parsed.
     */
    private final Object on_store(Web_request request, Web_response response) {
        this.request = request;
        this.response = response;
        Managed_ui_document document = ui_document(id(request()), "store");
        Object store_url = ui_document().default_parameters().get("store_url");
        Map<String, Object> model = new HashMap<>();
        model.putAll(xsl_params(document));

        if (!StringUtil.isEmpty(store_url)) {
            var dom = send_to_store(document.model_document());
            if (dom != null) {
                response.content_type_string("text/html; charset=utf-8");
                response.encoding("utf-8");
                response.status_code(200);
                model.put("result_dom", dom.getRootElement());
            }
        }

        document.transform(true, model);
        render(document);
        return null;
    }

    /**
     * Stores the request and response, then delegates to the overridable single-argument on_back.
     */
    private Object on_back(Web_request request, Web_response response) {
        this.request = request;
        this.response = response;
        return on_back(request);
    }

    /**
     * Stores the request and response, then delegates to the overridable single-argument on_next.
     */
    private Object on_next(Web_request request, Web_response response) {
        this.request = request;
        this.response = response;
        return on_next(request);
    }

    protected Object on_back(Web_request request) {
        // Returns the "__level__" property that url_fragment stores on the ui document, or null
        // when no level was recorded or it is empty.
        String level = Strings.nullToEmpty((String) ui_document().getProperty("__level__"));
        if (!level.isEmpty()) {
            return level;
        }
        return null;
    }

    protected Object on_next(Web_request request) {
        // The product query parameter becomes the wish at /Note/Wunsch before the model is posted
        // to request_url.
        Optional<String> next = request.query_param("product");
        ui_document().model_document().set_value("/Note/Wunsch", next.get());
        return send_to_request_url();
    }

    @Override
    protected Collection<Route_base> child_routes() {
        // Routes added by emplace_routes come first in the list, followed by the "(*)" group that
        // holds the document action routes.
        var child_routes = new ArrayList<Route_base>();
        emplace_routes(child_routes);
        child_routes.add(route_group());
        return child_routes;
    }

    /**
     * Applies one price report to the Product entry it names. Reports that are not finished, or
     * whose handler anchor differs from the model's current dom anchor, are ignored. A submit
     * changes the model and its anchor, so a report from an older run of the form is not applied.
     */
    protected void on_price_retrieved(XML_element el, Webservice_msg_handler handler) {
        Managed_document doc = ((Web_ui_document_base) ui_document()).model_document();
        boolean completed = "true".equalsIgnoreCase(el.attr_val("finished"));
        boolean insurable = "true".equalsIgnoreCase(el.attr_val("success"));

        if (!completed || handler.anchor() != doc.dom_anchor()) {
            return;
        }
        String product_id = normalize_product_id(el.attr_val("product"));
        String price = Strings.nullToEmpty(el.attr_val("price")).trim();
        String target = Strings.nullToEmpty(el.attr_val("price_netto")).trim();
        String uninsurable = Strings.nullToEmpty(el.attr_val("uninsurable")).trim();
        String cache = Strings.nullToEmpty(el.attr_val("cache")).trim();


        try {
            // The normalized id is made absolute so it matches the Product @id values; an id that
            // cannot be parsed is logged and the report is dropped.
            product_id = new Managed_document_id(product_id).absolute_id();
        } catch (Invalid_document_id_error err) {
            Assert.debug(err);
            return;
        }

        // The XPath string is built with the absolute id inserted, and the Product element found
        // here is used without a null check in the steps below.
        XML_element product_el = doc.xpath_elem(String.format("/*/Temp/Rating/Product[@id eq '%s']", product_id));

        // A report that claims success but carries no price is handled as a failure. When the
        // remote sent no reason of its own, a fixed technical-error text is used.
        if (insurable && price.isEmpty()) {
            insurable = false;

            if (uninsurable.isEmpty()) {
                uninsurable = "Technischer Fehler. Es konnte kein Preis ermittelt werden.";
            }
        }

        // Only jobs with a list attribute are recorded. Jobs gets one optional, complete Job per
        // list value, and the product gets one Job per person. Example: two jobs with list "A" for
        // persons "p1" and "p2" add one Job list="A" to Jobs and two Job entries to the product.
        el.xpath("job").forEach(job_node -> {
            XML_element job_el = (XML_element) job_node;
            String name = Strings.nullToEmpty(job_el.attr_val("name"));
            String person = Strings.nullToEmpty(job_el.attr_val("person"));
            String list = Strings.nullToEmpty(job_el.attr_val("list"));

            if (!list.isEmpty()) {
                XML_element jobs_el = doc.xpath_elem("Jobs");
                if (jobs_el.xpath_elem(String.format("Job[@list eq '%s']", list)) == null) {
                    XML_element job_sub = jobs_el.append_element("Job");
                    job_sub.attr_val("complete", "true");
                    job_sub.attr_val("list", list);
                    job_sub.attr_val("type", "optional");
                    job_sub.setText(name);
                }
                if (product_el.xpath_elem(String.format("Job[@person eq '%s']", person)) == null) {
                    XML_element product_job = product_el.append_element("Job");
                    product_job.attr_val("list", list);
                    product_job.attr_val("person", person);
                }
            }
        });

        // Every rated product must already carry a Result child; its Price and Target children are
        // filled in from the template.
        XML_element result_el = fusion.lang.Assert.checkNotNull(product_el.xpath_elem("Result"));

        // On success the price and the cache flag are stored, plus the net price when a Target
        // element exists. On failure the product is marked failed, caching is turned off, and any
        // reason is added as a remote Uninsurable entry.
        if (insurable) {
            fusion.lang.Assert.checkNotNull(product_el.xpath_elem("Result/Price")).setText(price);
            result_el.attr_val("cache", cache);
            if ((result_el = product_el.xpath_elem("Result/Target")) != null) {
                result_el.setText(target);
            }
        } else {
            product_el.attr_val("failed", "true");
            result_el.attr_val("cache", "false");
            if (!uninsurable.isEmpty()) {
                XML_element un_el = result_el.append_element("Uninsurable");
                un_el.attr_val("remote", "true");
                un_el.setText(uninsurable);
            }
        }

        // Wakes a poller waiting on this handler so it sees the smaller pending count at once
        // instead of after its 60 ms timeout.
        synchronized (handler) {
            handler.notifyAll();
        }
    }

    private CookieManager emplace_cookie_mgr(Web_request request) {
        return null;
    }

    private Managed_document ws_handler_id(Web_request request) {
        // The handler map is keyed by the model document, so all requests that resolve to the same
        // document share one handler entry.
        return ui_document(id(request)).model_document();
    }

    /**
     * Posts the reduced model to request_url and expects XML with the target address as the text
     * of /link. A non-empty link is written as a small HTML page whose script sets
     * window.location, with the link escaped by js_string_literal. An empty link sets an alert
     * parameter and redirects back to the edit URL. Failures are logged and null is returned.
     */
    protected Web_response send_to_request_url() {
        Managed_ui_document document = ui_document();
        Managed_document doc = document.model_document();
        Object request_url = document.default_parameters().get("request_url");
        if (!StringUtil.isEmpty(request_url)) {
            var messageHandler = new PlainHttpMessageHandler();
            messageHandler.setContentType("application/x-www-form-urlencoded");
            messageHandler.setDestinationURL(request_url.toString());
            try {
                String link = Strings.nullToEmpty(Xml.createDocument(messageHandler.message(Managed_context.reduce(doc).toXml())).xpath_text("/link"));
                if (!link.isEmpty()) {
                    response().content_type_string("text/html; charset=utf-8");
                    response().encoding("utf-8");
                    response().writer().write("<!doctype html><html>");
                    response().writer().write("<script id='redirect'>");
                    response().writer().write(String.format("window.location.href = '%s'", js_string_literal(link)));
                    response().writer().write("</script>");
                    response().writer().flush();
                } else {
                    ui_document().putParameter("alert", "Weiterleitung fehlgeschlagen");
                    return redirect_to_edit_url(null, url_fragment());
                }
            } catch (Exception e) {
                Assert.debug(e);
            }
        }
        return null;
    }

    /**
     * First sends the document to the deeplink endpoint, then builds a message envelope for
     * inbox_url. The envelope holds the client and version attributes, an empty user header, and a
     * body with the reduce.xsl rendering, the reduced original, the type, description, an empty
     * content, the seal and the attachments. Returns the text of /send from the reply, or null
     * when there is no URL or anything fails.
     */
    protected String send_to_inbox(Contract doc) {
        send_to_deeplink(doc);
        Object inbox_url = ui_document().default_parameters().get("inbox_url");
        if (!StringUtil.isEmpty(inbox_url)) {
            var messageHandler = new PlainHttpMessageHandler();
            messageHandler.setContentType("application/x-www-form-urlencoded");
            messageHandler.setDestinationURL(inbox_url.toString());

            try {

                StringWriter data_writer = new StringWriter();
                XML_writer data_xmlwriter = new XML_writer(data_writer);
                //writes message-node
                data_xmlwriter.writeStartDocument();
                data_xmlwriter.writeXMLDeclaration();
                data_xmlwriter.writeStartElement("message");
                data_xmlwriter.writeAttributeString("client", "IMA");
                data_xmlwriter.writeAttributeString("client-version", Application.app_advisor().getVersion().version_string() + "_online");
                data_xmlwriter.writeStartElement("header");
                String user = "";
                data_xmlwriter.writeElementString("user", user);
                data_xmlwriter.writeEndElement();
                data_xmlwriter.writeStartElement("body");


                // This relative path is resolved against the process working directory.
                File stylesheet_file = new File("evvemex/ima/remote/reduce.xsl");

                XmlDocument rend = doc.transform(new Managed_stylesheet(stylesheet_file), doc.getURIResolver(), doc.getOutputResolver(), null);

                data_xmlwriter.writeStartElement("xml");
                data_xmlwriter.write_xml_string(rend.serialize(false));
                data_xmlwriter.writeEndElement();

                Managed_document doc_reduced = Managed_context.reduce(doc);
                data_xmlwriter.writeStartElement("original");
                data_xmlwriter.write_xml_string(doc_reduced.toXml(false));
                data_xmlwriter.writeEndElement();

                String seal = doc.xpath_val("/*/Seal");

                String desc = doc.xpath_val("/*/@description");
                data_xmlwriter.writeElementString("type", doc.xpath_val("/*/@config"));
                data_xmlwriter.writeElementString("description", desc);
                data_xmlwriter.writeElementString("content", "");
                data_xmlwriter.writeElementString("seal", seal);

                //Attachements
                List<Printing> infos = doc.getDocumentInfos();

                data_xmlwriter.writeStartElement("attachments");//add attachments node

                // Paper entries are referenced by URI and fetched by the receiver. Formatter
                // entries are printed here and embedded as base64 PDF. Any other type is left out.
                for (Printing info : infos) {
                    String name = "";
                    switch (info.type()) {
                        case "paper":
                            name = info.getName();
                            data_xmlwriter.writeStartElement("attachment");
                            data_xmlwriter.writeAttributeString("contract", "false");
                            data_xmlwriter.writeAttributeString("name", name);
                            data_xmlwriter.writeAttributeString("mime", "pdf");
                            data_xmlwriter.writeAttributeString("uri", info.getURI().toString());
                            data_xmlwriter.writeAttributeString("source", "download");
                            data_xmlwriter.writeEndElement();
                            break;
                        case "formatter":
                            ((IMA_printing) info).setRevisionManagementEnabled(false);

                            if (info.getWithSeal()) {
                                ((IMA_printing) info).setSeal(seal);
                                ((IMA_printing) info).setForcePrintWithSeal(true);
                            }
                            // Up to ten attempts. When printing fails because a paper file is
                            // missing, that paper is downloaded synchronously and printing is
                            // retried. Any other failure, or a missing paper on the tenth attempt,
                            // is rethrown, and the outer catch then drops the whole message and
                            // returns null. Example: the first print lacks its paper; it is
                            // downloaded, and the second attempt prints and breaks out of the
                            // loop.
                            for (int i = 1; i <= 10; i++) {
                                try {

                                    File file = info.print();

                                    data_xmlwriter.writeStartElement("attachment");
                                    data_xmlwriter.writeAttributeString("contract", Boolean.toString(info.isOrder()));
                                    data_xmlwriter.writeAttributeString("name", info.getName());
                                    data_xmlwriter.writeAttributeString("mime", "pdf");
                                    data_xmlwriter.writeAttributeString("source", "print");
                                    data_xmlwriter.writeString(StringUtil.base64_encode(Files.copyToByteArray(file)));//todo: muss on-demand geladen werden
                                    data_xmlwriter.writeEndElement();
                                    break;
                                } catch (IDAPrintException e) {
                                    if (e.getCause() instanceof Paper.Paper_not_found_error) {
                                        var paper_error = (Paper.Paper_not_found_error) e.getCause();
                                        var download_task = paper_error.paper().download();
                                        var download_batch = new ArrayList<Download>();
                                        download_batch.add(download_task);
                                        var task = new PaperDownloadTask("_paper_download_task_", download_batch);
                                        task.setAsynchronousEnabled(false);
                                        task.execute();
                                        if (i < 10) {
                                            continue;
                                        }
                                    }
                                    throw e;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }

                data_xmlwriter.writeEndElement();//end attachments node
                data_xmlwriter.writeEndElement();//end body node
                data_xmlwriter.writeEndElement();//end message node

                var dom = Xml.createDocument(messageHandler.message(data_writer.toString()));
                return dom.xpath_text("/send");
            } catch (Exception e) {
                Assert.debug(e);
            }
        }
        return null;
    }

    /**
     * Posts a Daten element with the reduced model to deeplink_url. Complete documents also get
     * one Document per printing, carrying the name, a category (Antrag for orders, Sonstiges
     * otherwise), an MD5 checksum and base64 data. The reply's root attributes update the stored
     * default parameters. Returns the reply document, or null without a URL or on failure.
     */
    protected XmlDocument send_to_deeplink(Managed_document doc) {
        Object deeplink_url = ui_document().default_parameters().get("deeplink_url");
        if (!StringUtil.isEmpty(deeplink_url)) {
            var messageHandler = new PlainHttpMessageHandler();
            messageHandler.setContentType("application/x-www-form-urlencoded");
            messageHandler.setDestinationURL(deeplink_url.toString());

            try {
                Managed_document doc_reduced = Managed_context.reduce(doc);


                List<Printing> infos = doc.getDocumentInfos();

                StringWriter data_writer = new StringWriter();
                XML_writer data_xmlwriter = new XML_writer(data_writer);
                data_xmlwriter.writeStartElement("Daten");
                data_xmlwriter.write_xml_string(doc_reduced.toXml(false));

                if (doc.complete()) {
                    String seal = doc.xpath_val("/*/Seal");

                    for (Printing info : infos) {
                        ((IMA_printing) info).setRevisionManagementEnabled(false);
                        if (info.getWithSeal()) {
                            // A seal is applied only when the printing asks for one and the
                            // document's seal is not empty.
                            if (!StringUtil.isEmpty(seal)) {
                                ((IMA_printing) info).setSeal(seal);
                                ((IMA_printing) info).setForcePrintWithSeal(true);
                            }
                        }
                        // Missing papers are downloaded and printing is retried, as in
                        // send_to_inbox. Here, though, a failure is logged and the loop goes on to
                        // the next attempt, so a document that keeps failing is tried ten times
                        // and then left out, while the message is still sent.
                        for (int i = 1; i <= 10; i++) {
                            try {
                                File file = info.print();
                                data_xmlwriter.writeStartElement("Document");
                                data_xmlwriter.writeElementString("Name", info.getName());
                                if (info.isOrder()) {
                                    data_xmlwriter.writeElementString("Category", "Antrag");
                                } else {
                                    data_xmlwriter.writeElementString("Category", "Sonstiges");
                                }
                                data_xmlwriter.writeElementString("Type", "pdf");
                                data_xmlwriter.writeStartElement("Checksum");
                                data_xmlwriter.writeElementString("Method", "MD5");
                                data_xmlwriter.writeElementString("Value", Files.md5_digest_string(file));
                                data_xmlwriter.writeEndElement();
                                data_xmlwriter.writeElementString("Data", StringUtil.base64_encode(Files.copyToByteArray(file)));//todo: muss on-demand geladen werden
                                data_xmlwriter.writeEndElement();
                                break;
                            } catch (IDAPrintException e) {

                                if (e.getCause() instanceof Paper.Paper_not_found_error) {
                                    var paper_error = (Paper.Paper_not_found_error) e.getCause();
                                    var download_task = paper_error.paper().download();
                                    var download_batch = new ArrayList<Download>();
                                    download_batch.add(download_task);
                                    var task = new PaperDownloadTask("_paper_download_task_", download_batch);
                                    task.setAsynchronousEnabled(false);
                                    task.execute();
                                    if (i < 10) {
                                        continue;
                                    }
                                }

                                Assert.debug(e);
                            }
                        }
                    }
                }

                data_xmlwriter.writeEndElement();

                XmlDocument dom = Xml.createDocument(messageHandler.message(data_writer.toString()));
                // deeplink_url from the reply always replaces the stored value. contract_url and
                // inbox_url replace stored values only when one is already configured and not
                // empty, so the reply cannot switch on an endpoint that was not configured.
                var link = dom.getRootElement().attr_val("deeplink_url");
                if (!StringUtil.isEmpty(link)) {
                    ui_document().put_default_parameter("deeplink_url", link);
                }

                link = dom.getRootElement().attr_val("contract_url");
                if (!StringUtil.isEmpty(link) && !StringUtil.isEmpty(ui_document().default_parameters().get("contract_url"))) {
                    ui_document().put_default_parameter("contract_url", link);
                }

                link = dom.getRootElement().attr_val("inbox_url");
                if (!StringUtil.isEmpty(link) && !StringUtil.isEmpty(ui_document().default_parameters().get("inbox_url"))) {
                    ui_document().put_default_parameter("inbox_url", link);
                }
                return dom;
            } catch (Exception e) {
                Assert.debug(e);
            }
        }
        return null;
    }



    /**
     * Builds the same envelope as send_to_inbox, but with no reduce.xsl rendering and no seal, and
     * with the document's absolute ID added. Attachments are added only for complete documents
     * that are not contracts, and formatter printings are made without a seal. Returns the parsed
     * reply, or null without store_url or on any failure.
     */
    protected XmlDocument send_to_store(Managed_document doc) {
        Object store_url = ui_document().default_parameters().get("store_url");
        if (!StringUtil.isEmpty(store_url)) {
            var messageHandler = new PlainHttpMessageHandler();
            messageHandler.setContentType("application/x-www-form-urlencoded");
            messageHandler.setDestinationURL(store_url.toString());

            try {
                StringWriter data_writer = new StringWriter();
                XML_writer data_xmlwriter = new XML_writer(data_writer);
                //writes message-node
                data_xmlwriter.writeStartDocument();
                data_xmlwriter.writeXMLDeclaration();
                data_xmlwriter.writeStartElement("message");
                data_xmlwriter.writeAttributeString("client", "IMA");
                data_xmlwriter.writeAttributeString("client-version", Application.app_advisor().getVersion().version_string() + "_online");
                data_xmlwriter.writeStartElement("header");
                String user = "";
                data_xmlwriter.writeElementString("user", user);
                data_xmlwriter.writeEndElement();
                data_xmlwriter.writeStartElement("body");

                Managed_document doc_reduced = Managed_context.reduce(doc);
                data_xmlwriter.writeStartElement("original");
                data_xmlwriter.write_xml_string(doc_reduced.toXml(false));
                data_xmlwriter.writeEndElement();

                String desc = doc.xpath_val("/*/@description");
                data_xmlwriter.writeElementString("type", doc.xpath_val("/*/@config"));
                data_xmlwriter.writeElementString("description", desc);
                data_xmlwriter.writeElementString("content", "");
                data_xmlwriter.writeElementString("ID", doc.id().absolute_id());

                //Attachements
                if (doc.complete() && !(doc instanceof Contract)) {
                    List<Printing> infos = doc.getDocumentInfos();

                    data_xmlwriter.writeStartElement("attachments");//add attachments node

                    for (Printing info : infos) {
                        String name = "";
                        // This switch has no default branch, so printing types other than paper
                        // and formatter add nothing.
                        switch (info.type()) {
                            case "paper":
                                name = info.getName();
                                data_xmlwriter.writeStartElement("attachment");
                                data_xmlwriter.writeAttributeString("contract", "false");
                                data_xmlwriter.writeAttributeString("name", name);
                                data_xmlwriter.writeAttributeString("mime", "pdf");
                                data_xmlwriter.writeAttributeString("uri", info.getURI().toString());
                                data_xmlwriter.writeAttributeString("source", "download");
                                data_xmlwriter.writeEndElement();
                                break;
                            case "formatter":
                                ((IMA_printing) info).setRevisionManagementEnabled(false);


                                // Same retry rule as in send_to_inbox: a missing paper is
                                // downloaded and printing is retried up to ten times, and any
                                // other failure is rethrown and loses the whole message.
                                for (int i = 1; i <= 10; i++) {
                                    try {
                                        File file = info.print();

                                        data_xmlwriter.writeStartElement("attachment");
                                        data_xmlwriter.writeAttributeString("contract", Boolean.toString(info.isOrder()));
                                        data_xmlwriter.writeAttributeString("name", info.getName());
                                        data_xmlwriter.writeAttributeString("mime", "pdf");
                                        data_xmlwriter.writeAttributeString("source", "print");
                                        data_xmlwriter.writeString(StringUtil.base64_encode(Files.copyToByteArray(file)));//todo: muss on-demand geladen werden
                                        data_xmlwriter.writeEndElement();
                                        break;
                                    } catch (IDAPrintException e) {
                                        if (e.getCause() instanceof Paper.Paper_not_found_error) {
                                            var paper_error = (Paper.Paper_not_found_error) e.getCause();
                                            var download_task = paper_error.paper().download();
                                            var download_batch = new ArrayList<Download>();
                                            download_batch.add(download_task);
                                            var task = new PaperDownloadTask("_paper_download_task_", download_batch);
                                            task.setAsynchronousEnabled(false);
                                            task.execute();
                                            if (i < 10) {
                                                continue;
                                            }
                                        }
                                        throw e;
                                    }
                                }
                                break;
                        }
                    }

                    data_xmlwriter.writeEndElement();//end attachments node
                }
                data_xmlwriter.writeEndElement();//end body node
                data_xmlwriter.writeEndElement();//end message node

                return Xml.createDocument(messageHandler.message(data_writer.toString()));
            } catch (Exception e) {
                Assert.debug(e);
            }
        }
        return null;
    }

    /**
     * Long-poll endpoint for prices. The client sends the pending count it last saw in the "count"
     * header, and a missing header counts as 0, which never waits. The answer carries the current
     * count and the handler anchor as headers. It is 304 when nothing changed, 500 after a
     * retrieval failure, and otherwise a body written by respond_to_request_prices.
     */
    protected Object on_request_prices(Web_request request, Web_response response) {
        this.request = request;
        this.response = response;

        // A header value that is not a number makes Integer.valueOf throw before anything is
        // written.
        int responded_count = request().header_value("count").map(Integer::valueOf).orElse(0);

        response().content_type_string("text/html; charset=utf-8");
        response().encoding("utf-8");

        Web_ui_document_base document = (Web_ui_document_base) ui_document(id(request));
        // The map key is computed before emplace_price_retrieval, so the wait loop below can see
        // when the finished task removes the entry.
        Managed_document ws_handler_id = ws_handler_id(request);
        Webservice_msg_handler handler = emplace_price_retrieval(request);
        int count = retrieve_prices_count(document);

        if (handler != null) {
            // Waits in 60 ms steps while the handler is still registered, the client reported a
            // positive count, and the current count is zero or still the same as the client's.
            // Example: the client sends 3 and three products are pending; when a report arrives
            // the count drops to 2, the loop exits, and 2 is returned.
            while (Insurance_base.ws_handler_by_session.containsKey(ws_handler_id)
                    && responded_count > 0
                    && ((count = retrieve_prices_count(document)) == 0 || count == responded_count)) {
                synchronized (handler) {
                    try {
                        handler.wait(60L);
                    } catch (InterruptedException e) {
                        Assert.debug(e);
                    }
                }
            }

            // The background task records a Throwable on the handler; answering 500 tells the
            // client to stop polling this run.
            if (handler.exception_occurred()) {
                response().status_code(500);
                return null;
            }

            if (handler.canceled()) {
            }
        }

        Map<String, Object> model = new HashMap<>(xsl_params(document));
        model.put("pending_product_count", count);
        // The custom headers are exposed so that cross-origin scripts can read the count, anchor
        // and level values.
        response.header("Access-Control-Expose-Headers", "count, anchor, level");
        response.header("count", String.valueOf(count));
        if (handler != null) {
            response.header("anchor", String.valueOf(handler.anchor()));
        }
        // Once nothing is pending, a model that still has an unfailed product with origin "recalc"
        // is transformed again. The lock keeps this transform from overlapping the one inside
        // retrieve_prices.
        if(count == 0) {
            synchronized (retrieve_price_lock()) {
                if (model_document().xml_root_element().xpath_bool("exists(/*/Temp/Rating/Product[not(@failed='true') and @origin = 'recalc'][1])")) {
                    model_document().transform(true);
                }
            }
        }

        // 304 means the pending count is unchanged and non-zero, so the client should poll again.
        // Any other case produces a full response with the model.
        if(count == responded_count && handler != null && count != 0) {
            response().status_code(304);
        } else {
            respond_to_request_prices(count, model);
        }
        return null;
    }

    /**
     * Subclasses write the price view from the pending count and the stylesheet model, which
     * already holds pending_product_count.
     */
    protected abstract void respond_to_request_prices(int count, Map<String, Object> model);

    /**
     * The lock is stored as a property on the model document, so every thread working on that
     * document, whether it is a request or the background task, synchronizes on the same object.
     */
    private Object retrieve_price_lock() {
        var key = "retrieve_price_lock";
        Object lock = model_document().getProperty(key);
        if (lock == null) {
            lock = new Object() {
                @Override
                public int hashCode() {
                    return key.hashCode();
                }
            };
            model_document().putProperty(key, lock);
        }
        return lock;
    }

    protected boolean is_closed_by_client(Throwable tw) {
        // Searches the throwable set that Exceptions builds from tw for a
        // Socket_closed_by_client_exception.
        return Exceptions.throwable_set(tw).stream().filter(tw_ -> tw_ instanceof Socket_closed_by_client_exception).findFirst().isPresent();
    }

    private static String js_string_literal(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c < 0x20 || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Starts a new retrieval only when products are pending, no handler with a connected transport
     * is mapped, and the document's invalidate_price_retrieval flag is set. Otherwise it returns
     * the mapped handler, which may be null. The anchor is read first, so every report of the new
     * run is checked against this model state.
     */
    protected final Webservice_msg_handler emplace_price_retrieval(Web_request request) {
        String id = id(request);
        var document = (Web_ui_document_base) ui_document(id);
        var doc = (Insurance_base) document.model_document();

        long anchor = doc.dom_anchor();
        Webservice_msg_handler handler = Insurance_base.ws_handler_by_session.get(ws_handler_id(request));
        boolean has_handler = handler != null && handler.transport().is_connected();

        boolean retrieve_prices = retrieve_prices_required(id);
        retrieve_prices = retrieve_prices && !has_handler && doc.invalidate_price_retrieval;

        if (retrieve_prices) {
            handler = emplace_webservice_handler(request, anchor);
        }
        return handler;
    }

    /**
     * Marks every product that has not yet failed and still waits for an "ask" price with empty
     * text. This is the set retrieve_prices_count counts, minus its origin condition, so after a
     * failure the count drops to zero.
     */
    private void set_all_products_failed(Comparison base) {
        base.xpath("/*/Temp/Rating/Product[not(@failed='true')" +
                " and Result/Price[@state = 'ask'" +
                " and string-length(.) = 0]" +
                "]")
                .forEach(n -> {
                    XML_element el = ((XML_element) n);
                    el.attr_val("failed", "true");
                });
    }

    @Override
    protected void submit_values(Managed_ui_document document) {

        Insurance_base _doc = (Insurance_base) document.model_document();

        // This runs before anything else because it submits the form values and, when they change,
        // cancels the running price retrieval.
        var _submit_values_for_form_element = submit_values_for_form_element(document);

        document.model_document().removeProperty("action");
        List<String> action = request.query_params("action");

        // No action: transform only if values were submitted. "request" action: nothing more is
        // done. Any other action runs the document's action handling, stores the action list as
        // the "action" parameter, and runs a full transform.
        if (action.isEmpty()) {
            if (_submit_values_for_form_element) {
                _doc.transform();
            }
        } else if (action.contains("request")) {
        } else {
            // When the contract has a Fahrerkreis parameter and the action adds a driver, the
            // parameter is set to "festgelegt" before the action runs.
            if (_doc.xpath_bool("/*/Contract/Parameter[@key='Fahrerkreis']")) {
                if (action.contains("add_Fahrer")) {
                    _doc.set_value("/*/Contract/Parameter[@key='Fahrerkreis']", "festgelegt");
                }
            }

            _doc.handle_action();
            _doc.putParameter("action", action);
            _doc.transform(true);

        }

    }

    @Override
    protected boolean submit_values_for_form_element(Managed_ui_document document) {

        // The map key and anchor are read before the superclass applies the values, since applying
        // them can change the model.
        Managed_document ws_id = ws_handler_id(request());
        long dom_anchor = document.model_document().dom_anchor();
        log.info("model dom anchor before submit values " + dom_anchor);

        // When values were submitted, the handler is taken out of the map and canceled under its
        // monitor, and every waiter is woken. The wait loop in on_request_prices then stops, and
        // the next poll builds a new handler. A failed cancel is only logged, and true is still
        // returned.
        if (super.submit_values_for_form_element(document)) {
            Webservice_msg_handler handler = Insurance_base.ws_handler_by_session.remove(ws_id);
            if (handler != null) {
                try {
                    synchronized (handler) {
                        handler.cancel();
                        log.info("cancel handler " + handler);
                        handler.notifyAll();
                    }
                } catch (IOException e) {
                    Assert.debug(e);
                }
            }
            return true;
        }
        return false;
    }

    protected int retrieve_prices_count(Web_ui_document_base document) {
        var doc = (Insurance_base) document.model_document();
        // Counts products that have not failed, are not "recalc", and still wait for an "ask"
        // price with empty text. Under XPath comparison rules, @origin != 'recalc' is false when
        // the attribute is missing, so products without an origin are not counted.
        return Integer.parseInt(doc.xpath_val("count(/*/Temp/Rating/Product[not(@failed='true') and @origin != 'recalc' and Result/Price[@state='ask' and string-length(.) = 0]])"));
    }

    protected boolean retrieve_prices_required(Web_ui_document_base document) {
        Insurance_base doc = (Insurance_base) document.model_document();
        int count = retrieve_prices_count(document);
        return count > 0;
    }

    /**
     * Resolves the ui document by id and applies the count rule above; the count is greater than
     * zero exactly when a retrieval is needed.
     */
    protected boolean retrieve_prices_required(String id) {
        return retrieve_prices_required((Web_ui_document_base) ui_document(id));
    }

    protected boolean retrieve_prices(Webservice_msg_handler handler, String document_id) throws Exception {
        Insurance_base doc = (Insurance_base) model_document();

        if (retrieve_prices_required(document_id)) {
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("calculationMessageHandler", handler);
            parameters.putAll((Map) doc.default_parameters());

            Managed_document_action_controller.Transformer transformer = new Managed_document_action_controller.Transformer(doc, "request", (Map) parameters);

            synchronized (retrieve_price_lock()) {
                transformer.transform();
                String hash = String.valueOf(doc.createQuestionHash());
                doc.xml_root_element().xpath_elem("/*/Temp/Hash").attr_val("question", hash);
            }
            return true;
        }
        return false;
    }

    /**
     * Chooses the fragment to return to. A next_level query parameter, or else the level argument,
     * wins and is stored as "__level__". Otherwise submit=false gives "". Otherwise the document
     * is transformed and the first invalid form id is returned, or the default level, which is
     * stored as well.
     */
    @Override
    protected String url_fragment(Managed_ui_document document, Optional<String> level) {
        Map<String, Object> model = new HashMap<>(xsl_params(document));
        Web_ui_document_base _document = (Web_ui_document_base) document;
        Optional<String> submit = request().query_param("submit");
        Optional<String> previous_level = request().query_param("level");
        Optional<String> next_level = Optional.ofNullable(request().query_param("next_level").orElse(level.orElse(null)));

        boolean _submit = submit.isPresent() && submit.get().equals("false");

        if (next_level.isPresent()) {
            _document.putProperty("__level__", next_level.get());
            return next_level.get();
        }
        if (_submit) {
            return "";
        } else {
            document.transform(model);
            Optional<String> el_id = _document.first_invalid_form_id();
            if (el_id.isPresent()) {
                return el_id.get();
            } else {
                _document.putProperty("__level__", default_level());
                return default_level();
            }
        }
    }


    /**
     * Subclasses build the new document for the given insurance type; create_document(Web_request)
     * loads the type and calls this.
     */
    public abstract T create_document(Web_request request, Insurance_type insurance_type);

    @Override
    protected String base_path(Managed_ui_document ui_document) {
        Managed_document_id doc_id = ui_document.model_document().id();
        // Example: base name "comparison", abbreviation "kfz" and document id "42" give
        // "/comparison/kfz/42".
        return String.format("/%s/%s/%s", base_name(), type_id_abbrev(request()), doc_id.document_id());
    }

    /**
     * Builds a contract from the current document. It creates a fresh contract of the base's
     * insurance type (the "evb" type when the base is itself a contract) and empties its root. It
     * then copies data over from the base and sets the status, class and product fields before a
     * full transform. The contract is marked changed so it counts as unsaved.
     */
    protected Contract new_contract() throws Managed_exception {
        Insurance_base base = (Insurance_base) model_document();

        Insurance_type type = base.insurance_type().get();
        if (base instanceof Contract) {
            Managed_document_id type_id = insurance_type_id_map().get("evb");
            type = (Insurance_type) Managed_context.getDefaultContext().load(type_id);
        }

        Contract contract = new Contract_controller<>(engine(), request, response).create_document(request, type);

        for (XML_node node : contract.xml_root_element().child_elements()) {
            contract.xml_root_element().remove_child(node);
        }

        // A contract base passes on every top-level child except Temp, Produkt, Product,
        // References and Rating.
        if (base instanceof Contract) {
            for (XML_node node : base.xml_root_element().child_elements()) {
                if ((!node.getLocalName().equals("Temp") && (!node.getLocalName().equals("Produkt")) && (!node.getLocalName().equals("Product")) && (!node.getLocalName().equals("References")) && (!node.getLocalName().equals("Rating")))) {
                    XML_node ref_node = node.copy();
                    contract.xml_root_element().append_child(ref_node);
                }
            }
        }

        // A comparison base passes on its id as Beratung and its Jobs. Contracts, Damages and
        // bankAccounts are copied from its Temp into the contract's Temp, which is created because
        // the root was emptied.
        if (base instanceof Comparison) {
            XML_element source = base.xml_root_element();
            XML_element target = contract.xml_root_element();
            contract.set_value("/*/Beratung", base.id().toString());
            XML_element jobs = source.xpath_elem("/*/Jobs");
            if (jobs != null) {//Jobs
                target.append_child(jobs.copy());
            }
            XML_element target_temp = target.xpath_elem("/*/Temp");
            if (target_temp == null)
                target_temp = target.append_element("Temp");
            XML_element temp_contracts = source.xpath_elem("/*/Temp/Contracts");
            if (temp_contracts != null) {//Temp Contracts
                target_temp.append_child(temp_contracts.copy());
            }
            XML_element temp_damages = source.xpath_elem("/*/Temp/Damages");
            if (temp_damages != null) {//Temp Damages
                target_temp.append_child(temp_damages.copy());
            }
            XML_element temp_bank_accounts = source.xpath_elem("/*/Temp/bankAccounts");
            if (temp_bank_accounts != null) {//Temp bankAccounts
                target_temp.append_child(temp_bank_accounts.copy());
            }
        }

        contract.set_value("/*/Status", "antrag");
        contract.set_value("/*/Database", "false");
        contract.set_value("/*/Class", type.id().toString());

        // Save product ID
        Optional<String> product = request.query_param("product");

        if (!product.isPresent()) {
            product = Optional.ofNullable(Strings.emptyToNull(base.xpath_val("/*/*/Rating/Product/*/Reference[@relation='Produkt']/@id")));
        }

        if (product.isPresent()) {
            var product_id = new Managed_document_id(product.get());
            contract.set_value("/*/Produkt", product_id.toString());
            contract.putParameter("product_id", product_id.toString());
        }

        contract.transform(true);
        contract.setChanged(true);

        return contract;
    }

    /**
     * The base is sent to the deeplink endpoint first, since its reply may update the contract_url
     * that is read afterwards. Without a contract_url, the contract's root is replaced by its
     * reduced form and the browser is redirected to the contract edit page. With one, the reduced
     * contract is posted and the returned /link is handled as in send_to_request_url. Failures are
     * logged and null is returned.
     */
    private Object on_contract(Web_request request, Web_response response){
        this.request = request;
        this.response = response;

        try {
            // send to deeplink
            send_to_deeplink(ui_document().model_document());

            // create contract
            Contract contract = new_contract();

            // send to contract url
            Object contract_url = ui_document().default_parameters().get("contract_url");
            if (StringUtil.isEmpty(contract_url)) {
                contract.xml_root_element(Managed_context.reduce(contract).xml_root_element());

                //redirect to edit page
                var type = contract.insurance_type().get();

                // The URL segment is the type's Kuerzel in lower case, or its lower-cased Name
                // when Kuerzel is empty.
                String prefix = type.xpath_val("/*/Kuerzel").toLowerCase();
                if (prefix.isEmpty()) {
                    prefix = type.xpath_val("/*/Name").toLowerCase();
                }

                response.redirect(String.format("/contract/%s/%s/edit", prefix, contract.id().document_id()));
                return null;
            }

            var messageHandler = new PlainHttpMessageHandler();
            messageHandler.setContentType("application/x-www-form-urlencoded");
            messageHandler.setDestinationURL(contract_url.toString());

            String link = Strings.nullToEmpty(Xml.createDocument(messageHandler.message(Managed_context.reduce(contract).toXml())).xpath_text("/link"));
            if (!link.isEmpty()) {
                response().content_type_string("text/html; charset=utf-8");
                response().encoding("utf-8");
                response().writer().write("<!doctype html><html>");
                response().writer().write("<script id='redirect'>");
                response().writer().write(String.format("window.location.href = '%s'", js_string_literal(link)));
                response().writer().write("</script>");
                response().writer().flush();
            } else {
                ui_document().putParameter("alert", "Weiterleitung fehlgeschlagen");
                return redirect_to_edit_url(null, url_fragment());
            }

        } catch (Exception e) {
            Assert.debug(e);
        }
        return null;
    }

    /**
     * With a token query parameter, the tariffs fetched for that token become the "tariffs"
     * default parameter, and nothing is set when none could be loaded. Without a token, the
     * supplier comes from the query or from Insurance_base.getSupplier().
     */
    protected void setTariffs(T doc) {

        Optional<String> token = request().query_param("token");

        if (token.isPresent()) {

            XML_element el = getTariffs(token.get());

            if (el != null) {
                doc.put_default_parameter("tariffs", el);
            }

        } else {
            Optional<String> supplier = request().query_param("insurancebase.supplier");

            if (supplier.isPresent()) {
                doc.put_default_parameter("insurancebase.supplier", supplier.get());
            } else {
                doc.put_default_parameter("insurancebase.supplier", Insurance_base.getSupplier());
            }
        }
    }

    /**
     * Tariffs are cached per token as "<token>_tariffs.xml" in the local app data directory.
     * Example: token "a/b" gives "a_b_tariffs.xml". A missing file, or one not modified since the
     * application started, is fetched again, so each run asks the service at most once per token
     * while the file can be written.
     */
    private XML_element getTariffs(String token) {
        try {

            // path separators are stripped so the token cannot leave the app data directory
            File file = new File(Application.app_advisor().getUserData().getLocalAppData(), String.valueOf(token).replaceAll("[/\\\\]", "_") + "_tariffs.xml");

            if (!file.exists() || (file.lastModified() <= Application.getInstance().starttime())) {
                InvedawebMessagingConfiguration configuration = new InvedawebMessagingConfiguration();

                var messageHandler = new IMA_msg_handler();
                messageHandler.setConfiguration(configuration);
                // The destination can be changed with the net.evvemex.ima.comparison.tariffs_url
                // system property.
                messageHandler.setDestinationURL(System.getProperty("net.evvemex.ima.comparison.tariffs_url", "https://ws.tariff-service.example/ima.comparison.tariffs.ima"));

                StringWriter writer = new StringWriter();
                XML_writer xmlWriter = new XML_writer(writer);

                xmlWriter.writeXMLDeclaration();
                xmlWriter.writeStartElement("Message");

                xmlWriter.writeStartElement("Body");

                xmlWriter.writeStartElement("export");
                xmlWriter.writeElementString("token", token);
                xmlWriter.writeEndElement();

                xmlWriter.writeEndElement();
                xmlWriter.writeEndElement();

                var contract = Xml.createDocument(messageHandler.message(writer.toString()));

                XML_element data = contract.xpath_elem("/Message/Body/tariffs");
                XML_element errors = contract.xpath_elem("/Message/Body/error");
                // Only a tariffs element in the reply is written to the cache. When none came back
                // and no file exists yet, the load below throws, the failure is logged, and null
                // is returned.
                if (data != null) {
                    Files.writeFile(file, data.serialize());
                }
            }

            return Xml.load(file, Xml.DocumentType.TINY_TREE).getRootElement();

        } catch (Exception e) {
            Assert.debug(e);
        }
        return null;
    }

    /**
     * Uses the same file naming as getTariffs; deleting the file makes the next getTariffs call
     * fetch the tariffs again.
     */
    protected void clear_token(String token) {
        File file = new File(Application.app_advisor().getUserData().getLocalAppData(), String.valueOf(token).replaceAll("[/\\\\]", "_") + "_tariffs.xml");
        if (file.exists()) {
            file.delete();
        }
    }
}
