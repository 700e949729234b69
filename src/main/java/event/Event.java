/*
 * Holds one tracked event: a non-blank type and name, a timestamp, and optional attributes,
 * attribution and mailing id. The constructor rejects invalid required values with
 * IllegalArgumentException. addAttribute appends to the attribute list and creates the list when
 * none was given.
 */
package event;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import app.attribute.AttributeBase;
import app.net.Logger;

public class Event {

    private String type;
    private String name;
    private Date timestamp;
    private List attributes;
    private String attribution;
    private String mailingId;

    public Event(String type,
                 String name,
                 Date timestamp,
                 List attributes,
                 String attribution,
                 String mailingId) {
        // This runs before validation, so invalid events are logged too.
        Logger.verbose("Event", "new event created: type: " + type + ", name: " + name + ", attribution: " + attribution + ", mailingId: " + mailingId);
        this.type = type;
        this.name = name;
        this.timestamp = timestamp;

        // trim makes whitespace-only values such as "  " count as missing.
        if (type == null || type.trim().length() == 0) {
            throw new IllegalArgumentException("type must be defined");
        }

        if (name == null || name.trim().length() == 0) {
            throw new IllegalArgumentException("name must be defined");
        }

        if (timestamp == null) {
            throw new IllegalArgumentException("timestamp must be defined");
        }

        // The caller's list is kept by reference, so addAttribute appends to that same list.
        this.attributes = attributes;
        this.attribution = attribution;
        this.mailingId = mailingId;
    }

    public void addAttribute(AttributeBase attribute) {

        // attributes is null when the constructor got none, and getAttributes returns null until
        // the first add.
        if (this.attributes == null) {
            this.attributes = new LinkedList();
        }

        this.attributes.add(attribute);
    }

    public List getAttributes() {
        return attributes;
    }

    public String getAttribution() {
        return attribution;
    }

    public String getMailingId() {
        return mailingId;
    }

    public String getName() {
        return name;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "Event{" +
                "type='" + type + '\'' +
                ", name='" + name + '\'' +
                ", timestamp=" + timestamp +
                ", attributes=" + attributes +
                ", attribution='" + attribution + '\'' +
                ", mailingId='" + mailingId + '\'' +
                '}';
    }
}
