/*
 * Synchronizes the revisions of locally managed documents with a remote WebDAV archive. It
 * downloads revisions whose remote copy is complete and uploads local revisions that the archive
 * lacks. asyncExecution drives a run: it reads the device id and resolves the storage id through
 * getStorage, which reads or creates /storage.xml. It then calls exchange for every Document, or
 * exchangeDocument for the single document named by the "id" parameter. getHandler lazily builds
 * the WebDAV connection from settings that getWebDAVConfig obtains through the message sent by
 * requestWebDAV. Each revision's storage attribute records which storage holds it and is kept by
 * setStorageID and setNoStorageID, while counters, space figures and per-direction flags live in
 * the "syncArchive" memento and are finalised in executionStopped.
 */
package net.evvemex.ima.task;

import fad.app.impl.Application;
import fad.app.impl.dialog.Message_dialog;
import fad.lang.Types;
import fad.messaging.IMA_message;
import fad.messaging.IMA_msg_handler;
import fad.messaging.MessagingFactory;
import fad.messaging.WebDAVHandler;
import fad.messaging.config.InvedawebMessagingConfiguration;
import fad.swingXt.Memento;
import fad.swingXt.task.Task;
import fad.swingXt.task.Task_base;
import fad.timemachine.INTimeMachine;
import fad.timemachine.RevisionNotFoundException;
import fad.token.Token;
import fad.token.TokenManager;
import fad.token.TokenRequestException;
import fad.util.Assert;
import fad.util.LogUtils;
import fad.util.StringUtil;
import fad.util.io.Files;
import fad.xml.dom.Element;

import fusion.lang.Strings;

import ima.sync.archive.SyncArchive;
import ima.sync.archive.SyncArchiveException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.logging.Logger;

import managed_data.Fetch_request_iterator_base;
import managed_data.File_line;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_fetch_request;
import managed_data.Query_persistent_store;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.Xml;
import ixrerix.XmlDocument;

public class ImaSyncArchiveTask extends Task_base
{
	private static final Query_persistent_store persistentStorage = (Query_persistent_store) Managed_context.getDefaultContext().getDefaultPersistentStore();
	/**
	 * Counters filled by exchangeDocument: all counts revisions seen, local and remote count
	 * revisions settled on each side, and missing counts downloads that failed or could not be
	 * verified.
	 */
	private static class ExchangeInfo {
		public int all, local, remote, missing;
	}

	/**
	 * Values read from a document's XML by asyncExecution for a single-document run;
	 * refresh_not_found lets revisions marked with not_found be fetched again.
	 */
	private static class DocumentInfo {
		public String id, description, fileType, completion;
		public List<XML_node>  revisions;
		public boolean refresh_not_found;
	}

	public static final Logger logger = LogUtils.getLogger("ima");

	public enum Direction
	{
		UP, DOWN, BOTH, NONE
	};

	public static final String NAMESPACE_EVVEMEX = "http://www.evvemex.net/sync";
	public static final String NAMESPACE_DAV = "DAV:";
	public static final String ID = "__sync_archive_task__";
	private final boolean taskManagerEnabled = true;
	private final Direction direction;
	private WebDAVHandler handler;
	private String storageId, deviceId;
	/**
	 * Storage attribute value that setNoStorageID writes to mark a revision as not held by any
	 * storage.
	 */
	public static String not_found = "0";
	private Managed_document document;


	
	/**
	 * Property names that checkFileInfo compares between a local file and the properties reported
	 * by the archive.
	 */
	private static final HashSet<String> checkProperties = new HashSet<String>(Arrays.asList("encHash", "encHash", "decHash", "encSize", "decSize"));

	/**
	 * Properties requested by each PROPFIND, grouped by namespace; the answer is read as a map
	 * whose "" entry holds one map per namespace, from which encSize and getcontentlength are
	 * taken and compared.
	 */
	private static final Map<String, Set<String>> requestProperties;
	static
	{
		Map<String, Set<String>> nsep = new HashMap<String, Set<String>>();
		nsep.put(NAMESPACE_EVVEMEX, new HashSet<String>()
		{
			{
				add("encHash");
				add("decHash");
				add("encSize");
				add("decSize");
				add("encryption");
			}
		});
		nsep.put(NAMESPACE_DAV, new HashSet<String>()
		{
			{
				add("getcontentlength");
			}
		});
		requestProperties = nsep;
	}

	@Override
	public boolean isTalkable()
	{
		return false;
	}

	/**
	 * Only Direction.BOTH performs an exchange in asyncExecution; the direction also selects the
	 * memento child that holds lastSync and the flags.
	 */
	public ImaSyncArchiveTask(Direction direction)
	{
		super(ID);
		this.direction = direction;

	}

	public static ImaSyncArchiveTask archive_task()
	{
		return archive_task(null);
	}

	/**
	 * If a task with ID is already running, that instance is returned with the document set on it,
	 * and the freshly built task is dropped.
	 */
	public static ImaSyncArchiveTask archive_task(Managed_document document)
	{
		ImaSyncArchiveTask task = new ImaSyncArchiveTask(Direction.BOTH);
		Collection<?> tasks = Task_base.running_tasks(ID);
		if (tasks.size() > 0) {
			task = (ImaSyncArchiveTask) tasks.iterator().next();
		}
		task.document = document;

		return task;
	}
	
