/*
 * Binds a table-header element to the header of a Swing_table and styles it through attribute
 * connectors. The header is not created here: instantiate looks up the element named by the table
 * attribute and returns its table's JTableHeader. The referenced table element must therefore map
 * to a Swing_table in the processor.
 */
package fad.swingXt.fuml.elm;

import fad.lang.Types;
import fad.markup.Attr_connector;
import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Processor;
import fad.swingXt.Swing_table;
import fad.swingXt.fuml.attr.TableAttributes;

import java.awt.Color;

import javax.swing.border.EmptyBorder;
import javax.swing.table.JTableHeader;

import ixrerix.XML_element;

public class Table_header_node extends Component_node_base {

    public Table_header_node(XML_element node, Mapper mapper, Processor processor) {
        super(node,mapper,processor);
    }

    @Override
    public Object instantiate() {

        String table_id = attr_val("table");
        XML_element table_node = node().owner_document().getElementById(table_id);
        return ((Swing_table) processor().getObject(table_node)).getTableHeader();
    }

    @Override
    public void init() {
        // Registers five header attributes. Reordering and resizing reuse the shared
        // TableAttributes connectors, and the other three are defined below.
        super.init();
        register_connector("reordering", TableAttributes.reorderingConnector);
        register_connector("resizing", TableAttributes.resizingConnector);
        register_connector("cellborder",borderConnector);
        register_connector("background",backgroundConnector);
        register_connector("foreground",foregroundConnector);
    }



    // ##########################################################
    // ##                                                      ##
    // ##  attr connectors                                     ##
    // ##                                                      ##
    // ##########################################################

    public static final Attr_connector backgroundConnector = new Attr_connector() {
        @Override
        public void connect(Node node,String attr,String val) {
            // The decoded color is both stored under a client property and set on the header
            // itself.
            JTableHeader header = (JTableHeader) node.object();
            Color c = Types.decodeColor(val);
            header.putClientProperty("Swing_table_header.cellBackground", c);
            header.setBackground(c);
        }
    };

    public static final Attr_connector foregroundConnector = new Attr_connector() {
        @Override
        public void connect(Node node, String attr, String val) {
            JTableHeader header = (JTableHeader) node.object();
            // As for background, the color goes to the client property and to setForeground.
            Color c = Types.decodeColor(val);
            header.putClientProperty("Swing_table_header.cellForeground", c);
            header.setForeground(c);
        }
    };

    public static final Attr_connector borderConnector = new Attr_connector() {
        @Override
        public void connect(Node node, String attr, String val) {
            JTableHeader header = (JTableHeader) node.object();
            // Only a false value acts, installing a zero-inset empty border as the cell border
            // property. A true value leaves any earlier setting in place.
            if( ! Types.bool(val)) {
                header.putClientProperty("Swing_table_header.cellBorder", new EmptyBorder(0,0,0,0));
            }
        }
    };

}
