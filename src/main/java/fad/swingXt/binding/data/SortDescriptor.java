/*
 * Names the fields to sort by, in insertion order without duplicates, together with a direction
 * where 1 means ascending and 0 means descending.
 */
package fad.swingXt.binding.data;

import fusion.lang.Objects;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * to help direct sorting
 */
public class SortDescriptor {
    
    private final Set<String> fieldNames = new LinkedHashSet<>();
    /**
     * Zero, that is DESCENDING, when the descriptor is built from field names alone.
     */
    private int direction = 0;

    public static final int DEFAULT = 1;
    public static final int DESCENDING = 0;
    public static final int ASCENDING = 1;
    
    public SortDescriptor( String ...fname) {
        Collections.addAll(fieldNames, fname);
    }

    public SortDescriptor(int direction, String... fieldName) {
        this(fieldName);
        this.direction = direction;
    }
    
    public SortDescriptor(int direction, Set<String> fieldNames) {
        this.fieldNames.addAll(fieldNames);
        this.direction = direction;
    }
    
    public String getFieldName() {
        // The first name in insertion order, or null when no names were given.
        return !getFieldNames().isEmpty() ? getFieldNames().iterator().next() : null;
    }

    public Set<String> getFieldNames() {
        // A read-only view over the live set, not a copy.
        return Collections.unmodifiableSet(fieldNames);
    }

    public static SortDescriptor get(String... fieldName) {
        return new SortDescriptor(fieldName);
    }
    
    public int getDirection() { return direction; }
    public boolean isAscending() { return getDirection() == ASCENDING; }
    
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof SortDescriptor) {
            SortDescriptor sd = (SortDescriptor) Objects.cast(obj);
            boolean sameDirection = getDirection() == sd.getDirection();
            // Set equality ignores order, so descriptors over the same names in a different order
            // are equal.
            boolean sameFields = fieldNames.equals(sd.getFieldNames());
            return sameDirection && sameFields;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return 31 * direction + fieldNames.hashCode();
    }

    // switches between DESCENDING and ASCENDING
    public SortDescriptor toggle() {
        // Adding 5 and taking the remainder by 2 maps 0 to 1 and 1 to 0; a new descriptor is
        // returned and this one is left unchanged.
        int newDirection = (getDirection() + 5) % 2;
        return new SortDescriptor(newDirection, getFieldNames());
    }
    
}
