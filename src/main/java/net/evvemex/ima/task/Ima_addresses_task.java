/*
 * Synchronises per-region encrypted address files, named like "07.xml.enc", in an addresses
 * directory under local application data. asyncExecution sends the region, time and hash of each
 * local file in an AdressenRequest. For each addresses node in the response it then either deletes
 * that region's file, or downloads a new one into a temporary directory and copies it into place.
 * check decrypts and verifies every region file and deletes bad ones. Through the rerun field it
 * reruns the whole task once before throwing. Start, error and sync times are kept in the memento
 * under "syncAddresses".
 */
package net.evvemex.ima.task;

import appKit.download.Download;
import appKit.download.Download_Exception;

import fad.app.impl.Application;
import fad.messaging.IMA_message;
import fad.messaging.IMA_msg_handler;
import fad.messaging.MessagingFactory;
import fad.messaging.config.InvedawebMessagingConfiguration;
import fad.swingXt.Memento;
import fad.swingXt.calendar.DateUtil;
import fad.swingXt.task.Task_base;
import fad.util.Assert;
import fad.util.StringUtil;
import fad.util.io.Files;
import fad.xml.dom.Element;
import fad.xml.dom.Node;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import galteza.text.Strings;

import net.evvemex.ima.util.ImaStringEncrypter;

import org.apache.commons.io.IOUtils;

/**
 * Task zum Synchronisieren der verschlüsselten Adressdateien je Region.
 */
public class Ima_addresses_task extends Task_base {
	
	/**
	 * Static, so it is shared by all instances: true from the start of asyncExecution until
	 * executionStopped.
	 */
	private static boolean execute = false;
	private static String ID = "__get_addresses_task__";

	/* Adressen-Synchronisations-Periode */
	private static long period = 24 * 60 * 60 * 1000;
	
	/* Download-Ziel-Verzeichnis */
	private File tmpDir = null;
	private File addressesDir = null;
	
	/**
	 * Used by info to decrypt region files so their Result tag can be read and hashed.
	 */
	private ImaStringEncrypter encrypter = null;
	
	/**
	 * Set before the retry that check starts after a failed verification, so that a second failure
	 * throws instead of retrying again. It is reset only on that throwing path.
	 */
	private boolean rerun = false;
	
	public Ima_addresses_task() {
		super(ID);
		setText("Adressen");
		this.encrypter = new ImaStringEncrypter();
		this.addressesDir = new File(Application.app_advisor().getUserData().getLocalAppData(), "addresses");
	}
	
	@Override
	public boolean isTalkable() {
		return false;
	}
	
	public static boolean isExecuted() {
		return execute;
	}
	
	@Override
	public boolean needsInternet() {
		return true;
	}
	
	@Override
	protected int getExecutionPriority() {
		return 5;
	}

	@Override
	protected void asyncExecution() throws Throwable {
		
		execute = true;
		setSyncStarted();
		setSyncSuccess();
		
		// The progress range is restarted once the number of updates is known.
		fireProgressStarted(0, 1);
		
		IMA_msg_handler handler = null;
		handler = (IMA_msg_handler) Application.getInstance().getBean("addressesMessageHandler");
		InvedawebMessagingConfiguration config = (InvedawebMessagingConfiguration) handler.getConfiguration();
		
		IMA_message req_msg = MessagingFactory.createMessage("", "", "AdressenRequest");
		req_msg.setUsername(config.getUser());
		
		Map<String, String> map = null;
		
		if(addressesDir.exists() && addressesDir.isDirectory()) {
			// Only names of exactly two digits plus ".xml.enc" count. "07.xml.enc" sends region
			// "07", while "7.xml.enc" is skipped.
			Pattern p = Pattern.compile("^(\\d{2})\\.xml\\.enc$");
			for(File adr : addressesDir.listFiles()) {
				if(isCanceled()) return;
				Matcher m = p.matcher(adr.getName());
				if(m.matches()) {
					Element element = new Element("addresses");
					req_msg.appendBodyElement(element);
					element.setAttributeValue("region", m.group(1));
					// A file that info cannot read still sends its region, just without time and
					// hash.
					map = info(adr);
					if(map != null) {
						element.setAttributeValue("time", map.get("time"));
						element.setAttributeValue("hash", map.get("hash"));
					}
				}
			}
		}
		
		if(isCanceled()) return;
		
		IMA_message rsp_msg = handler.message(req_msg);
		
		if(isCanceled()) return;
		
		// A body-level error aborts the task before any file is changed.
		Element error_element = rsp_msg.queryElement("/message/body/error");
		if (error_element != null) {
			throw new RuntimeException("Adressen Update fehlgeschlagen: " + error_element.getValue());
		}
		
		List<Node> updates = rsp_msg.query("/message/body/addresses");
		
		if(updates != null && updates.size() > 0) {
			
			// Sets one step per update plus one for check; for example, 3 updates give 4 steps.
			fireProgressStarted(0, updates.size() + 1);
			
			Node update = null;
			String region = null;
			
			for (int i=0; i<updates.size(); i++) {
				
				// A cancel between regions returns with the earlier regions already replaced.
				if(isCanceled()) return;
				
				update = updates.get(i);
				region = update.queryValue("@region");
				
				// A node flagged delete removes that region's file. Otherwise the file is
				// downloaded to tmpDir and then copied over the region file, one region at a time.
				if(update.queryBool("@delete")) {
					
					setDescription("Adressen löschen (" + region + ")");
					
					delete(update);
				} else {
					
					setDescription("Adressen herunterladen (" + region + ")");
					
					download(update);
					
					setDescription("Adressen aktualisieren (" + region + ")");
					
					update(update);
				}
				
				fireProgressIncremented();
				
			}
			
			if(isCanceled()) return;
			
			setDescription("Adressen prüfen");
			
			check();
			
			fireProgressIncremented();
		} else {
			
			setDescription("Keine neuen Adressen gefunden");
			
			// check still runs without updates, so damaged local files are found anyway.
			if(isCanceled()) return;
			
			setDescription("Adressen prüfen");
			
			check();
			
			fireProgressIncremented();
			
		}
		
		setDescription("Fertig");
		
		fireProgressEnded();
	}
	
