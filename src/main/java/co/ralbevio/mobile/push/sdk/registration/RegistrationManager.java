/*
 * Builds the JSON bodies for SDK registration, registration update and timezone update, sends them
 * through HttpHelper and stores what the server returns in RegistrationPreferences. register
 * proceeds only from the UNREGISTERED state. It posts the registration body, reads userId and
 * channelId back, marks the SDK REGISTERED under a lock on RegistrationState.class, and then
 * starts follow-up services. update sends a PUT with the current ids, but first phones home or
 * falls back to register when no old app key is stored and no device token exists. updateTimezone
 * sends the timezone only when it differs from the stored one. Failures are returned as
 * OperationResult values rather than thrown.
 */
package co.ralbevio.mobile.push.sdk.registration;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import app.events.EventsAlarmTask;

import delivery.DeviceTokenStore;
import app.mce.EventDispatcher;

import app.mce.BroadcastAction;
import app.mce.OperationResult;
import app.mce.RegistrationState;
import app.mce.SdkCore;

import app.net.DateUtils;
import app.net.HttpHelper;
import app.net.HttpHelper.HttpResult;
import app.net.JsonPayloads;
import app.net.Logger;

import app.attributes.StoredAttributes;
import app.alarm.ServiceActions;
import storage.DatabaseConfig;
import app.alarm.ServiceLauncher;
import app.alarm.SessionTrackingService;

/**
 * Holds only static members; being abstract, it cannot be instantiated.
 */
abstract class RegistrationManager {

    private static final String TAG = "RegistrationManager";

	/**
	 * Body of the PUT sent by update: the stored channel id, user id, app key and install id, plus
	 * the push fields from putRegistrationId. With org.json, putting a null value removes the key,
	 * so a stored id that is still null is left out of the body.
	 */
	public static String buildUpdateJson(Context context)throws JSONException {
	    JSONObject json = new JSONObject();
        json.put("channelId", RegistrationPreferences.getChannelId(context));
        json.put("userId", RegistrationPreferences.getUserId(context));
        json.put("appKey", RegistrationPreferences.getAppKey(context));
        json.put("installId", RegistrationPreferences.getInstallId(context));
        putRegistrationId(context, json);
        return json.toString();
	}

    /**
     * Body of the POST sent by register. installDate is the moment this body is built, formatted
     * by DateUtils, and attributes are all entries currently in the StoredAttributes database.
     */
    public static String buildRegistrationJson(Context context) throws PackageManager.NameNotFoundException,
            JSONException {
        JSONObject json = new JSONObject();
        json.put("timezoneId", TimeZone.getDefault().getID());
        json.put("installId", RegistrationPreferences.getInstallId(context));
        // True when either stored flag is set, e.g. gdpr true and invalidateExistingUser false
        // gives true; register clears the gdpr flag only after a successful registration.
        json.put("invalidateExistingUser",RegistrationPreferences.isInvalidateExistingUser(context)
                || RegistrationPreferences.isGdpr(context));
        json.put("installDate", DateUtils.formatIso(new java.util.Date()));
        putRegistrationId(context, json);
        json.put("attributes",
                JsonPayloads.attributesArray(StoredAttributes.getDatabase(context).getAttributes()));
        return json.toString();
    }

    /**
     * Returns null when the timezone is unchanged or the current id is null. The new id is stored
     * by updateTimezone once the server accepted it, so a failed request is tried again later.
     */
    public static String buildTimezoneJson(Context context)throws JSONException {
        String currentTz = TimeZone.getDefault().getID();
        String storedTz = DatabaseConfig.getTimezoneId(context);
        // A stored id that was never set does not equal a non-null current id, so the first call
        // on a device always produces a body.
        if (currentTz != null && !currentTz.equals(storedTz)) {
            Logger.info(TAG,"Setting device timezone id to " + currentTz);
            // Timezone has changed. Send it to server now.
            JSONObject json = new JSONObject();
            json.put("timezoneId", TimeZone.getDefault().getID());
            return json.toString();
        }
        return null;
    }

