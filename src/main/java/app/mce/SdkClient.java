package app.mce;

/**
 * Gives the SDK object.
 */
public class SdkClient {
    public static EventDispatcher getInstance() {
        return EventDispatcher.getInstance();
    }
}
