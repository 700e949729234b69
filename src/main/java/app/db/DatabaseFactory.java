package app.db;

import android.content.Context;

/**
 * A database implementation. DbAdapter creates it by class name (database.impl in MceConfig.json,
 * dbImpl in the manifest), so an implementation needs a public no-argument constructor.
 */
public interface DatabaseFactory {

    /**
     * @return false when the implementation cannot run on this device
     */
    boolean isSupported(Context context);

    DatabaseHelper createHelper(Context context, String name, int version, DatabaseHelper.ProviderCallback callback);
}
