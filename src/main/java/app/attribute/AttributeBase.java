/*
 * Stores an attribute's key, type label and value; subclasses fix the label and value class, and
 * toString renders all three in braces.
 */
package app.attribute;

/**
 * The base class for attribute objects
 * <p>
 * An attribute is a typed named value.
 * </p>
 */
public abstract class AttributeBase {

    protected String key;
    protected String type;
    protected Object value;

    protected AttributeBase(String key, String type, Object value) {
        // The key and type must be non-null, but the value may be null.
        if (key == null || type == null) {
            throw new IllegalArgumentException("null key or type for attribute");
        }
        this.key = key;
        this.type = type;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("key = ").append(key);
        sb.append(", type = ").append(type);
        // A null value prints as text, e.g. {key = k, type = string, value = null}.
        sb.append(", value = ").append(value);
        sb.append("}");
        return sb.toString();
    }
}
