package galteza.collection;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;

import galteza.core.Assert;
import galteza.core.Predicates;

import org.apache.commons.beanutils.DynaProperty;

/**
 * {@link Iterable} that can return a list of all its elements.
 * <p>
 * Besides implementing the method {@link Iterable#iterator()}, this class
 * provides some non-modifying operations over its elements.
 *
 * @see AbstractIterator
 */

public abstract class AbstractIterable< ElementType > implements Iterable< ElementType > {
    /**
     * {@link Iterable} that returns the sequence of {@code char} of the given sequence.
     *
     * @param sequence underlying sequence of {@code char}
     * @return sequence of {@code char}
     */
    public static AbstractIterable< Character > from( final CharSequence sequence ) {
        // Built from one AbstractIterator via iterable(), so every iterator() call returns that
        // same iterator and the characters can be walked only once. Characters are boxed and never
        // null, so iteration ends only at length().
        return new AbstractIterator< Character >() {
            int index = 0;

            @Override
            protected Character computeNext() {
                return index < sequence.length() ? sequence.charAt( index++ ) : null;
            }

        }.iterable();
    }

    /**
     * {@link Iterable} that return an finite sequence of objects.
     *
     * @param elements objects
     * @return Iterable
     */
    @SuppressWarnings("unchecked")
    @SafeVarargs
    public static< ElementType > AbstractIterable< ElementType > from( final ElementType... elements ) {
        // Each iterator() call starts a new cursor at index 0, so this iterable can be walked any
        // number of times. The varargs array is read at each step, so later writes to it show in
        // later iterations.
        return new AbstractIterable< ElementType >() {
            @Override
            public Iterator< ElementType > iterator() {
                return new AbstractIterator< ElementType >() {

                    private int n = 0;

                    @Override
                    protected ElementType computeNext() {
                        return n < elements.length ? elements[ n++ ] : null;
                    }
                };
            }
        };
    }

    /**
     * {@link AbstractIterable} view of the given iterable.
     *
     * @param iterable iterable
     * @return the iterable itself if it already is an {@code AbstractIterable}, otherwise a wrapper around it
     */
    @SuppressWarnings("unchecked")
    public static < ElementType > AbstractIterable< ElementType > from( final Iterable< ElementType > iterable ) {
        // An existing AbstractIterable is returned as is, not wrapped. The wrapper passes the
        // source to the constructor, so equalsTo and copyInto iterate the source directly, and
        // each iterator() call asks the source for a fresh iterator.
        return iterable instanceof AbstractIterable
                ? (AbstractIterable<ElementType>) iterable
                : new AbstractIterable< ElementType >( iterable ) {

            @Override
            public AbstractIterator< ElementType > iterator() {
                return AbstractIterator.from( iterable.iterator() );
            }
        };
    }

    /**
     * Concatenates two iterable instances.
     * <p>
     * The iteration order is the provided order of the parameter iterables. The returned
     * {@link Iterable} supports multiple invocations of {@link Iterable#iterator()}, but
     * obviously depending on the instances provided as argument.
     *
     * @param <T> the generic type of the iterables to concatenate
     * @param a   the first iterable to concatenate
     * @param b   the second iterable to concatenate
     * @return a {@link Iterable} representing the concatenation of the two iterables.
     */
    public static < T > Iterable< T > concatenated(
            final Iterable< ? extends T > a,
            final Iterable< ? extends T > b ) {
        // Arrays.asList keeps the argument order, which becomes the iteration order.
        return concatenated( Arrays.asList( a, b ) );
    }

    /**
     * Concatenates three iterable instances.
     * <p>
     * The iteration order is the provided order of the parameter iterables. The returned
     * {@link Iterable} supports multiple invocations of {@link Iterable#iterator()}, but
     * obviously depending on the instances provided as argument.
     *
     * @param <T> the generic type of the iterables to concatenate
     * @param a   the first iterable to concatenate
     * @param b   the second iterable to concatenate
     * @param c   the third iterable to concatenate
     * @return a {@link Iterable} representing the concatenation of the three iterables.
     */
    public static < T > Iterable< T > concatenated(
            final Iterable< ? extends T > a,
            final Iterable< ? extends T > b,
            final Iterable< ? extends T > c ) {
        return concatenated( Arrays.asList( a, b, c ) );
    }

    /**
     * Concatenates four iterable instances.
     * <p>
     * The iteration order is the provided order of the parameter iterables. The returned
     * {@link Iterable} supports multiple invocations of {@link Iterable#iterator()}, but
     * obviously depending on the instances provided as argument.
     *
     * @param <T> the generic type of the iterables to concatenate
     * @param a   the first iterable to concatenate
     * @param b   the second iterable to concatenate
     * @param c   the third iterable to concatenate
     * @param d   the fourth iterable to concatenate
     * @return a {@link Iterable} representing the concatenation of the four iterables.
     */
    public static < T > Iterable< T > concatenated(
            final Iterable< ? extends T > a,
            final Iterable< ? extends T > b,
            final Iterable< ? extends T > c,
            final Iterable< ? extends T > d ) {
        return concatenated( Arrays.asList( a, b, c, d ) );
    }

    /**
     * Concatenates a variable number of iterable instances.
     * <p>
     * The iteration order is the provided order of the parameter iterables. The returned
     * {@link Iterable} supports multiple invocations of {@link Iterable#iterator()}, but
     * obviously depending on the instances provided as argument.
     *
     * @param <T>       the generic type of the iterables to concatenate
     * @param iterables the iterables to concatenate
     * @return a {@link Iterable} representing the concatenation of the iterables.
     */
    public static < T > Iterable< T > concatenated(
            final Iterable< ? extends Iterable< ? extends T > > iterables ) {
        // Each iterator() call builds new iterators over the inputs, so repeated iteration works
        // as long as the inputs themselves can be iterated again.
        return new AbstractIterable< T >() {

            @Override
            public Iterator< T > iterator() {
                return AbstractIterator.concatenated(
                        AbstractIterable.iterators( iterables ) );
            }
        };
    }

