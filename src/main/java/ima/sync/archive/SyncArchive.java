/*
 * Exports time-machine revisions as encrypted files and checks imported ones back in. One shared
 * instance holds a CryptMgr built from the messaging configuration's key. Export walks from the
 * latest revision downward and rebuilds each lower revision from the one above. Import first keeps
 * only the files that continue the stored revision numbers without a gap. The files are named
 * "<encoded key>,<revision>", and sorting and gap checks parse the number after the comma. The
 * static timeMachine and tmp are set by the first getInstance call, which every other method
 * relies on.
 */
package ima.sync.archive;

import fad.app.impl.Application;
import fad.app.impl.LicenseManager;
import fad.messaging.IMA_msg_handler;
import fad.messaging.config.MessagingConfiguration;
import fad.messaging.config.SharedInvedawebMessagingConfiguration;
import fad.timemachine.DeltaDiff;
import fad.timemachine.INTimeMachine;
import fad.util.Assert;
import fad.util.StringUtil;
import fad.util.SystemUtil;
import fad.util.io.Files;

import fusion.lang.Strings;

import ima.sync.CryptMgr;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.evvemex.crypt.EncryptionException;
import net.evvemex.ima.task.ImaSyncArchiveTask;

/**
 * top-level-class for all archive-operations
 *
 */
public class SyncArchive extends IMA_msg_handler {

	public static final String DEFAULT_ENCRYPTION = "GPG";

	public static final String PROP_ENCRYPTED_HASH = "encHash";
	public static final String PROP_DECRYPTED_HASH = "decHash";
	public static final String PROP_ENCRYPTED_SIZE = "encSize";
	public static final String PROP_DECRYPTED_SIZE = "decSize";
	public static final String PROP_DEVICE = "device";
	public static final String PROP_ENCRYPTION_TYPE = "encryption";
	public static final String PROP_CONTENT_LENGTH = "getcontentlength";

	/**
	 * Created by the first getInstance call, together with timeMachine and tmp.
	 */
	private static SyncArchive instance;

	private static INTimeMachine timeMachine;

	/**
	 * Scratch directory for the working files of export and import and for the download
	 * subdirectory.
	 */
	public static File tmp;
	/**
	 * Cached after the first successful lookup. If the lookup fails it stays null and is tried
	 * again on the next call.
	 */
	private static String deviceid;

	private CryptMgr encryptionManager;

	private SyncArchive() throws java.lang.Exception {
		MessagingConfiguration configuration = new SharedInvedawebMessagingConfiguration();
		setConfiguration(configuration);
		// Dashes are stripped from the configured key before validation, and the validated key is
		// what the CryptMgr encrypts with.
		String key = LicenseManager.validateKey(StringUtil.replace(configuration.getEncryptionKey(), "-", ""));
		this.encryptionManager = new CryptMgr(DEFAULT_ENCRYPTION, key, configuration);
	}

	public static SyncArchive getInstance() throws java.lang.Exception {
		if (instance == null) {
			instance = new SyncArchive();

			timeMachine = INTimeMachine.getInstance();

			tmp = Files.createTempDir("syncarchive");
		}
		return instance;
	}

	/**
	 * export revisions from timeMachine as encrypted files, newest down to the given revision
	 * @param key
	 * @param uri optional namespace
	 * @param revision oldest revision to export
	 * @param encryption
	 * @return the exported files, sorted by revision
	 */
	public synchronized List<File> getRevisions(String key, String uri, int revision, String encryption) {
		List<File> result = new ArrayList<File>();
		try {
			int latest = timeMachine.getLatestRevisionNumber(key, uri);
			// With no stored revision (latest 0), nothing is exported and the list is empty.
			if(latest > 0) {
				// The fixed scratch files c, r, t and d are reused for every key. The method is
				// synchronized, so two exports cannot overwrite each other's files.
				File cLatest = new File(tmp,"c");
				cLatest.createNewFile();
				File lastImport = new File(tmp,"r");
				lastImport.createNewFile();
				File tempStore = new File(tmp,"t");
				tempStore.createNewFile();
				File patch = new File(tmp,"d");
				patch.createNewFile();
				Files.copyFile(timeMachine.getRevision(key,uri,latest),cLatest,true);
				// cLatest always holds the stored form of revision i when the step begins. For
				// example, latest 5 and revision 3 export 5, 4 and 3, each step moving cLatest
				// down one revision.
				for (int i=latest; i >= revision; i--) {
					File target = new File(tmp,INTimeMachine.encodeIdentifier(key)+","+i);
					if (!target.exists()) {
						target.createNewFile();
						try {
							// Revision 1, or a stored full copy, is exported as it is, and cLatest
							// is then loaded with revision i-1.
							if (i == 1 || !timeMachine.isDiff(cLatest)) {
								// no diff
								Files.copyFile(cLatest,patch,true);
								if (i > 1) Files.copyFile(timeMachine.getRevision(key,uri,i-1),cLatest,true);
							} else {
								// A stored diff is applied to revision i-1 into tempStore, the
								// diff from tempStore to cLatest becomes the export, and tempStore
								// replaces cLatest for the next step down.
								Files.copyFile(timeMachine.getRevision(key,uri,i-1),lastImport,true);
								DeltaDiff.patch(lastImport, cLatest, tempStore);
								DeltaDiff.diff(tempStore,cLatest,patch);
								Files.copyFile(tempStore,cLatest,true);
							}
							encrypt(patch,target,encryption);
						} catch (java.lang.Exception e) {
							// A half-written target is removed, so a later call does not take it
							// for a finished export.
							target.delete();
							throw e;
						}
					} else if (i > 1) {
						if (timeMachine.isDiff(cLatest)) {
							Files.copyFile(timeMachine.getRevision(key,uri,i-1),lastImport,true);
							DeltaDiff.patch(lastImport, cLatest, tempStore);
							Files.copyFile(tempStore,cLatest,true);
						} else {
							Files.copyFile(timeMachine.getRevision(key,uri,i-1),cLatest,true);
						}
					}
					// Existing exports are returned too, so the list always covers the whole
					// requested range when no error occurs.
					result.add(target);
				}
			}
		} catch (java.lang.Exception e) {
			// An error ends the walk and returns the files collected so far.
			Assert.debug(e);
		}

		sortRevisions(result);
		return result;
	}

