/*
 * Declares an abstract attribute task type that extends JobAlarmListener and adds no members.
 */
package app.attributes;

import alarm.JobAlarmListener;

public abstract class AttributeTask extends JobAlarmListener {
}
