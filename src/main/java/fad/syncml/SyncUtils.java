/*
 * Builds SyncML message XML by filling MessageFormat templates read from classpath resources, kept
 * in a static cache by path. It reads incoming XML by plain string search along a slash-separated
 * tag path, narrowing the text one tag level at a time. Each level keeps every match found inside
 * the previous level's matches.
 */
package fad.syncml;

import fad.util.Assert;
import fad.util.StringUtil;
import fad.util.SystemUtil;
import fad.util.io.Streams;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Common functionality.
 */
public class SyncUtils {

	/**
	 * Only successful reads are cached; a failed read returns null and is tried again on the next
	 * call.
	 */
	private static Map<String, String> resources = new HashMap<>();

	protected static String readResource(String path) {
		String resource = resources.get(path);
		if (resource != null) return resource;

		try {
			resource = Streams.toString(SystemUtil.getResource(SyncUtils.class, path).openStream());
			resources.put(path, resource);
		} catch (Exception pE) {
			Assert.debug("unable to read resource " + path);
			Assert.debug(pE);
			return null;
		}

		return resource;
	}

	/**
	 * Creates all mapping XML.
	 *
	 * @return The XML.
	 */
	public static String getMappingsXML(Object... mappings) {
		// Arguments fill the template's {0}, {1} and later placeholders in order. MessageFormat
		// formats numbers by locale, so 1234 can become "1,234", and single quotes in a template
		// start quoted text.
		return MessageFormat.format(readResource("xml/mapping.xml"), mappings);
	}

	public static String getAlertXML(Object... modedata) {
		return MessageFormat.format(readResource("xml/alert.xml"), modedata);
	}

	public static String getStatusCommandNewXML(Object... statusdata) {
		return MessageFormat.format(readResource("xml/status_new.xml"), statusdata);
	}

	public static String getStatusCommandChangeXML(Object... statusdata) {
		return MessageFormat.format(readResource("xml/status_change.xml"), statusdata);
	}

	public static String getModificationsXML(Object... modData) {
		return MessageFormat.format(readResource("xml/modification.xml"), modData);
	}

	public static String getInitXML(Object... initdata) {
		return MessageFormat.format(readResource("xml/init.xml"), initdata);
	}

	/*
	 * Extracts all values along a slash separated tag path from incoming XML.
	 */
	public static List<String> getXMLTagList(String pTagPath, String pXML) {
		String tags[] = StringUtil.split(pTagPath, "/");
		// When the split gives nothing, the whole path is used as a single tag.
		if (tags.length == 0) tags = new String[]{pTagPath};
		List<String> values = new ArrayList<String>();
		// Starts from the whole document. Example: "SyncBody/Status/CmdID" first collects every
		// SyncBody, then every Status inside those, then their CmdID texts.
		values.add(pXML);
		for (int i = 0; i < tags.length; i++) {
			values = getXMLTagList(values, tags[i]);
		}
		return values;

	}

	protected static List<String> getXMLTagList(List<String> pXMLs, String pTag) {
		String startTag = "<" + pTag;
		String endTag = "</" + pTag + ">";

		List<String> tagList = new ArrayList<String>();

		for (int i = 0; i < pXMLs.size(); i++) {
			String xmlWorkingCopy = pXMLs.get(i);
			// Only "<tag>" or "<tag " counts as a start, so "<SyncHdr" is not taken for the tag
			// Sync.
			while (xmlWorkingCopy.indexOf(startTag + ">") != -1 || xmlWorkingCopy.indexOf(startTag + " ") != -1) {
				String tagValue = getXMLTagValueByTag(xmlWorkingCopy, pTag);
				tagList.add(tagValue);

				// Drops the text through the first closing tag so the next pass finds the
				// following occurrence.
				xmlWorkingCopy = xmlWorkingCopy.substring(xmlWorkingCopy.indexOf(endTag) + endTag.length());
			}
		}
		return tagList;
	}


	/**
	 * Extracts a value from incoming XML.
	 *
	 * @param pXML
	 * @param pTag
	 * @return Null if not found. The value otherwise.
	 */
	public static String getXMLTagValue(String pXML, String pTag) {
		// Gives the first match along the path, or null when nothing matches.
		List<String> values = getXMLTagList(pTag, pXML);
		if (values.size() >= 1) {
			return values.get(0);
		} else {
			return null;
		}
	}

	protected static String getXMLTagValueByTag(String pXML, String pTag) {
		// Takes whichever form, with or without attributes, occurs first. The closing tag is
		// searched from the start of the text, and a missing one throws
		// StringIndexOutOfBoundsException.
		int startTagIndex = pXML.indexOf("<" + pTag + ">");
		int attrTagIndex = pXML.indexOf("<" + pTag + " ");
		if (startTagIndex == -1 || (attrTagIndex != -1 && attrTagIndex < startTagIndex)) startTagIndex = attrTagIndex;
		// For an attributed tag, this finds the ">" that ends the attribute list.
		int valueIndex = pXML.indexOf(">", startTagIndex);

		int endTag = pXML.indexOf("</" + pTag + ">");

		// Example: for "<LocURI>./contacts</LocURI>", valueIndex is the ">" after LocURI, and
		// "./contacts" is returned.
		return pXML.substring(valueIndex + 1, endTag);
	}
}
