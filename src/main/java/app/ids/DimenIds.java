/*
 * Groups three fixed int identifiers as static constants, with no state.
 */
package app.ids;

public abstract class DimenIds {
    public static final int dimenOne = 0x7f0700a6;
    public static final int dimenTwo = 0x7f0700a7;
    public static final int dimenThree = 0x7f0700a8;
}
