/*
 * Runs the location feature against a stub server serving the assets file. Setup clears the SDK's
 * static singletons by reflection, registers, grants fine location and caps each search at two
 * locations. Fixes arrive through the fake fused location client and transitions through the fake
 * geofencing client. Results are read from the registered geofence ids, the location database, the
 * event buffer, the SDK broadcasts and the stub server's stored events. Several tests edit
 * LocationsState and call requestGeofenceUpdate, some while holding GeofenceManager.updateLock, to
 * check that updates and their results are serialized.
 */
package co.ralbevio.mobile.push.sdk.location;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationRequest;

import co.ralbevio.mobile.push.sdk.db.DbAdapter;
import co.ralbevio.mobile.push.sdk.registration.RegistrationClient;
import app.mce.RegistrationState;
import app.mce.SdkConfiguration;
import app.mce.BaseUrlStore;
import customgeofence.CustomGeofenceStore;
import event.Event;
import geofence.GeofenceSource;
import stubserver.StubServer;
import testing.AndroidHost;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Against the stub server with src/test/assets/locations.json: near1 and near2 (1 km apart), far1
 * (5.5 km), beacon1 (22 km), a custom geofence, and elsewhere (3300 km).
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /**
     * Served by the stub server; a sync records this file's modification time as lastSynched.
     */
    private static final String LOCATIONS = "src/test/assets/locations.json";
    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void registerWithServer() throws Exception {
        // the SDK's singletons hold the previous test's application
        reset(DbAdapter.class, "database");
        reset(GeofenceState.class, "instance");
        reset(GeofenceManager.class, "instance");
        reset(LocationPreferences.class, "eventBuffer");
        reset(CustomGeofenceStore.class, "instance");
        // The stub server serves this file, and the SDK's base URL is pointed at it.
        server = StubServer.start(0, LOCATIONS);
        BaseUrlStore.getInstance().updateBaseUrl(server.getBaseUrl());
        RegistrationClient.setRegistrationState(context, RegistrationState.UNREGISTERED);
        // The direct executor runs registration on this thread, and runStartedServices then runs
        // the services it started.
        new RegistrationClient(Runnable::run).start(context, new SdkConfiguration("K1"));
        AndroidHost.runStartedServices();
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Only the two nearest locations become geofences, which is why near1 and near2 are
        // registered and far1 is not.
        LocationPreferences.setMaxLocationsPerSearch(context, 2);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void reset(Class<?> type, String name) throws Exception {
        // The fields are static, so set takes a null target.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds (the sync runs on a thread of its own). */
    private static void await(Callable<Boolean> done) throws Exception {
        // Polls every 20 ms for up to 30 s, idling the main looper before each check so results
        // posted there are delivered. Fails if done never holds.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (done.call()) {
                return;
            }
        }
        fail("timed out");
    }

    private HashSet<String> registered() {
        // A set, so the checks ignore registration order.
        return new HashSet<String>(GeofencingClient.getRegisteredIds(context));
    }

    /** Locations on, then a fix 55 m from near1: the area is synced and the region registered. */
    private void arriveNearSomePlaces() throws Exception {
        LocationManager.enableLocation(context);
        FusedLocationProviderClient.deliverLocation(context, fix(10.0005, 20.0));
        // Done once both nearest places are registered and the reference area has a sync time
        // after epoch.
        await(() -> registered().size() == 2 && LocationPreferences.loadReferenceArea(context).getLastSynched().getTime() > 0);
    }

    private List<String> pendingEvents(String locationId) {
        List<String> names = new ArrayList<String>();
        for (Object event : LocationPreferences.getEventBuffer(context).getPendingEvents()) {
            // The closing brace anchors the id at the end of the attribute value, so "near1" would
            // not also match an id such as "near10".
            if (((Event) event).getAttributes().toString().contains("value = " + locationId + "}")) {
                names.add(((Event) event).getName());
            }
        }
        return names;
    }

    @Test
    public void aFixNearSomePlacesSyncsThemAndTheNearestBecomeGeofences() throws Exception {
        arriveNearSomePlaces();
        // Exactly two, because of the two-per-search cap set in setup.
        assertEquals(new HashSet<String>(asList("near1", "near2")), registered());
        // synced (a custom location among them does not stop the sync), but not the nearest
        assertNotNull(LocationManager.findLocationById(context, "far1"));
        // elsewhere is 3300 km away and is not synced at all.
        assertNull(LocationManager.findLocationById(context, "elsewhere"));
        assertTrue(AndroidHost.sdkBroadcasts().contains("LOCATION_UPDATE"));
    }

    @Test
    public void aTransitionReachesTheServerAsALocationEventAndTheAppAsABroadcast() throws Exception {
        arriveNearSomePlaces();
        GeofencingClient.fireTransition(context, Geofence.GEOFENCE_TRANSITION_ENTER, "near1");
        // The second identical enter is not broadcast again.
        GeofencingClient.fireTransition(context, Geofence.GEOFENCE_TRANSITION_ENTER, "near1");
        idle();
        assertEquals(1, Collections.frequency(AndroidHost.sdkBroadcasts(), "GEOFENCE_ENTRY"));

        // Sends the buffered events to the stub server.
        LocationEventsIntentService.start(context, null);
        AndroidHost.runStartedServices();
        JSONArray events = AndroidHost.serverState(server)
                .getJSONArray("channels").getJSONObject(0).getJSONArray("events");
        List<String> sent = new ArrayList<String>();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            if (event.getString("type").equals("geofence")) {
                // Records each geofence event as its name plus whether its attributes mention
                // near1.
                sent.add(event.getString("name") + " " + event.get("attributes").toString().contains("near1"));
            }
        }
        assertEquals(asList("enter true"), sent);
        // The buffer is emptied once its events have been sent.
        assertTrue(LocationPreferences.getEventBuffer(context).getPendingEvents().isEmpty());
    }

    @Test
    public void anExitSeenFromAFixIsReportedOnce() throws Exception {
        arriveNearSomePlaces();
        GeofencingClient.fireTransition(context, Geofence.GEOFENCE_TRANSITION_ENTER, "near1");
        idle();
        // Moving 0.03° of longitude at latitude 10 is about 3.3 km, well outside near1, so the fix
        // alone marks it as exited.
        FusedLocationProviderClient.deliverLocation(context, fix(10.0005, 20.03));
        idle();
        assertFalse(GeofenceState.getInstance(context).getGeofence("near1").isEntered());
        // The platform's own exit after that adds no second exit event.
        GeofencingClient.fireTransition(context, Geofence.GEOFENCE_TRANSITION_EXIT, "near1");
        idle();
        assertEquals(asList("enter", "exit"), pendingEvents("near1"));
    }

    @Test
    public void verifyResyncsOnceTheSyncIntervalHasPassed() throws Exception {
        LocationPreferences.setLocationsEnabled(context, true);
        Location here = fix(10.0005, 20.0);
        // The area was synced just now, so verification does not sync and near1 stays unknown.
        LocationPreferences.saveReferenceArea(context, new LocationPreferences.ReferenceArea(here, here, 100000, new Date()));
        LocationManager.verifyLocations(context, false);
        assertNull(LocationManager.findLocationById(context, "near1"));

        // One second past the sync interval, so the next verification syncs.
        long due = System.currentTimeMillis() - LocationPreferences.getSyncInterval(context) - 1000;
        LocationPreferences.saveReferenceArea(context, new LocationPreferences.ReferenceArea(here, here, 100000, new Date(due)));
        LocationManager.verifyLocations(context, false);
        assertNotNull(LocationManager.findLocationById(context, "near1"));
        // lastSynched takes the locations file's modification time rather than the device clock.
        assertEquals(new File(LOCATIONS).lastModified(), LocationPreferences.loadReferenceArea(context).getLastSynched().getTime());
    }

    @Test
    public void repeatedTransitionsCollapseInTheEventBuffer() {
        // For each location only the last transition remains: enter, exit, enter keeps enter, and
        // enter, exit, exit keeps exit.
        for (String name : asList("enter", "exit", "enter")) {
            LocationEventsIntentService.sendLocationEvent(context, "geofence", "a", name);
        }
        for (String name : asList("enter", "exit", "exit")) {
            LocationEventsIntentService.sendLocationEvent(context, "geofence", "b", name);
        }
        assertEquals(asList("enter"), pendingEvents("a"));
        assertEquals(asList("exit"), pendingEvents("b"));
    }

    @Test
    public void oneGeofenceUpdateRunsAtATime() throws Exception {
        arriveNearSomePlaces();
        LocationPreferences.LocationsState state = LocationPreferences.loadLocationsState(context);
        state.getToAddIds().add("far1");
        // Marking the state active makes this request be skipped, so far1 stays unregistered.
        state.setActive(true);
        LocationPreferences.saveLocationsState(context, state);
        GeofenceManager.getInstance(context).requestGeofenceUpdate();
        idle();
        assertFalse(registered().contains("far1"));

        state = LocationPreferences.loadLocationsState(context);
        // With the flag cleared, the same request now registers far1.
        state.setActive(false);
        LocationPreferences.saveLocationsState(context, state);
        GeofenceManager.getInstance(context).requestGeofenceUpdate();
        idle();
        assertTrue(registered().contains("far1"));
    }

    @Test
    public void aBatchThatCannotBeBuiltEndsTheUpdate() {
        // keeps the manager's first pass, on a thread of its own, out until the request is done
        synchronized (GeofenceManager.updateLock) {
            LocationPreferences.LocationsState state = LocationPreferences.loadLocationsState(context);
            // "gone" is in no synced data, so no batch can be built for it and the update ends
            // with active reset to false.
            state.getToAddIds().add("gone");
            LocationPreferences.saveLocationsState(context, state);
            GeofenceManager.getInstance(context).requestGeofenceUpdate();
        }
        assertFalse(LocationPreferences.loadLocationsState(context).isActive());
    }

    @Test
    public void aGeofenceResultWaitsForAnotherThreadsUpdate() throws Exception {
        arriveNearSomePlaces();
        idle();
        LocationPreferences.LocationsState state = LocationPreferences.loadLocationsState(context);
        state.getToAddIds().add("far1");
        LocationPreferences.saveLocationsState(context, state);
        GeofenceManager.getInstance(context).requestGeofenceUpdate();
        CountDownLatch held = new CountDownLatch(1);
        Thread other = new Thread(() -> {
            // This thread holds updateLock, reads the state, lets the main thread continue, waits
            // 0.5 s and then writes back its own older copy.
            synchronized (GeofenceManager.updateLock) {
                LocationPreferences.LocationsState mine = LocationPreferences.loadLocationsState(context);
                held.countDown();
                LockSupport.parkNanos(500000000L);
                LocationPreferences.saveLocationsState(context, mine);
            }
        });
        other.start();
        // Ensures the other thread holds the lock before the add result is handled.
        held.await();
        // The result handler has to wait for the lock, so it saves after the other thread's older
        // copy and far1 stays active.
        shadowOf(Looper.getMainLooper()).runOneTask(); // the add's result
        other.join();
        assertTrue(LocationPreferences.loadLocationsState(context).getActiveIds().contains("far1"));
    }

    @Test
    public void aFixBeforeAnyReferenceAreaRegistersNothing() {
        // With no saved reference area, nothing is registered and the count is 0.
        assertEquals(0, LocationManager.registerNearbyLocations(context, fix(10.0005, 20.0)));
    }

    @Test
    public void geofencesLeavingTheRegionAreRemovedAlsoWhenNoLongerStored() throws Exception {
        arriveNearSomePlaces();
        // near2 is removed from storage while still registered.
        LocationDatabase.getInstance(context).deleteById("near2");
        LocationPreferences.LocationsState state = LocationPreferences.loadLocationsState(context);
        state.getToRemoveIds().addAll(asList("near1", "near2"));
        LocationPreferences.saveLocationsState(context, state);
        // Both are unregistered, including near2 even though it is no longer in the database.
        GeofenceManager.getInstance(context).requestGeofenceUpdate();
        idle();
        assertTrue(registered().isEmpty());
    }

    @Test
    public void aCustomGeofenceWithoutAPlaceIsLeftOut() throws Exception {
        arriveNearSomePlaces();
        // custom_custom1 has no stored place, so only near1 comes back.
        List<GeofenceSource> found = LocationManager.getLocationsByIds(context, new HashSet<String>(asList("custom_custom1", "near1")));
        assertEquals(1, found.size());
        assertEquals("near1", found.get(0).getId());
        // Activating it creates no geofence state.
        GeofenceState.getInstance(context).setGeofenceActive("custom_custom1", true, false);
        assertNull(GeofenceState.getInstance(context).getGeofence("custom_custom1"));
    }

    @Test
    public void locationUpdatesFollowTheConfiguredRequest() throws Exception {
        // Both "high_accuracy" and the prefixed "PRIORITY_LOW_POWER" are accepted; an empty or
        // unknown name gives -1.
        assertEquals(LocationRequest.PRIORITY_HIGH_ACCURACY, LocationBroadcastReceiver.parsePriority("high_accuracy"));
        assertEquals(LocationRequest.PRIORITY_LOW_POWER, LocationBroadcastReceiver.parsePriority("PRIORITY_LOW_POWER"));
        assertEquals(-1, LocationBroadcastReceiver.parsePriority(""));
        assertEquals(-1, LocationBroadcastReceiver.parsePriority("fastest"));

        Location here = fix(10.0005, 20.0);
        LocationPreferences.saveReferenceArea(context, new LocationPreferences.ReferenceArea(here, here, 100000, new Date()));
        SdkConfiguration.LocationConfiguration.RequestConfiguration request = new SdkConfiguration.LocationConfiguration.RequestConfiguration();
        // The smallest displacement is 500 m, and the second fix is 0.001° of latitude, about 111
        // m, from the first.
        request.setSmallestDisplacement(500);
        LocationPreferences.setRequestConfiguration(context, request);
        LocationBroadcastReceiver.requestLocationUpdates(context);
        FusedLocationProviderClient.deliverLocation(context, here);
        FusedLocationProviderClient.deliverLocation(context, fix(10.0015, 20.0));
        idle();
        // So only the first fix produces a LOCATION_UPDATE.
        assertEquals(1, Collections.frequency(AndroidHost.sdkBroadcasts(), "LOCATION_UPDATE"));
    }
}
