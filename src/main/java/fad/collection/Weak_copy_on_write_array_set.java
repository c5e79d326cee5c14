/*
 * Holds its elements only through weak references, stored in a CopyOnWriteArraySet of
 * Weak_equal_reference so that two references to equal live objects count as one. Each reference
 * is registered with reference_queue; process_queue drains the queue and drops those references,
 * and it runs first in add, addAll, remove, clear and on every step of an iterator. contains and
 * size read the stored references directly, and contains skips any whose referent is gone.
 */
package fad.collection;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class Weak_copy_on_write_array_set<E> extends AbstractSet<E> {
        
    private final ReferenceQueue<E> reference_queue = new ReferenceQueue<E>();
    private final CopyOnWriteArraySet<WeakReference<E>> items = new CopyOnWriteArraySet<>();
    
    public Weak_copy_on_write_array_set() { }

    public Weak_copy_on_write_array_set(Collection<E> c) {
        this();
        addAll(c);
    }
    
    @Override
    public boolean addAll(Collection<? extends E> c) {
        process_queue();             
		boolean modified = false;
		for (E e : c) {
			// True only if at least one element was actually added.
			modified |= append(e);
		}
		return modified;
    }
    
    private boolean append(E e) {
        // CopyOnWriteArraySet.add returns false when an equal reference is stored, that is one
        // whose live referent equals e, so a duplicate is not added.
        return items.add(new Weak_equal_reference<>(e, reference_queue));
    }
    
    /**
     * Adds the specified element to this set.
     * @return {@code true} (as specified by {@link Collection#add})
     */
    @Override
    public boolean add(E e) {
        process_queue();
        // Returns false when an equal element was already present and nothing was added.
        return append(e);
    }
    
    protected void process_queue() {
        Set remove_set = new HashSet<>(); 
        WeakReference wr;
        while ((wr = (WeakReference)reference_queue.poll()) != null) {
            /*
             * Collected first so the backing set is copied only once in the
             * removeAll call.
             */
            remove_set.add(wr);
        }
        // Queued references are already cleared, so their equals is identity and their hashCode
        // the identity hash; the HashSet lookup inside removeAll matches each to exactly the
        // stored reference.
        items.removeAll(remove_set);
    }
    
    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public boolean remove(Object o) {
        process_queue();
        
        Iterator it = items.iterator();
        boolean found_object = false;
        // Matches are gathered and removed in one call so the backing array is copied once.
        Set remove_set = new HashSet();
        while (it.hasNext()) {
            WeakReference wr = (WeakReference)it.next();
            Object value = wr.get();
            // Cleared references are skipped here; process_queue above only drops those the queue
            // has already delivered.
            if (null != value && value.equals(o)) {
                found_object = true;
                remove_set.add(wr);
            }
        }
        items.removeAll(remove_set);
        return found_object;
    }
    
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public boolean contains(Object o) {
        Iterator it = items.iterator();
        while (it.hasNext()) {
            WeakReference wr = (WeakReference)it.next();
            Object value = wr.get();
            if (null != value && value.equals(o)) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public int size() {
        return items.size();
    }
    
    /**
     * Removes all of the elements from this set.
     * The set will be empty after this call returns.
     */
    @Override
    public void clear() {
        process_queue();
        items.clear();
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public Iterator<E> iterator() {
        // Iterates a snapshot of the backing set, so the process_queue call in computeNext does
        // not change what this iterator walks.
        final Iterator it = items.iterator();
        return (new Iterators.Iterator_base<E>() {

            @SuppressWarnings("unchecked")
			@Override
            protected E computeNext() {
                process_queue(); // drop references already collected
                while (it.hasNext()) {
                    WeakReference ref = (WeakReference)it.next();
                    Object value = ref.get();
                    // A referent can be collected between the snapshot and this get, so empty
                    // references are passed over; null is returned once the snapshot is exhausted.
                    if (null != value) {
                        return (E)value;
                    }
                }
                return null;
            }
        });
    }

    private static class Weak_equal_reference<T> extends WeakReference<T> {

        public Weak_equal_reference(T referent) {
            super(referent);
        }

        Weak_equal_reference(T referent, ReferenceQueue<? super T> q) {
            super(referent, q);
        }
        
        @SuppressWarnings("rawtypes")
		@Override
        public boolean equals(Object obj) { 
            // Identity first; once this referent is cleared, only the same reference object is
            // equal.
            boolean equals = super.equals(obj);
            if (!equals && obj instanceof Weak_equal_reference) {
                Object referent = get();
                if (null != referent) {
                    equals = referent.equals(((Weak_equal_reference)obj).get());
                }
            }
            return equals;
        }

        @Override
        public int hashCode() {
            Object referent = get();
            // Live referents hash by value to agree with equals; a cleared one falls back to the
            // identity hash, so a stored reference's hash changes when its referent is collected.
            return (referent != null) ? referent.hashCode() : super.hashCode();
        }
    }
    
    
}
