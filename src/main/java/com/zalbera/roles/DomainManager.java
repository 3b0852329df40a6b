package com.zalbera.roles;

import com.zalbera.Session;
import com.zalbera.schema.CollectionFilter;
import com.zalbera.schema.Domain;
import com.zalbera.schema.Manager;
import com.zalbera.schema.PagedList;

import java.util.List;

/**
 * Manager for Domain resources
 */
public class DomainManager extends Manager 
{
    public DomainManager(Session session) 
    {
        // The base path is whatever path a fresh Domain reports.
        super(session, new Domain(session).getPath());
    }

    /**
     * Create a new Domain.
     * <p>
     * This method acts similarly to {@link Domain#create()}.
     * @param name the name of the Domain that should be created
     */
    
    public Domain createDomain(String name)
    { 
        // Builds and creates a fresh Domain; the result is what Domain.create returns.
        return new Domain(getSession()).setName(name).create();
    }
 
    /**
	 * Retrieve a range of Domains by passing a lower and upper bound. The lower and upper range determines how many objects are returned in the collection.
	 * <p><b>Note:</b> The range of collection items may or may not apply to individual page requests given the type of resource.</p>
	 * @param firstInRange the beginning of the desired range. Must be greater than or equal to zero.
	 * @param lastInRange the end of the desired range. Must be greater than or equal to firstInRange.
	 */
	
	public PagedList<Domain> getPageOfDomains(Number firstInRange, Number lastInRange) 
	{
		return getSelection(firstInRange, lastInRange);
	}
    
    protected PagedList<Domain> getSelection(Number firstInRange, Number lastInRange)
    {
        // Unchecked cast; the elements are whatever Manager builds from Domain.class.
        return (PagedList<Domain>) super.getSelection(firstInRange, lastInRange, Domain.class);
    } 
 
    /** 
     * Get Domains collection
	 * <p><strong>Caution:</strong> This is meant to be used for filtered collections only. Using it with the collection output without a filter may result in a storage overload error.</p>
     * @param filter a Collection Filter that should be applied to the collection
     */
    
    public List<Domain> getCollection(CollectionFilter filter) 
    {
        // Unlike AppManager, there is no check against a filter map here; the filter goes to
        // Manager as given.
        return (List<Domain>) super.getCollection(filter, Domain.class);
    }
  
    /** 
     * Get Domains collection
	 * <p><strong>Caution:</strong> This is meant to be used for filtered collections only. Using it with the collection output without a filter may result in a storage overload error.</p>
     */
    
    public List<Domain> getAllDomains()
    {
    	// A null filter requests the whole collection, which the caution above warns about.
    	return getCollection(null);
    }  
}