	/**
	 * Resolves the storage id and caches it in the static storageid once it is non-null, so later
	 * calls and instances skip the server. The archive's /storage.xml is fetched into a temporary
	 * file, and on success its Storage/ID is used. deviceId must be set beforehand, because it is
	 * written into a newly created storage.xml.
	 */
	private String getStorage()
	{
		if (storageid != null) return storageid;
		File storageFile = null;
		try {
			WebDAVHandler handler = getHandler();
			storageFile = Files.createTempFile("storage", ".xml");
			handler.get("/storage.xml", storageFile);
			if (handler.resSuccessful()) { // storage already exists
				XmlDocument storageXML = Xml.load(Xml.xml_input_source(storageFile), Xml.DocumentType.TINY_TREE);
				if (storageXML != null) storageid = storageXML.xpath_text("Storage/ID");
			}
			else if (handler.getStatusCode() == 404) { // create new storage id
				// A missing storage.xml (404) yields a random id from 0 to 99999; for example id
				// 4217 is written as <Storage><ID>4217</ID><Device>…</Device></Storage> and
				// uploaded as the new /storage.xml.
				storageid = Integer.toString(new Random().nextInt(100000));
				
				FileWriter fw = new FileWriter(storageFile, true);
				try {
					fw.write("<?xml version=\"1.0\" encoding=\"iso-8859-15\"?>");
					fw.write("<Storage><ID>");
					fw.write(storageid);
					fw.write("</ID><Device>");
					fw.write(deviceId);
					fw.write("</Device></Storage>");
					fw.flush();
				} finally {
					fw.close();
				}
				handler.put(storageFile, "/storage.xml");
				// If the upload fails, the id returns to null, so nothing is cached and the next
				// call tries again.
				if (!handler.resSuccessful()) storageid = null;
			}
			// Any status other than success or 404 leaves the id null; an exception is only
			// reported through Assert.debug.
		} catch (Exception ex) {
          Assert.debug(ex);
		} finally {
			// The temporary file is removed in every case, including after an exception.
			if (storageFile != null) storageFile.delete();
		}
		return storageid;
	}
  
	/**
	 * Returns an iterator over the ids of all Document entities in the default persistent store;
	 * any failure is reported through Assert.debug and turned into a SyncArchiveException.
	 */
	public static Fetch_request_iterator_base getDocuments() throws SyncArchiveException
	{
		try {
			Managed_context default_context = Managed_context.getDefaultContext();
			Query_persistent_store store = (Query_persistent_store) default_context.getDefaultPersistentStore();
			default_context.getFirstQueryService();
			System.currentTimeMillis();
			Fetch_request_iterator_base documents;
			documents =store.iterator(new Managed_fetch_request.ManagedIdFetchRequest("Document"));
			return documents;
		}
		catch(Exception e) { Assert.debug(e); throw new SyncArchiveException("Could not query documents from database."); } 
    
  
  }
	
