/*
 * Builds the attribute endpoint URLs under API version 3.0 from the base URL, the app key and the
 * current user and channel ids. The channel path adds "channels" and the channel id after the user
 * id, so one builder serves both targets that AttributesManager chooses between.
 */
package app.attributes;

import android.content.Context;

import client.UserInfo;

import app.mce.SdkClient;

import storage.PreferenceStore;
import endpoints.UrlBuilder;

public abstract class AttributesUrls extends PreferenceStore {
    static final AttributesUrlBuilder builder = new AttributesUrlBuilder();

    static class AttributesUrlBuilder extends UrlBuilder {
        final String getChannelAttributesUrl(Context context) {
            return buildChannelAttributesUrl(UrlBuilder.getBaseUrl(), context);
        }

        final String buildChannelAttributesUrl(String baseUrl, Context context) {
            // User info is read on each call, so the URL reflects the ids registered at that
            // moment.
            UserInfo info = SdkClient.getInstance().getUserInfo(context);
            return buildUrl(baseUrl, "3.0", "apps", SdkClient.getInstance().getAppKey(context), "users", info.getUserId(), "channels", info.getChannelId(), "attributes");
        }

        final String getUserAttributesUrl(Context context) {
            return buildUserAttributesUrl(UrlBuilder.getBaseUrl(), context);
        }

        final String buildUserAttributesUrl(String baseUrl, Context context) {
            UserInfo info = SdkClient.getInstance().getUserInfo(context);
            return buildUrl(baseUrl, "3.0", "apps", SdkClient.getInstance().getAppKey(context), "users", info.getUserId(), "attributes");
        }
    }
}
