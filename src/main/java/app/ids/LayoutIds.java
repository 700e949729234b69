/*
 * Holds one fixed int identifier as a static constant, with no state.
 */
package app.ids;

public abstract class LayoutIds {
    public static final int layoutId = 0x7f040323;
}
