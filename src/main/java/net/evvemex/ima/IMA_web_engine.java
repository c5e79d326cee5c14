/*
 * Wires the application's HTTP layer onto a wrapped engine. The constructor binds controller
 * classes to path prefixes and method references to routes, then collects the lookup directories
 * and starts the engine. When the wrapped engine is a Web_engine_jetty, preloading the profession
 * and insurer models, setting the directories and running all happen as one task on the advisor's
 * executor; any other engine gets the directories and is run inside the constructor, without
 * preloading. The XSL callbacks write their transformed output straight to the response writer and
 * return null, while on_info and on_editor return the body as a string. address, web_request_for,
 * on_request and name forward to the wrapped engine.
 */
package net.evvemex.ima;

import fad.app.impl.Application;
import fad.app.impl.Application_version;
import fad.swingXt.binding.data.Array_table_data_model;
import fad.swingXt.binding.data.Data_model;
import fad.swingXt.binding.data.Data_model_base;
import fad.swingXt.binding.data.Filter_data_model;
import fad.swingXt.binding.data.Meta_data;
import fad.util.Assert;
import fad.util.SystemUtil;
import fad.web_engine.Mime_type;
import fad.web_engine.Web_engine_base;
import fad.web_engine.jetty.Web_engine_jetty;
import fad.xml.dom.XSLException;
import fad.xml.dom.XSL_transformer;

import fusion.lang.Strings;

import ima.controller.Contract_controller;
import ima.controller.Testcase_controller;
import ima.controller.Testresult_controller;
import ima.fixtures.model.previous_insurer.IMA_insurer_model;
import ima.fixtures.model.profession.Professions_model;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;

import javax.xml.transform.stream.StreamResult;

import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.Managed_stylesheet;
import managed_data.Managed_xsl_uri_resolver;

import wt_kit.Web_engine;
import wt_kit.Web_request;
import wt_kit.Web_response;

import ixrerix.XML_writer;
import ixrerix.Xml;
import ixrerix.XmlDocument;

public class IMA_web_engine implements wt_kit.Web_engine
{
  // ====================================================
  // Instance variable
  // ----------------------------------------------------
  private final Web_engine_base web_engine;
  /**
   * Supplies the executor that runs the Jetty startup task, the configuration that resolves
   * relative lookup paths, and the managed context.
   */
  private final IMA_app_advisor app_advisor;
  /**
   * Filled only by preload_data, under the keys "profession" and "kfz-insurer"; with a non-Jetty
   * engine it stays empty.
   */
  private final Map<String, Data_model_base> data_models;
  // ====================================================

  @SuppressWarnings("hiding")
  public IMA_web_engine(final IMA_app_advisor app_advisor)
  {
    // The default engine is Jetty, so this constructor returns before the server is running.
    this(app_advisor, new Web_engine_jetty());
  }

