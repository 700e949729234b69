package scanning;

import android.content.Context;

import app.net.Logger;

/**
 * Whether a Bluetooth scan was started, and when.
 */
public class ScanStateHolder {
    public static final Companion Companion = new Companion();

    private static volatile boolean scanning;
    private static volatile long updateTime;

    public static class Companion {
        /**
         * @param time when the state changed; null for now
         */
        public void update(Context context, boolean scanning, Long time) {
            ScanStateHolder.scanning = scanning;
            ScanStateHolder.updateTime = time != null ? time : System.currentTimeMillis();
            Logger.v("@Location.@Bluetooth.@Scanner", "Scan state: " + scanning + " at " + updateTime, "Bcn");
        }
    }
}
