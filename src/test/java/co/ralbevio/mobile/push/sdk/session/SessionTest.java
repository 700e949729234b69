/*
 * Tests session tracking with a 500 ms timeout. Sessions are resumed and paused through
 * EventDispatcher, and the checks read both the NOTIFIER broadcasts and the event names stored in
 * the database, in order.
 */
package co.ralbevio.mobile.push.sdk.session;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.events.EventsDatabase;
import app.mce.EventDispatcher;
import storage.DatabaseConfig;
import testing.AndroidHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Gives the names in the order getAll returns the rows.
     */
    private List<String> recordedEvents() throws Exception {
        List<String> names = new ArrayList<String>();
        for (Object event : new EventsDatabase(context).getAll()) {
            names.add(((EventsDatabase.DbEvent) event).getName());
        }
        return names;
    }

    @Test
    public void aSessionEndsAfterItsTimeoutInTheBackground() throws Exception {
        DatabaseConfig.setSessionTimeoutMillis(context, 500);
        EventDispatcher.resumeSession(context);
        EventDispatcher.pauseSession(context);
        // back within the timeout: the same session goes on
        EventDispatcher.resumeSession(context);
        EventDispatcher.pauseSession(context);
        // 600 ms is 100 ms past the timeout, so the next resume ends the old session and starts a
        // new one.
        Thread.sleep(600);
        EventDispatcher.resumeSession(context);
        assertEquals(Arrays.asList("SESSION_START", "SESSION_END", "SESSION_START"), AndroidHost.sdkBroadcasts());
        assertEquals(Arrays.asList("sessionStarted", "sessionEnded", "sessionStarted"), recordedEvents());
    }

    @Test
    public void theSessionCheckEndsATimedOutSession() throws Exception {
        DatabaseConfig.setSessionTimeoutMillis(context, 500);
        EventDispatcher.resumeSession(context);
        EventDispatcher.pauseSession(context);
        // Runs inside the timeout, so nothing ends yet.
        SessionTrackingIntentService.runSessionCheck(context);
        Thread.sleep(600);
        // Past the timeout, this ends the session; no resume follows, so no new start.
        SessionTrackingIntentService.runSessionCheck(context);
        assertEquals(Arrays.asList("SESSION_START", "SESSION_END"), AndroidHost.sdkBroadcasts());
    }
}
