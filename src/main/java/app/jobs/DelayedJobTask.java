package app.jobs;

import android.content.Context;

/**
 * Job tasks which reschedule themselves with a fixed interval
 * if they fail to complete
 *
 */
public interface DelayedJobTask extends JobTask {

    /**
     * Used when no backoff is stored. Values under 30000 ms are raised to 30000.
     */
    long getDelay(Context context);

}