	/**
	 * Full run over every Document. For each revision it decides between download and upload from
	 * the revision's storage attribute and the sizes reported by PROPFIND, and it tallies all,
	 * local and remote counts into the root memento. Progress advances once per document. A cancel
	 * check before each document and revision returns at once, which also skips the final memento
	 * write.
	 */
	private void exchange() throws Exception
	{
		WebDAVHandler handler = getHandler();

		if (isCanceled()) return;
		// A null handler here means the WebDAV URL supplied by the server was malformed.
		if (handler == null) throw new SyncArchiveException(SyncArchiveException.Type.INTERNAL_ERROR);

		setDescription("lokale Archiv-Informationen sammeln");
		if (isCanceled()) return;

		Fetch_request_iterator_base documents = getDocuments();
		// The document count sizes the progress range, matching the one fireProgressIncremented
		// call per document.
		int doc_count = documents.count();
		if (isCanceled()) return;
		
		fireProgressStarted(0, doc_count);
				
		setDescription("Dokumente zum Ablgeichen ermitteln");

		Map<String, Object> response = null, current_props = null;
		String status = null, responseText = null;

		int revision = 1;
		int localCount = 0, remoteCount = 0, allCount = 0;

		// get count from memento
		Integer allRevo = getRootMemento().getInteger("all");
		// allRev is the total reached by an earlier run; intermediate checkpoints are written only
		// once this run goes past it.
		int allRev = allRevo==null?0:allRevo.intValue();

		setDescription("Dokumente werden verarbeitet");
		
		while (documents.hasNext()) {
			if (isCanceled()) return;
			try {
        fireProgressIncremented();
        Managed_document_id mdoc_id = documents.next();
        XML_element doc = documents.persistentStore().load_xml_document(mdoc_id,Xml.DocumentType.TINY_TREE).getRootElement();
        
				List<XML_node> revisions = doc.xpath("Revisions/Revision");
          
        String id_str = doc.xpath_text("@id");
  			String description = doc.xpath_text("@description");

        String fileType = doc.xpath_text("FileType");
        String paper = doc.xpath_text("Paper");
        String completion = doc.xpath_text("Completion").trim();
        
        // The suffix selects the local file variant: FileType "doc" gives "ext.doc"; with no
        // FileType, an empty Completion gives "pdf" and any other gives "cpl".
        String whichSuffix = "";
        if (!"".equals(fileType)) {
          whichSuffix = "ext." + fileType;
  			} else {
          // sonst ist es ein pdf bzw. Komplettierter Text, aber das ist nicht pdf!
  				whichSuffix = "".equals(completion) ? "pdf" : "cpl";
  			}
        
        // Documents with a Paper value add one to every counter and skip all revision handling.
        if (!paper.isEmpty() && !paper.equals("")) {
          localCount++;remoteCount++;allCount++;
          continue;
        }
				else for (int i=0; i<revisions.size(); i++) {
					XML_node revisionNode = revisions.get(i);

					if (isCanceled()) return;

					allCount++;
					status = revisionNode.xpath_text("@storage");
					response = null;
					current_props = null;
					responseText = revisionNode.xpath_text("@revision");
					if (Strings.isEmpty(responseText)) continue;
					// A revision is processed only if its revision attribute equals its 1-based
					// position; for example the second node must carry revision="2". setStorageID
					// and setNoStorageID address the node by that same position.
					if (!responseText.equals(String.valueOf(i + 1))) continue;

					boolean downloaded = false;
					boolean update = false;
					revision = Integer.parseInt(responseText);
					// filename is the remote name used for every PROPFIND of this revision.
					String filename = SyncArchive.getEncodedIdentifier(id_str, revision);

					// local! (Download possible)
					if (!Strings.isEmpty(status) && !not_found.equals(status)) {

						// check if the remote file exists with the correct size additionally to the locally stored file
						File file = SyncArchive.getInstance().checkRevisionDownload(id_str, whichSuffix, revision);
						// When checkRevisionDownload gives no file, the revision counts as local
						// without contacting the server.
						if (file != null) {
							response = (Map) handler.propfind(filename, requestProperties);
							if (response != null) current_props = (Map<String, Object>) response.get("");

							// Without remote properties the revision is still treated as
							// downloadable. With properties, it is downloadable only when
							// getcontentlength equals encSize (for example 2048 and 2048), and a
							// local file shorter than that is fetched in update mode.
							if (current_props == null) downloaded = true;
							else {
								Map<String, Object> info = (Map<String, Object>) current_props.get(ImaSyncArchiveTask.NAMESPACE_EVVEMEX);
								Map<String, Object> dav = (Map<String, Object>) current_props.get(ImaSyncArchiveTask.NAMESPACE_DAV);
								int contentLength = Types.decodeInt(dav.get("getcontentlength"), -1);
								int encSize = Types.decodeInt(info.get("encSize"), -1);
								if (contentLength != -1 && contentLength == encSize) {
									downloaded = true;
									update = file != null && file.exists() && file.length() < contentLength;
								}
							}

							if (downloaded) {
								// checkRevisions must return a non-empty list before the transfer
								// starts; otherwise nothing is fetched and no counter changes.
								List<?> checkedFiles = SyncArchive.getInstance().checkRevisions(Collections.singletonList(file), id_str, whichSuffix);
								if (checkedFiles != null && checkedFiles.size() != 0) {
									setDescription("Lade " + description + " (Rev" + revision + ")");
									handler.get(file.getName(), file, update);
									if (handler.resSuccessful()) {
										// Without remote properties the file check fails.
										Map<String, Object> info = current_props == null ? null : (Map<String, Object>) current_props.get(ImaSyncArchiveTask.NAMESPACE_EVVEMEX);
										String encryption = info == null ? null : (String) info.get("encryption");
										if (Strings.isEmpty(encryption)) encryption = "SES";
										// An empty decHash in the remote properties marks the
										// revision as not found before the file check runs.
										if (info != null && "".equals(info.get("decHash"))) setNoStorageID(id_str, revision);

										// The revision counts as local only when the fetched file
										// matches the remote properties and putRevisions stores it
										// under the reported encryption, which defaults to SES.
										// The storage attribute then moves to this storage if it
										// named another one; otherwise the revision is marked not
										// found.
										if (info != null && SyncArchive.getInstance().checkFileInfo(file, info, checkProperties)
												&& SyncArchive.getInstance().putRevisions(Collections.singletonList(file), id_str, whichSuffix, encryption)) {
											localCount++;
											if (!status.equals(storageId)) setStorageID(id_str, revision);
										} else {
											setNoStorageID(id_str, revision);
										}
										// The fetched temporary file is deleted whether or not it
										// was accepted.
										file.delete();
									} else if (handler.getStatusCode() == 404) {
										// A 404 marks the revision as not found; other failed
										// statuses leave the attribute untouched.
										setDescription("Nicht gefunden:" + description);
										setNoStorageID(id_str, revision);
									}
								}
							} else localCount++;
						} else localCount++;
					}

					// remote! (Upload possible)
					if (!downloaded && (Strings.isEmpty(status) || !status.equals(storageId))) {
						// Upload is considered when nothing was downloaded and the revision is
						// unassigned or belongs to another storage; otherwise the revision counts
						// as remote.
						setDescription("Prüfe Upload " + description);
						String uploadPath = SyncArchive.getInstance().checkRevisionUpload(id_str, whichSuffix, revision);
						// Without an upload path nothing is sent, and the revision is marked as
						// not found unless it already is.
						if (uploadPath == null) {
							if (!not_found.equals(status)) {
								// try to store not found
								setNoStorageID(id_str, revision);
							}
						} else {
							boolean uploaded = false;
							boolean resume = false;
							List<File> revisions_files = null;
							// The PROPFIND answer from the download step is reused when there was
							// one.
							if (response == null) {
								response = (Map) handler.propfind(filename, requestProperties);
								if (response != null) current_props = (Map<String, Object>) response.get("");
							}

							if (current_props == null) uploaded = false;
							else {
								// just upload if the remote file doesn't exist with the correct size
								Map<String, Object> info = (Map<String, Object>) current_props.get(ImaSyncArchiveTask.NAMESPACE_EVVEMEX);
								Map<String, Object> dav = (Map<String, Object>) current_props.get(ImaSyncArchiveTask.NAMESPACE_DAV);
								int contentLength = Types.decodeInt(dav.get("getcontentlength"), -1);
								int encSize = Types.decodeInt(info.get("encSize"));
								// A remote file whose length equals encSize is complete, so only
								// the storage attribute is set. A failure there is logged and no
								// upload follows.
								if (contentLength != -1 && contentLength == encSize) {
									uploaded = true;
									try {
										setStorageID(id_str, revision);
									} catch (Exception ex) {
										logger.warning(String.format("SyncArchive - Document '%s' could not be stored, adding storage ID failed", filename));
									}
								} else {
									uploaded = false;

									// get local revisions, if the remote file is locally stored and we want to upload the whole file, we also want to check if local and remote file are the same
									if (info != null && deviceId.equals(info.get("device"))) {
										revisions_files = SyncArchive.getInstance().getRevisions(id_str, whichSuffix, revision, "GPG");
										// resume is true only when the remote copy came from this
										// device and the first local GPG revision matches its
										// properties.
										if (revisions_files != null && revisions_files.size() > 0) resume = SyncArchive.getInstance().checkFileInfo(revisions_files.get(0), info, checkProperties);
									}
								}
							}

							if (isCanceled()) return;

							if (!uploaded) {
								setDescription("Sichere " + description + " (Rev" + revision + ")");
								if (revisions_files == null) revisions_files =  SyncArchive.getInstance().getRevisions(id_str, whichSuffix, revision, "GPG");

								if (isCanceled()) return;

								if (revisions_files != null && revisions_files.size() > 0) {
									try {
										// A fresh upload first puts an empty resource, then
										// attaches the file's info with encryption GPG through
										// PROPPATCH, so later runs can compare sizes and hashes. A
										// resumed upload skips both steps.
										if (!resume) {
											handler.put(null, uploadPath);
											Map<String, Object> newDocumentProps = new HashMap<String, Object>();
											Map<String, Object> documentprops = (Map) SyncArchive.getInstance().getFileInfo(revisions_files.get(0), "GPG");
											if (documentprops == null) {
												logger.warning(String.format("SyncArchive - Could not upload Document '%s' (Revision %s), because the local file was broken", id_str, revision));
												// A local file without readable info skips to the
												// next revision without uploading.
												continue;
											}
											documentprops.put("encryption", "GPG");
											newDocumentProps.put(ImaSyncArchiveTask.NAMESPACE_EVVEMEX, documentprops);
											handler.proppatch(uploadPath, (Map) newDocumentProps);
										}

										// Only a successful transfer assigns this storage, deletes
										// the local upload file and counts the revision as remote.
										handler.put(revisions_files.get(0), uploadPath, resume);
										if (handler.resSuccessful()) {
                      setStorageID(id_str, revision);
											revisions_files.get(0).delete();
											remoteCount++;
										}
									} catch (Exception e) {
										Assert.debug(e);
									}
								}
							}
						}
					} else remoteCount++;
				}
			} catch (Exception e) {
				// A failure inside one document is only reported, so the loop goes on with the
				// next document.
				Assert.debug(e);
			}

			// Checkpoint: counters are saved after a document when the revision total exceeds the
			// earlier run's total and is a multiple of 50, for example 150 after a previous 120.
			// Because one document can add several revisions, a multiple may be passed over
			// without a save.
			if (allRev < allCount && (allCount % 50) == 0) {
				getRootMemento().putInteger("all", allCount);
				getRootMemento().putInteger("local", localCount);
				getRootMemento().putInteger("remote", remoteCount);
			}
		}

		// The final counters are written only when the loop finishes without cancellation.
		getRootMemento().putInteger("all", allCount);
		getRootMemento().putInteger("local", localCount);
		getRootMemento().putInteger("remote", remoteCount);
	}

