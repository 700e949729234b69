/*
 * Creates the attribute queue table, with an autoincrement id, a required task text and an
 * optional extra text, and rebuilds it on upgrade.
 */
package app.attributes;

import android.util.Log;

import app.db.SupportDatabase;

public class AttributesTableHelper {
    public void onCreate(SupportDatabase sqliteDatabase) {
        sqliteDatabase.execSQL("create table if not exists " + "MCEAttributesQueue" + " ("
                + "idcol" + " integer primary key autoincrement , "
                + "task" + " text not null, "
                + "extra" + " text );");
    }

    public void onUpgrade(SupportDatabase sqliteDatabase, int oldVersion, int version) {
        Log.w("Log", "Upgrading database from version " + oldVersion + " to " + version + ", which will destroy all old data");
        // Any version change drops the table, so queued rows are lost rather than migrated.
        sqliteDatabase.execSQL("DROP TABLE IF EXISTS " + "MCEAttributesQueue");
        onCreate(sqliteDatabase);
    }
}
