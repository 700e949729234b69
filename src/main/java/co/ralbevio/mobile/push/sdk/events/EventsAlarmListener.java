package co.ralbevio.mobile.push.sdk.events;

import android.content.Context;

import java.util.Map;

import alarm.ServiceAlarmListener;
import app.events.EventsJobTrigger;
import app.events.EventsManager;
import app.mce.EventDispatcher;
import app.mce.RegistrationState;

/**
 * The events alarm: each alarm runs EventsJobTrigger, which sends the stored events.
 */
public class EventsAlarmListener extends ServiceAlarmListener {

    public EventsAlarmListener() {
        super("EventsAlarmListener");
    }

    @Override
    public Class getJobClass(Context context) {
        return EventsJobTrigger.class;
    }

    /**
     * Runs in the service only when the job could not be scheduled.
     */
    @Override
    public void handleAlarm(Context context, Map extra) {
        if (RegistrationState.REGISTERED.equals(EventDispatcher.getManager().getRegistrationState(context))) {
            EventsManager.sendAllEvents(context);
        }
    }
}