	/**
	 * Shared memento node holding the counters, the storage id, space figures, the custom flag and
	 * the per-direction children.
	 */
	private static Memento getRootMemento()
	{
		return Application.getInstance().getMemento().getChild("syncArchive", true);
	}

  /**
   * Returns the id saved by asyncExecution; it can be read without a task instance.
   */
  public static String getStorageID() {
    return getRootMemento().getString("StorageId");
  }
    
	/**
	 * Per-direction child whose id is the direction name, for example "BOTH". It holds lastSync,
	 * syncStarted and syncError.
	 */
	private Memento getMemento(Direction direction)
	{
		return getRootMemento().getChildById("source", direction.name(), true);
	}

	/**
	 * Returns -1 when no sync has been recorded for this direction.
	 */
	public long getLastSync()
	{
		Long last = getMemento(direction).getLong("lastSync");
		return last == null ? -1 : last;
	}

	private void setSyncStarted()
	{
		getMemento(direction).putBoolean("syncStarted", true);
	}

	private void setSyncFinished()
	{
		getMemento(direction).putBoolean("syncStarted", false);
	}

	/**
	 * syncStarted stays true after a failed or canceled run, because only the success path of
	 * executionStopped clears it.
	 */
	public boolean isSyncStarted()
	{
		Boolean started = getMemento(direction).getBoolean("syncStarted");
		return started == null ? false : started;
	}

	private void setSyncError()
	{
		getMemento(direction).putBoolean("syncError", true);
	}

	/**
	 * A successful BOTH run also clears the error flags of UP and DOWN.
	 */
	private void setSyncSuccess()
	{
		getMemento(direction).putBoolean("syncError", false);
		if (direction.equals(Direction.BOTH)) {
			getMemento(Direction.UP).putBoolean("syncError", false);
			getMemento(Direction.DOWN).putBoolean("syncError", false);
		}
	}

	public boolean isSyncError()
	{
		Boolean started = getMemento(direction).getBoolean("syncError");
		return started == null ? false : started;
	}



	private void setLastSync()
	{
		getMemento(direction).putLong("lastSync", System.currentTimeMillis());
	}

	@Override
	protected int getExecutionPriority()
	{
		return 5;
	}

	/**
	 * Builds the WebDAV handler once and keeps it in the field, so later calls and cancel share
	 * it. Settings come from getWebDAVConfig with one token retry allowed. A malformed URL leaves
	 * the field null, so the next call tries again.
	 */
	public WebDAVHandler getHandler() throws Exception
	{
		if (handler == null) {
			Map<String, Object> cred = getWebDAVConfig(true);
			if (cred != null) {
				String webdatUrl = (String) cred.get("url");
				String webdav_username = (String) cred.get("user");
				String webdav_pw = (String) cred.get("pass");
				try {
					URL webdavURL = new URL(webdatUrl);
					handler = new WebDAVHandler(webdavURL);
					handler.addCredentials(webdavURL.getHost(), webdavURL.getPort(), null, null, webdav_username, webdav_pw);
					// proxy support
					String proxyHost = System.getProperty("http.proxyHost");
					String proxyPort = System.getProperty("http.proxyPort");
					String proxyUser = System.getProperty("http.proxyUser");
					String proxyPassword = System.getProperty("http.proxyPassword");
					String proxyScheme = System.getProperty("http.proxyScheme");
					if (!StringUtil.isEmpty(proxyHost)) {
						int proxyPortInt = 80;
						if (!StringUtil.isEmpty(proxyPort)) {
							proxyPortInt = Integer.valueOf(proxyPort);
						}
						handler.setProxy(proxyHost, proxyPortInt, proxyScheme, proxyUser, proxyPassword);
					}
				} catch (MalformedURLException e) {
					handler = null;
				}
			}
		}
		return handler;
	}

