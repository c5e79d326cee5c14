/*
 * Sets the title shown in a group box's titled border from markup text.
 */
package fad.swingXt.fuml.attr;

import fad.markup.Attr_connector;
import fad.markup.Node;

import javax.swing.JComponent;
import javax.swing.border.TitledBorder;

public class GroupBoxAttributes{
    /**
     * Title der GroupBox setzen (Border).
     */
    public final static Attr_connector titleConnector = new Attr_connector(){
        @Override
        public void connect(Node n, String name, String text) {
            JComponent c = n.object();
            // The component must already have a TitledBorder, otherwise this cast throws.
            TitledBorder border = (TitledBorder)c.getBorder();
            border.setTitle(text);
        }
    };
}
