package fad.swingXt.binding.data;

/**
 * The identity of a record in a data model; ids compare with each other.
 */
public interface ID extends Comparable<ID> {
}
