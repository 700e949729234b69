/*
 * Tests registering the SDK with the stub server and the phone-home calls that follow. Every test
 * starts from AndroidHost.registerWithStubServer, which registers with app key K1. The client runs
 * its start-up work on the calling thread. The tests compare the SDK's stored state (registration
 * state, ids, timezone, frequency) with the server's state dump, and they change server records
 * through setOnServer to steer what phone home answers. Timezone work runs on another thread, so
 * those tests poll.
 */
package co.ralbevio.mobile.push.sdk.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.mce.RegistrationState;
import app.mce.SdkConfiguration;
import app.net.HttpHelper;
import client.UserInfo;
import storage.DatabaseConfig;
import stubserver.StubServer;
import testing.AndroidHost;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private final Context context = RuntimeEnvironment.getApplication();
    // runs its start-up work at once
    private final RegistrationClient client = new RegistrationClient(Runnable::run);
    private StubServer server;

    @Before
    public void registerWithServer() throws Exception {
        server = AndroidHost.registerWithStubServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Asserts exactly one channel, so any extra registration in a test fails here.
     */
    private JSONObject serverChannel() throws Exception {
        JSONArray channels = AndroidHost.serverState(server).getJSONArray("channels");
        assertEquals(1, channels.length());
        return channels.getJSONObject(0);
    }

    /**
     * Overwrites fields of a stub record through the server's /stub path; anything but 200 fails
     * the test.
     */
    private void setOnServer(String record, String id, String json) throws Exception {
        assertEquals(200, HttpHelper.post(server.getBaseUrl() + "/stub/" + record + "/" + id, json).getCode());
    }

    @Test
    public void firstStartRegistersWithTheIdsTheServerMade() throws Exception {
        // Gives the ids stored by the registration done in @Before.
        UserInfo info = client.getRegistrationDetails(context);
        JSONObject channel = serverChannel();
        assertEquals(channel.getString("channelId"), info.getChannelId());
        assertEquals(channel.getString("userId"), info.getUserId());
        // K1 is the key that registerWithStubServer used.
        assertEquals("K1", channel.getString("appKey"));
        assertEquals(RegistrationState.REGISTERED, client.getRegistrationState(context));
        assertTrue(AndroidHost.sdkBroadcasts().contains("SDK_REGISTERED"));
    }

    @Test
    public void aNewAppKeyUpdatesTheRegistration() throws Exception {
        // The new key only queues work: the state is UPDATING and the server still holds K1 until
        // runStartedServices handles the started service.
        client.start(context, new SdkConfiguration("K2"));
        assertEquals(RegistrationState.UPDATING, client.getRegistrationState(context));
        AndroidHost.runStartedServices();
        assertEquals("K2", serverChannel().getString("appKey"));
        assertEquals(RegistrationState.REGISTERED, client.getRegistrationState(context));
        assertTrue(AndroidHost.sdkBroadcasts().contains("SDK_REGISTRATION_CHANGED"));
    }

    // the registration's phone home at start stores the timezone on a thread of its own
    private void awaitStartupTimezone() throws InterruptedException {
        // Polls up to 100 times 50 ms until the stored id equals the JVM default, and gives up
        // silently, so the later steps do not race the start-up phone home.
        for (int i = 0; i < 100 && !TimeZone.getDefault().getID().equals(DatabaseConfig.getTimezoneId(context)); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void aChangedTimezoneIsSentByThePhoneHomeAtStart() throws Exception {
        awaitStartupTimezone();
        // The stored id (Paris) and the JVM zone (Tokyo) now differ, which is what phone home
        // looks for.
        DatabaseConfig.setTimezoneId(context, "Europe/Paris");
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        // frequency 0: the phone home runs once, on a thread of its own
        PhoneHomeManager.phoneHomeOnStartup(context);
        // optString returns "" while the field is missing, so the loop polls without throwing.
        for (int i = 0; i < 100 && !"Asia/Tokyo".equals(serverChannel().optString("timezoneId")); i++) {
            Thread.sleep(50);
        }
        assertEquals("Asia/Tokyo", serverChannel().getString("timezoneId"));
        // The stored id follows the new zone only after the server has taken it.
        assertEquals("Asia/Tokyo", DatabaseConfig.getTimezoneId(context));
    }

    @Test
    public void aTimezoneTheServerDidNotGetIsSentAgain() throws Exception {
        awaitStartupTimezone();
        DatabaseConfig.setTimezoneId(context, "Europe/Paris");
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        server.stop();
        // With the server down the update cannot succeed.
        assertFalse(RegistrationManager.updateTimezone(context).isSuccessful());
        // The stored id keeps the old value, so the difference stays for a later attempt.
        assertEquals("Europe/Paris", DatabaseConfig.getTimezoneId(context));
    }

    @Test
    public void phoneHomeTakesTheServersFrequency() throws Exception {
        // The server is set to answer a frequency of 24 hours for this channel.
        setOnServer("channels", client.getRegistrationDetails(context).getChannelId(), "{\"phoneHomeFrequencyHours\":24}");
        assertTrue(PhoneHomeManager.phoneHome(context));
        assertEquals(24, DatabaseConfig.getPhoneHomeFrequency(context));
        // After phone home, at least one job must be pending; runPendingJobs runs each once and
        // counts them.
        assertTrue(AndroidHost.runPendingJobs() > 0);
    }

    @Test
    public void phoneHomeStopsTheSdkOfADeletedUser() throws Exception {
        // Auto reinitialize is turned off first; the test then expects the deleted user to leave
        // the SDK stopped.
        RegistrationClient.setAutoReinitialize(context, false);
        setOnServer("users", client.getRegistrationDetails(context).getUserId(), "{\"userState\":\"deleted\"}");
        assertTrue(PhoneHomeManager.phoneHome(context));
        assertTrue(RegistrationClient.isSdkStopped(context));
    }
}
