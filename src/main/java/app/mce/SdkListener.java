package app.mce;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * General listener for SDK events.
 */
public interface SdkListener
{
	/**
	 * Called when the current configuration has been changed.
	 */
	void onConfigChanged(SdkConfiguration config);

	/**
	 * Called when an event is received.
	 */
	void onEventReceived(JSONObject payloadJSON);

	/**
	 * Called when a session update occurs.
	 */
	void onSessionUpdate(JSONObject sessionJSON);

	/**
	 * Called when the SDK is ready to be used.
	 */
	void onReady(Context context);

	/**
	 * Called with the data of a notification.
	 */
	void onNotificationData(Bundle data);

	/**
	 * Called when the user has been updated, with the updates JSON.
	 */
	void onUserUpdated(JSONObject updatesJSON);
}
