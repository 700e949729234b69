package co.ralbevio.mobile.push.sdk.wi;

import alarm.BaseAlarmReceiver;

/**
 * The SDK's alarm receiver: its alarms and BOOT_COMPLETED arrive here.
 */
public class AlarmReceiver extends BaseAlarmReceiver {
}
