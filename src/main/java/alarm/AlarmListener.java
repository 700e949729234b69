/*
 * Contract for alarm targets: onAlarm receives the decoded extra map, and getJobClass may return
 * null.
 */
package alarm;

import android.content.Context;

import java.util.Map;

public interface AlarmListener {
    public void onAlarm(Context context, Map extra);

    public Class getJobClass(Context context);
}
