/*
 * Keeps at most one item per ID by storing items in a HashMap keyed by each item's id(), so
 * identity in the set is decided by the ID and not by the item's own equals. Iteration walks the
 * map's values, and lookups can use either an item or its ID.
 */
package fad.collection;

import fad.swingXt.binding.data.ID;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class Advanced_hash_set<E extends Advanced_hash_set.Unique_item> extends AbstractSet<E>{

	private transient HashMap<ID, E> map;

	public Advanced_hash_set() {
		this.map = new HashMap<ID, E>();
	}

	public Advanced_hash_set(int initialCapacity) {
		this.map = new HashMap<ID, E>(initialCapacity);
	}

	public Advanced_hash_set(Collection<? extends E> c) {
		// Sizes the map for the load factor 0.75 so copying does not trigger a rehash, with a
		// floor of 16; for example, 30 items give 30/.75 + 1 = 41.
		this.map = new HashMap<ID, E>(Math.max((int)(c.size()/.75f) + 1, 16));
		this.addAll(c);
	}

	public Iterator<E> iterator() { return map.values().iterator(); }

	public int size() { return map.size(); }

	public boolean add(E e) { 
		if(e == null) throw new IllegalArgumentException("Cannot add a null element to a Magic Set");

		// An item whose ID is already present replaces the stored one, and add then returns false.
		return map.put(e.id(), e) == null;
	}

	public boolean remove(Object o) {
		// An item is turned into its ID here, so callers may also pass a bare ID.
		if(o instanceof Unique_item){
			o = ((Unique_item) o).id();
		}
		return map.remove(o) != null;
	}

	public boolean contains(Object o) {
		if(o instanceof Unique_item){
			o = ((Unique_item) o).id();
		}
		return map.containsKey(o);
	}

	public void clear() { map.clear(); }

	public E get(ID id){
		return map.get(id);
	}

	public static interface Unique_item {
		public ID id();
	}
}
