/*
 * Reports only the channel attributes whose values differ from those saved at the previous call,
 * then saves the current set. The saved JSON object in preferences is the shared state, and each
 * call overwrites it, so a value is reported once per change.
 */
package device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import app.attribute.StringAttribute;
import app.locale.LocaleWrapper;
import app.mce.SdkCore;
import storage.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * The device's channel attributes: SDK, app and OS versions, device model and locale.
 */
public class DeviceAttributes {

    private static final String SENT_ATTRIBUTES = "deviceAttributes";

    /**
     * @return the attributes that changed since the last call (all of them the first time)
     */
    public static List getDeviceAttributes(Context context) throws PackageManager.NameNotFoundException, JSONException {
        JSONObject current = new JSONObject();
        current.put("sdkVersion", SdkCore.getSdkVersion());
        current.put("appVersion", String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName));
        current.put("osVersion", Build.VERSION.RELEASE);
        current.put("deviceModel", Build.MODEL);
        current.put("locale", new LocaleWrapper(Locale.getDefault()).getLanguageTag());

        JSONObject sent = new JSONObject(PreferenceStore.getString(context, SENT_ATTRIBUTES, "{}"));
        List changed = new LinkedList();
        Iterator<String> keys = current.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString with a null fallback makes a key absent from the saved object count as
            // changed, so the first call reports all five.
            if (!current.getString(key).equals(sent.optString(key, null))) {
                changed.add(new StringAttribute(key, current.getString(key)));
            }
        }
        // Saved before returning, so if the caller fails to send the list, the same changes are
        // not reported again.
        PreferenceStore.putString(context, SENT_ATTRIBUTES, current.toString());
        return changed;
    }
}
