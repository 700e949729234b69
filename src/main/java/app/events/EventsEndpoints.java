/*
 * Builds the events endpoint URL from a base URL, the app id and the registered user and channel.
 */
package app.events;

import android.content.Context;

import androidx.annotation.NonNull;

import storage.PreferenceStore;
import endpoints.UrlBuilder;
import app.mce.EventDispatcher;
import client.UserInfo;

public abstract class EventsEndpoints extends PreferenceStore {

    public final static String EVENTS = "events";

    static class EventsUrlBuilder extends UrlBuilder {

        final String buildUrl(@NonNull Context context) {
            return buildUrlFor(getBaseUrl(), context);
        }

        final String buildUrlFor(String baseUrl, @NonNull Context context) {
            UserInfo info = EventDispatcher.getManager().getUserInfo(context);

            // Parts go to the inherited builder in this order: base, 3.0, apps, app id, events,
            // users, user id, channels, channel id.
            return buildUrl(baseUrl, "3.0", "apps",
                    EventDispatcher.getManager().getAppId(context), EVENTS,
                    "users", info.getUserId(),
                    "channels", info.getChannelId());
        }
    }

    /**
     * Shared instance that EventsManager.sendJson uses for every post.
     */
    static final EventsUrlBuilder urlBuilder = new EventsUrlBuilder();

}
