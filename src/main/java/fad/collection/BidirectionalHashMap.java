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
 * Both key and value entries have a "next..." reference, which is used if a new
 * entry has a hash index which collides with an existing entry.
 *
 */
public class BidirectionalHashMap<K, V> implements BidirectionalMap<K, V> {

	public static final int DEFAULT_SIZE = 20;

	/**
	 * One Entry per mapping, linked into two chains at once: the key chain through the key fields
	 * and the value chain through the value fields. Hashes are cached so resize never calls
	 * hashCode.
	 */
	protected static class Entry<K, V> {
		public int keyIndex, valueIndex;
		public K key;
		public V value;
		public int keyHash, valueHash;
		public Entry<K, V> nextKeyEntry, nextValueEntry,	previousKeyEntry, previousValueEntry;
	}

	protected final int HASH_SEED = 10;
	protected Entry<K, V> keyEntries[];
	protected Entry<K, V> valueEntries[];
	protected int size;
	/**
	 * put doubles the tables once size exceeds this; resize sets it to 75% of the table length.
	 */
	protected int threshold;

	 public BidirectionalHashMap(){
		resize(DEFAULT_SIZE);
	}

	@Override
	public V findValue(final K key) {
		//the same getKeyEntry is used by put, that is why it can be lenient
		Entry<K, V> keyEntry = getKeyEntry(key);
		// For a missing key getKeyEntry returns a detached entry whose value is null, so no
		// separate miss branch is needed.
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
		// The entries looked up below carry bucket indices and chain links of the current arrays,
		// which is why ensureSize must run first; a resize in between would leave them pointing
		// into discarded arrays.
		boolean sizeDoesntChange = false;
		// A null key field means getKeyEntry built a new entry, so the key was absent.
		if(keyEntry.key == null){
			//add key
			keyEntry.key = key;

			//the start of the chain has been added
			if(keyEntry.previousKeyEntry == null){
				//place the key into the hash table
				keyEntries[keyEntry.keyIndex] = keyEntry;
			} else {
				//attach to end of the chain
				keyEntry.previousKeyEntry.nextKeyEntry = keyEntry;
			}
			// Set when the key is new; it survives as the return value only if the value turns out
			// to be new too.
			sizeDoesntChange = true;
			size++;
		} else {
			//update the key
			removeValueEntry(keyEntry.previousValueEntry, keyEntry.nextValueEntry, keyEntry.valueIndex);
			//size stays the same
			size--;
		}

		//handle value, at the point where it will live

		Entry<K, V> valueEntry = getValueEntry(value);
		// The key entry takes over the value slot's hash and index, becoming the node in the value
		// chain itself.
		keyEntry.valueHash = valueEntry.valueHash;
		keyEntry.valueIndex = valueEntry.valueIndex;
		keyEntry.value = value;
		//set the chain next of the previous value entry, to the current key entry
		if(valueEntry.previousValueEntry == null ){
			//the key entry becomes an start of the chain
			valueEntries[ valueEntry.valueIndex ] = keyEntry;
			keyEntry.previousValueEntry = null;
		} else {
			//the key entry becomes an endpoint of the previous chain
			valueEntry.previousValueEntry.nextValueEntry = keyEntry;
			// Back link kept so removeValueEntry can later unlink this entry without walking the
			// chain.
			keyEntry.previousValueEntry = valueEntry.previousValueEntry;
		}
		keyEntry.nextValueEntry = valueEntry.nextValueEntry;
		if(keyEntry.nextValueEntry != null){
			keyEntry.nextValueEntry.previousValueEntry = keyEntry;
		}

		// Net change to size: +1 when key and value are both new, 0 when only one of them existed,
		// -1 when both existed.
		if(valueEntry.value == null ){
			//a new value was added, the size increases
			if(!sizeDoesntChange){
				size++;
			}
		} else {
			//the new value already had an associated key
			removeKeyEntry(valueEntry.previousKeyEntry, valueEntry.nextKeyEntry, valueEntry.keyIndex);
			//the size stays the same
			if(sizeDoesntChange){
				//no more size changing jitter
				sizeDoesntChange = false;
				size--;
			}
		}

		// True only when neither the key nor the value was present before.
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
		// On a miss the returned entry is linked nowhere yet: keyHash and keyIndex are set and
		// previousKeyEntry is the chain's tail (null for an empty bucket), so put can append it
		// without a second walk.
		int lh = hash(key);
		// Keeps the low bits of the hash: with 32 slots, hash 77 gives 77 & 31 = 13.
		int i = indexFor( lh, keyEntries.length);

		//the last entry of the chain, to which a new entry would be attached
		Entry<K, V> lastKeyEntry = null;
		for (Entry<K, V> entry = keyEntries[i]; 
				entry != null; 
				entry = entry.nextKeyEntry) {
			lastKeyEntry = entry;

			// The cached hash is compared first; key must not be null, as hash() calls hashCode on
			// it.
			if((entry.keyHash == lh)
					&& ((entry.key == key) || key.equals(entry.key))){
				return entry;
			}
		}

		Entry<K, V> newEntry = new Entry<K, V>();
		newEntry.keyHash = lh;
		newEntry.keyIndex = i;
		newEntry.previousKeyEntry = lastKeyEntry;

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
		// Mirror of getKeyEntry for the value chains; on a miss previousValueEntry is the tail of
		// the value chain.
		int lh = hash(value);
		int i = indexFor(lh, valueEntries.length);

		//the last entry of the chain, to which a new entry would be attached
		Entry<K, V> lastValueEntry = null;
		for (Entry<K, V> entry = valueEntries[i];
				entry != null  ; 
				entry = entry.nextValueEntry ) {
			lastValueEntry = entry;

			if(entry.valueHash == lh 
					&& ( entry.value == value || value.equals(entry.value)) ){
				return entry;
			}
		}

		Entry<K, V> newEntry = new Entry<K, V>();
		newEntry.valueHash = lh;
		newEntry.valueIndex = i;
		newEntry.previousValueEntry = lastValueEntry;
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

			// One Entry is the node in both chains, so it is unlinked from each; a missing key
			// leaves everything unchanged.
			removeKeyEntry(keyEntry.previousKeyEntry, keyEntry.nextKeyEntry, keyEntry.keyIndex);

			//remove the value from its map
			removeValueEntry(keyEntry.previousValueEntry, keyEntry.nextValueEntry, keyEntry.valueIndex);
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
			removeKeyEntry(valueEntry.previousKeyEntry, valueEntry.nextKeyEntry, valueEntry.keyIndex);
			removeValueEntry(valueEntry.previousValueEntry, valueEntry.nextValueEntry, valueEntry.valueIndex);
		}

