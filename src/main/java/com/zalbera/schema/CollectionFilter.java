/*
 * Describes how a collection request is narrowed, by named filters, by an inclusive index range,
 * or by both. The constructors check the range when it is built: both ends or neither, last not
 * below first, and a span of at most MAX_QUERY_RANGE. Collection uses toString for the query
 * string, getFirstInRange and getLastInRange for the range request, and isPaging to choose a
 * PagedList.
 */
package com.zalbera.schema;

import com.zalbera.ZalberaException;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class CollectionFilter {
	
	/**
	 * Limits last minus first: 0..25 is accepted, while 0..26 throws RANGE_TOO_LARGE_ERROR.
	 */
	private final static int MAX_QUERY_RANGE = 25;

  private static final String NOTHING_SPECIFIED_ERROR = "There should either be filters or a range specified";
  private static final String RANGE_INVALID_ERROR = "The last result you want should be greater than the first";
  private static final String RANGE_SPECIFICATION_INCOMPLETE_ERROR = "When specifying a range, you must specify a first and last index";
  private static final String RANGE_TOO_LARGE_ERROR = "The platform will not return more than %e results at once";
	
	private List<Filter> filters;
	private Long first, last;
	
	public CollectionFilter(Number firstInRange, Number lastInRange) {
		this(null, firstInRange, lastInRange);
	}
	
	public CollectionFilter(String name, Object match) {
		this(Collections.singletonList(new Filter(name, match)), null, null);
	}
	
	public CollectionFilter(List<Filter> filter) {
		this(filter, null, null);
	}

	public CollectionFilter(String name, Object match, long firstInRange, long lastInRange) {
		this(Collections.singletonList(new Filter(name, match)), firstInRange, lastInRange);
	}
	
	/**
	 * The checks run in order. Nothing at all is rejected first; then a range with only one end;
	 * then a reversed range (equal ends pass); then a range that is too wide.
	 */
	public CollectionFilter(List<Filter> filter, Number firstInRange, Number lastInRange) {
		
		if (filter == null && firstInRange == null && lastInRange == null)
			throw new ZalberaException(NOTHING_SPECIFIED_ERROR);
	
		this.filters = filter;
		if (firstInRange != null || lastInRange != null) {
			if (firstInRange != null && lastInRange == null || firstInRange == null && lastInRange != null)
				throw new ZalberaException(RANGE_SPECIFICATION_INCOMPLETE_ERROR);
			if (firstInRange != null && lastInRange.longValue() < firstInRange.longValue())
				throw new ZalberaException(RANGE_INVALID_ERROR);
			if (firstInRange != null && lastInRange.longValue() - firstInRange.longValue() > MAX_QUERY_RANGE)
				throw new ZalberaException(RANGE_TOO_LARGE_ERROR.replace("%e", String.valueOf(MAX_QUERY_RANGE)));
			// Ends are kept as Long, so isPaging can use null to mean that no range was given.
			this.first = firstInRange.longValue();
			this.last = lastInRange.longValue();
		}
	}

	/**
	 * Produces "?" followed by each filter rendered with its zero-based position, or "" when there
	 * are no filters. The range never appears here.
	 */
	@Override
	public String toString() {

		StringBuffer sb = new StringBuffer();
		if (this.filters != null && this.filters.size() > 0) {
			sb.append("?");
			
			if (this.filters != null && this.filters.size() > 0) {
				Iterator<Filter> f = this.filters.iterator();
				int i = 0;
				while (f.hasNext()) {
					sb.append(f.next().toString(i));
					i++;
				}
			}
		}
		return sb.toString();
	}
	
	public boolean isPaging() {
		return first != null && last != null;
	}
	
	/**
	 * Returns null rather than an empty iterator when the filter was built with a range only.
	 */
	public Iterator<Filter> parts() {
		return filters != null ? filters.iterator() : null;
	}
	
	public Number getFirstInRange() {
		return this.first;
	}

	public Number getLastInRange() {
		return this.last;
	}
}
