/*
 * Runs registration work in the background through WakefulIntentService. start and startWithExtras
 * store the Action's name under the action key of a string map and schedule this listener.
 * handleAlarm reads that name back to choose the RegistrationManager call. Both delivery-channel
 * actions share the default branch.
 */
package co.ralbevio.mobile.push.sdk.registration;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import alarm.ServiceAlarmListener;
import alarm.WakefulIntentService;
import app.mce.BroadcastAction;
import app.mce.EventDispatcher;
import app.net.Logger;
import delivery.DeviceTokenStore;

/**
 * Runs the registration calls in the background: the SDK's registration, its update, and the
 * registration of the delivery channel's token.
 */
public class RegistrationIntentService extends ServiceAlarmListener {

    public enum Action {
        SDK_REGISTRATION, SDK_REGISTRATION_UPDATE, DELIVERY_CHANNEL_REGISTRATION, DELIVERY_CHANNEL_REGISTRATION_UPDATE
    }

    private static final String ACTION = "action";

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    public static void start(Context context, Action action) {
        startWithExtras(context, action, null);
    }

    /**
     * @param extras String values handed to the action; SDK_REGISTRATION_UPDATE reads "appKey"
     */
    public static void startWithExtras(Context context, Action action, Map<String, String> extras) {
        // Copying the caller's map leaves it unchanged; an action key already in the map is
        // overwritten.
        Map<String, String> extra = extras != null ? new HashMap<String, String>(extras) : new HashMap<String, String>();
        extra.put(ACTION, action.name());
        WakefulIntentService.scheduleListener(context, RegistrationIntentService.class, extra);
    }

    @Override
    public Class getJobClass(Context context) {
        return null;
    }

    @Override
    public void handleAlarm(Context context, Map extra) {
        // valueOf throws for a missing or unknown name, so the map must come from startWithExtras.
        Action action = Action.valueOf((String) extra.get(ACTION));
        Logger.i(RegistrationIntentService.class.getSimpleName(), "Running " + action);
        switch (action) {
            case SDK_REGISTRATION:
                RegistrationManager.register(context);
                break;
            case SDK_REGISTRATION_UPDATE:
                RegistrationManager.update(context, (String) extra.get("appKey"));
                break;
            default:
                // The token is read before the update, so the token recorded as registered is the
                // one stored when the update began.
                String token = DeviceTokenStore.getDeviceToken(context);
                // The token is recorded only after a successful update. Only
                // DELIVERY_CHANNEL_REGISTRATION sends the DELIVERY_CHANNEL_REGISTERED broadcast;
                // the _UPDATE action stays silent.
                if (RegistrationManager.update(context, null).isSuccessful()) {
                    DeviceTokenStore.setRegisteredToken(context, token);
                    if (action == Action.DELIVERY_CHANNEL_REGISTRATION) {
                        EventDispatcher.dispatch(context, BroadcastAction.DELIVERY_CHANNEL_REGISTERED, null, null);
                    }
                }
        }
    }
}
