/*
 * Serves managed insurance documents over the web: it creates and caches model documents, builds
 * one UI document per template on each model, writes posted form values into the model by their
 * data-path, and renders UI documents as HTML through an XSL stylesheet. It also compiles the
 * page's head scripts with the Closure Compiler into a process-wide cache keyed by an anchor that
 * doubles as the ETag, and streams printouts as file downloads. Route callbacks store the current
 * request and response in inherited fields before any other method runs, and most helpers read
 * them through request() and response(). After each render or update, sync_request_params stores
 * the query parameters on the model, and the next render compares against them to pick merge mode.
 */
package net.evvemex.ima;

import com.google.javascript.jscomp.Result;
import com.google.javascript.jscomp.SourceFile;
import com.google.javascript.jscomp.SourceMap;
import com.google.javascript.jscomp.VariableRenamingPolicy;

import fad.collection.Lists;
import fad.collection.Sets;
import fad.lang.Resources;
import fad.swingXt.Swing_frame;
import fad.swingXt.binding.data.Converters;
import fad.swingXt.calendar.INDatePickerFormatter;
import fad.util.Assert;
import fad.util.StringUtil;
import fad.util.SystemUtil;
import fad.util.collection.Concurrent_expiration_map;
import fad.util.io.Charsets;
import fad.util.io.Files;
import fad.util.io.Streams;
import fad.web_engine.Mime_type;
import fad.web_engine.Route;
import fad.web_engine.Route_base;
import fad.web_engine.Web_engine_base;
import fad.web_engine.controller.CRUD_controller;
import fad.xml.dom.XSL_transformer;

import ima.controller.Insurance_type;
import ima.controller.Web_ui_document_base;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.stream.StreamResult;

import galteza.text.Strings;

import managed_data.Fetch_request_iterator_base;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_fetch_request;
import managed_data.Managed_stylesheet;
import managed_data.Managed_ui_document;
import managed_data.Persistent_store;
import managed_data.print.IDAPrintException;
import managed_data.print.Printing;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;
import org.w3c.dom.Node;

import wt_kit.Web_request;
import wt_kit.Web_response;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.Xml;
import ixrerix.XmlDocument;

public abstract class IMA_CRUD_controller_base<T extends Managed_document> extends CRUD_controller
{

    /**
     * Highest time handed out by next_document_time so far; the atomic update keeps concurrent
     * callers from seeing the same value.
     */
    private static final AtomicLong last_document_time = new AtomicLong();

    /**
     * The current time in milliseconds for a new document's file name, moved past the last one
     * given out in this process so that two creations never get the same name.
     */
    protected static long next_document_time() {
        final long now = System.currentTimeMillis();
        // With previous = 1000 and now = 1000 this yields 1001; with now = 2000 it yields 2000, so
        // values strictly increase within the process.
        return last_document_time.updateAndGet(previous -> Math.max(previous + 1, now));
    }

    /**
     * Largest size of the documents cache seen after any on_new call.
     */
    public static int documents_max = 0;

    /**
     * Counts on_new calls that passed the document limit check, whether or not creation then
     * succeeded.
     */
    public static int on_new_count = 0;

    /**
     * Time in milliseconds at which on_new last left the cache holding exactly the configured
     * maximum of documents.
     */
    public static long time_document_max_reached = 0l;

    /**
     * How many times on_new has left the cache at exactly the configured maximum.
     */
    public static int freq_document_max_reached = 0;

    static Logger log = SystemUtil.logger;

    public IMA_CRUD_controller_base(Web_engine_base web_engine)
    {
        super(web_engine);
    }

    /**
     * Reads route parameter 0 of the current request, which insurance_type_id_abbrev treats as the
     * type id or abbreviation.
     */
    protected String type_id_abbrev(Web_request web_request)
    {
        return insurance_type_id_abbrev(request());
    }

    private String insurance_type_id_abbrev(Web_request web_request)
    {
        return web_request.route_param(0);
    }

    /**
     * Maps lower-cased insurance type ids and lower-cased abbreviations to the document id of the
     * type; it is shared by all controllers and filled lazily by insurance_type_id_map().
     */
    protected static final Map<String, Managed_document_id> insurance_type_id_map
            = new HashMap<>();

    /**
     * Compiled JavaScript shared by every controller in the process; on_script replaces it only
     * after a successful compile and returns it on every non-304 response.
     */
    static String current_script;

    /**
     * Returns the cached map once it holds any entry; while it is empty, each call scans the
     * stores again, so stores holding no Class documents cause a full scan on every call.
     */
    protected static Map<String, Managed_document_id> insurance_type_id_map()
    {

        if(! insurance_type_id_map.isEmpty()) return insurance_type_id_map;

        // the classes of every store that holds them (the fixtures' own stores, then the default store)
        for (Persistent_store store : Managed_context.getDefaultContext().getPersistentStores("Class"))
        try {

            // The iterator yields document ids only, and each type is then loaded in full to read
            // its abbreviation.
            Fetch_request_iterator_base<Managed_document> iterator
                = store.iterator(new Managed_fetch_request.ManagedIdFetchRequest("Class"));

            while(iterator.hasNext())
            {
                Managed_document_id doc_id = iterator.next();

                Insurance_type type = (Insurance_type)Managed_document.load(doc_id);

                // Keys are lower-cased so lookups can be case-insensitive; an abbreviation equal
                // to another type's id overwrites that entry, since both go into the same map.
                String id = doc_id.document_id().toLowerCase();

                Optional abbrev = type.abbrev();

                insurance_type_id_map.put(id, doc_id);

                if(abbrev.isPresent())
                {
                    String s = abbrev.get().toString();

                    insurance_type_id_map.put(s.toLowerCase(), doc_id);
                }

            }

        } catch (Managed_exception e) {

            // A store failure aborts the whole fill, leaving whatever entries were added before it
            // in the map.
            throw new RuntimeException(e);
        }


        return insurance_type_id_map;
    }

    /**
     * Marks the request with action=request, reads the key and value from route parameters 2 and
     * 3, binds the model document to the session, and then handles the call exactly like an edit.
     */
    private Object on_request(Web_request request, Web_response response) {
        this.request = request;
        this.response = response;
        request.put_query_param("action", "request");
        String key = key(request);
        String val = value(request);
        on_request_by_id(request);
        return on_edit(id(request), key, val);
    }

    /**
     * Adds two routes to the inherited ones: a path ending in /request for GET, PATCH, PUT and
     * POST, handled by on_request, and a /print path for GET, handled by on_print.
     */
    @Override
    protected Collection<Route_base> child_routes() {
        List<Route_base> routes = new ArrayList<>(super.child_routes());
        routes.add(new Route("GET|PATCH|PUT|POST /*(/*)(/*)/request").callback(this::on_request));
        routes.add(new Route("GET /*/print(/*)(/*)").callback(this::on_print));
        return routes;
    }

    /**
     * Stores the request and response before delegating, because on_print(String) reads route
     * parameters and writes headers through them.
     */
    private final Object on_print(Web_request request, Web_response response) {
        this.request = request;
        this.response = response;
        return on_print(id(request));
    }

