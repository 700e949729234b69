package co.ralbevio.mobile.push.sdk.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.db.QueryExecutor;

/**
 * The SDK's content provider over its database (DbAdapter.getDatabase). The uri
 * content://&lt;package&gt;.mce.provider/&lt;table&gt; addresses one table of it. The database opens
 * on the first call, since onCreate runs before the application has stored its settings.
 */
public class Provider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    private QueryExecutor tables() {
        return DbAdapter.getDatabase(getContext()).getDatabaseSource();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return tables().query(uri.getLastPathSegment(), projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * @return the table uri with the new row id appended, null if the row was not stored
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = tables().insert(uri.getLastPathSegment(), values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return tables().delete(uri.getLastPathSegment(), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return tables().update(uri.getLastPathSegment(), values, selection, selectionArgs);
    }

    /**
     * The uri of the events table.
     */
    public static class ProviderUri {
        private final Uri uri;

        public ProviderUri(Context context) {
            uri = Uri.withAppendedPath(new BaseUri(context).getUri(), "events");
        }

        public Uri getUri() {
            return uri;
        }
    }

    /**
     * The provider's base uri; a table's uri appends the table name to it.
     */
    public static class BaseUri {
        private final Uri uri;

        public BaseUri(Context context) {
            uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(context.getPackageName() + ".mce.provider").build();
        }

        public Uri getUri() {
            return uri;
        }
    }
}
