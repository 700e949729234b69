/*
 * Processes one queue item per alarm on the service thread and tells the subclass's QueueHandler
 * what became of it. A subclass supplies the item work, the queue handler and the backoff manager.
 * handleAlarm calls createQueueItem, then completes or discards the item based on the result and
 * the HTTP code. Along the way it may set a backoff or call PhoneHomeManager.phoneHome.
 * QueueResult carries the success flag and the optional response between them.
 */
package alarm;

import android.content.Context;

import java.util.Map;

import app.backoff.BackoffManager;
import app.net.HttpHelper;
import app.net.Logger;
import app.queue.QueueHandler;

public abstract class QueueAlarmListener extends ServiceAlarmListener {

    /**
     * When non-null, getApplicationContext returns this instead of the service's own context.
     */
    private Context context;

    public QueueAlarmListener(String component) {
        super(component);
    }

    /**
     * Outcomes: success completes the item, and a failure with code 400 also completes it. Any
     * other failure, including 429, 404 and a null response, discards it. A 429 sets a backoff
     * first, and a 404 calls phoneHome first.
     */
    public void handleAlarm(Context ctx, Map extra) {
        try {
            // process the queue item
            QueueResult result = createQueueItem(ctx, extra);

            // get the response for the processing
            HttpHelper.HttpResult response = result.getResponse();
            Logger.debug("QueueAlarmListener", "Checking response for " + this.getClass() + ": " + (response != null ? response.getCode() : "NULL"));

            if (result.isSuccessful()) {
                // the item was executed successfully
                getQueueHandler(ctx).completeItem();
            } else {
                //let's check for the Retry-After header
                if (response != null && response.getCode() == 429) {
                    String retryAfter = response.getHeader("Retry-After");
                    Logger.debug("QueueAlarmListener", "Received backoff: " + retryAfter);
                    if (retryAfter != null) {
                        try {
                            // The header is read as a whole number and passed on unchanged, e.g.
                            // "120" gives setBackoff(120); a date value fails to parse and no
                            // backoff is set, but the item is still discarded below.
                            setBackoff(ctx, Long.parseLong(retryAfter));
                        } catch (Exception e) {
                            // an invalid Retry-After value is ignored
                        }
                    }
                } else if (response != null && response.getCode() == 404) {
                    co.ralbevio.mobile.push.sdk.registration.PhoneHomeManager.phoneHome(ctx);
                }

                Logger.debug("QueueAlarmListener", response != null ? "Operation failed on server: response {code = " + response.getCode() + ", status message = " + response.getMessage() + " & message = " + response.getBody() + "}" : "Operation failed on server: response NULL");
                if (response != null && response.getCode() == 400) {
                    // item failed but will move to next item
                    getQueueHandler(ctx).completeItem();
                } else {
                    // item should be discarded
                    getQueueHandler(ctx).discardItem();
                }
            }
        } catch (Throwable e) {
            // An exception completes the item rather than discarding it.
            Logger.error("QueueAlarmListener", "Error on queue item", e);
            getQueueHandler(ctx).completeItem();
        }
    }

    protected abstract BackoffManager getBackoffManager(Context context);

    public abstract QueueHandler getQueueHandler(Context ctx);

    public abstract QueueResult createQueueItem(Context ctx, Map alarmExtra);

    /**
     * Delegates to the BackoffManager the subclass supplies for this context.
     */
    public void setBackoff(Context ctx, long delay) {
        BackoffManager backoffManager = getBackoffManager(ctx);
        backoffManager.setBackoff(delay);
    }

    public void cancelBackoff(Context ctx) {
        Logger.verbose("QueueAlarmListener", "Cancel backoff of  " + this.getClass());
        getBackoffManager(ctx).cancel();
    }

    @Override
    public Context getApplicationContext() {
        if (context != null) {
            return context;
        }
        return super.getApplicationContext();
    }

    /**
     * Outcome of createQueueItem; the one-argument constructor leaves the response null, so a
     * failure built that way is discarded.
     */
    public static class QueueResult {
        private boolean successful;
        private HttpHelper.HttpResult response;

        public QueueResult(boolean successful) {
            this(successful, null);
        }

        public QueueResult(boolean successful, HttpHelper.HttpResult response) {
            super();
            this.successful = successful;
            this.response = response;
        }

        public HttpHelper.HttpResult getResponse() {
            return response;
        }

        public boolean isSuccessful() {
            return successful;
        }
    }

}
