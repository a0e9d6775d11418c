/*
 * Typed key-value storage addressed by a store name plus a key. It has paired get and put methods
 * for strings, ints, longs, booleans and floats, and each getter takes a fallback default.
 */
package com.welrovex.danke.callback;

public interface PreferenceStore {
    String getString(String name, String key, String defVal);

    void putString(String name, String key, String value);

    int getInt(String name, String key, int defVal);

    void putInt(String name, String key, int value);

    long getLong(String name, String key, long defVal);

    void putLong(String name, String key, long value);

    boolean getBoolean(String name, String key, boolean defVal);

    void putBoolean(String name, String key, boolean value);

    float getFloat(String name, String key, float defVal);

    void putFloat(String name, String key, float value);
}
