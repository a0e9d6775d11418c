// Stand-in for the Aliyun VOD player SDK (com.aliyun.vodplayer, not served by a registry): own code,
// written from the project's callers. The VOD service behind it is its stand-in on this machine:
// the API stand-in at the app's API base (the setting danke.api.base).
package com.aliyun.vodplayer.media;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * A video's play information, asked of the VOD service with its play authorisation: GET
 * {base}/vod/play/{videoId}?playAuth=..., answered in the {code, msg, data} envelope, data holding
 * playInfo, a list of {quality, url, size}. A url is taken relative to that address, so a document
 * can name a file the service itself serves. A refusal (an authorisation not accepted, a video
 * unknown, no service) is thrown with the service's code and message.
 */
public final class VodPlayInfo {
    private final List<String> qualities = new ArrayList<>();
    private final List<String> urls = new ArrayList<>();
    private final List<Long> sizes = new ArrayList<>();

    /** The service's refusal: its code (or -1 when it can't be reached) and message. */
    public static final class Refused extends Exception {
        public final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private VodPlayInfo() {
    }

    /** Asks the service; blocks, so it is called off the main thread. */
    public static VodPlayInfo ask(AliyunPlayAuth auth) throws Refused {
        try {
            URL asked = new URL(System.getProperty("danke.api.base", "") + "/vod/play/"
                    + URLEncoder.encode(auth.getVid(), "UTF-8") + "?playAuth="
                    + URLEncoder.encode(String.valueOf(auth.getPlayAuth()), "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) asked.openConnection();
            int status = connection.getResponseCode();
            JSONObject answer = new JSONObject(read(status < 400 ? connection.getInputStream() : connection.getErrorStream()));
            if (answer.optInt("code", status) != 0) {
                throw new Refused(answer.optInt("code", status), answer.optString("msg"));
            }
            JSONArray list = answer.getJSONObject("data").getJSONArray("playInfo");
            VodPlayInfo info = new VodPlayInfo();
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                info.qualities.add(item.getString("quality"));
                info.urls.add(new URL(asked, item.getString("url")).toString());
                info.sizes.add(item.optLong("size"));
            }
            if (info.urls.isEmpty()) {
                throw new Refused(-1, "no play info for " + auth.getVid());
            }
            return info;
        } catch (IOException | JSONException e) {
            throw new Refused(-1, String.valueOf(e));
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("no answer");
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    public int count() {
        return urls.size();
    }

    /** The entry of this quality, else the first. */
    public int indexOf(String quality) {
        int i = qualities.indexOf(quality);
        return i < 0 ? 0 : i;
    }

    public String quality(int i) {
        return qualities.get(i);
    }

    public String url(int i) {
        return urls.get(i);
    }

    public long size(int i) {
        return sizes.get(i);
    }
}
