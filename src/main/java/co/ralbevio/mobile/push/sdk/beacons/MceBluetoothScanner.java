package co.ralbevio.mobile.push.sdk.beacons;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import app.jobs.JobManager;
import app.net.Logger;
import beacon.BeaconScanScheduler;
import scan.ScanTask;

/**
 * Entry points of iBeacon scanning: start-up, region changes and the app's foreground state.
 */
public class MceBluetoothScanner {
    private static final String TAG = "@Location.@Bluetooth.@Scanner";

    private static Context context;
    private static boolean foreground;

    /**
     * Told of each Bluetooth scan: its start, every advertisement seen and its end (finished is
     * false when the scan failed).
     */
    public interface ScanListener {
        void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord);

        void onScanStarted();

        void onScanEnded(boolean finished);
    }

    /**
     * Starts the scan chain when scanning is enabled (a tracked region holds iBeacons); a running
     * chain is left as it is.
     */
    public static void start(Context ctx) {
        context = ctx.getApplicationContext();
        if (BeaconScanScheduler.isEnabled(context)) {
            BeaconScanJob.startBluetoothScanning(context);
        }
    }

    /**
     * At SDK start with tracked iBeacons: the verify job checks the registration and starts
     * scanning.
     */
    public static void verifyScanning(Context ctx) {
        context = ctx.getApplicationContext();
        JobManager.scheduleJob(context, new BeaconsVerifyJob(), null);
    }

    /**
     * The app came to the foreground or left it. Coming to the foreground while the chain waits
     * out a background interval runs the next scan now; the scan job then picks the foreground
     * duration and interval itself.
     */
    public static void setForeground(boolean isForeground) {
        boolean wasForeground = foreground;
        foreground = isForeground;
        if (!isForeground || wasForeground || context == null || !BeaconScanScheduler.isEnabled(context)) {
            return;
        }
        String taskId = BeaconScanScheduler.getScanTaskId(context);
        long now = System.currentTimeMillis();
        if (taskId != null && BeaconScanScheduler.getNextScanTime(context) > now + BeaconScanScheduler.getForegroundScanInterval(context)) {
            Logger.d(TAG, "App in foreground, bringing the next bluetooth scan forward", "Bcn");
            BeaconScanScheduler.setNextScanTime(context, now);
            JobManager.restartJob(context, BeaconScanJob.class, new ScanTask(taskId));
        }
    }
}
