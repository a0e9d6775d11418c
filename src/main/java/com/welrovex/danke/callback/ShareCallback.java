/*
 * Hooks for sharing: injecting share or invite content, opening a share page, and sending a url to
 * platforms or to WX friends and timeline, answering through JBCallback.
 */
package com.welrovex.danke.callback;

import com.welrovex.danke.jsbridge.module.JBCallback;

public interface ShareCallback {
    void injectShareContent(String url);

    void openSharePage(String url, JBCallback callback);

    void injectShareInvite(String type, String title, String desc, String imgUrl, String url);

    // 分享h5，调起各平台
    void shareToPlatform(String params, String url, JBCallback jbCallback);

    void shareWXToFriend(String url, JBCallback jbCallback);

    void shareWXToTimeLine(String url, JBCallback jbCallback);
}
