package queue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * A first-in first-out queue in a table of the SDK database (columns idcol, task, extra), read and
 * written through the SDK's content provider.
 */
public class DatabaseQueue {

    private final Context context;
    private final Uri uri;

    /**
     * @param providerUri the provider's base uri
     * @param table the queue table
     */
    public DatabaseQueue(Context context, Uri providerUri, String table) {
        this.context = context.getApplicationContext();
        this.uri = Uri.withAppendedPath(providerUri, table);
    }

    public void add(String task, String extra) {
        ContentValues values = new ContentValues();
        values.put("task", task);
        values.put("extra", extra);
        context.getContentResolver().insert(uri, values);
    }

    /**
     * @return the oldest item, null when the queue is empty
     */
    public Item peek() {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{"idcol", "task", "extra"}, null, null, "idcol");
        try {
            return cursor.moveToFirst() ? new Item(cursor.getLong(0), cursor.getString(1), cursor.getString(2)) : null;
        } finally {
            cursor.close();
        }
    }

    public void remove(Item item) {
        context.getContentResolver().delete(uri, "idcol = ?", new String[]{String.valueOf(item.getId())});
    }

    public static class Item {
        private final long id;
        private final String task;
        private final String extra;

        Item(long id, String task, String extra) {
            this.id = id;
            this.task = task;
            this.extra = extra;
        }

        public long getId() {
            return id;
        }

        public String getTask() {
            return task;
        }

        public String getExtra() {
            return extra;
        }
    }
}
