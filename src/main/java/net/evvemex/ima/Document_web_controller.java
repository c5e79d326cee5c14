/*
 * Serves document images at "/image/<id>" and "/image/<id>/<path>". It first prints the document
 * revision with IMA_printing and streams the result file, with a content type from its extension.
 * If printing throws, it looks up the second route segment as a resource under the share folder.
 * Any failure there gives a null result.
 */
package net.evvemex.ima;

import fad.lang.Resources;
import fad.util.io.Files;
import fad.web_engine.Mime_type;
import fad.web_engine.Route;
import fad.web_engine.Route_base;
import fad.web_engine.Web_engine_base;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import managed_data.Managed_document;

import net.evvemex.ima.gui.action.IMA_printing;

import wt_kit.Web_request;
import wt_kit.Web_response;

public class Document_web_controller extends Managed_web_controller {

	public Document_web_controller(Web_engine_base web_engine) {
		super(web_engine);
	}

	@Override
	protected Collection<Route_base> child_routes() {
		List<Route_base> routes = new ArrayList<>();
		// The two-segment route is added before the one-segment route, and both use on_image.
		routes.add(new Route("GET|POST /image/*/*")
				.callback(this::on_image));
		
		routes.add(new Route("GET|POST /image/*")
				.callback(this::on_image));
		return routes;
	}

	@Override
	protected String entity_name() {
		return "Document";
	}

	private Object on_image(Web_request request, Web_response response) {
		this.request = request;
		this.response = response;
		final String id = request.route_param(0);
		String file_path_info = null;
		   if (request.route_params().size() > 1) {
			   file_path_info = this.request.route_param(1);
		   }
		   final Managed_document document = null;
	       try {
	    	   // Each "=" in the id becomes "/"; id "a=b" gives "revision:document=a/b:version=1".
	    	   String revision_spec = "revision:document=" + id.replace("=", "/") + ":version=1";
			   IMA_printing printing = new IMA_printing(revision_spec, null, document);
			   try {
				   File result_file = printing.print();
				   // The content type is set only when the extension maps to a known type, and the
				   // status is 200 either way.
				   Optional<String> mime_type = Mime_type.mime_type_for_file_extension(Files.getExtension(result_file));
				   if (mime_type.isPresent()) {
					   response.content_type_string(mime_type.get());
				   }
				   response.status_code(200);
				   
				   // The open file stream is the result; the engine writes it to the response.
				   return new FileInputStream(result_file);
			   } catch (Exception exception) {
				   // printing failed, fall back to the bundled resources
			   }
		} catch (Exception e1) {
			// fall back to the bundled resources
		}
	       try {
			   // try to load from resources
			final String relative_path = file_path_info.replace("=", "/");
			// "img=..=x" becomes "img/../x", which has a ".." segment, so null is returned and no
			// resource is opened.
			if (!is_within_share_folder(relative_path)) {
				return null;
			}
			final String res_path = "evvemex/ima/share/" + relative_path;
			Optional<String> mime_type = Mime_type.mime_type_for_file_extension(Files.getExtension(new File(res_path)));
			   if (mime_type.isPresent()) {
				   response.content_type_string(mime_type.get());
			  }
			   response.status_code(200);
				// The resource is loaded relative to Dashboard_web_controller's class.
				return Resources.getResourceAsStream(Dashboard_web_controller.class, res_path);
			} catch (Exception e) {
				// resource not available
		}
		
		return null;
	}

	private static boolean is_within_share_folder(String relative_path) {
		// The path is split on both "/" and "\", and only a segment equal to ".." fails the check.
		for (String segment : relative_path.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				return false;
			}
		}
		return true;
	}

}
