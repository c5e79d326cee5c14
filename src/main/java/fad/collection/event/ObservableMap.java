package fad.collection.event;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map that tells the listeners of its <code>ModificationMapHandler</code> before and after
 * each put and remove. Reading goes straight to the backing map.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class ObservableMap<K, V> extends AbstractMap<K, V> {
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
        V previous = null;
        if (handler.prePut(key, value)) {
            previous = map.put(key, value);
            handler.postPut(key, value);
        }
        return previous;
    }

    @Override
    public V remove(Object key) {
        if (!map.containsKey(key)) {
            return null;
        }
        handler.preRemove(key);
        V value = map.remove(key);
        handler.postRemove(key, value);
        return value;
    }

    /** A read-only view of the entries; change the map through put and remove. */
    @Override
    public Set<Entry<K, V>> entrySet() {
        return java.util.Collections.unmodifiableMap(map).entrySet();
    }
}