    /**
     * Turns a sequence of iterables into a lazy sequence of their iterators. An inner iterator()
     * is requested only when the concatenation reaches that iterable. The outer iterator is taken
     * once, when this method is called.
     */
    static < T > Iterator< Iterator< ? extends T > > iterators(
            final Iterable< ? extends Iterable< ? extends T > > iterables ) {
        final Iterator< ? extends Iterable< ? extends T > > iterableIterator = iterables.iterator();
        return new AbstractIterator< Iterator< ? extends T > >() {

            @Override
            protected Iterator< ? extends T > computeNext() {
                return iterableIterator.hasNext() ?
                       iterableIterator.next().iterator() :
                       null;
            }
        };
    }

    /**
     * Constructs an empty {@link Iterable}
     *
     * @return an empty iterable
     */
    public static < ElementType > AbstractIterable< ElementType > empty() {
        // Each call gives a new iterator whose computeNext always returns null, so hasNext is
        // false from the start.
        return new AbstractIterable< ElementType >() {
            @Override
            public Iterator< ElementType > iterator() {
                return new AbstractIterator< ElementType >() {
                    @Override
                    protected ElementType computeNext() {
                        return null;
                    }
                };
            }
        };
    }

    /**
     * What equalsTo and copyInto walk: this object itself for subclasses, or the wrapped source
     * for the from(Iterable) wrapper.
     */
    private final Iterable< ElementType > iterable;

    protected AbstractIterable() {
        this.iterable = this;
    }

    AbstractIterable( Iterable< ElementType > iterable ) {
        this.iterable = iterable;
    }

    @Override
    public abstract Iterator< ElementType > iterator();

    /**
     * Order-sensitive, element-wise comparison with Objects.equals, and both sides must run out
     * together. Two empty iterables are equal; [1, 2] against [1, 2, 3] is false at the final
     * check. When this object is an AbstractIterator, the comparison consumes it.
     */
    public boolean equalsTo( Iterable< ? > other ) {
        Iterator< ? extends ElementType > thisIterator = iterable.iterator();
        Iterator< ? > otherIterator = other.iterator();

        while (thisIterator.hasNext()) {
            // this iterator has a value, but not the other iterator
            if (!otherIterator.hasNext()) {
                return false;
            }
            // this iterator differs from the other iterator
            if (!Objects.equals( thisIterator.next(), otherIterator.next() )) {
                return false;
            }
        }
        // Reached only when this side is exhausted, so any element left on the other side makes
        // the two unequal.
        return !otherIterator.hasNext();
    }

    /**
     * Appends every element in iteration order and returns the same collection, so calls can be
     * chained. Whether duplicates are kept depends on the target collection.
     */
    public < CollectionType extends Collection< ? super ElementType > >
    CollectionType copyInto( CollectionType collection ) {
        Assert.notNull( collection );
        for (ElementType element : iterable) {
            collection.add( element );
        }
        return collection;
    }

    /**
     * iterator() is called once, right now, and the result is a single AbstractIterator. The
     * filtered view can therefore be walked only once, and its iterator() returns that same
     * object.
     */
    public Iterable< ElementType > filter( final Predicates.Predicate< ? super ElementType > predicate ) {
        final Iterator< ElementType > unfiltered = iterator();
        return new AbstractIterator< ElementType >() {
            @Override
            protected ElementType computeNext() {
                // Skips rejected elements until one passes or the source is exhausted. In the
                // second case null ends the filtered sequence.
                while (unfiltered.hasNext()) {
                    ElementType element = unfiltered.next();
                    if (predicate.apply( element )) {
                        return element;
                    }
                }
                return null;
            }
        };
    }

    /**
     * Returns the first element of this {@link AbstractIterable} that satisfies the
     * given {@link Predicates.Predicate}.
     *
     * @param predicate the predicate.
     * @return the first matching element if exists. Otherwise, an empty {@link Optional}.
     * @see Iterator#hasNext()
     * @see Iterable#iterator()
     * @see Predicates.Predicate
     */
    public Optional< ElementType > firstMatch( final Predicates.Predicate< ? super ElementType > predicate ) {
        // Optional.of never sees null here, because a null from computeNext ends the iteration and
        // hasNext would have been false.
        final Iterator< ElementType > iterator = filter( predicate ).iterator();
        return iterator.hasNext() ?
               Optional.of( iterator.next() ) :
               Optional.empty();
    }

    /**
     * Returns a string joining the elements of this {@link AbstractIterable} with a
     * new {@link galteza.text.StringBuilder}.
     *
     * @return a string resulting of the elements of this {@link AbstractIterable}.
     * @see AbstractIterable#iterator()
     */
    public String join() {
        return join( new galteza.text.StringBuilder() );
    }

    /**
     * Returns a string joining the elements of this {@link AbstractIterable} with the
     * given {@link galteza.text.StringBuilder}.
     *
     * @param builder the builder used to join the elements
     * @return a string resulting of the elements of this {@link AbstractIterable}.
     * @see AbstractIterable#iterator()
     * @see galteza.text.StringBuilder
     */
    public String join( galteza.text.StringBuilder builder ) {
        return builder.join( this );
    }

    public DynaProperty[] arrayCopy() {
        return new DynaProperty[ 0 ];
    }
}
