/*
 * Feeds alerts straight into AlertProcessor and inspects what the shadow notification manager
 * posted. Grouped alerts share one summary, and a custom layout stored in preferences produces a
 * big view. With system notifications turned off, nothing is posted, while the disabled state is
 * stored and reported as an event.
 */
package app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.api.PushAttribution;
import app.mce.RegistrationState;
import co.ralbevio.mobile.push.sdk.messaging.MceFirebaseMessagingServiceTest;
import co.ralbevio.mobile.push.sdk.registration.RegistrationClient;
import storage.DatabaseConfig;
import storage.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class NotificationUtilityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private void process(String alert, String mce) throws Exception {
        // Both arguments are JSON text, and every alert here is attributed to the provider origin.
        AlertProcessor.processAlert(app, new JSONObject(alert), new JSONObject(mce), PushAttribution.AlertOrigin.provider);
    }

    @Test
    public void groupedAlertsGetOneSummaryOnTheirChannel() throws Exception {
        process("{\"subject\":\"A\"}", "{\"group\":\"g\"}");
        process("{\"subject\":\"B\"}", "{\"group\":\"g\"}");

        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Two alerts in group g plus one summary make three notifications.
        assertEquals(3, posted.size());
        int summaries = 0;
        for (Notification n : posted) {
            assertEquals("g", n.getGroup());
            assertEquals(NotificationUtility.DEFAULT_CHANNEL_ID, n.getChannelId());
            // Counts the posted notifications that carry the group-summary flag; exactly one must.
            summaries += (n.flags & Notification.FLAG_GROUP_SUMMARY) != 0 ? 1 : 0;
        }
        assertEquals(1, summaries);
    }

    @Test
    public void customLayoutNotificationGetsChannelAndBigView() throws Exception {
        // A layout definition saved under customNotifLayout.promo, using framework layout and view
        // ids; the expandable below names it by its value "promo".
        PreferenceStore.putString(app, "customNotifLayout.promo", new JSONObject().put("layout", android.R.layout.simple_list_item_2)
                .put("text", android.R.id.text1).put("image", 0)
                .put("actions", new org.json.JSONArray().put(new JSONObject().put("view", android.R.id.text2).put("supportText", true))).toString());
        process("{\"expandable\":{\"type\":\"custom\",\"value\":\"promo\",\"text\":\"T\",\"actions\":[{\"type\":\"url\",\"name\":\"Open\",\"value\":\"https://e.x\"}]}}", "{}");

        Notification n = shadowOf(manager).getAllNotifications().get(0);
        // The custom layout shows up as the notification's big content view.
        assertNotNull(n.bigContentView);
        assertEquals(NotificationUtility.DEFAULT_CHANNEL_ID, n.getChannelId());
    }

    @Test
    public void notificationsTurnedOffInTheSystemAreStoredAndNothingIsShown() throws Exception {
        // With the SDK registered and system notifications off, the alert is dropped and the state
        // recorded, as the checks below show.
        RegistrationClient.setRegistrationState(app, RegistrationState.REGISTERED);
        shadowOf(manager).setNotificationsEnabled(false);

        process("{\"subject\":\"A\"}", "{}");

        assertEquals(0, shadowOf(manager).size());
        assertFalse(DatabaseConfig.isNotificationsEnabled(app));
        MceFirebaseMessagingServiceTest.awaitEvent(app, "uiPushDisabled", "");
    }
}
