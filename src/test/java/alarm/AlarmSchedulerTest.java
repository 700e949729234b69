/*
 * Robolectric tests of the alarm path. The first test fires an alarm armed by ServiceLauncher by
 * hand through AlarmReceiver and expects the phone-home job to be scheduled again. The second
 * expects a boot broadcast to re-arm the stored alarms until cancelAlarm removes them. The base
 * URL points to a loopback address, so any request made by started work reaches no real server.
 */
package alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import app.jobs.JobManager;
import app.mce.BaseUrlStore;
import co.ralbevio.mobile.push.sdk.registration.PhoneHomeIntentService;
import co.ralbevio.mobile.push.sdk.registration.PhoneHomeJob;
import co.ralbevio.mobile.push.sdk.wi.AlarmReceiver;
import app.alarm.ServiceActions;
import app.alarm.ServiceLauncher;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    private final JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

    @Before
    public void configureServer() {
        // Set before each test so that requests made while jobs run go to the loopback address.
        BaseUrlStore.getInstance().updateBaseUrl("http://127.0.0.1:9");
    }

    private ShadowAlarmManager.ScheduledAlarm armedAlarm() {
        // The shadow returns the next alarm still armed, or null when none is.
        return shadowOf(alarms).getNextScheduledAlarm();
    }

    @Test
    public void anAlarmReachesItsListener() throws Exception {
        ServiceLauncher.startService(context, ServiceActions.getPhoneHomeAction(), null, true);
        ShadowAlarmManager.ScheduledAlarm alarm = armedAlarm();
        assertNotNull(alarm);
        // its job ran and is done
        jobs.cancelAll();
        // Both the platform's pending jobs and the SDK's own record of the job are cleared. The
        // single pending job asserted below can then only come from the fired alarm.
        JobManager.cancelJob(context, PhoneHomeJob.class);
        // the platform fires the alarm: the receiver hands it to the phone-home listener, whose
        // job is scheduled again
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // The PendingIntent's saved Intent is what the platform would deliver, so the receiver is
        // called with it directly.
        new AlarmReceiver().onReceive(context, fired);
        List<JobInfo> pending = jobs.getAllPendingJobs();
        assertEquals(1, pending.size());
        // The job extras name the task class to run, which must be PhoneHomeJob.
        assertEquals(PhoneHomeJob.class.getName(), pending.get(0).getExtras().getString("taskClass"));
    }

    @Test
    public void bootArmsTheStoredAlarmsAgain() {
        AlarmScheduler scheduler = new AlarmScheduler(context);
        scheduler.scheduleAlarm(new PhoneHomeIntentService(), 60000L, null);
        // Cancelling through AlarmManager disarms the alarm but keeps the scheduler's stored
        // record, which the boot broadcast uses to arm it again.
        alarms.cancel(armedAlarm().operation);
        assertNull(armedAlarm());
        new AlarmReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(armedAlarm());
        // cancelAlarm also drops the stored record, so the next boot re-arms nothing.
        scheduler.cancelAlarm(context, new PhoneHomeIntentService());
        new AlarmReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(armedAlarm());
    }
}
