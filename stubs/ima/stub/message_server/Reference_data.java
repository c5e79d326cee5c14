package ima.stub.message_server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN part of the message server stand-in: publishes the plain reference data and fixtures a
 * user gives it (the folder plain/ of its data folder) as the files the message server hands out
 * (files/), encoded as the program reads them:
 * <ul>
 * <li>plain/&lt;list&gt;.xml (a root element Result) becomes files/&lt;list&gt;/&lt;unix seconds&gt;.xml,
 *     its Result stamped with time (those seconds, the file's last change) and hash (MD5, in hex, of
 *     the UTF-8 text with the bare tag {@code <Result>}); the lists lexikon, jobs,
 *     wirtschaftszweige, hunde and typklassen stay plain, every other one (the fixtures of the
 *     AnbieterRequest: class, product, release, supplier, paper, cache_*, anbieter) is encrypted
 *     with the key the program shares;</li>
 * <li>plain/addresses/&lt;region&gt;.xml becomes files/addresses/&lt;region&gt;/&lt;seconds&gt;.xml,
 *     stamped and encrypted;</li>
 * <li>plain/geoscoring/&lt;path&gt;/gsNN.xml becomes files/servers/Geoscoring/&lt;path&gt;/gsNN.xml: gzipped,
 *     AES/CBC without padding under the key and IV of the program's geoscoring loader, in hex.</li>
 * </ul>
 * The shared key is -Dima.resource.key (the program reads with the same setting): AES/CBC/PKCS5Padding
 * with a random IV before the cipher text, the key's UTF-8 bytes when they are 16, 24 or 32 long,
 * else their SHA-256. A source is published once per change; files put into files/ by hand are
 * served as they are.
 */
public class Reference_data
{
	static final Set<String> PLAIN_LISTS = Set.of("lexikon", "jobs", "wirtschaftszweige", "hunde", "typklassen");
	/** The key and IV that IMA_geoscoring_model_loader decrypts with. */
	private static final byte[] GEOSCORING_KEY = "1234567890123456".getBytes(StandardCharsets.US_ASCII);

	private final File plain;
	private final File files;
	private final SecureRandom random = new SecureRandom();

	public Reference_data(File data)
	{
		plain = new File(data, "plain");
		files = new File(data, "files");
	}

	/** Publishes every plain source that changed since it was last published. */
	public synchronized void publish() throws IOException, GeneralSecurityException
	{
		File[] sources = plain.listFiles(f -> f.isFile() && f.getName().endsWith(".xml"));
		if (sources != null)
			for (File source : sources)
			{
				String name = source.getName().replaceAll("\\.xml$", "");
				publish(source, new File(files, name), !PLAIN_LISTS.contains(name));
			}
		File[] regions = new File(plain, "addresses").listFiles(f -> f.isFile() && f.getName().matches("\\d{2}\\.xml"));
		if (regions != null)
			for (File region : regions)
				publish(region, new File(new File(files, "addresses"), region.getName().substring(0, 2)), true);
		publish_geoscoring(new File(plain, "geoscoring"), new File(new File(files, "servers"), "Geoscoring"));
	}

	private void publish(File source, File folder, boolean encrypted) throws IOException, GeneralSecurityException
	{
		long seconds = source.lastModified() / 1000;
		File target = new File(folder, seconds + ".xml");
		if (target.isFile())
			return;
		byte[] stamped = stamp(Files.readString(source.toPath(), StandardCharsets.UTF_8), seconds).getBytes(StandardCharsets.UTF_8);
		folder.mkdirs();
		Files.write(target.toPath(), encrypted ? encrypt(stamped, key()) : stamped);
	}

	private void publish_geoscoring(File source, File target) throws IOException, GeneralSecurityException
	{
		File[] entries = source.listFiles();
		if (entries == null)
			return;
		for (File entry : entries)
		{
			File published = new File(target, entry.getName());
			if (entry.isDirectory())
				publish_geoscoring(entry, published);
			else if (!published.isFile() || published.lastModified() < entry.lastModified())
			{
				target.mkdirs();
				Files.writeString(published.toPath(), geoscoring(Files.readAllBytes(entry.toPath())), StandardCharsets.US_ASCII);
			}
		}
	}

	/** The text with its first Result tag as {@code <Result time=".." hash="..">}. */
	static String stamp(String xml, long seconds)
	{
		Matcher tag = Pattern.compile("<Result(\\s[^>]*)?>").matcher(xml);
		if (!tag.find())
			return xml;
		String bare = xml.substring(0, tag.start()) + "<Result>" + xml.substring(tag.end());
		String hash = md5(bare.getBytes(StandardCharsets.UTF_8));
		return bare.replaceFirst("<Result>", "<Result time=\"" + seconds + "\" hash=\"" + hash + "\">");
	}

	/** The shared key as AES key: its UTF-8 bytes when they fit, else their SHA-256. */
	static byte[] key() throws GeneralSecurityException
	{
		byte[] key = System.getProperty("ima.resource.key", "").getBytes(StandardCharsets.UTF_8);
		return key.length == 16 || key.length == 24 || key.length == 32 ? key : MessageDigest.getInstance("SHA-256").digest(key);
	}

	/** AES/CBC/PKCS5Padding, the random IV first. */
	byte[] encrypt(byte[] data, byte[] key) throws GeneralSecurityException
	{
		byte[] iv = new byte[16];
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(data);
		byte[] result = new byte[iv.length + encrypted.length];
		System.arraycopy(iv, 0, result, 0, iv.length);
		System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
		return result;
	}

	/** Gzipped, padded with zeros to whole blocks, AES/CBC without padding, in hex. */
	static String geoscoring(byte[] xml) throws IOException, GeneralSecurityException
	{
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(zipped))
		{
			out.write(xml);
		}
		byte[] padded = java.util.Arrays.copyOf(zipped.toByteArray(), (zipped.size() + 15) / 16 * 16);
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(GEOSCORING_KEY, "AES"), new IvParameterSpec(GEOSCORING_KEY));
		return HexFormat.of().formatHex(cipher.doFinal(padded));
	}

	static String md5(byte[] data)
	{
		try
		{
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
