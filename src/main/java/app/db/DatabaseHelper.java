package app.db;

/**
 * A database made by a {@link DatabaseFactory}. It is opened on first use, when its
 * {@link ProviderCallback} creates or upgrades the tables.
 */
public interface DatabaseHelper {

    SupportDatabase getWritableDatabase();

    SupportDatabase getReadableDatabase();

    QueryExecutor getDatabaseSource();

    interface ProviderCallback {

        void onCreate(SupportDatabase database);

        void onUpgrade(SupportDatabase database, int oldVersion, int newVersion);
    }
}
