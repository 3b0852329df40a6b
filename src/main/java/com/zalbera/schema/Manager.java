/*
 * Serves as the base for list-style accessors that share one session and one root path. Subclasses
 * call the protected helpers to fetch a paged range, a filtered or complete collection, or to push
 * event-group changes. Both the session and the path are fixed at construction and are read
 * through getters.
 */
package com.zalbera.schema;

import com.zalbera.Session;
import com.zalbera.rest.ZalberaHttpRequest;

import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public abstract class Manager {
    
    private Session zalberaSession;
    private String rootPath;
    
    public Manager(Session session, String path) {
        this.zalberaSession = session;
        this.rootPath = path;
    }
    
    public Session getSession() {
        return zalberaSession;
    }
    
    public String getPath() {
        return rootPath;
    }
    
    protected PagedList<?> getSelection(Number firstInRange, Number lastInRange, Class target) {
        // Wraps the first and last positions in a CollectionFilter. The cast assumes that
        // Collection.getCollection returns a PagedList for this call.
        return (PagedList<?>) Collection.getCollection(getSession(), getPath(), new CollectionFilter(firstInRange, lastInRange), target);
    }
    
    protected List<?> getCollection(CollectionFilter filter, Class target) {
        List<?> out;
        // A null filter, or one that is not paging, falls through to getCompleteCollection.
        if (filter != null && filter.isPaging()) {
            out = Collection.getCollection(getSession(), getPath(), filter, target);
        }
        else {
            out = Collection.getCompleteCollection(getSession(), getPath(), filter, target);
        }
        return out;
    }
    
    protected EventGroups updateEventGroups(String path, EventGroups eventGroups) {
        ZalberaHttpRequest http = new ZalberaHttpRequest(getSession());
        
        // Only the staged changes are serialized and PUT to path. The response text must parse to
        // a JSON object, or the cast fails; that reply is then handed to onChanged.
        http.put(path, eventGroups.getChanges().toJSONString());
        JSONObject chn = (JSONObject) JSONValue.parse(http.getResponseText());
        eventGroups.onChanged(chn);
        
        return eventGroups;
    }
    

}
