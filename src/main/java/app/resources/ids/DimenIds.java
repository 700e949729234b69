/*
 * Holds two fixed integer identifiers as compile-time constants.
 */
package app.resources.ids;

public abstract class DimenIds {
    public static final int dimenFirst = 2131165296;
    public static final int dimenSecond = 2131165297;
}
