package co.ralbevio.mobile.push.sdk.location;

import android.content.Context;

import alarm.AlarmListener;

import java.util.Map;

/**
 * Periodic location sync: syncs the locations with the server once the sync interval has passed.
 */
public class LocationSyncAlarmListener implements AlarmListener {

	public void onAlarm(Context context, Map extra) {
		LocationManager.verifyLocations(context, true);
	}

	public Class getJobClass(Context context) {
		return null;
	}
}
