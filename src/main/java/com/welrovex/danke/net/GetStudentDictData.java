/*
 * Sends no parameters (a null map and an empty query string) and names StudentDictResponse as its
 * response type: three string lists for grade, years and subject.
 */
package com.welrovex.danke.net;

import java.util.ArrayList;
import java.util.Map;

public class GetStudentDictData extends BaseRequestData {
    @Override
    public Class<?> getResponseDataClass() {
        return StudentDictResponse.class;
    }

    @Override
    public Map<String,String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        return "";
    }

    public static class StudentDictResponse extends BaseResponseData {
        public ArrayList<String> grade;
        public ArrayList<String> years;
        public ArrayList<String> subject;
    }
}