    /**
     * Calls on_script first so that a changed script is compiled and its source map written, then
     * reads the map file named after current_anchor.
     */
    @Override
    protected Object on_script_source_map(String path) {

        on_script(path);

        Google_closure_compiler google_closure_compiler
                = new Google_closure_compiler(String.valueOf(current_anchor));

        File file = google_closure_compiler.source_map_file();

        try {
            return Files.toString(file, Charsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }


    /**
     * Anchor of the script held in current_script; it starts at -1, and on_script recompiles
     * whenever a newly computed anchor differs from it.
     */
    static long current_anchor = - 1;

    private URI url_to_uri(URL url)
    {
        try {

            return url.toURI();

        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Collects every script referenced by a src attribute in the document's html/head, in document
     * order (kept by the LinkedHashMap), which is the order they are handed to the compiler, each
     * paired with its file's last-modified time.
     */
    private LinkedHashMap<SourceFile, Long> primary_script_files(Managed_ui_document managed_ui_document) throws IOException
    {
        LinkedHashMap<SourceFile, Long> lastModifiedMap = new LinkedHashMap<>();

        for (XML_node node : managed_ui_document.xml_root_element().xpath("/html/head/script[@src]")) {

            XML_element scriptElem = (XML_element) node;

            String rel_path = scriptElem.attr_val("src");

            // The src value is resolved by the engine into a real path; the File built from the
            // raw src value is used only to form the source name.
            Path p_url = engine().lookup_path(rel_path);

            // The time stays -1 when the resolved path has no backing file, when the file does not
            // exist, or when toFile throws.
            long lastModifiedTime = - 1;
            File file = new File(rel_path);

            try{
                File f;
                if ((f = p_url.toFile()) != null && f.exists()) {
                    lastModifiedTime = f.lastModified();
                }
            } catch (Throwable ignored){}

            String fileName = file.getName();
            SourceFile sourceFile;
            try (InputStream in = java.nio.file.Files.newInputStream(p_url)) {
                // The source name is "source:", the first component of the src path, a colon and
                // the file name, so "js/app/main.js" becomes "source:js:main.js".
                sourceFile = SourceFile.fromInputStream(
                    "source:" + file.toPath().getName(0).toString() + ":" + fileName,
                    in, Charsets.UTF_8);
            }

            sourceFile.setOriginalPath(p_url.toAbsolutePath().toString());
            lastModifiedMap.put(sourceFile, lastModifiedTime);
        }

        return lastModifiedMap;
    }

    /**
     * The anchor is the application build number when one is set, parsed with Integer.valueOf, so
     * a non-numeric build number throws NumberFormatException.
     */
    private int script_anchor(Managed_ui_document managed_ui_document) throws IOException {
        String version = Strings.nullToEmpty(app_advisor().getVersion().buildno());

        if(!version.isEmpty())
        {
            return Integer.valueOf(version);
        }
        else {

            LinkedHashMap<SourceFile, Long> files
                    = primary_script_files(managed_ui_document);

            // Without a build number, the hashCode of the values view of a freshly built script
            // map is used as the anchor.
            return files.values().hashCode();
        }

    }
    /**
     * The path argument is used as the document id for ui_document. A client whose If-None-Match
     * equals the anchor gets 304 and no body; otherwise the script is recompiled only when the
     * anchor differs from the cached one, and the cached script is returned.
     */
    @Override
    protected Object on_script(String path) {

        try {
            String mimeType = Mime_type.mime_type_for_file_extension("js").get();

            response.header("Content-Type", mimeType);

            Map<String, String> params = new HashMap<>();

            params.put("method", "text");

            List<SourceFile> sourceFiles
                = new ArrayList<>(primary_script_files(ui_document(path)).keySet());

            // The UI document is looked up a second time here, so the script files are read once
            // for the source list and again whenever the anchor falls back to the script map.
            int script_anchor = script_anchor(ui_document(path));

            Google_closure_compiler google_closure_compiler
                = new Google_closure_compiler(String.valueOf(script_anchor));

            String etag = request().header_value("If-None-Match").orElse("");

            if(etag.equals(String.valueOf(script_anchor)))
            {
                response().status_code(304);

                return null;
            }
            else {
                response().header("ETag", String.valueOf(script_anchor));
                response().header("Cache-Control", "must-revalidate");

                // Only a new anchor triggers compilation; a repeat request for the same anchor is
                // answered from current_script without reading the compiler result.
                if(current_anchor != script_anchor)
                {

                    // Variable renaming is turned off and full-detail source maps with embedded
                    // sources are requested; the source map output path is the map file named
                    // after this anchor.
                    google_closure_compiler
                        .options.setVariableRenaming(VariableRenamingPolicy.OFF);

                    google_closure_compiler
                        .options.setSourceMapOutputPath(google_closure_compiler
                            .source_map_file().getAbsolutePath());

                    google_closure_compiler
                        .options.setSourceMapFormat(SourceMap.Format.DEFAULT);

                    google_closure_compiler
                        .options.setSourceMapDetailLevel(SourceMap.DetailLevel.ALL);

                    google_closure_compiler
                        .options.setSourceMapIncludeSourcesContent(true);

                    google_closure_compiler
                        .options.setApplyInputSourceMaps(false);

                    google_closure_compiler
                        .options.setSourceMapDetailLevel(SourceMap.DetailLevel.ALL);

                    // Compiles the collected scripts with an empty externs list using the options
                    // set just above.
                    com.google.javascript.jscomp.Result result = google_closure_compiler
                            .compiler.compile(Collections.EMPTY_LIST,
                                    sourceFiles, google_closure_compiler.options);

                    response().content_type_string("application/javascript");

                    // On failure neither current_script nor current_anchor changes, so the
                    // previously compiled script (or null before any success) is returned and the
                    // next request with this anchor compiles again.
                    if(result.success) {
                        // create server side cache
                        current_script = google_closure_compiler
                            .compiler.toSource();

                        // The anchor is recorded only after the compiled source is cached, so the
                        // two stay paired.
                        current_anchor = script_anchor;

                        StringWriter writer = new StringWriter();

                        // The source map is serialised with the map file's own name and written to
                        // that file, which on_script_source_map later reads back.
                        google_closure_compiler.compiler
                            .getSourceMap().appendTo(writer, google_closure_compiler.source_map_file().getName());

                        writer.close();

                        String sourceMap = writer.toString();

                        Files.writeFile(google_closure_compiler.source_map_file(), sourceMap);

                    }

                    // In IDE mode both source map headers point to index.js.map in the directory
                    // of the requested path.
                    if(SystemUtil.IDE_MODE)
                    {
                        File parentDir = new File(request().path()).getParentFile();
                        String sourceMapPath = new File(parentDir, "index.js.map").getAbsolutePath();
                        response().header("X-SourceMap", sourceMapPath);
                        response().header("SourceMap", sourceMapPath);
                    }


                }

                response().status_code(200);

                return current_script;
            }


        }

        catch (IOException e) {

            throw new RuntimeException(e);
        }


    }


    /**
     * Reads the printing id from route parameter 2 and a download name from route parameter 3; a
     * null printing id matches every printing. Only the first printing the set yields is printed
     * and returned; with no match the method returns null.
     */
    protected Object on_print(String docId) {

        try {

            Managed_document managed_model_document = ui_document(docId).model_document();

            String printing_id = request().route_param(2);

            String facetName = request().route_param(3);

            Set<Printing> printings = managed_model_document.printing_by_filter(p -> {

                return (printing_id == null || printing_id.equals(p.getId()));

            });

            for (Printing printing : printings) {
                File destFile = printing.print();

                File file = destFile;

                // The download is named after the facet when one is given, otherwise after the
                // document description; render_file then appends the file's extension.
                String outputFileName = StringUtil.isEmpty(facetName)
                        ? managed_model_document.description() : facetName;

                return render_file(file, outputFileName);
            }

        } catch (Managed_exception | IOException | IDAPrintException e) {
            throw new RuntimeException(e);
        }

        return null;
    }

    /**
     * Uses the file's own name as the download name.
     */
    protected Object render_file(File file) throws FileNotFoundException {
        return render_file(file, null);
    }

    /**
     * Sets content type, Last-Modified and an RFC 5987 Content-Disposition, then returns an open
     * stream over the file; a missing file yields null and no headers.
     */
    protected Object render_file(File file, String outputFileName) throws FileNotFoundException {

        if(file.exists()) {

            String suffix = Files.getExtension(file);

            Optional<String> contentType = Mime_type.mime_type_for_file_extension(suffix);

            if(contentType.isPresent()) {
                response.header("Content-Type", contentType.get());
            }

            Date lastModifiedDate = new Date(file.lastModified());

            // The file name is the fallback when no name is given.
            String loc = (outputFileName = outputFileName !=null ? outputFileName : file.getName());

            // A name without the file's extension gets it: "Offer 1" with a pdf file becomes
            // "Offer 1.pdf".
            if(suffix != null && ! loc.endsWith(("." + suffix))) {
                loc = loc + "." + suffix;
            }

            try {

                // URLEncoder turns spaces into "+", which is replaced with "%20", so "Offer 1.pdf"
                // becomes "Offer%201.pdf" and the header reads attachment;
                // filename*=UTF-8''Offer%201.pdf.
                loc = URLEncoder.encode(loc, "UTF-8").replaceAll("\\+", "%20");

            } catch (UnsupportedEncodingException e) {
                Assert.debug(e);
            }

            // Exposes these headers so cross-origin scripts can read the file name and date.
            response.header("Access-Control-Expose-Headers",  "Content-Disposition, Last-Modified");

            response.header("Last-Modified", engine().format_date(lastModifiedDate));

            response.header("Content-Disposition", String.format("attachment; filename*=UTF-8''%s", loc));

            return new FileInputStream(file);

        }

        return null;
    }

    /**
     * Asks the model to create the UI document for the template under the given parent, then
     * attaches default parameters: host when the model has that property, the engine name, and the
     * model itself as data.
     */
    protected Managed_ui_document create_ui_document(Managed_document managed_model_document,
                                                     Managed_ui_document managed_parent_ui_document,
                                                     String template_id) {
        try {

            Managed_ui_document managed_ui_document = managed_model_document
                    .create_ui_document(managed_parent_ui_document, template_id);

            Map<String, Object> default_parameters = new HashMap<>();

            Object origin = managed_model_document.getProperty("host");

            if(origin != null) default_parameters.put("host", origin);

            default_parameters.put("web_engine", engine().name());

            default_parameters.put("data", managed_model_document);

            managed_ui_document.put_default_parameters(default_parameters);

            return managed_ui_document;

        } catch (Managed_exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Turns a textual id from the route into the store's document id; model_document uses it as
     * the cache key.
     */
    protected abstract Managed_document_id create_document_id(String id);

    /**
     * An id set by on_new takes precedence over the route, so the rest of that request works on
     * the newly created document; otherwise route parameter 0, and only without route parameters
     * the inherited rule.
     */
    @Override
    protected String id(Web_request web_request) {

        if(id != null) return id.document_id();

        if (web_request.route_params().size() >= 1)
        {
            return web_request.route_param(0);
        }

        return super.id(web_request);
    }

    protected Managed_document model_document() {
        return model_document(id(request()));
    }

    /**
     * Binds the model document for the current id to the session; it throws Not_found_exception
     * when the document cannot be loaded.
     */
    @Override
    protected void on_request_by_id(Web_request web_request) {
        web_request.session(model_document());
    }

    protected Managed_ui_document ui_document() {
        return ui_document(id(request()));
    }

    protected Managed_ui_document ui_document(String id) {
        return ui_document(id, null);
    }

    /**
     * Model documents cached by id; an entry expires 30 minutes after it was last accessed.
     */
    protected static Concurrent_expiration_map<Managed_document_id, Managed_document> documents;

    /**
     * Id of the document created by on_new; once set, id(...) returns it instead of reading the
     * route.
     */
    protected Managed_document_id id;

    static {
        documents = Concurrent_expiration_map.builder()
                .expiration_policy(Concurrent_expiration_map.Expiration_policy.ACCESSED)
                .expiration(30, TimeUnit.MINUTES)
                .build();

        // Expiry also removes the document from the default managed context, so an expired
        // document is reloaded from its store on the next access.
        documents.add_async_expiration_listener((expired_id, expired_document) -> {

            // deregister the expired document from the default context

            Managed_context.getDefaultContext().deregister(expired_id);

        });
    }

    /**
     * Looks the document up in the cache first and otherwise loads it in its RICH state from the
     * default context and caches it.
     */
    protected Managed_document model_document(String id) {

        Managed_document_id document_id = create_document_id(id);

        Managed_document managed_model_document = documents.get(document_id);

        if(managed_model_document == null) {

            Managed_context context = Managed_context.getDefaultContext();

            try {

                managed_model_document = context
                        .existing_document(document_id, Managed_document.StateType.RICH);

                documents.put(document_id, managed_model_document);

            } catch (Managed_exception e) {
                // A load failure is only reported to Assert.debug and ends as Not_found_exception
                // below.
                Assert.debug(e);
            }

        }

        // Unknown ids therefore answer as a web not-found rather than as a server error.
        if(managed_model_document == null) throw new Web_response.Not_found_exception();

        return managed_model_document;
    }

    /**
     * UI documents are cached on their model as properties named after their template. Every other
     * template gets the default html document as parent; a null template returns that default html
     * document itself, which may be null.
     */
    protected Managed_ui_document ui_document(String id, String template_id) {

        // The html and dialog_web templates skip this step, which also stops def_html_ui_document
        // from calling back into itself without end.
        Managed_ui_document managed_html_ui_document = (! is_def_html_dialog(template_id)) ?
                def_html_ui_document(id) : null;

        if(template_id == null) return managed_html_ui_document;

        Managed_document managed_model_document = model_document(id);

        Managed_ui_document managed_ui_document = (Managed_ui_document) managed_model_document.getProperty(template_id);

        if(managed_ui_document == null) {

            managed_ui_document = create_ui_document(managed_model_document, managed_html_ui_document, template_id);

            // A newly created UI document inherits every default parameter of the default html
            // document.
            if(managed_html_ui_document != null) {
                managed_ui_document.put_default_parameters(managed_html_ui_document.default_parameters());
            }

            if(managed_ui_document == null) throw new Web_response.Not_found_exception();

            // Caching under the template id lets later calls, emplace_requested_views and
            // xsl_params find the same instance.
            managed_model_document.putProperty(template_id, managed_ui_document);
        }

       // Request-derived XSL parameters are applied on every call, cache hit or not, so they track
       // the current query.
       managed_ui_document.put_default_parameters(default_xsl_params());

       return managed_ui_document;
    }

    /**
     * Picks the first template, trying html before dialog_web, that the document's configuration
     * defines, or returns null when it defines neither.
     */
    protected Managed_ui_document def_html_ui_document(String id) {

        Managed_document managed_model_document = model_document(id);

        String [] preferred_html_templates = {"html", "dialog_web"};

        for(String template_id : preferred_html_templates)
        {
            if(managed_model_document.configuration().getTemplate(template_id) != null)
            {
                return ui_document(id, template_id);
            }
        }

        return null;
    }

    /**
     * True only for the two templates def_html_ui_document may choose.
     */
    protected boolean is_def_html_dialog(String ui_doc_name) {
        return "html".equals(ui_doc_name) || "dialog_web".equals(ui_doc_name);
    }

    /**
     * Fills the bracketed placeholders of the bundled embed.html and writes it as the whole
     * response, closing the writer. [url] becomes the url argument, [level] the current url
     * fragment, [host] the caller host, and any other [name] is removed.
     */
    protected void render_embed_script(String url, String caller_host) throws IOException {

        String html = Streams.toString(Resources.getResourceAsStream(IMA_CRUD_controller_base.class, "embed.html"));

        response().header("Content-type", "text/html; charset=UTF-8");

        // The lazy group matches the shortest bracketed text, so "[url]x[host]" yields two
        // matches, not one.
        Matcher head_matcher = Pattern.compile("\\[(.*?)\\]").matcher(html);

        while (head_matcher.find()) {

            String expr = head_matcher.group(0);

            String key = head_matcher.group(1);

            String rep;

            switch (key)
            {
                case "url":
                    rep = url;
                    break;

                case "level" :
                    rep = url_fragment();
                    break;

                case "host" :
                    rep = caller_host;
                    break;

                default:
                    rep = "";
                    break;
            }

            html = html.replace(expr, rep);

            // Each replacement changes the string, so the matcher restarts on the new text and
            // searches again from its start.
            head_matcher.reset(html);
        }

        response().writer().write(html);

        response().writer().flush();

        response().writer().close();

    }

    /**
     * Writes the bundled spinner page with its closing body and html tags removed, followed by
     * 1000 filler div elements, and flushes without closing, so on_new can append its refresh tag
     * to the same page.
     */
    protected void render_progress() throws IOException {

        String html = Streams.toString(Resources.getResourceAsStream(Swing_frame.class, "spinner.html"));

        response().header("Content-type", "text/html; charset=UTF-8");

        html = html.replaceAll("</html>","").replaceAll("</body>", "");

        response().writer().write(html);

        for(int i = 0; i < 1000; i ++)
        {
            response().writer().write("<div>&nbsp;</div>");
        }

        response().writer().flush();

    }

    /**
     * Loads a fresh copy of the bundled broker.xml on each call, so emplace_broker never changes a
     * shared document.
     */
    protected XmlDocument create_broker_template() throws IOException {
        return Xml.load(Resources.getResourceAsStream(IMA_CRUD_controller_base.class, "broker.xml"),
                Xml.DocumentType.JAXP_TREE);
    }


    /**
     * Each query parameter whose name starts with /Broker is used as an XPath into the broker
     * template, and the matched element gets the last value given: ?/Broker/Name=A&/Broker/Name=B
     * sets Name to B. Names that match no element are ignored.
     */
    protected XmlDocument emplace_broker(Web_request request) throws IOException {

        XmlDocument broker_doc = create_broker_template();

        request.query_param_keys().forEach(key -> {

            if(key.startsWith("/Broker"))
            {
                XML_element elem = broker_doc.xpath_elem(key);

                if(elem != null)
                {
                    List<String> values = request.query_params(key);

                    if(values != null && values.size() > 0)
                    {

                        String broker_adr = values.get(values.size() - 1);

                        elem.setText(broker_adr);

                    }

                }

            }

        });

        return broker_doc;
    }

    /**
     * Creates a document and sends the client to its edit page. The order matters: the document is
     * cached and assigned to the context before this.id is set, and only then are its UI document,
     * parameters and first transform built.
     */
    @Override
    protected Object on_new() {

        try {

            String sprop;

            // The limit comes from the system property ima.web.mx and otherwise defaults to
            // Integer.MAX_VALUE; a non-numeric value throws NumberFormatException.
            int max_documents = (sprop = System.getProperty("ima.web.mx")) != null
                    ? Integer.parseInt(sprop) : Integer.MAX_VALUE;

            // Reaching the limit answers as not found, before any counter moves or anything is
            // written.
            if(documents.size() >= max_documents)
            {

                throw new Web_response.Not_found_exception();
            }

            on_new_count ++;

            // Only a plain browser navigation, which is neither getid, XHR nor hosted, gets the
            // progress page, which the refresh tag written later completes.
            if(! is_getid(request()) && ! request().is_xhr() && ! is_hosted(request()))
            {

                render_progress();

            }

            XmlDocument broker_doc = emplace_broker(request());

            Managed_document managed_model_document = create_document(request());

            documents.put(managed_model_document.id(), managed_model_document);

            managed_model_document.assign(Managed_context.getDefaultContext());

            // Records the moment the cache is filled exactly to the limit; it is compared right
            // after this put, so sizes that never equal the limit are not recorded.
            if(documents.size() == max_documents)
            {
                time_document_max_reached = System.currentTimeMillis();
                freq_document_max_reached += 1;
            }

            documents_max = Math.max(documents.size(), documents_max);

            managed_model_document.put_default_parameter("broker_param", broker_doc.getRootElement());

            // Setting the id here makes id(...) and ui_document() resolve the new document for the
            // rest of this request.
            this.id = managed_model_document.id();

            Managed_ui_document managed_ui_document = ui_document(id.document_id());

            Map<String, Object> initial_values = new HashMap<>();

            // The initial parameters are a snapshot of xsl_params without previous_ui and
            // complete, stored as defaults on the UI document.
            initial_values.putAll(xsl_params(managed_ui_document));

            initial_values.remove("previous_ui");

            initial_values.remove("complete");

            managed_ui_document.put_default_parameters(initial_values);

            managed_model_document.transform();

            // In the base class the url fragment is empty, so the path is the base path followed
            // by /edit.
            String path = redirect_path_for_new(managed_ui_document);

            // getid callers receive the bare path as the body; browsers receive a zero-delay
            // refresh after the progress page; XHR and hosted callers get an HTTP redirect.
            if (is_getid(request())) {

                response().writer().write(path);

                response().writer().flush();

            }

            else
            if (! request().is_xhr() && ! is_hosted(request()))
            {

                response().writer().write(String.format("<meta http-equiv=\"refresh\" content=\"0; URL=%s\">",
                        path));

            response().writer().flush();

            }
            else {

                return redirect(path);

            }

            return null;

        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * With the base url_fragment the result is like "/quote/123/edit"; a fragment "rating" would
     * give "/quote/123/edit#rating".
     */
    protected String redirect_path_for_new(Managed_ui_document ui_document) {

        return edit_path("", url_fragment(ui_document));

    }

    /**
     * True when the request carries a host query parameter, with any value.
     */
    private boolean is_hosted(Web_request request) {
        Optional<String> param = request.query_param("host");
        return param != null && param.isPresent();
    }


    /**
     * True only for the exact value "true"; "TRUE" or "1" do not count.
     */
    private boolean is_getid(Web_request request) {
        Optional<String> boolOpt = request.query_param("getid");
        return boolOpt.isPresent() && boolOpt.get().equals("true");
    }

    /**
     * Hook for requests that accept text/event-stream; the base version does nothing.
     */
    protected void on_event_stream(String id) {

    }

    /**
     * Event-stream requests go to on_event_stream; every other request gets HTML. Form values are
     * submitted first unless the session holds __old_params; then the requested views are
     * rendered, fully replacing content (authoritative) when no key is given, or including the key
     * as an extra view when one is.
     */
    @Override
    protected Object on_edit(String id, String key, String value) {

        if ("text/event-stream".equals(request().header_value("Accept").orElse("")))
        {
            on_event_stream(id);
        }

        else {

            response().content_type_string("text/html; charset=utf-8");

            response().encoding("utf-8");


            Map<String, Object> initial_values = new HashMap<>();

            if (key != null) initial_values.put("key", key);

            if (value != null) initial_values.put("value", value);

            if (request.session() == null || request.session().attribute("__old_params") == null) {
                submit_values(ui_document());

            }

            if (key == null) {

                Map<String, Object> template_params = new HashMap<>();
                template_params.put("merge_mode", "authoritative");

                render(emplace_requested_views(initial_values), template_params);
            } else {

                render(emplace_requested_views(initial_values, key));
            }
        }

        return null;
    }

    /**
     * Returns the fixed name "rating".
     */
    protected String default_level() {
        return "rating";
    }

    protected void render(Managed_ui_document managed_ui_document) {
        render(Sets.newHashSet(managed_ui_document));
    }

    protected void render(Set<Managed_ui_document> menu) {
        render(menu, Collections.EMPTY_MAP);
    }

    protected void render(Managed_ui_document managed_ui_document, Map<String, Object> params) {
        render(Sets.newHashSet(managed_ui_document), params);
    }

    /**
     * Renders each UI document of the set in turn into the same response writer. Merge mode is on
     * when any query parameter differs from the model property of the same name; a parameter whose
     * property is missing also counts, since "" never equals null.
     */
    protected void render(Set<Managed_ui_document> menu, Map<String, Object> params) {

        try {

            boolean merge_mode = false;
            Object old_value;

            for(String param_name : request().query_param_keys()) {

                old_value = model_document().getProperty(param_name);

                // The comparison is against the values stored by the previous request's
                // sync_request_params: a property mode=a and a query ?mode=b turns merge mode on.
                if(! request().query_param(param_name).orElse("").equals(old_value)) {
                    merge_mode = true;
                    break;
                }

            }

            // The default html UI document supplies the shared parameters and the url fragment;
            // each document in the set is then transformed with them.
            Web_ui_document_base html_ui_document = (Web_ui_document_base) ui_document();

            Map<String, Object> location_search = new HashMap<>(xsl_params((Managed_ui_document)html_ui_document));

            location_search.putAll(params);

            Collection<Object> prevElements = new ArrayList<>();

            for (Managed_ui_document ui_document : menu) {

                ui_document.transform(merge_mode, location_search);

                // The first invalid form of the html document is passed on as incomplete_level_id,
                // so later documents in the loop see it.
                if (html_ui_document.first_invalid_form_id().isPresent()) {

                    location_search.put("incomplete_level_id", html_ui_document.first_invalid_form_id().get());

                }

                location_search.put("url_fragment", url_fragment(html_ui_document));

                location_search.put("level", url_fragment(html_ui_document));

                // url_fragment is always set just before, which render(...) requires, since it
                // reads that entry without a null check.
                render(ui_document, response().writer(), (Map) location_search, null);

                prevElements.add(ui_document.xml_root_element());
            }

            // The root elements rendered now are stored on the model, and xsl_params passes them
            // to the next render as previous_ui.
            ui_document().model_document().putProperty("__previous_ui__", prevElements);

        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    finally {

            // Runs even when rendering fails, so the next request compares against this request's
            // parameters.
            sync_request_params();
        }

    }

    /**
     * Copies every query parameter into the model's properties, removes those without a value, and
     * always removes complete.
     */
    protected void sync_request_params() {

        for(String key: request().query_param_keys())
        {
            Optional<String> val = request.query_param(key);

            if(val.isPresent()) model_document().putProperty(key, val.get());

            else {

                model_document().removeProperty(key);
            }

        }

        model_document().removeProperty("complete");

    }


    /**
     * The key is route parameter 2.
     */
    @Override
    protected String key(Web_request request) {
        return request.route_param(2);
    }

    /**
     * The value is route parameter 3.
     */
    @Override
    protected String value(Web_request request) {
        return request.route_param(3);
    }


    /**
     * Stylesheet that turns UI documents into the HTML response.
     */
    protected abstract Managed_stylesheet render_stylesheet();

    /**
     * Builds an HTML transformer, sets CORS and custom headers, merges parameters and runs the
     * stylesheet over the document into the result. initial_values must hold url_fragment, or
     * toString on its absence throws NullPointerException.
     */
    protected void render(Managed_ui_document managed_ui_document, javax.xml.transform.Result result, Map<Object, Object> initial_values, Map<String, String> outputProps) {

        try {
            XSL_transformer transformer = XSL_transformer.create(render_stylesheet());

            String indent = "no";

            // Indentation is turned on only in IDE mode.
            if(SystemUtil.IDE_MODE) indent = "yes";

            transformer.set_output_property(javax.xml.transform.OutputKeys.METHOD, "html");
            transformer.set_output_property(javax.xml.transform.OutputKeys.INDENT, indent);
            transformer.set_output_property(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "true");

            // Caller-given output properties are applied last, so they override the HTML defaults
            // above.
            if(outputProps != null)
            {

                for (String propName : outputProps.keySet()) {
                    transformer.set_output_property(propName, outputProps.get(propName));

                }

            }

            transformer.setParameter("is_xhr", request().is_xhr());

            // When the document's default parameters name an origin, that origin is allowed for
            // cross-origin reads.
            Optional<String> origin = Optional.ofNullable((String)managed_ui_document.default_parameters().get("origin"));

            if(origin.isPresent()) {

                response().header("Access-Control-Allow-Origin", origin.get());

            }

            response.header("Access-Control-Expose-Headers", "Content-Disposition, count, anchor, level");

            long anchor = managed_ui_document.model_document().dom_anchor();

            String doc_name = managed_ui_document.model_document().id().document_id();

            String message = String.format("rendering %s, anchor %s", doc_name, anchor);

            log.info(message);

            // Later puts win: document defaults first, then initial_values, then anchor and
            // is_complete, which therefore cannot be overridden by callers.
            Map<Object, Object> params = new HashMap<>();

            params.putAll(managed_ui_document.default_parameters());

            params.putAll(initial_values);

            params.put("anchor", anchor);

            params.put("is_complete", managed_ui_document.model_document().complete());

            // The document is transformed with the merged parameters before the stylesheet output
            // runs with the same map.
            managed_ui_document.transform(params);

            String levelFragment = initial_values.get("url_fragment").toString();

            response().header("level", levelFragment);

            response().header("anchor", String.valueOf(anchor));

            // A doctype is written straight to the writer first, because the stylesheet output
            // omits any declaration; this happens only for HTML output into a stream with a
            // writer.
            if ("html".equalsIgnoreCase(transformer.get_output_property(javax.xml.transform.OutputKeys.METHOD)) && result instanceof StreamResult)
            {
                Writer writer = ((StreamResult)result).getWriter();

                if (writer != null) {
                    writer.write("<!DOCTYPE html>");
                }
            }

            managed_ui_document.transform(
                    transformer,
                    result,
                    managed_ui_document.getURIResolver(),
                    managed_ui_document.getOutputResolver(),
                    params);

        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Wraps the writer in a StreamResult, which lets the doctype be written ahead of the output.
     */
    protected void render(Managed_ui_document managed_ui_document, Writer writer, Map<Object, Object> initial_values, Map<String, String> outputProps) {

        render(managed_ui_document, new StreamResult(writer), initial_values, outputProps);

    }


    /**
     * Applies posted values only for POST requests. The target views come from the dialog query
     * parameters, or the given document's template when there are none; for each view, every query
     * parameter with a value is written through the first element carrying that name and a
     * data-path. Returns true if any value was stored.
     */
    protected boolean submit_values_for_form_element(Managed_ui_document html_ui_document) {
        Set<String> form_path_ids = new HashSet<>(request().query_params("dialog"));

        if(form_path_ids.isEmpty()) form_path_ids.add(html_ui_document.getTemplateId());

        boolean value_submitted = false;

        String form_path_id;

        if(request().method() == Web_request.Method.POST)
        {
            for (Iterator<String> iterator = form_path_ids.iterator(); iterator.hasNext(); ) {

                form_path_id = iterator.next();

                // A view not yet cached on the model falls back to the default html UI document.
                Managed_ui_document pathUI = (Managed_ui_document) model_document()
                        .getProperty(form_path_id);

                if(pathUI == null) pathUI = ui_document();

                for(String param: request().query_param_keys()) {

                    Optional<String> value;

                    if ((value = request().query_param(param)).isPresent()) {

                        // apostrophes are doubled so the name stays inside the string literal
                        String path = String.format("//*[@name eq '%s'][@data-path][1]", param.replace("'", "''"));

                        SystemUtil.logger.info(String.format("submit value %s=%s", path, value));

                        // An element is searched for by parameter name, and parameters naming no
                        // such element are skipped.
                        XML_element xml_elem = pathUI.xpath_elem(path);

                        if (xml_elem != null)
                            if (submit_value_for_form_element(xml_elem, pathUI, value.get()))

                                value_submitted = true;

                    }

                }

            }

        }

        return value_submitted;

    }

    /**
     * Submits the posted values, then transforms the model once so derived fields reflect them.
     */
    protected void submit_values(Managed_ui_document html_ui_document) {

        submit_values_for_form_element(html_ui_document);

        html_ui_document.model_document().transform();

    }

    /**
     * Stores posted values, then re-renders the requested views when running on Web_engine, or
     * otherwise redirects to the request path plus the url fragment with the request's parameters.
     * sync_request_params runs in every case.
     */
    @Override
    protected Object on_update(String id, String key, String value) {

        final Managed_ui_document ui_document = ui_document(id);

        submit_values(ui_document);

        try {

            if(engine() instanceof Web_engine)
            {
                Map<String, Object> initial_values = new HashMap<>();

                if (key != null) initial_values.put("key", key);

                if (value != null) initial_values.put("value", value);

                if (key == null) {

                    render(emplace_requested_views(initial_values), initial_values);

                } else
                {

                    render(emplace_requested_views(initial_values, key), initial_values);
                }

            }

            else
            {
                String base_path = request().path();

                String frag = url_fragment(ui_document);

                String path = base_path.concat("#").concat(frag);

                try
                {
                    redirect(path).with_params(request());

                } catch (IOException e)
                {
                    throw new RuntimeException(e);
                }

            }

        } finally {
            // Runs even when rendering or redirecting throws, like in render(Set, Map).
            sync_request_params();
        }

        return null;
    }

    /**
     * Passes a null array so that only the dialog query parameters choose the views.
     */
    protected Set<Managed_ui_document> emplace_requested_views(Map<String, Object> initial_values) {
        return emplace_requested_views(initial_values, (String[]) null);
    }

    /**
     * Returns the UI documents to render. When submit=submit is absent and the dialog parameters
     * or ids name views, each named view is fetched or created, transformed in merge mode and
     * stored on the model; otherwise the default UI document alone is used.
     */
    protected Set<Managed_ui_document> emplace_requested_views(Map<String, Object> initial_values, String ... form_path_ids) {

        // Only the exact value "submit" forces the default view; a missing parameter reads as
        // "false".
        boolean is_submit = request().query_param("submit").orElse("false").equals("submit");

        Set<String> views = new HashSet<>(request().query_params("dialog"));

        if(form_path_ids != null) {

            // Given ids join the dialog parameters in a set, so a view named in both is built
            // once.
            views.addAll(Lists.newList(form_path_ids));

        }

        Set<Managed_ui_document> menu = new HashSet<>();

        if(! is_submit && ! views.isEmpty())
        {

            for(String form_path_id : views)
            {

                Managed_ui_document pathUI = (Managed_ui_document) model_document()
                        .getProperty(form_path_id);

                // A view not yet cached is created under the template of the same name, with the
                // default html document as parent.
                if(pathUI == null) pathUI = ui_document(id(request()), form_path_id);

                // An incoming value also becomes a default parameter of the view, so later renders
                // still see it.
                if(initial_values.containsKey("value")) pathUI.put_default_parameter("value", initial_values.get("value"));

                Map<String, Object> location_search = new HashMap<>(xsl_params(pathUI));

                location_search.putAll(initial_values);

                pathUI.transform(true, location_search);

                menu.add(pathUI);

                // Each view is cached under its own id, and __last_dialog__ always points to the
                // last view handled; with several views, HashSet order decides which one that is.
                pathUI.model_document().putProperty(form_path_id, pathUI);

                pathUI.model_document().putProperty("__last_dialog__", pathUI);

            }

        }

        else
        {
            Managed_ui_document ui_doc = ui_document();

            menu.add(ui_doc);

            Map<String, Object> location_search = new HashMap<>(xsl_params(ui_doc));

            location_search.putAll(initial_values);

            ui_doc.transform(true, location_search);

            // The default view is cached under the name dialog in this case.
            ui_doc.model_document().putProperty("dialog", ui_doc);

            ui_doc.model_document().putProperty("__last_dialog__", ui_doc);

        }


        return menu;

    }

    /**
     * Reads data-path, autocapitalize and data-module from the form element; an empty data-module
     * means no type. The value is written into the current request's model document.
     */
    protected boolean submit_value_for_form_element(XML_element xml_elem,
                                                    Managed_ui_document path_ui_document,
                                                    String value) {

        return submit_value_for_form_element(xml_elem.attr_val("data-path"),
                xml_elem.attr_val("autocapitalize"),
                Optional.ofNullable(Strings.emptyToNull(xml_elem.attr_val("data-module"))),
                model_document(),
                value);

    }

    /**
     * Converts a raw form value by its module type and writes it at path into the model. Returns
     * true if something was stored, and false when the value is null or the conversion yields
     * nothing.
     */
    static boolean submit_value_for_form_element(String path,
                                                String autocapitalize,
                                                Optional<String> type_name,
                                                Managed_document model_document,
                                                String value) {

        Optional<String> submit_value = Optional.ofNullable(value);

        if(type_name.isPresent())
        {
            switch (type_name.get())
            {
                // An html value replaces every child of the model node at path with the parsed
                // markup, under Xml.thread_safe_call on the node, then marks the model changed and
                // refreshes its fields. It reports true even when no node exists at the path.
                case "html" :
                    XML_element form_view_entry = model_document.xpath_elem(path);
                    if(form_view_entry != null)
                    {
                        Optional<Element> html_node = convert_html_to_xml(submit_value.get());
                        Element root = html_node.get();
                        try {

                            Xml.thread_safe_call((Node) form_view_entry.underlying_impl(), () -> {
                                while(form_view_entry.has_child_nodes())
                                {
                                    form_view_entry.remove_child(form_view_entry.child_nodes().get(0));
                                }
                                emplace_jsoup_to_xml_node(root, form_view_entry);
                                model_document.setChanged();
                                model_document.refresh_fields(model_document.xml_root_element());
                                return null;
                            });

                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }

                    }
                    return true;
                // A decimal in the form 1.234,56 becomes 1234.56.
                case "decimal" :
                    submit_value = convert_decimal(value);
                    break;

                // An unparsable date yields an empty value, so nothing is stored.
                case "date" :
                    submit_value = convert_date(value);
                    break;

            }
        }

        if(submit_value.isPresent())
        {
            // With autocapitalize=characters the stored value becomes the upper-cased raw input
            // string.
            if("characters".equals(autocapitalize))
            {
                submit_value = Optional.of(value.toUpperCase());
            }

        }

        if(submit_value.isPresent())
        {
            System.out.println("value to submit: " + path + " : " + submit_value.get());

            model_document.set_value(path, submit_value.get());

            return true;
        }

        // Reached when the value was null or its conversion gave nothing.
        return false;
    }

    /**
     * Copies a jsoup tree into the XML element depth-first: text nodes become text and elements
     * become child elements with every attribute. Other node kinds such as comments are skipped.
     */
    private static void emplace_jsoup_to_xml_node(Element htmlElement, XML_element xmlElement) {
        for (org.jsoup.nodes.Node child : htmlElement.childNodes()) {
            if (child instanceof TextNode) {

                String content = ((TextNode)child).text();

                // Empty text nodes are skipped so no empty text is added.
                if(! content.isEmpty())

                    xmlElement.appendText(content);

            } else if (child instanceof Element) {
                Element childElement = (Element) child;

                XML_element xmlChildElement = xmlElement.append_element(childElement.tagName());

                childElement.attributes().forEach(attribute -> xmlChildElement
                        .attr_val(attribute.getKey(), attribute.getValue()));

                // Recursive call for child nodes
                emplace_jsoup_to_xml_node(childElement, xmlChildElement);
            }
        }
    }

    /**
     * Jsoup.parse wraps any fragment in html and body elements, so the body holds exactly the
     * submitted markup: "<b>x</b>" yields a body whose only child is b.
     */
    private static Optional<Element> convert_html_to_xml(String htmlString) {
        // Parse the HTML string using JSoup
        Document htmlDoc = Jsoup.parse(htmlString);

        return Optional.of(htmlDoc.body());
    }

    /**
     * Fragment for the current default UI document.
     */
    @Override
    protected String url_fragment() {
        return url_fragment(ui_document(), Optional.empty());
    }

    protected String url_fragment(Managed_ui_document ui_document) {
        return url_fragment(ui_document, Optional.empty());
    }

    /**
     * Returns "" here; subclasses may supply a fragment naming a level of the UI document.
     */
    protected String url_fragment(Managed_ui_document ui_document, Optional<String> form_path_id) {
        return "";
    }

    /**
     * Builds "/" + base_name + "/" + document id, for example "/quote/123".
     */
    protected String base_path(Managed_ui_document html_ui_document) {

        Managed_document_id document_id = html_ui_document.model_document().id();

        return String.format("/%s/%s", base_name(), document_id.document_id());
    }


    // edit path with optional query and fragment parts
    protected String edit_path(String queryString, String fragment) {

        // Null and empty strings both become absent, so neither adds anything to the path.
        Optional<String> query = Optional.ofNullable(Strings.emptyToNull(Strings.nullToEmpty(queryString)));

        Optional<String> frag = Optional.ofNullable(Strings.emptyToNull(Strings.nullToEmpty(fragment)));

        // A fragment without "#" gets one: "rating" becomes "#rating". A fragment of only spaces
        // is neither prefixed nor dropped.
        if(frag.isPresent() && frag.get().trim().length() > 0 && ! frag.get().startsWith("#")) {

            frag = Optional.of("#".concat(frag.get()));
        }

        // A query without "?" gets one, so "a=1" with fragment "rating" gives
        // "/quote/123/edit?a=1#rating".
        if (query.isPresent() && ! query.get().startsWith("?")) {

            query = Optional.of("?".concat(query.get()));

        }

        return String.format("%s/edit%s%s",
                base_path(ui_document()),
                query.orElse(""),
                frag.orElse(""));

    }


    /**
     * Redirects to edit_path built from the query and fragment, wrapping IOException unchecked.
     */
    @Override
    protected Web_response redirect_to_edit_url(String query, String fragment) {

        try {

            return redirect(edit_path(query, fragment));

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Parses the text with the date picker's formatter and re-encodes it with DateConverter; an
     * unparsable or null-producing input yields an empty Optional.
     */
    protected static Optional<String> convert_date(String date) {

        INDatePickerFormatter fmt = new INDatePickerFormatter();
        try {

            Date date_value = (Date)fmt.stringToValue(date);

            if(date_value != null)
                return Optional.ofNullable(new Converters.DateConverter().encode(null, date_value));

        } catch (ParseException e) {
           return Optional.empty();
        }

       return Optional.empty();
    }

    /**
     * Removes every "." and then turns "," into ".": "1.234,56" gives "1234.56". The input must
     * not be null.
     */
    protected static Optional<String> convert_decimal(String decimal) {

        return Optional.ofNullable(decimal.replace(".", "").replace(",", "."));

    }

    /**
     * Holds single parameter names as strings and whole groups as sets; default_xsl_params treats
     * a group as one unit.
     */
    private static final Set<Object> default_xsl_param_keys;

    static
    {
        default_xsl_param_keys = new HashSet<>();

        Set<String> ranking_param_keys = new HashSet<>();

        ranking_param_keys.add("sort_by_price");

        ranking_param_keys.add("sort_by_points");

        ranking_param_keys.add("sort_by_supplier");

        ranking_param_keys.add("sort_by_price_performance_ratio");

        Set<String> vehiclePriceParams = new HashSet<>();

        vehiclePriceParams.add("vehicle_brand");

        vehiclePriceParams.add("vehicle_series");

        vehiclePriceParams.add("vehicle_fuel_type");

        vehiclePriceParams.add("vehicle_category");

        vehiclePriceParams.add("vehicle_level");

        vehiclePriceParams.add("hsn");

        vehiclePriceParams.add("tsn");

        // The two groups are stored as sets inside the set, not as their members.
        default_xsl_param_keys.add(ranking_param_keys);

        default_xsl_param_keys.add(vehiclePriceParams);

        default_xsl_param_keys.add("origin");

        default_xsl_param_keys.add("host");

        default_xsl_param_keys.add("mode");

        default_xsl_param_keys.add("share_url");

        default_xsl_param_keys.add("inex_url");

        default_xsl_param_keys.add("request_url");

        default_xsl_param_keys.add("inbox_url");

        default_xsl_param_keys.add("contract_url");

    }

    /**
     * Copies the listed query parameters into XSL parameters. A group in which the request names
     * any member first sets every member to "", so ?sort_by_price=asc yields sort_by_price=asc and
     * the three other sort keys empty; single names are copied only when present.
     */
    protected Map<Object, Object> default_xsl_params() {

        Map<Object, Object> xsl_params = new HashMap<>();

        for (Object anKey : default_xsl_param_keys) {

            Collection<String> keys = new ArrayList<>();

            if (anKey instanceof Set) {

                // Set.disjoint against the request's keys detects whether the group is in use at
                // all.
                boolean ranking_ui = ! Collections.disjoint((Set) anKey, request().query_param_keys());

                if (ranking_ui) {
                    for (String element : (Set<String>) anKey) {
                        xsl_params.put(element, "");
                    }
                }

                // Group members, like single names, are then copied from the query when present,
                // overriding the blank defaults.
                keys.addAll((Set) anKey);

            } else {
                keys.add(anKey.toString());

            }
            for (String key : keys) {

                request()
                    .query_param(key)
                    .ifPresent(param -> xsl_params.put(key, param) );

            }

        }


        return xsl_params;
    }

    /**
     * Collects the parameters the stylesheet expects: referrer (falling back to the bare edit
     * path), base and request paths, host header, XHR flag, type abbreviation, previously rendered
     * elements, every UI document cached per template, and each query parameter.
     */
    protected Map<String, Object> xsl_params(Managed_ui_document managed_ui_document) {

        Map<String, Object> location_search = new HashMap<>();

        // The edit path is built from the current default UI document, not from the argument.
        String empty_levels_path = edit_path("", "");

        location_search.put("referrer", request().referrer().orElse(empty_levels_path));

        location_search.put("base_path", base_path(managed_ui_document));

        location_search.put("http_host", request()
                .header_value("Host").orElse(""));

        location_search.put("path", request().path());

        location_search.put("edit_path", empty_levels_path);

        location_search.put("is_xhr", request().is_xhr());

        location_search.put("type_abbrev", type_id_abbrev(request()));

        // The entry is null until a render has stored __previous_ui__ on the model.
        location_search.put("previous_ui", (Collection<?>)
                managed_ui_document.model_document().getProperty("__previous_ui__"));

        if(request().referrer().isPresent())
            location_search.put("referer", request().referrer().get());

        Managed_document managed_document = model_document();

        // Only template properties that already hold a UI document are passed; templates not built
        // yet are left out.
        for(String templateID: managed_document.configuration().templates_names())
        {
            Object obj = managed_document.getProperty(templateID);

            if(obj instanceof Managed_ui_document)
            {

                location_search.put(templateID, obj);
            }

        }

        // Each query parameter appears once under its own name with a single value and once under
        // name_list with all values: ?dialog=a&dialog=b also yields dialog_list = [a, b].
        for(String path: request().query_param_keys())
        {

            Optional<String> optional_value;

            java.util.List<String> values = request().query_params(path);

            if((optional_value = request().query_param(path)).isPresent())

            location_search.put(path, optional_value.get());

            if(!values.isEmpty()) {

                location_search.put(path.concat("_list"), values);

            }

        }

        return location_search;
    }

    /**
     * Subclasses can override this single point through which every redirect here passes.
     */
    protected Web_response redirect(String path) throws IOException {

        return response().redirect(path);

    }

    /**
     * First path segment of every edit and base path built here.
     */
    protected abstract String base_name();

    /**
     * Builds a new model document from the request; on_new caches it under its own id.
     */
    protected abstract T create_document(Web_request request);

    /**
     * Reads an XML document from the request. A POST reads the body; any other method reads the
     * file named by the file query parameter. It returns null when there is no input or loading
     * fails.
     */
    protected XmlDocument get_input_dom(Web_request request) {

        try {
            if (request.method() == Web_request.Method.POST) {

                String body = request.body();

                // An empty body means no input rather than a parse error.
                if(body.isEmpty()) return null;

                else return Xml.load(body, Xml.DocumentType.JAXP_TREE);

            } else {

                Optional<String> file_path;

                if (!(file_path = request().query_param("file")).isPresent()) return null;

                File file = new File(file_path.get());

                // The file is loaded only when Files.is_sub_directory reports it under new
                // File("") and it exists.
                if (!Files.is_sub_directory(new File(""), file) || !file.exists()) return null;

                return Xml.load(file, Xml.DocumentType.JAXP_TREE);
            }
        } catch (Exception e) {

            // Any failure is reported to Assert.debug and turned into a null result.
            Assert.debug(e);

            return null;

        }

    }


}
