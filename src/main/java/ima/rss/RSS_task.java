/*
 * Runs a background task that keeps the local news store in step with a server-side RSS service,
 * performing one of nine subactions per instance. For addFeed, getFeeds, getAbos and getNews,
 * asyncExecution sends an RSSRequest carrying device id, credentials, current subscriptions,
 * license rights and every parameter, then hands the returned rss element to a handler. The other
 * five subactions work only on local data. save runs gen_rss to rewrite the RSS config when the
 * data has a SourceList, then gen_news, whose split XSLT results are stored by SplitResultResolver
 * and then refreshed through notifyChangedItems. executionStopped chains follow-up tasks, updates
 * sync flags kept in a memento, and resets the static execute flag.
 */
package ima.rss;

import fad.app.error.Error_support;
import fad.app.impl.Application;
import fad.app.impl.dialog.Message_dialog;
import fad.lang.Types;
import fad.messaging.IMA_message;
import fad.messaging.IMA_msg_handler;
import fad.messaging.MessagingFactory;
import fad.messaging.config.InvedawebMessagingConfiguration;
import fad.swingXt.Memento;
import fad.swingXt.binding.data.CompoundPredicate;
import fad.swingXt.binding.data.Predicate;
import fad.swingXt.task.Task_base;
import fad.util.Assert;
import fad.util.StringUtil;
import fad.util.SystemUtil;
import fad.xml.dom.Document;
import fad.xml.dom.Element;
import fad.xml.dom.OutputResolver;
import fad.xml.dom.XSLException;
import fad.xml.dom.XSL_transformer;

import ima.license.IMA_license;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import managed_data.File_line;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_fetch_request.ManagedDocumentFetchRequest;
import managed_data.Managed_fetch_request.ManagedIdFetchRequest;
import managed_data.Managed_stylesheet;
import managed_data.Persistent_store;

import net.evvemex.xml.om.types.News;
import net.evvemex.xml.xslt.resolve.IMA_xsl_uri_resolver;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.Xml;
import ixrerix.Xml.DocumentType;
import ixrerix.XmlDocument;
import ixrerix.jaxp.JAXP_document;

/**
 * Each instance carries one subaction, and the task id is ID plus that action, so different
 * subactions get distinct ids.
 */
public class RSS_task extends Task_base {
	private String subaction;
	private Map<String, String> params;
	/**
	 * Shared by all instances: set true at the start of asyncExecution and false at the end of
	 * executionStopped; isExecuted exposes it.
	 */
	private static boolean execute = false;
	private static final String ID = "__rss_task__";

	private File rssFile = null;
	/**
	 * Cached once per process from the application config by the first constructor call that finds
	 * a value; getAbos embeds it in the XMLDB query.
	 */
	private static String rssConfigId = null;

	/**
	 * Absolute ids of news documents written by SplitResultResolver.close during gen_news;
	 * notifyChangedItems walks this list and then clears it.
	 */
	private final List<String> storedItems = new ArrayList<String>();

	private Managed_context ctx;
	private Persistent_store ps;

	/**
	 * Taken from the "refreshDialog" parameter in asyncExecution, passed on to follow-up tasks,
	 * and used in executionStopped to reload the active page.
	 */
	private Boolean refreshDialogOnStop = Boolean.FALSE;

