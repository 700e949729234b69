/*
 * Tests that EventBroadcastUtil.dispatch turns the SDK's NOTIFIER broadcasts into EventHandler
 * calls. A dynamic proxy records the arguments of each handler method by name, and a receiver
 * registered for the broadcast action hands every Intent to dispatch. The first test registers
 * against a stub server, resumes a session, sets and deletes an attribute and sends an event. It
 * idles the main looper so the broadcasts are delivered before it checks the recorded arguments.
 * The second checks that a foreign action and an unknown feedback value reach no method but
 * onOtherIntent.
 */
package app.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import app.attribute.AttributeBase;
import app.attribute.AttributeOps;
import app.attribute.StringAttribute;
import app.attributes.StoredAttributes;
import app.events.EventsManager;
import app.jobs.JobRegistry;
import app.mce.EventDispatcher;
import app.mce.RegistrationState;
import app.mce.SdkConfiguration;
import app.mce.BaseUrlStore;
import co.ralbevio.mobile.push.sdk.attributes.AttributesClient;
import co.ralbevio.mobile.push.sdk.db.DbAdapter;
import co.ralbevio.mobile.push.sdk.registration.RegistrationClient;
import event.ApplicationEvent;
import event.Event;
import stubserver.StubServer;
import testing.AndroidHost;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventBroadcastUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();
    // the arguments of each EventHandler call by method name; the last call of a name wins
    private final Map<String, Object[]> calls = new LinkedHashMap<String, Object[]>();
    /**
     * A call of any EventHandler method lands in calls under that method's name.
     */
    private final EventHandler handler = (EventHandler) Proxy.newProxyInstance(EventHandler.class.getClassLoader(),
            new Class<?>[]{EventHandler.class}, (proxy, method, args) -> calls.put(method.getName(), args));
    // the app's receiver of the SDK's broadcasts
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            EventBroadcastUtil.dispatch(context, intent, handler);
        }
    };

    @Test
    public void theAppHearsRegistrationSessionsAttributesAndSentEvents() throws Exception {
        // Not exported, so only broadcasts sent from inside the app reach dispatch.
        context.registerReceiver(receiver, new IntentFilter("co.ralbevio.mobile.push.sdk.NOTIFIER"), Context.RECEIVER_NOT_EXPORTED);
        // the databases and jobs of an earlier test are not this one's
        for (Class<?> cache : new Class<?>[]{DbAdapter.class, StoredAttributes.class}) {
            // Clearing these static database fields makes DbAdapter and StoredAttributes open
            // their databases again instead of reusing ones cached by an earlier test.
            Field database = cache.getDeclaredField("database");
            database.setAccessible(true);
            database.set(null, null);
        }
        JobRegistry.getInstance(context).clearRegistry(context);
        StubServer server = StubServer.start(0, null);
        try {
            BaseUrlStore.getInstance().updateBaseUrl(server.getBaseUrl());
            RegistrationClient.setRegistrationState(context, RegistrationState.UNREGISTERED);
            // Runnable::run runs the client's work on the test thread. runStartedServices then
            // runs the services that registration started.
            new RegistrationClient(Runnable::run).start(context, new SdkConfiguration("K1"));
            AndroidHost.runStartedServices();
            long before = System.currentTimeMillis();
            EventDispatcher.resumeSession(context);
            new AttributesClient().setAttributes(context, Arrays.asList(new StringAttribute("color", "red")), false, false, true);
            // Broadcasts are delivered through the main looper, so it is idled before the recorded
            // calls are read.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(calls.containsKey("sdkRegistered"));
            // Index 1 of the sessionStart arguments is the start date. It must be no earlier than
            // the time taken just before resumeSession.
            assertTrue(((Date) calls.get("sessionStart")[1]).getTime() >= before);
            AttributeOps update = (AttributeOps) calls.get("onAttributesOperation")[1];
            assertEquals(AttributeOps.Operation.updateAttributes, update.getOperationType());
            assertEquals("red", ((AttributeBase) update.getAttributes().get(0)).getValue());

            new AttributesClient().deleteAttributes(context, Arrays.asList("color"), false, true);
            EventsManager.addEvent(context, new ApplicationEvent("opened", new Date(), null), true);
            shadowOf(Looper.getMainLooper()).idle();
            // Each call replaces the earlier entry of the same name, so the onAttributesOperation
            // entry now holds the delete operation.
            AttributeOps delete = (AttributeOps) calls.get("onAttributesOperation")[1];
            assertEquals(Arrays.asList("color"), delete.getKeys());
            List<?> sent = (List<?>) calls.get("onSendEvents")[1];
            // Only the last sent event is checked, since the list can hold earlier events too.
            assertEquals("opened", ((Event) sent.get(sent.size() - 1)).getName());
        } finally {
            server.stop();
        }
    }

    @Test
    public void otherIntentsAndUnknownNotificationsReachNoSdkCallback() {
        EventBroadcastUtil.dispatch(context, new Intent("other.ACTION"), handler);
        Intent unknown = new Intent("co.ralbevio.mobile.push.sdk.NOTIFIER").putExtra("FEEDBACK_KEY", "NO_SUCH_ACTION");
        EventBroadcastUtil.dispatch(context, unknown, handler);
        // The only key is onOtherIntent, so across both dispatches no other handler method was
        // called.
        assertEquals(Arrays.asList("onOtherIntent"), Arrays.asList(calls.keySet().toArray()));
    }
}
