package fad.collection;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A {@link BidirectionalMap} implementation based on a hash table with chaining.
 *
 * Values are stored in key entries and vice versa. Both key entries and value
 * entries are stored in arrays by their hashes.
 *
 * Only a "next..." reference is provided, which is used if a new
 * entry has a hash index which collides with an existing entry.
 *
 */
public class BidirectionalHashMap2<K, V> implements BidirectionalMap<K, V> {

	public static final int DEFAULT_SIZE = 20;

	/**
	 * Singly linked: removing an entry from the middle of a chain walks from the bucket head to
	 * find its predecessor.
	 */
	protected static class Entry<K, V> {
		public int keyIndex, valueIndex;
		public K key;
		public V value;
		public int keyHash, valueHash;
		public Entry<K, V> nextKeyEntry, nextValueEntry;
	}

	protected final int HASH_SEED = 10;
	protected Entry<K, V> keyEntries[];
	protected Entry<K, V> valueEntries[];
	protected int size;
	protected int threshold;

	 public BidirectionalHashMap2(){
		resize(DEFAULT_SIZE);
	}

	@Override
	public V findValue(final K key) {
		//the same getKeyEntry is used by put, that is why it can be lenient
		Entry<K, V> keyEntry = getKeyEntry(key);
		return keyEntry.value;
	}

	@Override
	public K findKey(final V value) {
		//the same getValueEntry is used by put, that is why it can be lenient
		Entry<K, V> valueEntry = getValueEntry(value);
		return valueEntry.key;
	}

	@Override
	/**
	 * The entries are remapped to the following situations:
	 * 		(avoid removing an entry twice)
	 * 		(add or update?) Key and value is a completely new entry
	 * 		add: Value already exists in another entry. Key is a completely new entry
	 * 		add: Key already exists in another entry. Value is a completely new entry
	 * 		update: Both key and value already exist in another entries.
	 */
	public boolean put( K key, V value) {

		//because of the lack of resize versions, must resize before hand
		ensureSize();

		//handle key, at the point where it lived before
		Entry<K, V> keyEntry = getKeyEntry(key);
		// ensureSize ran first because the entries found below hold indices into the current
		// arrays.
		boolean sizeDoesntChange = false;
		// A null key means getKeyEntry built a new entry already pointing at the bucket's old
		// head; storing it in the slot pushes it onto the front.
		if(keyEntry.key == null){
			//add key
			keyEntry.key = key;

			//place the key into the hash table
			keyEntries[keyEntry.keyIndex] = keyEntry;
			// Set when the key is new; returned as true only if the value is new too.
			sizeDoesntChange = true;
			size++;
		} else {
			//update the key
			removeValueEntry(keyEntry);

			//size stays the same
			size--;
		}

		//handle value, at the point where it will live

		Entry<K, V> valueEntry = getValueEntry(value);
		// The key entry becomes the node in the value chain, taking over the slot's hash and
		// index.
		keyEntry.valueHash = valueEntry.valueHash;
		keyEntry.valueIndex = valueEntry.valueIndex;
		keyEntry.value = value;

		// Net change to size: +1 when both are new, 0 when only one existed, -1 when both existed.
		if(valueEntry.value == null ){
			//a new value was added, the size increases
			if(!sizeDoesntChange){
				size++;
			}
		} else {
			//the new value already had an associated key
			//remove entries belonging to the old value
			removeKeyEntry(valueEntry);
			// Unlinked from the value chain too, because the key entry takes its place at the head
			// below.
			removeValueEntry(valueEntry);
			valueEntry.nextValueEntry = valueEntries[valueEntry.valueIndex];
			//the size stays the same
			if(sizeDoesntChange){
				//no more size changing jitter
				sizeDoesntChange = false;
				size--;
			}
		}

		//set the key entry as a start of the new chain

		valueEntries[ keyEntry.valueIndex ] = keyEntry;
		// For a new value this is the bucket's previous head, set in getValueEntry.
		keyEntry.nextValueEntry = valueEntry.nextValueEntry;

		return sizeDoesntChange;
	}

