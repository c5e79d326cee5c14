/*
 * Field metadata with a fixed position and an indexable flag, plus an optional attribute name and
 * value set fluently through the path_attr setters.
 */
package managed_data;

import fad.swingXt.binding.data.Meta_data;

import java.util.Optional;

import galteza.text.Strings;

/**
 * Das Anwendungsmodell beschreibt die Struktur des logischen Datenschemas für die Benutzeroberfläche.
 */
public class Managed_meta_data extends Meta_data {
    private static final long serialVersionUID = -8666001221999282793L;
    private final int index;
    private final boolean indexable;
    private Optional<String> attr_name = Optional.empty();
    private Optional<String> attr_value = Optional.empty();

    /**
     * Leaves name, configuration and path to the superclass's no-argument constructor and sets
     * only index and indexable.
     */
    protected Managed_meta_data(int index, boolean indexable) {
        this.index = index;
        this.indexable = indexable;
    }

    /**
     * Konstruktor mit Name, Konfiguration und Pfad des Feldes.
     */
    public Managed_meta_data(String name, String config, String path, int index, boolean indexable) {
        super(name, config, path);
        this.index = index;
        this.indexable = indexable;
    }

    /**
     * @return die natürliche Sortierfolge
     */
    public int getIndex() {
        return index;
    }

    @Override
    public boolean isIndexable() {
        return indexable;
    }

    @Override
    public Managed_meta_data clone() throws CloneNotSupportedException {
        return (Managed_meta_data) super.clone();
    }

    public Managed_meta_data path_attr_name(String name) {
        // A null name, and any name that emptyToNull maps to null, clears the attribute to an
        // empty Optional. The method returns this so both setters can be chained.
        this.attr_name = Optional.ofNullable(Strings.emptyToNull(name));
        return this;
    }

    public Managed_meta_data path_attr_value(String value) {
        // Same rule as the name setter: values that emptyToNull maps to null leave path_attr_value
        // empty.
        this.attr_value = Optional.ofNullable(Strings.emptyToNull(value));
        return this;
    }

    public Optional<String> path_attr_name() {
        return attr_name;
    }

    public Optional<String> path_attr_value() {
        return attr_value;
    }
}
