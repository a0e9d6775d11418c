/*
 * Gives every PlayerEventListener callback an empty body, so an event does nothing unless a
 * subclass overrides its method. No method reads listBean or args, so a subclass gets the item and
 * the extra values only through the methods it overrides.
 */
package com.welrovex.danke.widget.alivideo;

import com.welrovex.danke.net.data.GetVideoDetailData.VideoDetail.ListBean;
import com.welrovex.danke.widget.alivideo.listener.PlayerEventListener;

/**
 * 无操作监听(适配器)，使用者可按需重写方法
 */
public class NoOpVideoListener implements PlayerEventListener{

    @Override
    public void onPrepared(ListBean listBean, Object... args) {

    }

    /**
     * Windowed and fullscreen resume are separate callbacks, so overriding this one alone leaves
     * fullscreen resumes ignored; the pause, seek and blank-click pairs below behave the same way.
     */
    @Override
    public void onClickResume(ListBean listBean, Object... args) {

    }

    @Override
    public void onClickResumeFullscreen(ListBean listBean, Object... args) {

    }

    @Override
    public void onClickPause(ListBean listBean, Object... args) {

    }

    @Override
    public void onClickPauseFullscreen(ListBean listBean, Object... args) {

    }

    @Override
    public void onAutoComplete(ListBean listBean, Object... args) {

    }

    /**
     * Errors are ignored unless overridden, so a subclass that does not override this will not
     * react to playback failures.
     */
    @Override
    public void onPlayError(ListBean listBean, Object... args) {

    }

    @Override
    public void onPlayStopped(ListBean listBean, Object... args) {

    }

    @Override
    public void onStateChanged(ListBean listBean, Object... args) {

    }

    @Override
    public void onSeek(ListBean listBean, Object... args) {

    }

    @Override
    public void onSeekFullscreen(ListBean listBean, Object... args) {

    }

    @Override
    public void onClickStartIcon(ListBean listBean, Object... args) {

    }

    @Override
    public void onQuitFullscreen(ListBean listBean, Object... args) {

    }

    @Override
    public void onReplayClick(ListBean listBean, Object... args) {

    }

    @Override
    public void onVideoChanged(ListBean listBean, Object... args) {

    }

    @Override
    public void onEnterFullscreen(ListBean listBean, Object... args) {

    }

    @Override
    public void onPrepareStart(ListBean listBean, Object... args) {

    }

    @Override
    public void onClickStartError(ListBean listBean, Object... args) {

    }

    @Override
    public void onClickStartThumb(ListBean listBean, Object... args) {

    }

    @Override
    public void onClickBlank(ListBean listBean, Object... args) {

    }

    @Override
    public void onClickBlankFullscreen(ListBean listBean, Object... args) {

    }

    /**
     * The three touch-gesture callbacks for volume, position and brightness are independent, and
     * each must be overridden to react to its gesture.
     */
    @Override
    public void onTouchScreenSeekVolume(ListBean listBean, Object... args) {

    }

    @Override
    public void onTouchScreenSeekPosition(ListBean listBean, Object... args) {

    }

    @Override
    public void onTouchScreenSeekLight(ListBean listBean, Object... args) {

    }

    @Override
    public void onEnterSmallWidget(ListBean listBean, Object... args) {

    }
}
