/*
 * Boots a push and analytics SDK from an Android Application subclass, keeping all shared state
 * (configuration, context, listener, init flags, foreground activity) in static fields that every
 * method reads. Configuration comes from a caller-supplied object, else a bundled JSON asset, else
 * manifest metadata, and is stored before init goes on. onCreate, startInit and init lead to
 * registerCallbacks, which installs an activity lifecycle handler and calls initSdk. initSdk runs
 * once per initStarted flag: it registers built-in processors, sets up logging and a crash
 * handler, then posts security provider installation to the main looper. When that completes or
 * fails, onInitReady derives registration state, loads asset plugins, starts location tracking,
 * applies cache and database settings and, unless the SDK is stopped, applies the configuration
 * and starts the registration client.
 */
package app.mce;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.net.AssetReader;
import app.net.Logger;
import app.net.Logger.LogLevel;
import app.notification.CertificationAlertAction;
import app.notification.CertificationMessageProcessor;
import app.notification.ReportAlertAction;

import beacon.BeaconScanScheduler;

import co.ralbevio.mobile.push.sdk.beacons.MceBluetoothScanner;
import co.ralbevio.mobile.push.sdk.location.LocationBroadcastReceiver;

import geofence.GeofenceConfig;

import java.io.FileNotFoundException;
import java.io.IOException;

import messaging.MessagingServiceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import network.ConnectionHelper;

import storage.DatabaseConfig;
import storage.PreferenceStore;

import com.google.android.gms.security.ProviderInstaller;

import alarm.AlarmScheduler;
import app.jobs.JobManager;

import processor.MessageProcessor;
import processor.MessageProcessorRegistry;
import push.NotificationTypes;

import com.google.android.gms.common.GoogleApiAvailability;

import app.api.ActionHandler;
import push.ActionRegistry;

/**
 * The main application object of an application using MCE service
 */
public abstract class MceApplication extends Application implements SdkListener {

    private final static String LOG_TAG = "MceApplication";

    /**
     * Set by onCreate, init and verifyInit; the static helpers read these instead of taking a
     * context, so they must be assigned before initSdk runs. verifyInit stores the Application
     * itself as appContext, while onCreate and init store getApplicationContext().
     */
    private static Application hostApplication;
    private static Context appContext;

    /**
     * initStarted is set at the top of initSdk and is cleared only by clearInitFlag, so every
     * later initSdk call returns at once until then. restarting is true only while restartSdk
     * runs, and startSdkIfEnabled reads it when deciding whether a stopped SDK may start.
     */
    private static boolean initStarted = false;
    private static boolean restarting = false;

    /**
     * lifecycleListener is overwritten by registerProcessors on every initSdk, including with null
     * from verifyInit; activityCallbacks is kept so registerCallbacks can unregister the previous
     * handler; sdkConfig null means no configuration is loaded, and loadConfig fills it only in
     * that case.
     */
    private static SdkListener lifecycleListener;
    private static ActivityLifecycleHandler activityCallbacks;
    private static SdkConfiguration sdkConfig;

    /**
     * Holds the class, not the instance, of the last resumed activity, so two instances of the
     * same class share this slot; pause, stop and destroy clear it only when their activity has
     * this class.
     */
    private static Class foregroundActivity;

    /**
     * Re-runs the whole init with the listener stored by the last initSdk and resets registration
     * afterwards; any Throwable is logged and not rethrown, so callers get no signal of failure.
     */
    public static void restartSdk() {
        try {
            // Without clearing initStarted, initSdk would treat this call as a duplicate and
            // return before doing anything.
            clearInitFlag();
            restarting = true;
            // Storing UNREGISTERED first means updateRegistrationState, which derives a state only
            // when none is stored, keeps this value during the new init.
            co.ralbevio.mobile.push.sdk.registration.RegistrationClient.setRegistrationState(appContext, RegistrationState.UNREGISTERED);
            initSdk(lifecycleListener);
            restarting = false;
            // The false argument is passed through as given; resetRegistration runs after initSdk
            // has returned, which may be before onInitReady has run, because that part of init is
            // posted to the main looper.
            co.ralbevio.mobile.push.sdk.registration.RegistrationClient.resetRegistration(appContext, false);
        } catch (Throwable e) {
            Logger.logError(LOG_TAG, "Failed to restart sdk", e);
        }
    }

    private static void updateRegistrationState() {
        // A state is derived only when none is stored. The checks run in order and the first match
        // wins: a pending app key update gives UPDATING, a stopped SDK gives STOPPED, a channel id
        // gives REGISTERED, and otherwise UNREGISTERED.
        if (EventDispatcher.getRegistrationClient().getRegistrationState(hostApplication) == null) {
            if (co.ralbevio.mobile.push.sdk.registration.RegistrationClient.isAppKeyUpdatePending(hostApplication)) {
                co.ralbevio.mobile.push.sdk.registration.RegistrationClient.setRegistrationState(hostApplication, RegistrationState.UPDATING);
            } else if (co.ralbevio.mobile.push.sdk.registration.RegistrationClient.isSdkStopped(hostApplication)) {
                co.ralbevio.mobile.push.sdk.registration.RegistrationClient.setRegistrationState(hostApplication, RegistrationState.STOPPED);
            } else if (EventDispatcher.getRegistrationClient().getRegistrationDetails(hostApplication).getChannelId() != null) {
                co.ralbevio.mobile.push.sdk.registration.RegistrationClient.setRegistrationState(hostApplication, RegistrationState.REGISTERED);
            } else {
                co.ralbevio.mobile.push.sdk.registration.RegistrationClient.setRegistrationState(hostApplication, RegistrationState.UNREGISTERED);
            }
        }
    }

    /**
     * The current foreground activity class or null if not in use
     *
     * @return the current active foreground activity class; null means no foreground activity
     */
    public static Class getCurrentForegroundActivity() {
        return foregroundActivity;
    }

    /**
     * Re-enters init from a previously stored configuration. With an init already started it only
     * refreshes the context fields; with nothing stored it returns without init. It calls initSdk
     * directly with a null listener, so no activity callbacks are registered on this path and
     * lifecycleListener becomes null.
     */
    private static void verifyInit(Application application) {
        appContext = application;
        hostApplication = application;

        if (initStarted) {
            Logger.info(LOG_TAG, "Init was already called. Init is verified");
            return;
        }

        sdkConfig = DatabaseConfig.loadConfiguration(application); // Try to use previously stored config
        if (sdkConfig == null) {
            Logger.info(LOG_TAG, "No configuration was detected. Aborting init verification");
            return;
        }

        initSdk(null);
    }

    /**
     * Entry point for initiating SDK from a custom callback in case SDK start behavior
     * was overridden by setting autoInitialize = false in metadata
     *
     * @param application this application context
     * @param config the sdk configuration
     * @param listener the sdk listener
     */
    public static void init(Application application, SdkConfiguration config, SdkListener listener) {
        // Same flow as startInit, but with a configuration given by the caller, which always
        // replaces sdkConfig and is stored before any check. Exceptions from storing, reading
        // state or registering callbacks are logged and swallowed.
        hostApplication = application;
        appContext = application.getApplicationContext();
        sdkConfig = config;
        try {
            DatabaseConfig.storeConfiguration(application, sdkConfig);
            RegistrationState registrationState = EventDispatcher.getRegistrationClient().getRegistrationState(application);
            // isAnalyticsEnabled carries the autoInitialize option, as both parsers show. When it
            // is false, init goes on only if the stored state is STOPPED; for example false with
            // REGISTERED stored returns here, leaving the configuration stored but no callbacks
            // registered and no init run.
            if (!sdkConfig.isAnalyticsEnabled()) {
                if (!RegistrationState.STOPPED.equals(registrationState)) {
                    Logger.info(LOG_TAG, "Tentative init. Waiting for internal init call");
                    return;
                }
                Logger.info(LOG_TAG, "SDK was initiated before. Tentative init is executed");
            }
            // A STOPPED state is replaced by UNREGISTERED before callbacks are registered, so the
            // following init does not carry STOPPED forward; updateRegistrationState will then
            // keep this value because one is stored.
            if (RegistrationState.STOPPED.equals(registrationState)) {
                co.ralbevio.mobile.push.sdk.registration.RegistrationClient.setRegistrationState(application, RegistrationState.UNREGISTERED);
            }

            registerCallbacks(application, listener);
        } catch (Throwable e) {
            Logger.logError(LOG_TAG, "Failed to init sdk", e);
        }
    }

