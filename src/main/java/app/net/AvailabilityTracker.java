/*
 * Remembers in preferences the last availability value sent for a named channel, and sends an
 * event only when that value changes, with an optional reason attribute. Subclasses build the
 * event through buildEvent. The first value is sent only when sendInitial is set, but it is stored
 * either way.
 */
package app.net;

import android.content.Context;

import app.attribute.StringAttribute;
import app.mce.EventDispatcher;
import event.Event;
import storage.PreferenceStore;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public abstract class AvailabilityTracker extends PreferenceStore
{
	/**
	 * Legacy key prefix, built once at class load by filling in the placeholder. The current
	 * prefix is the literal used in updateAvailability.
	 */
	private static final String availabilityKeyPrefix = replacePlaceholder("XXX.mce.sdk.availability.");
	private static String replacePlaceholder(String name)
	{
		return name.replace("XXX", String.format(Locale.getDefault(), "%c%c%c", 'i', 'b', 'm'));
	}

	private String channelName;
	private boolean sendInitial;

	public AvailabilityTracker(String channelName, boolean sendInitial)
	{
		this.channelName = channelName;
		this.sendInitial = sendInitial;
	}

	protected abstract Event buildEvent(boolean available, List attributes);

	// moves a value stored under the legacy key to the current key
	public void clearStoredAvailability(Context context)
	{
		String stored = getString(context, availabilityKeyPrefix + channelName, null);
		// Copies the value and then removes the old key, so nothing happens when no legacy value
		// exists.
		if (stored != null)
		{
			setString(context, "acoustic.mce.sdk.availability." + channelName, stored);
			remove(context, availabilityKeyPrefix + channelName);
		}
	}

	public void updateAvailability(Context context, boolean available, String reason)
	{
		List attributeList = null;
		if(reason != null)
		{
			attributeList = new LinkedList<>();
			attributeList.add(new StringAttribute("reason", reason));
		}

		String stored = getString(context, "acoustic.mce.sdk.availability." + channelName, null);
		if (stored == null)
		{
			if (sendInitial == true)
			{
				Logger.log(AvailabilityTracker.class.getSimpleName(), "Sending initial availability for " + channelName + ": " + available);
				EventDispatcher.getInstance().sendEvent(context, buildEvent(available, attributeList));
			}
		}
		else if (Boolean.parseBoolean(stored) == available)
		{
			// An unchanged value returns here, before the write below. Stored text other than
			// "true" (in any case) parses as false.
			return;
		}
		else
		{
			Logger.log(AvailabilityTracker.class.getSimpleName(), "Sending availability for " + channelName + ": " + available);
			EventDispatcher.getInstance().sendEvent(context, buildEvent(available, attributeList));
		}

		// Example: stored "true" and available false sends an event, then "false" is written here.
		setString(context, "acoustic.mce.sdk.availability." + channelName, String.valueOf(available));
	}
}
