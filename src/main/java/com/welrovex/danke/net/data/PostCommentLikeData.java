/*
 * Request naming one comment by id. The reply is parsed into its own nested CommentLikeData, which
 * holds an int likeCount and is unrelated to PostCollectData's class of the same name.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

public class PostCommentLikeData extends BaseJsonRequestData {

    public long commentId;

    @Override
    public Class<?> getResponseDataClass() {
        return CommentLikeData.class;
    }

    public static class CommentLikeData extends BaseResponseData {
        public int likeCount;
    }
}
