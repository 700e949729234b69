/*
 * Implements the registration client API. start hands its work to the executor, which applies the
 * SDK configuration and then either does first-open setup with a full registration or reconciles a
 * reopened app. Reopening compares delivery channel enablement and app keys with stored values and
 * issues an app key update, a registration update or nothing. It then queues any device attribute
 * changes. The remaining public members read and write RegistrationPreferences and
 * DeviceTokenStore, the state shared with PhoneHomeManager and RegistrationIntentService.
 */
package co.ralbevio.mobile.push.sdk.registration;

import android.content.Context;
import android.content.pm.PackageManager;

import client.RegistrationClientApi;
import client.UserInfo;
import app.mce.RegistrationState;
import app.mce.SdkConfiguration;
import app.net.Logger;
import co.ralbevio.mobile.push.sdk.attributes.AttributesQueueConsumer;
import delivery.DeviceTokenStore;
import app.mce.EventDispatcher;
import device.DeviceAttributes;
import storage.DatabaseConfig;
import messaging.MessagingServiceManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONException;

public class RegistrationClient implements RegistrationClientApi {

    /**
     * Runs the body of start; the caller supplies it and so chooses the thread.
     */
    private Executor executor;

    public RegistrationClient(Executor executor) {
        this.executor = executor;
    }

    /**
     * Errors are logged and not rethrown, so the rest of start still completes.
     */
    private void updateDeviceAttributes(Context context) {
        String errorMessage = "Failed to update device attributes";
        Exception error;
        try {
            Logger.i(RegistrationClient.class.getSimpleName(), "Comparing device attributes...");
            List attributes = DeviceAttributes.getDeviceAttributes(context);
            // An empty list queues nothing.
            if(!attributes.isEmpty()) {
                AttributesQueueConsumer.consume(context, attributes, true, true, null);
            }
            // Returns on success so the shared error log below runs only after a caught exception.
            return;
        } catch (PackageManager.NameNotFoundException e) {
            error = e;
            errorMessage = "Failed to retrieve device attributes";
        } catch (JSONException e) {
            error = e;
        }
        // A JSONException keeps the default message, while a missing package gets the more
        // specific one.
        Logger.e(RegistrationClient.class.getSimpleName(), errorMessage, error);
    }

    /* Return true if registration was reset */
    private boolean resetRegistrationIfChannelChanged(SdkConfiguration configuration, Context context){
        // The delivery channel change check happens after the configuration is passed to
        // EventDispatcher, and only a detected change clears the stored device token.
        boolean wasReset = false;
        EventDispatcher.updateConfiguration(context, configuration);
        if(EventDispatcher.hasDeliveryChannelChanged(configuration, context)){
            Logger.i(RegistrationClient.class.getSimpleName(), "Delivery channel update detected. Setting registration id to null");
            DeviceTokenStore.setDeviceToken(context, null);
            wasReset = true;
        }
        return wasReset;
    }

    private void handleAppReopened(SdkConfiguration configuration, Context context) {
        Logger.i(RegistrationClient.class.getSimpleName(), "Application was opened before " + configuration);
        // The previous enablement is read before it is overwritten below, so the third branch can
        // detect a toggle.
        boolean wasChannelEnabled = DeviceTokenStore.isChannelEnabled(context);
        boolean isChannelEnabled = EventDispatcher.isDeliveryChannelEnabled(context, configuration);
        DeviceTokenStore.setChannelEnabled(context, isChannelEnabled);

        String oldAppKey = RegistrationPreferences.getAppKey(context);
        String storedOldAppKey = RegistrationPreferences.getOldAppKey(context);
        String newAppKey = EventDispatcher.getAppKey(context, configuration);
        Logger.i(RegistrationClient.class.getSimpleName(), "Comparing app keys: old: " + oldAppKey + " new: " + newAppKey);
        // Example: stored key "A" with configured key "B" resets the token if the channel changed,
        // then calls updateAppKey("A", "B").
        if (oldAppKey != null && !oldAppKey.equals(newAppKey)) {
            resetRegistrationIfChannelChanged(configuration, context);
            updateAppKey(oldAppKey, newAppKey, context);
        } else if (storedOldAppKey != null && !storedOldAppKey.equals(newAppKey)) {
            Logger.i(RegistrationClient.class.getSimpleName(), "Old appkey detected: " + storedOldAppKey + " issuing appkey update...");
            resetRegistrationIfChannelChanged(configuration, context);
            updateAppKey(storedOldAppKey, newAppKey, context);
        } else if (resetRegistrationIfChannelChanged(configuration, context) || wasChannelEnabled != isChannelEnabled) {
            RegistrationIntentService.start(context, RegistrationIntentService.Action.SDK_REGISTRATION_UPDATE);
        }
        // Runs after every branch, including when nothing else changed.
        updateDeviceAttributes(context);
    }

