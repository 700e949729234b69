package app.events;

import app.alarm.AlarmTask;

import co.ralbevio.mobile.push.sdk.events.EventsAlarmListener;

public class EventsAlarmTask extends AlarmTask {

	/**
	 * handle static access to a singleton instance.
	 */
	private static final EventsAlarmTask sharedInstance = new EventsAlarmTask();

	/**
	 * get the singleton instance of the class
	 * @return the shared instance
	 */
	public static EventsAlarmTask getInstance() {
		return sharedInstance;
	}

	/**
	 * constructor, sets up the events alarm listener and job trigger.
	 */
	public EventsAlarmTask() {
		// Each instance pairs the alarm listener with EventsJobTrigger, which does the sending.
		super(new EventsAlarmListener(),new EventsJobTrigger());
	}

}
