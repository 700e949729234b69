package app.mce;

/**
 * Gives the SDK object and the SDK's version.
 */
public class SdkCore {

    private static final String SDK_VERSION = "1.0";

    public static EventDispatcher getInstance() {
        return EventDispatcher.getInstance();
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }
}
