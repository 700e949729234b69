package android.support.v4.media.session;

/**
 * Stand-in for a helper of an outside library that the code calls under this name. Its callers
 * discard the result, so it only takes the object.
 */
public final class b_2 {
    public static void a(Object o) {
    }
}
