/*
 * Holds an ordered list of bridge values in one ArrayList. It is filled either by add, with values
 * the bridge already converted, or by the typed push methods. Typed getters read entries back by
 * index, casting or converting the stored object. getType classifies an entry with typeOf, and
 * convertJS walks the list in order to build a JavaScript array literal through JBUtils.toJsValue.
 * Nothing checks types on the way in, so a mismatched entry only fails when a getter reads it.
 */
package com.welrovex.danke.jsbridge.module;

import com.welrovex.danke.jsbridge.JBUtils;

import java.util.ArrayList;
import java.util.List;

/** A list of values passed between a page and the app: nulls, booleans, numbers, strings, maps, lists and callbacks. */
public class JBArrayImpl implements WritableJBArray {
    /**
     * Type codes returned by getType; typeOf picks one for each stored object.
     */
    public static final int TYPE_NULL = 0;
    public static final int TYPE_BOOLEAN = 1;
    public static final int TYPE_NUMBER = 2;
    public static final int TYPE_STRING = 3;
    public static final int TYPE_MAP = 4;
    public static final int TYPE_ARRAY = 5;
    public static final int TYPE_CALLBACK = 6;

    /**
     * add and every push method append here, so index order is insertion order.
     */
    private final List<Object> values = new ArrayList<>();

    /** Adds a value as it came from the page (already converted by the bridge). */
    public void add(Object value) {
        values.add(value);
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public boolean isNull(int index) {
        // True only for an entry stored as null; an index outside 0..size()-1 throws
        // IndexOutOfBoundsException here and in every getter.
        return values.get(index) == null;
    }

    @Override
    public boolean getBoolean(int index) {
        // Unboxing a null entry throws NullPointerException, and a non-Boolean entry throws
        // ClassCastException.
        return (Boolean) values.get(index);
    }

    @Override
    public double getDouble(int index) {
        return ((Number) values.get(index)).doubleValue();
    }

    @Override
    public int getInt(int index) {
        // Any Number is accepted and narrowed by intValue, so a stored 3.9 reads as 3.
        return ((Number) values.get(index)).intValue();
    }

    @Override
    public long getLong(int index) {
        return ((Number) values.get(index)).longValue();
    }

    @Override
    public String getString(int index) {
        Object value = values.get(index);
        // Entries that are not strings become text through toString, so a stored Double 2.0 reads
        // as "2.0"; null stays null.
        return value == null ? null : value.toString();
    }

    @Override
    public Object get(int index) {
        return values.get(index);
    }

    @Override
    public JBArray getArray(int index) {
        return (JBArray) values.get(index);
    }

    @Override
    public JBMap getMap(int index) {
        return (JBMap) values.get(index);
    }

    @Override
    public JBCallback getCallback(int index) {
        return (JBCallback) values.get(index);
    }

    @Override
    public int getType(int index) {
        return typeOf(values.get(index));
    }

    /**
     * The checks run in this order, and anything not matched, a String or any other object, is
     * reported as TYPE_STRING. Example: Integer 5 gives TYPE_NUMBER and null gives TYPE_NULL.
     */
    static int typeOf(Object value) {
        if (value == null) return TYPE_NULL;
        if (value instanceof Boolean) return TYPE_BOOLEAN;
        if (value instanceof Number) return TYPE_NUMBER;
        if (value instanceof JBMap) return TYPE_MAP;
        if (value instanceof JBArray) return TYPE_ARRAY;
        if (value instanceof JBCallback) return TYPE_CALLBACK;
        return TYPE_STRING;
    }

    @Override
    public void pushNull() {
        values.add(null);
    }

    @Override
    public void pushBoolean(boolean value) {
        values.add(value);
    }

    @Override
    public void pushDouble(double value) {
        values.add(value);
    }

    @Override
    public void pushInt(int value) {
        values.add(value);
    }

    @Override
    public void pushLong(long value) {
        values.add(value);
    }

    @Override
    public void pushString(String value) {
        values.add(value);
    }

    @Override
    public void pushArray(WritableJBArray array) {
        values.add(array);
    }

    @Override
    public void pushMap(WritableJBMap map) {
        values.add(map);
    }

    @Override
    public void pushCallback(JBCallback callback) {
        values.add(callback);
    }

    /** The list as a JavaScript literal; callbacks become null. */
    @Override
    public String convertJS() {
        StringBuilder js = new StringBuilder("[");
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) js.append(',');
            // A comma goes before every element except the first, and an empty list yields "[]".
            js.append(JBUtils.toJsValue(values.get(i)));
        }
        return js.append(']').toString();
    }
}
