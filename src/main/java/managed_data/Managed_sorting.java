/*
 * Comparator for documents, document ids or other keys whose string form is an id. It compares the
 * SortDescriptor's fields in order and then "id" as a final tie-break. For each key, a document is
 * used directly, while an id is looked up in the default context or loaded thin into one of two
 * reused cache documents, one per side. Strings go through an accent- and case-tolerant character
 * comparison, other Comparables through compareTo, and a descending direction flips every nonzero
 * result.
 */
package managed_data;

import fad.collection.Sorting;
import fad.swingXt.binding.data.SortDescriptor;
import fad.util.Assert;

import fusion.lang.Objects;
import fusion.lang.Strings;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Erweitert die Basis-Klasse um <code>null</code> Prüfungen. Strings werden akzent- und
 * großschreibungsunabhängig verglichen, andere {@code Comparable}-Werte generisch.
 * <p>
 * Die Sortierrichtung wird direkt aus dem SortDescriptor gegeben.
 * 
 */
public class Managed_sorting<T> extends Sorting<T> {
    private final SortDescriptor sortDescriptor;

    public Managed_sorting() {
        // Default ordering uses direction 1, which isDescending treats as ascending, and sorts by
        // id only.
        this(new SortDescriptor(1, new String[] { "id" }));
    }

    /**
     * Insertion-ordered and duplicate-free, so descriptor fields keep their order and "id" appears
     * once: fields [name, id] stay name, id, and [name] becomes name, id.
     */
    private final Collection<String> fields_to_compare = new LinkedHashSet<>();

    /**
     * Initiale Sortierung über die Sortierbeschreibung
     * 
     * @param sortDescriptor die Sortierinformation
     */
    public Managed_sorting(SortDescriptor sortDescriptor) {
        this.sortDescriptor = sortDescriptor;
        // A null descriptor leaves only the id tie-break.
        if (getSortDescriptor() != null) {
            fields_to_compare.addAll(getSortDescriptor().getFieldNames());
        }
        // wenn kein anderer Term
        // Dennoch erforderlich falls Konflikt beim Sortieren auftritt
        fields_to_compare.add("id");
    }

    /**
     * One cache per side, reused by every comparison instead of building a new document for each
     * load.
     */
    private final Managed_document left_document_cache = new Managed_document(
            Managed_configuration.EMPTY_CONFIGURATION);
    private final Managed_document right_document_cache = new Managed_document(
            Managed_configuration.EMPTY_CONFIGURATION);

    private Managed_document document(T key, Managed_document cache) {
        if (key instanceof Managed_document) {
            return (Managed_document) key;
        }
        final Managed_context ctx = Managed_context.getDefaultContext();
        final Persistent_store store = ctx.getDefaultPersistentStore();
        try {
            final Managed_document_id id = key instanceof Managed_document_id ? (Managed_document_id) key
                    : new Managed_document_id(key.toString());
            // A registered document is preferred; only otherwise is the key loaded thin into the
            // cache, overwriting its previous content.
            Managed_document result = ctx.registered(id);
            if (result != null)
                return result;
            store.load(id, cache, Managed_document.StateType.THIN);
            return cache;
        } catch (Managed_exception e) {
            // A failed lookup yields null, which getValue turns into a null field value.
            Assert.debug(e);
            return null;
        }
    }

    protected Object getValue(T key, String fieldName, Managed_document cache) {
        // For an id key, the id field is read from the id itself without loading anything.
        if (fieldName.equals("id") && key instanceof Managed_document_id) {
            return ((Managed_document_id) key).relative_id();
        }
        Managed_document value = document(key, cache);
        // Missing or transient documents contribute null.
        if (value == null || value.isTransient()) {
            return null;
        }
        try {
            // Fields with metadata are read through it, and any other name is treated as a path
            // for selectSingleNode; any error gives null.
            final Managed_meta_data meta_data = value.configuration().getMetaData(fieldName);
            if (meta_data != null) {
                return value.get(meta_data, false);
            } else {
                return value.selectSingleNode(fieldName);
            }
        } catch (Throwable e) {
            Assert.assertJXPathResolution(value, fieldName);
            return null;
        }
    }

    private CompareInfo createCompareInfo(T id1, T id2, String fieldName) {
        Object value1 = getValue(id1, fieldName, left_document_cache);
        Object value2 = getValue(id2, fieldName, right_document_cache);
        // If either side is a string, both pass through nullToEmpty, so a missing value facing a
        // string is compared as a string rather than taking the null branch.
        if (Objects.isString(value1) || Objects.isString(value2)) {
            value1 = Strings.nullToEmpty(value1);
            value2 = Strings.nullToEmpty(value2);
        }
        return new CompareInfo(id1, id2, value1, value2);
    }

