/*
 * Requests the index tab list with no query string and a null parameter map. Each ListBean in the
 * reply carries a name, type and url as strings.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;
import java.util.Map;

/**
 * GetIndexTabV3
 */
public class GetIndexTabV3 extends BaseRequestData {
    /**
     * @return 返回对象类
     */
    @Override
    public Class<?> getResponseDataClass() {
        return IndexTabV3Data.class;
    }

    /**
     * @return 返回后台必须验证类
     */
    @Override
    public Map<String, String> getParams() {
        return null;
    }

    /**
     * @return 返回字符串格式的参数
     */
    @Override
    public String getStringParams() {
        return "";
    }

    public static class IndexTabV3Data extends BaseResponseData {


        public ArrayList<ListBean> list;

        public static class ListBean  extends BaseResponseData{

            public String name;

            public String type;

            public String url;

            /**
             * Lists all three fields with single quotes around each. Name "a", type "b" and url
             * "c" give ListBean{name='a', type='b', url='c'}, and a null field prints as 'null'.
             */
            @Override
            public String toString() {
                return "ListBean{" +
                        "name='" + name + '\'' +
                        ", type='" + type + '\'' +
                        ", url='" + url + '\'' +
                        '}';
            }
        }

    }
}
