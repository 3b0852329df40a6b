/*
 * Lists, filters and creates calls for one session, and builds the paths for a call's event groups
 * and keep-alive. Collection queries go through getCollection, which checks the filter keys and
 * returns CallHandler items. getAllCalls(threads) reads the first page to learn the total and, for
 * larger collections, fetches the other pages on a thread pool into a shared array before
 * assembling the list. Inbound call handling is one listener that can be registered or removed.
 */
package com.zalbera.calls;

import com.zalbera.ZalberaException;
import com.zalbera.Session;
import com.zalbera.rest.ZalberaHttpRequest;
import com.zalbera.schema.Call;
import com.zalbera.schema.CollectionFilter;
import com.zalbera.schema.EventGroups;
import com.zalbera.schema.Filter;
import com.zalbera.schema.Manager;
import com.zalbera.schema.PagedList;
import com.zalbera.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CallManager extends Manager {
  private static final String ACTIVE = "active";
  private static final String BRIDGE_ID = "bridgeId";
  private static final String DIVERT_URI = "divertURI";
  private static final String NEWEST = "newest";
  private static final String OLDEST = "oldest";
  private static final String SOURCE_URI = "sourceURI";
  private static final String TARGET_URI = "targetURI";

  private InboundCallListener callListener = null;

  public CallManager(Session session) {
    // The collection path is taken from a blank Call, so it matches the path Call itself uses.
    super(session, new Call(session).getPath());
  }

  public List<CallHandler> getActiveCalls() {
    return this.getCollection(new CollectionFilter(ACTIVE, true));
  }

  public CallHandler createCall(String targetURI, String sourceURI) {
    return new CallHandler(this.getSession(), targetURI, sourceURI);
  }

  public CallHandler createNumberWithheldCall(String targetURI, String sourceURI) {
    return new CallHandler(this.getSession(), targetURI, sourceURI, true);
  }

  public List<CallHandler> getAllCalls() {
    return this.getCollection(null);
  }

  public List<CallHandler> getAllCalls(int threads) {
    ParallelRequest p = new ParallelRequest(this, threads);
    try {
      p.run();
    } catch (InterruptedException e) {
      throw new ZalberaException("Threads interrupted while getting all calls", e);
    }

    return p.getCalls();
  }

  public CallHandler getCall (String callId) {
    return new CallHandler(new Call(this.getSession(), callId));
  }

  public PagedList<CallHandler> getCalls(Number firstInRange, Number lastInRange) {
    return this.getSelection(firstInRange, lastInRange);
  }

  public List<CallHandler> getCallsBetweenDates(Date oldest, Date newest) {
    List<Filter> f = new LinkedList<Filter>();
    f.add(new Filter(OLDEST, Filter.Operator.GREATER_THAN, oldest));
    f.add(new Filter(NEWEST, Filter.Operator.LESS_THAN, newest, Filter.CombinationOperator.AND));
    return this.getCollection(new CollectionFilter(f));
  }

  public List<CallHandler> getCallsSince(Date since) {
    return this.getCollection(new CollectionFilter(OLDEST, since));
  }

  public List<CallHandler> getCallsDivertedToURI(String divertUri) {
    return this.getCollection(new CollectionFilter(DIVERT_URI, divertUri));
  }

  public List<CallHandler> getCallsFromSourceURI(String sourceUri) {
    return this.getCollection(new CollectionFilter(SOURCE_URI, sourceUri));
  }

  public List<CallHandler> getCallsOnBridge(String bridgeId) {
    return this.getCollection(new CollectionFilter(BRIDGE_ID, bridgeId));
  }

  public List<CallHandler> getCallsToTargetURI(String targetURI) {
    return this.getCollection(new CollectionFilter(TARGET_URI, targetURI));
  }

  public List<CallHandler> getCollection(CollectionFilter filter) {
    // Filter keys are checked against Call.filterMap before any request is made.
    Util.validateFilter(filter, Call.filterMap);
    return (List<CallHandler>) super.getCollection(filter, CallHandler.class);
  }

  protected PagedList<CallHandler> getSelection(Number firstInRange, Number lastInRange) {
    return (PagedList<CallHandler>) super.getSelection(firstInRange, lastInRange, CallHandler.class);
  }

  public void registerInboundCallHandler(InboundCallHandler inboundCallHandler) {
    // Passing null deregisters the current listener; a non-null handler is taken only when none is
    // registered, so to replace one, pass null first.
    if (callListener != null && inboundCallHandler == null) {
      callListener.deregister();
      callListener = null;
    } else if (callListener == null && inboundCallHandler != null){
      callListener = new InboundCallListener(getSession(), inboundCallHandler);
    }
  }

  public EventGroups updateEventGroups(Call call, EventGroups eventGroups) {
    String path = new StringBuffer(call.getPath()).append("/eventgroups").toString(); 
    return super.updateEventGroups(path, eventGroups);
  }
  
  public CallManager keepAlive(Call call) {
    String path = new StringBuffer(call.getPath()).append("/keepalive").toString(); 
    ZalberaHttpRequest http = new ZalberaHttpRequest(this.getSession());
    http.post(path);
    return this;
  }
  
  /**
   * Fetches all calls, requesting the pages in parallel.
   */
  private class ParallelRequest { 
    /**
     * Result slots indexed by position in the collection, sized to total after the first page.
     */
    CallHandler[] list = null;
    /**
     * Count of page tasks still running; changed under the ParallelRequest monitor and read by the
     * waiting thread.
     */
    volatile int pages = 0;
    int total = 0;
    ZalberaException exception = null;
    List<CallHandler> out = null;
    ExecutorService exec = null;
    CallManager m = null;
    /**
     * Holds the item whose index equals total, which does not fit in the array.
     */
    CallHandler last = null;
    int threads;

    public ParallelRequest(CallManager mgr, int t) {
      m = mgr;
      threads = t;
    }

    void addToList(int point, List<CallHandler> page) {
      // Locks on the shared array so pages from different threads write one at a time; an index
      // written by two overlapping pages is simply overwritten.
      synchronized (list) {
        for (int i = 0; i < page.size(); i++) {
          if (point + i == total) {
            last = page.get(i);
          } else {
            list[point + i] = page.get(i);
          }
        }
      }
    }

    public void run() throws InterruptedException {
      PagedList<CallHandler> first = m.getCalls(0, 24);
      // The first page also reports the collection size, which decides the branch taken below.
      total = first.getTotalInCollection().intValue();
      list = new CallHandler[total];

      if (total > 50) {
        // set up parallel processing

        exec = Executors.newFixedThreadPool((int)Math.max(1, Math.min(Math.floor((total-50)/25), threads)));

        // Page starts step by 24 from 25, each asking for start to start+24: for total 130 they
        // are 25, 49, 73, 97 and 121.
        for (int next = 25; next < total; next += 24) {
          exec.execute(new Page(next));
          synchronized (this) {
            pages++;
          }
        }

        addToList(0, first);

        // Checks every 50 ms until every page has counted itself down; a page failure or an
        // interrupt shuts the pool down and rethrows.
        while (pages > 0) {
          try {
            Thread.sleep(50);
          } catch (InterruptedException e) {
            exec.shutdownNow();
            throw e;
          }
          if (exception != null) {
            exec.shutdownNow();
            throw exception;
          }
        }

        exec.shutdown();

      } else if (total > 25) {
        // fetch the second page
        first.addAll(m.getCalls(25, 49));

        out = (List<CallHandler>)first;

        // For totals 26 to 50 the two pages are joined; if they hold more than total items, the
        // one at index 25 is dropped.
        if (out.size() > total) out.remove(25);

      } else {
        out = (List<CallHandler>)first;
      }
    }

    public List<CallHandler> getCalls() {
      // The list is built once; when an item landed in last it is appended and the item at index
      // 25 removed, keeping the size equal to total.
      if (out == null) {
        if (last != null) {
          out = new ArrayList<CallHandler>();
          out.addAll(Arrays.asList(list));
          out.add(last);
          out.remove(25);
        } else {
          out = Arrays.asList(list);
        }
        list = null;
      }

      return Collections.unmodifiableList(out);
    }

    class Page implements Runnable {
      int start = 0;
      public Page(int s) {
        start = s;
      }

      public void run() {
        try {
          List<CallHandler> page = m.getCalls(start, start+24);

          System.out.println("start " + start + " size " + page.size());

          addToList(start, page);
        } catch (Exception e) {
          // The page number in the message is (start+1)/25, so start 49 reports page 2.
          exception = new ZalberaException("failed getting calls, page " + ((start+1)/25), e);
        }
        // Counted down even after a failure, so the wait loop in run always ends.
        synchronized (ParallelRequest.this) {
          pages--;
        }
      }
    }
  }
}
