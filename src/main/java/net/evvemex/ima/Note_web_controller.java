/*
 * REST controller for the Note entity that adds one route serving images from the classpath. GET
 * or POST /image/{path} turns the route parameter into a resource path and rejects any path that
 * could leave the resource folder. It then sets the content type from the file extension and
 * returns the resource stream as the response body.
 */
package net.evvemex.ima;

import fad.lang.Resources;
import fad.util.io.Files;
import fad.web_engine.Mime_type;
import fad.web_engine.Route;
import fad.web_engine.Route_base;
import fad.web_engine.Web_engine_base;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import wt_kit.Web_request;
import wt_kit.Web_response;

/**
 * Provide a REST-Api for notes
 *
 */
public class Note_web_controller extends Managed_web_controller {

	public Note_web_controller(Web_engine_base webEngine) {
		super(webEngine);
	}

	@Override
	protected String entity_name() {
		return "Note";
	}

	@Override
	protected Collection<Route_base> child_routes() {
		List<Route_base> routes = new ArrayList<>();
		routes.add(new Route("GET|POST /image/*").callback(this::on_image));
		return routes;
	}

	private Object on_image(Web_request request, Web_response response) {
		this.request = request;
		this.response = response;
		Object result = null;
		String image_uri = request.route_param(0);
		try {
			// The route parameter carries '*' in place of '/', so "icons*logo.png" becomes
			// "icons/logo.png".
			String resource_path = image_uri.replace("*", "/");
			// A rejected path returns null without setting a status or content type.
			if (!is_within_resource_folder(resource_path))
				return null;
			Optional<String> suffix = Mime_type.mime_type_for_file_extension(Files.getExtension(new File(resource_path)));
			if (suffix.isPresent())
				response.content_type_string(suffix.get());
			response.status_code(200);
			result = Resources.getResourceAsStream(Dashboard_web_controller.class, resource_path);
		} catch (Exception ignored) {
			// no image available, answer with null
		}
		return result;
	}

	/**
	 * Rejects absolute paths and any ".." segment, splitting on both slash kinds: "../x" and
	 * "a\..\b" fail, while "a/b.png" passes.
	 */
	private static boolean is_within_resource_folder(String resource_path) {
		if (resource_path.startsWith("/") || resource_path.startsWith("\\"))
			return false;
		for (String segment : resource_path.split("[/\\\\]")) {
			if (segment.equals(".."))
				return false;
		}
		return true;
	}
}
