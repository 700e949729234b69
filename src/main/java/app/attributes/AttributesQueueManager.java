/*
 * QueueManager whose queue is a single, lazily created AttributesQueue shared by every instance.
 */
package app.attributes;

import android.content.Context;

import queue.QueueManager;

public class AttributesQueueManager extends QueueManager {

    private static AttributesQueue queue;

    /**
     * Default constructor
     *
     * @param context application context
     */
    public AttributesQueueManager(Context context) {
        super(context, getQueue(context));
    }

    /**
     * Synchronized so that concurrent first calls build just one queue; only the context from the
     * first call is used to build it.
     */
    public synchronized static final AttributesQueue getQueue(Context context) {
        if (queue == null) {
            queue = new AttributesQueue(context);
        }

        return queue;
    }

}