  @SuppressWarnings("hiding")
  public IMA_web_engine(final IMA_app_advisor app_advisor, final Web_engine_base web_engine)
  {
    this.app_advisor = app_advisor;
    // The map has to exist before the startup task submitted below calls preload_data on the
    // executor thread.
    data_models = new HashMap<String, Data_model_base>();
    this.web_engine = web_engine;

    // All prefixes are registered before run() is called, so every mapping is in place once the
    // engine starts serving.
    web_engine.controller("/", IMA_static_file_controller.class);
    web_engine.controller("/comparison", Comparison_controller.class);
    web_engine.controller("/contract", Contract_controller.class);
    web_engine.controller("/person", Person_web_controller.class);
    web_engine.controller("/note", Note_web_controller.class);
    web_engine.controller("/config", Config_web_controller.class);
    web_engine.controller("/template", Mail_template_controller.class);
    web_engine.controller("/calculator", Calculator_controller.class);
    web_engine.controller("/transfer", Contract_transfer_controller.class);
    web_engine.controller("/merge_web", Merge_controller.class);
    web_engine.controller("/note/investment/tl200", TL200_controller.class);
    web_engine.controller("/dashboard", Dashboard_web_controller.class);
    web_engine.controller("/document", Document_web_controller.class);
    web_engine.controller("/testcase", Testcase_controller.class);
    web_engine.controller("/testresult", Testresult_controller.class);
    web_engine.controller("/geoscorings", Geoscoring_controller.class);
    web_engine.controller("/dogs", Dog_breed_controller.class);
    web_engine.controller("/economic_sectors", Economic_sectors_controller.class);
    web_engine.controller("/professions", Profession_controller.class);
    web_engine.controller("/addresses", Address_controller.class);

	// Only the editor route carries an HTTP method in its pattern; the other routes are given as
	// bare paths.
	web_engine.route_for("/insurer").callback(this::on_insurer);
	web_engine.route_for("/jobs").callback(this::on_jobs);
	web_engine.route_for("/info").callback(this::on_info);
	web_engine.route_for("/defs").callback(this::on_defs);
	web_engine.route_for("/questions").callback(this::on_questions);	
	web_engine.route_for("POST /editor").callback(this::on_editor);

    if (web_engine instanceof Web_engine_jetty)
    {
      // The task calls preload_data before run(), so both models are fully loaded before the
      // server starts; the constructor itself does not wait for any of this.
      app_advisor.executor_service().submit(() ->
      {
        preload_data();
        web_engine.lookup_directories(lookup_directories());
        web_engine.run();
      });
    }
    else
    {
      // Here directory lookup and startup run synchronously on the caller's thread.
      web_engine.lookup_directories(lookup_directories());
      web_engine.run();
    }
  }

	@SuppressWarnings("unused")
	private Object on_insurer(Web_request web_request, Web_response response) {
		try {
			final var stylesheet = new Managed_stylesheet("evvemex/web/config/insurer.xsl");
			final var transformer = XSL_transformer.create(stylesheet);
			// the page lists an insurers model (the supplier fixtures' names) loaded for this request
			final var insurers = new IMA_insurer_model();
			// Turning asynchronous loading off lets start_loading fill the model before to_xml
			// reads it on the next line.
			insurers.current_loader().setAsynchronLoadingEnabled(false);
			insurers.current_loader().start_loading(insurers);
			final var document = Xml.createDocument(insurers.to_xml());
			// The resolver is created from the source document and is handed to the transformer
			// for resolving URIs the stylesheet references.
			transformer.setURIResolver(Managed_xsl_uri_resolver.createDefaultResolver(document));
			// The transformed output goes straight into the response writer, which is why the
			// method returns null instead of a body.
			transformer.transform(document.getRootElement(), new StreamResult(response.writer()));
		} catch (IOException | XSLException e) {
			// IOException and XSLException are rethrown unchecked, so the engine's own error
			// handling deals with them.
			throw new RuntimeException(e);
		}
		return null;
	}
	
	@SuppressWarnings("unused")
	private Object on_jobs(Web_request web_request, Web_response response) {
		try {
			final var class_id_p = web_request.query_param("class_id");
			// Without a class_id query parameter nothing is transformed, and the response gets no
			// body.
			if (!class_id_p.isPresent()) { return null; }
			
			final var stylesheet = new Managed_stylesheet("evvemex/web/config/jobs_by_class.xsl");
			final var transformer = XSL_transformer.create(stylesheet);
			final var params = new HashMap<String, String>();
			params.put("class_id", class_id_p.get());
			transformer.setParameters(params);
			// The input is an empty html root, so the page content comes from the stylesheet and
			// the class_id parameter, not from the source document.
			final var document = Xml.createDocument("<html/>");	
			transformer.setURIResolver(Managed_xsl_uri_resolver.createDefaultResolver(document));
			transformer.transform(document.getRootElement(), new StreamResult(response.writer()));						
		} catch (IOException | XSLException e) {
			throw new RuntimeException(e);
		}
		return null;
	}
	
	@SuppressWarnings("unused")
	private Object on_defs(Web_request web_request, Web_response response) {
		try {
			final var stylesheet = new Managed_stylesheet("evvemex/web/config/index.xsl");
			final var transformer = XSL_transformer.create(stylesheet);
			final var document = Xml.createDocument("<html/>");
			transformer.setURIResolver(Managed_xsl_uri_resolver.createDefaultResolver(document));
			transformer.transform(document.getRootElement(), new StreamResult(response.writer()));
		} catch (IOException | XSLException e) {
			throw new RuntimeException(e);
		}
		return null;
	}

