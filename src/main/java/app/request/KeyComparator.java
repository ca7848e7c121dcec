/*
 * Orders maps by the string each holds under one fixed key, compared lexicographically with
 * String.compareTo.
 */
package app.request;

import java.util.Comparator;
import java.util.Map;

public class KeyComparator implements Comparator<Map<String, String>> {
    private final String key;

    public KeyComparator(String key) {
        this.key = key;
    }

    public int compare(Map<String, String> first, Map<String, String> second) {

        String firstValue = first.get(key);
        String secondValue = second.get(key);
        // Both maps must hold a non-null value for the key; otherwise compareTo throws
        // NullPointerException.
        return firstValue.compareTo(secondValue);
    }
}
