/*
 * Sets and deletes attributes of the registered user. Each call reads the user info from
 * EventDispatcher and checks that it has both a user id and a channel id. It then turns the given
 * list into a JSON payload with JsonPayloads and passes it, with the flags, to AttributesManager.
 * Both operations run on the calling thread and return the manager's OperationResult, or a failed
 * result built here when an id is missing; IOException and JSONException reach the caller.
 */
package co.ralbevio.mobile.push.sdk.attributes;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;

import app.attribute.AttributesClientApi;
import app.attributes.AttributesManager;
import app.mce.EventDispatcher;
import app.mce.OperationResult;
import client.UserInfo;
import app.net.JsonPayloads;
import app.net.Logger;

/**
 * Used to set and delete attributes of the registered user.
 */
public class AttributesClient implements AttributesClientApi {
    /**
     * Every instance built with the no-argument constructor gets this same single-thread executor.
     */
    private static final Executor defaultExecutor = Executors.newSingleThreadExecutor();
    private Executor executor;

    static final Map pendingCallbacks = new HashMap<>();

    public AttributesClient() {
        this(defaultExecutor);
    }

    public AttributesClient(Executor executor) {
        this.executor = executor;
    }

    static void cancelPending(final String contextString) {
        synchronized (pendingCallbacks) {
            pendingCallbacks.get(contextString);
        }
    }

    /**
     * Unlike setAttributes there is no empty-list shortcut, so an empty names list still reaches
     * the id check and the manager.
     */
    public OperationResult deleteAttributes(final Context context, final List names, boolean isSystemAttribute, boolean skipCreate) throws IOException, JSONException {
        Logger.d("AttributesClient", "SDK delete attributes now was called with channel = " + isSystemAttribute, "Attr");
        UserInfo userInfo = EventDispatcher.getInstance().getUserInfo(context);
        if (userInfo.getUserId() == null || userInfo.getChannelId() == null) {
            Logger.d("AttributesClient", "User id or channel id are missing. Delete attributes was canceled", "Attr");
            return new OperationResult(false, null, null);
        }
        return AttributesManager.deleteAttributes(context, isSystemAttribute, JsonPayloads.buildKeysPayload(names), skipCreate);
    }

    public OperationResult setAttributes(final Context context, final List attributes, boolean isSystemAttribute, boolean updateContentKey, boolean skipCreate) throws IOException, JSONException {
        Logger.d("AttributesClient", "SDK set attributes now was called with channel = " + isSystemAttribute+ " & update = " + updateContentKey, "Attr");
        // An empty list counts as success at once, before the user info is read, so no payload is
        // built and nothing reaches AttributesManager.
        if (attributes.isEmpty()) {
            return new OperationResult(true, null, null);
        }
        UserInfo userInfo = EventDispatcher.getInstance().getUserInfo(context);
        if (userInfo.getUserId() == null || userInfo.getChannelId() == null) {
            Logger.d("AttributesClient", "User id or channel id are missing. Set attributes was canceled", "Attr");
            return new OperationResult(false, null, null);
        }
        return AttributesManager.setAttributes(context, isSystemAttribute, updateContentKey, JsonPayloads.buildAttributesPayload(attributes), skipCreate);
    }
}
