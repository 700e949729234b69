/*
 * Sends attribute updates and deletions to the server for either the channel or the user, after
 * trimming the request against locally stored attributes. Both operations need a registered
 * channel id and user id, and both count only HTTP 202 as success. On success they update the
 * StoredAttributes record and may dispatch an ATTRIBUTES_OPERATION event describing the change.
 * Requests are JSON text: updates carry an "attributes" array and deletions a "keys" array.
 */
package app.attributes;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import client.UserInfo;

import app.attribute.AttributeOps;

import app.mce.EventDispatcher;

import app.mce.BroadcastAction;
import app.mce.OperationResult;
import app.mce.SdkClient;

import app.net.HttpHelper;
import app.net.Logger;

public abstract class AttributesManager {
    private static void broadcastOperation(Context context, Bundle b) {
        EventDispatcher.dispatch(context, BroadcastAction.ATTRIBUTES_OPERATION, b, null);
    }

    /**
     * Only keys present in the local store survive filtering. With keys ["a","b"] and only "a"
     * stored, the request sends {"keys":["a"]}. With neither stored, the method returns success
     * without contacting the server.
     */
    public static OperationResult deleteAttributes(Context context, boolean isChannel, String attributes, boolean sendBroadcast) throws IOException {
        UserInfo info = SdkClient.getInstance().getUserInfo(context);
        // Here registration is checked before filtering, while setAttributes filters first.
        if (info.getChannelId() == null || info.getUserId() == null) {
            Logger.warn("AttributesManager", "Device not registered - not deleting attributes");
            return new OperationResult(false, null, null);
        }
        attributes = StoredAttributes.filterAttributeKeys(context, attributes);
        if (attributes == null) {
            // already removed
            return new OperationResult(true, null, null);
        }
        Logger.debug("AttributesManager", "Delete attributes will be sent to the server with isChannel = " + isChannel, "Attr");
        String url;
        if (isChannel)
            url = AttributesUrls.builder.getChannelAttributesUrl(context);
        else
            url = AttributesUrls.builder.getUserAttributesUrl(context);
        HttpHelper.HttpResult result = HttpHelper.delete(url, attributes);
        // A null result or any code other than 202 counts as failure, and the raw result is
        // returned so callers can inspect it.
        if (result != null && result.getCode() == 202) {
            Logger.debug("AttributesManager", "Delete attributes was successfully sent to the server: " +
                    result.getCode(), "Attr", "SrvA");
            try {
                StoredAttributes.StoredAttributeDatabase db = StoredAttributes.getDatabase(context);
                // Stored keys are removed only after the server has accepted the deletion. A JSON
                // error here is ignored, and the success result is still returned.
                JSONObject req = new JSONObject(attributes);
                JSONArray keys = req.getJSONArray("keys");
                db.removeKeys(keys);
                Logger.debug("AttributesManager", "Stored attributes state: " +
                        db.getAttributes(), "Attr");
            } catch (JSONException e) {
            }
            if (sendBroadcast) {
                try {
                    // The broadcast is sent after the local store update, and a broadcast failure
                    // does not change the returned success.
                    Bundle b = buildDeleteBundle(attributes);
                    broadcastOperation(context, b);
                } catch (JSONException e) {
                    Logger.error("AttributesManager", "Failed to broadcast set attributes operation", e, "Attr");
                }
            }
            return new OperationResult(true, result, null);
        } else {
            return new OperationResult(false, result, null);
        }
    }

    /**
     * Builds the event extras for a deletion: the operation name and the key array as JSON text.
     * The input must contain a "keys" array.
     */
    private static Bundle buildDeleteBundle(String attributes) throws JSONException {
        JSONObject req = new JSONObject(attributes);
        JSONArray keys = req.getJSONArray("keys");
        Bundle b = new Bundle();
        b.putString("co.ralbevio.mobile.push.sdk.OPERATION_TYPE", AttributeOps.Operation.deleteAttributes.name());
        b.putString("co.ralbevio.mobile.push.sdk.ATTRIBUTE_KEYS", keys.toString());
        return b;
    }

    /**
     * Works like buildDeleteBundle but for updates, carrying the "attributes" array as JSON text.
     */
    private static Bundle buildUpdateBundle(String attributes) throws JSONException {
        JSONObject req = new JSONObject(attributes);
        JSONArray attrs = req.getJSONArray("attributes");
        Bundle b = new Bundle();
        b.putString("co.ralbevio.mobile.push.sdk.OPERATION_TYPE", AttributeOps.Operation.updateAttributes.name());
        b.putString("co.ralbevio.mobile.push.sdk.ATTRIBUTES", attrs.toString());
        return b;
    }

    /**
     * usePost chooses POST instead of PUT. Only the filtered attributes are sent, broadcast and
     * stored, so the local record matches what the server received.
     */
    public static OperationResult setAttributes(Context context, boolean isChannel, boolean usePost, String attributes, boolean sendBroadcast) throws IOException {
        // Leaves out attributes already stored with the same value; null means none remained.
        String attrs = StoredAttributes.filterAttributes(context, attributes);
        if (attrs == null) {
            return new OperationResult(true, null, null);
        }

        UserInfo info = SdkClient.getInstance().getUserInfo(context);
        if (info.getChannelId() == null || info.getUserId() == null) {
            Logger.warnTagged("AttributesManager", "Device not registered - not sending attributes", "Attr");
            return new OperationResult(false, null, null);
        }
        String url;
        if (isChannel)
            url = AttributesUrls.builder.getChannelAttributesUrl(context);
        else
            url = AttributesUrls.builder.getUserAttributesUrl(context);
        HttpHelper.HttpResult result;
        if (!usePost) {
            result = HttpHelper.request(url, "PUT", attrs);
        } else {
            result = HttpHelper.post(url, attrs);
        }
        // On 202 the broadcast goes out before the store update, the reverse of the order in
        // deleteAttributes. A store failure is only logged.
        if (result != null && result.getCode() == 202) {
            Logger.debug("AttributesManager", "Set attributes was successfully sent to the server: " +
                    result.getCode(), "Attr", "SrvA");
            if (sendBroadcast) {
                try {
                    Bundle b = buildUpdateBundle(attrs);
                    broadcastOperation(context, b);
                } catch (JSONException e) {
                    Logger.error("AttributesManager", "Failed to broadcast set attributes operation", e, "Attr");
                }
            }

            try {
                StoredAttributes.StoredAttributeDatabase db = StoredAttributes.getDatabase(context);
                JSONObject req = new JSONObject(attrs);
                JSONArray array = req.getJSONArray("attributes");
                db.storeAttributes(array);

                Logger.debug("AttributesManager", "Stored attributes state: " +
                            db.getAttributes(), "Attr", "SrvA");
            } catch (JSONException e) {
                Logger.error("AttributesManager", "Failed to store attributes: " + attrs, e, "Attr");
            }
            return new OperationResult(true, result, null);
        } else {
            return new OperationResult(false, result, null);
        }
    }
}
