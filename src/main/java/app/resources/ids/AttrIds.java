/*
 * Holds three fixed integer identifiers as compile-time constants.
 */
package app.resources.ids;

public abstract class AttrIds {
    public static final int attrFirst = 2130968619;
    public static final int attrSecond = 2130969110;
    public static final int attrThird = 2130969314;
}
