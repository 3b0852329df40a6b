package com.zalbera.util;

import com.zalbera.ZalberaException;
import com.zalbera.schema.CollectionFilter;
import com.zalbera.schema.Filter;

import java.util.Iterator;
import java.util.Map;

/**
 * Utility methods.
 */
public final class Util {

	/**
	 * ("a/b/c", "/") gives "a/b". With no separator present, or with an empty input, str is
	 * returned unchanged.
	 */
	public static String substringBeforeLast(String str, String separator) {
        if (isEmpty(str) || isEmpty(separator)) {
            return str;
        }
        int pos = str.lastIndexOf(separator);
        if (pos != -1) {
            str = str.substring(0, pos);
        }
        return str;
    }	

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * Zalbera REST uses this format ".../${entity.tag}/12345", 
	 * so you can get the ID from the end of the URL.
	 */
	public static String getIdFromLocationUrl(String location) {
		// With no "/" present, lastIndexOf is -1 and the whole string is returned.
		int i = location.lastIndexOf("/");
		return location.substring(i + 1);
	}
	
	/**
	 * Strips a leading slash from the location, or otherwise returns the part of
	 * the location starting at the first occurrence of root.
	 *  
	 * @param root 
	 * @param location
	 * @return the adjusted path
	 */
	public static String getNewPath(String root, String location) {
		// location must be non-empty. Without a leading slash, root must occur in it, otherwise
		// indexOf gives -1 and substring throws.
		return location.substring(0,1).equals("/") ? location.substring(1) : location.substring(location.indexOf(root));
	}
	
	/**
	 * A null filter, or one with no parts, always passes. A null filterMap means the resource
	 * accepts no filtering, and every part name must be a key of filterMap.
	 */
	public static void validateFilter(CollectionFilter filter, Map<String, ?> filterMap) {
		if ( filter != null ) {
			Iterator<Filter> i = filter.parts();
			if ( i != null ) {
				if ( filterMap == null ) {
					throw new ZalberaException("This resource cannot be filtered");
				} else {
					while ( i.hasNext() ) {
						String n = i.next().getName();
						if ( !filterMap.containsKey(n) ) {
							throw new ZalberaException("You cannot filter this resource on '" + n + "'");
						}
					}
				}
			}
		}
	}

	private Util() {
	}
}
