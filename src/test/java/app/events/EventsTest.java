/*
 * Robolectric tests of event delivery against a stub server, with a fresh registration before each
 * test. Events added through EventsManager wait in EventsDatabase until the events job or an
 * explicit send posts them. The tests then read back the event names the server holds for its
 * first channel. They cover the job and the events alarm, immediate sending, a success callback,
 * an event added while a batch is in flight, and an unreachable server.
 */
package app.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import app.mce.EventDispatcher;
import app.mce.OperationResult;
import app.mce.ResultListener;
import co.ralbevio.mobile.push.sdk.events.EventsAlarmListener;
import co.ralbevio.mobile.push.sdk.wi.AlarmReceiver;
import event.ApplicationEvent;
import event.Event;
import stubserver.StubServer;
import testing.AndroidHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void registerWithServer() throws Exception {
        // Each test gets a registered SDK on a new stub server, and stopServer stops that server
        // afterwards.
        server = AndroidHost.registerWithStubServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private List<String> serverEvents() throws Exception {
        // Reads the stub server's state and collects the names of channel 0's events in the order
        // the server stored them.
        JSONArray channels = AndroidHost.serverState(server).getJSONArray("channels");
        JSONArray events = channels.getJSONObject(0).getJSONArray("events");
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < events.length(); i++) {
            names.add(events.getJSONObject(i).getString("name"));
        }
        return names;
    }

    @Test
    public void eventsAddedByTheAppReachTheServerWhenTheEventsJobRuns() throws Exception {
        assertTrue(EventsManager.addEvent(context, new ApplicationEvent("opened", new Date(), null), false).isSuccessful());
        assertTrue(EventsManager.addEvent(context, new Event("custom", "bought", new Date(), null, "sale", "m1"), false).isSuccessful());
        // With the last argument false, addEvent only stores the events, so the server has none
        // yet.
        assertEquals(Arrays.asList(), serverEvents());
        // the events job that the first registration started
        assertTrue(AndroidHost.runPendingJobs() > 0);
        assertEquals(Arrays.asList("opened", "bought"), serverEvents());
        // After a successful send the stored events are deleted and a SEND_EVENTS broadcast has
        // been made.
        assertTrue(new EventsDatabase(context).getAll().isEmpty());
        assertTrue(AndroidHost.sdkBroadcasts().contains("SEND_EVENTS"));

        // later the events alarm fires and the job runs again
        EventsManager.addEvent(context, new ApplicationEvent("closed", new Date(), null), false);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            // Only the alarm whose Intent names EventsAlarmListener is fired; the SDK's other
            // alarms stay untouched.
            if (EventsAlarmListener.class.getName().equals(fired.getStringExtra("listenerName"))) {
                new AlarmReceiver().onReceive(context, fired);
            }
        }
        // The fired alarm scheduled the events job again, and running it sends "closed" after the
        // two earlier events.
        AndroidHost.runPendingJobs();
        assertEquals(Arrays.asList("opened", "bought", "closed"), serverEvents());
    }

    @Test
    public void eventsAreSentAtOnceWhenAsked() throws Exception {
        // sendEvents posts the given events at once, without waiting for a job.
        assertTrue(EventsManager.sendEvents(context, Arrays.<Event>asList(new ApplicationEvent("now", new Date(), null))).isSuccessful());
        assertEquals(Arrays.asList("now"), serverEvents());
    }

    @Test
    public void aCallbackHearsWhenItsEventWasSent() throws Exception {
        final List<Object> sent = new ArrayList<Object>();
        EventDispatcher.getSender(false).process(context, new ApplicationEvent("tracked", new Date(), null), new ResultListener() {
            public void onSuccess(Object event, OperationResult result) {
                sent.add(event);
            }

            public void onFailure(Object event, OperationResult result) {
            }
        });
        // the event is recorded on a thread of its own
        for (int i = 0; i < 100 && new EventsDatabase(context).getAll().isEmpty(); i++) {
            Thread.sleep(20);
        }
        // The listener is not called when the event is stored, only once sendAllEvents has
        // delivered it.
        assertTrue(sent.isEmpty());
        assertTrue(EventsManager.sendAllEvents(context).isSuccessful());
        assertEquals(1, sent.size());
        assertEquals("tracked", ((Event) sent.get(0)).getName());
        JSONObject onServer = AndroidHost.serverState(server)
                .getJSONArray("channels").getJSONObject(0).getJSONArray("events").getJSONObject(0);
        // An event made with null attributes reaches the server with an empty attributes array.
        assertEquals(0, onServer.getJSONArray("attributes").length());
    }

    @Test
    public void anEventAddedWhileABatchIsSentStaysForTheNextBatch() throws Exception {
        EventsManager.addEvent(context, new ApplicationEvent("first", new Date(), null), false);
        Thread send = new Thread(() -> EventsManager.sendAllEvents(context));
        // While this block holds the server's monitor, the loop waits until the sending thread's
        // stack shows sendJson, meaning the batch has been read and is being posted. "late" is
        // added only after that point.
        synchronized (server) { // the server answers once this block ends
            send.start();
            while (send.isAlive() && !Arrays.toString(send.getStackTrace()).contains("sendJson")) {
                Thread.sleep(10);
            }
            EventsManager.addEvent(context, new ApplicationEvent("late", new Date(), null), false);
        }
        send.join();
        // Only the batch read before "late" was added is sent and deleted, so "late" remains as
        // the one stored event.
        assertEquals(Arrays.asList("first"), serverEvents());
        assertEquals(1, new EventsDatabase(context).getAll().size());
    }

    @Test
    public void eventsStayWhenTheServerCannotBeReached() throws Exception {
        EventsManager.addEvent(context, new ApplicationEvent("kept", new Date(), null), false);
        // With the server stopped the send fails, and the event stays stored for a later attempt.
        server.stop();
        assertFalse(EventsManager.sendAllEvents(context).isSuccessful());
        assertEquals(1, new EventsDatabase(context).getAll().size());
    }
}
