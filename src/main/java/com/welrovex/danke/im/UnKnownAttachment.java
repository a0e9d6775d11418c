/*
 * Placeholder for attachment types the parser does not recognise: it reads nothing and packs a
 * null data object.
 */
package com.welrovex.danke.im;

import com.alibaba.fastjson.JSONObject;

public class UnKnownAttachment extends CustomAttachment {
    public UnKnownAttachment() {
        super(CustomAttachment.UNKNOWN);
    }

    @Override
    protected JSONObject packData() {
        return null;
    }

    @Override
    protected void parseData(JSONObject data) {
    }
}
