/*
 * Checks the JSON payloads built for attribute calls: a list of keys under "keys", and typed
 * attributes that parse back through AttributeJson into the same values.
 */
package app.net;

import static org.junit.Assert.assertEquals;

import app.attribute.BooleanAttribute;
import app.attribute.DateAttribute;
import app.attribute.NumberAttribute;
import app.attribute.StringAttribute;
import app.attributes.AttributeJson;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonPayloadsTest {
    @Test
    public void keysPayload() throws Exception {
        assertEquals("{\"keys\":[\"a\",\"b\"]}", JsonPayloads.toKeysJson(Arrays.asList("a", "b")));
    }

    @Test
    public void typedAttributesRoundTrip() throws Exception {
        List attributes = Arrays.asList(new StringAttribute("s", "x"), new BooleanAttribute("b", true),
                new NumberAttribute("n", 42L), new DateAttribute("d", new Date(1577934245678L)));
        // The payload wraps the entries in an "attributes" array, one object per attribute in list
        // order, so index 3 is the date.
        JSONArray array = new JSONObject(JsonPayloads.toAttributesJson(attributes)).getJSONArray("attributes");
        assertEquals("date", array.getJSONObject(3).getString("type"));
        List parsed = AttributeJson.parseAttributes(array);
        // The two lists are compared through their toString forms, entry by entry in order.
        assertEquals(attributes.toString(), parsed.toString());
    }
}
