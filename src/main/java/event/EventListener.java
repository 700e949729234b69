/*
 * Callback that receives an Event together with an Android context.
 */
package event;

import android.content.Context;

public interface EventListener {
    public void handle(Context context, Event event);
}
