/*
 * Parses a query string into a key-to-value map, remembers whether it began with '?', and rebuilds
 * it in toString. Values are kept as given, with no decoding. Because the map is a HashMap, a
 * repeated key keeps only its last value, and the rebuilt pairs come out in hash order rather than
 * input order.
 */
package com.zalbera.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class QueryString {
	
	private Map<String,String> queryBits = new HashMap<String,String>();
	
	private boolean startedWithQuestion;

	public QueryString(String query) {
		if ( query != null ) {
			this.startedWithQuestion = query.startsWith("?");
			String q;
			if ( this.startedWithQuestion ) {
				q = query.substring(1);
			} else {
				q = query;
			}
			String[] bits = q.split("&");
			for ( String s : bits ) {
				String[] parts = s.split("=");
				// A pair without exactly one '=' gets an empty value; for example, "flag" and
				// "a=b=c" both map to "".
				this.queryBits.put(parts[0], parts.length == 2 ? parts[1] : "");
			}
		}
	}
	
	public String getValue(String key) {
		return this.queryBits.get(key);
	}
	
	public String removeValue(String key) {
		return this.queryBits.remove(key);
	}

	public int size() {
		return this.queryBits.size();
	}

	public String toString() {
		StringBuffer out = new StringBuffer();
		for ( Iterator<Map.Entry<String,String>> i = this.queryBits.entrySet().iterator(); i.hasNext(); ) {
			if ( out.length() > 0 ) {
				out.append("&");
			}
			Map.Entry<String,String> e = i.next();
			out.append(e.getKey() + "=" + e.getValue());
		}
		
		// The leading '?' is restored only while at least one pair remains.
		return (this.startedWithQuestion && out.length() > 0 ? "?" : "") + out.toString();
	}
}
