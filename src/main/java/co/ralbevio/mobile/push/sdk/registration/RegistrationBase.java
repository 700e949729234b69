/*
 * Gives registration jobs a shared abstract base over JobAlarmListener.
 */
package co.ralbevio.mobile.push.sdk.registration;

import alarm.JobAlarmListener;

public abstract class RegistrationBase extends JobAlarmListener {
}