	/**
	 * Converts Unix seconds to milliseconds for Date; for example, 1700000000 becomes
	 * 1700000000000.
	 */
	protected String formatUnixTimeStamp(long time) {
		return DateUtil.formatZeit("dd.MM.yyyy HH:mm:ss", new Date(time * 1000));
	}
	
	/**
	 * Opens the file twice, because one stream is consumed for the MD5 of the raw encrypted bytes
	 * and the other is decrypted to text. From the first opening Result tag with attributes, it
	 * stores the tag's time and hash. It also stores hash_calc, the MD5 of the text with that tag
	 * reduced to a bare Result tag. A missing file gives an empty map, and any exception, such as
	 * a failing decryption, gives null.
	 */
	private Map<String, String> info(File file) {
		Map<String, String> map = new HashMap<String, String>();
		if(file == null || !file.exists()) return map;
		try(FileInputStream md5In = new FileInputStream(file); FileInputStream in = new FileInputStream(file)) {
			map.put("md5", StringUtil.md5Decode(md5In));
			String result = IOUtils.toString(encrypter.getDecryptingInputStream(in));
			Matcher m = Pattern.compile("<Result[^>/]+>").matcher(result);
			if(m.find()) {
				String r = m.group();
				// Hash bezieht sich auf den Inhalt mit attributlosem Result-Tag
				map.put("hash_calc", StringUtil.md5Decode(m.replaceFirst("<Result>").getBytes()));
				m = Pattern.compile("time=\"(.*?)\"").matcher(r);
				if(m.find()) {
					map.put("time", m.group(1));
				}
				m = Pattern.compile("hash=\"(.*?)\"").matcher(r);
				if(m.find()) {
					map.put("hash", m.group(1));
				}
			}
		} catch(Exception e) {
			map = null;
			Assert.debug(e);
		}
		return map;
	}
	
	private void check() throws Throwable {
		
		boolean ok = true;
		
		// A leftover addresses.xml in local application data is deleted on every check.
		File addressesFile = new File(Application.app_advisor().getUserData().getLocalAppData(), "addresses.xml");
		if(addressesFile.exists()) addressesFile.delete();
		
		if(addressesDir.exists() && addressesDir.isDirectory()) {
			Pattern p = Pattern.compile("^(\\d{2})\\.xml\\.enc$");
			Map<String, String> map = null;
			for(File adr : addressesDir.listFiles()) {
				if(p.matcher(adr.getName()).matches()) {
					map = info(adr);
					// A region file fails if it cannot be decrypted, lacks time, hash or
					// hash_calc, or has differing stored and computed hashes. Failing files are
					// deleted, so the retry no longer reports them in its request.
					if(map == null
					|| Strings.isNullOrEmpty(map.get("time"))
					|| Strings.isNullOrEmpty(map.get("hash"))
					|| Strings.isNullOrEmpty(map.get("hash_calc"))
					|| !Strings.nullToEmpty(map.get("hash")).equals(Strings.nullToEmpty(map.get("hash_calc")))) {
						adr.delete();
						ok = false;
					}
				}
			}
		}
		
		// The first failure reruns asyncExecution with rerun set, and a failure within that run
		// throws.
		if(!ok) {
			if(rerun) {
				rerun = false;
				throw new RuntimeException("Adressen Integritätsprüfung fehlgeschlagen");
			} else {
				rerun = true;
				asyncExecution();
			}
		}
		
	}
	