	/**
	 * check revisions into timemachine
	 *
	 * @param target
	 * @param key
	 * @param uri optional namespace
	 * @param encryption
	 */
	public synchronized boolean putRevisions(List<File> target, String key, String uri, String encryption) {
		boolean result = true;
		try {
			// Only files that continue the stored numbering are imported. If none qualify, false
			// is returned with nothing checked in.
			target = this.checkRevisions(target,key, uri);
			if(target == null || target.size() == 0) return false;
			File lastImport = new File(tmp, "e");
			lastImport.createNewFile();
			File newFile = new File(tmp, "n");
			newFile.createNewFile();
			for (Iterator<File> it = target.iterator(); it.hasNext();) {
				File singleTarget = it.next();
				// The latest number is read again on every pass, because each check-in raises it.
				int revision = timeMachine.getLatestRevisionNumber(key, uri);
				decrypt(singleTarget, lastImport, encryption);
				// A diff can only be applied when a stored revision exists. Otherwise, or for a
				// full copy, the decrypted file is checked in as it is.
				if (revision != 0 && timeMachine.isDiff(lastImport)) {
					// patch
					DeltaDiff.patch(lastImport, timeMachine
							.getRevision(key, uri, revision), newFile);
					timeMachine.checkIn(new BufferedInputStream(
							new FileInputStream(newFile)), key, uri);
				} else {
					timeMachine.checkIn(
							new BufferedInputStream(new FileInputStream(
									lastImport)), key, uri);
				}
			}
		} catch (java.lang.Exception e) {
			Assert.debug(e);
			// Check-ins done before the error stay in the time machine.
			result = false;
		}

		return result;
	}

	private static void sortRevisions(List<File> target) {
		Collections.sort(target, new Comparator<File>() {

			public int compare(File o1, File o2) {
				// Revision numbers compare as integers, so "k,10" sorts after "k,9".
				return Integer.valueOf(o1.getName().split(",")[1]).compareTo(
						Integer
								.valueOf(o2.getName().split(",")[1]));
			}

		});
	}

	/**
	 * check revisions for consistance
	 * @param target
	 * @param key
	 * @param uri
	 * @return Liste der Revisionen, die ohne Lücke an die internen Revisionen anschliesst
	 */
	public List<File> checkRevisions(List<File> target, String key, String uri) {
		List<File> result = new ArrayList<File>();
		try {
			if (target != null && target.size() > 0) {
				sortRevisions(target);
				int revision = timeMachine.getLatestRevisionNumber(key, uri);
				for (Iterator<File> it = target.iterator(); it.hasNext();) {
					File file = it.next();
					// For example, with stored latest 4, files 5, 6 and 8 give 5 and 6: 8 leaves a
					// gap. A duplicate 5 is dropped, because after the first one the next expected
					// number is 6.
					int i = Integer.valueOf(file.getName().split(",")[1]);
					if(i == revision + 1) {
						result.add(file);
						revision = i;
					}
				}
			}
		} catch (java.lang.Exception e) {
			Assert.debug(e);
			// A name without a number after the comma aborts the check and returns an empty list.
			result.clear();
		}

		return result;
	}

	private void encrypt (File source, File target, String encryption) throws EncryptionException, IOException {
			byte[] bytes = Files.copyToByteArray(source);
			Files.writeFile(target, encryptionManager.encrypt(bytes, encryption));
	}

