/*
 * Typed key for a coordinator's cache map that pairs the key class with the value class; its hash
 * combines both classes.
 */
package fad.cache.impl;

import java.util.Objects;

public class CacheType<KeyType, ValueType> {
	private Class<KeyType> classOfKeyType;
	private Class<ValueType> classOfValueType;
	
	protected CacheType(Class<KeyType> classOfKeyType, Class<ValueType> classOfValueType) {
		this.classOfKeyType = classOfKeyType;
		this.classOfValueType = classOfValueType;
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.classOfKeyType, this.classOfValueType);
	}
}
