/*
 * Takes an event with a context and a ResultListener to process it.
 */
package event;

import android.content.Context;

import app.mce.ResultListener;

public interface EventProcessor {

    public void process(Context context, Event event, ResultListener listener);

}
