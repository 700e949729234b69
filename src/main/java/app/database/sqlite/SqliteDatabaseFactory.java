/*
 * Adapts Android's SQLiteOpenHelper to the SDK's database interfaces. createHelper wraps a helper
 * whose onCreate and onUpgrade pass the raw database, wrapped in Database, to the caller's
 * ProviderCallback. The returned Helper is both the DatabaseHelper and its own QueryExecutor. Each
 * row call asks the SQLiteOpenHelper for its database at call time, so the first one opens the
 * file and runs the callback.
 */
package app.database.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

import app.db.DatabaseFactory;
import app.db.DatabaseHelper;
import app.db.QueryExecutor;
import app.db.SupportDatabase;
import app.net.Logger;

/**
 * The default database implementation, on Android's SQLite.
 */
public class SqliteDatabaseFactory implements DatabaseFactory {

    /**
     * SQLite is part of Android, so no device check is made.
     */
    @Override
    public boolean isSupported(Context context) {
        return true;
    }

    @Override
    public DatabaseHelper createHelper(Context context, String name, int version, final DatabaseHelper.ProviderCallback callback) {
        // The application context is passed, and the null cursor factory gives default cursors; a
        // version above the stored one triggers onUpgrade.
        final SQLiteOpenHelper helper = new SQLiteOpenHelper(context.getApplicationContext(), name, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                callback.onCreate(new Database(db));
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                callback.onUpgrade(new Database(db), oldVersion, newVersion);
            }
        };
        return new Helper(helper);
    }

    static class Helper implements DatabaseHelper, QueryExecutor {
        private final SQLiteOpenHelper helper;

        Helper(SQLiteOpenHelper helper) {
            this.helper = helper;
        }

        @Override
        public SupportDatabase getWritableDatabase() {
            // Each call makes a new wrapper, while SQLiteOpenHelper keeps returning its one open
            // database.
            return new Database(helper.getWritableDatabase());
        }

        @Override
        public SupportDatabase getReadableDatabase() {
            return new Database(helper.getReadableDatabase());
        }

        @Override
        public QueryExecutor getDatabaseSource() {
            return this;
        }

        @Override
        public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String orderBy) {
            // groupBy and having are passed as null, so rows are not grouped.
            return helper.getReadableDatabase().query(table, columns, selection, selectionArgs, null, null, orderBy);
        }

        @Override
        public long insert(String table, ContentValues values) {
            try {
                // CONFLICT_REPLACE gives the replace rule of QueryExecutor: a row clashing on a
                // unique key removes the stored row before the new one goes in.
                return helper.getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            } catch (SQLException e) {
                // Only SQLException is caught here; update and delete let it propagate.
                Logger.error(SqliteDatabaseFactory.class.getSimpleName(), "Insert into " + table + " failed", e);
                return -1;
            }
        }

        @Override
        public int update(String table, ContentValues values, String selection, String[] selectionArgs) {
            return helper.getWritableDatabase().update(table, values, selection, selectionArgs);
        }

        @Override
        public int delete(String table, String selection, String[] selectionArgs) {
            return helper.getWritableDatabase().delete(table, selection, selectionArgs);
        }
    }

    static class Database implements SupportDatabase {
        private final SQLiteDatabase db;

        Database(SQLiteDatabase db) {
            this.db = db;
        }

        @Override
        public void execSQL(String sql) {
            db.execSQL(sql);
        }

        @Override
        public void delete() {
            // The path is taken before closing; deleteDatabase also removes the journal and other
            // side files.
            File file = new File(db.getPath());
            db.close();
            SQLiteDatabase.deleteDatabase(file);
        }
    }
}
