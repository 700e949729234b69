package app.attribute;

/**
 * Marks a type that runs attribute operations.
 */
public interface AttributesApi {
}
