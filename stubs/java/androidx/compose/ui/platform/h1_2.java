package androidx.compose.ui.platform;

import core.UnitValue;

import functions.SingleArgFunction;

import ui.UiModifier;

/**
 * Stand-in for the UI toolkit's inspector helpers under the name the code uses. Inspection is off
 * (c), the no-op inspector is a, and b chains the wrapped modifier onto the receiver; no tool
 * reads the inspector here, so b drops it.
 */
public final class h1_2 {
    private static final SingleArgFunction NO_INSPECTOR = info -> UnitValue.INSTANCE;

    private h1_2() {
    }

    public static SingleArgFunction a() {
        return NO_INSPECTOR;
    }

    public static UiModifier b(UiModifier modifier, SingleArgFunction inspector, UiModifier wrapped) {
        return modifier.then(wrapped);
    }

    public static boolean c() {
        return false;
    }
}
