package co.ralbevio.mobile.push.sdk.location;

import android.content.Context;

import alarm.ServiceAlarmListener;
import alarm.WakefulIntentService;
import app.attribute.StringAttribute;
import app.events.EventsManager;
import app.net.Logger;
import event.Event;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Sends the location events: they wait in the event buffer of LocationPreferences, where repeated
 * transitions of a location collapse, until this service hands them to the events queue and sends
 * it.
 */
public class LocationEventsIntentService extends ServiceAlarmListener {

	private static final Object lock = new Object();

	public LocationEventsIntentService() {
		super("LocationEventsIntentService");
	}

	public Class getJobClass(Context context) {
		return null;
	}

	/**
	 * Buffers a location event: its type is the location type (geofence, ibeacon or custom), its
	 * name the transition (enter, exit or dwell), and its locationId attribute the location's id.
	 */
	public static void sendLocationEvent(Context context, String type, String id, String transition) {
		List attributes = new LinkedList();
		attributes.add(new StringAttribute("locationId", id));
		Event event = new Event(type, transition, new Date(), attributes, null, null);
		synchronized (lock) {
			LocationPreferences.getEventBuffer(context).addEvent(context, event);
		}
	}

	/**
	 * Starts the service, which sends the buffered events.
	 */
	public static void start(Context context, Map extra) {
		WakefulIntentService.scheduleListener(context, LocationEventsIntentService.class, extra);
	}

	/**
	 * The buffer is cleared once all its events are in the events queue; the queue is then sent,
	 * and what fails to send stays queued there.
	 */
	@Override
	public void handleAlarm(Context context, Map extra) {
		synchronized (lock) {
			LocationPreferences.EventBuffer buffer = LocationPreferences.getEventBuffer(context);
			List<Event> events = new ArrayList<Event>(buffer.getPendingEvents());
			if (events.isEmpty()) {
				return;
			}
			for (Event event : events) {
				if (!EventsManager.addEvent(context, event, false).isSuccessful()) {
					Logger.error("LocationEventsIntentService", "Failed to queue location event " + event, "Loc", "Evt");
					return;
				}
			}
			buffer.clear(context);
		}
		EventsManager.sendAllEvents(context);
	}
}
