/*
 * Applies list markup attributes to a Swing_list: cell size and padding, layout orientation,
 * visible rows, sorting, selection mode, alternating row highlight, and the double-click action
 * command. Keyword attributes ignore text they do not recognise.
 */
package fad.swingXt.fuml.attr;

import fad.lang.Types;
import fad.markup.Attr_connector;
import fad.markup.Node;
import fad.swingXt.Swing_list;
import fad.swingXt.filter.Sorter;

import java.awt.Insets;

import javax.swing.JList;
import javax.swing.ListSelectionModel;

public class ListAttributes extends Types {

    public static final Attr_connector cellWidthConnector = new Attr_connector(){
        @Override
        public void connect(Node n, String name, String text) {
            Swing_list list = n.object();
            // Sets a fixed cell width from the decoded integer.
            list.setFixedCellWidth(decodeInt(text));
        }
    };

    public static final Attr_connector orientationConnector = new Attr_connector(){
        @Override
        public void connect(Node n, String name, String text) {
            Swing_list list = n.object();
            // Case-sensitive: "horizontal" gives HORIZONTAL_WRAP, "vertical" gives VERTICAL, and
            // other text does nothing.
            if ("horizontal".equals(text)) {
                list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
            }
            else if ("vertical".equals(text)) {
                list.setLayoutOrientation(JList.VERTICAL);
            }
        }
    };

    public static final Attr_connector rowsConnector = new Attr_connector(){
        @Override
        public void connect(Node n, String name, String text) {
            Swing_list list = n.object();
            int rows = decodeInt(text);
            // -1 and above are passed on, and smaller values are ignored.
            if (rows >= -1) {
                list.setVisibleRowCount(rows);
            }
        }
    };

    public static final Attr_connector sortingConnector = new Attr_connector(){
        @Override
        public void connect(Node n, String name, String text) {
            Swing_list list = n.object();
            // sorting auf Liste
            if ("ascending".equalsIgnoreCase(text)) {
                // "ascending" passes 1 as the second Sorter argument and "descending" passes 0.
                // Other text installs no sorter.
                list.getFilters().setSorter(new Sorter(0, 1));
            }
            else if ("descending".equalsIgnoreCase(text)) {
                list.getFilters().setSorter(new Sorter(0, 0));
            }
        }
    };

    public static final Attr_connector selectionConnector = new Attr_connector(){
        @Override
        public void connect(Node n, String name, String text) {
            Swing_list list = n.object();
            // Selektionsmodus der Liste
            if ("single".equalsIgnoreCase(text)) {
                list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            }
            if ("multiple".equalsIgnoreCase(text)) {
                list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            }
            if ("none".equalsIgnoreCase(text)) {
                list.setSelectionEnabled(false);
            }
        }
    };

    public static final Attr_connector alternatingRowsConnector = new Attr_connector(){
        @Override
        public void connect(Node n, String name, String text) {
            Swing_list list = n.object();
            list.setAlternateRowHighlightingEnabled(bool(text));
        }
    };

    public static final Attr_connector cellPaddingConnector = new Attr_connector(){
        @Override
        public void connect(Node n, String name, String text) {
            Swing_list list = n.object();
            // Innenabstand der Zellen (oben, links, unten, rechts)
            Number[] pad = decodeNumberList(text);
            // Needs at least four numbers, in the order top, left, bottom, right.
            list.setCellPadding(new Insets(pad[0].intValue(), pad[1].intValue(), pad[2].intValue(), pad[3].intValue()));
        }
    };

    public static final Attr_connector cellHeightConnector = new Attr_connector(){
        @Override
        public void connect(Node n, String name, String text) {
            Swing_list list = n.object();
            // Sets a fixed cell height from the decoded integer.
            list.setFixedCellHeight(decodeInt(text));
        }
    };

    public static final Attr_connector onClickConnector = new Attr_connector(){
        @Override
        public void connect(Node n, String name, String text) {
            Swing_list l = n.object();
            // The text becomes the action command sent on double click.
            l.setDoubleClickActionCommand(text);
        }
    };

    public static final Attr_connector orientConnector = new Attr_connector(){
        @Override
        public void connect(Node n, String name, String text) {
            Swing_list l = n.object();
            // Case-insensitive, and unlike orientationConnector it also accepts "verticalwrap".
            if ("vertical".equalsIgnoreCase(text)) {
                l.setLayoutOrientation(JList.VERTICAL);
            }
            if ("verticalwrap".equalsIgnoreCase(text)) {
                l.setLayoutOrientation(JList.VERTICAL_WRAP);
            }
            if ("horizontalwrap".equalsIgnoreCase(text)) {
                l.setLayoutOrientation(JList.HORIZONTAL_WRAP);
            }
        }
    };

}
