// Stand-in for the NetEase NIM SDK's ImageAttachment (com.netease.nimlib.sdk.msg.attachment, no
// usable build served): own code, written from the project's callers. A local image with its size
// read from the file; with no IM server it is never uploaded, so it has no URL.
package com.netease.nimlib.sdk.msg.attachment;

import android.graphics.BitmapFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageAttachment implements MsgAttachment {
    private final String path;
    private final int width;
    private final int height;

    public ImageAttachment(String path) {
        this.path = path;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // With inJustDecodeBounds only the header is read; a missing or undecodable file leaves
        // outWidth and outHeight at -1, kept here as 0.
        width = Math.max(options.outWidth, 0);
        height = Math.max(options.outHeight, 0);
    }

    public String getUrl() {
        // Set once uploaded; with no IM server nothing is uploaded.
        return null;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toJson(boolean send) {
        JSONObject json = new JSONObject();
        try {
            json.put("path", path);
            json.put("w", width);
            json.put("h", height);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
