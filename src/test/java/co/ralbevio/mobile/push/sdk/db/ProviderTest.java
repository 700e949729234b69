/*
 * Checks that the default database is available and answers through the SDK's content provider. An
 * event row is inserted, read back and deleted through the events URI. The attributes queue is
 * then driven through its manager, and the locations table is queried through the base URI.
 */
package co.ralbevio.mobile.push.sdk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.attributes.AttributesQueue;
import app.attributes.AttributesQueueManager;
import locations.LocationsTableCreator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    @Test
    public void defaultDatabaseAnswersThroughTheProvider() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(DbAdapter.isDatabaseAvailable(context));

        // events, as EventsDatabase writes and reads them
        ContentResolver resolver = context.getContentResolver();
        Uri events = new Provider.ProviderUri(context).getUri();
        ContentValues event = new ContentValues();
        event.put("type", "application");
        event.put("name", "sessionStarted");
        event.put("timestamp", "2024-01-01T00:00:00.000+0000");
        event.put("attributes", "[]");
        assertNotNull(resolver.insert(events, event));
        // Attribution is not put in the inserted values, so its column reads as null.
        Cursor cursor = resolver.query(events, new String[]{"idcol", "name", "attribution"}, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("sessionStarted", cursor.getString(1));
        assertTrue(cursor.isNull(2));
        cursor.close();
        // A null selection deletes every row; the count of 1 shows the insert added exactly one.
        assertEquals(1, resolver.delete(events, null, null));

        // the attribute queue: a discarded head stays, a completed one leaves
        AttributesQueue queue = AttributesQueueManager.getQueue(context);
        queue.add("set", "a");
        queue.add("delete", "b");
        AttributesQueueManager manager = new AttributesQueueManager(context);
        // Discarding leaves "set a" at the head of the queue.
        manager.discardItem();
        assertEquals("a", queue.peek().getExtra());
        // Completing removes that head, so "delete b" comes to the front.
        manager.completeItem();
        assertEquals("delete", queue.peek().getTask());

        // The locations table is addressed by appending its name to the base URI. Nothing has been
        // synced, so it is empty.
        Cursor locations = resolver.query(Uri.withAppendedPath(new Provider.BaseUri(context).getUri(), LocationsTableCreator.TABLE), null, null, null, null);
        assertEquals(0, locations.getCount());
        locations.close();
    }
}
