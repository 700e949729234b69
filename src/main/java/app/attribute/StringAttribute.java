/*
 * Wraps a String value under a key with the fixed type label "string".
 */
package app.attribute;

/**
 * String value attribute
 */
public class StringAttribute extends AttributeBase {

    public StringAttribute(String key, String value) {
        super(key, "string", value);
    }
}
