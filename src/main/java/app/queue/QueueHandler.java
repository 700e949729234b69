package app.queue;

/**
 * Settles the item at the head of a queue after an attempt to process it.
 */
public interface QueueHandler {

    /**
     * The item is done (or can never succeed): it leaves the queue.
     */
    void completeItem();

    /**
     * The attempt failed for now: the item stays at the head for the next attempt.
     */
    void discardItem();
}
