/*
 * Presents an XML tree as a table: the nodes the row XPath selects from the source are the rows,
 * and each column value is read with that column's XPath relative to a row. Rows are fetched
 * lazily and cached until the source or row path changes. A change clears the base class's record
 * cache and, unless silent is set, notifies listeners. Each DOMRecord caches decoded values per
 * column name and builds its ID from the optional ID paths plus the row's id attribute.
 */
package fad.swingXt.binding.data;

import fad.util.Assert;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import managed_data.Invalid_document_id_error;
import managed_data.Managed_document_id;

import ixrerix.XML_element;
import ixrerix.XML_node;

public class DOMTabularDataModel extends Data_model_base
{
    private XML_node source;
    private String rowXPath;
    private String idPaths[];
    private String idSeparator;
    /**
     * When true, setSource and setRowXPath update state without firing a change event.
     */
    protected boolean silent = false;
    /**
     * Filled lazily by getRows; null means not fetched yet, or that the source or row path is
     * missing.
     */
    private List<XML_node> rows;
    public DOMTabularDataModel()
    {
    }

    /**
      * Creates a model over the given source.
      * 
      * Does not set ID-XPaths
      * 
     */
    public DOMTabularDataModel( XML_element source )
    {
        try
        {
            setSource( source );
        }
        catch (Exception e)
        {
            Assert.debug( e );
        }
    }

    /**
     * Runs the row XPath once and keeps the result; an XPath error is only passed to Assert.debug
     * and leaves null, so callers must handle a null list.
     */
    private List<XML_node> getRows()
    {
        try
        {
            if (rows == null && rowXPath != null && source != null)
                rows = source.xpath( rowXPath );
        }
        catch (Exception e)
        {
            Assert.debug( e );
        }
        return rows;
    }

    /**
     * Only stored here; records read these values later when computing their ID.
     */
    public void setIdPaths( String[] idPaths, String idSeparator )
    {
        this.idSeparator = idSeparator;
        this.idPaths = idPaths;
    }

    /**
     * Columns whose meta data declares List get the raw node list; others get the serialized html
     * child if one exists, otherwise the text at the path. Any failure in the html lookup falls
     * back to the text. A null or empty path, or any other exception, gives null.
     */
    protected Object getValue( XML_element n, String path )
    {
        try
        {
            if (path != null && path.length() > 0)
            {
                Meta_data metaData = getMetaData( path );
                if (metaData != null && List.class.equals( metaData.getElementClass() ))
                {
                    return n.xpath( path );
                }
                else
                {
                    try
                    {
                        XML_node node = n.xpath_node( path );
                        XML_element elem = node.xpath_elem( "html" );
                        if (elem != null)
                            return elem.serialize();
                    }
                    catch (Throwable t)
                    {

                    }
                    return n.xpath_text( path );
                }
            }
        }
        catch (Exception e)
        {
            Assert.debug( e );
        }
        return null;
    }

    public XML_node getRowNode( int index )
    {
        // Throws NullPointerException when no rows are available, for example before both source
        // and row path are set.
        return getRows().get( index );
    }

    public int getRecordCount()
    {
        List rows = getRows();
        if (rows != null)
        {
            try
            {
                return rows.size();
            }
            catch (Exception e)
            {
                Assert.debug( e );
            }
        }
        return 0;
    }

    public Object getDomainData()
    {
        return source;
    }

    public Data_model_loader create_loader()
    {
        return null;
    }

    public Data_model.Record createRecord( int index )
    {
        return new DOMRecord( index );
    }

    public String getRowXPath()
    {
        return rowXPath;
    }

    public void setRowXPath( String rowXPath ) throws Exception
    {
        // Setting the same path again does nothing; with no source, the path is only stored.
        if (this.rowXPath != null && this.rowXPath.equals( rowXPath ))
            return;
        this.rowXPath = rowXPath;
        if (source != null)
        {
            // Caches are cleared before listeners are told, so any rebuild they start reads rows
            // from the new path.
            clearRecordCache();
            if (!silent)
                fireDataModelChanged();
        }
    }

    public void clearRecordCache()
    {
        // clear cached rows
        this.rows = null;
        super.clearRecordCache();
    }

    public XML_node getSource()
    {
        return source;
    }

    /**
     * Clears the cached rows and records, and notifies listeners unless silent is true.
     */
    public void setSource( XML_node source ) throws Exception
    {
        // Accepts null, which empties the table, since getRows then returns null.
        this.source = source;
        clearRecordCache();
        if (!silent)
            fireDataModelChanged();
    }

    /**This data model has no id.
     * 
     * @return always null
     * */
    @Override
    public String getId()
    {
        return null;
    }

    public class DOMRecord extends AbstractRecord
    {
        private final XML_element node;
        private final Map<String, Object> cache;

        public DOMRecord( int index )
        {
            super( index );

            // Checked only when assertions are enabled; otherwise a bad index fails in the get
            // call below.
            assert index >= 0 && index < getRows().size() : "Index out of bounds";

            this.cache = new HashMap<String, Object>( getFieldCount() );
            // A selected row that is not an XML_element fails this cast with ClassCastException.
            this.node = (XML_element) getRows().get( index );
            if (node == null)
            {
                System.out.println( "node is null " + index );
            }

        }

        public ID getId()
        {
            StringBuffer id = new StringBuffer();

            if (node != null)
            {
                // der benutzer hatte path angegben
                if (idPaths != null)
                {
                    int i = 0;
                    for (String path : idPaths)
                    {
                        id.append( node.xpath_text( path ) );
                        // The separator goes only between entries: three paths give two
                        // separators.
                        if ((i + 1) < idPaths.length) id.append( idSeparator );
                        ++i;
                    }
                }
                // attribute node encountered better stop here
                if (node.isAttribute())
                {
                    return new String_id( node.text() );
                }
                else if (node instanceof XML_element)
                {
                    id.append( node.attr_val( "id" ) );
                }
            }
            try
            {

                return new Managed_document_id( id.toString() );
            }
            catch (Invalid_document_id_error e)
            {
                return new String_id( id.toString() );
            }
        }

        public Object getData()
        {
            return node;
        }

        public Object getValue( Meta_data meta_data )
        {
            String path = meta_data.getPath();
            String name = meta_data.getName();
            Object value = null;

            // A decoded null is stored but cannot be told apart from a missing entry, so such
            // columns are decoded again on every call.
            if ((value = cache.get( name )) == null)
            {
                // decodeValue receives the raw text, node list or serialized html from the model's
                // getValue, together with the column's meta data.
                value = decodeValue( DOMTabularDataModel.this.getValue( node, path ), meta_data );
                cache.put( name, value );
            }
            return value;
        }

        public DOMTabularDataModel getDataModel()
        {
            return (DOMTabularDataModel) super.getDataModel();
        }

        public void setValue( String name, Object value )
        {
            System.out.println( "DOMTabularDataModel.setValue() is no implemented" );
        }
    }

    /**
     * Two models are the same when they are one instance, or when they have an equal source and an
     * equal non-null row path.
     */
    public boolean is_same( Data_model data_model )
    {
        if (this == data_model) return true;
        if (data_model instanceof DOMTabularDataModel)
        {
            DOMTabularDataModel model = ((DOMTabularDataModel) data_model);

            if (source != null && source.equals( model.source ))
            {
                return (rowXPath != null && rowXPath.equals( model.rowXPath ));
            }
        }
        return false;
    }

}
