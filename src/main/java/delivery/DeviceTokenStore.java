package delivery;

import android.content.Context;

import messaging.MessagingServiceManager;
import storage.PreferenceStore;

/**
 * The device token that the delivery channel gave, and whether the server has it.
 */
public class DeviceTokenStore extends PreferenceStore {

    private static final String DEVICE_TOKEN = "deviceToken";
    private static final String TOKEN_CHANNEL = "deviceTokenChannel";
    private static final String REGISTERED_TOKEN = "registeredDeviceToken";
    private static final String CHANNEL_ENABLED = "deliveryChannelEnabled";
    private static final String UPDATE_PENDING = "deliveryChannelUpdatePending";

    /**
     * The token for push, or "" when there is none or the channel is disabled.
     */
    public static String getDeviceToken(Context context) {
        return isChannelEnabled(context) ? getToken(context) : "";
    }

    /**
     * The channel's token whether or not the channel is enabled; "" when there is none.
     */
    public static String getToken(Context context) {
        return getString(context, DEVICE_TOKEN, "");
    }

    /**
     * Keeps the token with the delivery channel it was made for; null removes both.
     */
    public static void setDeviceToken(Context context, String token) {
        putString(context, DEVICE_TOKEN, token);
        putString(context, TOKEN_CHANNEL, token == null ? null : MessagingServiceManager.getMessagingService(context).name());
    }

    public static String getTokenChannel(Context context) {
        return getString(context, TOKEN_CHANNEL, null);
    }

    public static boolean isDeviceTokenRegistered(Context context) {
        return getString(context, REGISTERED_TOKEN, "").length() > 0;
    }

    public static void setRegisteredToken(Context context, String token) {
        putString(context, REGISTERED_TOKEN, token);
    }

    public static boolean isChannelEnabled(Context context) {
        return getBoolean(context, CHANNEL_ENABLED, false);
    }

    public static void setChannelEnabled(Context context, boolean enabled) {
        putBoolean(context, CHANNEL_ENABLED, enabled);
    }

    public static void setUpdatePending(Context context, boolean pending) {
        putBoolean(context, UPDATE_PENDING, pending);
    }
}
