/*
 * An HTML editor kit that turns off automatic form submission and returns its own view factory.
 * Each document it creates gets its own style sheet, layered over one static default sheet. That
 * default sheet is built lazily from Swing's HTML defaults plus a rule that sets the label font.
 * Input HTML is read fully, rewritten with regular expressions and only then parsed. Output for
 * HTML documents goes through HTMLWriter. A nested action inserts a paragraph at the selection
 * start.
 */
package fad.swingXt.html;

import fad.swingXt.Swing;
import fad.swingXt.Swing_font;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.HTMLWriter;
import javax.swing.text.html.StyleSheet;

public class Swing_html_editor_kit extends HTMLEditorKit{

    {
        // a form's submit comes to the pane's hyperlink listeners (Hyperlink_visit_listener)
        setAutoFormSubmission(false);
    }
    
    public ViewFactory getViewFactory(){
        // A new factory instance is returned on every call.
        return new InHtmlFactory();
    }
    /**
     * Create an uninitialized text storage model (a document).
     * The document gets its own style sheet that builds on the
     * shared default style sheet of this kit.
     */
    public Document createDefaultDocument(){
        // This calls the overridden getStyleSheet, so the first document created also builds the
        // shared default sheet.
        StyleSheet styles = getStyleSheet();
        StyleSheet ss = new InStylesheet();
        // Rules added to a document's own sheet stay local to it, while rules in the linked
        // default sheet apply to every document.
        ss.addStyleSheet(styles);
        InHtmlDocument custom_doc = new InHtmlDocument(ss);
        custom_doc.setParser(getParser());
        // A non-negative priority lets JEditorPane load pages into this document asynchronously.
        custom_doc.setAsynchronousLoadPriority(4);
        custom_doc.setTokenThreshold(100);
        return custom_doc;
    }
    
    /**
     * Static, so one sheet is shared by all kit instances and their documents once it is built.
     */
    private static StyleSheet defaultStyles;
    public StyleSheet getStyleSheet() {
        if(defaultStyles == null){            
                defaultStyles = new InStylesheet();
            // Linking Swing's default sheet keeps the built-in HTML rules, with the rule below
            // layered on top.
            defaultStyles.addStyleSheet(super.getStyleSheet());
            Font font = Swing_font.create(Swing.Fonts.label());
            String family = font.getFamily();
            int size = font.getSize();
                    // For example, family Serif at size 13 yields "font-family: Serif; font-size:
                    // 13".
                    String css = String.format(
                            "body, div, p { margin: 0; font-family: %s; font-size: %s; line-height: 1.2; }",
                            family, size);
            defaultStyles.addRule(css);
        }
        return defaultStyles;
    }
    
    @Override public void install(JEditorPane c){
        super.install(c);
    }

    // Reads the whole input, turns <br> tags into empty paragraphs and strips xmlns attributes before parsing.
    public void read(Reader reader,Document document, int pos) throws IOException,
    BadLocationException{
        StringBuffer sb=new StringBuffer();
        char[] chars=new char[1024];
        int i;
        // Reads in 1024-char chunks until end of stream, so the whole input is held in memory
        // before parsing.
        while((i=reader.read(chars))!=-1)
            sb.append(chars,0,i);
        // "<br>" and "<br/>" both become one-space paragraphs with zero margin and font size. The
        // lazy xmlns pattern removes prefixed attributes such as xmlns:o="..." only up to the
        // first closing quote; an unprefixed xmlns="..." is left in place.
        String html=sb.toString().replaceAll("<br[^>]*>", "<p style=\"margin:0px; font-size:0px;\">&#160;</p>").replaceAll("xmlns:.*?=\".*?\"","");
        super.read(new StringReader(html), document,pos);
    }

    public void write(Writer out, Document doc, int pos, int len)
    throws IOException, BadLocationException{
        // Only HTMLDocuments go through HTMLWriter over the range pos to pos+len; any other
        // document falls back to the parent kit.
        if (doc instanceof HTMLDocument) {
            HTMLDocument hdoc = (HTMLDocument) doc;
            HTMLWriter writer = new HTMLWriter(out, hdoc, pos, len);
            writer.write();
        }
        else super.write(out,doc,pos,len);
    }

    public static class Insert_br_action extends InsertHTMLTextAction{
        Insert_br_action(){
            // Despite its name, this action inserts a paragraph tag, not a br.
            super("InsertBR", "<p>", null, HTML.Tag.P, null, null);
        }

        /**  The operation performed by this  action  */
        @Override
        public void actionPerformed(ActionEvent ae) {
            JEditorPane editor = getEditor(ae);
            HTMLDocument doc = getHTMLDocument(editor);
            // Insertion happens at the selection start, and the selected text is left in place.
            int pos = editor.getSelectionStart();
            try {
                HTMLEditorKit kit = getHTMLEditorKit(editor);
                // Pop depth 1 and push depth 1 close the current level and reopen it, so the new
                // paragraph is a sibling of the current one; any failure is rethrown unchecked.
                kit.insertHTML(doc, pos, "<p>", 1, 1, HTML.Tag.P);
            }
            catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }
    }
    private static final Action insert_paragraph_action=new Insert_br_action();
}