	public RSS_task(String action, Map<String, String> params) {
		super(ID + action);

		// Only these nine subactions are accepted; any other value throws before subaction, params
		// or the label are set.
		if (!"addFeed".equals(action) && !"getFeeds".equals(action) && !"getAbos".equals(action) && !"subscribeAbo".equals(action) && !"getNews".equals(action) && !"clearNewsForSources".equals(action)
				&& !"markRead".equals(action) && !"removeAbos".equals(action) && !"clearExpiredNews".equals(action)) {
			throw new IllegalArgumentException("unsupported subaction: " + action);
		}
		setSubaction(action);
		setParams(params);
		if ("addFeed".equals(getSubaction())) {
			setText("News-Quelle hinzufügen");
		} else if ("getAbos".equals(getSubaction())) {
			setText("News-Abos abrufen");
		} else if ("subscribeAbo".equals(getSubaction())) {
			setText("News-Quelle abonnieren");
		} else if ("getFeeds".equals(getSubaction())) {
			setText("News-Quellen abrufen");
		} else if ("getNews".equals(getSubaction())) {
			setText("News abrufen");
		} else if ("clearNewsForSources".equals(getSubaction())) {
			setText("News aufräumen");
		} else if ("markRead".equals(getSubaction())) {
			setText("News als gelesen markieren");
		} else if ("removeAbos".equals(getSubaction())) {
			setText("News-Abos entfernen");
		} else if ("clearExpiredNews".equals(getSubaction())) {
			setText("Veraltete News löschen");
		}

		// Local copy of the feed catalogue: getFeeds writes it and subscribeAbo reads it.
		rssFile = new File(Application.app_advisor().getUserData().getLocalAppData(), "rss.xml");

		if (rssConfigId == null) {
			Document cfg = Application.getInstance().getConfig();
			if (cfg != null) {
				// Takes the id attribute of the config reference named RSS; if the config or the
				// attribute is missing, the cached id stays null and the lookup is repeated on the
				// next construction.
				String id = cfg.queryValue("/*/ida/relations/config/reference[@name = 'RSS']/@id");
				if (id != null) {
					rssConfigId = id;
				}
			}
		}
	}

	@Override
	public boolean isTalkable() {
		return false;
	}

	public static boolean isExecuted() {
		return RSS_task.execute;
	}

	@Override
	public boolean needsInternet() {
		return true;
	}

	@Override
	protected int getExecutionPriority() {
		return 5;
	}

	private String getSubaction() {
		return subaction;
	}

	public void setSubaction(String subaction) {
		this.subaction = subaction;
	}

