/*
 * Typed get and set accessors over PreferenceStore for registration data: SDK state, channel and
 * user ids, current and old app keys, version markers and several flags. Each accessor reads or
 * writes one fixed key, with defaults of null for ids and state, an empty string for the app key,
 * true for autoReinitialize and false for the other flags. The install id is not stored but read
 * from the system ANDROID_ID setting on each call. The nested RegistrationUrls builds the endpoint
 * URLs that RegistrationManager calls.
 */
package co.ralbevio.mobile.push.sdk.registration;

import android.content.Context;
import android.provider.Settings;

import storage.PreferenceStore;
import endpoints.UrlBuilder;

import app.mce.RegistrationState;

import app.net.Logger;

import client.UserInfo;
import app.mce.SdkCore;

public abstract class RegistrationPreferences extends PreferenceStore {

    private static String oldAppKeyPref = "oldAppKey";
    /**
     * Single shared builder through which RegistrationManager obtains its registration, update and
     * timezone URLs.
     */
    final static RegistrationUrls urls = new RegistrationUrls();

    /**
     * Each get method passes getBaseUrl() to the matching build method, which hands buildUrl the
     * version segment "3.0" followed by fixed and id segments in order.
     */
    static class RegistrationUrls extends UrlBuilder {

        final String getPhoneHomeUrl(Context context) {
            return buildAdminUrl(getBaseUrl(), context);
        }

        /**
         * Takes the app key and user info from the SdkCore instance, not from the stored preferences
         * below.
         */
        final String buildAdminUrl(String baseUrl, Context context) {
            UserInfo userInfo = SdkCore.getInstance().getUserInfo(context);
            return buildUrl(baseUrl, "3.0", "apps", SdkCore.getInstance().getAppKey(context),
                    "users", userInfo.getUserId(), "channels", userInfo.getChannelId(), "admin");
        }

        final String getRegistrationUrl(Context context) {
            return buildRegistrationUrl(getBaseUrl(), context);
        }

        final String getGcmRegistrationUrl(Context context, String newAppKey) {
            return buildGcmRegistrationUrl(getBaseUrl(), context, newAppKey);
        }

        final String buildRegistrationUrl(String baseUrl, Context context) {
            return buildGcmRegistrationUrl(baseUrl, context, null);
        }

        /**
         * A null newAppKey falls back to the stored app key; buildRegistrationUrl always passes
         * null.
         */
        final String buildGcmRegistrationUrl(String baseUrl, Context context, String newAppKey) {
            return buildUrl(baseUrl, "3.0", "registration","gcm", newAppKey==null?getAppKey(context):newAppKey);
        }

        final String getTimezoneUrl(Context context) {
            return buildTimezoneUrl(getBaseUrl(), context);
        }

        /**
         * Unlike buildAdminUrl, every id here comes from the stored preferences, so the channel id
         * is the one saved by register.
         */
        final String buildTimezoneUrl(String baseUrl, Context context) {
            return buildUrl(baseUrl, "3.0", "apps", getAppKey(context),
                    "users", getUserId(context), "channels", getChannelId(context), "timezoneId");
        }
    }

    static void setSdkState(Context context, RegistrationState state) {
        Logger.debugTagged("RegistrationPreferences", "Sdk state is set to " + state, "SdLfck");
        // Stored as the enum constant name; getSdkState turns it back with valueOf, which throws
        // IllegalArgumentException for a name that matches no constant.
        putString(context, "sdkState", state.name());
    }

    static RegistrationState getSdkState(Context context) {
        String result = getString(context, "sdkState", null);
        // Null when no state was ever stored, which register treats as not UNREGISTERED.
        return result == null ? null : RegistrationState.valueOf(result);
    }

    static String getChannelId(Context context) {
        return getString(context, "channelId", null);
    }

    static void setChannelId(Context context, String channelId) {
        putString(context, "channelId", channelId);
        Logger.data("channelId", channelId);
    }

    static String getUserId(Context context) {
       return getString(context, "userId", null);
    }

    static void setUserId(Context context, String userId) {
        putString(context, "userId", userId);
        Logger.data("userId", userId);
    }

    static String getAppKey(Context context) {
        // Defaults to an empty string rather than null, so buildGcmRegistrationUrl always has a
        // segment to pass.
        return getString(context, "APP_KEY", "");
    }

    static void setAppKey(Context context, String appKey) {
        putString(context, "APP_KEY", appKey);
    }

    static String getOldAppKey(Context context) {
        return getString(context, oldAppKeyPref, null);
    }

    static void setOldAppKey(Context context, String appKey) {
        putString(context, oldAppKeyPref, appKey);
    }

    static void setLastUpdatedOsVersion(Context context, int os) {
        putInt(context, "lastUpdatedOSVer", os);
    }

    static void setLastUpdatedSdkVersion(Context context, String sdkVersion) {
        putString(context, "lastUpdatedSDKVer", sdkVersion);
    }

    static void setRegisteredVersion(Context context, int version) {
        putInt(context, "registeredVersion", version);
    }

    static void setRegisteredSdkVersion(Context context, String version) {
        putString(context, "registeredSdkVer", version);
    }

    static String getInstallId(Context context){
        // Read from the system settings on every call and never stored here.
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    static void setAutoReinitialize(Context context, boolean autoReinitialize) {
        putBoolean(context, "autoReinitialize", autoReinitialize);
    }

    static boolean getAutoReinitialize(Context context) {
        // Defaults to true when never set, unlike the other flags.
        return getBoolean(context, "autoReinitialize", true);
    }

    static void setSdkStopped(Context context, boolean isSdkStopped) {
        putBoolean(context, "sdkStopped", isSdkStopped);
    }

    public static boolean isSdkStopped(Context context) {
        return getBoolean(context, "sdkStopped", false);
    }

    static void setSdkInitiated(Context context, boolean isSdkInitiated) {
        putBoolean(context, "sdkInitiated", isSdkInitiated);
    }

    static void setInvalidateExistingUser(Context context, boolean invalidateExistingUser) {
        putBoolean(context, "invalidateExistingUser", invalidateExistingUser);
    }

    static boolean isInvalidateExistingUser(Context context) {
        // Read by buildRegistrationJson together with the gdpr flag.
        return getBoolean(context, "invalidateExistingUser", false);
    }

    static void setGdpr(Context context, boolean gdpr) {
        putBoolean(context, "gdpr", gdpr);
    }

    public static boolean isGdpr(Context context) {
        // Cleared by register after a successful registration, so it affects only registrations
        // sent before that.
        return getBoolean(context, "gdpr", false);
    }
}
