/*
 * Builds a Swing_list from a markup element and fills it with data once the node is connected.
 * init registers the attribute connectors. on_connected first installs a default label renderer,
 * then tries a data-provider child element, and falls back to literal Item children only if no
 * provider is found. Item children feed two private helpers that are filled in the same loop:
 * KeyValueListModel holds one record per item keyed by its name, and KeyValueRenderer maps that
 * key back to the item's text for display. Whatever model results is wrapped in
 * Data_model_to_list_model_adapter before it is handed to the list.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Mapper;
import fad.markup.Processor;
import fad.swingXt.Swing_list;
import fad.swingXt.binding.data.Data_model;
import fad.swingXt.binding.data.Data_model_base;
import fad.swingXt.binding.data.Data_model_loader;
import fad.swingXt.binding.data.Data_model_to_list_model_adapter;
import fad.swingXt.binding.data.ID;
import fad.swingXt.binding.data.Meta_data;
import fad.swingXt.binding.data.Predicate;
import fad.swingXt.binding.data.String_id;
import fad.swingXt.fuml.Grammar;
import fad.swingXt.fuml.attr.ListAttributes;
import fad.swingXt.renderer.AbstractRendererController;
import fad.swingXt.renderer.LabelRendererController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;

import ixrerix.XML_element;

public class List_node extends Component_node_base
{
    public List_node(XML_element node, Mapper mapper, Processor processor)
    {
        super(node, mapper, processor);
    }

    public Object instantiate()
    {
        return new Swing_list();
    }

    public void init()
    {
        // The list-specific attribute names are added on top of those registered by the base
        // component node.
        super.init();

        register_connector("onclick", ListAttributes.onClickConnector);
        register_connector("orient", ListAttributes.orientConnector);
        register_connector("cellWidth", ListAttributes.cellWidthConnector);
        register_connector("cellHeight", ListAttributes.cellHeightConnector);
        register_connector("cellPadding", ListAttributes.cellPaddingConnector);
        register_connector("alternatingRows",
                ListAttributes.alternatingRowsConnector);
        register_connector("selection", ListAttributes.selectionConnector);
        register_connector("rows", ListAttributes.rowsConnector);
        register_connector("sorting", ListAttributes.sortingConnector);
        register_connector("orient", ListAttributes.orientationConnector);
    }


    /**
     * Reads the ColumnMetaData child in two ways. If its first child element builds an
     * AbstractRendererController, that controller becomes the list's renderer. The element itself
     * is processed into the Meta_data used for the model's field. Returns null when none of the
     * four provider tags is present, which sends on_connected to the Item fallback.
     */
    private final Data_model configureDataModel(Swing_list list)
    {
        XML_element cell_renderer = (XML_element) node(Grammar.ColumnMetaData
                .tagname());
        Meta_data md = null;
        if (cell_renderer != null)
            {
                XML_element content = cell_renderer.xpath_elem("./*");
                if (content != null)
                    {
                        Object rc = processor().node(content).object();
                        if (rc instanceof AbstractRendererController)
                            list.setRendererController((AbstractRendererController) rc);
                    }
            }

        if (cell_renderer != null)
            md = (Meta_data) processor().node(cell_renderer).object();

        // Provider tags are tried in a fixed order: QueryDataProvider, XmlDataProvider, XmlData,
        // FetchRequestDataProvider. The first one present wins and the others are ignored.
        XML_element dataelement = (XML_element) node(Grammar.QueryDataProvider
                .tagname());

        if (dataelement == null)
            dataelement = (XML_element) node(Grammar.XmlDataProvider.tagname());

        if (dataelement == null)
            dataelement = (XML_element) node(Grammar.XmlData.tagname());

        if (dataelement == null)
            dataelement = (XML_element) node(Grammar.FetchRequestDataProvider
                    .tagname());

        Data_model model = null;

        if (dataelement != null)
            {
                model = (Data_model) processor().node(dataelement).object();
                // Existing fields are dropped, so the model exposes at most the one field
                // described by the meta data. Without a ColumnMetaData element it is left with no
                // fields at all.
                model.removeFields();
                if (md != null)
                    model.addField(md);
            }

        return model;
    }


    /**
     * Builds the fallback model from Item children: the name attribute is the key and the text is
     * the label shown. For an Item named de with text German, the record's value is the id de and
     * the renderer draws German. Returns null, leaving the renderer as it was, when there are no
     * Item children.
     */
    private final Data_model configureItemModel(Swing_list list)
    {
        List nodes = nodes("Item");
        Data_model model = null;

        if (nodes.size() > 0)
            {
                KeyValueRenderer rc = new KeyValueRenderer();
                model = new KeyValueListModel();

                for (int i = 0; i < nodes.size(); i++)
                    {
                        XML_element item_node = (XML_element) nodes.get(i);
                        String key = item_node.attr_val("name");
                        String value = item_node.text();

                        ((KeyValueListModel) model).addElement(key, value);
                        // A repeated name adds a second record to the model, but its text replaces
                        // the earlier text in both maps.
                        rc.addElement(key, value);
                    }

                list.setRendererController(rc);
            }

        return model;
    }




    public void on_connected(boolean initial)
    {
        super.on_connected(initial);

        Swing_list swing_list = (Swing_list) object();

        // The default is set first so that either configure method can replace it; if neither
        // does, plain labels are used.
        swing_list.setRendererController(new LabelRendererController());

        Data_model model = configureDataModel(swing_list);
        if (model == null)
            model = configureItemModel(swing_list);

        // When neither source yields a model, the list keeps whatever model it already had.
        if (model != null)
            swing_list.setModel(new Data_model_to_list_model_adapter(model));
    }




    /**
     * Looks up the cell's string value in the key-to-text map and shows the result; a value with
     * no entry sets the label text to null.
     */
    private class KeyValueRenderer extends LabelRendererController
    {
        private final Map<String, String> mapping = new HashMap<String, String>();

        public KeyValueRenderer()
        {
        }

        public void addElement(String key, String value)
        {
            mapping.put(key, value);
        }

        protected void configureContent()
        {
            JLabel label = getRendererComponent();
            String content = mapping.get(getStringValue());
            label.setText(content);
        }
    }



    /**
     * In-memory model over the Item pairs, with a single Meta_data field added in the constructor.
     * It has no loader and no id. Records are built up front in addElement, so createRecord just
     * returns the stored one.
     */
    private final class KeyValueListModel extends Data_model_base
    {
        private final List<KeyValueRecord> list;
        private final Map<String, String> mapping;
        private final Meta_data md;

        public KeyValueListModel()
        {
            this.list = new ArrayList<KeyValueRecord>();
            this.mapping = new HashMap<String, String>();
            this.md = Meta_data.create();
            this.addField(md);
        }

        public void addElement(String key, String value)
        {
            // The index is the list size before the add, so it equals the record's position and
            // createRecord(index) returns this same record.
            this.list.add(new KeyValueRecord(key, value, list.size()));
            this.mapping.put(key, value);
        }

        public Data_model.Record createRecord(int index)
        {
            return this.list.get(index);
        }

        public Object getDomainData()
        {
            return this.list;
        }

        public Data_model_loader create_loader()
        {
            return null;
        }

        public int getRecordCount()
        {
            return list.size();
        }

        public String getId()
        {
            return null;
        }




        /**
         * Each record gives its key both as its id and as the value of any field, and gives its
         * item text as any property. The setters and setIndex change nothing, and matches accepts
         * every predicate.
         */
        private class KeyValueRecord implements Data_model.Record
        {
            private final int idx;

            public String value;

            public String_id key;

            public KeyValueRecord(String key, String value, int index)
            {
                this.idx = index;
                this.key = new String_id(key);
                this.value = value;
            }

            public Object getData()
            {
                return list;
            }

            public Data_model getDataModel()
            {
                return KeyValueListModel.this;
            }

            public boolean matches(Predicate predicate)
            {
                return true;
            }

            public ID getId()
            {
                return key;
            }

            public int getIndex()
            {
                return idx;
            }

            public Object getValue(String name)
            {
                return list.get(idx).key;
            }

            public Object getValue(Meta_data md)
            {
                return list.get(idx).key;
            }

            public void setValue(String name, Object value)
            {
            }

            public Object getDomainObject()
            {
                return null;
            }

            public Class getDomainObjectClass()
            {
                return null;
            }

            public void setIndex(int index)
            {
            }

            public Object getProperty(String name)
            {
                return value;
            }

            public void setProperty(String key, Object property)
            {

            }

            public Meta_data getMetaData(String name)
            {
                return null;
            }
        }
    }
}
