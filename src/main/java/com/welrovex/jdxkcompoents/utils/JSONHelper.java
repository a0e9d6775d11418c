/*
 * Thin fastjson wrapper: both parse overloads end in one string parse, which turns a null input or
 * any parse exception into null.
 */
package com.welrovex.jdxkcompoents.utils;

import com.alibaba.fastjson.JSON;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import org.json.JSONObject;

/**
 * Maps JSON onto beans by their field and property names (fastjson). A body that does not parse
 * gives null.
 */
public class JSONHelper {

    public static <T> T parseObject(String json, Class<T> clazz) {
        if (json == null) {
            return null;
        }
        try {
            return JSON.parseObject(json, clazz);
        } catch (Exception e) {
            // The stack trace is printed and the error swallowed, so callers see only the null.
            ThrowableExtension.printStackTrace(e);
            return null;
        }
    }

    public static <T> T parseObject(JSONObject json, Class<T> clazz) {
        return json == null ? null : parseObject(json.toString(), clazz);
    }

    public static String toJSON(Object obj) {
        // Serialising has no catch, so its exceptions reach the caller.
        return JSON.toJSONString(obj);
    }
}