	/**
	 * Asks the server for WebDAV settings and returns host, port, path, url, user and pass; an
	 * error element in the answer becomes an exception instead. Space figures are kept in the root
	 * memento unless the server reports a custom storage, in which case they are removed.
	 */
	private static Map<String, Object> getWebDAVConfig(boolean retry) throws Exception
	{
		try {
			Element rootElem = requestWebDAV();
			String error = rootElem.queryValue("error");

			// The emptiness check also keeps a null error away from the string switch, which would
			// throw on null.
			if (!Strings.isEmpty(error)) {
				switch (error) {
					case "lock":
						throw new SyncArchiveException(SyncArchiveException.Type.LOCKED);
					case "credentials":
						throw new SyncArchiveException(SyncArchiveException.Type.INVALID_CREDENTIALS);
					case "space":
						// For a space error the figures are stored first, so they remain available
						// after the exception.
						if (rootElem.queryNode("space") != null) {
							getRootMemento().putString("space_total", rootElem.queryValue("space/total"));
							getRootMemento().putString("space_used", rootElem.queryValue("space/used"));
							getRootMemento().putString("space_free", rootElem.queryValue("space/free"));
							getRootMemento().putString("space_hint", rootElem.queryValue("space/hint"));
						}
						throw new SyncArchiveException(SyncArchiveException.Type.SPACE_EXCEEDED);
					case "internal":
						throw new SyncArchiveException(SyncArchiveException.Type.INTERNAL_ERROR);
					case "key":
                                                throw new SyncArchiveException(SyncArchiveException.Type.INVALID_KEY);
					// Token errors raise TokenRequestException, which the catch below turns into a
					// single retry.
					case "TOKEN_EMPTY":
					case "TOKEN_EXPIRED":
					case "TOKEN_INVALID":
						throw new TokenRequestException("New token needed", error);
					default:
						throw new SyncArchiveException(SyncArchiveException.Type.UNKNOWN_ERROR, "Unknown server error, returned status: " + error);
				}
			}
			Map<String, Object> data = new HashMap<String, Object>();
			boolean custom = !Strings.isEmpty(rootElem.queryValue("custom"));
			if (custom) {
				getRootMemento().putBoolean("custom", true);
				getRootMemento().remove("space_total");
				getRootMemento().remove("space_used");
				getRootMemento().remove("space_free");
				getRootMemento().remove("space_hint");
			} else {
				getRootMemento().putBoolean("custom", false);
				getRootMemento().putString("space_total", rootElem.queryValue("space/total"));
				getRootMemento().putString("space_used", rootElem.queryValue("space/used"));
				getRootMemento().putString("space_free", rootElem.queryValue("space/free"));
				getRootMemento().putString("space_hint", rootElem.queryValue("space/hint"));
			}

			data.put("host", rootElem.queryValue("host"));
			data.put("port", Integer.valueOf(rootElem.queryValue("port")));
			data.put("path", rootElem.queryValue("path"));
			data.put("url", rootElem.queryValue("url"));
			data.put("user", rootElem.queryValue("user"));
			data.put("pass", rootElem.queryValue("pass"));
			return data;
		} catch (TokenRequestException e) {
			// On a token error the stored token is cleared and the request repeated once.
			if (retry && ("TOKEN_EMPTY".equals(e.getCode()) || "TOKEN_EXPIRED".equals(e.getCode()) || "TOKEN_INVALID".equals(e.getCode()))) {
				SyncArchive.getInstance().getConfiguration().setToken(null);
				return getWebDAVConfig(false); // try again
			}
			throw e;
		} catch (IOException e) {
			// I/O failures of the request are wrapped into a SyncArchiveException.
			throw new SyncArchiveException(e);
		}
	}
  
