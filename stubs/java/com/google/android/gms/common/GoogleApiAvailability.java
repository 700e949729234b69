package com.google.android.gms.common;

/**
 * Stand-in for Play services' availability check. No error can be resolved by the user here.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    public String getErrorString(int errorCode) {
        return "error " + errorCode;
    }
}