	public void decrypt(File source, File target, String encryption) throws EncryptionException, IOException {
		byte[] bytes = Files.copyToByteArray(source);
		Files.writeFile(target, encryptionManager.decrypt(bytes, encryption));
	}

	public static String getEncodedIdentifier(String identifier, int revision) {
				return INTimeMachine.encodeIdentifier(identifier) + "," + revision;
	}

	/**
	 * prüfe ob die Datei bereits in timeMachine enthalten ist
	 * @param key
	 * @param uri
	 * @param revision
	 * @return Zieldatei für den Download, oder null wenn die Revision bereits vorhanden ist
	 */
	public File checkRevisionDownload (String key, String uri, int revision) {
		File existing = timeMachine.getRevision(key, uri, revision);
		// A non-empty stored revision needs no download. An empty one is deleted and reported
		// through setNoStorageID, so it can be downloaded again.
		if (existing.exists()) {
			if (existing.length() > 0) {
				return null;
			} else {
				try {
					existing.delete();
					ImaSyncArchiveTask.setNoStorageID(key, revision);
				} catch (java.lang.Exception e) {
					// egal
					Assert.debug(e);
				}
			}
		}
		String specifiedRevision = getEncodedIdentifier(key, revision);
		// The target is named "<encoded key>,<revision>" in the download directory, which is
		// created on demand.
		return new File(getDlDir(), specifiedRevision);
	}


	/**
	 * @return Encoded Identifier, oder null wenn die Revision fehlt oder leer ist
	 */
	public String checkRevisionUpload(String key, String uri, int revision) {
		File existing = timeMachine.getRevision(key,uri,revision);
		// Missing and empty revisions both give null. Only an empty one is logged.
		if (!existing.exists()) return null;
		else if (existing.length() == 0) {
			SystemUtil.logger.warning("Upldoad Revision 0 Byte:"+key);
			return null;
		}
		return getEncodedIdentifier(key, revision);
	}

	public File getTempDir () {
		return tmp;
	}

	public File getDlDir () {
		File tempDir = new File(tmp+"/dl");
		tempDir.mkdirs();
		return tempDir;
	}

	private String getEncKey () {
		return LicenseManager.validateKey (StringUtil.replace(Application.app_advisor().getUserData().getDocument().xpath_val("/*/Invedaweb/SyncKey"), "-", ""));
	}

	public String getDeviceId () {
		if (deviceid == null) {
			try {
				deviceid = Application.getInstance().getMemento().getChild("syncML").getString("deviceid");
			} catch (java.lang.Exception e) {
				Assert.debug("SyncArchive: no deviceid found");
			}
		}
		return deviceid;
	}

	public Map<String, String> getFileInfo (File currentFile, String encryption) {
		try {
			// Returns null when the file is missing or when reading or decrypting it fails. The
			// map holds the StringUtil.md5Decode values and the lengths of both forms, plus the
			// device id.
			if (!currentFile.exists()) return null;
			Map<String, String> result = new HashMap<String, String>();
			byte[] encryptedBytes = Files.copyToByteArray(currentFile);
			byte[] decryptedBytes = encryptionManager.decrypt(encryptedBytes, encryption);
			String encryptedHash = StringUtil.md5Decode(encryptedBytes);
			String decryptedHash = StringUtil.md5Decode(decryptedBytes);
			result.put(PROP_ENCRYPTED_HASH, encryptedHash);
			result.put(PROP_DECRYPTED_HASH, decryptedHash);
			result.put(PROP_ENCRYPTED_SIZE, String.valueOf(encryptedBytes.length));
			result.put(PROP_DECRYPTED_SIZE, String.valueOf(decryptedBytes.length));
			result.put(PROP_DEVICE, getDeviceId());
			return result;
		} catch (java.lang.Exception e) {
			Assert.debug(e);
			return null;
		}
	}

	public boolean checkFileInfo (File currentFile, Map<String, ?> fileInfo, Set<String> properties) {
		String encryption = (String) fileInfo.get(PROP_ENCRYPTION_TYPE);
		// Files whose info names no encryption are checked with "SES".
		if (Strings.isEmpty(encryption)) encryption = "SES";
		Map<String, String> calculatedInfo = this.getFileInfo(currentFile, encryption);
		if (properties == null || fileInfo == null || calculatedInfo == null) return false;

		// Only the listed properties are compared. Objects.equals treats a property absent from
		// both maps as a match. For example, {encHash, decSize} passes when both of those values
		// agree, whatever the other values are.
		for (Iterator<String> iterator = properties.iterator(); iterator.hasNext();) {
			String property = iterator.next();
			String storedValue = (String) fileInfo.get(property);
			String calculatedValue = calculatedInfo.get(property);
			if (!Objects.equals(storedValue, calculatedValue)) return false;
		}
		return true;
	}

	public MessagingConfiguration getConfiguration() {
		return (MessagingConfiguration) super.getConfiguration();
	}
}
