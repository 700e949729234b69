/*
 * Static pass-through that forwards the context and message to SdkClient.showMessage.
 */
package app.mce;

import android.content.Context;

import client.SdkClient;

public abstract class SdkMessages
{
	public static void showMessage(Context context, String msg)
	{
		SdkClient.showMessage(context, msg);
	}
}
