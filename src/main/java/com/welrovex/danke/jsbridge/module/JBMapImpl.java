/*
 * Holds named bridge values in insertion order. It is filled by put, with values the bridge
 * already converted, or by the typed put methods. Typed getters cast or convert the stored object
 * for a key, and convertJS writes the entries as a JavaScript object literal with quoted keys and
 * values from JBUtils.toJsValue. Types are not checked when values go in, only when a getter reads
 * them.
 */
package com.welrovex.danke.jsbridge.module;

import com.welrovex.danke.jsbridge.JBUtils;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A map of values passed between a page and the app: nulls, booleans, numbers, strings, maps, lists and callbacks. */
public class JBMapImpl implements WritableJBMap {
    /**
     * LinkedHashMap keeps insertion order, so convertJS writes keys in the order they were first
     * put; putting an existing key again replaces its value but keeps its place.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** Puts a value as it came from the page (already converted by the bridge). */
    public void put(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public Set<String> keySet() {
        // The returned set is the map's live key view, so it reflects later puts.
        return values.keySet();
    }

    @Override
    public boolean hasKey(String key) {
        return values.containsKey(key);
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public boolean isNull(String key) {
        // A missing key also reads as null here; hasKey tells a missing key apart from one stored
        // as null.
        return values.get(key) == null;
    }

    @Override
    public boolean getBoolean(String key) {
        // Unboxing throws NullPointerException for a missing or null key and ClassCastException
        // for a value that is not a Boolean.
        return (Boolean) values.get(key);
    }

    @Override
    public double getDouble(String key) {
        return ((Number) values.get(key)).doubleValue();
    }

    @Override
    public int getInt(String key) {
        // Any Number is narrowed by intValue, so a stored 3.9 reads as 3.
        return ((Number) values.get(key)).intValue();
    }

    @Override
    public long getLong(String key) {
        return ((Number) values.get(key)).longValue();
    }

    @Override
    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    @Override
    public Object get(String key) {
        return values.get(key);
    }

    @Override
    public JBArray getJBArray(String key) {
        return (JBArray) values.get(key);
    }

    @Override
    public JBMap getJBMap(String key) {
        return (JBMap) values.get(key);
    }

    @Override
    public JBCallback getCallback(String key) {
        return (JBCallback) values.get(key);
    }

    @Override
    public void putNull(String key) {
        values.put(key, null);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        values.put(key, value);
    }

    @Override
    public void putLong(String key, long value) {
        values.put(key, value);
    }

    @Override
    public void putString(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void putArray(String key, WritableJBArray array) {
        values.put(key, array);
    }

    @Override
    public void putMap(String key, WritableJBMap map) {
        values.put(key, map);
    }

    @Override
    public void putCallback(String key, JBCallback callback) {
        values.put(key, callback);
    }

    /** The map as a JavaScript literal; callbacks become null. */
    @Override
    public String convertJS() {
        StringBuilder js = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (!first) js.append(',');
            first = false;
            // JSONObject.quote wraps the key in double quotes and escapes it, so keys holding
            // quotes or backslashes still give a valid literal; an empty map yields "{}".
            js.append(JSONObject.quote(entry.getKey())).append(':').append(JBUtils.toJsValue(entry.getValue()));
        }
        return js.append('}').toString();
    }
}
