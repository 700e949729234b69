package app.events;

import android.content.Context;

import app.mce.EventDispatcher;
import app.mce.OperationResult;
import app.mce.ResultListener;
import app.net.AsyncExecutor;
import app.attribute.StringAttribute;

import event.Event;
import event.EventProcessor;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * This class is used to send events and deliver the result in the callback
 */
public class CallbackEventSender implements EventProcessor {


    /**
     * Shared by all instances and threads; every access locks on the map itself.
     */
    private static final Map<String,PendingCallback> pendingCallbacks = new HashMap<String,PendingCallback>();
    /**
     * Attribute key pairing a queued event with its callback; EventsDatabase strips it and keeps
     * the value as requestId.
     */
    public static final String CORRELATION_KEY = "MCE_REQUEST_ID";
    private  static final Executor defaultExecutor = Executors.newSingleThreadExecutor();
    private Executor executor;

    public CallbackEventSender(boolean defaultFlows){
        executor = defaultFlows ? new AsyncExecutor() : defaultExecutor;
    }

    /**
     * this method is called when results come in so we can send the callback
     */
    static void completePending(String requestId) {
        // Delivers at most once: the entry is removed after delivery, and unknown ids are ignored.
        synchronized (pendingCallbacks) {
            PendingCallback callback = pendingCallbacks.get(requestId);
            if(callback != null) {
                callback.deliver();
                pendingCallbacks.remove(requestId);
            }
        }
    }

    /**
     * Send an event and notify the callback when the operation completes
     */
    @Override
    public void process(final Context context, final Event event, ResultListener callback) {
        if (callback != null) {
            // Only events with a callback get an id and a correlation attribute.
            String callbackID = UUID.randomUUID().toString();
            //tag the event with the id so the callback can be paired with the result
            event.addAttribute(new StringAttribute(CORRELATION_KEY, callbackID));

            // Registered before dispatch so a fast send cannot complete before the callback is
            // known.
            synchronized (pendingCallbacks) {
                pendingCallbacks.put(callbackID, new PendingCallback(callback, event));
            }
        }

        //send the event
        EventDispatcher.getDispatcher().handle(context, event);
    }

    /**
     * Handles delivering the result to the callback
     */
    static class PendingCallback {
        private ResultListener callback;
        private Event event;
        public PendingCallback(ResultListener callback, Event event) {
            this.callback = callback;
            this.event = event;
        }

        public void deliver() {
            callback.onSuccess(event, new OperationResult(true, null, null));
        }
    }

}
