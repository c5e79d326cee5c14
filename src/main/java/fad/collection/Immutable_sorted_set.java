/*
 * Declares a generic type that has no fields or methods.
 */
package fad.collection;

public class Immutable_sorted_set<E>
{
}
