/*
 * Builds a fixed-size Swing strut from a Spacer element. It returns a vertical strut when height
 * is set, otherwise a horizontal one when width is set, and null when neither attribute is
 * present.
 */
package fad.swingXt.fuml.elm;

import fad.lang.Types;
import fad.markup.Mapper;
import fad.markup.Processor;
import fad.swingXt.Swing;

import javax.swing.Box;

import ixrerix.XML_element;

/**
 * Represents a &lt;Spacer&gt; node
 */
public class Spacer_node extends Component_node_base {

    public Spacer_node(XML_element node, Mapper mapper, Processor processor) {
        super(node,mapper,processor);
    }

    @Override
    public Object instantiate() {
        String size = "";
        if( !attr_val("height").isEmpty() ) {
            size = attr_val("height");
        }
        // When both attributes are given, width supplies the size value.
        if( !attr_val("width").isEmpty() ) {
            size = attr_val("width");
        }
        // The keywords related and unrelated map to 8 and 16. Any other text goes to
        // Types.decodeInt with 0 as the fallback, and the result is passed through Swing.scale.
        int spaceSize = switch( size ) {
            case "related" -> 8;
            case "unrelated" -> 16;
            default -> Types.decodeInt(size, 0);
        };


        if( !attr_val("height").isEmpty() ) {
            return Box.createVerticalStrut(Swing.scale(spaceSize));
        }

        if( !attr_val("width").isEmpty() ) {
            return Box.createHorizontalStrut(Swing.scale(spaceSize));
        }

        return null;
    }
}
