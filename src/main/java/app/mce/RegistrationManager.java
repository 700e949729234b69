package app.mce;

/**
 * Gives the SDK object.
 */
public class RegistrationManager {
    public static EventDispatcher getInstance() {
        return EventDispatcher.getInstance();
    }
}
