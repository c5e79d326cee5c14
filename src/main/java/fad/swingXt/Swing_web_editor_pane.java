package fad.swingXt;

/**
 * An HTML editor bound to an element of a managed document: it knows the id of the document and
 * the path of the element whose formatted text it edits.
 */
public class Swing_web_editor_pane extends Swing_editor_pane {

	private static final long serialVersionUID = 1L;

	private String document_id;
	private String xpath;

	public Swing_web_editor_pane() {
		super("text/html", "");
		setEditable(true);
	}

	public String document_id() {
		return document_id;
	}

	public void document_id(String id) {
		this.document_id = id;
	}

	public String xpath() {
		return xpath;
	}

	public void xpath(String xpath) {
		this.xpath = xpath;
	}
}
