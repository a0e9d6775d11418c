/*
 * Query-string request for the chatroom messages of one live session. The reply is an array of
 * messages whose body stays a plain string. CustomAttachment pairs an int type with a course
 * payload.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.im.CourseAttachment;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.Map;

public class ChatroomMessageData extends BaseRequestData {

    public long timestamp;
    public int count;
    public long liveId;
    public int index;

    @Override
    public String getStringParams() {
        // A negative timestamp switches to the short form, which drops timestamp and count. For
        // example, timestamp -1, liveId 7 and index 2 give ?liveId=7&index=2, while timestamp 0
        // still takes the full form.
        if (timestamp >= 0) {
            return "?timestamp=" + timestamp + "&liveId=" + liveId + "&index=" + index + "&count=" + count;
        } else {
            return "?liveId=" + liveId + "&index=" + index;
        }
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public Class<?> getResponseDataClass() {
        return ChatroomMessageResponse.class;
    }


    public static class ChatroomMessageResponse extends BaseResponseData {
        public ChatroomMessage[] messages;

        public static class ChatroomMessage {
            public String body;
            public long fromAccount;
            public long groupId;
            public long msgTimestamp;
            public String msgType;
            public long roomId;
        }
    }

    public static class CustomAttachment {
        public int type;
        public CourseAttachment.CustomCourse data;
    }

}
