package fad.swingXt.binding.data;

import java.util.List;
import java.util.Set;

/**
 * Provider-Interface for any kind of meta-data-functionality.
 * Implementing classes give indirect access to meta-data using this interface
 */
public interface Meta_data_provider<E extends Meta_data> {
    /**
     * E fixes the Meta_data subclass that getMetaData returns, so callers of an implementation
     * need no cast.
     */
    public Set<String> getFieldNames();
    
    public int getFieldCount();

    /**
     * use this meta_data wrapped by a provider
     */
    public E getMetaData(String fieldName);
    
    /**
     * convenience method to directly access the meta_data of a given meta_data_provder
     * 
     * @param fieldName the static/absolute name of a meta_data
     * @param fallbackIndex if no meta_data for given field name was found, than get a meta_data by a fallback index
     * @return a meta_data
     */
    public E getMetaData(String fieldName, int fallbackIndex);
    
    /**
     * returns the index of given field name
     */
    public int indexOfMetaData(String fieldName);
    
    /**
     * returns the list of nested meta_data objects in this meta_file
     */
    public List<? extends Meta_data> getMetaDataList();
}