    /**
     * Order matters: registerProcessors stores the listener and loads sdkConfig when it is null,
     * which must happen before initLogging and the later steps dereference sdkConfig. Everything
     * after provider installation runs later on the main thread, so this method returns before the
     * SDK is actually started.
     */
    private static void initSdk(SdkListener listener) {

        if (initStarted) {
            Logger.info(LOG_TAG, "Duplicate init request detected. Aborting init");
            return;
        }
        initStarted = true;

        registerProcessors(listener);
        initLogging();
        installExceptionHandler();

        // onInitReady is called whether the provider installs or not, so init continues in both
        // cases; only the log message differs.
        installProviderIfNeeded(appContext, new InitCallback() {
            @Override
            public void onInitReady() {
                updateRegistrationState();
                loadPlugins(listener);
                startLocationTracking(appContext);
                configureImageCache(appContext);
                // The database check comes after plugins, location and cache setup have already
                // run. When it fails, jobs are not validated and the SDK is not started, yet
                // initStarted stays true, so later initSdk calls return early until clearInitFlag
                // is called.
                if (!co.ralbevio.mobile.push.sdk.db.DbAdapter.isDatabaseAvailable(appContext)) {
                    Logger.error(LOG_TAG, "Database not available. Aborting init");
                    return;
                }
                JobManager.validateJobs(appContext);

                startSdkIfEnabled(appContext, listener);
            }
        });
    }

    /**
     * markStartupPending is called on both branches. The SDK is left unstarted only when all three
     * hold: not restarting, stopped, and autoReinitialize off. For example stopped=true,
     * restarting=false, autoReinitialize=false notifies only onReady; the same with
     * autoReinitialize=true goes on to start with the configuration.
     */
    private static void startSdkIfEnabled(Context context, SdkListener listener) {
        boolean isSdkStopped = co.ralbevio.mobile.push.sdk.registration.RegistrationClient.isSdkStopped(context);

        co.ralbevio.mobile.push.sdk.registration.RegistrationClient.markStartupPending(context);

        if (!restarting && isSdkStopped && !sdkConfig.isAutoReinitialize()) {
            Logger.debug(LOG_TAG, "GDPR State detected. SDk start disabled", "SdLfck", "SdInit");
            // This branch notifies the stored lifecycleListener, not the listener parameter; both
            // hold the same value after registerProcessors, and a listener exception is logged so
            // init still returns normally.
            if (lifecycleListener != null) {
                try {
                    lifecycleListener.onReady(context);
                } catch (Throwable e) {
                    Logger.logTaggedError(LOG_TAG, "Error caught in lifecycle callback onSdkReinitializeNeeded", e, "SdLfck", "SdInit");
                }
            }
        } else {
            Logger.debug(LOG_TAG, "Sdk configuration: " + sdkConfig, "SdLfck", "SdInit");
            Logger.debug(LOG_TAG, "SDk init: restart = " + restarting + ", sdkStopped = " + isSdkStopped + ", auto reinitialize: " + sdkConfig.isAutoReinitialize(), "SdLfck", "SdInit");
            startSdkWithConfig(listener);
        }
    }

    /**
     * Clear the initiation started flag.
     */
    public static void clearInitFlag() {
        // restartSdk calls this first so that its initSdk call is not rejected as a duplicate.
        initStarted = false;
    }

    /**
     * Configuration is pushed into preferences and helper classes before the registration client
     * starts. The listener then receives the same sdkConfig through onConfigChanged, and because a
     * listener exception is only logged, phoneHomeOnStartup still runs.
     */
    private static void startSdkWithConfig(SdkListener listener) {
        applyConfiguration();
        Logger.debug(LOG_TAG, "Sdk configuration was applied", "SdLfck", "SdInit");

        EventDispatcher.getRegistrationClient().start(hostApplication, sdkConfig);
        Logger.debug(LOG_TAG, "Sdk started " + sdkConfig, "SdLfck", "SdInit");

        if (listener != null) {
            try {
                listener.onConfigChanged(sdkConfig);
            } catch (Throwable e) {
                Logger.logError(LOG_TAG, "Error caught in lifecycle callback onStart", e);
            }
        }
        co.ralbevio.mobile.push.sdk.registration.PhoneHomeManager.phoneHomeOnStartup(hostApplication);
    }

    private static ActivityLifecycleHandler createActivityCallbacks() {
        return new ActivityLifecycleHandler();
    }

    /**
     * Tracks which activity class is in the foreground and, while the SDK is not stopped, resumes
     * and pauses sessions and switches the Bluetooth scanner between foreground and background
     * mode. Created, started and save-state callbacks are left empty.
     */
    private static class ActivityLifecycleHandler implements Application.ActivityLifecycleCallbacks {

        /**
         * Reads the manifest meta-data of this activity's own entry; any lookup failure is logged
         * as a warning and yields null, the same as an activity without meta-data.
         */
        private Bundle getActivityMetadata(Activity activity) {
            try {
                PackageManager pm = activity.getPackageManager();
                ActivityInfo ai = pm.getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
                if (ai != null) {
                    return ai.metaData;
                }
            } catch (Exception e) {
                Logger.warning(LOG_TAG, "Failed to get metadata for activity " + activity.getLocalClassName(), "SdLfck", "SdAct");
            }
            return null;
        }

        private boolean isSessionEnabled(Activity activity) {
            Bundle bundle = getActivityMetadata(activity);
            // Sessions are on by default: with no meta-data or no mceSessionEnabled key the result
            // is true, and only an explicit false value turns session tracking off for that
            // activity.
            return bundle != null && bundle.containsKey("mceSessionEnabled") ? bundle.getBoolean("mceSessionEnabled") : true;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // The foreground class is recorded even when the SDK is stopped, so
            // getCurrentForegroundActivity reflects the UI in both states.
            try {
                boolean isSdkStopped = co.ralbevio.mobile.push.sdk.registration.RegistrationClient.isSdkStopped(activity.getApplicationContext());
                foregroundActivity = activity.getClass();

                if (!isSdkStopped) {
                    if (isSessionEnabled(activity)) {
                        EventDispatcher.resumeSession(activity.getApplicationContext());
                    }
                    MceBluetoothScanner.setForeground(true);
                    // Throttles a service check to at most once per minute. A stored time of zero
                    // or less only schedules the next check at now plus 60000 ms. With a positive
                    // time T, a resume at T minus 10 s returns here, while a resume at T plus 5 s
                    // disables the AlarmScheduler and sets the next check to that moment plus
                    // 60000 ms.
                    long nextAlgSchedulerTime = DatabaseConfig.getNextServiceCheckTime(activity.getApplicationContext());
                    if (nextAlgSchedulerTime > 0) {
                        if (System.currentTimeMillis() <= nextAlgSchedulerTime)
                            return;
                        Logger.info(LOG_TAG, "ensuring services");
                        new AlarmScheduler(activity.getApplicationContext()).setEnabled(false);
                        DatabaseConfig.setNextServiceCheckTime(activity.getApplicationContext(), System.currentTimeMillis() + 60 * 1000L);
                    } else {
                        DatabaseConfig.setNextServiceCheckTime(activity.getApplicationContext(), System.currentTimeMillis() + 60 * 1000L);
                    }
                }
            } catch (Throwable e) {
                Logger.logTaggedError(LOG_TAG, "Failed onResume", e, "SdLfck", "SdAct");
            }
        }

