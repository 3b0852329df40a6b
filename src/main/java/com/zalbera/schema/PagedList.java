package com.zalbera.schema;

import com.zalbera.Session;

import java.util.LinkedList;
import java.util.List;

/**
 * List that keeps a memory of the collection filter, paging information and
 * allows the dynamic collection of the next child page <br/>
 * (This currently does not support refreshing the collection)
 * @param <T> The child type
 */
public class PagedList<T> extends LinkedList<T> {
	/** Default maximum collection size */
	private static final long MAX_COLLECTION_SIZE = 1000;

	private static final long serialVersionUID = -8982455722606511602L;

	/** The current page number */
	private int currentPage;

	/** The indicate whether adding is permitted */
	private boolean finished = false;

	/** The session used for retrieving the list */
	private Session zalberaSession;

	/** The path to the collection */
	private String path;

	/** The child type */
	private Class<?> resource;

	/** The range's first value */
	private long rangeLower;

	/** The range's last value */
	private long rangeUpper;

	/** The number of resources 1 based */
	private long totalInRange;

	/** The number of items initially collected on line */
	private long pageSize;

	/** The number of expected pages to be collected */
	private long numberOfPages;

	/**
	 * Instantiates a pagedList from an incomplete list being laid out sequentially from
	 * a collection advertising an available range
	 * @param session Session used for retrieving the list
	 * @param path Path of the collection
	 * @param resource Class of the child type
	 * @param rangeLower First value issued by the server
	 * @param rangeUpper Last value issued by the server
	 * @param totalInCollection Announced total number of items
	 */
	@SuppressWarnings("unchecked")
	protected PagedList(
			Session session,
			String path,
			Class<?> resource,
			long rangeLower,
			long rangeUpper,
			long totalInCollection) {

		zalberaSession = session;
		this.path = path;
		this.resource = resource;

		// With a total of zero or less, the range, page size and page count all stay 0.
		if (totalInCollection > 0){
			this.rangeLower = rangeLower;
			this.rangeUpper = rangeUpper;
			// The announced total is capped at 1000. A server announcing 5000 items gives 1000.
			totalInRange = Math.min(totalInCollection, MAX_COLLECTION_SIZE);
			// The range is inclusive, so 0..99 gives a page size of 100.
			pageSize = rangeUpper - rangeLower + 1;
			// With a total of 250, a lower bound of 0 and a page size of 100, this is ceil(2.5) =
			// 3 pages.
			numberOfPages = (long) Math.ceil((double) (totalInRange - rangeLower) / pageSize);
		}
	}

	/**
	 * Builds a list of provided objects.
	 * @param list Objects to be added to the collection.
	 */
	@SuppressWarnings("unchecked")
	protected PagedList(List<Resource> list) {
		// No session, path or page size is kept here. Three items give a range of 0..2, and
		// hasMorePages is false while the list has at most 1000 items.
		addAll(list);
		rangeLower = 0;
		totalInRange = Math.min(list.size(), MAX_COLLECTION_SIZE);
		rangeUpper = totalInRange - 1;
	}

	/**
	 * Collects the next page inside the collection and adds it to
	 * itself
	 * @return The number of collected items
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public int getNextPage() {
		// The next request starts just after the last fetched index and is clamped to the capped
		// total. With rangeUpper 99, a page size of 100 and a total of 250, the requests are
		// 100..199, then 200..249.
		long nextLower = rangeUpper + 1;
		long max = nextLower + pageSize - 1;
		max = max < totalInRange
			? max
			: totalInRange - 1;

		PagedList collection = (PagedList) Collection.getCollection(
				zalberaSession,
				path,
				new CollectionFilter(nextLower, max),
				resource);

		// New items are appended after those already held. This goes through addAll, which stays
		// allowed after finished().
		super.addAll(size(), collection);
		// The range advances to what the server reports as its last index, not to the requested
		// max.
		rangeUpper = collection.getLastInRange().longValue();
		currentPage++;

		return collection.size();
	}

	/**
	 * @return Indicates whether this list should be collected again
	 */
	public boolean hasMorePages() {
		// With rangeUpper 249 and a total of 250, this is false.
		return (rangeUpper + 1) < totalInRange;
	}

