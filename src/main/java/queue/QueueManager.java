/*
 * Settles the head item of a DatabaseQueue after an attempt. completeItem removes the current
 * head. discardItem only logs and leaves the item in place for the next attempt.
 */
package queue;

import android.content.Context;

import app.net.Logger;
import app.queue.QueueHandler;

/**
 * Settles the head item of a DatabaseQueue.
 */
public class QueueManager implements QueueHandler {

    protected final Context context;
    protected final DatabaseQueue queue;

    public QueueManager(Context context, DatabaseQueue queue) {
        this.context = context;
        this.queue = queue;
    }

    @Override
    public void completeItem() {
        // peek gives null on an empty queue, and then nothing is removed.
        DatabaseQueue.Item head = queue.peek();
        if (head != null) {
            queue.remove(head);
        }
    }

    @Override
    public void discardItem() {
        Logger.debug("QueueManager", "Queue item kept for the next attempt", "DB");
    }
}
