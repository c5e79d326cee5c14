/*
 * Binds an HTML editor pane to an XML element. push_value converts the component's value to XHTML
 * with Jsoup, parses it into an XML tree, replaces the element's children with its root and marks
 * the document changed. transferValue goes the other way: it takes the element's inner markup,
 * wraps it in a paragraph if needed and converts it to HTML for the component.
 */
package fad.swingXt.binding;

import fad.swingXt.Swing_web_editor_pane;
import fad.swingXt.binding.xml.Text_binding_base;

import java.io.IOException;
import java.util.Iterator;

import javax.swing.JEditorPane;

import managed_data.Managed_ui_document;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Entities;

import ixrerix.XML_element;
import ixrerix.Xml;

public class Editor_binding extends Text_binding_base
{
	public Editor_binding(
			JEditorPane component,
			Object    target,
			String    path
	){
		super(
				component, target, path
		);
	}

	public Editor_binding(
			Swing_web_editor_pane component,
			Object                target,
			String                path
	){
		super(
				component, target, path
		);
	}

	@Override
	protected void push_value( Object value, Managed_ui_document doc, XML_element raw_element ){
		String html_text = html_to_xhtml( decode( value ) );
		try{
			XML_element root = Xml.load(
					html_text,
					Xml.DocumentType.JAXP_TREE
			).getRootElement();
			// Loading happens before children are removed, so when parsing throws, the element is
			// left unchanged.
			remove_all_children(raw_element);
			raw_element.append_child( root );
			doc.model_document().setChanged();
		}catch( IOException xe ){
			throw new RuntimeException( xe );
		}
	}

	@Override
	protected void transferValue( XML_element rawElement ){
		// Cuts off the element's first opening tag, attributes included, and its closing tag at
		// the end, keeping the inner markup; for example "<body a='1'><p>x</p></body>" yields
		// "<p>x</p>".
		String val = rawElement.serialize()
							   .split( "<" + rawElement.getLocalName() + "[^<]*>", 2 )[1]
							   .split( "</" + rawElement.getLocalName() + ">$" )[0]
							   .trim();
		// Content with no "<p" is wrapped, so "hello" becomes "<p>hello</p>".
		if( ! val.contains( "<p" ))
			val = "<p>" + val + "</p>" ;
		setComponentValue( xhtml_to_html( val ));
	}

	private void remove_all_children( XML_element xe ){
		Iterator itr = xe.element_iterator();

		while( itr.hasNext() ){
			XML_element child = (XML_element)itr.next();
			((XML_element)child.parent()).remove_child( child );
		}
		// Clears text as well, so only the appended root remains after push_value.
		xe.setText( "" );
	}

	@Override
	protected void submit_model_value(){
	}

	@Override
	public Swing_web_editor_pane getComponent(){
		return (Swing_web_editor_pane)super.getComponent();
	}

	private String html_to_xhtml( String html ){
		Document doc = Jsoup.parse( html );
		doc.outputSettings()
		   .syntax(Document.OutputSettings.Syntax.xml)
		   .escapeMode( Entities.EscapeMode.xhtml )
		;
		return doc.html();
	}

	private String xhtml_to_html( String xhtml ){
		Document doc = Jsoup.parse( xhtml );
		doc.outputSettings()
		   .syntax(Document.OutputSettings.Syntax.html)
		;
		return doc.html();
	}
}