	@SuppressWarnings("unused")
	private Object on_questions(Web_request web_request, Web_response response) {
		try {
			final var class_id_p = web_request.query_param("class_id");
			
			final var stylesheet = new Managed_stylesheet("evvemex/web/config/questions.xsl");
			final var transformer = XSL_transformer.create(stylesheet);
			final var params = new HashMap<String, String>();
			// Unlike on_jobs, a missing class_id does not stop the request; the stylesheet is run
			// with an empty parameter map.
			if (class_id_p.isPresent()) {
				params.put("class_id", class_id_p.get());
			}
			transformer.setParameters(params);
			final var document = Xml.createDocument("<html/>");
			transformer.setURIResolver(Managed_xsl_uri_resolver.createDefaultResolver(document));
			transformer.transform(document.getRootElement(), new StreamResult(response.writer()));
		} catch (IOException | XSLException e) {
			throw new RuntimeException(e);
		}
		return null;
	}

	@SuppressWarnings("unused")
	private Object on_editor(Web_request web_request, Web_response web_response) {
		// Without document_id no document is loaded or changed, yet the request still ends with
		// status 200 and an empty body.
		final var document_id = web_request.query_param("document_id").orElse(null);
		final var xpath = web_request.query_param("xpath").orElse("");
		// The value to store is read from the "body" query parameter, not from the request body.
		final var value = web_request.query_param("body").orElse("");
		if (document_id != null) {
			try {
				final var document = Managed_document.load(document_id);
				// Writes value at the given xpath of the loaded document; an absent xpath arrives
				// here as an empty string.
				IMA_CRUD_controller_base.submit_value_for_form_element(xpath, "", Optional.of("html"), document, value);
			} catch (Managed_exception e) {
				Assert.debug(e);
				// A Managed_exception from loading or writing is only logged, and the caller sees
				// status 500 with an empty body.
				web_response.status_code(500);
				return "";
			}
		}
		web_response.status_code(200);
		return "";
	}
 	
	private Object on_info(Web_request web_request, Web_response web_response) {
		web_response.status_code(200);
		final Application_version version_info = Application.app_advisor().getVersion();
		var current_document_count = IMA_CRUD_controller_base.documents.size();
		
		var sysinfo = new Simple_sysinfo();
		
		var sb = new StringBuffer();
		
		sb.append("IMA").append(String.format("%n"));
		// Each row is a 20-wide blank indent, a 35-wide label, "=" and a 25-wide value, so labels
		// and values line up in the pre block; for example "Version" is padded to 35 characters.
		sb.append(String.format("%-20s %-35s %-1s %-25s %n", "", "Version", "=", version_info.version_string()));
		sb.append(String.format("%-20s %-35s %-1s %-25s %n", "", "Document Count","=",String.valueOf(IMA_CRUD_controller_base.documents.size())));
				
		// The ima.web.mx system property is shown exactly as given, or as "Undefined" when it is
		// not set.
		String max_mx = System.getProperty("ima.web.mx");
		sb.append(String.format("%-20s %-35s %-1s %-25s %n", "", "Upper Document Limit","=",max_mx!=null?max_mx:"Undefined"));
		sb.append(String.format("%-20s %-35s %-1s %-25s %n", "", "Highest Document Count","=",String.valueOf(IMA_CRUD_controller_base.documents_max)));
		sb.append(String.format("%-20s %-35s %-1s %-25s %n", "", "Frequency of Reaching Upper Limit","=",String.valueOf(IMA_CRUD_controller_base.freq_document_max_reached)));
		String info_last_time = "Last time upper limit reached";
		// time_document_max_reached is treated as epoch milliseconds; a value of zero or less
		// prints "never". A positive value is formatted as yyyy-MM-dd HH:mm:ss in the JVM's
		// default time zone.
		if (IMA_CRUD_controller_base.time_document_max_reached>0) {
			sb.append(String.format("%-20s %-35s %-1s %-25s %n","",info_last_time,"=", (new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new java.util.Date(IMA_CRUD_controller_base.time_document_max_reached))));
		} else {
			sb.append(String.format("%-20s %-35s %-1s %-25s %n","",info_last_time,"=", "never"));
		}

		sb.append(String.format("%n"));
		// The counter report and the Simple_sysinfo output are placed in two separate pre blocks
		// inside one html element.
		return String.format("<html><pre>%s</pre><pre>%s</pre></html>", sb,sysinfo.generate_info());
	}