	/**
	 * Single-document variant of exchange that works on values prepared in DocumentInfo and counts
	 * into info. Unlike exchange, revisions are not checked against their position. A download is
	 * attempted only for revisions already assigned to this storage or, with refresh_not_found,
	 * marked not_found, and each branch starts with its own PROPFIND. Revisions with an empty
	 * revision attribute count as broken and feed the cleanup at the end. Any exception is
	 * reported and rethrown as an INTERNAL_ERROR SyncArchiveException.
	 */
	private void exchangeDocument(DocumentInfo documentInfo, ExchangeInfo info) throws Exception
	{
		Map<String, Object> response = null, current_props = null;
		Map<String, Object> info_map = null, dav = null;
		String status = null, responseText = null;

		int revision = 1, broken = 0;
		if (isCanceled()) return;

		try {
			fireProgressIncremented();
      setDescription("Dokumente werden verarbeitet");
      List<XML_node> revisions = documentInfo.revisions;
  		String id_str = documentInfo.id;
  		String description =documentInfo.description;
      String fileType = documentInfo.fileType;
      String completion = documentInfo.completion;
      String whichSuffix = "";
  		if (!"".equals(fileType)) {
  			whichSuffix = "ext." + fileType;
  		} else {
  			// sonst ist es ein pdf bzw. Komplettierter Text, aber das ist nicht pdf!
  			whichSuffix = "".equals(completion) ? "pdf" : "cpl";
  		}

  		for (int i=0; i<revisions.size(); i++) {
  			XML_node revisionNode = revisions.get(i);

  			if (isCanceled()) return;

  			info.all++;
  			status = revisionNode.xpath_text("@storage");

  			response = null;
  			current_props = null;
  			info_map = null;
  			dav = null;
  			responseText = revisionNode.xpath_text("@revision");
  			if (Strings.isEmpty(responseText)) {
  				broken++;
  				continue;
  			}

  			boolean downloaded = false;
  			boolean update = false;
  			// missed records the missing count, so the closing branch can tell whether this
  			// revision's download failed.
  			int missed = info.missing;
  			revision = Integer.parseInt(responseText);
  			String filename = SyncArchive.getEncodedIdentifier(id_str, revision);

  			// local! (Download possible)
  			if ((status.equals(storageId)) || (status.equals(not_found) && documentInfo.refresh_not_found) ) {
  				WebDAVHandler handler = getHandler();
  				response = (Map) handler.propfind(filename, requestProperties);
  				if (response != null) {
  					current_props = (Map<String, Object>) response.get("");
  					if (current_props != null) {
  						info_map = (Map<String, Object>) current_props.get(ImaSyncArchiveTask.NAMESPACE_EVVEMEX);
  						dav = (Map<String, Object>) current_props.get(ImaSyncArchiveTask.NAMESPACE_DAV);
  					}
  				}

  				// check if the remote file exists with the correct size additionally to the locally stored file
  				File file = SyncArchive.getInstance().checkRevisionDownload(id_str, whichSuffix, revision);
  				// A download needs a local target from checkRevisionDownload. With remote
  				// properties the sizes must also match, as in exchange; otherwise the revision
  				// counts as local.
  				if (file != null) {
  					if (current_props == null) downloaded = true;
  					else {
  						int contentLength = Types.decodeInt(dav.get("getcontentlength"), -1);
  						int encSize = Types.decodeInt(info_map.get("encSize"), -1);
  						if (contentLength != -1 && contentLength == encSize) {
  							downloaded = true;
  							update = file != null && file.exists() && file.length() < contentLength;
  						}
  					}
  				}

  				if (downloaded) {
  					setDescription("Lade " + description + " (Rev" + revision + ")");
  					handler.get(file.getName(), file, update);
  					// A fetched file is accepted only when it matches the remote properties and
  					// putRevisions stores it. Any other result counts as missing and marks the
  					// revision not_found. A failed transfer counts as missing and broken but
  					// leaves the attribute unchanged.
  					if (handler.resSuccessful()) {
  						String encryption = info_map == null ? null : (String) info_map.get("encryption");
  						if (Strings.isEmpty(encryption)) encryption = "SES";

  						if (info_map != null && SyncArchive.getInstance().checkFileInfo(file, info_map, checkProperties)) {
  							if (SyncArchive.getInstance().putRevisions(Collections.singletonList(file), id_str, whichSuffix, encryption)) {
  								info.local++;
  							} else {
  								info.missing++;
  								setNoStorageID(id_str, revision);
  							}
  						} else {
  							info.missing++;
  							setNoStorageID(id_str, revision);
  						}
  						file.delete();
  					} else {
  						info.missing++;
  						broken++;
  					}
  				} else info.local++;
  			}

  			// remote! (Upload possible)
  			if (!downloaded && !status.equals(storageId)) {
  				// This branch runs for every revision that was neither downloaded nor assigned to
  				// this storage, including refreshed not_found revisions whose download did not
  				// start.
  				String uploadPath = SyncArchive.getInstance().checkRevisionUpload(id_str, whichSuffix, revision);
  				if (uploadPath != null) {
  					WebDAVHandler handler = getHandler();
  					response = (Map) handler.propfind(filename, requestProperties);
  					current_props = null;
  					if (response != null) {
  						current_props = (Map<String, Object>) response.get("");
  						if (current_props != null) {
  							info_map = (Map<String, Object>) current_props.get(ImaSyncArchiveTask.NAMESPACE_EVVEMEX);
  							dav = (Map<String, Object>) current_props.get(ImaSyncArchiveTask.NAMESPACE_DAV);
  						}
  					}

  					boolean uploaded = false;
  					boolean resume = false;
  					List<File> revisions_files = null;

  					if (current_props == null) uploaded = false;
  					else {
  						// just upload if the remote file doesn't exist with the correct size
  						int contentLength = Types.decodeInt(dav.get("getcontentlength"), -1);
  						int encSize = Types.decodeInt(info_map.get("encSize"));

  						// As in exchange, equal getcontentlength and encSize mean the remote copy
  						// is complete, so only the storage attribute is set.
  						if (contentLength != -1 && contentLength == encSize) {
  							uploaded = true;
  							try {
	  							setStorageID(id_str, revision);
  							} catch (Exception ex) {
  								logger.warning(String.format("SyncArchive - Document '%s' could not be stored, adding storage ID failed", filename));
  							}
  						} else {
  							uploaded = false;

  							// get local revisions, if the remote file is locally stored and we want to upload the whole file, we also want to check if local and remote file are the same
  							if (info_map != null && deviceId.equals(info_map.get("device"))) {
  								revisions_files = SyncArchive.getInstance().getRevisions(id_str, whichSuffix, revision, "GPG");
  								if (revisions_files != null && revisions_files.size() > 0) resume = SyncArchive.getInstance().checkFileInfo(revisions_files.get(0), info_map, checkProperties);
  							}
  						}
  					}

  					if (isCanceled()) return;

  					if (!uploaded) {
  						setDescription("Sichere " + description + " (Rev" + revision + ")");
  						if (revisions_files == null) revisions_files =  SyncArchive.getInstance().getRevisions(id_str, whichSuffix, revision, "GPG");

  						if (isCanceled()) return;

  						if (revisions_files != null && revisions_files.size() > 0) {
  							// local is counted as soon as local revision files exist, before the
  							// transfer is attempted.
  							info.local++;

  							try {
  								// A fresh upload creates an empty resource and sets its properties
  								// before the content is sent; a resumed upload continues the
  								// existing one.
  								if (!resume) {
  									handler.put(null, uploadPath);
  									Map<String, Object> newDocumentProps = new HashMap<String, Object>();
  									Map<String, Object> documentprops = (Map) SyncArchive.getInstance().getFileInfo(revisions_files.get(0), "GPG");
  									if (documentprops == null) {
  										logger.warning(String.format("SyncArchive - Could not upload Document '%s' (Revision %s), because the local file was broken", id_str, revision));
  										// A local file without readable info skips to the next
  										// revision; local has already been counted for it.
  										continue;
  									}
  									documentprops.put("encryption", "GPG");
  									newDocumentProps.put(ImaSyncArchiveTask.NAMESPACE_EVVEMEX, documentprops);
  									handler.proppatch(uploadPath, (Map) newDocumentProps);
  								}

  								handler.put(revisions_files.get(0), uploadPath, resume);
  								if (handler.resSuccessful()) {
  									setStorageID(id_str, revision);
  									revisions_files.get(0).delete();
  									info.remote++;
  								}
  							} catch (Exception e) {
  								Assert.debug(e);
  							}
  						}
  					}
  				}
  			} else {
  				// Reached when the revision was downloaded or belongs to this storage; unless its
  				// download failed, a refreshed not_found revision gets this storage id again.
  				if (info.missing == missed) info.remote++;
  				if (info.missing == missed && status.equals(not_found) && documentInfo.refresh_not_found) setStorageID(id_str, revision);
  			}
  		}

  		// Cleanup runs only in debug mode. If every revision is broken, which includes a document
  		// with no revisions, the document is removed; otherwise the broken Revision nodes are
  		// deleted and the document is stored.
  		if (Application.isDebugMode()) {
  			if (broken == revisions.size()) {
  				// entferne das Dokument
  				Managed_document doc =Managed_document.load(id_str);
  				doc.remove(File_line.file_line("sync_archive"));
  				if (revisions.size() == 0) logger.warning(String.format("SyncArchive - Deleted Document '%s', because it had no revisions!", id_str));
  				else logger.warning(String.format("SyncArchive - Deleted Document '%s', because all revisions were broken!", id_str));
  			} else if (broken > 0) {
  				// lösche die defekten Revisionen aus dem Dokument
  				Managed_document doc =Managed_document.load(id_str);
  				XML_element revisionNode = doc.xpath_elem("/Document/Revisions");

  				// The XPath selects Revision nodes whose revision attribute is missing or empty,
  				// the same ones counted as broken. For example, with three revisions where one
  				// lacks the attribute, only that node is removed.
  				List<XML_node> brokenRevisions = revisionNode.xpath("Revision[not(@revision != '')]");
  				for (XML_node toRemove : brokenRevisions) {
  					revisionNode.remove_child(toRemove);
  					logger.warning(String.format("SyncArchive - Deleted empty revision from '%s'", id_str));
  				}
  				doc.setChanged();
  				doc.store(File_line.file_line("brokenDoc"));
  			}
  		}
		} catch (Exception e) {
			Assert.debug(e);
			throw new SyncArchiveException(SyncArchiveException.Type.INTERNAL_ERROR, e);
		}
	}

