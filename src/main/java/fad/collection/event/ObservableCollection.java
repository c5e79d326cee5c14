/*
 * Wraps a collection so that each change made through it is offered to a ModificationListHandler
 * first and reported to it afterwards. Each mutator calls a pre method on the shared handler and
 * runs the change on the backing collection only when that returns true. It then passes the
 * outcome to the matching post method, so a vetoed change leaves the collection untouched and
 * returns false. Removal through the iterator follows the same pre/post sequence and carries a
 * running position.
 */
package fad.collection.event;

import fad.collection.AbstractCollectionDecorator;
import fad.collection.AbstractIteratorDecorator;

import java.util.Collection;
import java.util.Iterator;

/**
 * The observable collection.
 */
public class ObservableCollection<E> extends AbstractCollectionDecorator<E> {
    /**
     * Shared by all mutators and by every iterator this collection hands out.
     */
    protected final ModificationListHandler handler = new ModificationListHandler(this);

    public ObservableCollection(final Collection<E> collection) {
        super(collection);
    }

    public ModificationListHandler getHandler() {
        return handler;
    }

    // Overridden so that the handler in this package can read the backing collection.
    @Override
    protected Collection<E> getCollection() {
        return super.getCollection();
    }

    /**
     * {@inheritDoc}
     */
    public boolean add(final E element) {
        boolean result = false;
        // postAdd receives the backing collection's own result, so it also hears about adds that
        // changed nothing, such as a duplicate rejected by a set.
        if (handler.preAdd(element)) {
            result = getCollection().add(element);
            handler.postAdd(element, result);
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public boolean addAll(final Collection<? extends E> collection) {
        boolean result = false;
        if (handler.preAddAll(collection)) {
            result = getCollection().addAll(collection);
            handler.postAddAll(collection, result);
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public void clear() {
        if (handler.preClear()) {
            getCollection().clear();
            handler.postClear();
        }
    }

    /**
     * {@inheritDoc}
     */
    public Iterator iterator() {
        return new ObservableIterator(collection.iterator());
    }

    /**
     * {@inheritDoc}
     */
    public boolean remove(final Object element) {
        boolean result = false;
        if (handler.preRemove(element)) {
            result = getCollection().remove(element);
            handler.postRemove(element, result);
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public boolean removeAll(final Collection<?> collection) {
        boolean result = false;
        if (handler.preRemoveAll(collection)) {
            result = getCollection().removeAll(collection);
            handler.postRemoveAll(collection, result);
        }
        return result;
    }

    public boolean retainAll(final Collection collection) {
        boolean result = false;
        if (handler.preRetainAll(collection)) {
            result = getCollection().retainAll(collection);
            handler.postRetainAll(collection, result);
        }
        return result;
    }

    protected class ObservableIterator extends AbstractIteratorDecorator {
        /**
         * Zero-based position of the element last returned by next; -1 means none has been
         * returned yet.
         */
        protected int lastIndex = -1;
        protected Object last;

        protected ObservableIterator(final Iterator iterator) {
            super(iterator);
        }

        public Object next() {
            last = super.next();
            lastIndex++;
            return last;
        }

        public void remove() {
            // Reports the current position, then steps it back after a removal so the element that
            // moves into that slot gets the same number. Over [a, b, c], next gives a at 0, remove
            // reports 0 and resets to -1, and next gives b at 0 again. A veto leaves both the
            // element and the counter unchanged.
            if (handler.preRemoveIterated(lastIndex, last)) {
                iterator.remove();
                handler.postRemoveIterated(lastIndex, last);
                lastIndex--;
            }
        }
    }
}
