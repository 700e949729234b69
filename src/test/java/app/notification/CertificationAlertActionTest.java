/*
 * Checks that certified push messages, run through the batch processor and the registered
 * "certify" action, are shown once per id. This holds even after the in-memory cache is cleared,
 * as a process restart would. An expired message is not shown at all, and both outcomes are
 * confirmed by the event the SDK records.
 */
package app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import java.lang.reflect.Field;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import co.ralbevio.mobile.push.sdk.messaging.MceFirebaseMessagingServiceTest;
import processor.MessageProcessor;

@RunWith(RobolectricTestRunner.class)
public class CertificationAlertActionTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        // Each test registers the action anew and clears the cache, so earlier tests leave no
        // shown ids in memory.
        ActionRegistry.register("certify", new CertificationAlertAction());
        forgetCache();
    }

    /** What a process restart does to the in-memory list of shown certified alerts. */
    private static void forgetCache() throws Exception {
        Field cache = CertificationAlertAction.class.getDeclaredField("certifiedCache");
        cache.setAccessible(true);
        // Setting the static field to null drops the list, so whatever is still known afterwards
        // must come from storage.
        cache.set(null, null);
    }

    private MessageProcessor.Result sync(String id, String expires) throws Exception {
        // The mce value is a JSON string, not an object, and carries one certify action with the
        // id and its expiry.
        JSONObject message = new JSONObject().put("subject", "A").put("message", "B")
                .put("mce", "{\"actions\":[{\"type\":\"certify\",\"certifiedPushMessageId\":\"" + id + "\",\"expirationDate\":\"" + expires + "\"}]}");
        return new CertificationMessageProcessor().processBatch(app, Collections.singletonList(message));
    }

    @Test
    public void certifiedMessageIsShownOnceAlsoAfterRestart() throws Exception {
        assertTrue(sync("id1", "2099-01-01T00:00:00.000Z").isUploaded());
        sync("id1", "2099-01-01T00:00:00.000Z");
        // With the cache gone, the third sync must still be recognised as a repeat, so the shown
        // id has to persist outside memory.
        forgetCache();
        sync("id1", "2099-01-01T00:00:00.000Z");

        assertEquals(1, shadowOf(manager).size());
        MceFirebaseMessagingServiceTest.awaitEvent(app, "received", "\"id1\"");
    }

    @Test
    public void expiredCertifiedMessageIsNotShown() throws Exception {
        // The expiry has already passed, so the alert is dropped and an "expired" event is
        // recorded instead.
        sync("id2", "2001-01-01T00:00:00.000Z");

        assertEquals(0, shadowOf(manager).size());
        MceFirebaseMessagingServiceTest.awaitEvent(app, "received", "\"expired\"");
    }
}
