/*
 * Sends currentVersion as a query string and names CheckVersionData as the reply: a download URL,
 * the latest version and a forceUpgrade flag.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.Map;

public class DoCheckNewVersionData extends BaseRequestData {
    public String currentVersion;

    @Override
    public Class<?> getResponseDataClass() {
        return CheckVersionData.class;
    }

    @Override
    public String getStringParams() {
        // Appended without encoding, so 1.2.0 gives ?currentVersion=1.2.0 and null gives the text
        // null.
        return "?currentVersion="+currentVersion;
    }

    @Override
    public Map<String,String> getParams() {
        return null;
    }

    public static class CheckVersionData extends BaseResponseData{

        public String downloadUrl;
        public String latestVersion;
        public boolean forceUpgrade;

    }
}
