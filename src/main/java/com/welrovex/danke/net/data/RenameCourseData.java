/*
 * Request carrying a courseId, not the id used in RenameAlbumData, plus a title; only the base
 * response is read back.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

public class RenameCourseData extends BaseJsonRequestData {

    public long courseId;
    public String title;

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }
}
