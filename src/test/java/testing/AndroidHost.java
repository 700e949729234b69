package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.attributes.AttributesQueueManager;
import app.attributes.StoredAttributes;
import app.jobs.JobRegistry;
import app.mce.RegistrationState;
import app.mce.SdkConfiguration;
import app.mce.BaseUrlStore;
import app.net.HttpHelper;
import co.ralbevio.mobile.push.sdk.db.DbAdapter;
import co.ralbevio.mobile.push.sdk.job.MceJobService;
import co.ralbevio.mobile.push.sdk.registration.RegistrationClient;
import stubserver.StubServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Does what Android does for the SDK in a test: runs the services it started, the jobs it
 * scheduled and the alarms it armed, and lists the broadcasts it sent to the app.
 */
public final class AndroidHost {

    private AndroidHost() {
    }

    /**
     * Starts a stub server and registers the SDK with it, as a first start does. The SDK's
     * databases and job registry of an earlier test in this JVM are dropped first.
     *
     * @return the server, to stop after the test
     */
    public static StubServer registerWithStubServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (Object[] cache : new Object[][]{{DbAdapter.class, "database"}, {StoredAttributes.class, "database"}, {AttributesQueueManager.class, "queue"}}) {
            Field field = ((Class<?>) cache[0]).getDeclaredField((String) cache[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        JobRegistry.getInstance(context).clearRegistry(context);
        StubServer server = StubServer.start(0, null);
        BaseUrlStore.getInstance().updateBaseUrl(server.getBaseUrl());
        RegistrationClient.setRegistrationState(context, RegistrationState.UNREGISTERED);
        new RegistrationClient(Runnable::run).start(context, new SdkConfiguration("K1"));
        runStartedServices();
        return server;
    }

    /**
     * What the stub server holds: its users and channels, with their events and attributes.
     */
    public static JSONObject serverState(StubServer server) throws Exception {
        return new JSONObject(HttpHelper.get(server.getBaseUrl() + "/stub/state").getBody());
    }

    /**
     * Hands each started service its intent, as the service's worker thread would.
     *
     * @return how many intents were handled
     */
    public static int runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int handled = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = Robolectric.buildService(type, intent).create().get();
            Method onHandleIntent = null;
            for (Class<?> c = type; onHandleIntent == null && c != null; c = c.getSuperclass()) {
                try {
                    onHandleIntent = c.getDeclaredMethod("onHandleIntent", Intent.class);
                } catch (NoSuchMethodException e) {
                    // declared further up
                }
            }
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
            handled++;
        }
        return handled;
    }

    /**
     * Starts every pending job once through MceJobService, as the job scheduler would.
     *
     * @return how many jobs were started
     */
    public static int runPendingJobs() {
        Context context = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> jobs = new ArrayList<JobInfo>(scheduler.getAllPendingJobs());
        for (JobInfo job : jobs) {
            scheduler.cancel(job.getId());
            MceJobService service = Robolectric.buildService(MceJobService.class).create().get();
            service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                    false, false, false, null, null, null));
        }
        return jobs.size();
    }

    /**
     * Fires every armed alarm once, as if its time had come.
     *
     * @return how many alarms were fired
     */
    public static int fireAlarms() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            ((BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).newInstance()).onReceive(context, intent);
        }
        return alarms.size();
    }

    /**
     * @return the FEEDBACK_KEY of each SDK broadcast sent so far, in order
     */
    public static List<String> sdkBroadcasts() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("co.ralbevio.mobile.push.sdk.NOTIFIER".equals(intent.getAction())) {
                actions.add(intent.getStringExtra("FEEDBACK_KEY"));
            }
        }
        return actions;
    }
}
