/*
 * Describes one field of a data model: its name with a path fallback, caption, element class,
 * encode and decode formats, display hints, sort and import/export flags, and an optional list of
 * child fields. String conversion goes through a converter that is looked up from the element
 * class on first use and then cached, and getPrototypeValue, encode and decode all share it. A
 * field with children sorts by its children's names and decodes non-string values through the
 * Object converter. Equality, hashing and ordering all rest on getName, so renaming a field
 * changes its identity in sets and maps.
 */
package fad.swingXt.binding.data;

import fad.swingXt.renderer.RendererController;
import fad.util.Assert;
import fad.util.Money;

import fusion.lang.Strings;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.DynaProperty;

@SuppressWarnings("unused")
public class Meta_data 
        extends DynaProperty 
        implements Comparable<Meta_data>, Cloneable {

    /**
     * Per-field layout settings, held by each Meta_data; clone builds a new instance instead of
     * sharing this one.
     */
    public static final class DisplayHint {
        public enum Align { LEFT, CENTER, RIGHT }
        
        public int displayMaxWidth = -1;
        public int displayWidth = 0; 
        /**
         * Starts left; setElementClass switches it to RIGHT for Money but never switches it back.
         */
        public Align halign = Align.LEFT;
        public boolean defaultVisible = true;
        
        public RendererController renderer;     
    }
    
    private DisplayHint displayHint = new DisplayHint();
    
    private boolean sequenceType = false;
    /**
     * Child fields in insertion order; a non-empty list makes getSortDescriptor sort by the
     * children instead of by this field.
     */
    private List<Meta_data> children = new ArrayList<>();
    
    /**
     * Kept apart from the name given to DynaProperty: setName changes only this field, which is
     * the one getName reads.
     */
    protected String name;
    private String encodeFormat = "";
    private String decodeFormat ="";
    private String path;
    private Object defaultValue;
    /**
     * Defaults to String, which lets decode pass strings through unchanged when no converter
     * exists.
     */
    private Class<?> clazz = String.class;
    
    /**
     * Resolved lazily by getConverter and then kept, even if the element class changes afterwards.
     */
    private Converters.Converter<?> converter;
    /**
     * Stored raw; getPrototypeValue decodes it again on every read.
     */
    private Object prototypeValue;
    
    private String caption;
    private boolean readonly = true;
    private boolean sortable = true;

    protected Meta_data() {
        this("value");
    }
    
    public Meta_data(String name) {
        this(name, null, null);
    }
    
    /**
     * The name goes to both DynaProperty and the local field; path and caption may be null, and
     * getName and getCaption then fall back as shown below.
     */
    protected Meta_data(String name, String path, String caption) {
        super(name);
        this.name = name;
        this.path = path;
        this.caption = caption;
    }
    
    private boolean importable = true;
    public void exportable(boolean exportable) { this.exportable = exportable; }
    public boolean exportable() { return exportable; }
    public void importable(boolean importable) { this.importable = importable;}
    public boolean importable() { return importable; }
    
    private boolean exportable = true;
    
    public void addChildren(Meta_data meta) {
        children.add(meta);
    }
    public List<Meta_data> getChildren() {
        return children;
    }
    
    /**
     * Specifies, whether this meta content is a sortable content
     * or not.
     */
    public boolean isSortable() {
        return sortable;
    }

    public void setSortable(boolean sortable) {
        this.sortable = sortable;
    }
    
    public SortDescriptor getSortDescriptor() { return getSortDescriptor(1); }
    
    public static Meta_data create() {
        return new Meta_data();
    }
    
    public static Meta_data create(String name, String path, String caption) {
        return new Meta_data(name, path, caption);
    }
    
    /**
     * With children, the names of all children in list order replace this field's own name; for
     * example, a field "address" with children "street" and "city" yields a descriptor over
     * street, then city.
     */
    public SortDescriptor getSortDescriptor( int direction ) {
        String[] fnames = {getName()};
        
        if ( hasChildren() ) {
            List<String> list = new ArrayList<>();
            for (Meta_data c : getChildren() ) { list.add(c.getName()); }
            fnames = list.toArray(new String[1]);
        }
        return new SortDescriptor(direction, fnames );
    }
    
    /**
     * specifies, whether this field is able to index by the database
     */
    public boolean isIndexable() { return true; }
    public boolean hasChildren() {
        return children.size() > 0;
    }
    
    public int getChildrenCount() {
        return children.size();
    }
    
    public DisplayHint getDisplayHint() { return displayHint; }
    
    /** 
     * sets the raw prototype value; it is decoded by the converter when read
     */
    public void setPrototypeValue(Object value) {
        this.prototypeValue = value;
    }
    
    public Object getDefaultValue() {
        return defaultValue;
    }
    
    public void setDefaultValue(Object _defaultValue) {
        this.defaultValue = _defaultValue;
    }
    
    public void setRenderer(RendererController renderer) {
        this.displayHint.renderer = renderer;
    }
    
    public RendererController getRenderer() {
        return this.displayHint.renderer;
    }
    
    /**
     * Decodes with the decode format on each call; if decoding throws, the failure is logged and
     * the raw stored value is returned unchanged.
     */
    public Object getPrototypeValue(){
        Converters.Converter<?> converter = getConverter();
        Object value = prototypeValue;
        if (converter != null && value != null) {
            try {
                value = converter.decode(getDecodeFormat().toString(), value.toString());
            } catch (Exception e) {
                Assert.debug("invalid prototype value " + value + " for field: " + getName());
                Assert.debug(e);
            }
        }
        return value;
    }
    
    /**
     * creates a field of the given name and element class
     */
    public Meta_data(String name, Class<?> clazz){
        this(name);
        setElementClass(clazz);
    }
    
    public boolean isSequenceTypeEnabled() { return sequenceType; }
    public void setSequenceTypeEnabled(boolean sequenceType) { this.sequenceType = sequenceType; }
    
    public Class<?> getElementClass() { return clazz; }
    /**
     * Primitive boolean is stored as Boolean so that decode's assignability check accepts Boolean
     * values, which boolean.class would reject.
     */
    public void setElementClass(Class<?> clazz) {
        if (clazz == boolean.class) { clazz = Boolean.class; }

        if (clazz == Money.class) {
            displayHint.halign = DisplayHint.Align.RIGHT;
        }
        this.clazz = clazz;
    }
    
    public void setCaption(String caption) { this.caption = caption; }
    public void setReadOnly(boolean readonly) { this.readonly = readonly; }
    public boolean isReadOnly() {
        return readonly;
    }
    
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    
    /**
     * Falls back to getName when no caption is set.
     */
    public String getCaption() { return caption == null ? getName() : caption; }
    
    /**
     * returns converter for this guys. converter will be set by default based on the type of field.
     * @return converter if present or null if not found.
     */
    public Converters.Converter<?> getConverter(){
        // A null lookup result is not cached, so the lookup repeats on each call until a converter
        // is found or set.
        if(converter == null){
            converter = Converters.get(getElementClass());
        }
        return converter;
    }
    public void setConverter(Converters.Converter converter){ this.converter = converter; }

    @Override
    public String getName() {
        // The path stands in for an empty name, provided the path itself is not empty; otherwise
        // the stored name is returned as is.
        return Strings.isEmpty(name) && !Strings.isEmpty(path) ? getPath() : name;
    }
       
    public void setName(String name) {
        this.name = name;
    }
    
    public String getDecodeFormat(){
        return decodeFormat;
    }
    
    public String getEncodeFormat(){
        return encodeFormat;
    }

    /**
     * used internally to convert from string to type;
     * @param format format string such as DecimalFormat
     */
    public void setDecodeFormat(String format){
        decodeFormat = format;
    }
    
    /**
     * Null becomes an empty string here, unlike setDecodeFormat, which stores its argument as
     * given.
     */
    public void setEncodeFormat(String format) {
        encodeFormat = Strings.nullToEmpty(format);
    }
    
    /**
     * Null becomes an empty string; any exception, including one from a missing converter, is
     * logged and the value's toString is returned instead.
     */
    protected String encode(Object value) {
        if(value == null) return "";
        try {
            return getConverter().encode(getEncodeFormat().toString(), value);
        }
        catch (Exception e) {
            Assert.debug(e);
            return value.toString();
        }
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        // A non-Meta_data argument is compared through its toString, so a field equals a plain
        // String holding its name.
        return obj == null ? false : getName().equals(obj instanceof Meta_data ? ((Meta_data) obj).getName() : obj.toString());
    }
    
    @Override
    public int hashCode() {
        return getName().hashCode();
    }
    
    /**
     * @return the caption as human-readable string
     */
    @Override
    public String toString() {
        // Prefers the caption, which already falls back to the name; an empty caption string also
        // yields the name.
        String c = Strings.nullToEmpty(getCaption());
        String n = getName();
        return c.isEmpty() ? n : c;
    }
    
    /**
     * Cases are tried in order: a string goes through the converter, or passes through when there
     * is none and the element class is String; any other value on a field with children is encoded
     * by the Object converter; otherwise the value must be an instance of the element class. Null
     * input, a string with no converter and a non-String class, or a missing Object converter all
     * yield null.
     */
    protected Object decode(Object value) throws ConversionException {
        Object val = null;
        if (value == null) return val;
                
        Class<?> currentClass = getElementClass();
        
        if(value instanceof String) {
            String stringValue = (String) value;
            Converters.Converter<?> converter = getConverter();
            if (converter != null) {
                String dec = getDecodeFormat();
                val = converter.decode(dec, stringValue);
            } else if (currentClass == String.class) {
                val = value;
            } 
        } else if ( ( value instanceof Object ) && ( hasChildren() )) { 
            Converters.Converter converter = Converters.get(Object.class);
            
            if ( converter != null ) return converter.encode(getEncodeFormat().toString(), value);
            
        } else if (!currentClass.isAssignableFrom(value.getClass())){
                throw new ConversionException("value " + value + 
                        " is not assignable from " + currentClass);
        } else {
            val = value;
        }
        return val;
    }

    @Override
    public int compareTo(Meta_data field_data) { return getName().compareTo(field_data.getName()); }

    @Override
    public Meta_data clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly, so the lines below replace the shared children list
        // and display hint with fresh ones.
        Meta_data result = (Meta_data) super.clone();
        // The list is new, but the child Meta_data objects themselves stay shared with the
        // original.
        result.children = new ArrayList<>(children);
        result.displayHint = new DisplayHint();
        result.displayHint.displayMaxWidth = displayHint.displayMaxWidth;
        result.displayHint.displayWidth = displayHint.displayWidth;
        result.displayHint.halign = displayHint.halign;
        result.displayHint.defaultVisible = displayHint.defaultVisible;
        result.setPath(getPath());
        // getCaption resolves a missing caption to the name, so the clone stores that name as a
        // fixed caption.
        result.setCaption(getCaption());
        result.setConverter(getConverter());
        result.setDecodeFormat(getDecodeFormat());
        // Re-applying the class also re-runs the Money alignment rule on the copied hint.
        result.setElementClass(getElementClass());
        result.setEncodeFormat(getEncodeFormat());
        // Stores the already decoded value, which the clone decodes again on its next read.
        result.setPrototypeValue(getPrototypeValue());
        result.setReadOnly(isReadOnly());
        // The renderer is the one hint setting copied by reference rather than rebuilt.
        result.setRenderer(getRenderer());
        result.setSequenceTypeEnabled(isSequenceTypeEnabled());
        return result;
    }
}