    /**
     * Returns the channel id from a registration response, or null on any JSON failure, and stores
     * the response's userId when it differs from the stored one.
     */
    public static String parseRegistrationResponse(HttpResult result, Context context) {
		// remember channel id for future use.
		String channelId = null;
		try {
			JSONObject jsonObject = new JSONObject(result.getBody());
			// getString throws JSONException when the key is absent, so a response without userId
			// skips the channelId lookup and the method returns null.
			String userId = jsonObject.getString("userId");
			if (userId != null) {
                Logger.info(TAG, "Found user id in response: " + userId);
				String currentUser = RegistrationPreferences.getUserId(context);
				if(!userId.equals(currentUser)){
				    Logger.info(TAG, "Replacing current user id: "+currentUser);
					RegistrationPreferences.setUserId(context, userId);				
				}
			} else {
                Logger.info(TAG, "No user id was found in response" );
			}
			channelId = jsonObject.getString("channelId");
            Logger.info(TAG, "Found channel id in response: " + channelId);
		} catch (JSONException e) {
            Logger.error(
                    TAG + "JSON Exception in reg response: HttpCode:" + result.getCode()
                            + " ,HttpResponseMsg: " + result.getMessage(), e.getMessage());
        }
        return channelId;
	}

    /**
     * Records the SDK version reported by SdkCore as the version the device registered with.
     */
    public static void storeRegisteredSdkVersion(Context context) {
        RegistrationPreferences.setRegisteredSdkVersion(context, SdkCore.getSdkVersion());
    }

    /**
     * Matches only a 400 whose body contains that exact text; register reports this case as
     * success with the result attached, so callers can still read the code and body.
     */
    private static boolean isInvalidAppKeyResponse(HttpResult result) {
        return result.getCode() == 400
                && result.getBody().indexOf("Invalid Application Key") >= 0;
    }

