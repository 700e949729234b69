/*
 * Tests the stub server over plain HTTP through HttpHelper. Before each test it starts on port 0
 * with a locations file and registers one install under app key key1, keeping the userId and
 * channelId it answers. The tests then call the registration, timezone, events, attributes,
 * phone-home and location-sync paths. They check the results through phone-home answers and the
 * /stub/state dump.
 */
package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import app.net.HttpHelper;
import app.net.HttpHelper.HttpResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StubServerTest {
    private StubServer server;
    private String base;
    private String user;
    private String channel;

    @Before
    public void registerOne() throws Exception {
        // getBaseUrl gives the address the server actually listens on, so the tests never build
        // the port themselves.
        server = StubServer.start(0, "stubs/server/locations.json");
        base = server.getBaseUrl();
        // The "os" attribute registered here is deleted later in the attributes test.
        HttpResult reg = HttpHelper.post(base + "/3.0/registration/gcm/key1",
                "{\"installId\":\"i1\",\"timezoneId\":\"UTC\",\"isPushEnabled\":false,"
                        + "\"attributes\":[{\"key\":\"os\",\"type\":\"string\",\"value\":\"15\"}]}");
        assertEquals(200, reg.getCode());
        user = new JSONObject(reg.getBody()).getString("userId");
        channel = new JSONObject(reg.getBody()).getString("channelId");
    }

    @After
    public void stop() {
        server.stop();
    }

    private JSONObject phoneHome(String channelId) throws Exception {
        // Phone home must answer 200 even for an unknown channel; the "nochannel" call relies on
        // that.
        HttpResult r = HttpHelper.get(base + "/3.0/apps/key1/users/" + user + "/channels/" + channelId + "/admin");
        assertEquals(200, r.getCode());
        return new JSONObject(r.getBody());
    }

    @Test
    public void registrationCallsChangeWhatPhoneHomeAnswers() throws Exception {
        String ch = "/3.0/apps/key1/users/" + user + "/channels/" + channel;
        // The PUT with key2 answers 204 and updates the existing channel rather than adding one:
        // its token becomes "tok" and its appKey key2.
        assertEquals(204, HttpHelper.request(base + "/3.0/registration/gcm/key2", "PUT", "{\"userId\":\"" + user
                + "\",\"channelId\":\"" + channel + "\",\"registrationId\":\"tok\",\"isPushEnabled\":true}").getCode());
        assertEquals(202, HttpHelper.request(base + ch + "/timezoneId", "PUT", "{\"timezoneId\":\"Europe/Berlin\"}").getCode());
        JSONObject home = phoneHome(channel);
        assertEquals(user, home.getString("userId"));
        assertEquals("tok", home.getString("deviceToken"));
        assertEquals("registered", home.getString("registrationState"));
        // No frequency has been set, so phone home answers 0.
        assertEquals(0, home.getLong("phoneHomeFrequencyHours"));

        // Edits the stub record directly to mark the user deleted.
        assertEquals(200, HttpHelper.post(base + "/stub/users/" + user, "{\"userState\":\"deleted\"}").getCode());
        assertEquals("deleted", phoneHome(channel).getString("userState"));
        // An unknown channel still gets 200, with channelState "unknown".
        assertEquals("unknown", phoneHome("nochannel").getString("channelState"));
        // A deleted user is not reused for the same install.
        String again = HttpHelper.post(base + "/3.0/registration/gcm/key1", "{\"installId\":\"i1\"}").getBody();
        JSONObject state = new JSONObject(HttpHelper.get(base + "/stub/state").getBody());
        // Two users: the deleted one and a new one for the same installId.
        assertEquals(2, state.getJSONArray("users").length());
        // Channel 0 is still the first registration and keeps the key2 and Berlin updates.
        assertEquals("key2", state.getJSONArray("channels").getJSONObject(0).getString("appKey"));
        assertEquals("Europe/Berlin", state.getJSONArray("channels").getJSONObject(0).getString("timezoneId"));
        assertNotEquals(user, new JSONObject(again).getString("userId"));
    }

    @Test
    public void eventsAndAttributesAreHeldPerChannel() throws Exception {
        String ch = "/3.0/apps/key1/users/" + user + "/channels/" + channel;
        assertEquals(202, HttpHelper.post(base + "/3.0/apps/key1/events/users/" + user + "/channels/" + channel,
                "{\"events\":[{\"type\":\"application\",\"name\":\"sessionStarted\"}]}").getCode());
        // Channel "x" does not exist, so the events post answers 404.
        assertEquals(404, HttpHelper.post(base + "/3.0/apps/key1/events/users/" + user + "/channels/x",
                "{\"events\":[]}").getCode());
        assertEquals(202, HttpHelper.request(base + ch + "/attributes", "PUT",
                "{\"attributes\":[{\"key\":\"color\",\"type\":\"string\",\"value\":\"red\"}]}").getCode());
        // Deleting "os" leaves only "color", so the names print as ["color"].
        assertEquals(202, HttpHelper.delete(base + ch + "/attributes", "{\"keys\":[\"os\"]}").getCode());
        // Held on the user, apart from the channel attributes.
        assertEquals(202, HttpHelper.post(base + "/3.0/apps/key1/users/" + user + "/attributes",
                "{\"attributes\":[{\"key\":\"tier\",\"type\":\"number\",\"value\":2}]}").getCode());

        JSONObject state = new JSONObject(HttpHelper.get(base + "/stub/state").getBody());
        JSONObject held = state.getJSONArray("channels").getJSONObject(0);
        assertEquals("sessionStarted", held.getJSONArray("events").getJSONObject(0).getString("name"));
        assertEquals("[\"color\"]", held.getJSONObject("attributes").names().toString());
        assertEquals(2, state.getJSONArray("users").getJSONObject(0).getJSONObject("attributes").getJSONObject("tier").getInt("value"));
    }

    @Test
    public void locationSyncAnswersTheLocationsWithinTheRadius() throws Exception {
        String url = base + "/dla/1.0/apps/key1/users/" + user + "/channels/" + channel + "/locations";
        // lastSynced is the string "null", not JSON null.
        HttpResult near = HttpHelper.post(url + "?uuid=00000000-0000-0000-0000-000000000000",
                "{\"latitude\":52.52,\"longitude\":13.405,\"radius\":10000,\"lastSynced\":\"null\"}");
        assertEquals(200, near.getCode());
        JSONObject json = new JSONObject(near.getBody());
        JSONArray locations = json.getJSONArray("locations");
        // Radius 10000 around this point gives two locations, in the order checked.
        assertEquals(2, locations.length());
        assertEquals("alexanderplatz", locations.getJSONObject(0).getString("locationId"));
        assertEquals("tiergarten", locations.getJSONObject(1).getString("locationId"));
        // The answered lastSynced must parse as a date.
        assertNotNull(app.net.DateUtils.parseDate(json.getString("lastSynced")));
        // Without the uuid parameter and with radius 100000, four locations come back.
        JSONObject wide = new JSONObject(HttpHelper.post(url,
                "{\"latitude\":52.52,\"longitude\":13.405,\"radius\":100000}").getBody());
        assertEquals(4, wide.getJSONArray("locations").length());
    }
}
