package com.zalbera.events;

import com.zalbera.schema.Resource;

/**
 * Implement to create an event listener for use on Zalbera resources you can subscribe against<br>
 * <br>
 * Note that you <b>must</b> unsubscribe from events when the listener is no longer required
 *
 */
public interface EventListener {
    /**
     * The event argument is typed as any enum, not only Event.Type.
     */
    public void onEvent(Resource zalberaResource, Enum<?> event);
}
