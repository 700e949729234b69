package availability;

/**
 * Stand-in for Play services' availability check. No error can be resolved by the user here.
 */
public class ApiAvailability {
    private static final ApiAvailability instance = new ApiAvailability();

    public static ApiAvailability getInstance() {
        return instance;
    }

    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    public String getErrorString(int errorCode) {
        return "error " + errorCode;
    }
}
