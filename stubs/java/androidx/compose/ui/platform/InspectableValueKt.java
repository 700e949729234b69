package androidx.compose.ui.platform;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import ui.UiModifier;

/**
 * Stand-in for the UI toolkit's inspector helpers. Inspection is off, the no-op inspector is
 * getNoInspectorInfo, and inspectableWrapper chains the wrapped modifier onto the receiver; no
 * tool reads the inspector here, so inspectableWrapper drops it.
 */
public final class InspectableValueKt {
    private static final Function1 NO_INSPECTOR = info -> Unit.INSTANCE;

    private InspectableValueKt() {
    }

    public static Function1 getNoInspectorInfo() {
        return NO_INSPECTOR;
    }

    public static UiModifier inspectableWrapper(UiModifier modifier, Function1 inspector, UiModifier wrapped) {
        return modifier.then(wrapped);
    }

    public static boolean isDebugInspectorInfoEnabled() {
        return false;
    }
}
