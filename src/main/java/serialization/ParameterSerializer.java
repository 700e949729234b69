/*
 * Converts job parameters to JSON and back, always as an object with a single key. serialize
 * writes "bundle", an object that maps each Bundle key to that value serialized again, or
 * "serialized", the Base64 text of the value's Java serialization bytes. deserialize checks for
 * "bundle" first and rebuilds a Bundle from it; otherwise it decodes and reads the serialized
 * object. Every I/O or class-loading failure comes out as a JSONException, so callers handle one
 * exception type.
 */
package serialization;

import android.os.Bundle;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns job parameters into JSON and back: a Bundle entry by entry (nested Bundles too), any other
 * value through Java serialization, so it must be Serializable.
 */
public class ParameterSerializer {

    private static final String BUNDLE = "bundle";
    private static final String SERIALIZED = "serialized";

    public JSONObject serialize(Object data) throws JSONException {
        JSONObject json = new JSONObject();
        if (data instanceof Bundle) {
            Bundle bundle = (Bundle) data;
            JSONObject entries = new JSONObject();
            for (String key : bundle.keySet()) {
                // Each value passes through serialize again, so a nested Bundle becomes a nested
                // "bundle" object at any depth.
                entries.put(key, serialize(bundle.get(key)));
            }
            json.put(BUNDLE, entries);
        } else {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ObjectOutputStream out = new ObjectOutputStream(bytes);
                out.writeObject(data);
                out.close();
                // NO_WRAP keeps the Base64 text on one line; deserialize decodes it with the same
                // flag.
                json.put(SERIALIZED, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
            } catch (java.io.IOException e) {
                throw new JSONException("Cannot serialize " + data + ": " + e);
            }
        }
        return json;
    }

    public Object deserialize(JSONObject json) throws JSONException {
        JSONObject entries = json.optJSONObject(BUNDLE);
        if (entries != null) {
            Bundle bundle = new Bundle();
            for (Iterator<String> keys = entries.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = deserialize(entries.getJSONObject(key));
                // A nested Bundle goes back in as a Bundle. Every other value is cast to
                // Serializable, which holds for whatever serialize wrote.
                if (value instanceof Bundle) {
                    bundle.putBundle(key, (Bundle) value);
                } else {
                    bundle.putSerializable(key, (Serializable) value);
                }
            }
            return bundle;
        }
        try {
            byte[] bytes = Base64.decode(json.getString(SERIALIZED), Base64.NO_WRAP);
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            return in.readObject();
        } catch (java.io.IOException | ClassNotFoundException e) {
            throw new JSONException("Cannot deserialize " + json + ": " + e);
        }
    }
}