	private void delete(Node update) {
		if(update == null) return;
		
		String region = update.queryValue("@region");
		File dest;
		try {
			// A region that resolves outside addressesDir is logged and skipped instead of failing
			// the task.
			dest = resolve(addressesDir, region + ".xml.enc");
		} catch(IOException e) {
			Assert.debug(e);
			return;
		}
		dest.delete();
		
	}
	
	private void update(Node update) throws IOException {
		if(update == null) return;
		if(tmpDir == null) tmpDir = Files.createTempDir("addresses");
		
		String region = update.queryValue("@region");
	    String file = update.queryValue("./file");
	    // Both paths go through resolve, so neither the server's file name nor its region can
	    // leave tmpDir or addressesDir. The target is always the region followed by ".xml.enc".
	    Files.copyFile(resolve(tmpDir, file), resolve(addressesDir, region + ".xml.enc"));
	}
	
	private void download(Node update) throws IOException, Download_Exception {
		
		if(update == null) return;
		
		if(tmpDir == null) tmpDir = Files.createTempDir("addresses");
		
		String region = update.queryValue("@region");
		String path = update.queryValue("./path");
		String file = update.queryValue("./file");
		
		// The size element must be numeric, or Long.valueOf throws.
		long size =  Long.valueOf(update.queryValue("./size"));
		String hash = update.queryValue("./hash");
		
		URL url = new URL(path + "/" + file);
		File ziel = resolve(tmpDir, file);
		
		ziel.delete();
		ziel.deleteOnExit();
		
		// The part of the file name before the first dot is read as a seconds timestamp; for
		// example, "1700000000.xml.enc" shows time 1700000000.
		setDescription(region + " " + formatUnixTimeStamp(Long.valueOf(file.split("\\.", 2)[0])) + " (" + Files.getReadableBytes(size) + ")");
		
		Download d = new Download(url, ziel, size, hash);
		
		d.download();
	}
	
	/**
	 * Throws IOException unless the canonical path lies strictly inside the canonical base, so
	 * "../x" and names resolving to the base itself are rejected.
	 */
	private static File resolve(File base, String name) throws IOException {
		File f = new File(base, name);
		File canonicalBase = base.getCanonicalFile();
		File canonical = f.getCanonicalFile();
		if(canonical.equals(canonicalBase) || !canonical.toPath().startsWith(canonicalBase.toPath())) {
			throw new IOException("Ungültiger Dateiname: " + name);
		}
		return f;
	}
	
	@Override
	protected void executionStopped(boolean ok) {
		// A failed or canceled run sets syncError and leaves syncStarted true. Only success clears
		// syncStarted and records the sync times.
		if(!ok || isCanceled()) {
			setSyncError();
		} else {
			// Datum merken
			setSyncFinished();
			setLastSync();
		}
		execute = false;
	}
	
	private Memento getMemento() {
		return Application.getInstance().getMemento().getChild("syncAddresses", true);
	}
	
	/**
	 * Returns -1 if nothing was ever stored, otherwise the epoch milliseconds from setLastSync.
	 */
	public long getLastSync() {
		Long time = getMemento().getLong("lastSync");
		return (time == null)?-1:time;
	}
	
	public long getNextSync() {
		Long time = getMemento().getLong("nextSync");
		return (time == null)?-1:time;
	}
	
	private void setSyncStarted() {
		getMemento().putBoolean("syncStarted", true);
	}
	
	private void setSyncFinished() {
		getMemento().putBoolean("syncStarted", false);
	}
	
	public boolean isSyncStarted() {
		Boolean started = getMemento().getBoolean("syncStarted");
		return (started == null)?false:started;
	}
	
	public boolean isSyncError() {
		Boolean started = getMemento().getBoolean("syncError");
		return (started == null)?false:started;
	}
	
	private void setSyncError() {
		getMemento().putBoolean("syncError", true);
	}
	
	private void setSyncSuccess() {
		getMemento().putBoolean("syncError", false);
	}
	
	private void setLastSync() {
		getMemento().putLong("lastSync", System.currentTimeMillis());
		// nextSync is the current time plus period, which is 86400000 ms (one day) by default.
		long next = System.currentTimeMillis() + period;
		getMemento().putLong("nextSync", next);
	}
	
	/**
	 * period is static, so a change applies to all instances from their next successful run.
	 */
	public static void setPeriod(long time) {
		period = time;
	}
	
	public static long getPeriod() {
		return period;
	}
	
}
