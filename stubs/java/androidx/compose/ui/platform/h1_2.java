package androidx.compose.ui.platform;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import ui.UiModifier;

/**
 * Stand-in for the UI toolkit's inspector helpers under the name the code uses. Inspection is off
 * (c), the no-op inspector is a, and b chains the wrapped modifier onto the receiver; no tool
 * reads the inspector here, so b drops it.
 */
public final class h1_2 {
    private static final Function1 NO_INSPECTOR = info -> Unit.INSTANCE;

    private h1_2() {
    }

    public static Function1 a() {
        return NO_INSPECTOR;
    }

    public static UiModifier b(UiModifier modifier, Function1 inspector, UiModifier wrapped) {
        return modifier.then(wrapped);
    }

    public static boolean c() {
        return false;
    }
}
