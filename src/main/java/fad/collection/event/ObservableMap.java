/*
 * Wraps a backing map so that every put and remove runs through a ModificationMapHandler, which is
 * told before and after each change and can refuse a put. Reads delegate directly, while changes
 * made through entrySet iterators are routed to the same handler, so AbstractMap methods built on
 * them, such as clear, also notify.
 */
package fad.collection.event;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A map that tells the listeners of its <code>ModificationMapHandler</code> before and after
 * each put and remove. Reading goes straight to the backing map.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class ObservableMap<K, V> extends AbstractMap<K, V> {
    // Built during field initialisation with this, before the constructor body assigns the backing
    // map, so the handler must not read the map while being constructed.
    protected final ModificationMapHandler handler = new ModificationMapHandler(this);
    private final Map<K, V> map;

    public ObservableMap() {
        this(new HashMap<K, V>());
    }

    public ObservableMap(final Map<K, V> map) {
        this.map = map;
    }

    public ModificationMapHandler getHandler() {
        return handler;
    }

    // Hands out the backing map itself; changes made through it bypass the handler and fire no
    // events.
    public Map getMap() {
        return map;
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public V get(Object key) {
        return map.get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public V put(K key, V value) {
        // A refused put returns null even when the key already had a value, and the map stays
        // unchanged.
        V previous = null;
        // postPut runs only when prePut allowed the change and the backing put finished without
        // throwing.
        if (handler.prePut(key, value)) {
            previous = map.put(key, value);
            handler.postPut(key, value);
        }
        return previous;
    }

    @Override
    public V remove(Object key) {
        // Removing an absent key returns early, so listeners hear nothing about it.
        if (!map.containsKey(key)) {
            return null;
        }
        // The handler sees the key before removal and both key and removed value afterwards.
        handler.preRemove(key);
        V value = map.remove(key);
        handler.postRemove(key, value);
        return value;
    }

    /** A view of the entries; values cannot be set through it, and removals go through the handler. */
    @Override
    public Set<Entry<K, V>> entrySet() {
        // A fresh view on every call; its size comes straight from the backing map, and
        // AbstractSet supplies contains, clear and the rest through the iterator below.
        return new AbstractSet<Entry<K, V>>() {
            @Override
            public Iterator<Entry<K, V>> iterator() {
                final Iterator<Entry<K, V>> it = map.entrySet().iterator();
                return new Iterator<Entry<K, V>>() {
                    private Entry<K, V> last;

                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    public Entry<K, V> next() {
                        // Each entry is copied into an immutable entry, so setValue throws
                        // UnsupportedOperationException and the key and value stay as they were
                        // when next() returned them.
                        last = new SimpleImmutableEntry<K, V>(it.next());
                        return last;
                    }

                    public void remove() {
                        // Without a preceding next(), or after a remove, there is nothing to
                        // remove, as the Iterator contract requires.
                        if (last == null) {
                            throw new IllegalStateException();
                        }
                        // Key and value for the events come from the copied entry, because the
                        // backing entry is gone once it.remove() has run.
                        handler.preRemove(last.getKey());
                        it.remove();
                        handler.postRemove(last.getKey(), last.getValue());
                        last = null;
                    }
                };
            }

            @Override
            public int size() {
                return map.size();
            }
        };
    }
}
