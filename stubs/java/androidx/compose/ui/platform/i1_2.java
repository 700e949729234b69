package androidx.compose.ui.platform;

/** Stand-in for the UI toolkit's inspector record under the name the code uses; nothing is read from it. */
public class i1_2 {
}
