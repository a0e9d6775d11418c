/*
 * Requests a list of entries for one course, with courseId as the only query parameter. Each
 * LaoYuTuiJianBean in the reply has a title, a subtitle, and a target given by type, id and name.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * GetLaoYuTuiJianData
 * <p>
 */

public class GetLaoYuTuiJianData extends BaseRequestData {

    public long courseId;

    @Override
    public Class<?> getResponseDataClass() {
        return GetLaoYuTuiJianResponse.class;
    }

    @Override
    public String getStringParams() {
        return "?courseId=" + courseId;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    public static class GetLaoYuTuiJianResponse extends BaseResponseData {

        public ArrayList<LaoYuTuiJianBean> list;

        /**
         * A plain class that does not extend BaseResponseData, unlike the outer response type.
         */
        public static class LaoYuTuiJianBean {
            public String title;

            public String subtitle;

            public String targetType;

            public long targetId;

            public String targetName;
        }
    }
}
