package sync;

import android.content.Context;
import android.os.Bundle;

import co.ralbevio.mobile.push.sdk.location.LocationManager;

/**
 * Syncs what the server keeps per user and channel once the ids change: the locations, at once
 * rather than after the sync interval (PhoneHomeManager sets MCE_CAN_SYNC_OVERRIDE first).
 */
public class SyncManager {
    public static void requestSync(Context context, Bundle extras) {
        LocationManager.verifyLocations(context, true);
    }
}
