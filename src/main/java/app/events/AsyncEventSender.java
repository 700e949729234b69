package app.events;

import android.content.Context;

import event.Event;
import event.EventListener;

/**
 * This class is used to send events without needing to wait for the result
 */
public class AsyncEventSender implements EventListener {

    /**
     * Sends the event asynchronously
     */
    @Override
    public void handle(Context context, Event event) {
        sendInBackground(context, event, false);
    }

    /**
     * Starts a new thread per event; the result of addEvent is discarded, and refreshInApps is
     * passed as attemptImmediate.
     */
    public void sendInBackground(final Context context, final Event event, final boolean refreshInApps) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                EventsManager.addEvent(context, event, refreshInApps);
            }
        });
        thread.start();
    }


}
