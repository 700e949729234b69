/*
 * Exercises attribute calls against a stub server the SDK is registered with. It covers direct set
 * and delete on user attributes, skipping attributes the server already has, and the queue
 * consumer. The consumer sends channel attributes through a started service and keeps an operation
 * queued while the server is down. After each call the test reads the stub server's stored state
 * back to see what arrived.
 */
package co.ralbevio.mobile.push.sdk.attributes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.attribute.AttributeBase;
import app.attribute.NumberAttribute;
import app.attribute.StringAttribute;
import app.attributes.AttributesQueueManager;
import app.mce.OperationResult;
import app.mce.ResultListener;
import storage.DatabaseConfig;
import stubserver.StubServer;
import testing.AndroidHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AttributesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AttributesClient client = new AttributesClient();
    private StubServer server;

    @Before
    public void registerWithServer() throws Exception {
        // Registers the SDK with a fresh stub server, so the server state holds the users and
        // channels records read below.
        server = AndroidHost.registerWithStubServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Returns the attributes object of the first entry in the named record array; it is keyed by
     * attribute name, with the value under "value".
     */
    private JSONObject serverAttributes(String record) throws Exception {
        return AndroidHost.serverState(server)
                .getJSONArray(record).getJSONObject(0).getJSONObject("attributes");
    }

    @Test
    public void userAttributesAreSetUpdatedAndDeletedOnTheServer() throws Exception {
        assertTrue(client.setAttributes(context, Arrays.asList(new StringAttribute("color", "red"), new NumberAttribute("size", 42)), false, false, false).isSuccessful());
        assertEquals("red", serverAttributes("users").getJSONObject("color").getString("value"));
        assertEquals(42, serverAttributes("users").getJSONObject("size").getInt("value"));
        // A second call with only color replaces its value on the server.
        assertTrue(client.setAttributes(context, Arrays.asList(new StringAttribute("color", "blue")), false, true, false).isSuccessful());
        assertEquals("blue", serverAttributes("users").getJSONObject("color").getString("value"));
        // Deleting by name removes only color, and size stays.
        assertTrue(client.deleteAttributes(context, Arrays.asList("color"), false, false).isSuccessful());
        assertFalse(serverAttributes("users").has("color"));
        assertTrue(serverAttributes("users").has("size"));
    }

    @Test
    public void anAttributeTheServerHasIsNotSentAgain() throws Exception {
        List<AttributeBase> attributes = Arrays.asList(new StringAttribute("color", "red"), new NumberAttribute("size", 42));
        client.setAttributes(context, attributes, true, false, false);
        // With the server stopped, a second identical call can only succeed without sending a
        // request, which the null response shows.
        server.stop();
        OperationResult again = client.setAttributes(context, attributes, true, false, false);
        assertTrue(again.isSuccessful());
        assertNull(again.getResponse());
    }

    @Test
    public void queuedChannelAttributesReachTheServerThroughTheConsumer() throws Exception {
        final List<String> answers = new ArrayList<String>();
        AttributesQueueConsumer.consume(context, Arrays.asList(new StringAttribute("shade", "dark")), true, false, new ResultListener() {
            public void onSuccess(Object request, OperationResult result) {
                answers.add("success");
            }

            public void onFailure(Object request, OperationResult result) {
                answers.add("failure");
            }
        });
        // The consume call only starts a service; running that one service performs the upload and
        // calls the listener.
        assertEquals(1, AndroidHost.runStartedServices());
        assertEquals("dark", serverAttributes("channels").getJSONObject("shade").getString("value"));
        assertEquals(Arrays.asList("success"), answers);
        // Passing names instead of attributes queues a delete of those attributes.
        AttributesQueueConsumer.consume(context, Arrays.asList("shade"), true, false, null);
        AndroidHost.runStartedServices();
        assertFalse(serverAttributes("channels").has("shade"));
        // Both operations were sent, so the queue is empty.
        assertNull(AttributesQueueManager.getQueue(context).peek());
    }

    @Test
    public void aQueuedOperationStaysWhileTheServerCannotBeReached() throws Exception {
        server.stop();
        AttributesQueueConsumer.consume(context, Arrays.asList(new StringAttribute("shade", "dark")), true, true, null);
        AndroidHost.runStartedServices();
        // The failed send leaves the operation at the head of the queue.
        assertNotNull(AttributesQueueManager.getQueue(context).peek());
        // the alarm tries it again
        assertTrue(DatabaseConfig.getListeners(context).contains(AttributesQueueConsumer.class.getName()));
    }
}