    /**
     * Runs the full registration flow; the OperationResult carries the HTTP result when a response
     * was received and no result on exceptions or other HTTP failures.
     */
    public static OperationResult register(Context context) {
        /*
         * A new registration is only done for an sdk that is in the unregistered state.
         */
		synchronized (RegistrationState.class) {
			final RegistrationState state = RegistrationPreferences.getSdkState(context);
			  
			if (!RegistrationState.UNREGISTERED.equals(state)) {
				Logger.info(TAG, "Sdk is not in unregistered state. Aborting registration");
				return new OperationResult(true, null, null);
			}
		}

        Logger.debug(TAG, "Attempt to register sdk." );

        try {

            // Read before the request so that a null or empty value marks a first registration,
            // which decides at the later check whether startup services are launched.
            String oldChannelId = RegistrationPreferences.getChannelId(context);
            String json = buildRegistrationJson(context);
            HttpResult result = HttpHelper.post(RegistrationPreferences.urls.getRegistrationUrl(context), json);
            if (result.getCode() == 200) {
                String channelId = RegistrationManager.parseRegistrationResponse(result, context);
                // A 200 response without a readable channel id counts as failure, but the result
                // is still returned to the caller.
                if (channelId != null) {
					// The channel id and the REGISTERED state are written under the same lock as
					// the state check above.
					synchronized (RegistrationState.class) {
	                    RegistrationPreferences.setChannelId(context, channelId);
	                    RegistrationPreferences.setSdkState(context, RegistrationState.REGISTERED);
					}  
	                EventDispatcher.dispatch(context, BroadcastAction.SDK_REGISTERED, null, null);
                    RegistrationPreferences.setGdpr(context, false);
                    RegistrationClient.saveRegisteredVersion(context);

                    Logger.data("registrationData", json);
					// Only a first registration starts phone home, the events alarm and session
					// tracking; a re-registration with a stored channel id skips all three.
					if( oldChannelId == null || oldChannelId.length() == 0){
						Logger.info(TAG, "sdk registered successfully");
						Logger.logEvent(Logger.Type.SDK_REG, "success", json);
                        long phoneHomeFrequency = DatabaseConfig.getPhoneHomeFrequency(context);
                        Logger.info(TAG, "Phone home frequency on registration: " + phoneHomeFrequency);
                        // A frequency of 0 runs phone home immediately; any other value hands it
                        // to the phone-home service through ServiceLauncher.
                        if (phoneHomeFrequency == 0L) {
                            Logger.info(TAG, "Running phone home after registration");
                            PhoneHomeManager.phoneHomeOnStartup(context);
                        } else {
                            ServiceLauncher.startService(context, ServiceActions.getPhoneHomeAction(), null, false);
                        }
						ServiceLauncher.startService(context, EventsAlarmTask.getInstance(), null, true);

                        // Session tracking starts only when both the enabled and the allowed flags
                        // are set, and the enabled state is then stored as true.
                        if (DatabaseConfig.isSessionTrackingEnabled(context)
                                && DatabaseConfig.isSessionTrackingAllowed(context)) {
                            Logger.info(TAG, "Enabling session tracking service");
                            ServiceLauncher.startService(context, SessionTrackingService.getAction(), null, true);
                            DatabaseConfig.setSessionTracking(context, true);
                        } else {
                            Logger.info(TAG, "No session tracking service");
                        }
                    }

					RegistrationPreferences.setLastUpdatedOsVersion(context, Build.VERSION.SDK_INT);
                    RegistrationPreferences.setLastUpdatedSdkVersion(context, SdkCore.getSdkVersion());
                    if(DeviceTokenStore.isChannelEnabled(context)) {
                        // Checking for an existing registration id and starting the service under
                        // EventDispatcher.LOCK keeps the choice between update and initial
                        // registration consistent with that id.
                        synchronized (EventDispatcher.LOCK) {
                            RegistrationIntentService.Action action;
                            if (EventDispatcher.hasRegistrationId(context)) {
                                Logger.info(TAG, "Delivery channel is enabled on registration and token is already obtained - updating delivery channel registration");
                                action = RegistrationIntentService.Action.DELIVERY_CHANNEL_REGISTRATION_UPDATE;
                            } else {
                                Logger.info(TAG, "Delivery channel is enabled on registration - initializing delivery channel registration");
                                action = RegistrationIntentService.Action.DELIVERY_CHANNEL_REGISTRATION;
                            }
                            RegistrationIntentService.start(context, action);
                        }
                    }
                    return new OperationResult(true, result, null);
                } else {
                    return new OperationResult(false, result, null);
                }
            } else {
                Logger.error(TAG, "Error Registering the sdk: " + result.toString());
                Logger.error(TAG, "HTTP CODE=" + result.getCode() + " ,HTTP Response= " + result.getMessage() );
                // Any other error code returns failure with no result attached.
                if (isInvalidAppKeyResponse(result)) {
                    Logger.info(TAG, "Invalid Application Key found returning true");
                    return new OperationResult(true, result, null);
                }

				return new OperationResult(false, null, null);
            }
		} catch(JSONException e) {
            Logger.error(TAG, "Error while registering the sdk", e);
            return new OperationResult(false, null, null);
        } catch (MalformedURLException e) {
            Logger.error(TAG, "Error while registering the sdk. Malformed registration URL.", e);
            return new OperationResult(false, null, null);
        } catch (IOException e) {
            Logger.error(TAG, "Error while registering the sdk", e);
            return new OperationResult(false, null, null);
		} catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, "Error while registering the sdk", e);
			return new OperationResult(false, null, null);
		}
	}

    /**
     * The SDK registration id takes precedence, and isPushEnabled is true only when it is present.
     * For example, an empty SDK id with device token "abc" gives registrationId "abc" and
     * isPushEnabled false; when both are empty, only isPushEnabled false is written.
     */
    private static void putRegistrationId(Context context, JSONObject json) throws JSONException {
        String sdkId = EventDispatcher.getRegistrationId(context);
        String ddcId = DeviceTokenStore.getToken(context);
        Logger.info(TAG, "Registration ID on update: " + sdkId + " (old: "+ sdkId);
        if (sdkId != null && sdkId.length() > 0) {
            json.put("registrationId", sdkId);
            json.put("isPushEnabled", true);
        } else  {
            if (ddcId != null && ddcId.length() > 0) {
                json.put("registrationId", ddcId);
            }
            json.put("isPushEnabled", false);
        }
    }

    /**
     * newAppKey goes into the update URL; when it is null, the stored app key is used instead (see
     * buildGcmRegistrationUrl).
     */
    public static OperationResult update(Context context, String newAppKey)  {
        Logger.debug(TAG, "Attempt to update sdk registration.");
        try{
            // The token checks run only when no old app key is stored; with an old app key
            // present, the PUT is sent directly.
            if(RegistrationPreferences.getOldAppKey(context) == null){
                String oldToken = DeviceTokenStore.getDeviceToken(context);
                // If previous token is not gathered - phone home first
                if(oldToken.length() == 0) {
                    Logger.info(TAG, "No registration if found before update. Phoning home first");
                    PhoneHomeManager.phoneHomeForced(context, true);
                }
                // Read again because phoneHomeForced may have stored a token in the meantime.
                String token = DeviceTokenStore.getDeviceToken(context);
                // Still no token? Register sdk
                if(token.length() == 0) {
                    Logger.info(TAG, "Phone home did not provide token. Registering sdk");
                    return register(context);
                }
            }

            String json = buildUpdateJson(context);
            String updateUrl = RegistrationPreferences.urls.getGcmRegistrationUrl(context, newAppKey);
            HttpResult result = HttpHelper.request(updateUrl, "PUT", json);
            
            // The update succeeds only on 204, unlike registration (200) and timezone (202).
            if (result.getCode() == 204) {
                Logger.debug(TAG, "Registration updated successfully");
                Logger.data("updatedRegistrationData", json);

                if(DeviceTokenStore.isChannelEnabled(context)) {//Mark to register delivery channel if not already registered.
                    // Set on every successful update while the delivery channel is enabled, even
                    // when no new delivery registration is started below.
                    DeviceTokenStore.setUpdatePending(context, true);

                    synchronized (EventDispatcher.LOCK) {
                        if (!EventDispatcher.hasRegistrationId(context)) {
                            Logger.info(TAG, "Delivery channel is enabled and no previous registration was detected on registration update - initializing delivery channel registration");
                            RegistrationIntentService.start(context, RegistrationIntentService.Action.DELIVERY_CHANNEL_REGISTRATION);
                        }
                    }
                }

				String payloadAppKey = RegistrationPreferences.getAppKey(context);
                Logger.info(TAG, "After update comparing appkeys. url: "+newAppKey+", payload: "+payloadAppKey);
                BroadcastAction action;
                // A new app key that differs from the stored one clears the old key, sets
                // REGISTERED and broadcasts SDK_REGISTRATION_CHANGED. A null or equal key
                // broadcasts SDK_REGISTRATION_UPDATED and leaves both stored values as they are.
                if(newAppKey!=null && !newAppKey.equals(payloadAppKey)){
                    Logger.info(TAG, "Clearing old appkey");
                    RegistrationPreferences.setOldAppKey(context, null);
					RegistrationPreferences.setSdkState(context, RegistrationState.REGISTERED);
					action = BroadcastAction.SDK_REGISTRATION_CHANGED;
                } else{
					action = BroadcastAction.SDK_REGISTRATION_UPDATED;
				}
                EventDispatcher.dispatch(context, action, null, null);
				return new OperationResult(true, result, null);
            } else {
                return new OperationResult(false, result, null);
            }
        } catch(JSONException e) {
            Logger.error(TAG, "Error while updating sdk registration", e);
        } catch (MalformedURLException e) {
            Logger.error(TAG, "Error while updating sdk registration. Malformed registration URL.", e);
        } catch (IOException e) {
            Logger.error(TAG, "Error while updating sdk registration", e);
        }
        // Reached only after one of the caught exceptions, so the failure carries no HTTP result.
        return new OperationResult(false, null, null);
    }

	public static OperationResult updateTimezone(Context context)  {
		Logger.debug(TAG, "Attempt to update sdk registered timezone.");
		try {
            String json = buildTimezoneJson(context);
            // A null body means the timezone is unchanged, which is reported as success without
            // any request.
            if (json != null) {
                String updateUrl = RegistrationPreferences.urls.getTimezoneUrl(context);
                HttpResult result = HttpHelper.request(updateUrl, "PUT", json);
    
                if (result.getCode() == HttpURLConnection.HTTP_ACCEPTED) {
                    // The stored id is read back from the body that was sent, so it matches
                    // exactly what the server accepted.
                    DatabaseConfig.setTimezoneId(context, new JSONObject(json).getString("timezoneId"));
                    return new OperationResult(true, result, null);
                } else {
                    return new OperationResult(false, result, null);
                }
            } else {
                return new OperationResult(true, null, null);
            }
		} catch (JSONException e) {
            Logger.error(TAG, "Error while updating sdk registered timezone", e);
		} catch (MalformedURLException e) {
            Logger.error(TAG, "Error while updating sdk registered timezone. Malformed registration URL.", e);
		} catch (IOException e) {
            Logger.error(TAG, "Error while updating sdk registered timezone", e);
		}
		return new OperationResult(false, null, null);
	}
}
