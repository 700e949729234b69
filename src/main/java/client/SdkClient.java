/*
 * Shows long toast messages and converts attribute key lists to and from JSON arrays, one element
 * per entry in list order.
 */
package client;

import android.content.Context;
import android.widget.Toast;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Client-side helpers of the SDK.
 */
public class SdkClient {

    public static void showMessage(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Attribute keys to and from their JSON array form.
     */
    public static class AttributeKeysParser {

        public static JSONArray toJsonArray(List keys) {
            JSONArray array = new JSONArray();
            // The list is untyped, so each entry is put as it is, whatever its type.
            for (Object key : keys) {
                array.put(key);
            }
            return array;
        }

        public static List<String> parseKeys(JSONArray array) {
            List<String> keys = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // optString gives each element's string form, so non-string entries come back as
                // text.
                keys.add(array.optString(i));
            }
            return keys;
        }
    }
}
