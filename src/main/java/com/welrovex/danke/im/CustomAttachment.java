/*
 * Base for the app's custom IM attachments: a subclass supplies packData and parseData, while this
 * class keeps the numeric type and builds the envelope. Sending goes through toJson and receiving
 * through fromJson.
 */
package com.welrovex.danke.im;

import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;

public abstract class CustomAttachment implements MsgAttachment {

    public static final int ALBUM = 0;
    //默认
    public static final int UNKNOWN = -1;
    public static final int LIVE = 1;
    public static final int BOOK = 2;
    //智荐
    public static final int REC = 3;
    public static final int VIDEO = 4;

    protected int type;

    public CustomAttachment(int type) {
        this.type = type;
    }

    /**
     * Matches the name case-insensitively, so "Video" gives 4; any other name, null included,
     * falls to UNKNOWN.
     */
    CustomAttachment(String type) {
        if ("ALBUM".equalsIgnoreCase(type)) {
            this.type = ALBUM;
        } else if ("LIVE".equalsIgnoreCase(type)) {
            this.type = LIVE;
        } else if ("BOOK".equalsIgnoreCase(type)) {
            this.type = BOOK;
        } else if ("REC".equalsIgnoreCase(type)) {
            this.type = REC;
        } else if ("VIDEO".equalsIgnoreCase(type)) {
            this.type = VIDEO;
        } else {
            this.type = UNKNOWN;
        }
    }

    /**
     * A null data object skips parseData, leaving subclass fields as the constructor set them.
     */
    public void fromJson(JSONObject jsonObject) {
        if (jsonObject != null) {
            parseData(jsonObject);
        }
    }

    @Override
    public String toJson(boolean send) {
        return CustomAttachParser.packData(type, packData());
    }

    protected abstract JSONObject packData();

    protected abstract void parseData(JSONObject data);

}
