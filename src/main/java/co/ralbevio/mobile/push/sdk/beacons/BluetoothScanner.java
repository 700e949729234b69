/*
 * Runs a Bluetooth LE scan through the platform scanner and passes each result to the registered
 * listeners. startScan tells listeners a scan began, checks for an enabled adapter, then starts an
 * unfiltered scan in low-latency or low-power mode. ScanResultCallback turns both single and
 * batched results into onScanResult calls on the listeners. stopScan tells listeners the scan
 * ended, drops them all, and stops the platform scan if Bluetooth is still on. Listener access is
 * serialized on the list itself, and a scan failure hands control back to the ScanRunnable at once
 * instead of waiting for its scheduled run.
 */
package co.ralbevio.mobile.push.sdk.beacons;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import app.net.Logger;
import scan.ScanRunnable;
import scanning.ScanStateHolder;

public class BluetoothScanner {
	/**
	 * Registered listeners, locked on the list itself for every read and write. The list is
	 * emptied at each stop, so listeners must be added again for every scan.
	 */
	private final List listeners = new LinkedList();
	private Context context;
	private Handler handler;
	/**
	 * Runnable posted on handler. On a scan failure it is unposted and run at once, and its own
	 * monitor guards that step.
	 */
	private ScanRunnable callback;
	/**
	 * Re-read on each start and stop, so it is null whenever Bluetooth was off at the last call.
	 */
	private BluetoothAdapter adapter;
	private ScanResultCallback scanCallback;

	/**
	 * A single receiver is handed to the platform for both starting and stopping, so stopScan
	 * refers to the same scan that startScan began.
	 */
	private class ScanResultCallback extends ScanCallback {
		public void onBatchScanResults(List results) {
			super.onBatchScanResults(results);
			Iterator iterator = results.iterator();
			while (iterator.hasNext()) {
				ScanResult result = (ScanResult) iterator.next();
				// Batched results are replayed one by one as single results, so listeners see a
				// single path.
				this.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
			}

		}

		public void onScanFailed(int errorCode) {
			Logger.verbose("@Location.@Bluetooth.@Scanner", "Bluetooth callback scan failed received: " + errorCode,
					"Bcn");
			super.onScanFailed(errorCode);
			// Holding the runnable's monitor, this marks it as no longer scanning, cancels any
			// pending post of it on the handler and runs it now. A failed scan therefore finishes
			// right away, not when its timer fires.
			synchronized (BluetoothScanner.this.callback) {
				BluetoothScanner.this.callback.setStillScanning(false);
				BluetoothScanner.this.handler.removeCallbacks(BluetoothScanner.this.callback);
				BluetoothScanner.this.callback.run();
			}

		}

		public void onScanResult(int callbackType, ScanResult result) {
			Logger.verbose("@Location.@Bluetooth.@Scanner", "Bluetooth callback on scan result was called",
					"Bcn");
			super.onScanResult(callbackType, result);
			// Passes the raw advertisement bytes from the scan record along with the device and
			// its signal strength.
			BluetoothScanner.this.dispatchScanResult(result.getDevice(), result.getRssi(),
					result.getScanRecord().getBytes());
		}
	}

	public BluetoothScanner(Context context, Handler handler, ScanRunnable callback) {
		this.context = context;
		this.handler = handler;
		this.callback = callback;
		this.scanCallback = new ScanResultCallback();
	}

	/**
	 * Returns null both when the Bluetooth service is missing and when the adapter exists but is
	 * disabled, so callers need only one null test for "cannot scan".
	 */
	private BluetoothAdapter getBluetoothAdapter() {
		Logger.verbose("@Location.@Bluetooth.@Scanner",
				"Getting bluetooth adapter", "Bcn");
		BluetoothManager bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter bluetoothAdapter = null;
		if (bluetoothManager == null) {
			Logger.debug("@Location.@Bluetooth.@Scanner", "Got null bluetooth adapter", "Bcn");
		} else {
			bluetoothAdapter = bluetoothManager.getAdapter();
			if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
				Logger.debug("@Location.@Bluetooth.@Scanner",
						"Bluetooth is disabled, returning null adapter", "Bcn");
				bluetoothAdapter = null;
			}
		}

