package fad.swingXt.synthax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fad.swingXt.JEditTextArea;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.text.Segment;

import org.junit.Test;
import org.syntax.jedit.SyntaxStyle;
import org.syntax.jedit.tokenmarker.Token;

/**
 * The XML view's text area marks the tokens of a line and colours each with the style the text
 * area configures for its kind.
 */
public class XmlSyntaxColoringTest {

	@Test
	public void tags_and_entities_of_a_line_get_the_configured_colours() {
		JEditTextArea area = new JEditTextArea(false, "XML");
		area.setText("<item name=\"a\">x &amp; y</item>");

		Segment line = new Segment();
		area.getLineText(0, line);
		SyntaxStyle[] styles = area.getPainter().getStyles();
		List<String> coloured = new ArrayList<String>();
		int offset = 0;
		for (Token t = area.getTokenMarker().markTokens(line, 0); t != null && t.id != Token.END; t = t.next) {
			String text = new String(line.array, line.offset + offset, t.length);
			if (t.id != Token.NULL) {
				SyntaxStyle style = styles[t.id];
				coloured.add(text + "=" + Integer.toHexString(style.getColor().getRGB() & 0xffffff)
						+ (style.isBold() ? "b" : ""));
			}
			offset += t.length;
		}
		assertEquals(List.of("<item name=\"a\">=6699b", "&amp;=9966b", "</item>=6699b"), coloured);
		assertEquals(new Color(0x006699), styles[Token.KEYWORD1].getColor());
	}

	/// the XML view shows the record again with shorter content: the caret stays within the text
	@Test
	public void shorter_content_replaces_the_shown_text() {
		JEditTextArea area = new JEditTextArea(false, "XML");
		area.setText("<item name=\"a\">x &amp; y</item>");
		// the user clicked behind the last tag
		area.setCaretPosition(area.getDocumentLength());
		area.setText("<item/>");
		assertEquals("<item/>", area.getText());
	}

	@Test
	public void a_text_area_for_another_syntax_marks_nothing() {
		JEditTextArea area = new JEditTextArea(false, "plain");
		area.setText("<item/>");
		assertTrue(area.getTokenMarker() == null);
	}
}
