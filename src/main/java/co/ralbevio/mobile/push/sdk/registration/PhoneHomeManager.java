/*
 * Checks this device's registration with the server and brings local state in line with the reply.
 * phoneHomeOnStartup calls out only when a channel id is stored and the stored phone-home
 * frequency is 0; it runs phoneHome and a timezone update on a new thread, and leaves non-zero
 * frequencies to the scheduled phone-home job. phoneHome delegates to phoneHomeForced, which
 * fetches the phone-home URL and stores the returned frequency, rescheduling the job when it
 * changes. It then adopts the server device token and restarts, stops or re-registers the SDK
 * depending on the reported states. Finally it stores changed user and channel ids and triggers a
 * sync. restartSdk and stopSdk reach SdkController methods by reflection.
 */
package co.ralbevio.mobile.push.sdk.registration;

import android.content.Context;

import client.UserInfo;
import delivery.DeviceTokenStore;
import app.mce.EventDispatcher;
import device.ScheduledJobs;
import app.jobs.JobManager;
import app.mce.BroadcastAction;
import app.mce.RegistrationState;
import mce.SdkController;
import storage.DatabaseConfig;
import storage.PreferenceStore;
import sync.SyncManager;
import app.net.HttpHelper;
import app.net.Logger;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PhoneHomeManager {

    public static void phoneHomeOnStartup(final Context context) {
        UserInfo info = SdkController.getInstance().getUserInfo(context);
        String channelId = info.getChannelId();
        String logMessage;

        Logger.i(PhoneHomeManager.class.getSimpleName(),"Phone home on startup - channel id: " + channelId);

        // With no channel id the SDK has never registered, so only the log line below runs.
        if (channelId != null) {
            final long frequencyHours = DatabaseConfig.getPhoneHomeFrequency(context);
            Logger.i(PhoneHomeManager.class.getSimpleName(), "Phone home frequency on startup: " + frequencyHours);
            // A stored frequency of 0 means phone home happens on each app start instead of
            // through a scheduled job; any other value only gets logged here.
            if(frequencyHours == 0L){
                // Runs on its own thread so startup does not wait for the HTTP request and the
                // timezone update.
                new Thread() {
                    @Override
                    public void run() {
                        Logger.i(PhoneHomeManager.class.getSimpleName(), "Activating phone home on app startup");
                        PhoneHomeManager.phoneHome(context);
                        RegistrationManager.updateTimezone(context);
                    }
                }.start();
                // Returns early so the shared log line at the end is skipped for this path.
                return;
            } else {
                logMessage = "Phone home frequency: " + frequencyHours;
            }
        } else {
            logMessage = "SDK not registered yet. No phone home";
        }
        Logger.i(PhoneHomeManager.class.getSimpleName(), logMessage);
    }

    public static boolean phoneHome(Context context){
        return phoneHomeForced(context, false);
    }

    /**
     * Returns true when the reply was fully handled or led to a restart or stop. Returns false
     * when the app key update blocks the call, on a non-200 reply, when parsing or I/O fails, or
     * when the reply lacks ids.
     */
    public static boolean phoneHomeForced(Context context, boolean forceUpdate) {
        Logger.d(PhoneHomeManager.class.getSimpleName(), "Attempt to phone home.");
        // UPDATING is set by RegistrationClient.updateAppKey while an app key change is in flight;
        // forceUpdate lets the caller phone home anyway.
        if (!forceUpdate && RegistrationState.UPDATING.equals(RegistrationPreferences.getSdkState(context))) {
            Logger.i(PhoneHomeManager.class.getSimpleName(), "SDK appkey is being updated. Aborting phone home");
            return false;
        }
        // Read before the request so the reply's frequency can be compared with it.
        long currentHours = DatabaseConfig.getPhoneHomeFrequency(context);
        try {
            HttpHelper.HttpResult httpResult = HttpHelper.get(RegistrationPreferences.urls.getPhoneHomeUrl(context));
            if (httpResult.getCode() == 200) {
                JSONObject json = new JSONObject(httpResult.getBody());
                // An absent frequency becomes 0, which switches the app to phoning home on
                // startup.
                long newFrequency = json.optLong("phoneHomeFrequencyHours", 0L);
                String registrationState = json.optString("registrationState");
                String serverToken = json.optString("deviceToken");
                String userState = json.optString("userState");
                String channelState = json.optString("channelState");

                // Both values are read before anything below changes them, so every later check
                // sees the state from before this reply.
                String sdkToken = DeviceTokenStore.getDeviceToken(context);
                boolean wasPreviouslyRegistered = DeviceTokenStore.isDeviceTokenRegistered(context);

                Logger.i(PhoneHomeManager.class.getSimpleName(), "Server registration state: " + registrationState);
                Logger.i(PhoneHomeManager.class.getSimpleName(), "Server device token: " + serverToken);
                Logger.i(PhoneHomeManager.class.getSimpleName(), "Server user state: " + userState);
                Logger.i(PhoneHomeManager.class.getSimpleName(), "Sdk device token: " + sdkToken);
                Logger.i(PhoneHomeManager.class.getSimpleName(), "SDK token was registered: " + wasPreviouslyRegistered);

                // Example: stored 0 and server 24 stores 24, cancels the job and schedules a new
                // one. Server 0 with stored 24 only cancels, and later starts phone home on
                // launch.
                if (newFrequency != currentHours) {
                    DatabaseConfig.setPhoneHomeFrequency(context, newFrequency);
                    // The existing job is cancelled first so a changed interval replaces the old
                    // schedule instead of running beside it.
                    JobManager.cancelJob(context, ScheduledJobs.getPhoneHomeJob().getClass());
                    if(newFrequency != 0) {
                        JobManager.scheduleDelayedJob(context, ScheduledJobs.getPhoneHomeJob(), null, false);
                    }
                }
                // The server token is adopted only when no local token is stored; an existing
                // local token is never overwritten here.
                if (sdkToken.length() == 0 && serverToken != null) {
                    Logger.i(PhoneHomeManager.class.getSimpleName(), "Updating device token from " + sdkToken + " to " + serverToken);
                    DeviceTokenStore.setDeviceToken(context, serverToken);
                }
                // The checks run in a fixed order: channel state, then user state, then
                // registration state. Only the first match acts, and the first two always end the
                // call with true.
                if ("unknown".equals(channelState)) {
                    Logger.i(PhoneHomeManager.class.getSimpleName(), "Channel state is unknown...");
                    restartSdk(context);
                    return true;
                } else if ("deleted".equals(userState)) {
                    Logger.i(PhoneHomeManager.class.getSimpleName(), "User is deleted...");
                    // The GDPR flag is set before the SDK is either restarted or stopped.
                    RegistrationPreferences.setGdpr(context, true);

                    if (RegistrationPreferences.getAutoReinitialize(context)) {
                        restartSdk(context);
                    } else {
                        stopSdk(context);
                        RegistrationPreferences.setSdkStopped(context, true);
                    }
                    return true;
                } else if ("unregistered".equals(registrationState)) {
                    // sdkToken still holds the value read before the adoption above, so a token
                    // adopted in this same call does not trigger a restart. An unregistered device
                    // with no local token falls through to the id handling.
                    if (sdkToken.length() > 0) {
                        // Server invalid - re-initiate sdk
                        Logger.i(PhoneHomeManager.class.getSimpleName(), "Device is unregistered on server and registered in SDK data. Restarting SDK...");
                        restartSdk(context);
                        return true;
                    }
                } else {
                    // Only a token that was already registered gets its registered value replaced
                    // by the server's. The comparison uses the pre-adoption local token, so an
                    // empty local token against server token "x" counts as a mismatch and starts a
                    // channel update.
                    if (wasPreviouslyRegistered) {
                        DeviceTokenStore.setRegisteredToken(context, serverToken);
                        if (!sdkToken.equals(serverToken)) {
                            Logger.i(PhoneHomeManager.class.getSimpleName(), "Unmatched registration token. SDK: " + sdkToken + ", server: " + serverToken);
                            Logger.i(PhoneHomeManager.class.getSimpleName(), "Updating delivery channel registration...");
                            RegistrationIntentService.start(context, RegistrationIntentService.Action.DELIVERY_CHANNEL_REGISTRATION_UPDATE);
                        }
                    }
                }

                // Set when either the user id or the channel id differs from the stored one, so
                // one broadcast and one sync cover both changes.
                boolean notificationChange = false;
                String userId = json.getString("userId");
                if (userId != null) {
                    Logger.i(PhoneHomeManager.class.getSimpleName(), "Found user id in response: " + userId);
                    String currentUserId = RegistrationPreferences.getUserId(context);

                    if (!userId.equals(currentUserId)) {
                        Logger.i(PhoneHomeManager.class.getSimpleName(), "Replacing current user id: " + currentUserId);
                        RegistrationPreferences.setUserId(context, userId);
                        notificationChange = true;
                    }

                    String channelId = json.getString("channelId");
                    Logger.i(PhoneHomeManager.class.getSimpleName(), "Found channel id in response: " + channelId);
                    if (channelId != null) {
                        String currentChannelId = RegistrationPreferences.getChannelId(context);

                        if (!channelId.equals(currentChannelId)) {
                            Logger.i(PhoneHomeManager.class.getSimpleName(), "Replacing current channel id: " + currentChannelId);
                            RegistrationPreferences.setChannelId(context, channelId);
                            notificationChange = true;
                        }

                        // When ids changed, the SDK broadcasts the registration change, sets the
                        // sync override preference and then requests a sync, in that order.
                        if (notificationChange) {
                            EventDispatcher.sendBroadcast(context, BroadcastAction.SDK_REGISTRATION_CHANGED, null, null);
                            PreferenceStore.putBoolean(context, "MCE_CAN_SYNC_OVERRIDE", true);
                            SyncManager.requestSync(context, null);
                        }

                    } else {
                        Logger.i(PhoneHomeManager.class.getSimpleName(), "No channel id was found in response");
                        return false;
                    }

                } else {
                    Logger.i(PhoneHomeManager.class.getSimpleName(), "No user id was found in response");
                    return false;
                }

                return true;
            } else {
                // Any non-200 status is logged and reported as false, and no local state is
                // touched.
                Logger.e(PhoneHomeManager.class.getSimpleName(), "Error phoning home: " + httpResult.toString());
                Logger.e(PhoneHomeManager.class.getSimpleName(), "HTTP CODE=" + httpResult.getCode() + " ,HTTP Response= " + httpResult.getMessage());
                return false;
            }
        } catch (MalformedURLException e){
            Logger.e(PhoneHomeManager.class.getSimpleName(), "Error while phoning home. Malformed registration URL.", e);
        } catch (JSONException | IOException e) {
            Logger.e(PhoneHomeManager.class.getSimpleName(), "Error while phoning home", e);
        }
        // Reached only after one of the caught exceptions; state changes made before the failure
        // are kept.
        return false;
    }

    protected static void restartSdk(Context context) {
        try {
            // Looks up a static SdkController method taking a Context, makes it accessible and
            // invokes it with no instance. Any failure is logged and swallowed, so phoneHomeForced
            // still returns true.
            Method restartSdkMethod = SdkController.class.getDeclaredMethod("k", Context.class);
            restartSdkMethod.setAccessible(true);
            restartSdkMethod.invoke(null, context);
        } catch (Exception e) {
            Logger.e(PhoneHomeManager.class.getSimpleName(), "Failed to restart sdk", e);
        }
    }

    protected static void stopSdk(Context context) {
        try {
            // Same reflective pattern, with true passed as the boolean argument; failures are only
            // logged.
            Method stopSdkMethod = SdkController.class.getDeclaredMethod("m", Context.class, boolean.class);
            stopSdkMethod.setAccessible(true);
            stopSdkMethod.invoke(null, context, true);
        } catch (Exception e) {
            Logger.e(PhoneHomeManager.class.getSimpleName(), "Failed to stop sdk", e);
        }
    }
}
