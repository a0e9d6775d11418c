/*
 * Request with no fields. Its reply is a nested CommentLikeData holding only likeCount, a type
 * separate from PostCommentLikeData's class of that name.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

public class PostCollectData extends BaseJsonRequestData {

    @Override
    public Class<?> getResponseDataClass() {
        return CommentLikeData.class;
    }

    public static class CommentLikeData extends BaseResponseData {
        public int likeCount;
    }
}
