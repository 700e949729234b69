/*
 * Tests what happens when a notification or one of its buttons is tapped. post() runs
 * AlertProcessor directly with an alert that has a url tap action and three buttons, and returns
 * the first notification posted. tap() starts NotificationProcessingActivity with the intent saved
 * in the PendingIntent, the way the system would. resolvable() decides whether the package manager
 * finds an app for an intent, and so whether anything gets started. Every test registers with a
 * fresh stub server first, and eventOnServer sends the recorded events there and reads them back.
 */
package co.ralbevio.mobile.push.sdk.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.events.EventsManager;
import app.notification.AlertProcessor;
import co.ralbevio.mobile.push.sdk.messaging.MceFirebaseMessagingServiceTest;
import stubserver.StubServer;
import testing.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class NotificationProcessingActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void registerWithServer() throws Exception {
        // Also drops the SDK databases and job registry left by an earlier test, then registers
        // with app key K1.
        server = AndroidHost.registerWithStubServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Notification post() throws Exception {
        Bundle data = new Bundle();
        // Button order matters: index 0 dials, index 1 has type "nobody", index 2 is custom, and
        // the tests pick buttons by these indices.
        data.putString("alert", "{\"subject\":\"Sale\",\"message\":\"50% off\",\"notification-action\":{\"type\":\"url\",\"value\":\"https://e.x\"},"
                + "\"expandable\":{\"type\":\"text\",\"value\":\"All\",\"actions\":[{\"type\":\"dial\",\"name\":\"Call\",\"value\":\"555-0100\"},"
                + "{\"type\":\"nobody\",\"name\":\"Other\",\"value\":\"v\"},{\"type\":\"custom\",\"name\":\"Go\",\"value\":\"com.example.OPEN\"}]}}");
        // Unlike the messaging test, there is no "actions" list in the mce part.
        data.putString("mce", "{\"attribution\":\"c1\",\"mailingId\":\"m1\"}");
        AlertProcessor.processProviderBundle(app, data);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) throws if processing posted nothing.
        return shadowOf(manager).getAllNotifications().get(0);
    }

    /**
     * Registers an activity of another package for exactly this intent; without it the intent
     * resolves to nothing, which is the case the last test checks.
     */
    private void resolvable(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "other.app.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private void tap(PendingIntent pending) {
        Robolectric.buildActivity(NotificationProcessingActivity.class, shadowOf(pending).getSavedIntent()).create();
    }

    /** Sends the recorded events and gives the one the stub server holds under that name. */
    private JSONObject eventOnServer(String name, String attribute) throws Exception {
        // Waits until the event exists locally before sending, so sendAllEvents does not run ahead
        // of the thread that records it.
        MceFirebaseMessagingServiceTest.awaitEvent(app, name, "\"" + attribute + "\"");
        assertTrue(EventsManager.sendAllEvents(app).isSuccessful());
        // Channel 0 is the single channel made by the registration in @Before.
        JSONArray events = AndroidHost.serverState(server)
                .getJSONArray("channels").getJSONObject(0).getJSONArray("events");
        // The first event with that name wins if several match.
        for (int i = 0; i < events.length(); i++) {
            if (name.equals(events.getJSONObject(i).getString("name"))) {
                return events.getJSONObject(i);
            }
        }
        throw new AssertionError(name + " not on server: " + events);
    }

    @Test
    public void tapOpensTheUrlAndSendsItsEvent() throws Exception {
        // The URI must equal the notification-action value for the started activity to match.
        resolvable(new Intent(Intent.ACTION_VIEW, Uri.parse("https://e.x")));
        tap(post().contentIntent);

        // getNextStartedActivity hands out started intents in order and removes each one it
        // returns.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://e.x", started.getDataString());
        assertTrue(AndroidHost.sdkBroadcasts().contains("NOTIFICATION_ACTION"));
        JSONObject event = eventOnServer("urlClicked", "url");
        // Attribution and mailingId come from the mce part given in post().
        assertEquals("simpleNotification", event.getString("type"));
        assertEquals("c1", event.getString("attribution"));
        assertEquals("m1", event.getString("mailingId"));
    }

    @Test
    public void buttonDialsTheNumberAndSendsItsEvent() throws Exception {
        // The dial value "555-0100" is expected to arrive as "tel:5550100", with the dash dropped.
        resolvable(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:5550100")));
        tap(post().actions[0].actionIntent);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, started.getAction());
        assertEquals("tel:5550100", started.getDataString());
        assertTrue(eventOnServer("phoneNumberClicked", "phoneNumber").toString().contains("5550100"));
    }

    @Test
    public void customButtonStartsItsIntentAndIsBroadcast() throws Exception {
        // The custom button's value is used as an intent action.
        resolvable(new Intent("com.example.OPEN"));
        tap(post().actions[2].actionIntent);

        assertEquals("com.example.OPEN", shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(AndroidHost.sdkBroadcasts().contains("NOTIFICATION_ACTION"));
    }

    @Test
    public void actionWithoutHandlerIsReportedAsNotRegistered() throws Exception {
        // Nothing is made resolvable and type "nobody" has no handler, so no activity may start.
        tap(post().actions[1].actionIntent);

        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(AndroidHost.sdkBroadcasts().contains("ACTION_NOT_REGISTERED"));
    }

    @Test
    public void nothingStartsWhenNoAppCanOpenTheUrl() throws Exception {
        // No app is registered for the url, so neither an activity start nor a NOTIFICATION_ACTION
        // broadcast is expected.
        tap(post().contentIntent);

        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(!AndroidHost.sdkBroadcasts().contains("NOTIFICATION_ACTION"));
    }
}
