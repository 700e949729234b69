/*
 * Wraps any Number value under a key with the fixed type label "number".
 */
package app.attribute;

/**
 * Numerical attribute
 */
public class NumberAttribute extends AttributeBase {

    public NumberAttribute(String key, Number value) {
        super(key, "number", value);
    }
}
