package galteza.collection;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

import galteza.container.FluentIterable;

/**
 * An iterator that is also its own iterable. iterator() returns this, so each instance can be
 * walked once. computeNext returning null marks the end, so null can never be an element.
 */
public abstract class AbstractIterator< T > extends AbstractIterable< T > implements FluentIterable< T >, Iterator< T > {

    public static < T1 > AbstractIterator< T1 > from( final Iterator< T1 > prototype ) {
        return new AbstractIterator< T1 >() {
            @Override
            protected T1 computeNext() {
                return prototype.hasNext() ? prototype.next() : null;
            }
        };
    }

    /**
     * Concatenates two iterator instances.
     * <p>
     * The iteration order is the provided order of the parameter iterators.
     *
     * @param <T>     the generic type of the iterators to concatenate
     * @param inputs1 the iterator to concatenate
     * @param inputs2 the iterator to concatenate
     * @return a {@link Iterator} representing the concatenation of the iteration of the
     *         two iterators.
     */
    public static < T > Iterator< T > concatenated(
            final Iterator< ? extends T > inputs1,
            final Iterator< ? extends T > inputs2 ) {
        return concatenated( Arrays.asList( inputs1, inputs2 ).iterator() );
    }

    /**
     * Concatenates three iterator instances.
     * <p>
     * The iteration order is the provided order of the parameter iterators.
     *
     * @param <T>     the generic type of the iterators to concatenate
     * @param inputs1 the iterator to concatenate
     * @param inputs2 the iterator to concatenate
     * @param inputs3 the iterator to concatenate
     * @return a {@link Iterator} representing the concatenation of the iteration of the
     *         three iterators.
     */
    public static < T > Iterator< T > concatenated(
            final Iterator< ? extends T > inputs1,
            final Iterator< ? extends T > inputs2,
            final Iterator< ? extends T > inputs3 ) {
        return concatenated( Arrays.asList( inputs1, inputs2, inputs3 ).iterator() );
    }

    /**
     * Concatenates four iterator instances.
     * <p>
     * The iteration order is the provided order of the parameter iterators.
     *
     * @param <T>     the generic type of the iterators to concatenate
     * @param inputs1 the iterator to concatenate
     * @param inputs2 the iterator to concatenate
     * @param inputs3 the iterator to concatenate
     * @param inputs4 the iterator to concatenate
     * @return a {@link Iterator} representing the concatenation of the iteration of the
     *         four iterators.
     */
    public static < T > Iterator< T > concatenated(
            final Iterator< ? extends T > inputs1,
            final Iterator< ? extends T > inputs2,
            final Iterator< ? extends T > inputs3,
            final Iterator< ? extends T > inputs4 ) {
        return concatenated( Arrays.asList( inputs1, inputs2, inputs3, inputs4 ).iterator() );
    }

    /**
     * Concatenates a variable number of iterator instances.
     * <p>
     * The iteration order is the order in which the iterators are provided.
     *
     * @param <E>    the generic type of the iterators to concatenate
     * @param inputs the iterators to concatenate
     * @return a {@link Iterator} representing the concatenation of the iteration of the
     *         iterators.
     */
    public static < E > AbstractIterator< E > concatenated(
            final Iterator< ? extends Iterator< ? extends E > > inputs ) {
        return new AbstractIterator< E >() {
            // Starting from an empty iterator makes the first computeNext pull from inputs.
            Iterator< ? extends E > current = emptyIterator();

            @Override
            protected E computeNext() {
                // Skips inner iterators that are already exhausted, so inputs [], [1], [] yield
                // just 1.
                while (!current.hasNext() && inputs.hasNext()) {
                    current = inputs.next();
                }
                return current.hasNext() ?
                       current.next() :
                       null;
            }
        };
    }

    /**
     * One instance is shared by every element type. Its computeNext always returns null, so its
     * cached state never holds an element.
     */
    static final Iterator< Object > EMPTY_ITERATOR = new AbstractIterator< Object >() {
        @Override
        protected Object computeNext() {
            return null;
        }
    };

    @SuppressWarnings("unchecked")
    public static < T > Iterator< T > emptyIterator() {
        // The unchecked cast holds because this iterator never returns an element.
        return ( Iterator< T > ) EMPTY_ITERATOR;
    }

    /**
     * Computes the next element; {@code null} marks the end of the iteration.
     */
    protected abstract T computeNext();

    private enum NextState {
        COMPUTED, NOT_READY
    }

    private NextState state = NextState.NOT_READY;
    private T next;

    /**
     * computeNext runs at most once per element. The result is cached until next() consumes it.
     */
    private boolean tryToComputeNext() {
        next = computeNext();
        state = NextState.COMPUTED;
        return next != null;
    }

    @Override
    public Iterator< T > iterator() {
        return this;
    }

    /**
     * After the end, state stays COMPUTED with next null, so repeated calls return false without
     * calling computeNext again.
     */
    @Override
    public boolean hasNext() {
        switch ( state ) {
            case COMPUTED:
                return next != null;
            case NOT_READY:
            default:
                return tryToComputeNext();
        }
    }

    @Override
    public T next() {
        // Past the end this returns null rather than throwing. peek throws instead.
        if (hasNext()) {
            // Resetting the state makes the following hasNext compute a fresh element.
            state = NextState.NOT_READY;
            return next;
        }
        return null;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the cached element without advancing.
     */
    public T peek() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return next;
    }

    /**
     * Every iterator() call on the returned iterable hands back this same iterator, so a second
     * loop sees only the elements the first one left.
     */
    public AbstractIterable< T > iterable() {
        return new AbstractIterable< T >() {

            @Override
            public AbstractIterator< T > iterator() {
                return AbstractIterator.this;
            }
        };
    }

}
