/*
 * Builds and posts Android notifications from a parsed push message. sendNotification is the entry
 * point: it syncs the stored notifications-enabled flag with the system, lets the action handlers
 * of the main and expandable actions veto display, then builds the notification through
 * createNotification and posts it with showNotification. Building runs createBuilder (title, text,
 * icons), adds the tap action intent, adds either a big text or picture style with buttons or a
 * custom RemoteViews layout, and finishes with applyBuilderOptions (visibility, priority, channel,
 * badge, group). Each action intent opens the same processing activity with its own copy of the
 * shared extras, plus the action's type, name, payload, attribution and the notification id hash.
 * showNotification applies sound, vibration and lights, posts under the hash of a random UUID
 * string, and adds a group summary when no active notification already holds the group.
 */
package app.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.widget.RemoteViews;

import androidx.core.app.NotificationManagerCompat;

import app.view.R;

import co.ralbevio.mobile.push.sdk.notification.NotificationProcessingActivity;

import event.ApplicationEvent;

import app.mce.EventDispatcher;
import app.mce.RegistrationState;
import app.net.Logger;

import storage.DatabaseConfig;
import network.ConnectionHelper;

import app.api.ActionHandler;
import push.ActionRegistry;
import app.api.ExpandableKind;
import app.api.ExpandableType;
import app.api.Message;
import app.api.NotificationAction;
import push.NotificationTypes;
import app.api.PushAttribution;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class NotificationUtility {

    /**
     * Channel id that createDefaultChannel registers and stores when a notification names no
     * channel and none is stored yet.
     */
    static final String DEFAULT_CHANNEL_ID = "mce.notif.channel";

    /**
     * Describes one clickable view in a custom layout: the view id that receives an action's click
     * intent, and whether that view's text may be replaced with the action's type.
     */
    public static class ActionViewInfo {
        private int viewId;
        private boolean supportsText;

        ActionViewInfo(int viewId, boolean supportsText) {
            this.viewId = viewId;
            this.supportsText = supportsText;
        }

        /**
         * Both keys are required; getInt and getBoolean throw JSONException when a key is missing
         * or of the wrong type, which aborts the whole layout parse in CustomLayoutInfo.fromJson.
         */
        static ActionViewInfo fromJson(JSONObject json) throws JSONException {
            final int viewId = json.getInt("view");
            final boolean supportsText = json.getBoolean("supportText");
            return new ActionViewInfo(viewId, supportsText);
        }

        public int getViewId() {
            return viewId;
        }

        public boolean supportsText() {
            return supportsText;
        }
    }

    /**
     * Resource ids of a custom expanded layout, looked up by name through NotificationPreferences.
     * A text or image id of 0 makes createCustomView skip that view, and action views are matched
     * to message actions by position.
     */
    public static class CustomLayoutInfo {
        private int layoutId;
        private int textId;
        private int imageId;
        private ActionViewInfo[] actions;

        CustomLayoutInfo(int layoutId, int textId, int imageId, ActionViewInfo... actions) {
            this.layoutId = layoutId;
            this.textId = textId;
            this.imageId = imageId;
            this.actions = actions;
        }

        public static CustomLayoutInfo fromJson(JSONObject json) throws JSONException {
            final int layout = json.getInt("layout");
            final int text = json.getInt("text");
            final int image = json.getInt("image");
            final ActionViewInfo[] actionViews;
            if (json.has("actions")) {
                JSONArray actions = json.getJSONArray("actions");
                final int length = actions.length();
                actionViews = new ActionViewInfo[length];
                for (int i = 0; i < length; i++) {
                    actionViews[i] = ActionViewInfo.fromJson(actions.getJSONObject(i));
                }
            } else {
                // Without an "actions" key the array is null, and createCustomView then binds no
                // click intents at all.
                actionViews = null;
            }
            return new CustomLayoutInfo(layout, text, image, actionViews);
        }

        public ActionViewInfo[] getActions() {
            return actions;
        }

        public int getImageId() {
            return imageId;
        }

        public int getLayoutId() {
            return layoutId;
        }

        public int getTextId() {
            return textId;
        }
    }

    /**
     * Icon 0 means the button is added with no icon resource.
     */
    private static Notification.Builder addAction(Notification.Builder builder, String name, PendingIntent pending) {
        return builder.addAction(0, name, pending);
    }

    /**
     * Builds the button with a null icon. When input is requested, a RemoteInput keyed
     * "mce.input.value" and labelled with the button name is attached, so typed text reaches the
     * receiving intent's results under that key.
     */
    private static Notification.Builder addActionWithInput(Notification.Builder builder, String name, PendingIntent pending, boolean addRemoteInput) {
        Notification.Action.Builder builderAction=new Notification.Action.Builder(null,name,pending);
        if(addRemoteInput&&isGroupingSupported()) {
            RemoteInput remoteInput = new RemoteInput.Builder("mce.input.value")
                    .setLabel(name)
                    .build();
            builderAction.addRemoteInput(remoteInput);
        }
        return builder.addAction(builderAction.build());
    }

    /**
     * Notification.Builder setters return the same builder, so reassigning the local parameter
     * still changes the caller's builder. Text and image kinds each set one style; any other kind
     * sets none. Then each expandable action becomes a button with its own PendingIntent that does
     * not cancel the notification.
     */
    private static void addExpandable(Notification.Builder builder, ExpandableType expandable, PushAttribution push,
                                      Context context, Bundle extras, int flags, Class activity, UUID notifID) {
        Notification.Style bigContentStyle=null;
        switch (expandable.getType()) {
            case text:
                Logger.debug("NotificationsUtility", "Adding text expandable with: " + expandable.getValue());
                bigContentStyle=new Notification.BigTextStyle().bigText(expandable.getValue());
                builder=builder.setStyle(bigContentStyle);

                break;
            case image:
                Logger.debug("NotificationsUtility", "Adding image expandable with: " + expandable.getValue());

                // downloadBitmap blocks the calling thread for the HTTP fetch and returns null on
                // an IOException; that null is what bigPicture receives.
                bigContentStyle=new Notification.BigPictureStyle().bigPicture(downloadBitmap(expandable.getValue()));
                builder=builder.setStyle(bigContentStyle);
                break;
        }

        if (expandable.getActions() != null) {
            Logger.debug("NotificationsUtility", "Adding " + expandable.getActions().length + " actions");
            for (int i = 0; i < expandable.getActions().length; i++) {
                final PendingIntent intent = NotificationUtility.createActionIntent(context, extras, expandable.getActions()[i], push, flags, activity, notifID.toString(), false);
                Logger.debug("NotificationsUtility", "Adding notification #" + i + ".  type: " + expandable.getActions()[i].getType());
                if (!isGroupingSupported()) {
                    builder = addAction(builder, expandable.getActions()[i].getName(), intent);
                } else {
                    // Buttons added on this path get no inline text input.
                    final boolean addRemoteInput = false;
                    ActionRegistry.getActionHandler(context, expandable.getActions()[i].getType());
                    builder = addActionWithInput(builder, expandable.getActions()[i].getName(), intent, addRemoteInput);
                }
            }
        }
    }

    /**
     * Checks the notifications status in the Android system and reflects that in the database (and triggers UI events accordingly).
     *
     * @param context application's context
     */
    public static synchronized void checkNotificationStatus(final Context context) {
        // Any exception is logged and swallowed, so sendNotification goes on to read whatever flag
        // is already stored.
        try {
            final RegistrationState state = EventDispatcher.getRegistrationClient().getRegistrationState(context);
            // Only a registered client is synced; before registration the stored flag stays as it
            // is and no event is sent.
            if (RegistrationState.REGISTERED.equals(state)) {
                final NotificationManagerCompat manager = NotificationManagerCompat.from(context);
                final boolean stateInDb = DatabaseConfig.isNotificationsEnabled(context);
                final boolean stateInSystem = manager.areNotificationsEnabled();

                // Only a change is stored and reported, so repeated calls with an unchanged system
                // setting send nothing. For example, with the system enabled and the database
                // holding false, true is stored and "uiPushEnabled" is sent.
                if (stateInSystem != stateInDb) {
                    Logger.debug("NotificationsUtility", "Notifications state updated to " + stateInSystem);
                    DatabaseConfig.setNotificationsEnabled(context, stateInSystem);

                    final String event = stateInSystem ? "uiPushEnabled" : "uiPushDisabled";
                    final ApplicationEvent containerEvent = new ApplicationEvent(event, new Date(System.currentTimeMillis()), null);

                    EventDispatcher.getEventsClient().sendEvent(context, containerEvent);
                }
            }
        } catch (Exception e) {
            Logger.exception("NotificationsUtility", "Failed to check notifications status", e);
        }

    }

    /**
     * The extras are copied by createActionExtras before the action data is added, so buttons
     * never share mutated state. The id put here is notifId.hashCode(), the same value
     * showNotification passes to notify for the same UUID string, so the activity can match or
     * cancel that notification.
     */
    public static PendingIntent createActionIntent(Context context, Bundle extras, NotificationAction
            action, PushAttribution push, int flags, Class activity, String notifId, boolean cancelNotification) {
        extras = createActionExtras(extras, action, push);
        //Create an intent to open the screen for the attached class
        final Intent intent = new Intent(context, NotificationProcessingActivity.class);
        intent.putExtras(extras);
        intent.putExtra("co.ralbevio.mobile.push.sdk.NOTIF_ACTION_FLAGS", flags);
        intent.putExtra("co.ralbevio.mobile.push.sdk.NOTIF_ACTION_CLASS", activity);
        Logger.debug("NotificationsUtility", "Setting action intent notifID: " + notifId.hashCode() + " for action " + action.getName());
        intent.putExtra("mce.notif.id", notifId.hashCode());
        intent.putExtra("mce.notif.cancel", cancelNotification);

        //A random request code keeps the intent of every action button distinct
        final int requestCode = UUID.randomUUID().hashCode();
        // FLAG_IMMUTABLE stops the receiver of the PendingIntent from filling in or altering the
        // intent.
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
    }


    /**
     * The layout name comes from the expandable's value. Returns null when the name is null, the
     * layout is unknown, or anything throws; buildNotification then returns null and
     * sendNotification reports false.
     */
    private static RemoteViews createCustomView(Context context, Message push, Bundle extras, int flags, Class activity, UUID notifID) {
        try {
            String name = null;
            if ((name = push.getExpandable().getValue()) != null) {
                final CustomLayoutInfo data = NotificationPreferences.getCustomLayout(context, name);
                if (data != null) {
                    //Tell the notification manager to use this layout for this specific notification
                    final RemoteViews customView = new RemoteViews(context.getPackageName(), data.getLayoutId());

                    if (push.getExpandable().getText() != null && data.getTextId() != 0) {
                        customView.setTextViewText(data.getTextId(), push.getExpandable().getText());
                    }

                    if (push.getExpandable().getImage() != null && data.getImageId() != 0) {
                        // The image is downloaded synchronously here; a failed download passes a
                        // null bitmap to the image view.
                        customView.setImageViewBitmap(data.getImageId(), downloadBitmap(push.getExpandable().getImage()));
                    }

                    if (push.getExpandable().getActions() != null && data.getActions() != null) {
                        Logger.debug("NotificationsUtility", "Adding " + push.getExpandable().getActions().length + " actions");
                        // Binds only as many actions as both sides have: with 3 message actions
                        // and 2 layout action views, the first two are bound and the third is
                        // dropped.
                        int actionLength = Math.min(push.getExpandable().getActions().length, data.getActions().length);
                        for (int i = 0; i < actionLength; i++) {
                            final PendingIntent intent = NotificationUtility.createActionIntent(context, extras, push.getExpandable().getActions()[i],  push.getAttribution(), flags, activity, notifID.toString(), false);

                            Logger.debug("NotificationsUtility", "Adding action #" + i + ".  type: " + push.getExpandable().getActions()[i].getType());
                            String actionType = push.getExpandable().getActions()[i].getType();
                            // A text-capable view shows the action's type, not its name, and only
                            // when the type is non-blank; otherwise the layout's own text stays.
                            if (data.getActions()[i].supportsText() && actionType != null && actionType.trim().length() > 0) {
                                Logger.debug("NotificationsUtility", "Setting name of action #" + i + ".  to: " + actionType);
                                customView.setTextViewText(data.getActions()[i].getViewId(), actionType);
                            }

                            // The click intent is set whether or not the text was replaced.
                            customView.setOnClickPendingIntent(data.getActions()[i].getViewId(), intent);

                            Logger.debug("NotificationsUtility", "Done with action #" + i + ".");
                        }
                    }

                    return customView;
                } else {
                    Logger.error("NotificationsUtility", "Could not find custom layout " + name);
                }
            } else {
                Logger.error("NotificationsUtility", "No layout name received for custom layout.");
            }
        } catch (Throwable t) {
            //Exception executing custom layout method.
            Logger.exception("NotificationsUtility", "Failed to create custom layout.", t);
        }

        return null;
    }

    private static String getGroupKey(Notification notification) {
        return readGroupKey( notification);
    }

    /**
     * The group is the one applyBuilderOptions copied from the message attribution, or null when
     * none was set.
     */
    private static String readGroupKey( Notification notification) {
        String ret = null;
        if (isGroupingSupported()) {
            ret=  notification.getGroup();
        }
        return ret;
    }

    static boolean isGroupingSupported() {
       return true;
    }



    /**
     * Sound, vibration and lights are written into the built Notification's fields, so they must
     * be applied before notify. The active-group check must also run before notify, because
     * afterwards the new notification would itself be found in the group and no summary would be
     * added.
     */
    public static void showNotification(Context context, NotificationManager notificationManager,
                                        Notification notification, Message message, String uniqueId) {
        applySoundAndVibration(context, notification, message);
        boolean addSummaryForNotification = false;
        String groupKey = getGroupKey(notification);
        if (isGroupingSupported() && groupKey!=null && !groupKey.isEmpty()) {
            addSummaryForNotification = hasNoActiveGroup(notificationManager, groupKey);
        }

        Logger.debug("NotificationsUtility", "Displaying notification with notifID: " + uniqueId.hashCode());
        // The id is the hash of the same UUID string that the action intents carry as
        // "mce.notif.id".
        notificationManager.notify(uniqueId.hashCode(), notification);

        if (addSummaryForNotification) {
            addGroupSummary(context, notificationManager, groupKey, notification.getChannelId());
        }
    }


    /**
     * Each summary gets a random id, shares the child's group key and channel, and uses the small
     * icon from the settings.
     */
    private static void addGroupSummary(Context context, NotificationManager notificationManager, String groupKey, String channelId) {
        notificationManager.notify(UUID.randomUUID().hashCode(), new Notification.Builder(context)
                .setSmallIcon(EventDispatcher.getNotificationsClient().getSettings().getIconResource(context)).setGroup(groupKey)
                .setGroupSummary(true)
                .setChannelId(channelId)
                .build());
    }

    private static void applySoundAndVibration( Context context, Notification notification, Message push) {
        if (EventDispatcher.getNotificationsClient().getSettings().isSoundEnabled(context)) {
            Integer sound = push.getSound();
            if (sound == null) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            } else {
                notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + sound);
            }
        }

        if (push.isVibrateEnabled()) {
            // pick up the vibrate pattern
            long[] pattern = push.getVibratePattern();

            // A null or empty vibrate pattern falls back to the default vibration.
            if (pattern == null || pattern.length == 0) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            } else {
                notification.vibrate = pattern;
            }
        }

        if (push.isLightsEnabled()) {
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;

            //pick up the lights pattern
            int[] lightsArr = push.getLightsPattern();
            // The lights array is read as color, on time in ms and off time in ms, so fewer than
            // three entries fall back to the default lights, and entries past the third are
            // ignored; {color, 300, 1000} blinks 300 ms on and 1000 ms off.
            if (lightsArr == null || lightsArr.length < 3) {
                notification.defaults |= Notification.DEFAULT_LIGHTS;
            } else {
                notification.ledARGB = lightsArr[0];
                notification.ledOnMS = lightsArr[1];
                notification.ledOffMS = lightsArr[2];
            }
        }
    }

    /**
     * getActiveNotifications lists only this app's posted notifications. Returns true when none of
     * them carries the given group key, and also when the list is null.
     */
    private static boolean hasNoActiveGroup(NotificationManager manager, String groupKey) {
        boolean hasNoGroup = true;
            StatusBarNotification[] activeNotifications = manager.getActiveNotifications();
            if (activeNotifications != null) {
                for (StatusBarNotification activeNotification : activeNotifications) {
                    String existingGroupKey = activeNotification.getNotification().getGroup();
                    if (groupKey.equals(existingGroupKey)) {
                        hasNoGroup = false;
                        break;
                    }
                }
            }


        return hasNoGroup;
    }

    /**
     * Sends the notification to the Device.
     *
     * @param context Application context
     * @return true if the notification was sent or false if an error occured or the notification was disabled (by user or by an action handler).
     */
    static boolean sendNotification(final Context context, final Message notification, final JSONObject alert, final JSONObject mce) {
// Runs first so the flag read next reflects the current system setting.
checkNotificationStatus(context);
        //Verify the state of notifications
        if (!DatabaseConfig.isNotificationsEnabled(context)) {
            return false;
        }

        boolean showNotif = true;

        // The alert and mce JSON travel as strings and are copied into every action intent's
        // extras.
        final Bundle extras = new Bundle();
        extras.putString("alert", alert.toString());
        extras.putString("mce", mce.toString());

        //Look up the notification type
        if (notification.getType() != null) {
            NotificationTypes.getNotificationType(notification.getType());
        }

        Logger.debug("NotificationsUtility", "Found notification type for " + notification.getType() + ": " + null);
        if (notification.getAction() != null) {
            Logger.debug("NotificationsUtility", "Found action in notification: " + notification.getAction().getType());
            // The main action's handler can stop the notification from being displayed before
            // anything is built.
            ActionHandler actionImpl = ActionRegistry.getActionHandler(context, notification.getAction().getType());

            Logger.debug("NotificationsUtility", "Found action impl : " + actionImpl);
            showNotif = actionImpl.shouldDisplayNotification(context, notification, null);
            if (!showNotif) {
                //The action is not handled so do nothing
                return false;
            }
        }


        if (notification.getExpandable() != null && notification.getExpandable().getActions() != null) {
            Logger.debug("NotificationsUtility", "Found expandable actions in notification");
            NotificationAction[] actions = notification.getExpandable().getActions();
            for (int i = 0; i < actions.length; i++) {
                ActionHandler actionImpl = ActionRegistry.getActionHandler(context, actions[i].getType());
                Logger.debug("NotificationsUtility", "Found expandable action impl for " + actions[i].getType() + ": " + actionImpl);
                // Because of &&, once one handler refuses, the later handlers are not asked.
                showNotif = showNotif && actionImpl.shouldDisplayNotification(context, notification, null);

            }

            if (!showNotif) {
                //Not every expandable action says to show
                return false;
            }
        }


        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notifToDisplay = null;

        // A title or text counts only when non-blank, so a title of "  " with no text and no
        // expandable shows nothing.
        if ((notification.getTitle() != null && notification.getTitle().trim().length() > 0) ||
                (notification.getText() != null && notification.getText().trim().length() > 0) ||
                notification.getExpandable() != null) {

            Logger.debug("NotificationsUtility", "Showing notification...");

            //we want to display the notification
            final UUID uniqueId = UUID.randomUUID();
            int notifIdHash = uniqueId.toString().hashCode();
            // The source id equals the hash used for notify and for "mce.notif.id", so all three
            // identify the same notification.
            extras.putString("co.ralbevio.mobile.push.sdk.NOTIF_SOURCE_ID", String.valueOf(notifIdHash));
            Logger.debug("NotificationsUtility", "Setting in notif extras notidID: " + notifIdHash);
            //notifId in NotificationManager is int. So a hash is used instead.
            if (alert.has("android_notification_channel")) {
                try {
                    extras.putString("android_notification_channel", alert.getString("android_notification_channel"));
                } catch (JSONException e) {
                    Logger.exception("NotificationsUtility", "Exception while extracting Client custom notification channel id, even though it was established that it exists.", e);
                }
            }
            // Flags 0 and a null target class are passed into every action intent built for this
            // notification.
            notifToDisplay = NotificationUtility.createNotification(context, extras, notification, EventDispatcher.getNotificationsClient().getSettings().getIconResource(context),
                               0, null, uniqueId);

            if (notifToDisplay == null) {
                //The custom layout could not be built
                return false;
            }

            // Auto-cancel removes the notification once it is tapped.
            notifToDisplay.flags |= Notification.FLAG_AUTO_CANCEL;




            showNotification(context, notificationManager, notifToDisplay, notification, uniqueId.toString());
        } else {

            Logger.debug("NotificationsUtility", "Nothing to show in notification");
            //Nothing to show
            return false;
        }

        return true;
    }

    public static Notification createNotification(Context context,
                                                  Bundle extras, Message push, int smallIcon, int flags, Class activity, UUID notifID) {

        return buildNotification(context, extras, push, smallIcon, flags, activity, notifID);

    }

    /**
     * Order matters: the builder gets title and icons first, then the tap intent, then the
     * expandable, then the options that set the channel and group read later by showNotification.
     */
    private static Notification buildNotification( Context context,
                                                   Bundle extras, Message push, int smallIcon, int flags, Class activity, UUID notifID) {
        Logger.debug("NotificationsUtility", "calling new API create notification");
        Notification.Builder builder = createBuilder(context, push, smallIcon);

        //If an action is associated with the alert, add the action intent to the notification
        if (push.getAction() != null) {
            Logger.debug("NotificationsUtility", "Adding notification action");
            final PendingIntent contentIntent = NotificationUtility.createActionIntent(context, extras, push.getAction(), push.getAttribution(), flags, activity, notifID.toString(), false);
            builder = builder.setContentIntent(contentIntent);
        } else {
            Logger.debug("NotificationsUtility", "No notification action");
        }

            /*
			 * If expandable is set, prepare the expandable in the notification.
			 * If expandable.getType() is custom then override the expandable and use methods in this class to define action.
			 */
        if (push.getExpandable() != null) {
            // A custom layout gets the message's builder options too, then returns early.
            if (ExpandableKind.custom.equals(push.getExpandable().getType())) {
                // The custom branch returns early, so it must apply the builder options itself;
                // the shared call after this block is never reached on that path.
                final RemoteViews view = createCustomView(context, push, extras, flags, activity, notifID);

                if (view != null) {
                    Logger.debug("NotificationsUtility", "Adding custom expandable with layout: " + push.getExpandable().getValue());
                    applyBuilderOptions(context, builder, push, extras.getString("android_notification_channel"));
                    final Notification notification = builder.build();
                    //To use the expanded view on devices that support it.
                    notification.bigContentView = view;
                    return notification;
                } else {
                    Logger.debug("NotificationsUtility", "Custom expandable failed.");
                    return null;
                }
            } else {
                Logger.debug("NotificationsUtility", "Adding expandable");
                //Not a custom layout so use default expandable parameters
                addExpandable(builder, push.getExpandable(), push.getAttribution(), context, extras, flags, activity, notifID);
            }
        }

        //Add push options to notification.
        applyBuilderOptions(context, builder, push, extras.getString("android_notification_channel"));
        return builder.build();
    }



    private static Bundle createActionExtras(Bundle original, NotificationAction action, PushAttribution push) {
        // Copying the original bundle keeps one action's type, name and payload out of the shared
        // extras and out of the other actions' intents.
        Bundle extras = new Bundle(original);
        extras.putString("MCE.notif.type", action.getType());
        extras.putString("MCE.notif.name", action.getName());

        Bundle payload = new Bundle();
        // Payload values go into a nested bundle as strings under "MCE.payload"; attribution and
        // mailing ids are added only when present.
        for (String key : (Set<String>) action.getPayloadKeys()) {
            payload.putString(key, action.getPayloadValue(key));
        }
        extras.putBundle("MCE.payload", payload);

        if (push.getAttributionId() != null) {
            extras.putString("MCE.attribution", push.getAttributionId());
        }
        if (push.getMailingId() != null) {
            Logger.verbose("NotificationsUtility", "Setting mailingId in action extra to " + push.getMailingId());
            extras.putString("MCE.mailingId", push.getMailingId());
        } else {
            Logger.verbose("NotificationsUtility", "No setting for mailingId in action extra");
        }
        return extras;
    }

    /**
     * Downloads a bitmap from given URL via HTTP and returns the resulting bitmap.
     *
     * @param urlString the URL to the bitmap to download via HTTP get method.
     * @return the resulting bitmap.
     */
    private static Bitmap downloadBitmap(final String urlString) {
        Bitmap bitmap = null;
        try {
            final URL url = new URL(urlString);
            final URLConnection connection = url.openConnection();
            ConnectionHelper.instrument(connection);
            HttpURLConnection conn = (HttpURLConnection) connection;
            conn.setInstanceFollowRedirects(true);
            conn.setDoInput(true);
            conn.connect();

            final InputStream is = ConnectionHelper.getInputStream(conn);
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
            conn.disconnect();
        } catch (IOException e) {
            Logger.warn("NotificationsUtility", "FAiled to get bitmap from url " + urlString, e);
        }
        return bitmap;
    }


    public static Notification.Builder createBuilder(Context context, Message push, int smallIcon) {
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(smallIcon)
                .setContentTitle(push.getTitle())
                .setContentText(push.getText());

        int largeIcon = EventDispatcher.getNotificationsClient().getSettings().getLargeIconResource(context);
        // The settings return -1 when no large icon is stored, so any value of 0 or less falls
        // back to the small icon.
        if (largeIcon <= 0) {
            largeIcon = smallIcon;
        }
        Logger.debug("NotificationsUtility", "Setting large icon to " + largeIcon);
        builder = builder.setLargeIcon(Icon.createWithResource(context,largeIcon));

        // A downloaded icon replaces the resource icon set above; a failed download keeps it.
        if (push.getLargeIconUrl() != null && !push.getLargeIconUrl().isEmpty()) {
            Bitmap largeIconBitmap = downloadBitmap(push.getLargeIconUrl());
            if (largeIconBitmap != null) {
                builder = builder.setLargeIcon(largeIconBitmap);
            }
        }
        return builder;
    }

    /**
     * Secret visibility hides the notification on the lock screen, and high priority maps to
     * PRIORITY_MAX. The badge number is set only when it is positive, and the attribution group
     * set here is what showNotification reads to decide on a summary.
     */
    private static void applyBuilderOptions(Context context, Notification.Builder builder, Message push, String channelId) {

        if (push.isSecret()) {
            builder.setVisibility(Notification.VISIBILITY_SECRET);
        }

        if (push.isHighPriority()) {
            builder.setPriority(Notification.PRIORITY_MAX);
        }
        setChannel(context, builder,channelId);



        if (push.getNumber() > 0) {
            setBadgeNumber(context, builder, push.getNumber());
        }

        //If an attribution object is available, set the group from it if available
        final PushAttribution attr = push.getAttribution();
        if (attr != null && attr.getGroup() != null) {
            builder.setGroup(attr.getGroup());
        }
    }

    private static void setBadgeNumber(Context context, Notification.Builder builder, int number) {
        Logger.debug("NotificationsUtility", "Set notification badge " + number);
        builder.setNumber(number);
    }

    /**
     * An explicit channel wins over the stored one. With neither, the SDK's own channel is created
     * and stored.
     */
    private static void setChannel(Context context, Notification.Builder builder, String explicitChannelId) {
        if (explicitChannelId!=null){
          builder.setChannelId(explicitChannelId);
        } else {
            String channelId = NotificationPreferences.getChannelId(context);
            if (channelId == null) {
                channelId = createDefaultChannel(context);
            }
            if (channelId != null) {
                Logger.debug("NotificationsUtility", "Set notification channel " + channelId);
                builder.setChannelId(channelId);
            }
        }
    }

    /**
     * Registers the channel at default importance with a localized name and stores its id, so
     * later notifications find it in NotificationPreferences and skip this step.
     */
    private static String createDefaultChannel(Context context) {
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(DEFAULT_CHANNEL_ID,
                context.getString(R.string.mce_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        NotificationPreferences.setChannelId(context, DEFAULT_CHANNEL_ID);
        return DEFAULT_CHANNEL_ID;
    }
}
