/*
 * Parses a base64 "data" URL into its media type and decoded bytes. The constructor does all the
 * work and the getters only return the results.
 */
package net.evvemex.ima.types;

import fad.util.StringUtil;

/**
 * 
 * "data" scheme implementation.
 *
 */
public final class DataUrl {

	private final String mediaType;
	private final byte[] contents;

	/**
	 * Inputs shorter than 29 characters are rejected. For "data:image/png;base64,AAAA", part is
	 * "image/png;base64,AAAA", the semicolon is at 9 and the comma at 16, and the media type is
	 * "image/png".
	 */
	public DataUrl(final String path) {
		if (path == null || path.length() < 29)
			throw new IllegalArgumentException("Supplied base64 content is empty");
		// Skips the first five characters, the length of a scheme prefix such as "data:".
		String part = path.substring(5);
		int index = part.indexOf(';');
		int commaIndex;
		if (((commaIndex = part.indexOf(',')) == -1)) {
			throwsMissingError();
		}
		boolean base64 = false;
		String mediaType = "text/plain";
		// A leading comma keeps the text/plain default and marks the data as not base64.
		if (commaIndex > 0) { 
			if (index > 0) {
				mediaType = part.substring(0, index);
			} else if (index == -1) {
				mediaType = part.substring(0, commaIndex);
			}
			// The seven characters before the comma must equal ";base64"; in the example,
			// substring(9, 16) matches.
			int extensionCombinedLength = commaIndex - 7;
			base64 = part.substring(extensionCombinedLength, commaIndex).equals(";base64");                    
		}
		this.mediaType = mediaType;
		this.contents = decode(part, commaIndex + 1, base64);
	}

	public int getContentLength() { return contents.length; }

	public String getMediaType() {
		return mediaType;
	}

	public byte[] getContents() { return contents; }

	/**
	 * Only base64 content is decoded; any other payload throws UnsupportedOperationException.
	 */
	private final byte[] decode(final String path, final int commaIndex, final boolean base64) {
		final int length = path.length();
		if (base64) {
			return StringUtil.base64_decode(path.substring(commaIndex, length));
		} else {
			throw new UnsupportedOperationException();
		}
	}            

	private final void throwsMissingError() {
		throw new IllegalArgumentException("data URL syntax error: comma required");
	}
	
	/**
	 * Parses an embedded sample URL and prints its decoded byte count.
	 */
	public static void main(String[] args) {
		String pathDataUrl = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAoAAAAKCAYAAACNMs+9AAAABGdBTUEAALGPC/xhBQAAAAlwSFlzAAALEwAACxMBAJqcGAAAAAd0SU1FB9YGARc5KB0XV+IAAAAddEVYdENvbW1lbnQAQ3JlYXRlZCB3aXRoIFRoZSBHSU1Q72QlbgAAAF1JREFUGNO9zL0NglAAxPEfdLTs4BZM4DIO4C7OwQg2JoQ9LE1exdlYvBBeZ7jqch9//q1uH4TLzw4d6+ErXMMcXuHWxId3KOETnnXXV6MJpcq2MLaI97CER3N0vr4MkhoXe0rZigAAAABJRU5ErkJggg==";
		if ( "data".equals(pathDataUrl.substring(0, 4)) ) {
			DataUrl DataUrl = new DataUrl(pathDataUrl);
			System.out.println(DataUrl.getContentLength());
			}
		}
	
}
