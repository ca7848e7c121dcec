/*
 * Converts a JSON array into a Java list of strings.
 */
package app.request;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class JsonUtils {

    /**
     * Each element of the array as a String.
     */
    public static List<String> toStringList(JSONArray array) {
        List<String> list = new ArrayList<>();
        // A null array gives an empty list, never null.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // optString does not throw, so every element, string or not, turns into some
                // string.
                list.add(array.optString(i));
            }
        }
        return list;
    }
}
