/*
 * Turns the JSON text of an incoming IM attachment into an attachment object, and builds the same
 * envelope for outgoing ones. The envelope holds an integer type and a data object. The type picks
 * CourseAttachment for the five course kinds and UnKnownAttachment for any other value, and the
 * data is then handed to fromJson.
 */
package com.welrovex.danke.im;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser;

public class CustomAttachParser implements MsgAttachmentParser {
    //sdk收到的消息可能为UnKnown 额外的自定义消息
    @Override
    public MsgAttachment parse(String json) {
        CustomAttachment attachment = null;
        try {
            JSONObject jsonObject = JSON.parseObject(json);
            // A missing type unboxes a null Integer and throws; that exception, or one from
            // malformed JSON, is caught here and the method returns null.
            int type = jsonObject.getInteger("type");
            JSONObject data = jsonObject.getJSONObject("data");
            switch (type) {
                case CustomAttachment.ALBUM:
                case CustomAttachment.LIVE:
                case CustomAttachment.BOOK:
                case CustomAttachment.REC:
                case CustomAttachment.VIDEO:
                    attachment = new CourseAttachment(type);
                    break;
                default:
                    attachment = new UnKnownAttachment();
                    break;
            }

            if (attachment != null) {
                attachment.fromJson(data);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return attachment;
    }

    public static String packData(int type, JSONObject data) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", type);
        jsonObject.put("data", data);
        return jsonObject.toString();
    }
}
