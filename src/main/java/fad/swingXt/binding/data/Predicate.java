package fad.swingXt.binding.data;

import fad.util.StringUtil;

import fusion.lang.Functions;
import fusion.lang.Predicates;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import managed_data.Managed_document;

/**
 * <p>A Predicate is used to define filter criterias for records.</p>
 * <p>Only these records will be matched which are selected by regarding the
 * fieldName, operator and value of this predicate.</p>
 */
public class Predicate implements Functions.Predicate<Data_model.Record> {
    
    /**
     * An optional id; equals and hashCode ignore it.
     */
    private final Optional<String> id;
    private String fieldName;
    private String operator;
    private String value;

    protected Predicate() { id = Optional.empty(); }
    
    public Predicate(String fieldName, String operator, String value) {
        this.fieldName = fieldName;
        this.operator = operator;
        this.value = value;
        this.id = Optional.empty();
    }
    
    public Predicate(String id, String fieldName, String operator, String value) {
        this.id = Optional.ofNullable(id);
        this.fieldName = fieldName;
        this.operator = operator;
        this.value = value;
    }

    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public String getOperator() { return operator; }
    public void setOperator(String operator) { this.operator = operator; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }

    /**
     * apply this predicate with one record construct
     * @return true, if the predicate is true. false otherwise.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean apply(Data_model.Record rec) {
        Object recValue = null;
        Object domainObject = rec.getDomainObject();
        Meta_data meta = rec.getMetaData(getFieldName());
        // Managed documents are queried by field name directly; other records are read through the
        // field's meta data.
        if(domainObject instanceof Managed_document) {
            Managed_document mdoc = (Managed_document) domainObject;
            recValue = mdoc.selectValue(getFieldName());
        } else {
            recValue = rec.getValue(meta);
        }
        if(recValue instanceof List) {
            // only the first element of a list value is compared
            if(!((List) recValue).isEmpty())
                recValue = ((List) recValue).get(0);            
        }
        boolean p0 = false;
        String op = getOperator();
        Object filterValue = getValue();
        // An empty filter string against a null record value means "compare with null". Otherwise
        // the filter text is decoded into the field's element class so both sides share a type.
        if (recValue == null && "".equals(filterValue)) filterValue = null;
        else if (meta != null && filterValue != null && Converters.get(meta.getElementClass()) != null) {
            filterValue = Converters.get(meta.getElementClass()).decode(meta.getDecodeFormat(), filterValue.toString());
        }
        
        // A null record value matches "eq" with a null filter, or "ne" with any non-null filter.
        // For example, an empty field matches "ne 'x'".
        if (recValue == null && ( ("eq".equals(op) && filterValue == null) || ("ne".equals(op)) && filterValue != null) ) {
            return true;
        }
        
        // Only Comparable record values are compared; anything else, or an unlisted operator,
        // yields false.
        if (recValue instanceof Comparable) {
            Comparable lop = (Comparable) recValue;
            Comparable rop = (Comparable) filterValue;
            switch (op) {
                case "eq":   p0 = Predicates.eq(lop).apply(rop); break;
                case "ne":   p0 = Predicates.ne(lop).apply(rop); break;
                case "lt":   p0 = Predicates.lt(lop).apply(rop); break;
                case "le":   p0 = Predicates.le(lop).apply(rop); break;
                case "gt":   p0 = Predicates.gt(lop).apply(rop); break;
                case "ge":   p0 = Predicates.ge(lop).apply(rop); break;
                // "like" and "nlike" do no pattern matching, only equality and inequality.
                case "like": p0 = Predicates.eq(lop).apply(rop); break;
                case "nlike":p0 = Predicates.ne(lop).apply(rop); break;
            }
        }

        return p0;
    }

    /**
     * @return an integer hashcode, taken from field name, operator and value
     */
    @Override
    public int hashCode() {
        StringBuffer buf = new StringBuffer();
        buf.append(fieldName); buf.append(operator); buf.append(value);
        return buf.toString().hashCode();
    }

    /**
     * @param obj an object which may be the same type and configuration
     * @return true, in the comparing object is of the same type and configuration
     */
    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof Predicate)) return false;
        Predicate other = (Predicate) obj;
        if(!getFieldName().equals(other.getFieldName())) return false;
        if(!getOperator().equals(other.getOperator())) return false;
        if(!Objects.equals(getValue(), other.getValue())) return false;
        return true;
    }
    
    @Override
    public String toString() {
        // For example, "price gt '10'"; a null value prints as ''.
        return String.format("%s %s '%s'", fieldName, operator, StringUtil.nullToEmpty(value));
    }
}