    protected int compare(T id1, T id2, String fieldName) {
        final CompareInfo compareInfo = createCompareInfo(id1, id2, fieldName);
        final Object value1 = compareInfo.leftValue;
        final Object value2 = compareInfo.rightValue;
        int result = 0;
        if (Objects.isString(value1) && Objects.isString(value2)) {
            result = compare_string((String) value1, (String) value2);
        } else if (value1 != null && value2 != null && value1 instanceof Comparable) {
            try {
                result = ((Comparable) value1).compareTo((Comparable<?>) value2);
            } catch (ClassCastException e) {
                Assert.debug("ERROR Managed_sorting: class cast exception " + fieldName);
            }
        } else if (value1 == value2)
            result = 0;
        else
            result = identifyCode(value1) - identifyCode(value2);
        // Two null values, or the same reference on both sides, count as equal, and other mixed
        // cases are ranked by identifyCode. The sign flips only for descending order.
        if (result == 0) {
            return 0;
        } else {
            return isDescending() ? -result : result;
        }
    }

    /**
     * Compares character by character; a pair counts as equal if the chars match as they are,
     * after Accent_util.convert_char, or after upper-casing. The first remaining difference is
     * returned as the gap between the lowercased chars. When one string is a prefix of the other,
     * the shorter sorts first, so abc against abcd gives -1.
     */
    public int compare_string(String left, String right) {
        fusion.lang.Assert.checkNotNull(left);
        fusion.lang.Assert.checkNotNull(right);
        int len1 = left.length();
        int len2 = right.length();
        int lim = Math.min(len1, len2);
        for (int k = 0; k < lim; k++) {
            char c1 = left.charAt(k);
            char c2 = right.charAt(k);
            // The conversion runs only for chars that differ, and the converted chars carry into
            // the case steps. For example, if convert_char keeps plain letters as they are, b
            // against A gives B and A after upper-casing, then b minus a = 1.
            if (c1 != c2 && (c1 = Accent_util.convert_char(c1)) != (c2 = Accent_util.convert_char(c2))) {
                c1 = Character.toUpperCase(c1);
                c2 = Character.toUpperCase(c2);
                if (c1 != c2) {
                    c1 = Character.toLowerCase(c1);
                    c2 = Character.toLowerCase(c2);
                    if (c1 != c2) {
                        return c1 - c2;
                    }
                }
            }
        }
        return len1 - len2;
    }

    // Richtung 0 bedeutet absteigend
    private boolean isDescending() {
        // Any direction other than 0, and a null descriptor, sort ascending.
        return getSortDescriptor() != null && getSortDescriptor().getDirection() == 0;
    }

    /**
     * Lädt die Zeileneinträge und vergleicht diese mit den gewünschten Feldern.
     * 
     * @param left das linke Element
     * @param right das rechte Element
     * @return die Vergleichsposition
     */
    @Override
    public int compare(T left, T right) {
        // Equal ids short-circuit to 0 without loading any values.
        if (same_identity(left, right)) {
            return 0;
        }
        // The first field with a nonzero result decides, and later fields are not read.
        for (String fieldName : fields_to_compare) {
            final int result = compare(left, right, fieldName);
            if (result != 0)
                return result;
        }
        return 0;
    }

    /**
     * Prüft die Identität zweier Keys durch deren Document-Id falls {@code Managed_document}
     * bzw. Managed_document_id
     */
    private boolean same_identity(T left, T right) {
        final Managed_document_id left_id = extract_id(left);
        final Managed_document_id right_id = extract_id(right);
        // Keys that are neither an id nor a document never count as identical here and go through
        // the field comparison.
        return left_id != null && right_id != null && left_id.equals(right_id);
    }

    private Managed_document_id extract_id(Object key) {
        Managed_document_id result = null;
        if (key instanceof Managed_document_id) {
            result = (Managed_document_id) key;
        } else if (key instanceof Managed_document) {
            result = ((Managed_document) key).id();
        }
        return result;
    }

    public SortDescriptor getSortDescriptor() {
        return sortDescriptor;
    }

    /**
     * Holds the two keys and their resolved values for one field; compare reads only the values.
     */
    protected class CompareInfo {
        Object left;
        Object right;
        Object leftValue;
        Object rightValue;

        private CompareInfo(Object left, Object right, Object leftValue, Object rightValue) {
            this.left = left;
            this.right = right;
            this.leftValue = leftValue;
            this.rightValue = rightValue;
        }

        /**
         * @param left1 das linke Vergleichsobjekt
         * @param right1 das rechte Vergleichsobjekt
         * @return der Gleichheitstest einschließlich Typ
         */
        @SuppressWarnings("unused")
        private boolean isSame(Object left1, Object right1) {
            return left1.equals(left) && right1.equals(right);
        }
    }
}
