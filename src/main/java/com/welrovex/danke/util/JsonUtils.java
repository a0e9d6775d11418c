/*
 * Thin wrappers over fastjson that log parse failures instead of throwing. fromJson and
 * fromJsonMap return null when parsing throws, and fromJsonList returns an empty list. toJson
 * passes straight through to fastjson, optionally with a PropertyFilter.
 */
package com.welrovex.danke.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.PropertyFilter;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * json工具类 <br/>
 */

public class JsonUtils {
    @SuppressWarnings("unchecked")
    public static final <T> T fromJson(String jsonValue, Class<T> obj) {
        T instance = null;
        try {
            instance = (T) JSON.parseObject(jsonValue, obj);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return instance;
    }

    public static final String toJson(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static final String toJson(Object obj, PropertyFilter filter) {
        return JSON.toJSONString(obj, filter);
    }

    public static <T> List<T> fromJsonList(String str, Class<T> t) {
        List<T> retValue = new ArrayList<T>();
        try {
            retValue = JSON.parseArray(str, t);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return retValue;
    }

    public static Map<String, Object> fromJsonMap(String str) {
        Map<String, Object> map = null;
        try {
            // Parsed through the raw Map class, so the Map<String, Object> typing is unchecked and
            // values keep whatever types fastjson gives them.
            map = JSON.parseObject(str, Map.class);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return map;
    }
}