	/**
	 * Sends a SyncWebDavRequest message through the archiveMessageHandler bean and returns the
	 * /message/body/webdav element of the answer. The cred element carries the configured user,
	 * the current token's identifier, and a key computed by StringUtil.md5Decode from the
	 * encryption key.
	 */
	private static Element requestWebDAV() throws Exception
	{
		// load config
		InvedawebMessagingConfiguration config = (InvedawebMessagingConfiguration) SyncArchive.getInstance().getConfiguration();
		IMA_msg_handler msgHandler = (IMA_msg_handler) Application.getInstance().getBean("archiveMessageHandler");
		msgHandler.setUser(config.getUser());
		String idh = StringUtil.md5Decode(config.getEncryptionKey().getBytes());
		IMA_message message = MessagingFactory.createMessage("", "", "SyncWebDavRequest");
		message.setUsername(config.getUser());
		Token token = new TokenManager(config).getToken();
		Element cred = message.appendBodyElement("cred");
		cred.setAttributeValue("user", config.getUser());
		cred.setAttributeValue("token", token.getIdentifier());
		cred.setAttributeValue("key", idh);

		Element rootElem = (Element) msgHandler.message(message).queryElement("/message/body/webdav");
		return rootElem;
	}

	/**
	 * Entry point of a run; nothing happens unless the application config declares the
	 * sync-archive extension. The started flag is set and the error flags cleared before any work.
	 * Only Direction.BOTH with a non-empty storage id goes on to exchange or exchangeDocument.
	 * fireProgressEnded is reached unless the run returns on cancel.
	 */
	@Override
	protected void asyncExecution() throws Throwable
	{
		boolean ok = true;
		if (Application.getInstance().getConfig().queryNode("application/extension[@id = 'sync-archive']") == null) ok = false;
		if (ok) {
			setSyncStarted();
			setSyncSuccess();
			fireProgressStarted(0, 0);

			switch (direction)
			{
				case UP:
					setText("Archiv Upload");
					break;
				case DOWN:
					setText("Archiv Download");
					break;
				default:
					setText("Archiv Abgleich");
			}
			if (isCanceled()) return;

			setDescription("Ermittle aktuellen Speicher");
			SyncArchive config = SyncArchive.getInstance();
			deviceId = config.getDeviceId();
			// getStorage needs deviceId, which is why deviceId is read first.
			storageId = getStorage();
			if (!direction.equals(Direction.BOTH) || Strings.isEmpty(storageId)) {
				// Stop here: no both-way sync or there is no storage id
			} else {
        // Saving the id lets getStorageID report it outside a running task.
        getRootMemento().putString("StorageId", storageId);
        String docId = (String) this.getParameters().get("id");
        
        // Without an "id" parameter every document is synchronized; with one, only that document,
        // which must be a Document entity.
        if (docId == null) {
          // Do Sync
          exchange();
        } else {
          // get document xml
          Managed_document doc =Managed_document.load(docId);
          
          String entityName = doc.entityName();
          if(entityName.equals("Document")) {
            // Single-Sync of document
            DocumentInfo documentInfo = new DocumentInfo();
            documentInfo.revisions = doc.xpath("/*/Revisions/Revision");
            documentInfo.id = doc.xpath_val("/*/@id");
            documentInfo.description = doc.xpath_val("/*/@description");
            documentInfo.fileType = doc.xpath_val("/*/FileType");
            documentInfo.completion = doc.xpath_val("/*/Completion");
            // refresh_not_found is enabled only by the parameter string "true".
            documentInfo.refresh_not_found = "true".equals(this.getParameters().get("refresh_not_found"));
            exchangeDocument(documentInfo,new ExchangeInfo());
          } else {
            throw new IllegalArgumentException("Dokument ist vom falschen Typ");
          }
          doc.transform(true);
        }
      }
      fireProgressEnded();
    }
  }
  
  /**
   * Storage id cache shared by all instances. getStorage fills it, and asyncExecution copies it
   * into the instance field storageId, which setStorageID writes.
   */
  private static String storageid;

	/**
	 * Success without cancel clears syncStarted and stamps lastSync; any other outcome sets the
	 * error flag. On failure a dialog explains LOCKED, SPACE_EXCEEDED, INVALID_CREDENTIALS and
	 * INVALID_KEY errors and token request failures. INTERNAL_ERROR, UNKNOWN_ERROR and other
	 * exceptions show no dialog.
	 */
	@Override
	protected void executionStopped(boolean success)
	{
		if (success && !isCanceled()) {
			setSyncFinished();
			setLastSync();
		} else setSyncError();

		if (!success) {
			Throwable ex = getException();
			String title = "Archivabgleich konnte nicht durchgeführt werden.";
			if (ex instanceof SyncArchiveException) {
				SyncArchiveException.Type type = ((SyncArchiveException) ex).getType();
				if (type != null) {
					if (type.equals(SyncArchiveException.Type.LOCKED)) {
						new Message_dialog(title, "Der Archivserver ist aus technischen Gründen verübergehend gesperrt. Bitte versuchen Sie es später nocheinmal.").show();
					} else if (type.equals(SyncArchiveException.Type.SPACE_EXCEEDED)) {
						new Message_dialog(title, "Sie haben den maximalen Speicherplatz auf dem Archivserver überschritten. Brechen Sie den Vorgang ab und erwerben Sie zunächst weitere Lizenzen.").show();
					} else if (type.equals(SyncArchiveException.Type.INVALID_CREDENTIALS)) {
						new Message_dialog(title, "Ungültiger Benutzername und/oder Passwort für die ArchivSynchronisation. Bitte überprüfen Sie Ihre Einstellungen.").show();
					} else if (type.equals(SyncArchiveException.Type.INVALID_KEY)) {
						new Message_dialog(title, "Ungültiger ArchivSynchronisationsschlüssel. Bitte überprüfen Sie Ihre Einstellungen oder stellen Sie sicher, dass IMASync mindestens einmal erfolgreich ausgeführt wurde.").show();
					} else if (type.equals(SyncArchiveException.Type.INTERNAL_ERROR)) {
					} else if (type.equals(SyncArchiveException.Type.UNKNOWN_ERROR)) {
					}
				}
			} else if (ex instanceof TokenRequestException) {
				new Message_dialog(title, ex.getMessage() + "\nBitte prüfen Sie Ihre Internetverbindung und Ihre Angaben im Einstellungen-Dialog!").show();
			}
		}
	}
	
