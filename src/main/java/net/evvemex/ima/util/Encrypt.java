/*
 * Takes a base directory, a list of files and an output directory from the command line. Each file
 * is processed in order. Files ending in .xml or .xsl are first parsed with SAX. The bytes of
 * every file are then passed through ImaStringEncrypter. The result is written under the output
 * directory at the file's path relative to the base directory.
 */
package net.evvemex.ima.util;

import fad.util.Assert;
import fad.util.StringUtil;
import fad.util.SystemUtil;

import fusion.lang.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import net.evvemex.crypt.EncryptionException;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Utility to encrypt the iMA code
 */
public class Encrypt
{
	/**
	 * arguments: base directory, path-separated list of files, output directory
	 */
	public static void main(String[] encryptArgs)
	{
		String basedir = encryptArgs[0];
		String outdir = encryptArgs[2];
		String separator = ":";
		if(SystemUtil.isWindowsOS()) separator = ";";
		// The list separator follows the OS path separator, so on non-Windows systems
		// "a.xml:b.txt" yields two entries.
		String[] files = StringUtil.explode(encryptArgs[1], separator);
		for(int k = 0; k < files.length; k++)
		{
			try
			{
				String file = files[k];
				if(file.endsWith(".xml") || file.endsWith(".xsl"))
				{
					System.out.println("verify: " + file);
					try
					{
						// With external entities turned off, parsing only checks that the XML is
						// well-formed. A parse error reaches the outer catch before anything is
						// written for that file.
						XMLReader rdr = XMLReaderFactory.createXMLReader();
						rdr.setFeature("http://xml.org/sax/features/external-general-entities", false);
						rdr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						FileInputStream fis = new FileInputStream(file);
						try
						{
							rdr.parse(new InputSource(fis));
						}
						finally
						{
							fis.close();
						}
					}
					catch(MalformedURLException mue)
					{
						Assert.debug(mue.getMessage());
					}
				}

				System.out.println("encrypt: " + file);
				// Starts empty, so an IllegalArgumentException from encrypt still produces a
				// zero-length output file.
				byte[] bytes = new byte[0];
				try
				{
					bytes = encrypt(file);
				}
				catch(IllegalArgumentException iae)
				{
					Assert.debug("empty file: " + file);
				}
				String relFile = Files.getRelativePath(new File(basedir), new File(file));

				// The relative path is resolved under outdir, and mkdirs creates any missing
				// parent directories first.
				File z = new File(outdir, relFile);
				z.getParentFile().mkdirs();
				fad.util.io.Files.writeFile(z, bytes);
			}
			catch(Exception e)
			{
				Assert.debug(e);
				// Any other failure ends the JVM with status 1 and skips every remaining file.
				System.exit(1);
			}
		}
	}

	private static byte[] encrypt(String file) throws FileNotFoundException, IOException, EncryptionException
	{
		byte[] in = fad.util.io.Files.copyToByteArray(new File(file));
		ImaStringEncrypter encrypter = new ImaStringEncrypter();
		byte[] encrypted = encrypter.encrypt(in);
		return encrypted;
	}
}
