/*
 * Base of the JSON requests here: subclasses add only a response class, and the caller sets the
 * body before sending.
 */
package com.welrovex.jdxkcompoents.net;

import java.util.Map;

import org.json.JSONObject;

/**
 * Request data sent as a JSON body: the callers put the body into jsonObject, so the query string
 * and map params are both null.
 */
public abstract class BaseJsonRequestData extends BaseRequestData {
    public JSONObject jsonObject;

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        return null;
    }
}