  protected Web_engine web_engine()
  {
    return web_engine;
  }

  private void preload_data()
  {
    data_models.put("profession", new Professions_model());
    data_models.put("kfz-insurer", new IMA_insurer_model());
    // The models are loaded one after another on the calling thread, which in the Jetty case is
    // the executor task.
    for (Entry<String, Data_model_base> entry : data_models.entrySet())
    {
      entry.getValue().current_loader().setAsynchronLoadingEnabled(false);
      entry.getValue().current_loader().start_loading(entry.getValue());
    }
  }

  protected Object foo(final Web_request web_request, final Web_response web_response)
  {
    return "<h2>foo</h2>";
  }

  @Override
  public Optional<URI> address()
  {
    return web_engine().address();
  }

  @Override
  public Web_request web_request_for(final URI url, final String method)
  {
    return web_engine().web_request_for(url, method);
  }

  @Override
  public void on_request(final Web_request web_request, final Web_response web_response)
  {
    web_engine.on_request(web_request, web_response);
  }

  @SuppressWarnings("unused")
  private Object create_response(final Web_response web_response, final Data_model_base data_model,
      final String extension)
  {
    // The extension picks both the content type and the serializer: "xml" gives XML, "js" or
    // "json" gives JSON, and anything else, including an empty string, gives HTML. A null
    // extension makes the switch throw NullPointerException.
    switch (extension)
    {
      case "xml":
      {
        web_response.content_type_string(Mime_type.mime_type_from_path("xml"));
        return to_xml(data_model);
      }
      case "js":
      case "json":
      {
        web_response.content_type_string(Mime_type.mime_type_from_path("json"));
        return to_json(data_model);
      }
      default:
      {
        web_response.content_type_string(Mime_type.mime_type_from_path("html"));
        return to_html(data_model);
      }
    }
  }

  private String to_json(final Data_model_base model)
  {
    if (model instanceof Data_model_base)
    {
      return model.to_json();
    }
    else if (model instanceof Filter_data_model)
    {
      if (((Filter_data_model) model).backing_model() instanceof Array_table_data_model)
      {
        return ((Array_table_data_model) ((Filter_data_model) model).backing_model()).to_json((Filter_data_model) model);
      }
    }
    return model.to_json();
  }

  private String to_xml(final Data_model_base model)
  {
    if (model instanceof Data_model_base)
    {
      return model.to_xml();
    }
    else if (model instanceof Filter_data_model)
    {
      if (((Filter_data_model) model).backing_model() instanceof Array_table_data_model)
      {
        return ((Array_table_data_model) ((Filter_data_model) model).backing_model()).to_xml((Filter_data_model) model);
      }
    }
    return model.to_xml();
  }

