/*
 * Exercises scheduling through JobManager and running through MceJobService, with JobRegistry's
 * stored entries as the state shared between them. A test schedules RecordingTask, rebuilds the
 * JobParameters of the single pending platform job, and hands them to the service. The task
 * records its data in the static runs list and finishes at once, succeeding unless the data is
 * "fail". The checks cover duplicate schedules and starts, registry cleanup, backoff retries,
 * delayed jobs and the renaming of legacy entries.
 */
package co.ralbevio.mobile.push.sdk.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import app.jobs.BackoffJobTask;
import app.jobs.JobManager;
import app.jobs.JobRegistry;
import storage.PreferenceStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MceJobServiceTest {
    private static final String NAME = RecordingTask.class.getName();
    /**
     * Static so that the task the service runs and the test see the same list; it is cleared
     * before each test.
     */
    static final List<Object> runs = new ArrayList<Object>();
    private Context context;

    // finishes with success unless its data is "fail"
    public static class RecordingTask implements BackoffJobTask {
        public boolean onStartJob(Context context, MceJobService service, Object data, JobParameters params, String jobId) {
            runs.add(data);
            // Only the data "fail" reports failure, which drives the backoff path.
            service.finishJob(params, data, this, jobId, !"fail".equals(data), -1, true);
            return true;
        }

        public boolean shouldReschedule() {
            return true;
        }

        public void onStopJob(MceJobService service, Object data) {
        }

        public long[] getBackoffIntervals(Context context) {
            // The first retry waits 1000 ms, after which the registry stores 5000 as the next
            // backoff.
            return new long[]{1000L, 5000L};
        }
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        runs.clear();
        // The registry lives in preferences and outlives a test.
        registry().clearRegistry(context);
    }

    private JobRegistry registry() {
        return JobRegistry.getInstance(context);
    }

    private JobInfo pendingJob() {
        List<JobInfo> jobs = ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        // Fails unless exactly one job is pending.
        assertEquals(1, jobs.size());
        return jobs.get(0);
    }

    // the parameters the platform hands the service for the pending job
    private JobParameters pendingParameters() {
        JobInfo job = pendingJob();
        // Only the job id and extras are taken from the pending job; the other arguments are
        // empty.
        return new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null);
    }

    @Test
    public void scheduledJobRunsOnceThroughTheServiceAndLeavesTheRegistryClean() {
        Bundle extras = new Bundle();
        extras.putString("k", "v");
        Bundle data = new Bundle();
        data.putBundle("extras", extras);
        assertTrue(JobManager.scheduleJob(context, new RecordingTask(), data));
        // A second schedule while the first is still registered is refused.
        assertFalse(JobManager.scheduleJob(context, new RecordingTask(), data));

        JobParameters params = pendingParameters();
        MceJobService service = Robolectric.setupService(MceJobService.class);
        assertTrue(service.onStartJob(params));
        // Starting again with the same parameters is refused, so the task runs only once.
        assertFalse(service.onStartJob(params));

        assertEquals(1, runs.size());
        assertEquals("v", ((Bundle) runs.get(0)).getBundle("extras").getString("k"));
        assertTrue(shadowOf(service).getIsJobFinished());
        // The finished job's entry is removed, leaving an empty registry object, so the task can
        // be scheduled again.
        assertEquals("{}", PreferenceStore.getString(context, "mceJobRegistry", null));
        assertTrue(JobManager.scheduleJob(context, new RecordingTask(), null));
    }

    @Test
    public void failedJobRunsAgainAfterItsBackoff() {
        assertTrue(JobManager.scheduleJob(context, new RecordingTask(), "fail"));
        String firstId = registry().getJobId(NAME);
        Robolectric.setupService(MceJobService.class).onStartJob(pendingParameters());

        // The failed run scheduled a retry with the first backoff, under a new job id that the
        // extras carry.
        JobInfo retry = pendingJob();
        assertEquals(1000L, retry.getMinLatencyMillis());
        assertNotEquals(firstId, registry().getJobId(NAME));
        assertEquals(registry().getJobId(NAME), retry.getExtras().getString("jobId"));
        assertEquals(5000L, registry().getBackoff(NAME));
    }

    @Test
    public void aJobScheduledAheadIsDueOnlyAfterItsDelay() throws Exception {
        long before = System.currentTimeMillis();
        assertTrue(JobManager.scheduleJobAt(context, new RecordingTask(), null, 600000L));
        JSONObject entry = new JSONObject(PreferenceStore.getString(context, "mceJobRegistry", null)).getJSONObject(NAME);
        // The stored scheduledTime is at least now plus the 600000 ms delay, and the platform job
        // gets the same latency.
        assertTrue(entry.getLong("scheduledTime") >= before + 600000L);
        assertEquals(600000L, pendingJob().getMinLatencyMillis());
    }

    @Test
    public void validateJobsRestartsALegacyEntryUnderTheCurrentName() {
        // An entry for the same class name under an older package prefix.
        String legacy = NAME.replace("co.ralbevio.mobile.push", "com.000.mce");
        registry().addJob(context, legacy, "old-id", null, -1, 1L, null);

        // validateJobs drops the legacy entry, reschedules the task under its current name with a
        // new id, and records the old id as a duplicate.
        JobManager.validateJobs(context);

        assertNull(registry().getJobId(legacy));
        String newId = registry().getJobId(NAME);
        assertNotNull(newId);
        assertTrue(registry().isDuplicate(context, "old-id"));
        assertEquals(newId, pendingJob().getExtras().getString("jobId"));
    }
}
