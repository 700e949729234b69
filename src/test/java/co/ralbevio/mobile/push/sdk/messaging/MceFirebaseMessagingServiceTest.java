/*
 * Tests how the messaging service handles an incoming push, using Robolectric. Each test builds a
 * fresh service and hands it a RemoteMessage made from a Bundle. It then reads the results back
 * from the notification manager's shadow, from the NOTIFIER broadcasts, from the events database
 * and from the token store. The events database is written on a thread of its own, so awaitEvent
 * polls it instead of reading it once; the activity test reuses it.
 */
package co.ralbevio.mobile.push.sdk.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.events.EventsDatabase;
import app.notification.ActionRegistry;
import app.notification.ReportAlertAction;
import delivery.DeviceTokenStore;
import testing.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class MceFirebaseMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The Robolectric shadow of this manager records every notification posted, and the assertions
     * read them back from it.
     */
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Sets up a new service instance through its create lifecycle on each call, so no state is
     * carried in the service object between deliveries; every key of the bundle becomes message
     * data.
     */
    private void deliver(Bundle data) {
        Robolectric.setupService(MceFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    /**
     * Both values are JSON text: "alert" holds what is shown (subject, message, tap action,
     * expandable part) and "mce" holds the tracking fields and extra actions.
     */
    private static Bundle message(String alert, String mce) {
        Bundle data = new Bundle();
        data.putString("alert", alert);
        data.putString("mce", mce);
        return data;
    }

    @Test
    public void messageIsShownWithTitleTextAndButtonsAndReported() throws Exception {
        // Registered before delivery, so the "report" entry in the mce actions finds a handler
        // when the message arrives.
        ActionRegistry.register("report", new ReportAlertAction());
        // Subject and message should become title and text, the expandable value the big text, and
        // its two actions the two buttons in the order listed.
        deliver(message("{\"subject\":\"Sale\",\"message\":\"50% off\",\"notification-action\":{\"type\":\"url\",\"value\":\"https://e.x\"},"
                        + "\"expandable\":{\"type\":\"text\",\"value\":\"All shoes\",\"actions\":[{\"type\":\"dial\",\"name\":\"Call\",\"value\":\"555-0100\"},"
                        + "{\"type\":\"url\",\"name\":\"Open\",\"value\":\"https://e.x/o\"}]}}",
                "{\"attribution\":\"c1\",\"mailingId\":\"m1\",\"actions\":[{\"type\":\"report\"}]}"));

        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("Sale", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("50% off", n.extras.getString(Notification.EXTRA_TEXT));
        // The big text is stored as a CharSequence, so it is compared through toString.
        assertEquals("All shoes", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(2, n.actions.length);
        assertEquals("Call", n.actions[0].title.toString());
        assertEquals("Open", n.actions[1].title.toString());
        // The channel must exist on the manager, not only be named on the notification.
        assertTrue(manager.getNotificationChannel(n.getChannelId()) != null);
        // The tap intent names the id the notification was posted under.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // The posted id is an int, and the tap intent carries it as its decimal string.
        assertEquals(String.valueOf(manager.getActiveNotifications()[0].getId()),
                tap.getStringExtra("co.ralbevio.mobile.push.sdk.NOTIF_SOURCE_ID"));
        // sdkBroadcasts lists only the FEEDBACK_KEY of NOTIFIER broadcasts, in the order sent.
        assertTrue(AndroidHost.sdkBroadcasts().contains("MESSAGE_RECEIVED"));

        // The quotes make "provider" match as a JSON key or string in the attributes text, not as
        // part of a longer word.
        EventsDatabase.DbEvent event = awaitEvent(app, "received", "\"provider\"");
        assertEquals("c1", event.getAttribution());
        assertEquals("m1", event.getMailingId());
        // The attributes are passed as the assertion message, so a failure prints them.
        assertTrue(event.getAttributes(), event.getAttributes().contains("displayed"));
    }

    @Test
    public void dataWithoutAlertIsHandedToTheAppAndNotShown() {
        // There is no "alert" key, so the message cannot be shown.
        Bundle data = new Bundle();
        data.putString("promo", "x");
        deliver(data);

        assertEquals(0, shadowOf(manager).size());
        // The SDK's answer is expected to be the latest broadcast; it names the case and forwards
        // the original data under BUNDLE_EXTRAS.
        Intent broadcast = lastBroadcast();
        assertEquals("ILLEGAL_MESSAGE_RECEIVED", broadcast.getStringExtra("FEEDBACK_KEY"));
        assertEquals("x", broadcast.getBundleExtra("co.ralbevio.mobile.push.sdk.BUNDLE_EXTRAS").getString("promo"));
    }

    @Test
    public void malformedAlertShowsNothing() {
        // The alert is cut-off JSON; the test also fails if the parse error escapes
        // onMessageReceived.
        deliver(message("{\"subject\":", "{}"));

        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void newTokenIsStored() {
        Robolectric.setupService(MceFirebaseMessagingService.class).onNewToken("tok-1");

        assertEquals("tok-1", DeviceTokenStore.getToken(app));
    }

    /**
     * The shadow keeps broadcasts in the order sent; an empty list makes get throw
     * IndexOutOfBoundsException.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /**
     * The first event of that name whose attributes hold the text, recorded for sending (on a
     * thread of its own).
     */
    public static EventsDatabase.DbEvent awaitEvent(Context context, String name, String text) throws Exception {
        // There are 100 rounds of 50 ms, so it waits about 5 seconds before failing.
        for (int i = 0; i < 100; i++) {
            // Opens the database again each round and reads every stored event.
            for (Object o : new EventsDatabase(context).getAll()) {
                EventsDatabase.DbEvent event = (EventsDatabase.DbEvent) o;
                // The name must match exactly; the text only has to appear somewhere in the
                // attributes string.
                if (name.equals(event.getName()) && event.getAttributes().contains(text)) {
                    return event;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no event " + name);
    }
}
