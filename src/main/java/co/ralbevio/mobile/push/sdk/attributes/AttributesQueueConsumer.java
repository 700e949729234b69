package co.ralbevio.mobile.push.sdk.attributes;

import android.content.Context;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import alarm.AlarmScheduler;
import alarm.QueueAlarmListener;
import alarm.WakefulIntentService;
import app.attribute.AttributeBase;
import app.attribute.AttributeOps;
import app.attributes.AttributesManager;
import app.attributes.AttributesQueueManager;
import app.backoff.BackoffManager;
import app.mce.OperationResult;
import app.mce.ResultListener;
import app.net.JsonPayloads;
import app.net.Logger;
import app.queue.QueueHandler;
import queue.DatabaseQueue;

/**
 * Sends the attribute operations of the persistent attributes queue to the server, oldest first.
 * Each queue row holds the operation name (AttributeOps.Operation) as task and its request as
 * extra.
 */
public class AttributesQueueConsumer extends QueueAlarmListener {

    private static final String CHANNEL = "channel";
    private static final String UPDATE = "update";
    private static final String PAYLOAD = "payload";
    private static final String CALLBACK = "callback";
    private static final long RETRY_INTERVAL = 15 * 60 * 1000L;

    public AttributesQueueConsumer() {
        super("AttributesQueueConsumer");
    }

    /**
     * Queues an operation and starts the consumer. A list of attributes is set (POST when update,
     * else PUT); a list of key strings is deleted. The callback, if any, gets the request document
     * and the outcome of the first attempt.
     */
    public static void consume(Context context, List items, boolean isChannel, boolean update, ResultListener callback) throws JSONException {
        boolean delete = !items.isEmpty() && !(items.get(0) instanceof AttributeBase);
        JSONObject extra = new JSONObject();
        extra.put(CHANNEL, isChannel);
        extra.put(UPDATE, update);
        extra.put(PAYLOAD, delete ? JsonPayloads.buildKeysPayload(items) : JsonPayloads.buildAttributesPayload(items));
        if (callback != null) {
            String id = UUID.randomUUID().toString();
            synchronized (AttributesClient.pendingCallbacks) {
                AttributesClient.pendingCallbacks.put(id, callback);
            }
            extra.put(CALLBACK, id);
        }
        AttributeOps.Operation operation = delete ? AttributeOps.Operation.deleteAttributes : AttributeOps.Operation.updateAttributes;
        AttributesQueueManager.getQueue(context).add(operation.name(), extra.toString());
        Logger.debug("AttributesQueueConsumer", "Queued " + operation + ": " + extra, "Attr");
        WakefulIntentService.scheduleListener(context, AttributesQueueConsumer.class, null);
    }

    /**
     * Null: the consumer runs as its own service.
     */
    @Override
    public Class getJobClass(Context context) {
        return null;
    }

    /**
     * Handles queue items until the queue is empty or its head is kept for a later run; while an
     * item is kept, an alarm runs the consumer again.
     */
    @Override
    public void handleAlarm(Context context, Map extra) {
        DatabaseQueue queue = AttributesQueueManager.getQueue(context);
        DatabaseQueue.Item item;
        while ((item = queue.peek()) != null) {
            super.handleAlarm(context, extra);
            DatabaseQueue.Item next = queue.peek();
            if (next != null && next.getId() == item.getId()) {
                break;
            }
        }
        AlarmScheduler alarms = new AlarmScheduler(context);
        if (queue.peek() != null) {
            alarms.scheduleAlarm(this, RETRY_INTERVAL, null);
        } else {
            alarms.cancelAlarm(context, this);
        }
    }

    @Override
    protected BackoffManager getBackoffManager(Context context) {
        return new BackoffManager(context, "attributesQueueBackoff");
    }

    @Override
    public QueueHandler getQueueHandler(Context ctx) {
        return new AttributesQueueManager(ctx);
    }

    /**
     * Sends the head item. While the server's Retry-After lasts nothing is sent and the item stays.
     */
    @Override
    public QueueResult createQueueItem(Context ctx, Map alarmExtra) {
        DatabaseQueue.Item item = AttributesQueueManager.getQueue(ctx).peek();
        if (item == null || getBackoffManager(ctx).isBackingOff()) {
            return new QueueResult(item == null);
        }
        JSONObject extra;
        try {
            extra = new JSONObject(item.getExtra());
        } catch (JSONException e) {
            // an unreadable item can never be sent: handleAlarm drops it
            throw new IllegalStateException(e);
        }
        OperationResult result;
        try {
            if (AttributeOps.Operation.deleteAttributes.name().equals(item.getTask())) {
                result = AttributesManager.deleteAttributes(ctx, extra.optBoolean(CHANNEL), extra.optString(PAYLOAD), true);
            } else {
                result = AttributesManager.setAttributes(ctx, extra.optBoolean(CHANNEL), extra.optBoolean(UPDATE), extra.optString(PAYLOAD), true);
            }
        } catch (IOException e) {
            result = new OperationResult(false, null, e);
        }
        ResultListener callback;
        synchronized (AttributesClient.pendingCallbacks) {
            callback = (ResultListener) AttributesClient.pendingCallbacks.remove(extra.optString(CALLBACK));
        }
        if (callback != null) {
            if (result.isSuccessful()) {
                callback.onSuccess(extra.optString(PAYLOAD), result);
            } else {
                callback.onFailure(extra.optString(PAYLOAD), result);
            }
        }
        return new QueueResult(result.isSuccessful(), result.getResponse());
    }
}
