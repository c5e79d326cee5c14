/*
 * Produces the value for a key on a cache miss and may fail with an IOException.
 */
package fad.cache.api;

import java.io.IOException;

public interface CacheLoader<KeyType, ValueType> {
	ValueType load(KeyType key) throws IOException;
}