	/**
	 * @return The collection first value on line
	 */
	public Number getFirstInRange() {
		return rangeLower;
	}

	/**
	 * @return The collection announced total number of items
	 */
	public Number getTotalInCollection() {
		return totalInRange;
	}

	/**
	 * @return Under certain conditions the page size can get smaller. The size
	 * of the current page size is therefore not computable by getLastInRange -
	 * getFirstInRange + 1
	 */
	public Number getPageSize() {
		return pageSize;
	}

	/**
	 * @return The number of pages remaining before the collection is complete.
	 * Only available on newly collected or mocked lists
	 */
	public Number getUncollectedPages() {
		// currentPage counts only calls to getNextPage, and the -1 accounts for the first page.
		// With 3 pages and one call made, 1 page remains.
		return numberOfPages - currentPage - 1;
	}

	/**
	 * @return The last collected page. Only available on newly collected or
	 * mocked lists
	 */
	public Number getLastPageRetrieved() {
		return currentPage;
	}

	/**
	 * @return The total number of pages. Only available on newly collected or
	 * mocked lists
	 */
	public Number getNumberOfPages() {
		return numberOfPages;
	}

	/**
	 * @return The collection last value on line
	 */
	public Number getLastInRange() {
		return rangeUpper;
	}

	/**
	 * Informs the collection that it is being added to using non-standard means and
	 * should not be added to using the regular add operations. Oncce finished,
	 * {@link add} will be disabled
	 */
	public void finished() {
		finished = true;
	}

	/**
	 * @param element Notification-to-serialization item to be added to the list
	 * @return Always true
	 */
	@Override
	public boolean add(T element) {
		// Only single adds are blocked after finished(). addAll still works.
		if (finished) throw new UnsupportedOperationException();
		return super.add(element);
	}

	/**
	 * This method is not supported by PagedList
	 * @param index Insertion position in the list
	 * @param element Notification-to-serialization item to be added to the list
	 */
	@Override
	public void add(int index, T element) {
		// Positional insert, removal by value and replacement are rejected. remove() and
		// remove(int) stay allowed.
		throw new UnsupportedOperationException();
	}

	/**
	 * @param collection Collection of dispatchable notification-to-serialization
	 * items to be added to the list
	 * @return True if the collection was successfully added
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public boolean addAll(java.util.Collection collection) {
		return super.addAll(collection);
	}

	/**
	 * @param index Insertion position in the list
	 * @param collection Collection of dispatchable notification-to-serialization
	 * items to be added to the list
	 * @return True if the collection was successfully added
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public boolean addAll(int index, java.util.Collection collection) {
		return super.addAll(index, collection);
	}

	/**
	 * Allows emptying the collection. This does not impact likelihood of collecting
	 * further items than those already collected
	 */
	@Override
	public void clear() {
		super.clear();
	}

	/**
	 * This method is not supported by PagedList
	 * @param o Item to be removed
	 * @throws UnsupportedOperationException
	 */
	@Override
	public boolean remove(Object o) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Removes the first item
	 */
	@Override
	public T remove() {
		return super.remove();
	}

	/**
	 * Removes the item at the specified position
	 * @param i Position of the item to remove
	 */
	@Override
	public T remove(int i) {
		return super.remove(i);
	}

	/**
	 * This method is not supported by PagedList
	 * @param c Collection of items to be removed
	 * @throws UnsupportedOperationException
	 */
	@Override
	public boolean removeAll(java.util.Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	/**
	 * This method is not supported by PagedList
	 * @param c Collection of items to be retained
	 * @throws UnsupportedOperationException
	 */
	@Override
	public boolean retainAll(java.util.Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	/**
	 * This method is not supported by PagedList
	 * @param index Position in the list
	 * @param element Notification-to-serialization item to be set in the list
	 */
	@Override
	public T set(int index, T element) {
		throw new UnsupportedOperationException();
	}
}
