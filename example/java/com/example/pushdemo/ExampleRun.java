/*
 * Drives the example app through its whole push flow inside one Robolectric test and prints each
 * result. It runs device rounds until registration reports REGISTERED, then resumes and pauses
 * MainActivity and hands a push bundle straight to the messaging service. It takes the
 * notification that service posted and replays its tap through NotificationProcessingActivity.
 * Thirty more rounds let queued work reach the stub server, whose state is then fetched and
 * printed channel by channel.
 */
package com.example.pushdemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import app.mce.EventDispatcher;
import app.mce.RegistrationState;
import app.net.HttpHelper;
import co.ralbevio.mobile.push.sdk.messaging.MceFirebaseMessagingService;
import co.ralbevio.mobile.push.sdk.notification.NotificationProcessingActivity;
import com.google.firebase.messaging.RemoteMessage;
import testing.AndroidHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example app with Robolectric as the device: Android starts the app, an activity is
 * resumed and paused, the provider delivers one push message and the user taps it. Prints what the
 * SDK did. The stub server must be running on 127.0.0.1:8080 (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    private final Context app = RuntimeEnvironment.getApplication();

    // The device's part while the app works: the main thread, the services, the jobs and the
    // alarms run.
    private void runDevice(int rounds) throws Exception {
        // Each round idles the main looper, runs the services and jobs started so far, waits 100
        // ms so work on other threads can move on, and then fires the alarms.
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AndroidHost.runStartedServices();
            AndroidHost.runPendingJobs();
            Thread.sleep(100);
            AndroidHost.fireAlarms();
        }
    }

    @Test
    public void run() throws Exception {
        System.out.println("App started: " + app.getClass().getName());
        // Registration gets at most 100 rounds, so at least ten seconds of sleeps; the loop stops
        // early at REGISTERED, and if that never comes the run goes on and prints whatever state
        // was reached.
        for (int i = 0; i < 100 && !RegistrationState.REGISTERED.equals(EventDispatcher.getInstance().getRegistrationState(app)); i++) {
            runDevice(1);
        }
        System.out.println("Registration: state " + EventDispatcher.getInstance().getRegistrationState(app)
                + ", user " + EventDispatcher.getInstance().getUserInfo(app).getUserId()
                + ", channel " + EventDispatcher.getInstance().getUserInfo(app).getChannelId());

        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        // setup takes the activity through create, start and resume, so a resume and a pause have
        // both happened before the broadcasts are printed.
        activity.pause();
        System.out.println("Activity resumed and paused; SDK broadcasts so far: " + AndroidHost.sdkBroadcasts());

        Bundle push = new Bundle();
        push.putString("alert", "{\"subject\":\"Welcome\",\"message\":\"Thanks for trying the demo\","
                + "\"notification-action\":{\"type\":\"openApp\"}}");
        push.putString("mce", "{\"attribution\":\"demo-campaign\",\"mailingId\":\"m-1\",\"actions\":[{\"type\":\"report\"}]}");
        Robolectric.setupService(MceFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(push));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first posted notification; if the SDK showed none, get(0) throws and the run
        // ends here.
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        System.out.println("Notification shown: \"" + shown.extras.getString(Notification.EXTRA_TITLE) + "\" - \""
                + shown.extras.getString(Notification.EXTRA_TEXT) + "\"");

        // Robolectric does not send a PendingIntent, so the intent saved in the content intent is
        // used to start NotificationProcessingActivity by hand, as a tap would.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        Robolectric.buildActivity(NotificationProcessingActivity.class, tap).setup();
        // Null when the tap started no activity, which is printed as nothing.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("Tapped: it opened " + (opened == null ? "nothing" : opened.getComponent().getClassName()));

        runDevice(30);
        // The stub's state must hold a channels array whose entries have channelId, appKey, events
        // and attributes; a missing key makes the JSON getters throw.
        JSONObject server = new JSONObject(HttpHelper.get("http://127.0.0.1:8080/stub/state").getBody());
        JSONArray channels = server.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.getJSONObject(i);
            JSONArray events = channel.getJSONArray("events");
            StringBuilder names = new StringBuilder();
            for (int e = 0; e < events.length(); e++) {
                // Joins each event as type/name, comma separated: two events give, for example,
                // a/b, c/d.
                names.append(e == 0 ? "" : ", ").append(events.getJSONObject(e).getString("type"))
                        .append('/').append(events.getJSONObject(e).getString("name"));
            }
            System.out.println("Server, channel " + channel.getString("channelId") + " (app key " + channel.getString("appKey") + "):");
            System.out.println("  events: " + names);
            System.out.println("  channel attributes: " + channel.getJSONObject("attributes"));
        }
    }
}
