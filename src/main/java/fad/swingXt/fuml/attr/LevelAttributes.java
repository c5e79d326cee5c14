/*
 * Provides a value connector whose connect method leaves the node and its object unchanged.
 */
package fad.swingXt.fuml.attr;

import fad.markup.Attr_connector;
import fad.markup.Node;

public class LevelAttributes {
    public static final Attr_connector valueConnector = new Attr_connector(){
        @Override
        public void connect(Node n, String name, String text) {
        }
    };
}