	/**
	 * Once cancellation is in effect the handler is closed, and getHandler builds one first if
	 * none exists yet. Any error from closing is only reported.
	 */
	@Override
	public void cancel(boolean mayInterrupt)
	{
		super.cancel(mayInterrupt);
		if (isCanceled()) {
			try {
				getHandler().close();
			} catch (Exception e) {
				Assert.debug(e);
			}
		}
	}
  
  /**
   * Marks the given revision of a document with not_found and stores the document. The node is
   * picked by 1-based position, so revision 2 means the second Revision element. A revision with
   * an empty storage value, or one already marked not_found, is left unchanged.
   */
  public static void setNoStorageID(String id_str, int revision) throws Exception {
    logger.info("Markiere Dokument als nicht vorhanden: " + id_str);
    Managed_document doc =Managed_document.load(id_str);
		XML_element revNode = doc.xpath_elem("/*/Revisions/Revision[" + revision + "]");
		String currentStorageID = revNode.attr_val("storage");
		if (StringUtil.isEmpty(currentStorageID) || not_found.equals(currentStorageID)) return;
		revNode.attr_val("storage", not_found);
		doc.setChanged();
		doc.store(File_line.file_line("entferne StorageID"));
  }
  
	/**
	 * Writes this instance's storageId into the revision at the given position and stores the
	 * document. Nothing happens when storageId is null or already set there.
	 */
	public void setStorageID(String id_str, int revision) throws Exception  {
    logger.info("Setzte StorageID für Document " + id_str + " = " + storageId);
    Managed_document doc =Managed_document.load(id_str);
		XML_element revNode = doc.xpath_elem("/*/Revisions/Revision[" + revision + "]");
		String currentStorageID = revNode.attr_val("storage");
		if (storageId == null || storageId.equals(currentStorageID)) return;
		revNode.attr_val("storage", storageId);
		doc.setChanged();
		doc.store(File_line.file_line("StorageID setzen:" + storageId));
	}
    
	/**
	 * Prepares a document for fetching the given revision and returns its file. Missing storage,
	 * revision, FileType and Completion values are filled in first, with the storage taken from
	 * getStorage, so the revision meets the download condition of exchangeDocument. With async the
	 * task is started for that document and null is returned; otherwise the task is not run and
	 * the file is checked out from INTimeMachine. Returns null when sync is disabled, and any
	 * exception becomes a RevisionNotFoundException.
	 */
	public static File download(String id, String fileType, int revision, String completion, boolean async) throws RevisionNotFoundException {
		try {
			if (!Application.app_advisor().isSyncEnabled()) return null;

			Managed_document doc =Managed_document.load(id);
			
			boolean revisionHasStorage = !Strings.isEmpty(doc.xpath_val(String.format("/*/Revisions/Revision[%s]/@storage", revision)));
			boolean revisionHasRevision = !Strings.isEmpty(doc.xpath_val(String.format("/*/Revisions/Revision[%s]/@revision", revision)));
			boolean docHasFileType = !Strings.isEmpty(doc.xpath_val("/*/FileType"));
			boolean docHasCompletion = !Strings.isEmpty(doc.xpath_val("/*/Completion"));

			ImaSyncArchiveTask config = new ImaSyncArchiveTask(Direction.BOTH);
			// deviceId is set because getStorage writes it into a newly created storage.xml.
			config.deviceId = SyncArchive.getInstance().getDeviceId();

			if (!revisionHasStorage) {
				String storageID = config.getStorage();
				doc.set_value(String.format("/*/Revisions/Revision[%s]/@storage", revision), storageID);
			}
			if (!revisionHasRevision) {
				doc.set_value(String.format("/*/Revisions/Revision[%s]/@revision", revision), String.valueOf(revision));
			}
			if (!docHasFileType) {
				doc.set_value("/*/FileType", fileType);
			}
			if (!docHasCompletion) {
				doc.set_value("/*/Completion", completion);
			}

			config.getParameters().put("id", doc.getId());
			Task currentTask = Task_base.task(Thread.currentThread());
			// Inside another task, the new task reports messages through that task's message
			// source, and its progress source is set to null.
			if (async) {
				if (currentTask != null) {
					config.setAsynchronousEnabled(async);
					config.setProgressSource(null);
					config.setMessageSource(currentTask.getMessageSource());
					config.execute();
				} else {
					config.setAsynchronousEnabled(async);
					config.execute();
				}
			}

			if (async) return null;

			// Same suffix rule as in exchange: FileType "doc" gives "ext.doc"; without FileType,
			// an empty completion gives "pdf" and any other gives "cpl".
			String whichSuffix = "";
			if (!"".equals(fileType)) {
				whichSuffix = "ext." + fileType;
			} else {
				// sonst ist es ein pdf bzw. Komplettierter Text, aber das ist nicht pdf!
				whichSuffix = "".equals(completion) ? "pdf" : "cpl";
			}

			return INTimeMachine.getInstance().checkOut(id, whichSuffix, revision);
		} catch (Exception e) {
			throw new RevisionNotFoundException(e.getMessage(), id, revision, false);
		}
	}
  
  
}