        /**
         * The session is paused only when no recorded foreground activity remains. If a different
         * class has already been recorded, clearing does not apply, and neither the scanner nor
         * the session is touched.
         */
        @Override
        public void onActivityPaused(Activity activity) {
            try {
                boolean isSdkStopped = co.ralbevio.mobile.push.sdk.registration.RegistrationClient.isSdkStopped(activity.getApplicationContext());
                if (activity.getClass().equals(foregroundActivity)) {
                    foregroundActivity = null;
                }
                if (!isSdkStopped && foregroundActivity == null) {
                    MceBluetoothScanner.setForeground(false);
                    if (isSessionEnabled(activity)) {
                        EventDispatcher.pauseSession(activity.getApplicationContext());
                    }
                }
            } catch (Throwable e) {
                Logger.logTaggedError(LOG_TAG, "Failed onPause", e, "SdLfck", "SdAct");
            }
        }

        /**
         * Stop does not pause the session, which is handled in onActivityPaused; it only clears
         * the foreground slot for a matching class and returns the scanner to background mode when
         * none is left.
         */
        @Override
        public void onActivityStopped(Activity activity) {
            try {
                boolean isSdkStopped = co.ralbevio.mobile.push.sdk.registration.RegistrationClient.isSdkStopped(activity.getApplicationContext());
                if (activity.getClass().equals(foregroundActivity)) {
                    foregroundActivity = null;
                }
                if (!isSdkStopped && foregroundActivity == null) {
                    MceBluetoothScanner.setForeground(false);
                }
            } catch (Throwable e) {
                Logger.logTaggedError(LOG_TAG, "Failed activityStopped", e, "SdLfck", "SdAct");
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        /**
         * Same rule as onActivityStopped, so an activity destroyed without a prior matching pause
         * still clears its foreground slot.
         */
        @Override
        public void onActivityDestroyed(Activity activity) {
            try {
                boolean isSdkStopped = co.ralbevio.mobile.push.sdk.registration.RegistrationClient.isSdkStopped(activity.getApplicationContext());
                if (activity.getClass().equals(foregroundActivity)) {
                    foregroundActivity = null;
                }
                if (!isSdkStopped && foregroundActivity == null) {
                    MceBluetoothScanner.setForeground(false);
                }
            } catch (Throwable e) {
                Logger.logTaggedError(LOG_TAG, "Failed activityDestroyed", e, "SdLfck", "SdAct");
            }
        }
    }

    /**
     * Copies sdkConfig into the preference stores and helper classes that the rest of the SDK
     * reads at runtime. It dereferences sdkConfig and its nested location configuration without
     * null checks, so it relies on startSdkWithConfig being reached only after a configuration is
     * loaded.
     */
    private static void applyConfiguration() {
        EventDispatcher.getInstance().getNotificationsPreference().setGroupNotificationsByAttribution(appContext, sdkConfig.isGroupNotificationsByAttribution());
        SdkSettings.apply(appContext, sdkConfig);
        // The value stored under this key is the one both parsers read from the
        // maxWakeLocksPerHour option and keep through setLogRotationInterval.
        PreferenceStore.setLong(appContext, "MCE_SDK_MAX_WAKELOCK_COUNT_PER_HOUR", sdkConfig.getLogRotationInterval());
        SdkConfiguration.LocationConfiguration.SyncConfiguration syncConfig = sdkConfig.getLocationConfiguration().getSyncConfiguration();
        if (appContext == null) {
            appContext = hostApplication.getApplicationContext();
        }
        // Sync settings are stored exactly as configured; the interval and responsiveness are
        // passed in their millisecond form from the sync configuration getters.
        co.ralbevio.mobile.push.sdk.location.LocationPreferences.setLocationsSearchRadius(appContext, syncConfig.getLocationSearchRadius());
        co.ralbevio.mobile.push.sdk.location.LocationPreferences.setMinLocationsPerSearch(appContext, syncConfig.getMinLocationsForSearch());
        co.ralbevio.mobile.push.sdk.location.LocationPreferences.setMaxLocationsPerSearch(appContext, syncConfig.getMaxLocationsForSearch());
        co.ralbevio.mobile.push.sdk.location.LocationPreferences.setRefAreaRadius(appContext, syncConfig.getSyncRadius());
        co.ralbevio.mobile.push.sdk.location.LocationPreferences.setSyncInterval(appContext, syncConfig.getSyncIntervalMillis());
        co.ralbevio.mobile.push.sdk.location.LocationPreferences.setLocationResponsiveness(appContext, syncConfig.getLocationResponsivenessMillis());
        co.ralbevio.mobile.push.sdk.location.LocationPreferences.setRequestConfiguration(appContext, sdkConfig.getLocationConfiguration().getRequestConfiguration());

        SdkConfiguration.LocationConfiguration.IBeaconConfiguration ibeaconConfig = sdkConfig.getLocationConfiguration().getIBeaconConfiguration();
        // The beacon settings are configured in seconds; for example a foreground scan duration of
        // 5 is stored as 5000.
        BeaconScanScheduler.setForegroundScanDuration(appContext, ibeaconConfig.getBeaconForegroundScanDuration() * 1000 ); // Convert to millis
        BeaconScanScheduler.setForegroundScanInterval(appContext, ibeaconConfig.getBeaconForegroundScanInterval() * 1000); // Convert to millis
        BeaconScanScheduler.setBackgroundScanDuration(appContext, ibeaconConfig.getBeaconBackgroundScanDuration() * 1000); // Convert to millis
        BeaconScanScheduler.setBackgroundScanInterval(appContext, ibeaconConfig.getBeaconBackgroundScanInterval() * 1000); // Convert to millis
        // A null UUID leaves whatever UUID BeaconScanScheduler already holds and only logs a
        // notice.
        if (ibeaconConfig.getUuid() != null) {
            BeaconScanScheduler.setUuid(appContext, ibeaconConfig.getUuid());
        } else {
            Logger.notice(LOG_TAG, "Beacon UUID is null", "SdLfck", "SdInit", "Loc", "Bcn");
        }

        // Nothing in this block runs when locations are disabled, so neither Bluetooth scanning
        // nor LocationManager is touched in that case.
        if (co.ralbevio.mobile.push.sdk.location.LocationPreferences.isLocationsEnabled(appContext)) {
            co.ralbevio.mobile.push.sdk.location.LocationPreferences.LocationsState locationsState = co.ralbevio.mobile.push.sdk.location.LocationPreferences.loadLocationsState(appContext);
            Logger.debug(LOG_TAG, "@Location tracked beacons on start are: " + locationsState.getTrackedIBeacons(), "SdLfck", "SdInit", "Loc", "Bcn");
            // MceBluetoothScanner.verifyScanning runs only when getTrackedIBeacons() lists at least one beacon.
            if (locationsState.getTrackedIBeacons().isEmpty() == false) {
                Logger.verbose(LOG_TAG, "iBeacons found. Initializing bluetooth scanner", "SdLfck", "SdInit", "Loc", "Bcn");
                MceBluetoothScanner.verifyScanning(appContext);
            } else {
                Logger.verbose(LOG_TAG, "iBeacons not found.", "SdLfck", "SdInit", "Loc", "Bcn");
            }

            co.ralbevio.mobile.push.sdk.location.LocationManager.enableLocation(appContext);
        }

        // A null or empty URL keeps the current BaseUrlStore URL.
        if (sdkConfig.getBaseUrl() != null && !sdkConfig.getBaseUrl().isEmpty()) {
            BaseUrlStore.getInstance().updateBaseUrl(sdkConfig.getBaseUrl());
        }

        // The metric interval is written only when positive; zero or a negative value keeps the
        // previously stored interval.
        if (sdkConfig.getMetricTimeInterval() > 0) {
            DatabaseConfig.setMetricTimeIntervalMillis(appContext, sdkConfig.getMetricTimeIntervalMillis());
        }

        // These two flags and the messaging service are stored against the host application rather
        // than appContext.
        co.ralbevio.mobile.push.sdk.registration.RegistrationClient.setInvalidateExistingUser(hostApplication.getApplicationContext(), sdkConfig.isInvalidateExistingUser());
        co.ralbevio.mobile.push.sdk.registration.RegistrationClient.setAutoReinitialize(hostApplication.getApplicationContext(), sdkConfig.isAutoReinitialize());
        MessagingServiceManager.setMessagingService(hostApplication, sdkConfig.getMessagingService());
    }

    /**
     * Builds a configuration from JSON and also assigns it to the static sdkConfig as soon as the
     * app key is read, before the rest is parsed. appKey.prod is required: a missing object or
     * string throws JSONException. Every other option falls back to the value a fresh
     * SdkConfiguration already holds, so absent keys keep constructor defaults.
     */
    public static SdkConfiguration parseJsonConfig(String json) throws JSONException {

        JSONObject jConfig = new JSONObject(json);

        String serverKey = jConfig.getJSONObject("appKey").getString("prod");
        sdkConfig = new SdkConfiguration(serverKey);

        sdkConfig.setInvalidateExistingUser(jConfig.optBoolean("invalidateExistingUser", sdkConfig.isInvalidateExistingUser()));
        sdkConfig.setAutoReinitialize(jConfig.optBoolean("autoReinitialize", sdkConfig.isAutoReinitialize()));
        // optString returns an empty string when baseUrl is absent. applyConfiguration skips empty
        // URLs, so the BaseUrlStore URL then stays as it was.
        sdkConfig.setBaseUrl(jConfig.optString("baseUrl"));
        // valueOf needs the exact enum constant name; an unknown name throws
        // IllegalArgumentException, which loadJsonConfig catches and turns into a null sdkConfig.
        sdkConfig.setMessagingService(SdkConfiguration.MessagingService.valueOf(jConfig.optString("messagingService", sdkConfig.getMessagingService().name())));
        sdkConfig.setSessionsEnabled(jConfig.optBoolean("sessionsEnabled", sdkConfig.isSessionsEnabled()));
        sdkConfig.setSessionTimeout(jConfig.optInt("sessionTimeout", sdkConfig.getSessionTimeout()));
        sdkConfig.setMetricTimeInterval(jConfig.optInt("metricTimeInterval", sdkConfig.getMetricTimeInterval()));
        String logLevel = jConfig.optString("loglevel", sdkConfig.getLogLevel().name());
        sdkConfig.setLogLevel(Logger.LogLevel.parse(logLevel));
        sdkConfig.setLogFile(jConfig.optBoolean("logfile", sdkConfig.isLogFile()));
        sdkConfig.setLogIterations(jConfig.optInt("logIterations", sdkConfig.getLogIterations()));
        sdkConfig.setLogIterationDurationInHours(jConfig.optInt("logIterationDurationInHours", sdkConfig.getLogIterationDurationInHours()));
        sdkConfig.setLogBufferSize(jConfig.optInt("logBufferSize", sdkConfig.getLogBufferSize()));
        sdkConfig.setUseInMemoryImageCache(jConfig.optBoolean("useInMemoryImageCache", sdkConfig.isUseInMemoryImageCache()));
        sdkConfig.setUseFileImageCache(jConfig.optBoolean("useFileImageCache", sdkConfig.isUseFileImageCache()));
        sdkConfig.setInMemoryImageCacheCapacityInMB(jConfig.optInt("inMemoryImageCacheCapacityInMB", sdkConfig.getInMemoryImageCacheCapacityInMB()));
        sdkConfig.setFileImageCacheCapacityInMB(jConfig.optInt("fileImageCacheCapacityInMB", sdkConfig.getFileImageCacheCapacityInMB()));
        sdkConfig.setGroupNotificationsByAttribution(jConfig.optBoolean("groupNotificationsByAttribution", sdkConfig.isGroupNotificationsByAttribution()));
        // The JSON key maxWakeLocksPerHour feeds setLogRotationInterval, and autoInitialize below
        // feeds setAnalyticsEnabled; applyConfiguration and the init paths read them back under
        // those getter names.
        sdkConfig.setLogRotationInterval(jConfig.optLong("maxWakeLocksPerHour", sdkConfig.getLogRotationInterval()));
        sdkConfig.setAnalyticsEnabled(jConfig.optBoolean("autoInitialize", sdkConfig.isAnalyticsEnabled()));

        JSONObject locationObj = jConfig.optJSONObject("location");
        if (locationObj != null) {

            JSONObject syncObj = locationObj.optJSONObject("sync");
            if (syncObj != null) {
                SdkConfiguration.LocationConfiguration.SyncConfiguration syncConfig = sdkConfig.getLocationConfiguration().getSyncConfiguration();
                syncConfig.setLocationSearchRadius(syncObj.optInt("locationSearchRadius", syncConfig.getLocationSearchRadius()));
                syncConfig.setSyncRadius(syncObj.optInt("syncRadius", syncConfig.getSyncRadius()));
                syncConfig.setSyncInterval(syncObj.optInt("syncInterval", syncConfig.getSyncInterval()));
                syncConfig.setLocationResponsiveness(syncObj.optInt("locationResponsiveness", syncConfig.getLocationResponsiveness()));
                // Unlike the other sync keys, an absent minLocationsForSearch becomes 1 rather
                // than the current value.
                syncConfig.setMinLocationsForSearch(syncObj.optInt("minLocationsForSearch", 1));
                syncConfig.setMaxLocationsForSearch(syncObj.optInt("maxLocationsForSearch", syncConfig.getMaxLocationsForSearch()));
            }

            JSONObject requestObj = locationObj.optJSONObject("request");
            if (requestObj != null) {
                SdkConfiguration.LocationConfiguration.RequestConfiguration requestConfig = sdkConfig.getLocationConfiguration().getRequestConfiguration();
                // The JSON gives seconds, the configuration keeps milliseconds, with a 1000 ms
                // floor. For example 30 becomes 30000 and 0 becomes 1000; when the key is absent a
                // current 60000 ms round-trips as 60 and back to 60000, while 1500 ms truncates to
                // 1 and becomes 1000.
                long interval = Math.max(1000L, requestObj.optLong("interval", requestConfig.getInterval() / 1000) * 1000L);
                requestConfig.setInterval(interval);
                long fastestInterval = Math.max(1000L, requestObj.optLong("fastestInterval", requestConfig.getFastestInterval() / 1000) * 1000L);
                requestConfig.setFastestInterval(fastestInterval);
                requestConfig.setSmallestDisplacement(requestObj.optInt("smallestDisplacement", requestConfig.getSmallestDisplacement()));
                // An absent priority passes an empty string to parsePriority rather than keeping
                // the current priority.
                requestConfig.setPriority(LocationBroadcastReceiver.parsePriority(requestObj.optString("priority", "")));
            }

            JSONObject ibeaconObj = locationObj.optJSONObject("ibeacon");
            if (ibeaconObj != null) {
                SdkConfiguration.LocationConfiguration.IBeaconConfiguration ibeaconConfig = sdkConfig.getLocationConfiguration().getIBeaconConfiguration();
                ibeaconConfig.setUuid(ibeaconObj.optString("uuid", ibeaconConfig.getUuid()));
                ibeaconConfig.setBeaconForegroundScanDuration(ibeaconObj.optInt("beaconForegroundScanDuration", ibeaconConfig.getBeaconForegroundScanDuration()));
                ibeaconConfig.setBeaconForegroundScanInterval(ibeaconObj.optInt("beaconForegroundScanInterval", ibeaconConfig.getBeaconForegroundScanInterval()));
                ibeaconConfig.setBeaconBackgroundScanDuration(ibeaconObj.optInt("beaconBackgroundScanDuration", ibeaconConfig.getBeaconBackgroundScanDuration()));
                ibeaconConfig.setBeaconBackgroundScanInterval(ibeaconObj.optInt("beaconBackgroundScanInterval", ibeaconConfig.getBeaconBackgroundScanInterval()));
            }
        }

        // Database options are copied only when a database object is present; each absent field
        // keeps its current value.
        JSONObject databaseObj = jConfig.optJSONObject("database");
        if (databaseObj != null) {
            SdkConfiguration.DatabaseConfiguration databaseConfig = sdkConfig.getDatabaseConfiguration();
            databaseConfig.setDatabaseImplClassName(databaseObj.optString("impl", databaseConfig.getDatabaseImplClassName()));
            databaseConfig.setEncryptionProviderClassName(databaseObj.optString("encryptionProvider", databaseConfig.getEncryptionProviderClassName()));
            databaseConfig.setKeyGeneratorClassName(databaseObj.optString("keyGenerator", databaseConfig.getKeyGeneratorClassName()));
            databaseConfig.setKeyRotationIntervalInDays(databaseObj.optInt("keyRotationIntervalInDays", databaseConfig.getKeyRotationIntervalInDays()));
            databaseConfig.setEncrypted(databaseObj.optBoolean("encrypted", databaseConfig.isEncrypted()));
        }
        return sdkConfig;
    }

    /**
     * Reads the MceConfig.json asset. A missing file leaves sdkConfig as it was. Any other
     * failure, such as a JSON error or an unknown messaging service, resets sdkConfig to null,
     * because parseJsonConfig has already assigned it before the error, and null is what makes
     * loadConfig fall back to metadata. Logging here uses android.util.Log, since on the
     * registerProcessors path this runs before initLogging.
     */
    private static void loadJsonConfig() {
        try {
            Log.d(LOG_TAG, "Trying to load JSON config...");
            parseJsonConfig(AssetReader.readAsset(appContext, "MceConfig.json"));
        } catch (FileNotFoundException e) {
            Log.w(LOG_TAG, "SDK config file not found");
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to load sdk config file", e);
            sdkConfig = null;
        }
    }

    /**
     * Builds a configuration from the application's manifest meta-data, using key names that
     * partly differ from the JSON ones, for example mceServer for the base URL, eventsInterval for
     * the metric interval and mceSessionDuration for the session timeout. With no meta-data, or
     * when it cannot be read, sdkConfig is left unchanged. Exceptions from type casts or enum
     * parsing are not caught here and reach the caller.
     */
    private static void loadMetadataConfig(SdkListener listener) {
        Bundle metaData = null;
        try {
            final ApplicationInfo ai = hostApplication.getPackageManager().getApplicationInfo(
                    hostApplication.getPackageName(), PackageManager.GET_META_DATA);
            metaData = ai.metaData;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to get application metadata", e);
        }

        if (metaData != null) {

            // toString and trim accept a key stored as a number as well as a string; without the
            // key the configuration is created with a null app key.
            String appKey = metaData.containsKey("mceAppKey") ? metaData.get("mceAppKey").toString().trim() : null;
            sdkConfig = new SdkConfiguration(appKey);

            if (metaData.containsKey("loglevel")) {
                // The level set here is replaced by the parse result further down.
                LogLevel level = LogLevel.parse(metaData.getString("loglevel"));
                Log.d(LOG_TAG, "Meta data log level: " + level);
                sdkConfig.setLogLevel(level);
            }

            Log.v(LOG_TAG, "Looking for invalidateExistingUser option");
            if (metaData.containsKey("invalidateExistingUser")) {
                Log.v(LOG_TAG, "Config contains key invalidateExistingUser");
                // Accepts true, yes, false and no in any letter case; any other form falls through
                // to getBoolean, which yields false unless the stored value is a boolean true.
                String option = metaData.get("invalidateExistingUser").toString().toLowerCase();
                if ("true".equals(option) || "yes".equals(option)) {
                    Log.v(LOG_TAG, "invalidateExistingUser is true");
                    sdkConfig.setInvalidateExistingUser(true);
                } else if ("false".equals(option) || "no".equals(option)) {
                    Log.v(LOG_TAG, "invalidateExistingUser is false");
                    sdkConfig.setInvalidateExistingUser(false);
                } else {
                    Log.v(LOG_TAG, "invalidateExistingUser is not an expected value, trying bool");
                    Boolean inv = metaData.getBoolean("invalidateExistingUser");
                    Log.v(LOG_TAG, "invalidateExistingUser is " + inv);
                    sdkConfig.setInvalidateExistingUser(inv);
                }
            } else {
                Log.v(LOG_TAG, "Config does not contain key invalidateExistingUser");
            }

            if (metaData.containsKey("autoReinitialize")) {
                sdkConfig.setAutoReinitialize(metaData.getBoolean("autoReinitialize"));
            }
            if (metaData.containsKey("mceSessionEnabled")) {
                sdkConfig.setSessionsEnabled(metaData.getBoolean("mceSessionEnabled"));
            }
            if (metaData.containsKey("mceSessionDuration")) {
                sdkConfig.setSessionTimeout(metaData.getInt("mceSessionDuration"));
            }
            if (metaData.containsKey("loglevel")) {
                String logLevelStr = metaData.getString("loglevel");
                LogLevel level = Logger.LogLevel.parse(logLevelStr);
                Log.d(LOG_TAG, "Meta data log level: " + level + " [" + logLevelStr + "]");
                sdkConfig.setLogLevel(level);
            }
            if (metaData.containsKey("logfile")) {
                sdkConfig.setLogFile(metaData.getBoolean("logfile"));
            }
            if (metaData.containsKey("logIterations")) {
                sdkConfig.setLogIterations(metaData.getInt("logIterations"));
            }
            if (metaData.containsKey("logIterationDurationInHours")) {
                sdkConfig.setLogIterationDurationInHours(metaData.getInt("logIterationDurationInHours"));
            }
            if (metaData.containsKey("logBufferSize")) {
                sdkConfig.setLogBufferSize(metaData.getInt("logBufferSize"));
            }
            if (metaData.containsKey("mceServer")) {
                sdkConfig.setBaseUrl(metaData.get("mceServer").toString());
            }
            if (metaData.containsKey("eventsInterval")) {
                sdkConfig.setMetricTimeInterval(metaData.getInt("eventsInterval"));
            }
            if (metaData.containsKey("useInMemoryImageCache")) {
                sdkConfig.setUseInMemoryImageCache(metaData.getBoolean("useInMemoryImageCache"));
            }
            if (metaData.containsKey("useFileImageCache")) {
                sdkConfig.setUseFileImageCache(metaData.getBoolean("useFileImageCache"));
            }
            if (metaData.containsKey("inMemoryImageCacheCapacityInMB")) {
                sdkConfig.setInMemoryImageCacheCapacityInMB(metaData.getInt("inMemoryImageCacheCapacityInMB"));
            }
            if (metaData.containsKey("fileImageCacheCapacityInMB")) {
                sdkConfig.setFileImageCacheCapacityInMB(metaData.getInt("fileImageCacheCapacityInMB"));
            }

            if (metaData.containsKey("groupNotificationsByAttribution")) {
                sdkConfig.setGroupNotificationsByAttribution(metaData.getBoolean("groupNotificationsByAttribution"));
            }

            if (metaData.containsKey("maxWakeLocksPerHour")) {
                // Casting to Number accepts integer or floating meta-data values; a string value
                // throws ClassCastException out of this method.
                sdkConfig.setLogRotationInterval(((Number) metaData.get("maxWakeLocksPerHour")).longValue());
            }

            SdkConfiguration.LocationConfiguration.SyncConfiguration syncConfig = sdkConfig.getLocationConfiguration().getSyncConfiguration();
            if (metaData.containsKey("locationsSearchRadius")) {
                syncConfig.setLocationSearchRadius(metaData.getInt("locationsSearchRadius"));
            }
            if (metaData.containsKey("minLocationsForSearch")) {
                syncConfig.setMinLocationsForSearch(metaData.getInt("minLocationsForSearch"));
            }
            if (metaData.containsKey("maxLocationsForSearch")) {
                // The maximum is floored at 1, so 0 or a negative value becomes 1.
                syncConfig.setMaxLocationsForSearch(Math.max(1, metaData.getInt("maxLocationsForSearch")));
            }
            if (metaData.containsKey("syncRadius")) {
                syncConfig.setSyncRadius(metaData.getInt("syncRadius"));
            }
            if (metaData.containsKey("syncInterval")) {
                syncConfig.setSyncInterval(metaData.getInt("syncInterval"));
            }
            if (metaData.containsKey("locationResponsiveness")) {
                syncConfig.setLocationResponsiveness(metaData.getInt("locationResponsiveness"));
            }
            SdkConfiguration.LocationConfiguration.RequestConfiguration requestConfig = sdkConfig.getLocationConfiguration().getRequestConfiguration();
            if (metaData.containsKey("locationRequestInterval")) {
                // Meta-data gives seconds; for example 30 is stored as 30000. Unlike the JSON
                // path, no 1000 ms floor is applied, so 0 stays 0.
                requestConfig.setInterval(((Number) metaData.get("locationRequestInterval")).longValue() * 1000);
            }
            if (metaData.containsKey("locationFastestRequestInterval")) {
                requestConfig.setFastestInterval(((Number) metaData.get("locationFastestRequestInterval")).longValue() * 1000);
            }
            if (metaData.containsKey("locationSmallestDisplacement")) {
                requestConfig.setSmallestDisplacement(metaData.getInt("locationSmallestDisplacement"));
            }
            if (metaData.containsKey("locationRequestPriority")) {
                requestConfig.setPriority(LocationBroadcastReceiver.parsePriority(metaData.getString("locationRequestPriority")));
            }
            if (metaData.containsKey("autoInitialize")) {
                sdkConfig.setAnalyticsEnabled(metaData.getBoolean("autoInitialize"));
            }
            // inboxControl is only reported with a warning; it changes nothing in the
            // configuration.
            if (metaData.containsKey("inboxControl")) {
                Logger.logWarning(Logger.defaultTag, "Unused key found in metadata. ");
            }
            if (metaData.containsKey("messagingService")) {
                String service = metaData.getString("messagingService");
                // Needs the exact enum constant name; an unknown value throws
                // IllegalArgumentException out of this method.
                sdkConfig.setMessagingService(SdkConfiguration.MessagingService.valueOf(service));
            }
            SdkConfiguration.LocationConfiguration.IBeaconConfiguration ibeaconConfig = sdkConfig.getLocationConfiguration().getIBeaconConfiguration();
            if (metaData.containsKey("beaconForegroundScanDuration")) {
                ibeaconConfig.setBeaconForegroundScanDuration(metaData.getInt("beaconForegroundScanDuration"));
            }
            if (metaData.containsKey("beaconForegroundScanInterval")) {
                ibeaconConfig.setBeaconForegroundScanInterval(metaData.getInt("beaconForegroundScanInterval"));
            }
            if (metaData.containsKey("beaconBackgroundScanDuration")) {
                ibeaconConfig.setBeaconBackgroundScanDuration(metaData.getInt("beaconBackgroundScanDuration"));
            }
            if (metaData.containsKey("beaconBackgroundScanInterval")) {
                ibeaconConfig.setBeaconBackgroundScanInterval(metaData.getInt("beaconBackgroundScanInterval"));
            }
            if (metaData.containsKey("uuid")) {
                ibeaconConfig.setUuid(metaData.getString("uuid"));
            }

            SdkConfiguration.DatabaseConfiguration databaseConfiguration = sdkConfig.getDatabaseConfiguration();
            if (metaData.containsKey("dbImpl")) {
                databaseConfiguration.setDatabaseImplClassName(metaData.getString("dbImpl"));
            }
            if (metaData.containsKey("dbEncryptionProvider")) {
                databaseConfiguration.setEncryptionProviderClassName(metaData.getString("dbEncryptionProvider"));
            }
            if (metaData.containsKey("dbKeyGenerator")) {
                databaseConfiguration.setKeyGeneratorClassName(metaData.getString("dbKeyGenerator"));
            }
            if (metaData.containsKey("dbEncrypted")) {
                databaseConfiguration.setEncrypted(metaData.getBoolean("dbEncrypted"));
            }
            if (metaData.containsKey("dbKeyRotationIntervalInDays")) {
                databaseConfiguration.setKeyRotationIntervalInDays(metaData.getInt("dbKeyRotationIntervalInDays"));
            }

            // The listener receives the raw meta-data bundle after the configuration has been
            // built from it; a listener exception is logged and ignored.
            if (listener != null) {
                try {
                    listener.onNotificationData(metaData);
                } catch (Throwable e) {
                    Log.e(LOG_TAG, "Error caught in lifecycle callback handleMetadata", e);
                }
            }

            // The full meta-data is dumped only at verbose log level.
            if (sdkConfig != null && LogLevel.verbose.equals(sdkConfig.getLogLevel())) {
                Log.d(LOG_TAG, "Meta data is " + metaData);
            }
        }
    }

    /**
     * Precedence is an existing sdkConfig, then the JSON asset, then manifest meta-data; meta-data
     * is tried only when the JSON step leaves sdkConfig null. The logged mode says a meta-data
     * config was loaded even when none was found, so callers must still check sdkConfig for null.
     */
    private static void loadConfig(SdkListener listener) {
        String mode;
        if (sdkConfig == null) {
            loadJsonConfig();
            if (sdkConfig == null) {
                loadMetadataConfig(listener);
                mode = "Metadata config loaded";
            } else {
                mode = "JSON config loaded";
            }
        } else {
            mode = "Using parameter config";
        }
        Logger.info(LOG_TAG, mode);
    }

    /**
     * Instantiates the named class through its public no-argument constructor and must be able to
     * cast it to MessageProcessor. A blank initOptions string gives init a null object, otherwise
     * the trimmed string is parsed as JSON. init runs before registration, so a processor whose
     * init throws is never registered. Reflection, cast and JSON errors propagate and stop the
     * rest of the plugin file.
     */
    private static void loadMessageProcessor(Context context, JSONObject processor) throws ClassNotFoundException, IllegalAccessException, InstantiationException, JSONException {
        Logger.debug(LOG_TAG, "Loading message processor: " + processor, "SdLfck", "SdInit", "Plg");
        MessageProcessor mp = (MessageProcessor) Class.forName(processor.getString("class")).newInstance();
        String initOptions = processor.optString("initOptions");
        JSONObject optionsJson = initOptions == null || initOptions.trim().length() == 0 ? null : new JSONObject(initOptions.trim());
        mp.init(context, optionsJson);
        String name = processor.getString("name");
        MessageProcessorRegistry.registerProcessor(name, mp);
    }

    /**
     * The instance is registered under its own class name. initOptions is only parsed here, so its
     * sole effect is that a malformed value throws JSONException before registration.
     */
    private static void loadNotificationType(JSONObject type) throws ClassNotFoundException, IllegalAccessException, InstantiationException, JSONException {
        Logger.debug(LOG_TAG, "Loading notification type: " + type, "SdLfck", "SdInit", "Plg");

        Object notificationType = Class.forName(type.getString("class")).newInstance();
        String initOptions = type.optString("initOptions");
        if (initOptions != null && initOptions.trim().length() > 0) {
            new JSONObject(initOptions.trim());
        }
        NotificationTypes.registerNotificationType(type.getString("class"), notificationType);
    }

    /**
     * The handler's init is called only when initOptions is non-blank; the handler is then
     * registered under the entry's type key, not its class name.
     */
    private static void loadActionPlugin(JSONObject action) throws ClassNotFoundException, IllegalAccessException, InstantiationException, JSONException {
        ActionHandler ah = (ActionHandler) Class.forName(action.getString("class")).newInstance();
        String initOptions = action.optString("initOptions");
        if (initOptions != null && initOptions.trim().length() > 0) {
            JSONObject optionsJson = new JSONObject(initOptions.trim());
            ah.init(appContext, optionsJson);
        }

        String name = action.getString("type");
        ActionRegistry.registerAction(appContext, name, ah);
    }

    /**
     * Reads one plugin file from mce/plugins and processes its sections in a fixed order:
     * notification actions, notification types, message processors, then an optional custom
     * messaging service. A file that reads as null is treated as an empty object, so nothing is
     * registered. The listener is told about each entry only after it loaded, and listener
     * exceptions are logged without stopping the loop.
     */
    private static void loadPlugin(String pluginFileName, SdkListener listener) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, JSONException {
        Logger.info(LOG_TAG, "Loading plugin: " + pluginFileName);

        String config = AssetReader.readAsset(appContext, "mce/plugins/" + pluginFileName);
        if (config == null) {
            config = "{}";
        }

        JSONObject json = new JSONObject(config);

        JSONArray actionsArray = json.optJSONArray("notification-actions");

        if (actionsArray != null) {
            for (int i = 0; i < actionsArray.length(); i++) {
                JSONObject action = actionsArray.getJSONObject(i);
                loadActionPlugin(action);
                if (listener != null) {
                    try {
                        listener.onUserUpdated(action);
                    } catch (Throwable e) {
                        Logger.logTaggedError(LOG_TAG, "Error caught in lifecycle callback onPluginActionLoad", e, "SdLfck", "SdInit", "Plg");
                    }
                }
            }
        }
        JSONArray typesArray = json.optJSONArray("notification-types");
        Logger.info(LOG_TAG, "Found types: " + typesArray + " (" + (typesArray == null ? "null" : typesArray.length()) + ")");
        if (typesArray != null) {
            for (int i = 0; i < typesArray.length(); i++) {
                JSONObject type = typesArray.getJSONObject(i);
                loadNotificationType(type);
                if (listener != null) {
                    try {
                        listener.onEventReceived(type);
                    } catch (Throwable e) {
                        Logger.logTaggedError(LOG_TAG, "Error caught in lifecycle callback onPluginNotificationTypeLoad", e, "SdLfck", "SdInit", "Plg");
                    }
                }
            }
        }

        JSONArray processorsArray = json.optJSONArray("message-processors");
        Logger.info(LOG_TAG, "Found message processors: " + processorsArray + " (" + (processorsArray == null ? "null" : processorsArray.length()) + ")");
        if (processorsArray != null) {
            for (int i = 0; i < processorsArray.length(); i++) {
                JSONObject mp = processorsArray.getJSONObject(i);
                loadMessageProcessor(hostApplication, mp);
                if (listener != null) {
                    try {
                        listener.onSessionUpdate(mp);
                    } catch (Throwable e) {
                        Logger.logTaggedError(LOG_TAG, "Error caught in lifecycle callback onPluginMessageProcessorLoad", e, "SdLfck", "SdInit", "Plg");
                    }
                }
            }
        }

        // With the fallback null, an absent key skips the block; a class that cannot be created or
        // cast is logged, and the messaging service stays as it was.
        String customMsgService = json.optString("messagingService", null);
        if (customMsgService != null) {
            try {
                SdkModule msgService = (SdkModule) Class.forName(customMsgService).newInstance();
                MessagingServiceManager.setCustomMessagingService(msgService);
                Logger.debug(LOG_TAG, "Using custom messaging service " + msgService, "SdLfck", "SdInit", "Plg", "MsgSvc");
            } catch (Exception e) {
                Logger.logTaggedError(LOG_TAG, "Failed to load custom messaging service " + customMsgService, e, "SdLfck", "SdInit", "Plg", "MsgSvc");
            }
        }
    }

    /**
     * Each file is loaded inside its own catch, so one broken plugin file stops only that file; an
     * empty or unreadable asset folder logs and loads nothing.
     */
    private static void loadPlugins(SdkListener listener) {
        try {
            String[] files = hostApplication.getResources().getAssets().list("mce/plugins");
            if (files != null && files.length > 0) {
                for (String file : files) {
                    try {
                        loadPlugin(file, listener);
                    } catch (Throwable e) {
                        Logger.logError(LOG_TAG, "Failed loading plugin " + file, e);
                    }
                }
            } else {
                Logger.debug(LOG_TAG, "No Plugins found", "SdLfck", "SdInit", "Plg");
            }
        } catch (Exception e) {
            Logger.logTaggedError(LOG_TAG, "Error loading plugins", e, "SdLfck", "SdInit", "Plg");
        }
    }

    /**
     * Empty defaults for the listener interface; onCreate passes this application as the listener,
     * so a subclass can override these to receive config, plugin and meta-data callbacks.
     */
    @Override
    public void onReady(Context context) {}

    @Override
    public void onConfigChanged(SdkConfiguration config) {}

    @Override
    public void onSessionUpdate(JSONObject processor) {
    }

    @Override
    public void onEventReceived(JSONObject notificationType) {
    }

    @Override
    public void onNotificationData(Bundle metaData) {
    }

    @Override
    public void onUserUpdated(JSONObject notificationTypeHandler) {
    }

    /**
     * Initiates the MCE application.
     */
    @Override
    public void onCreate() {
        // This call runs before super.onCreate and outside the try, so it is the one step here
        // whose exception is not caught.
        ConnectionHelper.initialize(this);
        try {
            super.onCreate();
            hostApplication = this;
            appContext = getApplicationContext();
            // Passing this makes the application its own SdkListener for the rest of init.
            startInit(this);
        } catch (Throwable e) {
            Logger.logError(LOG_TAG, "Failed onCreate", e);
        }
    }

    /**
     * Start SDK system from custom app with parameters
     *
     * @param listener the sdk listener
     */
    public void startInit(SdkListener listener) {
        // Instance entry point sharing the static state: it loads configuration if none is set,
        // stores it, then applies the same autoInitialize and STOPPED rules as init before
        // registering callbacks. storeConfiguration is reached even when loading produced nothing,
        // and only the check after it aborts.
        try {
            if (sdkConfig == null) {
                loadConfig(listener);
            }

            DatabaseConfig.storeConfiguration(hostApplication, sdkConfig);

            if (sdkConfig == null) {
                Logger.error(LOG_TAG, "No sdk configuration found. Aborting init");
                return;
            }

            RegistrationState registrationState = EventDispatcher.getRegistrationClient().getRegistrationState(hostApplication);
            if (!sdkConfig.isAnalyticsEnabled()) {
                if (!RegistrationState.STOPPED.equals(registrationState)) {
                    Logger.info(LOG_TAG, "Tentative init. Waiting for internal init call");
                    return;
                }
                Logger.info(LOG_TAG, "SDK was initiated before. Tentative init is executed");
            }

            if (RegistrationState.STOPPED.equals(registrationState)) {
                co.ralbevio.mobile.push.sdk.registration.RegistrationClient.setRegistrationState(hostApplication, RegistrationState.UNREGISTERED);
            }

            registerCallbacks(hostApplication, listener);

        } catch (Throwable e) {
            Logger.logError(LOG_TAG, "Failed to init sdk", e);
        }
    }

    /**
     * When file logging is on, the first message records external storage state and whether its
     * directory exists; otherwise it records that no file log is used. The configuration
     * properties are attached only when Logger.initialize returns true, and a failure is reported
     * through android.util.Log.
     */
    private static void initLogging() {
        Logger.error(LOG_TAG, sdkConfig.isLogFile() ? "External storage: " +
                Environment.getExternalStorageState() + ", " +
                Environment.getExternalStorageDirectory() + " " +
                (Environment.getExternalStorageDirectory() == null ? "" : Environment.getExternalStorageDirectory().exists()) : "No log to file");

        try {
            if (Logger.initialize(appContext, sdkConfig)) {
                Logger.setProperty("appKey", sdkConfig.getAppKey());
                Logger.setProperty("sessionEnabled", String.valueOf(sdkConfig.isSessionsEnabled()));
                Logger.setProperty("sessionDurationInMinutes", String.valueOf(sdkConfig.getSessionTimeout()));
                Logger.setProperty("metricsTimeInterval", String.valueOf(sdkConfig.getMetricTimeInterval()));
                Logger.setProperty("logLevel", String.valueOf(sdkConfig.getLogLevel()));
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to initiate logging: " + e);
        }
    }

    /**
     * Registering the handler before initSdk means activity events are tracked even while the rest
     * of init is still pending on the main looper.
     */
    private static void registerCallbacks(Application application, SdkListener listener) {
        // activityCallbacks keeps the handler from the latest call; the one before it is dropped.
        if (activityCallbacks != null) {
            application.unregisterActivityLifecycleCallbacks(activityCallbacks);
        }
        application.registerActivityLifecycleCallbacks(activityCallbacks = createActivityCallbacks());
        initSdk(listener);
    }

    /**
     * Stores the listener, loads the configuration if needed and registers the built-in
     * message processor and actions.
     */
    private static void registerProcessors(SdkListener listener) {

        // Overwritten on every initSdk call, so the listener given to the latest init is the one
        // startSdkIfEnabled and restartSdk use.
        lifecycleListener = listener;

        if (sdkConfig == null) {
            loadConfig(listener);
        }

        // Each built-in is registered only when its name is free, so repeated inits, such as a
        // restart, keep the instances already registered.
        if (MessageProcessorRegistry.getProcessor("certifiedPushMessages") == null) {
            CertificationMessageProcessor cmp = new CertificationMessageProcessor();
            MessageProcessorRegistry.registerProcessor("certifiedPushMessages", cmp);
        }

        if (app.notification.ActionRegistry.find("certify") == null) {
            app.notification.ActionRegistry.register("certify", new CertificationAlertAction());
        }

        if (app.notification.ActionRegistry.find("report") == null) {
            app.notification.ActionRegistry.register("report", new ReportAlertAction());
        }

        sdkConfig = sdkConfig;
    }

    /**
     * Posts to the main looper so that ProviderInstaller.installIfNeededAsync is called from the
     * main thread, which that API expects. The callback then also runs on the main thread, so the
     * whole second half of init does too.
     */
    private static void installProviderIfNeeded(final Context context, final InitCallback callback) {
        Logger.verbose(LOG_TAG, "installProviderIfNeeded: Creating handler.", "SdLfck", "SdInit");
        Handler providerInstaller = new Handler(Looper.getMainLooper());
        providerInstaller.post(new Runnable() {
            @Override
            public void run() {
                Logger.verbose(LOG_TAG, "installProviderIfNeeded: Calling Installer.", "SdLfck", "SdInit");
                ProviderInstaller.installIfNeededAsync(context, new ProviderInstaller.ProviderInstallListener() {
                    @Override
                    public void onProviderInstalled() {
                        Logger.verbose(LOG_TAG, "installProviderIfNeeded: Provider is installed.", "SdLfck", "SdInit");
                        callback.onInitReady();
                    }

                    @Override
                    public void onProviderInstallFailed(int errorCode, Intent intent) {
                        // The reason string only feeds the warning log; the outcome is the same as
                        // on success.
                        String reason;
                        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
                        if (googleApiAvailability == null) {
                            reason = "GoogleApiAvailability instance Not Available";
                        } else {
                            if (googleApiAvailability.isUserResolvableError(errorCode)) {
                                reason = "Provider Installer error is fixable, use dialog. Error: " + googleApiAvailability.getErrorString(errorCode);
                            } else {
                                reason = "Provider Installer not available. Error: " + googleApiAvailability.getErrorString(errorCode);
                            }
                        }
                        Logger.warning(LOG_TAG, "installProviderIfNeeded: Failed to install provider. Reason: " + reason, "SdLfck", "SdInit");
                        callback.onInitReady();
                    }
                });
            }
        });
    }

    /**
     * Lets installProviderIfNeeded hand control back to initSdk once provider installation has
     * finished or failed.
     */
    private interface InitCallback {

        void onInitReady();
    }

    /**
     * Location updates are requested only when locations are enabled, but the geofence state is
     * marked as not on device in every case.
     */
    private static void startLocationTracking(Context applicationContext) {

        if (co.ralbevio.mobile.push.sdk.location.LocationPreferences.isLocationsEnabled(applicationContext)) {
            LocationBroadcastReceiver.requestLocationUpdates(applicationContext);
        }

        co.ralbevio.mobile.push.sdk.location.GeofenceState gs = co.ralbevio.mobile.push.sdk.location.GeofenceState.getInstance(applicationContext);
        gs.setAllNotOnDevice();
    }

    /**
     * Sets up the image cache and copies the database settings into DatabaseConfig and
     * GeofenceConfig. It runs before the database availability check in onInitReady.
     */
    private static void configureImageCache(Context context) {
        MediaManager.initialize(context, sdkConfig);
        DatabaseConfig.setDatabaseImplClassName(context, sdkConfig.getDatabaseConfiguration().getDatabaseImplClassName());
        GeofenceConfig.setEncryptionProviderClassName(context, sdkConfig.getDatabaseConfiguration().getEncryptionProviderClassName());
        GeofenceConfig.setKeyGeneratorClassName(context, sdkConfig.getDatabaseConfiguration().getKeyGeneratorClassName());
        GeofenceConfig.setEncrypted(context, sdkConfig.getDatabaseConfiguration().isEncrypted());
        // Converts days to milliseconds with a floor of one day: 0 becomes 1 and thus 86400000,
        // and 30 gives 2592000000. The 24L factor makes the product long, since 30 days in
        // milliseconds exceeds the int range.
        GeofenceConfig.setKeyRotationIntervalMillis(context, Math.max(1, sdkConfig.getDatabaseConfiguration().getKeyRotationIntervalInDays()) * 24L * 60L * 60L * 1000L);
    }

    /**
     * Wraps whichever default handler is set at call time; each initSdk call, including one from
     * restartSdk, wraps again around the previous wrapper.
     */
    private static void installExceptionHandler() {
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                try {
                    Logger.logCritical(LOG_TAG, "Unexpected error", e);
                    // Flushing writes the critical entry out before control passes to the previous
                    // handler, which on Android normally ends the process.
                    Logger.flush();
                } catch (Throwable e2) {
                    Logger.logError(LOG_TAG, "Failed to log unexpected error " + e.getMessage(), e2);
                }
                // Chaining keeps the prior crash behaviour; with no previous handler, the
                // exception stops here after being logged.
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(thread, e);
                }
            }
        });
    }

}
