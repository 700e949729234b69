/*
 * Declares the registration client: stored user details and app key, start with a configuration,
 * and registration state.
 */
package client;

import android.content.Context;

import app.mce.RegistrationState;
import app.mce.SdkConfiguration;

/**
 * The SDK's registration client.
 */
public interface RegistrationClientApi {
    UserInfo getRegistrationDetails(Context context);

    String getStoredAppKey(Context context);

    void start(Context context, SdkConfiguration configuration);

    RegistrationState getRegistrationState(Context context);
}
