package app.mce;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.api.PushSettings;
import app.events.AsyncEventSender;
import app.events.CallbackEventSender;
import app.notification.NotificationsClient;
import client.UserInfo;
import co.ralbevio.mobile.push.sdk.registration.RegistrationClient;
import co.ralbevio.mobile.push.sdk.session.SessionManager;
import delivery.DeviceTokenStore;
import event.Event;
import messaging.MessagingServiceManager;
import storage.DatabaseConfig;

import java.util.Date;
import java.util.concurrent.Executors;

/**
 * The SDK object: its registration, events and notifications clients, and the broadcasts that tell
 * the app what the SDK did.
 */
public class EventDispatcher {

    /**
     * Held while the device token is read and written.
     */
    public static final Object LOCK = new Object();

    private static final EventDispatcher instance = new EventDispatcher();
    private static final RegistrationClient registrationClient = new RegistrationClient(Executors.newSingleThreadExecutor());
    private static final NotificationsClient notificationsClient = new NotificationsClient();
    private static final AsyncEventSender eventSender = new AsyncEventSender();

    public static EventDispatcher getInstance() {
        return instance;
    }

    public static EventDispatcher getManager() {
        return instance;
    }

    public static EventDispatcher getEventsClient() {
        return instance;
    }

    public static RegistrationClient getRegistrationClient() {
        return registrationClient;
    }

    public static NotificationsClient getNotificationsClient() {
        return notificationsClient;
    }

    public static AsyncEventSender getDispatcher() {
        return eventSender;
    }

    public static AsyncEventSender getRetrySender() {
        return eventSender;
    }

    public static CallbackEventSender getSender(boolean defaultFlows) {
        return new CallbackEventSender(defaultFlows);
    }

    public UserInfo getUserInfo(Context context) {
        return registrationClient.getRegistrationDetails(context);
    }

    public String getAppId(Context context) {
        return registrationClient.getStoredAppKey(context);
    }

    public String getAppKey(Context context) {
        return registrationClient.getStoredAppKey(context);
    }

    public RegistrationState getRegistrationState(Context context) {
        return registrationClient.getRegistrationState(context);
    }

    /**
     * Records the event; the events job sends it.
     */
    public void sendEvent(Context context, Event event) {
        eventSender.handle(context, event);
    }

    public PushSettings getSettings() {
        return notificationsClient.getSettings();
    }

    public PushSettings getNotificationsPreference() {
        return notificationsClient.getSettings();
    }

    /**
     * Sends an SDK broadcast to this app's receivers of co.ralbevio.mobile.push.sdk.NOTIFIER.
     *
     * @param extras        put in the BUNDLE_EXTRAS extra; may be null
     * @param intentExtras  put on the intent itself; may be null
     */
    public static void dispatch(Context context, BroadcastAction action, Bundle extras, Bundle intentExtras) {
        Intent intent = new Intent("co.ralbevio.mobile.push.sdk.NOTIFIER");
        intent.setPackage(context.getPackageName());
        intent.putExtra("FEEDBACK_KEY", action.name());
        intent.putExtra("co.ralbevio.mobile.push.sdk.BUNDLE_EXTRAS", extras != null ? extras : new Bundle());
        if (intentExtras != null) {
            intent.putExtras(intentExtras);
        }
        context.sendBroadcast(intent);
    }

    public static void sendBroadcast(Context context, BroadcastAction action, Bundle extras, Bundle intentExtras) {
        dispatch(context, action, extras, intentExtras);
    }

    /**
     * An activity came to the foreground: a timed-out session ends and a new one starts.
     */
    public static void resumeSession(Context context) {
        Date now = new Date();
        SessionManager.Session session = SessionManager.restoreSession(context);
        if (session.getStartDate() == null) {
            SessionManager.startSession(context, now);
        } else if (session.getEndDate() != null) {
            SessionManager.endSession(context, session, now);
        } else {
            DatabaseConfig.setBackgroundTime(context, null);
            DatabaseConfig.setSessionLastActivity(context, now);
        }
    }

    /**
     * The foreground activity paused: the session's background time starts now.
     */
    public static void pauseSession(Context context) {
        Date now = new Date();
        DatabaseConfig.setBackgroundTime(context, now);
        DatabaseConfig.setSessionLastActivity(context, now);
    }

    /**
     * Called before a notification action launches its activity; nothing needs preparing.
     */
    public static void prepareLaunch(Context context) {
    }

    /**
     * Keeps the app key that registration uses.
     */
    public static void updateConfiguration(Context context, SdkConfiguration configuration) {
        registrationClient.setAppKey(context, configuration.getAppKey());
    }

    public static String getAppKey(Context context, SdkConfiguration configuration) {
        return configuration.getAppKey();
    }

    /**
     * True when the device token was made for another delivery channel than the configured one.
     */
    public static boolean hasDeliveryChannelChanged(SdkConfiguration configuration, Context context) {
        String tokenChannel = DeviceTokenStore.getTokenChannel(context);
        return tokenChannel != null && !tokenChannel.equals(configuration.getMessagingService().name());
    }

    public static boolean isDeliveryChannelEnabled(Context context, SdkConfiguration configuration) {
        return MessagingServiceManager.isAvailable(context, configuration.getMessagingService());
    }

    public static String getDeliveryChannel(Context context) {
        return getDeliveryChannelName(context);
    }

    public static String getDeliveryChannelName(Context context) {
        return MessagingServiceManager.getName(context);
    }

    public static boolean hasRegistrationId(Context context) {
        return DeviceTokenStore.getDeviceToken(context).length() > 0;
    }

    public static String getRegistrationId(Context context) {
        return DeviceTokenStore.getDeviceToken(context);
    }
}
