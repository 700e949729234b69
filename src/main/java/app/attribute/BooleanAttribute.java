/*
 * Wraps a Boolean value under a key with the fixed type label "boolean".
 */
package app.attribute;

/**
 * Boolean attribute
 */
public class BooleanAttribute extends AttributeBase {

    public BooleanAttribute(String key, Boolean value) {
        super(key, "boolean", value);
    }
}
