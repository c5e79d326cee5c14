package net.evvemex.ida.gui;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Queue;

/** 
 * Class stores elements as queue, so each added element will be stored after
 * all elements, that are already stored. Default size is 32 elements. Queue is
 * backed by primitive array of {@link Object}, which is used to store
 * elements of the queue. When the queue is full, adding an element removes
 * the oldest one.
 *  
 * @param <E>
 *	The element type of this collection
 */
public class Fifo_queue<E> extends AbstractCollection<E> implements
        Queue<E> {

    /** Array of items */
    private transient E[] items;
	
    /** Capacity of the queue */
    private final int capacity;
	
    /** Index of item, that should be removed by next call to remove() */
    private transient int start = 0;
	
    /** Index of position, where the added element should be put */
    private transient int end = 0;
	
    /** Flag indicates, that the queue is full */
    private transient boolean full = false;

    /**
     * Constructor. Creates queue with default size of 32 elements. 
     */
    public Fifo_queue() {

        this(32);
    }

    /**
     * Constructor of the queue. It also allows to specify size of the queue.
     * 
     * @param size
     *            Size of the queue
     */
    public Fifo_queue(int size) {

        super();
        // A capacity of 0 or less is rejected, because add() would then write to an index the
        // array does not have.
        if (size <= 0) {
            
	    String message = "The size must be greater than 0";
            throw new IllegalArgumentException(message);
        }
        // [01]	We cannot instantiate a generic array, so this is the workaround
        //	used to do it. The capacity is fully under our control.
        items = (E[]) new Object[size];
        capacity = items.length;
    }

    /**
     * Constructor of the queue, that contains all elements, that were
     * previously put into provided collection.
     * 
     * @param collection
     *            Collection, whose elements will be put into this collection
     */
    Fifo_queue(Collection<? extends E> collection) {

        // Capacity equals the collection's size, so every element fits and none is evicted; an
        // empty collection fails here with IllegalArgumentException.
        this(collection.size());
        addAll(collection);
    }

    /** 
     * @see Collection#size()
     */
    @Override
    public int size() {

        final int len;
        // The filled range has wrapped past the array's end. For example, capacity 8, start 6, end
        // 2 gives 8 - 6 + 2 = 4 elements.
        if (end < start) {
            
	    len = capacity - start + end;
        }
        else if (end == start) {
            
	    // start == end means either empty or full, and only the flag tells the two apart.
	    len = full ? capacity : 0;
        }
        else {
            
	    len = end - start;
        }
        return len;
    }

    /** 
     * @see Collection#isEmpty()
     */
    @Override
    public boolean isEmpty() {

        return size() == 0;
    }

    /** 
     * @see Collection#clear()
     */
    @Override
    public void clear() {
	
        // [01] Prepare class fields to show, that all elements was removed
        full = false;
        start = 0;
        end = 0;
        
	// [10] Clear the array
        Arrays.fill(items, null);
    }

    /** 
     * @see Collection#add(Object)
     */
    @Override
    public boolean add(E item) {
        
	// Nulls are never stored: peek() and poll() use null to mean empty, and remove() only advances
	// start over a non-null slot.
	Objects.requireNonNull(item, "item");
        
	// [01] Remove the first element, if the queue is full.
        if (is_full()) { 
		
		remove();
	}

        items[end++] = item;

        // [15]	The end index has gone past the end of the array, so after this
        //	call becomes an invalid index.
        if (end >= capacity) {
            
	    end = 0;
        }

        // [20] Queue is considered to be full, if [capacity] of items were
        //	added to it.
        if (end == start) {
            
	    full = true;
        }

        return true;
    }

    /**
     * Determines whether the queue is full
     * 
     * @return True, if items already fill the queue
     */
    private boolean is_full() {

        return size() == capacity;
    }

    /**
     * Provides access to the elements by index. Next 2 instructions returns the
     * same results: 1)	queue.get(0); 2)	queue.peek(); Index in range
     * [0..({@link #size()} - 1)] is valid and any other is invalid
     * 
     * @param index
     *            Index of the element
     * 
     * @return Element of the queue under the specified index.
     */
    public E get(int index) {

        if (index >= 0 && index < size()) {
            
            // Since index < size() <= capacity, index % capacity equals index. For example,
            // capacity 8, start 6, index 3 gives (6 + 3) % 8 = 1.
            final int idx = (start + (index % capacity)) % capacity;

            return items[idx];
        }

        // Negative or too large indices raise NoSuchElementException, not
        // IndexOutOfBoundsException.
        final String message = String.format(
                "specified index %1$d out of range [0, %2$d)",
				index, size());
        throw new NoSuchElementException(message);
    }

    /** 
     * @see Queue#offer(Object)
     */
    @Override
    public boolean offer(E item) {

        // This never returns false, because a full queue evicts instead of refusing.
        return add(item);
    }

    /** 
     * @see Queue#poll()
     */
    @Override
    public E poll() {

        // Unlike remove(), this reports an empty queue with null instead of an exception.
        if (isEmpty()) {
            
	    return null;
        }
        return remove();
    }

    /** 
     * @see Queue#element()
     */
    @Override
    public E element() {

        if (isEmpty()) { 
		throw_empty();
	}
        return peek();
    }

    /** 
     * @see Queue#peek()
     */
    @Override
    public E peek() {

        if (isEmpty()) {
            
	    return null;
        }
        return items[start];
    }

    /** 
     * @see Queue#remove()
     */
    @Override
    public E remove() {
		
        if (isEmpty()) {
            
	    throw_empty();
        }
		
        Object item = items[start];
        
        if(null != item) {
	
	        items[start++] = null;

	        // [15]	Index by which the element will be returned in future is out
	        //	of range of the queue - it's invalid.
	        if (start >= capacity) {
	            
		    start = 0;
	        }

	        // One slot is now free, so the queue can no longer be full.
	        full = false;
        }
        return (E) item;
    }

    /**
     * Returns index that have greater value by 1. In case the number got out
     * of range of the queue, it wraps to a number, that is valid for the
     * queue - in range [0..(capacity - 1)] 

     * @param index
     *            Index to be incremented
     * 
     * @return Index that have greater value by 1. In case the index got out of
     *         range of the queue, it describes a number, that is valid for the
     *         queue - in range [0..(capacity - 1)]
     */
    private int increment(int index) {
		
        // The argument must be in [0..(capacity - 1)]; only a single step past the end is wrapped.
        int result = index + 1;
        if (result >= capacity) {
            
	    result = 0;
        }
        return result;
    }

    /**
     * Returns index that have lower value by 1. In case the numbers got out of
     * range of the queue - describes number, that is valid for the queue - in
     * range [0..(capacity - 1)] 

     * @param index
     *            Index to be decremented
     * 
     * @return Index that have lower value by 1. In case the index got out of
     *         range of the queue, it describes a number, that is valid for the
     *         queue - in range [0..(capacity - 1)]
     */
    private int decrement(int index) {
        
	index = index - 1;
        return (index < 0) ? capacity - 1 : index;
    }

    /**
     * Throws an exception telling that the queue is empty.
     */
    private void throw_empty() {
		
        throw new NoSuchElementException("queue is empty");
    }

    /** 
     * @see Collection#iterator()
     */
    @Override
    public Iterator<E> iterator() {

        return new Iterator<E>() {
            
		// [01]	Shows value of next item to iterate. The value may be or
            	//	may not be valid for queue, so always use increment() and
            	//	decrement() methods to use this value
            	private int index = start;

            	// [03] A full queue has start == end, so the first step must
            	//	not be taken as the end of iteration.
		private boolean is_first = full;
            
		// [05] Index of last returned item. If this value is -1, it shows,
            	//	that there is no correct values for last returned index -
            	//	all iterations was over or remove() method has already
            	//	been called.
            	private int last_returned_index = -1;

            	/** 
		 * @see Iterator#hasNext()
		 */
            	@Override
            	public boolean hasNext() {
	            
		    return is_first || index != end;
            	}

            	/** 
		 * @see Iterator#next()
		 */
            	@Override
            	public E next() {
            
		    if (!hasNext()) {
			    
			throw new NoSuchElementException();
		    }

		    is_first = false;
		    last_returned_index = index;

		    index = increment(index);

		    return items[last_returned_index];
            	}

		/** 
		 * @see Iterator#remove()
		 */
		@Override
		public void remove() {
		
	    		if (last_returned_index == -1) {
				
				throw new IllegalStateException();
			}

			// [20] Make a call of remove() method, if it will not break
			//	the iteration process.
			if (last_returned_index == start) {
				
				Fifo_queue.this.remove();
				last_returned_index = -1;
		
				return;
			}
		
			// [40] We have to move values from _end_ to 
			//	[last_returned_index].
			int moving = last_returned_index + 1;
	
			// [50] We may use fast coping method, but we
			//	have to ensure that we will not cut the
			//	queue.
			if (start < last_returned_index && moving < end) {
			
				System.arraycopy(items, moving, items,
						last_returned_index, end - moving);
			}
			else {
				// [60] We have to check if the index is valid for the
				//	queue after incrementing. If it's valid, use it to
				//	move next item. If it's not valid, invalid index of
				//	removing element should be set to the element,
				//	which index is valid for queue, and index of
				//	removing item should be set to zero, so the
				//	array-element with an invalid index will be used
				//	for valid index of array (here it is index, that
				//	have just been incremented).
				while (moving != end) {

					// Only the first step can get here, when the removed slot is the array's last
					// one; slot 0 moves into it and the walk continues from 0.
					if (moving >= capacity) {

						items[moving - 1] = items[0];
						moving = 0;
						continue;
					}

					// [80]	Move array-element.
					items[decrement(moving)] =
						items[moving];

					moving = increment(moving);
				}
			}

			// [99] Decrement variables due to the element was removed.
			last_returned_index = -1;
	
			// After the shift, the last occupied slot is a duplicate, so it is cleared.
			end = decrement(end);

			items[end] = null;
			full = false;
	
			// The element after the removed one now sits one slot earlier, so the next call to
			// next() must read from there.
			index = decrement(index);
		}
    	};
    }
}