		return bluetoothAdapter;
	}

	/**
	 * Keeps at most one listener per concrete class. A second instance of a class already present
	 * is logged and ignored, even if it is a different object.
	 */
	public void addListener(MceBluetoothScanner.ScanListener callback) {
		synchronized (this.listeners) {
			Iterator iterator = this.listeners.iterator();

			while (iterator.hasNext()) {
				MceBluetoothScanner.ScanListener listener = (MceBluetoothScanner.ScanListener) iterator.next();
				if (listener.getClass().equals(callback.getClass())) {
					Logger.debug("@Location.@Bluetooth.@Scanner", "Listener class " + callback.getClass() + " already exists - aborting addition", "Bcn");
					return;
				}
			}

			this.listeners.add(callback);
		}
	}

	/**
	 * Runs on the platform callback thread. The lock on the list keeps additions and the stop-time
	 * clear from running while listeners are being called.
	 */
	void dispatchScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
		synchronized (this.listeners) {
			Logger.verbose("@Location.@Bluetooth.@Scanner", "Bluetooth callback on scan result is being dispatched",
					"Bcn");
			Iterator iterator = this.listeners.iterator();

			while (iterator.hasNext()) {
				MceBluetoothScanner.ScanListener listener = (MceBluetoothScanner.ScanListener) iterator.next();
				listener.onScanResult(device, rssi, scanRecord);
			}

		}
	}

	void dispatchStartScan() {
		Logger.verbose("@Location.@Bluetooth.@Scanner",
				"Bluetooth callback start scan was called", "Bcn");
		synchronized (this.listeners) {
			Logger.verbose("@Location.@Bluetooth.@Scanner",
					"Bluetooth callback start scan is being dispatched", "Bcn");
			Iterator iterator = this.listeners.iterator();

			while (iterator.hasNext()) {
				MceBluetoothScanner.ScanListener listener = (MceBluetoothScanner.ScanListener) iterator.next();
				listener.onScanStarted();
			}

		}
	}

	/**
	 * After every listener gets onScanEnded the list is cleared, so no listener from this scan is
	 * called by a later one.
	 */
	void dispatchStopScan(boolean finished) {
		Logger.verbose("@Location.@Bluetooth.@Scanner",
				"Bluetooth callback stop scan was called " + finished, "Bcn");
		synchronized (this.listeners) {
			Logger.verbose("@Location.@Bluetooth.@Scanner",
					"Bluetooth callback stop scan is being dispatched", "Bcn");
			Iterator iterator = this.listeners.iterator();

			while (iterator.hasNext()) {
				MceBluetoothScanner.ScanListener listener = (MceBluetoothScanner.ScanListener) iterator.next();
				listener.onScanEnded(finished);
			}

			this.listeners.clear();
		}
	}

	/**
	 * Listeners get onScanStarted before the adapter is checked, so they hear it even when this
	 * method returns false.
	 */
	public boolean startScan(boolean lowLatency) {
		this.dispatchStartScan();
		Logger.debug("@Location.@Bluetooth.@Scanner",
				"Bluetooth scanner start scan was called [" + this + "]", "Bcn");
		this.adapter = this.getBluetoothAdapter();
		if (this.adapter == null) {
			return false;
		} else {
			Logger.debug("@Location.@Bluetooth.@Scanner",
					"Bluetooth scanner starting scan " + this.adapter + " [" + this + "]", "Bcn");
			ScanSettings.Builder builder = new ScanSettings.Builder();
			if (lowLatency) {
				Logger.debug("@Location.@Bluetooth.@Scanner",
						"Bluetooth scanner set to low latency", "Bcn");
				builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
			} else {
				Logger.debug("@Location.@Bluetooth.@Scanner",
						"Bluetooth scanner set to low power", "Bcn");
				builder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
			}

			try {
				// An empty filter list means every advertisement is reported. The catch turns a
				// null LE scanner, as when Bluetooth turns off between the adapter check and this
				// call, into a false return.
				this.adapter.getBluetoothLeScanner().startScan(new LinkedList(), builder.build(), this.scanCallback);
				// Reached only after the platform startScan returned, so the scan state is updated
				// with true only for a scan that actually started.
				ScanStateHolder.Companion.update(this.context, true, null);
				return true;
			} catch (NullPointerException e) {
				Logger.debug("@Location.@Bluetooth.@Scanner",
						"Bluetooth disabled during start operation [" + this + "]", "Bcn");
				return false;
			}
		}
	}

	void stopScan(boolean success) {
		Logger.debug("@Location.@Bluetooth.@Scanner",
				"Bluetooth scanner stop scan was called [" + this + "]", "Bcn");
		this.dispatchStopScan(success);
		// The platform stop is skipped when Bluetooth is now off or has no LE scanner. Listeners
		// have already been told and dropped in either case.
		this.adapter = this.getBluetoothAdapter();
		if (this.adapter != null && this.adapter.getBluetoothLeScanner() != null) {
			this.adapter.getBluetoothLeScanner().stopScan(this.scanCallback);
		}

	}
}
