/*
 * Base for requests sent as a JSON body. toParams snapshots the subclass's fields into jsonObject,
 * so it must run after they are set, and later field changes are not seen. Both the map and the
 * query-string params are null.
 */
package com.welrovex.danke.net.data;

import com.alibaba.fastjson.serializer.PropertyFilter;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.util.JsonUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseJsonRequestData extends BaseRequestData{
    public JSONObject jsonObject;

    public void toParams() {
        try {
            PropertyFilter filter = new PropertyFilter() {
                @Override
                public boolean apply(Object object, String name, Object value) {
                    // Keeps every property except the one that getResponseDataClass yields; the
                    // name match ignores case.
                    return !name.equalsIgnoreCase("responseDataClass");
                }
            };
            jsonObject = new JSONObject(JsonUtils.toJson(this,filter));

        } catch (JSONException e) {
            // On failure, jsonObject keeps its earlier value, which is null if it was never built.
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        return null;
    }
}
