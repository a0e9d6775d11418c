/*
 * Request carrying a boxed homeworkId and answerId, either of which may be null, plus content. The
 * reply is read as the answer type from GetHomeWorkAnswerData.
 */
package com.welrovex.danke.net.data;

public class SaveHomeworkAnswerData extends BaseJsonRequestData{

    public Long homeworkId;
    public Long answerId;
    public String content;

    @Override
    public Class<?> getResponseDataClass() {
        return GetHomeWorkAnswerData.HomeWorkAnswerData.class;
    }
}
