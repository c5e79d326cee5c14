/*
 * Shared constants naming the caches that map URL, File and Virtual_file keys to XmlDocument
 * values, used as keys in a coordinator.
 */
package fad.cache.impl;

import java.io.File;
import java.net.URL;

import galteza.io.Virtual_file;

import ixrerix.XmlDocument;

public class CacheTypes {

	public static CacheType<URL, XmlDocument> URL_TO_XML_DOCUMENT = new CacheType<>(java.net.URL.class, XmlDocument.class);
	public static CacheType<File, XmlDocument> FILE_2_XML_DOCUMENT = new CacheType<>(java.io.File.class, XmlDocument.class);
	public static CacheType<Virtual_file, XmlDocument> VIRTUAL_FILE_2_XML_DOCUMENT = new CacheType<>(Virtual_file.class, XmlDocument.class);
}
