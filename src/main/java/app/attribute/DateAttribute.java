package app.attribute;

import app.net.DateUtils;

import java.util.Date;

/**
 * Date attribute, stored as a formatted date string
 */
public class DateAttribute extends AttributeBase {

    public DateAttribute(String key, Date value) {
        // The value is kept as the formatted string, so getValue returns a String.
        super(key, "date", DateUtils.formatIso(value));
    }
}
