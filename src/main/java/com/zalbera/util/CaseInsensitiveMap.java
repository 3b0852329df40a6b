package com.zalbera.util;

import java.util.HashMap;
import java.util.Map;

/**
 * HashMap whose String keys are matched ignoring case. Keys of other types behave as in HashMap.
 */
public class CaseInsensitiveMap<K,V> extends HashMap<K,V>{
	private static final long serialVersionUID = -6481920253136342464L;

	@Override
	public V get(Object key) {
		if(key instanceof String) {
			// Wrapping the key makes "Abc" and "ABC" reach the same entry.
			key = new CaseInsensitiveString((String)key);
		}
		return super.get(key);
	}

	@SuppressWarnings("unchecked")
	@Override
	public V put(K key, V value) {
		if(key instanceof String) {
			key = (K)new CaseInsensitiveString((String)key);
		}
		return super.put(key, value);
	}

	@Override
	public boolean containsKey(Object key) {
		if(key instanceof String) {
			key = new CaseInsensitiveString((String)key);
		}
		return super.containsKey(key);
	}

	@Override
	public V remove(Object key) {
		if(key instanceof String) {
			key = new CaseInsensitiveString((String)key);
		}
		return super.remove(key);
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		for(Map.Entry<? extends K, ? extends V> e : m.entrySet()) {
			put(e.getKey(), e.getValue());
		}
	}
}
