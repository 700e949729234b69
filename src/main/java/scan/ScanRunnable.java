package scan;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.beacons.BluetoothScanner;

/**
 * Ends a scan: run once the scan duration is over, or at once when the scan fails. scanState is
 * true while the scan runs its full course; it is what the runnable passes to
 * BluetoothScanner.stopScan.
 */
public abstract class ScanRunnable implements Runnable {
    protected Context context;
    protected BluetoothScanner scanner;
    protected boolean scanState = true;

    public ScanRunnable(Context context) {
        this.context = context;
    }

    public void setScanner(BluetoothScanner scanner) {
        this.scanner = scanner;
    }

    public void setStillScanning(boolean stillScanning) {
        this.scanState = stillScanning;
    }
}