    public static String getChannelId(Context context) {
        return RegistrationPreferences.getChannelId(context);
    }

    public static String getOldAppKey(Context context) {
        return RegistrationPreferences.getOldAppKey(context);
    }

    /**
     * Returns 0 when the package info cannot be found.
     */
    public static int getVersionCode(Context context) {
        int appVersion = 0;
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return appVersion;
    }

    private void applyConfiguration(Context context, SdkConfiguration configuration) {
        Logger.setLogLevel(configuration.getLogLevel());
        Logger.setLocationConfiguration(configuration.getLocationConfiguration());
        DatabaseConfig.setDatabaseConfiguration(context, configuration.getDatabaseConfiguration());
        DatabaseConfig.setSessionTimeoutMillis(context, configuration.getSessionTimeoutMillis());
        DatabaseConfig.setMetricSessionTimeoutMillis(context, configuration.getSessionTimeoutMillis());
    }

    /**
     * Clears the first-open flag, records the SDK version and stores the channel enablement that
     * handleAppReopened later compares against.
     */
    private void onFirstOpen(SdkConfiguration configuration, Context context) {
        Logger.i(RegistrationClient.class.getSimpleName(), "Application is opened for the first time");
        DatabaseConfig.setFirstOpenFlag(context, false);
        EventDispatcher.updateConfiguration(context, configuration);
        RegistrationManager.storeRegisteredSdkVersion(context);
        DeviceTokenStore.setChannelEnabled(context, EventDispatcher.isDeliveryChannelEnabled(context, configuration));
        Logger.i(RegistrationClient.class.getSimpleName(), "Sdk initiated");
    }

    // Falls back to the stored stopped flag when no SDK state is stored
    public static boolean isSdkStopped(Context context) {
        if (RegistrationPreferences.getSdkState(context) == null) {
            return RegistrationPreferences.isSdkStopped(context);
        }
        return RegistrationState.STOPPED.equals(RegistrationPreferences.getSdkState(context));
    }

    public static boolean isAppKeyUpdatePending(Context context) {
        return getOldAppKey(context) != null;
    }

    /**
     * Only sets the initiated flag; no registration work starts here.
     */
    public static void markStartupPending(Context context) {
        RegistrationPreferences.setSdkInitiated(context, true);
    }

    public static void setAutoReinitialize(Context context, boolean newValue) {
        RegistrationPreferences.setAutoReinitialize(context, newValue);
    }

    public static void setInvalidateExistingUser(Context context, boolean newValue) {
        RegistrationPreferences.setInvalidateExistingUser(context, newValue);
    }

    public static void saveRegisteredVersion(Context context) {
        int versionCode = getVersionCode(context);
        Logger.i(RegistrationClient.class.getSimpleName(), "Setting registered version to " + versionCode);
        RegistrationPreferences.setRegisteredVersion(context, versionCode);
    }

    public static void setRegistrationState(Context context, RegistrationState state) {
        RegistrationPreferences.setSdkState(context, state);
    }

    /**
     * The stopped flag written here is what isSdkStopped reports while no SDK state is stored.
     */
    public static void resetRegistration(Context context, boolean isStopped) {
        RegistrationPreferences.setSdkStopped(context, isStopped);
        RegistrationPreferences.setSdkInitiated(context, false);
    }