  /**
   * <pre>
   * <ul id="gridID">
   *   <li id="recordID">
   *     <dl>
   *       <dt>AttrName</dt>
   *       <dd>AttrValue</dd>
   *     </dl>
   *   </li>
   * </ul>
   * <pre>
   */
  private String to_html(final Data_model model)
  {
    // Writes one li per record in index order, and inside it one dt/dd pair per meta-data entry in
    // list order.
    StringWriter writer = new StringWriter();
    XML_writer out = new XML_writer(writer);
    try
    {
      out.writeStartDocument(true);
      out.writeStartElement("html");

      out.writeStartElement("ul");
      // The ul id is the model id, and each li id is the string form of its record's id.
      out.writeAttributeString("id", model.getId());
      for (int row = 0, count = model.getRecordCount(); row < count; row++)
      {
        Data_model.Record record = model.getRecord(row);
        out.writeStartElement("li");
        out.writeAttributeString("id", record.getId().toString());
        out.writeStartElement("dl");
        for (Meta_data meta_data : model.getMetaDataList())
        {
          String attr = meta_data.getName();
          Object value = record.getValue(meta_data);

          out.writeElementString("dt", attr);
          // Null field values become empty dd elements rather than the text "null".
          out.writeElementString("dd", Strings.nullToEmpty(value));
        }
        out.writeEndElement(); // dl
        out.writeEndElement(); // li
      }
      out.writeEndElement(); // ul
      out.writeEndElement(); // html
      // Flushing pushes any buffered output into the StringWriter before its contents are read.
      out.flush();

      return writer.toString();
    }
    catch (IOException ex)
    {
      throw new RuntimeException(ex);
    }
  }

  @Override
  public String name()
  {
    return web_engine.name();
  }

  private void add_relative_lookup_path(String path, Collection<Path> folders)
  {
    // The relative path is resolved through the application configuration, and the folder is added
    // only if it is an existing directory.
    String absolute = app_advisor.getConfiguration().absolute(path);
    File folder = new File(absolute);
    if (folder.exists() && folder.isDirectory())
    {
      add_if_exists(folder.toPath(), folders);
    }
  }

  private Collection<Path> add_if_exists(Path folder, Collection<Path> folders)
  {
    // Null and nonexistent paths are ignored; the collection is returned so calls can be chained.
    if (folder != null && Files.exists(folder))
    {
      folders.add(folder);
    }
    return folders;
  }

  private Collection<Path> lookup_directories()
  {
    // A HashSet drops duplicate paths, but it also means the directories come back in no fixed
    // order.
    Collection<Path> folders = new HashSet<Path>();
    Collection<String> relative_paths = new HashSet<String>();
    relative_paths.add("evvemex/ima");
    relative_paths.add("evvemex/ima/share");
    relative_paths.add("evvemex/ima/template/defaults/1.1");
    try
    {
      /*
       * Add the root and the relative folders inside the IMA jar.
       */
      File f = new File("lib/ima.jar").getCanonicalFile();
      // The jar path is resolved against the working directory; when the jar is missing, none of
      // its folders are added.
      if (f.exists())
      {
        // Opens the jar as a zip file system, so paths inside it can be checked and added like
        // ordinary folders.
        FileSystem zipfs = FileSystems.newFileSystem(f.toPath(), (ClassLoader) null);
        // Adds the jar root first, then each relative path under each of the jar's root
        // directories, provided it exists inside the archive.
        add_if_exists(fusion.lang.Assert.checkNotNull(zipfs.getPath("/")), folders);

        for (String relative_path : relative_paths)
        {
          for (Path root : zipfs.getRootDirectories())
          {
            add_if_exists(root.resolve(relative_path), folders);
          }
        }
      }
    }
    catch (Throwable ex)
    {
      // Any failure while reading the jar aborts startup with a RuntimeException. In the Jetty
      // case this happens inside the executor task rather than in the constructor.
      throw new RuntimeException(ex);
    }
    // The engine's document root is added whether or not the jar exists.
    folders.add(web_engine.document_root());
    // In IDE mode, sibling folders relative to the working directory and the
    // configuration-resolved relative paths are also searched.
    if (SystemUtil.IDE_MODE)
    {
      /*
       * Scan local folders.
       */
      add_if_exists(new File("../webui/release/0.0.0").toPath(), folders);
      add_if_exists(new File("../").toPath(), folders);
      add_if_exists(new File("../ima/config").toPath(), folders);
      add_if_exists(new File("../thirdParty/modules/scroll_kit/modules").toPath(), folders);
      for (String relative_path : relative_paths)
      {
        add_relative_lookup_path(relative_path, folders);
      }
    }
    return folders;
  }

  public IMA_app_advisor app_advisor()
  {
    return app_advisor;
  }

  public Managed_context managed_context()
  {
    return app_advisor.managed_context();
  }
}
