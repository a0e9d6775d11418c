/*
 * Exposes audio player actions to JavaScript under the module name "player", each marked as a
 * bridge method. Every method forwards to the hosting BrowseActivity only when mContext is one;
 * otherwise the call does nothing and any callback goes uncalled.
 */
package com.welrovex.danke.jsbridge.impmodule;

import com.welrovex.danke.activity.BrowseActivity;
import com.welrovex.danke.jsbridge.module.JBCallback;
import com.welrovex.danke.jsbridge.module.JSBridgeMethod;
import com.welrovex.danke.jsbridge.module.JsModule;

public class AudioModule extends JsModule {
    @Override
    public String getModuleName() {
        return "player";
    }

    /**
     * 获取音频播放器数据
     */
    @JSBridgeMethod
    public void get(final JBCallback callback) {

        // When the context is not a BrowseActivity the callback is never applied, so the page
        // receives no reply.
        if (mContext instanceof BrowseActivity) {
            ((BrowseActivity) mContext).getAudioFloat(callback);
        }
    }


    /**
     * 播放音频
     *
     * @param url      音频url
     */
    @JSBridgeMethod
    public void play(final String url, final JBCallback callback) {

        if (mContext instanceof BrowseActivity) {
            ((BrowseActivity) mContext).playAudioUrl(url,callback);
        }
    }

    /**
     * 暂停音频播放
     */
    @JSBridgeMethod
    public void pause(final JBCallback callback) {

        if (mContext instanceof BrowseActivity) {
            ((BrowseActivity) mContext).pauseAudioUrl(callback);
        }

    }

    /**
     * 音频暂停
     */
    @JSBridgeMethod
    public void onpause(final JBCallback callback) {

        if (mContext instanceof BrowseActivity) {
            ((BrowseActivity) mContext).audioPause(callback);
        }

    }

    /**
     * 音频播放
     */
    @JSBridgeMethod
    public void onplay(final JBCallback callback) {

        if (mContext instanceof BrowseActivity) {
            ((BrowseActivity) mContext).audioPlay(callback);
        }
    }

    /**
     * 显示悬浮球
     */
    @JSBridgeMethod
    public void mini() {
        // Takes no callback, so the page gets no confirmation that the floating ball appeared.
        if (mContext instanceof BrowseActivity) {
            ((BrowseActivity) mContext).showMini();
        }
    }
}
