package androidx.compose.ui.platform;

/** Stand-in for the UI toolkit's inspector record; nothing is read from it. */
public class InspectorInfo {
}
