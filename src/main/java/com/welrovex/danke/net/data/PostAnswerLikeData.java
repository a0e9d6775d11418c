/*
 * Request naming one answer by id. The reply is parsed into AnswerLikeResponse, whose likeCount
 * holds the count the server returns.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

public class PostAnswerLikeData extends BaseJsonRequestData {

    public long answerId;

    @Override
    public Class<?> getResponseDataClass() {
        return AnswerLikeResponse.class;
    }

    public static class AnswerLikeResponse extends BaseResponseData {
        public int likeCount;
    }
}