	/**
	 * Obtains an Entry which contains the same key the given object.
	 *
	 * If no such Entry can be found. A new Entry is constructed with
	 *  null value.
	 *
	 *
	 * @param key
	 */
	protected Entry<K, V> getKeyEntry(final K key) {
		// On a miss the returned entry's nextKeyEntry is the current head, ready to be stored in
		// the slot; nothing may change that bucket between this call and the store.
		int lh = hash(key);
		int i = indexFor( lh, keyEntries.length);

		for (Entry<K, V> entry = keyEntries[i];
				entry != null; 
				entry = entry.nextKeyEntry) {

			if((entry.keyHash == lh)
					&& ((entry.key == key) || key.equals(entry.key))){
				return entry;
			} 
		}

		Entry<K, V> newEntry = new Entry<K, V>();
		newEntry.keyHash = lh;
		newEntry.keyIndex = i;
		//the new entry is at the beginning of the chain
		newEntry.nextKeyEntry = keyEntries[i];

		return newEntry;
	}

	
	/**
	 * Obtains an Entry which contains the same value the given object.
	 *
	 * If no such Entry can be found. A new Entry is constructed with
	 *  null key.
	 *
	 *
	 * @param value
	 */
	protected Entry<K, V> getValueEntry(final V value) {
		int lh = hash(value);
		int i = indexFor(lh, valueEntries.length);

		for (Entry<K, V> entry = valueEntries[i];
				entry != null  ; 
				entry = entry.nextValueEntry ) {
			if(entry.valueHash == lh 
					&& ( entry.value == value || value.equals(entry.value)) ){
				return entry;
			} 
		}
		
		Entry<K, V> newEntry = new Entry<K, V>();
		newEntry.valueHash = lh;
		newEntry.valueIndex = i;
		//the new entry is at the beginning of the chain
		newEntry.nextValueEntry = valueEntries[i];
		return newEntry;
	}

	@Override
	public V  removeKey(final K key) {
		//get the entry which would've had the value associated with the key
		//use the same getter so that it should return the same ...

		Entry<K, V> keyEntry = getKeyEntry(key);
		if(keyEntry.key != null){
			//found it, remove the key

			size--;

			removeKeyEntry(keyEntry);

			//remove the value from its map
			removeValueEntry(keyEntry);
		}

		return keyEntry.value;
	}

	@Override
	public K  removeValue(final V value) {
		//get the entry which would've had the key associated with the value
		//use the same getter so that it should return the same ...

		Entry<K, V> valueEntry = getValueEntry(value);
		if(valueEntry.value != null){
			//found it
			size--;
			removeKeyEntry(valueEntry);
			removeValueEntry(valueEntry);
		}

		return valueEntry.key;
	}

	/**
	 * The entry must be in the chain at valueIndex; otherwise the walk runs off the end with a
	 * NullPointerException. The entry's own nextValueEntry is left unchanged, and put relies on
	 * that.
	 */
	protected void removeValueEntry( Entry<K, V> entry){
		if(valueEntries[entry.valueIndex] == entry){
			//removed from the start of the chain
			valueEntries[entry.valueIndex] = entry.nextValueEntry;
		} else {
			//removed from the middle of the chain
			//need to figure out its predecesor
			Entry<K, V> previous = valueEntries[entry.valueIndex];
			while(previous.nextValueEntry != entry){
				previous = previous.nextValueEntry;
			}
			//remove the predecessors dependence on the given entry
			previous.nextValueEntry = entry.nextValueEntry;
		}
	}

