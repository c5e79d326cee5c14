/*
 * Extends the observed collection to the List interface. Positional reads go straight to the
 * backing list, while positional changes and the list iterator's remove, add and set go through
 * the same handler veto-and-notify sequence, each reporting the index it affects. When a change is
 * vetoed, remove(int) and set return null and addAll(int, ...) returns false, because the
 * placeholder result is never replaced. subList always throws UnsupportedOperationException.
 */
package fad.collection.event;

import fad.collection.AbstractListIteratorDecorator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

/**
 * Observable list.
 */
public class ObservableList<E> extends ObservableCollection<E> implements List<E> {

    public ObservableList() {
        // Without an argument, an empty ArrayList backs the list.
        this(new ArrayList<E>());
    }

    public ObservableList(final List<E> list) {
        super(list);
    }

    protected List<E> getList() {
        // The cast holds because both constructors pass only a List to the superclass.
        return (List<E>) getCollection();
    }

    /**
     * {@inheritDoc}
     */
    public E get(final int index) {
        return getList().get(index);
    }

    /**
     * {@inheritDoc}
     */
    public int indexOf(final Object element) {
        return getList().indexOf(element);
    }

    /**
     * {@inheritDoc}
     */
    public int lastIndexOf(final Object element) {
        return getList().lastIndexOf(element);
    }

    /**
     * {@inheritDoc}
     */
    public void add(final int index, final E element) {
        if (handler.preAddIndexed(index, element)) {
            getList().add(index, element);
            handler.postAddIndexed(index, element);
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean addAll(final int index, final Collection collection) {
        boolean result = false;
        if (handler.preAddAllIndexed(index, collection)) {
            result = getList().addAll(index, collection);
            handler.postAddAllIndexed(index, collection, result);
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public E remove(final int index) {
        Object removed = null;
        if (handler.preRemoveIndexed(index)) {
            removed = getList().remove(index);
            handler.postRemoveIndexed(index, removed);
        }
        return (E) removed;
    }

    /**
     * {@inheritDoc}
     */
    public E set(final int index, final E element) {
        Object previous = null;
        if (handler.preSetIndexed(index, element)) {
            previous = getList().set(index, element);
            handler.postSetIndexed(index, element, previous);
        }
        return (E) previous;
    }

    /**
     * {@inheritDoc}
     */
    public List subList(final int fromIndex, final int toIndex) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    public ListIterator<E> listIterator() {
        return new ObservableListIterator(getList().listIterator());
    }

    /**
     * {@inheritDoc}
     */
    public ListIterator<E> listIterator(final int index) {
        return new ObservableListIterator(getList().listIterator(index));
    }

    public class ObservableListIterator extends AbstractListIteratorDecorator<E> {
        /**
         * Element returned by the latest next or previous; it is passed to the handler as the
         * removed or replaced value.
         */
        protected E last;

        /**
         * Tells which cursor index points at last: previousIndex after next, nextIndex after
         * previous.
         */
        private boolean lastWasNext;

        public ObservableListIterator(final ListIterator<E> iterator) {
            super(iterator);
        }

        public E next() {
            last = super.next();
            lastWasNext = true;
            return last;
        }

        public E previous() {
            last = iterator.previous();
            lastWasNext = false;
            return last;
        }

        public void remove() {
            // Over [a, b, c], two next calls return b and leave the cursor at 2, so previousIndex
            // gives 1. A following previous returns b again with the cursor at 1, so nextIndex
            // gives 1. Either way the reported index is that of last.
            int previousIndex = lastWasNext ? iterator.previousIndex() : iterator.nextIndex();
            if (handler.preRemoveIterated(previousIndex, last)) {
                iterator.remove();
                handler.postRemoveIterated(previousIndex, last);
            }
        }

        public void add(final E element) {
            // Read before insertion, this is where the new element lands, just before the element
            // next would return.
            int nextIndex = iterator.nextIndex();
            if (handler.preAddIterated(nextIndex, element)) {
                iterator.add(element);
                handler.postAddIterated(nextIndex, element);
            }
        }

        public void set(final E element) {
            int previousIndex = lastWasNext ? iterator.previousIndex() : iterator.nextIndex();
            // The index is computed as in remove, and last is passed as the value being replaced.
            if (handler.preSetIterated(previousIndex, element, last)) {
                iterator.set(element);
                handler.postSetIterated(previousIndex, element, last);
            }
        }
    }
}
