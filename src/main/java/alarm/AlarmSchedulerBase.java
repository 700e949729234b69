package alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import co.ralbevio.mobile.push.sdk.wi.AlarmReceiver;

public abstract class AlarmSchedulerBase {

    private final Context context;
    private final String tag;

    AlarmSchedulerBase(Context context, String tag) {
        super();
        this.context = context;
        this.tag = tag;
    }

    /**
     * The request code is the hash of the listener class name, so each listener class maps to one
     * pending intent. An equal intent matches the scheduled one because extras are not compared,
     * which is what cancelAlarm relies on.
     */
    private PendingIntent createPendingIntent(AlarmListener listener, Intent intent) {

        intent.setClass(context, AlarmReceiver.class);

        intent.putExtra("listenerName", listener.getClass().getName());

        intent.setPackage(context.getPackageName());

        return PendingIntent.getBroadcast(context,
                listener.getClass().getName().hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    }

    /**
     * Cancels the listener's alarm and removes it from the stored listener list.
     */
    public void cancelAlarm(Context context, AlarmListener listener) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        PendingIntent pi = createPendingIntent(listener, new Intent());
        am.cancel(pi);
        removeListener(listener.getClass().getName());
    }

    public void setEnabled(boolean enabled) {
    }

    protected abstract void removeListener(String listenerName);

}
