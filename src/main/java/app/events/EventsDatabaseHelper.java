/*
 * Creates the events table that EventsDatabase reads and writes, and rebuilds it on any version
 * change.
 */
package app.events;

import android.util.Log;

import app.db.SupportDatabase;

public class EventsDatabaseHelper {

    public void onCreate(SupportDatabase db) {

        // idcol autoincrements, so SQLite never reuses an id and deleteAll's upper bound cannot
        // match newer rows.
        db.execSQL("create table if not exists events ("
                + "idcol integer primary key autoincrement, "
                + "type text not null, "
                + "name text not null, "
                + "timestamp text not null, "
                + "attributes text not null, "
                + "attribution text, "
                + "mailingId text, "
                + "requestId text "
                + ");");
    }

    public void onUpgrade(SupportDatabase db, int oldVersion, int newVersion) {
        Log.w("Log", "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        // Dropping the table discards any unsent events, whatever the versions are.
        db.execSQL("DROP TABLE IF EXISTS events");
        onCreate(db);
    }

}
