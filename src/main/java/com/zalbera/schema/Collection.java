/*
 * Fetches resource lists over HTTP and turns the JSON into typed Resource objects. getCollection
 * adds the filter's query string, requests the optional range, normalises the body to a JSON array
 * and passes it to parseArray. parseArray reads the Content-Range header to decide between a
 * PagedList and a plain unmodifiable list. It then builds each element by reflection through a
 * (Session, JSONObject) constructor, which is cached per class in a static map shared by all
 * callers.
 */
package com.zalbera.schema;

import com.zalbera.ZalberaException;
import com.zalbera.Session;
import com.zalbera.rest.NotFoundException;
import com.zalbera.rest.ZalberaHttpRequest;
import com.zalbera.util.CaseInsensitiveString;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class Collection {
    
  private static final String INSTANTIATION_ERROR = "Cannot instantiate object %e";
  private static final String CANNOT_FIND_CONSTRUCTOR_ERROR = "Could not find appropriate constructor for %e";

	/**
	 * Cache shared across threads, so every read and write of it is done inside a synchronized
	 * block on the map itself.
	 */
	private static HashMap<Class<?>, Constructor<?>> constructors = new HashMap<Class<?>, Constructor<?>>();
	
	/**
	 * The range travels separately from the query string: toString contributes only the "?..."
	 * filter part, while first and last go to http.get. A filter with a range makes parseArray
	 * build a PagedList.
	 */
	public static List<?> getCollection(Session session, String uri, CollectionFilter filter, Class<?> target) {
		JSONArray arr;
		ZalberaHttpRequest http = new ZalberaHttpRequest(session);
		if (filter != null)
			uri = uri + filter.toString();
		try {
			if (filter == null)
				http.get(uri);
			else 
				http.get(uri, filter.getFirstInRange(), filter.getLastInRange());
			// A body that parses to a single object is wrapped into a one-element array, so
			// callers always get a list.
			Object o = JSONValue.parse(http.getResponseText());
			if (o instanceof JSONArray)
				arr = (JSONArray)o;
			else 
			{
				arr = new JSONArray();
				arr.add(o);				
			}
		} catch (NotFoundException e)  {
			arr = new JSONArray(); 
		}
		return parseArray(uri, target, http, arr, filter != null && filter.isPaging());
	}
	
	/**
	 * Keeps fetching further pages until none remain, so the returned list holds the whole
	 * collection. Each page costs an HTTP request, and a plain list is returned as it is.
	 */
	public static List<?> getCompleteCollection(Session session, String uri, CollectionFilter filter, Class<?> target) {
		List<?> l = Collection.getCollection(session, uri, filter, target);
		if (l instanceof PagedList) {
			PagedList<?> rl = (PagedList<?>)l;
			while (rl.hasMorePages()) {
				rl.getNextPage();
			}
		}
		return l;
	}	
	
	/**
	 * Convenience overload that never forces a PagedList.
	 */
	public static List<?> parseArray(String uri, Class<?> target, ZalberaHttpRequest http, @SuppressWarnings("rawtypes") JSONArray arr) {
		return parseArray(uri, target, http, arr, false);
	}
	
	/**
	 * Given a JSONArray of JSONObjects, return a List of Resources (of the type specified)
	 */
		
	public static List<?> parseArray(String uri, Class<?> target, ZalberaHttpRequest http, @SuppressWarnings("rawtypes") JSONArray arr, boolean forcePagedList) {
		
	  // The header name is matched case-insensitively. For "0-24/100" the code below takes total
	  // 100, lower 0 and upper 24. A header in another shape throws from split indexing or
	  // Long.valueOf.
	  CaseInsensitiveString cis = new CaseInsensitiveString("Content-Range");
		String range = http.getResponseHeaders().get(cis);
		List<Resource> out;
		// This condition is true whenever the header is present, whatever forcePagedList is.
		if ((forcePagedList && range != null) || (range != null)) {
			String bits[] = range.split("/");
			long total = Long.valueOf(bits[1]);
			bits = bits[0].split("-");
			long lower = Long.valueOf(bits[0]);
			long upper = Long.valueOf(bits[1]);
			out = new PagedList<Resource>(http.getSession(), uri, target, lower, upper, total);
		}
		else {
			out = new ArrayList<Resource>();
			// Without a header, a paging request still gets a PagedList, wrapped around the empty
			// list.
			if (forcePagedList) {
				out = new PagedList<Resource>(out);
			}
		}
		/*
		 * Cache it as we may have to build 1 resource,
		 * or hundreds, in which case, we don't want
		 * to pay the price of searching for the constructor
		 * every time
		 */
		Constructor<?> ctor = getResourceConstructor(target);
		for (int i = 0; i < arr.size(); ++i) {
			JSONObject obj = (JSONObject)arr.get(i);
			// Each array element must be a JSON object; it is built with the same cached
			// constructor.
			out.add( newInstance(http.getSession(), ctor , obj) );
						
		}
		// A PagedList is marked finished once filled. A plain list is made unmodifiable, so
		// callers cannot add to it.
		if (out instanceof PagedList) {
			((PagedList<?>)out).finished();
		}
		else {
			out = Collections.unmodifiableList(out);
		}

		return out;
	}

	/**
	 * Any reflective failure is rethrown as ZalberaException naming the constructor.
	 */
	private static Resource newInstance(Session session, Constructor<?> ctor, JSONObject obj) {
		// The four reflective failures are collected into ex, and a single ZalberaException is
		// thrown after the try.
		Resource out = null;
		Exception ex = null;
		try {
			out = (Resource)ctor.newInstance(session, obj);
		} catch (IllegalArgumentException e) {
			ex = e;
		} catch (InstantiationException e) {
			ex = e;
		} catch (IllegalAccessException e) {
			ex = e;
		} catch (InvocationTargetException e) {
			ex = e;
		}
		
		if (ex != null) {
			throw new ZalberaException(INSTANTIATION_ERROR.replace("%e", ctor.getName()), ex);
		}
		return out;
	}

	/**
	 * Looks up and caches the (Session, JSONObject) constructor per class, made accessible because
	 * such constructors are protected. A class without one throws ZalberaException.
	 */
	private static Constructor<?> getResourceConstructor(Class<?> target) {
		Constructor<?> out;
		// Only map access is locked, so two threads may both reflect on the same class; the later
		// put stores an equivalent constructor.
		synchronized (constructors) {
			out = target == null ? null : constructors.get(target);
		}
		
		if (out == null) {
			Exception ex = null;
			
			if (target != null) {
				try {
					// Only the exact (Session, JSONObject) signature is accepted; a class without
					// it ends in a ZalberaException naming the class.
					out = target.getDeclaredConstructor(Session.class, JSONObject.class);
					out.setAccessible(true);
					synchronized (constructors) {
						constructors.put(target, out);
					}
				} catch (SecurityException e) {
					ex = e;
				} catch (NoSuchMethodException e) {
					ex = e;
				}
			}
	
			if (ex != null) {
				throw new ZalberaException(CANNOT_FIND_CONSTRUCTOR_ERROR.replace("%e", target.getName()), ex);
			}
		}
		return out;
	}
}
