package messaging;

import android.content.Context;

import app.mce.SdkConfiguration;
import app.mce.SdkModule;
import storage.DatabaseConfig;
import storage.PreferenceStore;

/**
 * The delivery channel that push messages come through: the provider's messaging service (fcm),
 * or the SdkModule that a plugin names (custom).
 */
public class MessagingServiceManager {

    private static final String MESSAGING_SERVICE = "messagingService";
    private static SdkModule customMessagingService;
    private static SdkModule initializedModule;

    /**
     * Keeps the configured channel and initialises a custom module that is available.
     */
    public static synchronized void setMessagingService(Context context, SdkConfiguration.MessagingService service) {
        PreferenceStore.putString(context, MESSAGING_SERVICE, service.name());
        if (service == SdkConfiguration.MessagingService.custom && customMessagingService != null
                && customMessagingService != initializedModule && customMessagingService.isAvailable(context)) {
            customMessagingService.initialize(context, DatabaseConfig.loadConfiguration(context));
            initializedModule = customMessagingService;
        }
    }

    public static void setCustomMessagingService(SdkModule module) {
        customMessagingService = module;
    }

    public static SdkModule getCustomMessagingService() {
        return customMessagingService;
    }

    public static SdkConfiguration.MessagingService getMessagingService(Context context) {
        return SdkConfiguration.MessagingService.valueOf(PreferenceStore.getString(context, MESSAGING_SERVICE,
                SdkConfiguration.MessagingService.fcm.name()));
    }

    /**
     * fcm is always there; custom needs a module that reports itself available.
     */
    public static boolean isAvailable(Context context, SdkConfiguration.MessagingService service) {
        if (service == SdkConfiguration.MessagingService.custom) {
            return customMessagingService != null && customMessagingService.isAvailable(context);
        }
        return true;
    }

    public static String getName(Context context) {
        SdkConfiguration.MessagingService service = getMessagingService(context);
        if (service == SdkConfiguration.MessagingService.custom && customMessagingService != null) {
            return customMessagingService.getName();
        }
        return service.name();
    }
}
