/*
 * Robolectric tests of the JSONs helpers. They cover converting lists to and from a JSONArray
 * through lambdas or a JSONDeserializer class, a round trip through a file, "1"/"0" boolean
 * strings, and the array helpers replace, remove and subList.
 */
package com.talrato.app.util.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JSONsTest {

    /** Reads the short-key user shape {"i": id, "n": name}. */
    public static class ShortUser implements JSONDeserializer<String> {
        @Override
        public String fromJSONObject(JSONObject json) {
            // optString turns a missing key into an empty string, so {"i":"3"} would read "3:".
            return json.optString("i") + ":" + json.optString("n");
        }
    }

    @Test
    public void listRoundTripThroughJsonArrayAndFile() throws Exception {
        // Each string becomes {"user_id": s}, then the array is written to a temporary file and
        // read back.
        JSONArray array = JSONs.toJSONArray(Arrays.asList("a", "b"), s -> new JSONObject(java.util.Collections.singletonMap("user_id", s)));
        File file = File.createTempFile("users", ".json");
        JSONs.toFile(array, file);

        List<String> ids = JSONs.toList(JSONs.toJSONArray(file), (JSONObject o) -> o.optString("user_id"));

        assertEquals(Arrays.asList("a", "b"), ids);
    }

    @Test
    public void deserializerListStopsAtFirstElementThatIsNoObject() throws Exception {
        JSONArray array = new JSONArray("[{\"i\":\"1\",\"n\":\"x\"},{\"i\":\"2\",\"n\":\"y\"},5,{\"i\":\"3\"}]");

        // The 5 is not an object, so conversion stops there and {"i":"3"} is dropped.
        List<String> users = JSONs.toList(array, ShortUser.class);

        assertEquals(Arrays.asList("1:x", "2:y"), users);
    }

    @Test
    public void numericBooleansOnlyOneIsTrue() {
        assertEquals("1", JSONs.numericBooleanSerialize(true));
        assertEquals("0", JSONs.numericBooleanSerialize(false));
        // Only the string "1" reads as true; "true" and null read as false.
        assertTrue(JSONs.numericBooleanDeserialize("1"));
        assertFalse(JSONs.numericBooleanDeserialize("true"));
        assertFalse(JSONs.numericBooleanDeserialize(null));
    }

    @Test
    public void editingHelpersKeepInputAndBounds() throws Exception {
        JSONArray array = new JSONArray("[1,2,1,3]");

        // Returns index 0 of the first 1 and changes only that one; the 1 at index 2 stays.
        assertEquals(0, JSONs.replace(array, 1, 9));
        assertEquals("[9,2,1,3]", array.toString());
        // No element equals 7, so the result is −1 and the array is unchanged.
        assertEquals(-1, JSONs.replace(array, 7, 8));

        // Returns a new array without the elements below 3, and the input keeps all 4 elements.
        JSONArray kept = JSONs.<Integer>remove(array, v -> v < 3);
        assertEquals("[9,3]", kept.toString());
        assertEquals(4, array.length());

        // 10 is neither an element nor a valid index, so the contents stay the same.
        assertEquals("[9,2,1,3]", JSONs.remove(array, 10).toString());
        // The end index 8 is clamped to the length 4, giving [1,3].
        assertEquals("[1,3]", JSONs.subList(array, 2, 8).toString());
    }
}
