package fad.syncml;

/**
 * Writes the SyncML Map command of the mapping phase: the client tells the server which local id
 * it gave to each item that the server added.
 */
public class Sync_formatter {

	public String format_start_map_tag() {
		return "<Map>";
	}

	/**
	 * The command id, then the target (server) and source (client) database of the mappings.
	 */
	public String format_map_tag_preamble(int cmd_id, String target_uri, String source_uri) {
		return "<CmdID>" + cmd_id + "</CmdID>"
				+ "<Target><LocURI>" + escape(target_uri) + "</LocURI></Target>"
				+ "<Source><LocURI>" + escape(source_uri) + "</LocURI></Source>";
	}

	/**
	 * One MapItem: the server's id of the item as target, the client's as source.
	 */
	public void format_mappings(StringBuffer buffer, String local_id, String remote_id) {
		buffer.append("<MapItem>")
				.append("<Target><LocURI>").append(escape(remote_id)).append("</LocURI></Target>")
				.append("<Source><LocURI>").append(escape(local_id)).append("</LocURI></Source>")
				.append("</MapItem>");
	}

	public String format_end_map_tag() {
		return "</Map>";
	}

	/** Marks the last message of the package. */
	public String format_final() {
		return "<Final/>";
	}

	private static String escape(String text) {
		if (text == null) return "";
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
