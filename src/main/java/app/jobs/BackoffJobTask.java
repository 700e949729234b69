package app.jobs;

import android.content.Context;

/**
 * Job tasks which reschedule themselves with a backoff
 * if they fail to complete
 *
 */
public interface BackoffJobTask extends JobTask {

    /**
     * Stored in the registry entry. The backoff index steps through it and stops at the last
     * value.
     */
    long[] getBackoffIntervals(Context context);

}