		return valueEntry.key;
	}

	/**
	 * Takes the neighbours and bucket index instead of the entry, so callers pass fields read
	 * before any relinking. The removed entry's own links are left as they were.
	 */
	protected void removeValueEntry( final Entry<K, V> previousValueEntry, final Entry<K, V> nextValueEntry, final int index){
		if(previousValueEntry == null){
			//the start of the chain
			valueEntries[index] = nextValueEntry;
			if(nextValueEntry != null){
				nextValueEntry.previousValueEntry = null;
			}
		} else {
			previousValueEntry.nextValueEntry = nextValueEntry;
			if(nextValueEntry != null){
				nextValueEntry.previousValueEntry = previousValueEntry;
			}
		}
	}

	protected void removeKeyEntry( final Entry<K, V> previousKeyEntry, final Entry<K, V> nextKeyEntry, final int index){
		if(previousKeyEntry == null){
			//the start of the chain
			keyEntries[index] = nextKeyEntry;
			if(nextKeyEntry != null){
				nextKeyEntry.previousKeyEntry = null;
			}
		} else {
			previousKeyEntry.nextKeyEntry = nextKeyEntry;
			if(nextKeyEntry != null){
				nextKeyEntry.previousKeyEntry = previousKeyEntry;
			}
		}
	}

	@Override
	public int size() {
		return size;
	}

	/**
	 * Both arrays always share one length, as resize allocates them together, so one loop clears
	 * both. Table length and threshold are kept.
	 */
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
	 * HASH_SEED is a nonzero constant, so strings always use their plain hashCode; other objects
	 * are mixed so high bits reach the low bits indexFor keeps. A null argument throws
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
	 * Doubling keeps the ratio: 32 slots become 64, with threshold 48.
	 */
	protected void ensureSize() {
		if(size > threshold){
			//lengths should always be powers of two
			resize(2 * keyEntries.length);
		}
	}


	/**
	 * Relinks every entry into new arrays using the cached hashes, key chains first and then value
	 * chains, and rewrites keyIndex and valueIndex. Entries are appended at the tail, keeping
	 * their bucket order.
	 */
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
					// Read before the links are cleared below, or the walk would lose the rest of
					// the old chain.
					next = entry.nextKeyEntry;
					nextIndex = indexFor(entry.keyHash, newLength);

					//removing the entry required for corruption prevention
					removeKeyEntry(entry.previousKeyEntry, entry.nextKeyEntry, entry.keyIndex);
					entry.previousKeyEntry = null;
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
						entry.previousKeyEntry = last;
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
					removeValueEntry(entry.previousValueEntry, entry.nextValueEntry, entry.valueIndex);
					entry.previousValueEntry = null;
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
						entry.previousValueEntry = last;
					}
					entry.valueIndex = nextIndex;
				}
			}
		}

		keyEntries = newKeyEntries;
		valueEntries = newValueEntries;

		// For example 64 slots give (int)(64 * 0.75) = 48.
		threshold = (int)( newLength * 0.75f);
	}

	/**
	 * Returns 0 when both tables are consistent, otherwise the code of the first failed check: 1
	 * to 5 for key chains, 7 to 11 for value chains.
	 */
	private int __debug__checkIntegrity(){
		Set<Entry<K, V>> seenEntries = new HashSet<Entry<K,V>>();

		//iterate through the key entries
		for (int index = 0;index < keyEntries.length; index++) {

			Entry<K, V> firstEntry = keyEntries[index]; 

			if(firstEntry != null &&  firstEntry.previousKeyEntry != null){
				//ensure that the first entry has no previous key entry
				return 1;
			}

			for (
					Entry<K, V> entry = firstEntry, nextEntry;
					entry != null; 
					entry = nextEntry) {

				nextEntry = entry.nextKeyEntry;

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

				if(nextEntry != null && entry != nextEntry.previousKeyEntry){
					//the key entries next entry is invalid
					return 5;
				}
				seenEntries.add(entry);
			}
		}

		seenEntries.clear();

		for (int index = 0;index < valueEntries.length; index++) {

			Entry<K, V> firstEntry = valueEntries[index]; 

			if(firstEntry != null &&  firstEntry.previousValueEntry != null){
				//ensure that the first entry has no previous value entry
				return 7;
			}

			for (
					Entry<K, V> entry = firstEntry, nextEntry;
					entry != null; 
					entry = nextEntry) {

				nextEntry = entry.nextValueEntry;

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

				if(nextEntry != null && entry != nextEntry.previousValueEntry){
					//the value entries next entry is invalid
					return 11;
				}
				seenEntries.add(entry);
			}
		}

		return 0;

	}

	/**
	 * Every mapping is one Entry in exactly one key chain, so walking the key table visits each
	 * pair once.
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
