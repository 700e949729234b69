/*
 * Drives the SDK's start-up end to end against a stub server under Robolectric. Each test resets
 * the static configuration and init flag, then starts the SDK through a HostApp, either from
 * manifest meta-data or from a JSON config. It then polls until the registration state reads
 * REGISTERED before checking what start-up stored. The last test marks the registered channel
 * unknown on the stub server and expects a phone-home call to end in a registration with a
 * different channel.
 */
package app.mce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import app.net.HttpHelper;
import co.ralbevio.mobile.push.sdk.registration.PhoneHomeManager;
import processor.MessageProcessorRegistry;
import push.NotificationTypes;
import storage.DatabaseConfig;
import storage.PreferenceStore;
import stubserver.StubServer;
import testing.AndroidHost;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MceApplicationTest {

    // The host app: an Application that extends MceApplication, made by the test so that its
    // manifest meta-data can be set first. Activity callbacks go to the running application.
    public static class HostApp extends MceApplication {
        /**
         * Attaching the Robolectric application as base context lets the SDK reach its package
         * manager and meta-data through this instance.
         */
        HostApp(Context base) {
            attachBaseContext(base);
        }

        /**
         * Forwarding to the base application makes the callbacks fire for activities Robolectric
         * builds, which run against that application rather than this one.
         */
        @Override
        public void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
            ((Application) getBaseContext()).registerActivityLifecycleCallbacks(callback);
        }
    }

    private final Application base = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void freshSdk() throws Exception {
        server = StubServer.start(0, null);
        // sdkConfig and the init flag are static, so without clearing them a test would start with
        // the configuration left by the test before it.
        Field config = MceApplication.class.getDeclaredField("sdkConfig");
        config.setAccessible(true);
        config.set(null, null);
        MceApplication.clearInitFlag();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // lets the posted start-up run, and the services it starts, until the SDK registered
    private void awaitRegistration() throws Exception {
        // The loop runs at most 200 rounds, each idling the main looper, running started services
        // and sleeping 50 ms, which is about ten seconds; the assert after the loop fails the test
        // if registration never completes.
        for (int i = 0; i < 200 && !RegistrationState.REGISTERED.equals(EventDispatcher.getInstance().getRegistrationState(base)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AndroidHost.runStartedServices();
            Thread.sleep(50);
        }
        assertEquals(RegistrationState.REGISTERED, EventDispatcher.getInstance().getRegistrationState(base));
    }

    @Test
    public void startsFromManifestMetaData() throws Exception {
        Bundle metaData = new Bundle();
        metaData.putString("mceAppKey", "MK");
        metaData.putString("mceServer", server.getBaseUrl());
        metaData.putString("loglevel", "DEBUG");
        metaData.putInt("mceSessionDuration", 5);
        metaData.putInt("maxWakeLocksPerHour", 40);
        // The meta-data must be in place before onCreate, which reads it.
        shadowOf(base.getPackageManager()).getInternalMutablePackageInfo(base.getPackageName()).applicationInfo.metaData = metaData;
        new HostApp(base).onCreate();
        awaitRegistration();
        assertEquals("MK", EventDispatcher.getInstance().getAppKey(base));
        // mceSessionDuration is given in minutes and stored in milliseconds, so 5 becomes 300000.
        assertEquals(5 * 60 * 1000L, DatabaseConfig.getSessionTimeout(base));
        assertEquals(40, PreferenceStore.getLong(base, "MCE_SDK_MAX_WAKELOCK_COUNT_PER_HOUR", 0));
        // a plugin's notification type no longer stops the processors of its file
        assertNotNull(NotificationTypes.getNotificationType("java.lang.Object"));
        assertNotNull(MessageProcessorRegistry.getProcessor("pluginCertified"));
    }

    @Test
    public void startsFromAJsonConfigAndFollowsTheActivities() throws Exception {
        // appKey is an object keyed by "prod", and the key under it becomes the app key, as the
        // assert below checks.
        SdkConfiguration config = MceApplication.parseJsonConfig(
                "{\"appKey\":{\"prod\":\"JK\"},\"baseUrl\":\"" + server.getBaseUrl() + "\",\"sessionTimeout\":5}");
        MceApplication.init(new HostApp(base), config, null);
        awaitRegistration();
        assertEquals("JK", EventDispatcher.getInstance().getAppKey(base));

        // setup carries the activity through to resumed, and the registered callbacks report that
        // as the foreground activity.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(Activity.class, MceApplication.getCurrentForegroundActivity());
        // Pausing clears the foreground activity and records a background time; the session-start
        // broadcast was already sent when the activity came in.
        activity.pause();
        assertNull(MceApplication.getCurrentForegroundActivity());
        assertTrue(AndroidHost.sdkBroadcasts().contains("SESSION_START"));
        assertTrue(DatabaseConfig.getBackgroundTime(base) != null);
    }

    @Test
    public void phoneHomeRestartsTheSdkForAChannelTheServerDoesNotKnow() throws Exception {
        MceApplication.init(new HostApp(base), MceApplication.parseJsonConfig(
                "{\"appKey\":{\"prod\":\"JK\"},\"baseUrl\":\"" + server.getBaseUrl() + "\"}"), null);
        awaitRegistration();
        String channel = EventDispatcher.getInstance().getUserInfo(base).getChannelId();
        // Tells the stub server to report this channel as unknown, so the next phone home meets a
        // channel the server does not know.
        HttpHelper.post(server.getBaseUrl() + "/stub/channels/" + channel, "{\"channelState\":\"unknown\"}");
        assertTrue(PhoneHomeManager.phoneHome(base));
        // The phone home restarted registration, so the test waits again; the new registration
        // must carry a different channel id.
        awaitRegistration();
        assertNotEquals(channel, EventDispatcher.getInstance().getUserInfo(base).getChannelId());
    }
}
