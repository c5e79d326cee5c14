/*
 * Web controller for contract documents. It creates new contracts stored as
 * /db/ima/Contract/<id>.xml and adds a POST route that requests an eVB number. It asks a
 * calculation message handler for that number, then seals the contract and sends it to an inbox,
 * and it serves index pages through XSL. Each route entry point first stores its request and
 * response in the inherited fields, because helpers such as request_evb, create_contract and
 * on_index read them through request() and response(). For a contract whose Class is
 * /db/ima/Class/EVB.xml, price requests and submits with action=request_evb go to request_evb
 * instead of the inherited handling.
 */
package ima.controller;

import fad.app.impl.Application;
import fad.messaging.IMA_message;
import fad.messaging.Messaging_handler_base;
import fad.util.Assert;
import fad.web_engine.Route;
import fad.web_engine.Route_base;
import fad.web_engine.Web_engine_base;
import fad.xml.dom.XSLException;
import fad.xml.dom.XSL_transformer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.xml.transform.stream.StreamResult;

import galteza.text.Strings;

import managed_data.Invalid_document_id_error;
import managed_data.Managed_configuration;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_stylesheet;
import managed_data.Managed_ui_document;
import managed_data.Managed_xsl_uri_resolver;

import net.evvemex.ima.Insurance_controller_base;

import wt_kit.Web_request;
import wt_kit.Web_response;

import ixrerix.XML_element;
import ixrerix.Xml;
import ixrerix.XmlDocument;

public class Contract_controller<T extends Contract> extends Insurance_controller_base<T>
{

	public Contract_controller(final Web_engine_base web_engine_base)
	{
		super(web_engine_base);
	}

	/**
	 * Binds the request and response at construction, so methods that read them work without a
	 * route callback setting them first.
	 */
	public Contract_controller(final Web_engine_base web_engine_base, final Web_request request,
			final Web_response response)
	{
		super(web_engine_base);
		this.request = request;
		this.response = response;
	}

	@Override
	protected void respond_to_request_prices(int step_number, final Map<String, Object> parameters)
	{
		// step_number is ignored; the requested views always render in the "dialog_web" variant.
		render(emplace_requested_views(parameters, "dialog_web"));
	}

	@Override
	protected void emplace_child_routes(final Collection<Route_base> routes)
	{
		super.emplace_child_routes(routes);
		// The inherited routes are added first, then this POST route, whose callback is on_evb.
		routes.add(new Route("POST /*/evb").callback(this::on_evb));
	}

	@Override
	protected Managed_ui_document ui_document(final String id)
	{
		return ui_document(id, "dialog_web");
	}

