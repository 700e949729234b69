package alarm;

import app.jobs.BackoffJobTask;

/**
 * Base class for listeners that run as backoff jobs.
 */
public abstract class JobAlarmListener implements BackoffJobTask {

}