    private void updateAppKey(String oldAppKey, String newAppKey, Context context) {
        // UPDATING is set first and makes phoneHome abort unless forced, so it cannot act on the
        // server reply while the key change is pending.
        RegistrationPreferences.setSdkState(context, RegistrationState.UPDATING);
        RegistrationPreferences.setAppKey(context, newAppKey);
        UserInfo info = getRegistrationDetails(context);
        // A stored channel id means an existing registration, so that registration is updated
        // under the new key. Without one, a full registration runs.
        if (info.getChannelId() != null) {
            Logger.i(RegistrationClient.class.getSimpleName(), "Updating appKey from " + oldAppKey + " to " + newAppKey);
            // The old key stays stored until cleared elsewhere, and handleAppReopened retries the
            // update from it on the next start.
            RegistrationPreferences.setOldAppKey(context, oldAppKey);
            Map<String, String> params = new HashMap<String, String>();
            // The old key goes along as the "appKey" extra for the registration update.
            params.put("appKey", oldAppKey);
            RegistrationIntentService.startWithExtras(context, RegistrationIntentService.Action.SDK_REGISTRATION_UPDATE, params);
        } else {
            Logger.i(RegistrationClient.class.getSimpleName(), "New appKey " + newAppKey + " with no current registration");
            RegistrationIntentService.start(context, RegistrationIntentService.Action.SDK_REGISTRATION);
        }
    }

    @Override
    public UserInfo getRegistrationDetails(Context context) {
        // Builds a fresh RegistrationInfo from the stored channel id, the stored user id and the
        // current delivery channel on each call.
        return new RegistrationInfo(RegistrationPreferences.getChannelId(context), RegistrationPreferences.getUserId(context), EventDispatcher.getDeliveryChannel(context));
    }

    @Override
    public String getStoredAppKey(Context context) {
        return RegistrationPreferences.getAppKey(context);
    }

    @Override
    public void start(final Context context, final SdkConfiguration configuration) {
        Logger.i(RegistrationClient.class.getSimpleName(), "Started with configuration: " + configuration);
        // Everything below runs on the executor, so start returns before configuration or
        // registration work is done.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Logger.i(RegistrationClient.class.getSimpleName(), "SDK onStart");
                // The configuration, including the log level, is applied before the state checks
                // so the rest of startup uses it.
                applyConfiguration(context, configuration);
                MessagingServiceManager.setMessagingService(context, configuration.getMessagingService());

                RegistrationState sdkState = RegistrationPreferences.getSdkState(context);
                // Only the UNREGISTERED state counts as a first open; any other state, including a
                // null one, takes the reopen path.
                if (RegistrationState.UNREGISTERED.equals(sdkState)) {
                    onFirstOpen(configuration, context);
                    RegistrationIntentService.start(context, RegistrationIntentService.Action.SDK_REGISTRATION);
                    Logger.i(RegistrationClient.class.getSimpleName(), "Sdk registration initiated");
                } else {
                    handleAppReopened(configuration, context);
                }

                // A disabled delivery channel only produces a warning; registration work above has
                // already been started.
                if (!EventDispatcher.isDeliveryChannelEnabled(context, configuration)) {
                    Logger.w(RegistrationClient.class.getSimpleName(), "Delivery channel " + EventDispatcher.getDeliveryChannelName(context) + " is not enabled in mce.properties");
                }
                Logger.i(RegistrationClient.class.getSimpleName(), "SDK onStart end");
            }
        });
    }

    @Override
    public RegistrationState getRegistrationState(Context context) {
        return RegistrationPreferences.getSdkState(context);
    }

    public String getDeviceToken(Context context) {
        return DeviceTokenStore.getDeviceToken(context);
    }

    public void setAppKey(Context context, String appKey) {
        RegistrationPreferences.setAppKey(context, appKey);
    }

    public void setRegistrationToken(Context context, String registrationToken) {
        DeviceTokenStore.setDeviceToken(context, registrationToken);
    }

}
