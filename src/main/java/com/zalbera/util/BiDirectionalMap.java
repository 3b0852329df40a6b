package com.zalbera.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A map that is also searched by value: getKey(value) gives a key mapped to that value. Several
 * keys may share a value. Iteration is weakly consistent, so entries may be removed while the map
 * is iterated. Null keys and values are not allowed.
 */
public class BiDirectionalMap<K, V> extends ConcurrentHashMap<K, V> {

	private static final long serialVersionUID = 2817426935071158263L;

	/**
	 * Null when no key maps to value.
	 */
	public K getKey(V value) {
		for (Map.Entry<K, V> e : entrySet()) {
			if (e.getValue().equals(value)) {
				return e.getKey();
			}
		}
		return null;
	}
}
