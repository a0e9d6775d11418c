/*
 * Live-stream player built on AliVideoPlayer that uses its own layout and replaces the parent's
 * per-state visibility handling. Its changeUiTo* methods also toggle an error cover and a
 * picture-in-picture (PiP) button. While inPictureInPicture is true, updateUiForState returns
 * without calling the parent, so the controls stay as changeUiToClear left them. Tapping the
 * player makes onClickUiToggle swap between a state's full controls and a stripped-down view,
 * using bottomContainer's visibility as the toggle flag. cloneParams and startWindowFullscreen
 * carry the thumbnail URL, the PiP flag and the PiP listener into the full-screen copy, and the
 * brightness, volume, progress and wifi dialog hooks are empty.
 */
package com.welrovex.danke.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.alivideo.AliVideoPlayer;
import com.welrovex.danke.widget.alivideo.listener.PiPListener;
import com.welrovex.danke.widget.alivideo.base.AliBaseVideoPlayer;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.NotchUtil;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.welrovex.jdxkcompoents.widget.ShaderDrawable;
import com.bumptech.glide.Glide;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class AliLiveVideoPlayer extends AliVideoPlayer {
    private ImageView mThumbImage;

    private String mVideoUrl;

    private RelativeLayout errorCoverLayout;

    private TextView errorCoverText;

    public boolean inPictureInPicture;

    private ImageView pipIcon;

    protected PiPListener pipListener;

    public AliLiveVideoPlayer(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    public AliLiveVideoPlayer(Context context) {
        super(context);
    }

    public AliLiveVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void init(Context context) {
        super.init(context);
        mThumbImage = (ImageView) findViewById(R.id.thumbImage);

        // Top bar background is a gradient from translucent black to fully transparent, so titles
        // stay readable over the video.
        ShaderDrawable topDrawable = new ShaderDrawable(Color.parseColor("#60000000"), Color.parseColor("#00000000"), 0);

        topContainer.setBackgroundDrawable(topDrawable);

        TextView tvLiving = (TextView) findViewById(R.id.tv_living);
        RoundCornerDrawable roundCornerDrawable = new RoundCornerDrawable(Color.parseColor("#7f000000"));
        tvLiving.setBackground(roundCornerDrawable);

        errorCoverLayout = (RelativeLayout) findViewById(R.id.ali_error_cover);
        errorCoverText = (TextView) findViewById(R.id.error_cover_tv);

        pipIcon = (ImageView) findViewById(R.id.pip_iv);
        pipIcon.setOnClickListener(this);

        // Full screen on a notched device insets the bottom bar on both sides by the status-bar
        // height. Inline mode on a device without a notch pads the top bar by the status-bar
        // height on top and 7dp on each side.
        if (isCurrentFullscreen()) {
            if (NotchUtil.isNotch(getActivityContext())) {
                RelativeLayout.LayoutParams fullLayoutParams = (RelativeLayout.LayoutParams) bottomContainer.getLayoutParams();
                fullLayoutParams.leftMargin = CommonUtils.getStatusBarHeight(getActivityContext());
                fullLayoutParams.rightMargin = CommonUtils.getStatusBarHeight(getActivityContext());
                bottomContainer.setLayoutParams(fullLayoutParams);
            }
        } else {
            if (!NotchUtil.isNotch(getActivityContext())) {
                topContainer.setPadding(CommonUtils.dpToPx(7.0F), CommonUtils.getStatusBarHeight(getActivityContext()), CommonUtils.dpToPx(7.0F), 0);
            }
        }
    }

    /**
     * Returns early when the flag is unchanged, so repeated calls do not clear the controls again.
     * Entering PiP clears the controls. Leaving PiP restores nothing here: the controls come back
     * on the next state change once updateUiForState stops being blocked.
     */
    public void setInPictureInPictureMode(boolean inPictureInPictureMode) {
        if (this.inPictureInPicture == inPictureInPictureMode)
            return;
        this.inPictureInPicture = inPictureInPictureMode;
        if (inPictureInPictureMode)
            changeUiToClear();
    }

    @Override
    protected void updateUiForState(int which) {
        // Skipping the parent keeps every state change from redrawing controls inside the PiP
        // window.
        if (inPictureInPicture) {
            return;
        }
        super.updateUiForState(which);
    }

    /**
     * The URL is kept so startWindowFullscreen can load the same thumbnail into the full-screen
     * copy.
     */
    public void loadThumbnail(String url) {
        mVideoUrl = url;
        Glide.with(mContext).load(url).dontAnimate().into(mThumbImage);
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        super.onClick(v);
        // The parent handles its own buttons first. The PiP request is forwarded only when a
        // listener has been set.
        if (v.getId() == R.id.pip_iv && EmptyUtils.isNotEmpty(pipListener)) {
            pipListener.onRequestPiP();
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Both players are cast to AliLiveVideoPlayer, so passing any other player type throws
     * ClassCastException. The live-specific fields are copied before the parent copies its own.
     */
    @Override
    protected void cloneParams(AliBaseVideoPlayer aliSourceVp, AliBaseVideoPlayer aliTargetVp) {
        ((AliLiveVideoPlayer) aliTargetVp).mVideoUrl = ((AliLiveVideoPlayer) aliSourceVp).mVideoUrl;
        ((AliLiveVideoPlayer) aliTargetVp).inPictureInPicture = ((AliLiveVideoPlayer) aliSourceVp).inPictureInPicture;
        ((AliLiveVideoPlayer) aliTargetVp).pipListener = ((AliLiveVideoPlayer) aliSourceVp).pipListener;
        super.cloneParams(aliSourceVp, aliTargetVp);
    }

    @Override
    public AliBaseVideoPlayer startWindowFullscreen(Context context, boolean actionBar, boolean statusBar, boolean fullFlag) {
        // The full-screen player is a separate instance, so its thumbnail is loaded here from this
        // player's URL. A null result is returned unchanged.
        AliBaseVideoPlayer vp = super.startWindowFullscreen(context, actionBar, statusBar, fullFlag);
        if (vp != null) {
            ((AliLiveVideoPlayer) vp).loadThumbnail(mVideoUrl);
        }
        return vp;
    }

    @Override
    protected void attachPlayerView(View gdView, ViewGroup vg, AliVideoPlayer currentVideoPlayer) {
        super.attachPlayerView(gdView, vg, currentVideoPlayer);
    }

    /**
     * Each handled state has a pair of layouts. When the bottom bar is visible, the matching
     * show*Controls method strips the screen; otherwise the paired changeUiTo* method restores it.
     * The pairs are 1 with preparing, 2 with playing, 5 with pause, 6 with complete, and 3 with
     * buffering. Any other state, or a missing bottom bar, does nothing.
     */
    @Override
    protected void onClickUiToggle() {
        if (currentState == 1) {
            if (bottomContainer != null) {
                if (bottomContainer.getVisibility() == VISIBLE) {
                    showStartControls();
                } else {
                    changeUiToPreparingShow();
                }
            }
        } else if (currentState == 2) {
            if (bottomContainer != null) {
                if (bottomContainer.getVisibility() == VISIBLE) {
                    showPausedControls();
                } else {
                    changeUiToPlayingShow();
                }
            }
        } else if (currentState == 5) {
            if (bottomContainer != null) {
                if (bottomContainer.getVisibility() == VISIBLE) {
                    showCompleteControls();
                } else {
                    changeUiToPauseShow();
                }
            }
        } else if (currentState == 6) {
            if (bottomContainer != null) {
                if (bottomContainer.getVisibility() == VISIBLE) {
                    showErrorControls();
                } else {
                    changeUiToCompleteShow();
                }
            }
        } else if (currentState == 3) {
            if (bottomContainer != null) {
                if (bottomContainer.getVisibility() == VISIBLE) {
                    showBufferControls();
                } else {
                    changeUiToBufferingShow();
                }
            }
        }
    }

    public void setAliPiPListener(PiPListener pipListener) {
        this.pipListener = pipListener;
    }

    @Override
    protected void dismissBrightnessDialog() {
        // 在直播模式下不需要处理
    }

    @Override
    protected void showWifiDialog() {
        // 在直播模式下不需要处理
    }

    @Override
    protected void showBrightnessDialog(float percent) {
        // 在直播模式下不需要处理
    }

    @Override
    protected void showVolumeDialog(float percent, int position) {
        // 在直播模式下不需要处理
    }

    @Override
    protected void dismissProgressDialog() {
        // 在直播模式下不需要处理
    }

    @Override
    public void showProgressDialog(float startX, String thumbImageUrl, int seekTime, String seekTimeStr, int totalTime, int curTime) {
        // 在直播模式下不需要处理
    }

    @Override
    public void dismissVolumeDialog() {
        // 在直播模式下不需要处理
    }

    @Override
    protected void changeUiToBufferingClear() {
        // 在直播模式下不需要处理
    }

    /**
     * Inflates the live layout, which must contain every id that init looks up.
     */
    @Override
    public int getLayoutId() {
        return R.layout.ali_video_layout_live;
    }

    /**
     * The PiP icon is hidden in full screen. It is shown only when a listener exists and
     * CommonUtils reports PiP support.
     */
    public void updatePipVisibility() {
        if (isCurrentFullscreen()) {
            setViewShowState(pipIcon, GONE);
        } else if (EmptyUtils.isNotEmpty(pipListener) && CommonUtils.isPictureInPictureSupported()) {
            setViewShowState(pipIcon, VISIBLE);
        } else {
            setViewShowState(pipIcon, GONE);
        }
    }

    /**
     * Clearing is the same as hideAllControls, which still re-evaluates the PiP icon.
     */
    @Override
    protected void changeUiToClear() {
        hideAllControls();
    }

    /**
     * Each changeUiTo* method sets all six views and then re-evaluates the PiP icon. The lock
     * button appears only when the player is full screen and needLockFull is set; the preparing
     * and buffering layouts always hide it.
     */
    @Override
    protected void changeUiToNormal() {
        setViewShowState(topContainer, VISIBLE);
        setViewShowState(bottomContainer, INVISIBLE);
        setViewShowState(loadingView, INVISIBLE);
        setViewShowState(startButton, VISIBLE);
        setViewShowState(errorCoverLayout, INVISIBLE);
        setViewShowState(lockScreen, (ifCurrentIsFullscreen && needLockFull) ? VISIBLE : GONE);
        updatePipVisibility();
    }

    @Override
    protected void changeUiToPreparingShow() {
        setViewShowState(topContainer, VISIBLE);
        setViewShowState(bottomContainer, VISIBLE);
        setViewShowState(loadingView, VISIBLE);
        setViewShowState(startButton, INVISIBLE);
        setViewShowState(errorCoverLayout, INVISIBLE);
        setViewShowState(lockScreen, GONE);
        updatePipVisibility();
    }

    @Override
    protected void changeUiToPlayingShow() {
        setViewShowState(topContainer, VISIBLE);
        setViewShowState(bottomContainer, VISIBLE);
        setViewShowState(loadingView, INVISIBLE);
        setViewShowState(startButton, INVISIBLE);
        setViewShowState(errorCoverLayout, INVISIBLE);
        setViewShowState(lockScreen, (ifCurrentIsFullscreen && needLockFull) ? VISIBLE : GONE);
        updatePipVisibility();
    }

    @Override
    protected void changeUiToPauseShow() {
        setViewShowState(topContainer, VISIBLE);
        setViewShowState(bottomContainer, VISIBLE);
        setViewShowState(loadingView, INVISIBLE);
        setViewShowState(startButton, INVISIBLE);
        setViewShowState(errorCoverLayout, INVISIBLE);
        setViewShowState(lockScreen, (ifCurrentIsFullscreen && needLockFull) ? VISIBLE : GONE);
        updatePipVisibility();
    }

    @Override
    protected void changeUiToBufferingShow() {
        setViewShowState(topContainer, VISIBLE);
        setViewShowState(bottomContainer, VISIBLE);
        setViewShowState(loadingView, VISIBLE);
        setViewShowState(startButton, INVISIBLE);
        setViewShowState(errorCoverLayout, INVISIBLE);
        setViewShowState(lockScreen, GONE);
        updatePipVisibility();
    }

    @Override
    protected void changeUiToCompleteShow() {
        setViewShowState(topContainer, VISIBLE);
        setViewShowState(bottomContainer, VISIBLE);
        setViewShowState(loadingView, INVISIBLE);
        setViewShowState(startButton, VISIBLE);
        setViewShowState(errorCoverLayout, INVISIBLE);
        setViewShowState(lockScreen, (ifCurrentIsFullscreen && needLockFull) ? VISIBLE : GONE);
        updatePipVisibility();
    }

    /**
     * The only layout that shows the error cover. Both bars are hidden behind it.
     */
    @Override
    protected void changeUiToError() {
        setViewShowState(topContainer, INVISIBLE);
        setViewShowState(bottomContainer, INVISIBLE);
        setViewShowState(loadingView, INVISIBLE);
        setViewShowState(startButton, INVISIBLE);
        setViewShowState(errorCoverLayout, VISIBLE);
        setViewShowState(lockScreen, (ifCurrentIsFullscreen && needLockFull) ? VISIBLE : GONE);
        updatePipVisibility();
    }

    /**
     * Hides everything but keeps the loading spinner, so a tap during preparing still shows
     * progress.
     */
    protected void showStartControls() {
        hideAllControls();
        setViewShowState(loadingView, VISIBLE);
    }

    protected void showPausedControls() {
        hideAllControls();
    }

    protected void showCompleteControls() {
        hideAllControls();
    }

    /**
     * Like showStartControls, the spinner stays visible while buffering.
     */
    protected void showBufferControls() {
        hideAllControls();
        setViewShowState(loadingView, VISIBLE);
    }

    /**
     * Leaves errorCoverLayout untouched, so an error cover set by changeUiToError stays visible.
     * The PiP icon is re-evaluated instead of being forced hidden.
     */
    protected void hideAllControls() {
        setViewShowState(topContainer, INVISIBLE);
        setViewShowState(bottomContainer, INVISIBLE);
        setViewShowState(loadingView, INVISIBLE);
        setViewShowState(startButton, INVISIBLE);
        setViewShowState(lockScreen, GONE);
        updatePipVisibility();
    }

    /**
     * After an error tap, only the start button remains, so the user can retry.
     */
    protected void showErrorControls() {
        hideAllControls();
        setViewShowState(startButton, VISIBLE);
    }

    /**
     * Icons for the full-screen toggle in the live layout.
     */
    @Override
    public int getShrinkImageRes() {
        return R.drawable.icon_live_video_collapse;
    }

    @Override
    public int getEnlargeImageRes() {
        return R.drawable.icon_live_video_expand;
    }

}
