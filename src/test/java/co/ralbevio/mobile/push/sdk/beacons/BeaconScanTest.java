/*
 * Drives beacon scanning end to end in Robolectric. Setup registers against a stub server, turns
 * Bluetooth on and syncs a region that holds the tracked beacon. Each test then runs the pending
 * scan job, feeds hand-built advertisements into the captured scan callback, and idles the main
 * looper to end the scan. Results are read from four places: the location event buffer, the SDK
 * broadcasts, the events the stub server received, and the latency of the next pending scan job.
 * Job registry state outlives a test, so setup clears it first.
 */
package co.ralbevio.mobile.push.sdk.beacons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.Location;
import android.os.Looper;

import co.ralbevio.mobile.push.sdk.location.LocationEventsIntentService;
import co.ralbevio.mobile.push.sdk.location.LocationManager;
import co.ralbevio.mobile.push.sdk.location.LocationPreferences;
import co.ralbevio.mobile.push.sdk.registration.RegistrationClient;

import app.jobs.JobRegistry;
import app.mce.RegistrationState;
import app.mce.SdkConfiguration;
import app.mce.BaseUrlStore;
import beacon.BeaconScanScheduler;
import event.Event;
import storage.PreferenceStore;
import stubserver.StubServer;
import testing.AndroidHost;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeaconScanTest {
    // station-beacon of stubs/server/locations.json
    private static final String UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
    private static final String BEACON_ID = "station-beacon";
    /**
     * Milliseconds that endScan advances the main looper's clock, so delayed tasks posted up to
     * this far ahead run and the scan cycle completes.
     */
    private static final long BACKGROUND_SCAN = 30001L;

    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void trackBeaconOfSyncedRegion() throws Exception {
        // the registry object outlives a test
        JobRegistry.getInstance(context).clearRegistry(context);
        // The stub serves the locations from this file, and the SDK's base URL is pointed at it so
        // that registration and sync reach the stub.
        server = StubServer.start(0, "stubs/server/locations.json");
        BaseUrlStore.getInstance().updateBaseUrl(server.getBaseUrl());
        // Resetting to unregistered makes start perform a fresh registration. The direct executor
        // runs it on this thread, and runStartedServices then runs the services it started.
        RegistrationClient.setRegistrationState(context, RegistrationState.UNREGISTERED);
        new RegistrationClient(Runnable::run).start(context, new SdkConfiguration("K1"));
        AndroidHost.runStartedServices();

        // Bluetooth must be on for the scan job to start a scan.
        shadowOf(adapter()).setEnabled(true);
        BeaconScanScheduler.setUuid(context, UUID);
        // station-beacon has no dwellTime, so it gets the default: 1 s here
        PreferenceStore.putInt(context, "defaultDwellTime", 1);
        LocationPreferences.setLocationsEnabled(context, true);
        Location here = new Location("test");
        here.setLatitude(52.5251);
        here.setLongitude(13.3694);
        // The reference area is centred here with lastSynched at epoch 0, so verifyLocations
        // treats it as overdue and syncs the region. The location test shows that an area newer
        // than the sync interval is not resynced.
        LocationPreferences.saveReferenceArea(context, new LocationPreferences.ReferenceArea(here, here, 100000, new Date(0)));
        LocationManager.verifyLocations(context, false);
        AndroidHost.runStartedServices();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private JobScheduler jobScheduler() {
        return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    private JobInfo pendingScanJob() {
        // Scan jobs are recognised by the taskClass extra naming BeaconScanJob. Other pending jobs
        // are skipped, and if none matches the test fails.
        for (JobInfo job : jobScheduler().getAllPendingJobs()) {
            if (BeaconScanJob.class.getName().equals(job.getExtras().getString("taskClass"))) {
                return job;
            }
        }
        throw new AssertionError("no scan job pending");
    }

    // runs the pending jobs; the scan job starts a Bluetooth scan
    private ScanCallback startScan() {
        // Fails early if no scan job is pending, before the jobs are run.
        pendingScanJob();
        AndroidHost.runPendingJobs();
        // Copied from the shadow scanner. Exactly one registered callback means one scan is
        // running.
        List<ScanCallback> callbacks = new ArrayList<ScanCallback>(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks());
        assertEquals(1, callbacks.size());
        return callbacks.get(0);
    }

    private void endScan() {
        // Advances the looper's clock instead of sleeping, so the scan's timed end runs at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BACKGROUND_SCAN));
    }

    // an advertisement: flags, then manufacturer data of 0x004C with the iBeacon type 0x02 0x15
    private static byte[] iBeacon(String uuid, int major, int minor) {
        // The record is 30 bytes: the 0x1A length byte covers indices 4 to 29, which is 26 bytes
        // from the 0xFF type to the last byte.
        byte[] record = new byte[30];
        byte[] head = {2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        String hex = uuid.replace("-", "");
        // UUID hex pairs fill bytes 9 to 24; for example "2f" becomes 0x2F at index 9.
        for (int i = 0; i < 16; i++) {
            record[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // Major and minor are stored big-endian, so major 1 gives 0x00 at index 25 and 0x01 at
        // index 26.
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        record[29] = (byte) 0xC5;
        return record;
    }

    private static void advertise(ScanCallback callback, byte[] record) {
        // The result has no device, an RSSI of -60 and timestamp 0; the checks depend only on the
        // parsed scan record.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(null, ScanRecord.parseFromBytes(record), -60, 0L));
    }

    private List<String> bufferedEvents() {
        List<String> names = new ArrayList<String>();
        for (Object o : LocationPreferences.getEventBuffer(context).getPendingEvents()) {
            Event event = (Event) o;
            // Each entry reads "type name value", using the first attribute's value, for example
            // "ibeacon enter station-beacon".
            names.add(event.getType() + " " + event.getName() + " " + ((app.attribute.AttributeBase) event.getAttributes().get(0)).getValue());
        }
        return names;
    }

    private String beaconBroadcasts() {
        List<String> actions = new ArrayList<String>();
        for (String action : AndroidHost.sdkBroadcasts()) {
            // Keeps only IBEACON actions, in broadcast order, so other SDK broadcasts don't affect
            // the comparison.
            if (action.startsWith("IBEACON")) {
                actions.add(action);
            }
        }
        return actions.toString();
    }

    private JSONArray serverEvents() throws Exception {
        JSONArray channels = AndroidHost.serverState(server).getJSONArray("channels");
        // Events the stub server stored for its first channel.
        return channels.getJSONObject(0).getJSONArray("events");
    }

    @Test
    public void trackedBeaconGivesEnterOnTheServerAndItsAbsenceTheExit() throws Exception {
        assertTrue(BeaconScanScheduler.isEnabled(context));
        ScanCallback scan = startScan();
        // Major 1, minor 7 with the configured UUID is the advertisement these tests treat as
        // station-beacon. One sighting buffers an enter and sends IBEACON_ENTRY.
        advertise(scan, iBeacon(UUID, 1, 7));
        assertEquals("[ibeacon enter station-beacon]", bufferedEvents().toString());
        assertEquals("[IBEACON_ENTRY]", beaconBroadcasts());

        // After this background scan, the next scan job waits 300001 ms.
        endScan();
        // background cycle: the next scan waits the background interval
        assertEquals(300001L, pendingScanJob().getMinLatencyMillis());
        // Flushes the buffer to the stub server, which then holds exactly the one enter.
        LocationEventsIntentService.start(context, null);
        AndroidHost.runStartedServices();
        JSONArray events = serverEvents();
        assertEquals(1, events.length());
        assertEquals("ibeacon", events.getJSONObject(0).getString("type"));
        assertEquals("enter", events.getJSONObject(0).getString("name"));
        assertTrue(events.getJSONObject(0).getJSONArray("attributes").toString().contains(BEACON_ID));

        // A second scan with no advertisement. Ending it without a sighting buffers the exit; the
        // enter already left with the flush.
        startScan();
        endScan();
        assertEquals("[ibeacon exit station-beacon]", bufferedEvents().toString());
        assertEquals("[IBEACON_ENTRY, IBEACON_EXIT]", beaconBroadcasts());
    }

    @Test
    public void dwellEventCarriesTheLocationId() throws Exception {
        ScanCallback scan = startScan();
        // Between these two sightings the test waits in real time, matching the 1 s default dwell
        // set in setup, and both sightings come through the same scan callback.
        advertise(scan, iBeacon(UUID, 1, 7));
        // seen again after the dwell time within the same scan
        Thread.sleep(1000);
        advertise(scan, iBeacon(UUID, 1, 7));
        assertEquals("[ibeacon enter station-beacon, ibeacon dwell station-beacon]", bufferedEvents().toString());
        assertEquals("[IBEACON_ENTRY, IBEACON_DWELL]", beaconBroadcasts());
    }

    @Test
    public void otherAdvertisementsAreIgnored() {
        ScanCallback scan = startScan();
        byte[] notIBeacon = iBeacon(UUID, 1, 7);
        // Each of the four advertisements differs from the tracked one in one way: index 7 turns
        // type 0x02 into 0x03; the UUID has a different start; minor is 8 instead of 7; or the
        // record is cut to 28 bytes, dropping the low minor byte and the last byte.
        notIBeacon[7] = 0x03;
        advertise(scan, notIBeacon);
        advertise(scan, iBeacon("00000000-cf6d-4a0f-adf2-f4911ba9ffa6", 1, 7));
        advertise(scan, iBeacon(UUID, 1, 8));
        byte[] cut = new byte[28];
        System.arraycopy(iBeacon(UUID, 1, 7), 0, cut, 0, cut.length);
        advertise(scan, cut);
        endScan();
        assertEquals("[]", bufferedEvents().toString());
        assertEquals("[]", beaconBroadcasts());
    }

    @Test
    public void verifyJobRestartsAChainThatDiedMidScan() {
        String oldTask = BeaconScanScheduler.getScanTaskId(context);
        // Cancelling all jobs afterwards leaves the chain as a killed process would: a scan
        // started but no next job scheduled.
        startScan();
        // the process dies during the scan: no finishJob, no next job
        jobScheduler().cancelAll();
        // Setting the next scan time 16 hours in the past makes verifyScanning find the chain
        // overdue.
        BeaconScanScheduler.setNextScanTime(context, System.currentTimeMillis() - 16 * 3600 * 1000L);

        MceBluetoothScanner.verifyScanning(context);
        AndroidHost.runPendingJobs();

        // The restarted chain gets a new task id, and its scan job is due at once.
        assertNotEquals(oldTask, BeaconScanScheduler.getScanTaskId(context));
        assertEquals(0L, pendingScanJob().getMinLatencyMillis());
    }

    @Test
    public void foregroundRunsTheWaitingScanNow() {
        // Background first, so the scan after endScan waits 300001 ms.
        MceBluetoothScanner.setForeground(false);
        startScan();
        endScan();
        assertEquals(300001L, pendingScanJob().getMinLatencyMillis());

        // Switching to foreground reschedules the waiting scan with no delay.
        MceBluetoothScanner.setForeground(true);
        assertEquals(0L, pendingScanJob().getMinLatencyMillis());
    }
}