	/**
	 * Same rules as removeValueEntry, for the key chains.
	 */
	protected void removeKeyEntry( Entry<K, V> entry){
		if(keyEntries[entry.keyIndex] == entry){
			//removed from the start of the chain
			keyEntries[entry.keyIndex] = entry.nextKeyEntry;
		} else {
			//removed from the middle of the chain
			//need to figure out its predecesor
			Entry<K, V> previous = keyEntries[entry.keyIndex];
			while(previous.nextKeyEntry != entry){
				previous = previous.nextKeyEntry;
			}
			//remove the predecessors dependence on the given entry
			previous.nextKeyEntry = entry.nextKeyEntry;
		}
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public void clear() {
		//clear the key entries, they will make the values inaccessible
		//while it may not actually clear the values
		for (int index = 0; index < keyEntries.length; index++) {
			keyEntries[index] = null;
			valueEntries[index] = null;
		}
		size = 0;
	}

	/**
	 * Strings keep their plain hashCode because the seed is nonzero; a null argument throws
	 * NullPointerException.
	 */
	protected int hash(final Object k) {
		int h = HASH_SEED;
		if (0 != h && k instanceof String) {
			return ((String) k).hashCode();
		}
		h ^= k.hashCode();
		h ^= (h >>> 20) ^ (h >>> 12);
		return h ^ (h >>> 7) ^ (h >>> 4);
	}

	/**
	 * Computes an index for a given hash in a table
	 * of a given length
	 */
	protected static int indexFor(final int hash, final int length ) {
		//this only works if the length is a power of two
		return hash & (length - 1);
	}

	/**
	 * Must run before any entry lookup in put; 32 slots become 64 with threshold 48.
	 */
	protected void ensureSize() {
		if(size > threshold){
			//lengths should always be powers of two
			resize(2 * keyEntries.length);
		}
	}


	protected void resize(final int newLength) {
		Entry<K, V> newKeyEntries[] = new Entry[newLength];
		Entry<K, V> newValueEntries[] = new Entry[newLength];

		if(size > 0){
			int nextIndex;
			Entry<K, V> next;
			//iterate the entries, if there are any to iterate...
			Entry<K, V> source[] = keyEntries;
			for (int index = 0, sourceLength = source.length; index < sourceLength; index++) {
				for (Entry<K, V> entry = source[index]; entry != null; entry = next) {
					next = entry.nextKeyEntry;
					// The entry is always the head of its old bucket here, since the earlier ones
					// were already unlinked, so removal takes the constant-time branch.
					nextIndex = indexFor(entry.keyHash, newLength);

					//removing the entry required for corruption prevention
					removeKeyEntry(entry);
					// Cleared so the moved entry does not drag its old successors into the new
					// chain.
					entry.nextKeyEntry = null;

					//place into new array
					Entry<K, V> last;
					for (last = newKeyEntries[nextIndex]; last != null;  last = last.nextKeyEntry) {
						if(last.nextKeyEntry == null){
							break;
						}
					}

					if(last == null){
						//the start of a new chain
						newKeyEntries[nextIndex] = entry;
					} else {
						//append to the end of the chain
						last.nextKeyEntry = entry;
					}
					entry.keyIndex = nextIndex;
				}
			}

			source = valueEntries;
			for (int index = 0, sourceLength = source.length; index < sourceLength; index++) {
				for (Entry<K, V> entry = source[index]; entry != null; entry = next) {
					next = entry.nextValueEntry;
					nextIndex = indexFor(entry.valueHash, newLength);

					//removing the entry required for corruption prevention
					removeValueEntry(entry);
					entry.nextValueEntry = null;

					//place into new array
					Entry<K, V> last;
					for (last = newValueEntries[nextIndex]; last != null;  last = last.nextValueEntry) {
						if(last.nextValueEntry == null){
							break;
						}
					}

					if(last == null){
						//the start of a new chain
						newValueEntries[nextIndex] = entry;
					} else {
						//append to the end of the chain
						last.nextValueEntry = entry;
					}
					entry.valueIndex = nextIndex;
				}
			}
		}

		keyEntries = newKeyEntries;
		valueEntries = newValueEntries;

		// For example 64 slots give a threshold of 48.
		threshold = (int)( newLength * 0.75f);
	}

	/**
	 * Returns 0 when consistent, otherwise 2 to 4 for key chains or 8 to 10 for value chains;
	 * without back links there is nothing to check for the other codes.
	 */
	private int __debug__checkIntegrity(){
		Set<Entry<K, V>> seenEntries = new HashSet<Entry<K,V>>();

		//iterate through the key entries
		for (int index = 0;index < keyEntries.length; index++) {
			for (Entry<K, V> entry = keyEntries[index];
					entry != null; 
					entry = entry.nextKeyEntry) {

				if(seenEntries.contains(entry)){
					//the key entry has been seen before
					return 2;
				}

				if(entry.keyIndex != index){
					//the key entry's index is incorrect
					return 3;
				}

				if(entry.keyHash != hash(entry.key)){
					//the key entries hash is incorrect
					return 4;
				}

				seenEntries.add(entry);
			}
		}

		seenEntries.clear();

		for (int index = 0;index < valueEntries.length; index++) {

			for (Entry<K, V> entry = valueEntries[index];
					entry != null; 
					entry = entry.nextValueEntry) {

				if(seenEntries.contains(entry)){
					//the value entry has been seen before
					return 8;
				}

				if(entry.valueIndex != index){
					//the value entry's index is incorrect
					return 9;
				}

				if(entry.valueHash != hash(entry.value)){
					//the value entries hash is incorrect
					return 10;
				}

				seenEntries.add(entry);
			}
		}

		return 0;

	}

	/**
	 * Each mapping is one Entry in one key chain, so the key table alone yields every pair.
	 */
	@Override
	public Map<K, V> toMap() {
		//since the key entry array contains the key entries and the values,
		//it will be sufficent to loop through them

		Map<K, V> map = new HashMap<K, V>( size() );

		Entry<K, V>[] source = keyEntries;
		for (int index = 0, sourceLength = source.length; 
				index < sourceLength; 
				index++) {

			for (Entry<K, V> entry = source[index]; 
					entry != null; 
					entry = entry.nextKeyEntry) {
				
				map.put(entry.key, entry.value);
				
			}
		}

		return map;
	}

}
