package app.db;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Row access to the tables of a database. Selections take their values as ? arguments.
 */
public interface QueryExecutor {

    Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String orderBy);

    /**
     * A row with the same primary key (or unique column) as a stored one replaces it.
     *
     * @return the row id of the new row, -1 on error
     */
    long insert(String table, ContentValues values);

    int update(String table, ContentValues values, String selection, String[] selectionArgs);

    int delete(String table, String selection, String[] selectionArgs);
}
