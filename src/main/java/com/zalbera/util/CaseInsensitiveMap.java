/*
 * A HashMap whose String keys are stored and looked up as CaseInsensitiveString, so keys that
 * differ only in case share one entry. Keys of other types behave as they do in HashMap.
 */
package com.zalbera.util;

import java.util.HashMap;
import java.util.Map;

public class CaseInsensitiveMap<K,V> extends HashMap<K,V>{
	private static final long serialVersionUID = -6481920253136342464L;

	@Override
	public V get(Object key) {
		return super.get(lookupKey(key));
	}

	@SuppressWarnings("unchecked")
	@Override
	public V put(K key, V value) {
		if(key instanceof String) {
			// Keys come back from keySet or entrySet as CaseInsensitiveString, not String. Putting
			// "ABC" after "abc" replaces the value but keeps the first stored key object.
			key = (K)new CaseInsensitiveString((String)key);
		}
		return super.put(key, value);
	}

	@Override
	public boolean containsKey(Object key) {
		return super.containsKey(lookupKey(key));
	}

	@Override
	public V remove(Object key) {
		return super.remove(lookupKey(key));
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		for(Map.Entry<? extends K, ? extends V> e : m.entrySet()) {
			// Each entry goes through put, because HashMap.putAll would store the raw String keys.
			put(e.getKey(), e.getValue());
		}
	}

	/**
	 * Wrapping a String key makes "Abc" and "ABC" reach the same entry; other keys are used as
	 * they are.
	 */
	private static Object lookupKey(Object key) {
		return key instanceof String ? new CaseInsensitiveString((String)key) : key;
	}
}
