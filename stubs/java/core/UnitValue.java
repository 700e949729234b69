package core;

/** Stand-in for the toolkit's "no value" result of a function. */
public final class UnitValue {
    public static final UnitValue INSTANCE = new UnitValue();

    private UnitValue() {
    }
}
