/*
 * Event with its type fixed to "application" and no attribution or mailing id.
 */
package event;

import java.util.Date;
import java.util.List;

public class ApplicationEvent extends Event {

    public ApplicationEvent(String name, Date timestamp, List attributes) {
        super("application", name, timestamp, attributes, null, null);
    }

}
