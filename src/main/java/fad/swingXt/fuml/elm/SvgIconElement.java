/*
 * Turns an element's inner markup into an icon by handing the serialized children to SvgIcon at
 * the element's width and height attributes. An element with no children yields a transparent
 * blank image instead. A transcoding failure is reported through Assert.debug and yields null.
 */
package fad.swingXt.fuml.elm;

import fad.lang.Types;
import fad.markup.Mapper;
import fad.markup.Node_base;
import fad.markup.Processor;
import fad.swingXt.icon.SvgIcon;
import fad.util.Assert;

import fusion.lang.Strings;

import java.awt.image.BufferedImage;
import java.io.StringReader;

import javax.swing.ImageIcon;

import org.apache.batik.transcoder.TranscoderException;

import ixrerix.XML_element;

public class SvgIconElement extends Node_base {
    public SvgIconElement(XML_element node, Mapper mapper, Processor processor) {
        super(node,mapper,processor,true);
    }

    /**
     * Recovers the inner markup by splitting text. For <icon w="16"><svg/></icon>, the start-tag
     * split leaves <svg/></icon> and the closing-tag split leaves <svg/>. Returns null when there
     * are no child nodes.
     */
    private String childrenToXmlString() {
        XML_element node = node();
        String localName = node.getLocalName();
        String startTagRegex = Strings.join("<", localName, "[^<]*>");
        String closingTagRegex = Strings.join("</", localName, ">");

        if (node.child_nodes().size() > 0) {
            String xml = node.serialize();

            String result = xml.split(startTagRegex)[1];
            result = result.split(closingTagRegex)[0];

            return result.trim();
        } else {
            return null;
        }
    }

    @Override
    public void init() {
    }

    @Override
    public Object instantiate() {
        var contents = childrenToXmlString();
        if (contents == null) {
            // An element without content gives a blank placeholder of the given size.
            return new ImageIcon(new BufferedImage(Math.max(Types.decodeInt(attr_val("width")), 1),
                    Math.max(Types.decodeInt(attr_val("height")), 1), BufferedImage.TYPE_INT_ARGB));
        }
        StringReader contentStringReader = new StringReader(contents);

        try {
            int width = Types.decodeInt(attr_val("width"));
            int height = Types.decodeInt(attr_val("height"));
            return new SvgIcon(contentStringReader, width, height);
        } catch (TranscoderException e) {
            Assert.debug(e);
            return null;
        }
    }
}