	private Map<String, String> getParams() {
		return params;
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	/**
	 * Follow-up tasks such as clearExpiredNews are built with null params, so an empty map is put
	 * in place before asyncExecution calls get() on it.
	 */
	private void checkParams() {
		if (getParams() == null) {
			setParams(new HashMap<String, String>());
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void asyncExecution() throws Throwable {
		// The flag is set before the extension check, so it is true even when the method returns
		// early.
		RSS_task.execute = true;
		Document cfg = Application.getInstance().getConfig();

		// Without the sync-rss extension the task does nothing, and this return comes before
		// fireProgressStarted, so no progress events are sent.
		if (cfg.queryNode("application/extension[@id='sync-rss']") == null) {
			return;
		}

		fireProgressStarted(1, 1);
		try {
			setDescription("Initialisierung");

			if ("addFeed".equals(getSubaction())) {
				setText("News-Quelle hinzufügen");
			} else if ("getAbos".equals(getSubaction())) {
				setText("News-Abos abrufen");
			} else if ("subscribeAbo".equals(getSubaction())) {
				setText("News-Quelle abonnieren");
			} else if ("getFeeds".equals(getSubaction())) {
				setText("News-Quellen abrufen");
			} else if ("getNews".equals(getSubaction())) {
				setText("News abrufen");
				// Marks a sync as running and clears the error flag; executionStopped later
				// records either the finish or an error.
				setSyncStarted();
				setSyncSuccess();
			} else if ("clearNewsForSources".equals(getSubaction())) {
				setText("News aufräumen");
			} else if ("markRead".equals(getSubaction())) {
				setText("News als gelesen markieren");
			} else if ("removeAbos".equals(getSubaction())) {
				setText("News-Abos entfernen");
			} else if ("clearExpiredNews".equals(getSubaction())) {
				setText("Abgelaufene News löschen");
			}

			checkParams();

			refreshDialogOnStop = Types.bool(getParams().get("refreshDialog"));

			XmlDocument doc = null;

			if (isCanceled()) {
				return;
			}
			// subscribeAbo, removeAbos, clearNewsForSources, markRead and clearExpiredNews skip
			// the server round trip, so doc stays null for them and their handlers do not read it.
			if (!("subscribeAbo".equals(getSubaction()) || "removeAbos".equals(getSubaction()) || "clearNewsForSources".equals(getSubaction()) || "markRead".equals(getSubaction()) || "clearExpiredNews"
					.equals(getSubaction()))) {
				// Nur lokale Aktionen kommen ohne Kommunikation zum Server aus
				IMA_msg_handler widget = (IMA_msg_handler) Application.getInstance().getBean("rssMessageHandler");
				InvedawebMessagingConfiguration config = (InvedawebMessagingConfiguration) widget.getConfiguration();
				IMA_message request = MessagingFactory.createMessage("", "", "RSSRequest");
				request.setUsername(config.getUser());

				Element rss = new Element("rss");
				request.appendBodyElement(rss);
				rss.setAttributeValue("action", getSubaction());
				// On first use getDeviceId makes its own GetDeviceId round trip before this
				// request is sent.
				rss.setAttributeValue("deviceid", getDeviceId());
				rss.setAttributeValue("name", config.getUser());
				rss.setAttributeValue("pwd", StringUtil.md5Decode(config.getPassword().getBytes()));

				// Each map entry becomes one Abo element, and a null key or value leaves out that
				// child; the entry ("S1", "x") yields an Abo with Source S1 and Last x.
				Map<String, String> abos = getAbos();

				if (abos.size() > 0) {
					Element abosElement = new Element("Abos");
					rss.appendChild(abosElement);

					for (Entry<String, String> entry : abos.entrySet()) {
						Element abo = new Element("Abo");
						abosElement.appendChild(abo);

						if (entry.getKey() != null) {
							Element e = new Element("Source");
							abo.appendChild(e);
							e.setValue(entry.getKey());
						}
						if (entry.getValue() != null) {
							Element e = new Element("Last");
							abo.appendChild(e);
							e.setValue(entry.getValue());
						}
					}
				}

				// Rights are added only for a valid license with at least one permission; any
				// exception while reading the license is logged, and the request goes on without a
				// Rights element.
				try {
					IMA_license license = IMA_license.ima_license();
					if (license.is_valid()) {
						List<String> rights = license.permissions();
						if (rights != null && rights.size() > 0) {
							Element as = new Element("Rights");
							rss.appendChild(as);

							for (String right : rights) {
								Element abo = new Element("Right");
								as.appendChild(abo);
								abo.setValue(right);
							}
						}
					}
				} catch (Exception e) {
					Assert.debug(e);
				}

				// Every parameter becomes a child element named after its key, including
				// refreshDialog; for example ids=a;b gives an element ids whose text is a;b. Keys
				// must therefore be valid element names.
				if (getParams() != null) {
					for (Entry<String, String> entry : getParams().entrySet()) {
						Element param = new Element(entry.getKey());
						rss.appendChild(param);
						param.setValue(entry.getValue());
					}
				}

				IMA_message response = widget.message(request);

				// Only the rss element of the response body is serialized and parsed again, so all
				// handlers and stylesheets see rss as the root.
				String xml = response.queryElement("/message/body/rss").toXml(true);

				doc = Xml.load(xml, DocumentType.TINY_TREE);

				// An error child sent by the server becomes a RuntimeException carrying its text,
				// which executionStopped then shows in a message dialog.
				XML_element e = doc.xpath_elem("error");
				if (e != null) {
					throw new RuntimeException(e.text());
				}
			}

			// Checked again after the network round trip so that a cancel arriving during the
			// request prevents any local write.
			if (isCanceled()) {
				return;
			}

			if ("addFeed".equals(getSubaction())) {
				save(doc);
			} else if ("getAbos".equals(getSubaction())) {
				save(doc);
			} else if ("subscribeAbo".equals(getSubaction())) {
				// "ids" is a semicolon-separated list of source IDs, and "subst" defaults to false
				// when missing.
				subscribeAbo(getParams().get("ids"), Types.bool(getParams().get("subst"), false));
			} else if ("getFeeds".equals(getSubaction())) {
				saveFeeds(doc);
			} else if ("getNews".equals(getSubaction())) {
				save(doc);
			} else if ("clearNewsForSources".equals(getSubaction())) {
				clearNewsForSources(getParams().get("source"), Types.bool(getParams().get("forceArchive")));
			} else if ("markRead".equals(getSubaction())) {
				markRead(getParams().get("ids"));
			} else if ("removeAbos".equals(getSubaction())) {
				removeAbos();
			} else if ("clearExpiredNews".equals(getSubaction())) {
				clearExpiredNews();
			}
		} finally {
			setDescription("fertig");
			fireProgressEnded();
		}
	}

	/**
	 * Overwrites rss.xml with the full server response; a null doc leaves the file as it is.
	 */
	private void saveFeeds(XmlDocument doc) throws IOException {
		if (doc != null) {
			try (FileOutputStream out = new FileOutputStream(rssFile)) {
				doc.serialize(out, true);
			}
		}
	}

	/**
	 * Does nothing when no ids are given or rss.xml does not exist. If loading fails, the error is
	 * logged, doc stays null and nothing is saved. With substitute, each Source whose ID matches
	 * one of the ids (for "a;b", the queries for ID a and ID b) is appended to a new rss
	 * document's SourceList, and that document is saved. Without substitute, the loaded file is
	 * passed to save.
	 */
	private void subscribeAbo(String source, boolean substitute) throws IOException {
		if (!StringUtil.isEmpty(source) && rssFile.exists()) {
			XmlDocument doc = null;
			try {
				try (FileInputStream in = new FileInputStream(rssFile)) {
					doc = Xml.load(in, DocumentType.JAXP_TREE);
				}
			} catch (Exception e) {
				Assert.debug(e);
			}

			if (doc != null) {
				XmlDocument docSubst = null;
				XML_element elemSourceList = null;
				if (substitute) {
					docSubst = Xml.load("<rss><SourceList/></rss>", DocumentType.JAXP_TREE);
					elemSourceList = docSubst.xpath_elem("/rss/SourceList");
				}

				String[] idArr = source.split(";");
				for (int ii = 0, length = idArr.length; ii < length; ii++) {
					List<XML_element> sources = doc.xpath("/*/SourceList/Source[ID='" + idArr[ii] + "']");
					if (sources != null) {
						for (int i = 0; i < sources.size(); i++) {
							XML_element e = sources.get(i);
							if (e != null && substitute) {
								elemSourceList.append_child(e);
							}
						}
					}
				}
				if (substitute) {
					save(docSubst);
				} else {
					save(doc);
				}
			}
		}
	}

	/**
	 * Saves an rss document whose SourceList is empty, so gen_rss and gen_news run with no
	 * sources.
	 */
	private void removeAbos() {
		XmlDocument doc;
		try {
			doc = Xml.load("<rss><SourceList/></rss>", DocumentType.JAXP_TREE);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		save(doc);
	}

	@SuppressWarnings("unchecked")
	private Map<String, String> getAbos() {
		Map<String, String> abos = new HashMap<String, String>();
		try {
			String query = "";
			if (getContext().getDefaultPersistentStore().isXMLDB()) {
				query = "declare namespace functx = \"http://www.functx.com\";" + "declare function functx:max-string ( $strings as xs:anyAtomicType* )  as xs:string? { "
						+ "  max(for $string in $strings return string($string)) " + "}; " + "let $n := collection('ima/News') "
						+ "for $a in distinct-values(collection('ima/Config')/Config[@id='" + rssConfigId + "']/Sources/Source/ID) "
						+ "let $m := functx:max-string($n/News[Source=$a]/Created) " + "return <Abo><Source>{$a}</Source><Last>{$m}</Last></Abo>";
			} else if (getContext().getDefaultPersistentStore().isSQLDB()) {
				query = " AS ima1\n" + "INNER JOIN\n" + "(\n" 
						+ "        SELECT\n" 
						+ "                ((SELECT Id FROM OPENXML(XmlData, '/News') WITH (ID NVARCHAR(64) 'Source'))) AS Source,\n"
						+ "             Max((SELECT Created FROM OPENXML(XmlData, '/News') WITH (Created NVARCHAR(32) 'Created'))) AS Last\n"
						+ "        FROM BSW.T_IMA_Db\n" 
						+ "        WHERE (LOWER(Id) LIKE '/db/ima/news%')\n" 
						+ "        AND Source IN (\n"
						+ "                       SELECT ROW_VALUE\n" 
						+ "                       FROM (SELECT LIST((SELECT LIST(Id)\n" 
						+ "            \t\t\t\t                       FROM OPENXML(XmlData, '/Config/Sources/Source')\n"
						+ "\t\t\t            \t                       WITH (Id CHAR(8) 'ID'))) AS sourceIds\n"
						+ "    \t\t        \t\t          FROM BSW.T_IMA_Db\n"
						+ "            \t\t\t\t    WHERE (LOWER(Id) LIKE '/db/ima/config%')                      ) AS allIds\n"
						+ "             CROSS APPLY SA_SPLIT_LIST(allIds.sourceIds, ',')\n" 
						+ "                      )\n" 
						+ "        GROUP BY Source\n" 
						+ ") AS ima2\n" 
						+ "ON (SELECT Id FROM OPENXML(XmlData, '/News') WITH (ID NVARCHAR(64) 'Source')) = ima2.Source\n"
						+ "AND (SELECT Created FROM OPENXML(XmlData, '/News') WITH (Created NVARCHAR(32) 'Created')) =ima2.Last\n";
			}
			
			List<XML_node> items = getContext().getFirstQueryService().queryDocuments(query);

			if (items != null) {
				for (XML_node x : items) {
					if (getContext().getDefaultPersistentStore().isXMLDB()) {
						// XMLDB results come back as documents, so the Abo root element is taken
						// before reading its children.
						x = x.getRootElement();
					}
					String xSource = x.xpath_text("./Source");
					String xLast = "";
					if (getContext().getDefaultPersistentStore().isXMLDB()) {
						xLast = x.xpath_text("./Last");
					} else if (getContext().getDefaultPersistentStore().isSQLDB()) {
						// The SQL rows expose the timestamp as Created, not Last.
						xLast = x.xpath_text("./Created");
					}
					// If a source appears twice, the later row replaces the earlier one.
					abos.put(xSource, xLast);
				}
			}
		} catch (final Exception e) {
			Assert.debug(e);
		}
		return abos;
	}

	@SuppressWarnings("unchecked")
	private void gen_rss(XmlDocument doc) throws XSLException, Managed_exception {
		XSL_transformer xslt = XSL_transformer.create(new Managed_stylesheet("evvemex/ima/config/rss/1.1/gen_rss.xsl"));
		xslt.setURIResolver(new IMA_xsl_uri_resolver(doc));

		XmlDocument target = xslt.transform(doc, JAXP_document.class);

		Managed_document odoc = Managed_document.load(Managed_document_id.get("/db/ima/Config/RSS.xml"));

		odoc.xml_root_element(target.getRootElement());
		odoc.setChanged();

		odoc.store(File_line.file_line("rss_task"));
	}

	@SuppressWarnings("unchecked")
	private void gen_news(XmlDocument doc) throws XSLException, Managed_exception {
		XSL_transformer xslt = XSL_transformer.create(new Managed_stylesheet("evvemex/ima/news/1.1/gen_news.xsl"));
		xslt.setOutputResolver(new SplitResultResolver());

		Map<String, List<String>> parameters = new HashMap<String, List<String>>();

		List<String> news = new ArrayList<String>();

		try {
			ManagedDocumentFetchRequest<News> fr = new ManagedDocumentFetchRequest<News>("News");

			for (final Managed_document md : getContext().execute(fr)) {
				if (md == null) {
					continue;
				}
				News n = (News) md;

				// Each entry has the form "id;read;archived", for example
				// "/db/ima/News/n1.xml;true;false", and is passed to the stylesheet as
				// existing_news. If the fetch fails, the list is left empty or partial.
				news.add(n.id().absolute_id() + ";" + n.is_read() + ";" + n.is_archived());
			}
		} catch (final Exception e) {
			Assert.debug(e);
		}

		parameters.put("existing_news", news);
		xslt.setParameters(parameters);

		xslt.transform(doc, String.class);
	}

	/**
	 * Gives each secondary result of gen_news.xsl its own in-memory writer, then parses and stores
	 * that result in close.
	 */
	private class SplitResultResolver implements OutputResolver {

		@Override
		public Result resolve(String href, String base) {
			StringWriter w = new StringWriter(1024);

			return new StreamResult(w);

		}

		@Override
		public void close(Result result) {
			// After a cancel, any result still buffered is dropped without being stored.
			if (isCanceled()) {
				return;
			}

			StreamResult sr = (StreamResult) result;
			StringWriter w = (StringWriter) sr.getWriter();

			try {
				XmlDocument doc = Xml.load(w.toString(), DocumentType.TINY_TREE);

				String news_id = doc.getRootElement().attr_val("id");
				Managed_document_id mdid = new Managed_document_id(news_id);
				// Only ids inside the News collection are stored; any other id is skipped with a
				// debug warning.
				if (!isNewsId(mdid.absolute_id())) {
					Assert.debug("Warning: News document outside of News collection: " + news_id);
					return;
				}
				Managed_document mdoc = new Managed_document(mdid);
				mdoc.xml_root_element(doc.getRootElement());
				mdoc.setChanged();
				mdoc.transform_enabled(false); // !XSL-Transformation
				mdoc.store(File_line.file_line("rss_task"));

				storedItems.add(mdoc.id().absolute_id());
			} catch (final Exception e) {
				Assert.debug(e);
				// Store failures propagate out of close as a RuntimeException, after the error is
				// logged.
				throw new RuntimeException(e);
			}
		}

		private boolean isNewsId(String absoluteId) {
			// The check ignores case, so "/DB/ima/News/a.xml" passes, but any id containing ".."
			// is rejected even under the prefix.
			return absoluteId != null && absoluteId.toLowerCase(Locale.ROOT).startsWith("/db/ima/news/") && !absoluteId.contains("..");
		}

	}

	/**
	 * Needs a non-null doc. gen_rss runs only when /rss/SourceList exists, while gen_news runs
	 * every time, and storedItems is then processed. Transformation and store errors are rethrown
	 * unchecked so executionStopped can report them.
	 */
	private void save(XmlDocument doc) {
		try {
			if (doc.xpath_elem("/rss/SourceList") != null) {
				gen_rss(doc);
			}
			gen_news(doc);

			notifyChangedItems();
		} catch (XSLException | Managed_exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Refreshes or deregisters the cached documents stored by this task.
	 */
	public void notifyChangedItems() {
		for (final String mid : storedItems) {
			if (isCanceled()) {
				return;
			}
			try {
				final Managed_document cachedVersion = getContext().getRegisteredDocument(mid);
				if (cachedVersion != null && cachedVersion.isTransient()) {
					getContext().deregister(mid);
				} else if (cachedVersion != null) { // only refresh objects that are still valid!
					cachedVersion.refresh();
				}
			} catch (final Exception e) {
				throw new RuntimeException(e);
			}
		}

		storedItems.clear();
	}

	/**
	 * With source ids, selects News whose Source equals any of them. Without ids, it adds one "ne"
	 * predicate per Source ID configured in RSS.xml. Archived news is kept unless forceArchive is
	 * set. Each match is removed from the persistent store, and any exception ends the run with a
	 * debug warning.
	 */
	private void clearNewsForSources(String source, Boolean forceArchive) {
		System.currentTimeMillis();
		try {
			ManagedIdFetchRequest fr = new ManagedIdFetchRequest("News");

			if (!StringUtil.isEmpty(source)) {
				CompoundPredicate p = new CompoundPredicate("or");
				for (String id : source.split(";")) {
					p.add(new Predicate("Source", "eq", id));
				}
				fr.add(p);
			} else {
				Managed_document rssConfig = Managed_document.load("/db/ima/Config/RSS.xml");
				XML_element sourcesElement = rssConfig.xpath_elem("/*/Sources");
				if (sourcesElement != null && sourcesElement.has_child_nodes()) {
					for (XML_element elem : sourcesElement.child_elements()) {
						if (isCanceled()) {
							break;
						}
						fr.add(new Predicate("Source", "ne", elem.xpath_text("ID")));
					}
				}
			}
			if (isCanceled()) {
				return;
			}
			if (!forceArchive) {
				fr.add(new Predicate("Archiv", "eq", "false"));
			}
			List<Managed_document_id> mids = getContext().execute(fr);
			if (mids != null) {
				for (int i = 0; i < mids.size(); i++) {
					if (isCanceled()) {
						break;
					}
					final Managed_document doc = Managed_document.load(mids.get(i));
					getPersistentStore().remove_document(doc, File_line.file_line("clearNewsForSources"));
				}
			}
		} catch (final Exception me) {
			Assert.debug("Warning: Exception while clearing News in persistent store");
		}
	}

	/**
	 * Removes non-archived News whose Ende is set and sorts before the current local time. The
	 * "yyyy-MM-dd HH:mm:ss" pattern makes text order follow time order, so "lt" works as a time
	 * comparison. Only Managed_exception is caught here.
	 */
	private void clearExpiredNews() {
		if (SystemUtil.IDE_MODE) {
			SystemUtil.logger.info("start clearing expired news");
		}
		System.currentTimeMillis();
		try {
			ManagedIdFetchRequest fr = new ManagedIdFetchRequest("News");

			fr.add(new Predicate("Archiv", "eq", "false"));
			Date date = new Date();
			String dateValue = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
			fr.add(new Predicate("Ende", "lt", dateValue));
			fr.add(new Predicate("Ende", "ne", ""));
			List<Managed_document_id> mids = getContext().execute(fr);
			if (mids != null) {
				if (SystemUtil.IDE_MODE) {
					SystemUtil.logger.info("clear expired news: " + mids.size());
				}
				for (int i = 0; i < mids.size(); i++) {
					if (isCanceled()) {
						break;
					}
					final Managed_document doc = Managed_document.load(mids.get(i));
					getPersistentStore().remove_document(doc, File_line.file_line("clearExpiredNews"));
				}
			}
		} catch (final Managed_exception me) {
			Assert.debug("Warning: Exception while getting unread news count for main menu bubble");
		}
	}

	private void markRead(String source) {
		try {
			if (!StringUtil.isEmpty(source)) {
				// Each semicolon-separated id is loaded, upgraded to RICH, marked Gelesen and
				// stored asynchronously; an exception on one id skips the ids after it.
				for (String id : source.split(";")) {
					if (isCanceled()) {
						return;
					}
					Managed_document m = Managed_document.load(id);
					m.assign();
					m.turn_into(Managed_document.StateType.RICH);

					m.set("Gelesen", true);
					m.setChanged();
					m.store_async();
				}
			}
		} catch (final Exception e) {
			Assert.debug(e);
		}
		notifyChangedItems();
	}

	@Override
	protected void executionStopped(boolean success) {
		if ("getNews".equals(getSubaction())) {
			if (success && !isCanceled()) {
				setSyncFinished();
				setLastSync();

				RSS_task clearExpiredTask = new RSS_task("clearExpiredNews", null);
				clearExpiredTask.executor(executor());
				clearExpiredTask.setAsynchronousEnabled(isAsynchronousEnabled());
				clearExpiredTask.execute();
			} else {
				setSyncError();
			}
		}

		if (!success) {
			Throwable e = getException();
			if (e instanceof RuntimeException) {
				Error_support.report(e);

				Message_dialog d = new Message_dialog("Aktion konnte nicht durchgeführt werden", e.getMessage());
				d.show();
			}
		} else if (!isCanceled()) {
			Map<String, String> followUpParams = new HashMap<String, String>();
			// Follow-up tasks receive only the refreshDialog setting, not the other parameters of
			// this task.
			followUpParams.put("refreshDialog", Boolean.toString(refreshDialogOnStop));
			if ("removeAbos".equals(getSubaction()) || "subscribeAbo".equals(getSubaction())) {
				RSS_task getAbosTask = new RSS_task("getAbos", followUpParams);
				getAbosTask.executor(executor());
				getAbosTask.setAsynchronousEnabled(isAsynchronousEnabled());
				getAbosTask.execute();
			}
			if ("getAbos".equals(getSubaction())) {
				RSS_task clearNewsTask = new RSS_task("clearNewsForSources", followUpParams);
				clearNewsTask.executor(executor());
				// Unlike the getAbos follow-up, clearNewsForSources and getNews are always run
				// asynchronously, whatever this task's setting.
				clearNewsTask.setAsynchronousEnabled(true);
				clearNewsTask.execute();
			}
			if ("getAbos".equals(getSubaction()) || "addFeed".equals(getSubaction())) {
				RSS_task getNewsTask = new RSS_task("getNews", followUpParams);
				getNewsTask.executor(executor());
				getNewsTask.setAsynchronousEnabled(true);
				getNewsTask.execute();
			}
		}
		if (refreshDialogOnStop) {
			// Seite NACH Abschluss des syncs neu laden
			Application.getWindowManager().getActiveWindow().refreshPage();
		}
		RSS_task.execute = false;
	}

	/**
	 * The device id is kept in the syncML memento. When it is missing, a new one is fetched, and
	 * the store's id prefix is set to its last dash-separated segment: "abc-123" gives "123", and
	 * an id without a dash is used whole.
	 */
	private String getDeviceId() throws IOException {
		String deviceId = getRootMemento().getString("deviceid");

		if (StringUtil.isEmpty(deviceId)) {
			deviceId = createNewDeviceId();
			String[] id = deviceId.split("-");
			String deviceIdPrefix = id[id.length - 1];
			getPersistentStore().setIdPrefix(deviceIdPrefix);
		}
		return deviceId;
	}

	/**
	 * The syncML child holds the device id, separate from the syncRSS child that getMemento uses
	 * for sync flags; both are created when absent.
	 */
	private Memento getRootMemento() {
		return Application.getInstance().getMemento().getChild("syncML", true);
	}

	private String createNewDeviceId() throws IOException {
		IMA_msg_handler widget = (IMA_msg_handler) Application.getInstance().getBean("rssMessageHandler");
		InvedawebMessagingConfiguration config = (InvedawebMessagingConfiguration) widget.getConfiguration();
		IMA_message request = MessagingFactory.createMessage("", "", "GetDeviceId");
		request.setUsername(config.getUser());

		Element user = request.appendBodyElement("user");
		user.setAttributeValue("name", config.getUser());
		user.setAttributeValue("pwd", StringUtil.md5Decode(config.getPassword().getBytes()));

		IMA_message response = widget.message(request);

		// Stored right away, so later tasks reuse the id without another server call.
		String deviceId = ((Element) response.getNode("/message/body/device_id")).getValue();
		getRootMemento().putString("deviceid", deviceId);
		return deviceId;
	}

	private Memento getMemento() {
		return Application.getInstance().getMemento().getChild("syncRSS", true);
	}

	/**
	 * Returns -1 when no value has been stored.
	 */
	public long getLastSync() {
		Long last = getMemento().getLong("lastSync");
		return last == null ? -1 : last;
	}

	public long getNextSync() {
		Long next = getMemento().getLong("nextSync");
		return next == null ? -1 : next;
	}

	private void setLastSync() {
	}

	private void setSyncStarted() {
		getMemento().putBoolean("syncStarted", true);
	}

	private void setSyncFinished() {
		getMemento().putBoolean("syncStarted", false);
	}

	/**
	 * A missing flag counts as false, as in isSyncError.
	 */
	public boolean isSyncStarted() {
		Boolean started = getMemento().getBoolean("syncStarted");
		if (started == null) {
			return false;
		}
		return started;
	}

	public boolean isSyncError() {
		Boolean error = getMemento().getBoolean("syncError");
		if (error == null) {
			return false;
		}
		return error;
	}

	private void setSyncError() {
		getMemento().putBoolean("syncError", true);
	}

	private void setSyncSuccess() {
		getMemento().putBoolean("syncError", false);
	}

	/**
	 * Resolved lazily on first use and reused for the rest of the task.
	 */
	private Managed_context getContext() {
		if (ctx == null) {
			ctx = Managed_context.getDefaultContext();
		}
		return ctx;
	}

	private Persistent_store getPersistentStore() {
		if (ps == null) {
			ps = getContext().getDefaultPersistentStore();
		}
		return ps;
	}
	
	@Override
	public Optional<Integer> interval_period_in_seconds() {
		// alle 30 Minuten
		return Optional.of(1800);
	}
}