	/**
	 * Creates a fresh contract, requests an eVB for it, copies the contract's EVBNummer text into
	 * the model document's evb answer, and redirects to the edit URL; a Managed_exception is
	 * rethrown unchecked.
	 */
	private Object on_evb(final Web_request request, final Web_response response)
	{
		// Stored before anything else so that new_contract and the redirect helpers see this
		// request.
		this.request = request;
		this.response = response;
		try
		{
			final Contract contract = this.new_contract();
			this.request_evb(contract);
			final String evb = contract.xpath_text("/*/EVBNummer");
			this.model_document().set_value("/*/Questions-Order/*[@key='evb'][1]/Answer", evb);
			return this.redirect_to_edit_url(null, url_fragment());
		} catch (final Managed_exception e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	protected String redirect_path_for_new(final Managed_ui_document ui_document)
	{
		// A new document redirects to the edit path with an empty id and the fragment of its UI
		// document.
		return edit_path("", url_fragment(ui_document));
	}

	@Override
	protected Object on_print(final String id)
	{
		return super.on_print(id);
	}

	/**
	 * Builds a contract from a fixed configuration, registers it in documents under its id and
	 * fills its start values from the insurance type and the current request's query parameters.
	 */
	public T create_contract(final Insurance_type insurance_type)
	{
		try
		{
			final Managed_configuration managed_configuration = Managed_configuration
					.config_by_path("evvemex/ima/contract/web/1/config.xml");

			// The id is the current time in milliseconds, or one more than the previous id when
			// that is not earlier. For example, 1700000000000 becomes
			// /db/ima/Contract/1700000000000.xml.
			final long no = next_document_time();
			final Optional<String> product = request().query_param("product");
			final Managed_document_id document_id = create_document_id(String.valueOf(no));
			final XmlDocument input_dom = get_input_dom(request);
			// The cast assumes the configuration creates a Contract; the RICH state, tariffs and
			// assign come before any value is set.
			final Contract contract = (Contract) managed_configuration.create(document_id);
			contract.turn_into(Managed_document.StateType.RICH);
			setTariffs((T) contract);
			contract.assign();
			this.documents.put(contract.id(), contract);
			// New contracts start as type order with Database false and Status antrag;
			// on_request_prices later compares Class with /db/ima/Class/EVB.xml.
			contract.set_value("/*/@type", "order");
			contract.set_value("/*/Database", "false");
			contract.set_value("/*/Status", "antrag");
			contract.set_value("/*/Class", insurance_type.id().absolute_id());
			product.ifPresent(value -> contract.set_value("/*/Produkt", value));
			// The preselected asset group is kept as a document parameter, not in the XML.
			request().query_param("preselected_assetgroup")
					.ifPresent(value -> contract.putParameter("preselected_assetgroup", value));

			// When the request carries an input DOM, its root element is handed to the contract as
			// the last step, after the start values.
			if (input_dom != null)
			{
				contract.xml_root_element(input_dom.getRootElement());
			}
			return (T) contract;
		} catch (final Managed_exception e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	protected boolean submit_values_for_form_element(Managed_ui_document ui_document)
	{
		Optional<String> product = request().query_param("product");
		product.ifPresent(value -> ui_document.set_model_value("/*/Produkt", value));
		boolean ret = super.submit_values_for_form_element(ui_document);
		return product.isPresent() || ret;
	}

	@Override
	protected Managed_stylesheet render_stylesheet()
	{
		return new Managed_stylesheet("evvemex/ima/share/comparison/xsl/comparison.xsl");
	}

	@Override
	protected String base_name()
	{
		return "contract";
	}

	@Override
	public T create_document(final Web_request request, final Insurance_type insurance_type)
	{
		// The request argument is not used; create_contract reads the stored request instead.
		return create_contract(insurance_type);
	}

	@Override
	protected Managed_document_id create_document_id(final String id)
	{
		try
		{
			// For example, id "42" becomes /db/ima/Contract/42.xml; an Invalid_document_id_error
			// is rethrown unchecked.
			final String file_path = String.format("/db/ima/Contract/%s.xml", id);
			return new Managed_document_id(file_path);
		} catch (final Invalid_document_id_error e)
		{
			throw new RuntimeException(e);
		}
	}

	private Messaging_handler_base ws()
	{
		// The handler bean is looked up by name on every call.
		return (Messaging_handler_base) Application.getInstance().getBean("calculationMessageHandler");
	}

	protected void request_evb(Contract contract)
	{
		final Managed_stylesheet evb_stylesheet = contract.configuration().getTemplate("evb_request");
		try
		{
			final XmlDocument client_document = contract.transform(evb_stylesheet);
			// The client attributes name the vendor as "IMA-" plus the vendor string, and give the
			// application version.
			String name = "IMA-".concat(Application.getInstance().getVendor());
			String program_version = Application.app_advisor().getVersion().version_string();
			client_document.getRootElement().attr_val("client", name);
			client_document.getRootElement().attr_val("client-version", program_version);
			String message = new IMA_message(client_document).toXml();

			final XmlDocument server_dom = Xml.load(ws().message(message), Xml.DocumentType.TINY_TREE);
			final String evb_number = server_dom.xpath_text("/*/evb");
			final String valid_to = server_dom.xpath_text("/*/valid_to");
			// emptyToNull turns an empty hint or errors text into an absent Optional.
			Optional<String> onRequest = Optional.ofNullable(Strings.emptyToNull(server_dom.xpath_text("/*/hint")));
			Optional<String> ostrError = Optional.ofNullable(Strings.emptyToNull(server_dom.xpath_text("/*/errors")));
			XML_element ref = contract.xpath_elem("/*/Temp/Rating/Product/Result");
			Optional<XML_element> uninsurable = Optional.ofNullable(ref.xpath_elem("Uninsurable"));
			Optional<XML_element> onreq = Optional.ofNullable(ref.xpath_elem("OnRequest"));
			// Without errors, any earlier Uninsurable and OnRequest results are removed; with
			// errors, the error text is stored as Uninsurable.
			if (!ostrError.isPresent())
			{
				uninsurable.ifPresent(XML_element::remove);
				onreq.ifPresent(XML_element::remove);
			}
			else
			{
				contract.set_value("/*/Temp/Rating/Product/Result/Uninsurable", ostrError.get());
			}

			// The contract is completed only when the reply has both an evb and a valid_to; if
			// either is empty, the contract stays unsealed and is not sent.
			if (evb_number.length() > 0 && valid_to.length() > 0)
			{
				// valid_from is today's date in the server's default time zone, formatted like
				// 2024-01-31.
				String valid_from = (new SimpleDateFormat("yyyy-MM-dd")).format(new Date());
				contract.set_value("/*/Temp/Rating/Product/Result/evb", evb_number);
				contract.set_value("/*/Temp/Rating/Product/Result/valid_from", valid_from);
				contract.set_value("/*/Temp/Rating/Product/Result/valid_to", valid_to);
				onRequest.ifPresent(val -> contract.set_value("/*/Temp/Rating/Product/Result/OnRequest", val));
				// The contract is transformed before sealing, and sealed before it goes to the
				// inbox.
				contract.transform(true);
				contract.do_seal();
				send_to_inbox(contract);
			}
		} catch (final IOException e)
		{
			Assert.debug(e);
		}
	}

	/**
	 * An incomplete contract returns to editing with complete=false. A closed one is unsealed and
	 * marked changed. Otherwise the contract is sealed and sent. A forwarding URL is answered with
	 * a script redirect page; without one the contract is unsealed again and an alert is set.
	 * Exceptions are logged and rethrown.
	 */
	@Override
	protected Object on_next(Web_request request)
	{
		try
		{
			Contract contract = (Contract) ui_document().model_document();
			if (!contract.complete())
			{
				// The redirect carries complete=false so the edit page knows why it was shown.
				return this.redirect_to_edit_url(null, url_fragment()).with_params(request(), "complete", "false");
			}
			if (contract.is_closed())
			{
				contract.do_unseal();
				contract.setChanged(true);
				return this.redirect_to_edit_url(null, url_fragment());
			}

			contract.do_seal();
			// A null forwarding URL becomes empty and takes the failure branch below.
			String forwardingUrl = fusion.lang.Strings.nullToEmpty(send_to_inbox(contract));
			if (!forwardingUrl.isEmpty())
			{
				// Writes a minimal HTML page whose script moves the browser to the forwarding URL;
				// null is returned because the response is already written.
				response().content_type_string("text/html; charset=utf-8");
				response().encoding("utf-8");
				response().writer().write("<!doctype html><html>");
				response().writer().write("<script id='redirect'>");
				response().writer().write(String.format("window.location.href = '%s'", forwardingUrl));
				response().writer().write("</script>");
				response().writer().flush();
				return null;
			}
			// The contract is unsealed again so it can be edited, and the alert is left on the UI
			// document for the next render.
			contract.do_unseal();
			ui_document().putParameter("alert", "Weiterleitung fehlgeschlagen");
			return this.redirect_to_edit_url(null, url_fragment());
		} catch (Exception e)
		{
			Assert.debug(e);
			throw new RuntimeException(e);
		}
	}

	@Override
	protected Object on_request_prices(Web_request request, Web_response response)
	{
		this.request = request;
		this.response = response;
		Web_ui_document_base ui_document = (Web_ui_document_base) ui_document(id(request));
		// Anything other than a comparison document of class /db/ima/Class/EVB.xml falls back to
		// the inherited price request.
		if (!(ui_document instanceof Comparison_ui_document)
				|| (!"/db/ima/Class/EVB.xml".equals(((Contract) ui_document.model_document()).xpath_text("/*/Class"))))
		{
			super.on_request_prices(request, response);
			return null;
		}
		// A mutable copy of the XSL parameters is passed on to the render.
		Map<String, Object> parameters = new HashMap<>(xsl_params(ui_document));

		// A closed contract keeps its earlier eVB result and is only rendered again.
		if (!((Contract) ui_document.model_document()).is_closed())
		{
			request_evb((Contract) ui_document.model_document());
		}
		respond_to_request_prices(0, parameters);
		return null;
	}

	@Override
	protected void submit_values(Managed_ui_document ui_document)
	{
		// With action=request_evb, the submit only requests an eVB for the document of the current
		// request id and skips the normal value submission.
		if (request().query_param("action").orElse("").equals("request_evb"))
		{
			request_evb((Contract) ((Web_ui_document_base) ui_document(id(request))).model_document());
			return;
		}
		super.submit_values(ui_document);
	}

	@Override
	protected Object on_index(Web_request request, Web_response response)
	{
		this.request = request;
		this.response = response;
		return on_index();
	}

	@Override
	protected Object on_index()
	{
		// Route parameter 0 chooses the page: "xml" uses index_xml.xsl, "clear" clears the token
		// query parameter if one is present and writes nothing, and any other or missing value
		// uses index.xsl.
		final String action = fusion.lang.Strings.nullToEmpty(request().route_param(0));
		try
		{
			Managed_stylesheet stylesheet;
			switch (action)
			{
			case "xml":
				stylesheet = new Managed_stylesheet("evvemex/ima/share/contract/xsl/index_xml.xsl");
				break;

			case "clear":
				request().query_param("token").ifPresent(token -> clear_token(token));
				return null;

			default:
				stylesheet = new Managed_stylesheet("evvemex/ima/share/contract/xsl/index.xsl");
				break;
			}
			final XSL_transformer transformer = XSL_transformer.create(stylesheet);
			// The stylesheet runs over an empty html document, with the resolver built around it,
			// and streams its output to the response writer.
			final XmlDocument html_document = Xml.createDocument("<html/>");
			assert transformer != null;
			transformer.setURIResolver(Managed_xsl_uri_resolver.createDefaultResolver(html_document));
			transformer.transform(html_document.getRootElement(), new StreamResult(response().writer()));
		} catch (IOException | XSLException e)
		{
			throw new RuntimeException(e);
		}
		return null;
	}

}
