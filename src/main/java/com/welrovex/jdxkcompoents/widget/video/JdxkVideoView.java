/*
 * A video player view that adds a state-driven control overlay on top of JdxkBaseVideoView. The
 * base reports a playback state through setUiWitStateAndScreen, and each state maps to one
 * visibility pattern applied by setAllControlsVisible and to a play, pause or retry look from
 * updateStartImage. Taps on the surface switch between the shown and cleared pattern of the
 * current state. A delayed handler message hides the controls five seconds after the last
 * interaction. assembleVideo loads a thumbnail, takes a course id and resizes the controls for
 * full or normal screen; the URL and course id later drive the cache check that decides whether a
 * non-WiFi warning comes before playback.
 */
package com.welrovex.jdxkcompoents.widget.video;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welrovex.jdxkcompoents.JdxkVideoCacheManager;
import com.welrovex.jdxkcompoents.R;
import com.welrovex.jdxkcompoents.imageloader.ImageManager;
import com.welrovex.jdxkcompoents.utils.T;
import com.welrovex.jdxkcompoents.utils.Util;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class JdxkVideoView extends JdxkBaseVideoView
{

    private TextView backButton;
    private TextView small_startbutton;// 底部的可见播放键
    /**
     * Thin progress strip that mirrors the playback and buffer percentages; it is what stays
     * visible once the full controls are dismissed.
     */
    private ProgressBar bottomProgressBar;
    private ImageView thumbImageView;
    private TextView tv_fullscreen_cover, tv_smallstart_cover, tv_back_cover;//用于处理底部播放条
    private RelativeLayout rl_start_root;
    private ImageView coverImageView;

    public JdxkVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public JdxkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public JdxkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JdxkVideoView(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        return R.layout.video_layout;
    }

    @Override
    public void init(Context context) {
        super.init(context);

        bottomProgressBar = (ProgressBar) findViewById(R.id.bottom_progressbar);
        backButton = (TextView) findViewById(R.id.back);
        thumbImageView = (ImageView) findViewById(R.id.thumb);
        small_startbutton = (TextView) findViewById(R.id.small_start);
        tv_fullscreen_cover = (TextView) findViewById(R.id.tv_fullscreen_cover);
        tv_smallstart_cover = (TextView) findViewById(R.id.tv_smallstart_cover);
        tv_back_cover = (TextView) findViewById(R.id.tv_back_cover);
        coverImageView = (ImageView) findViewById(R.id.cover);
        rl_start_root = (RelativeLayout) findViewById(R.id.rl_start_cover);

        // All these views send clicks to this class's onClick, which dispatches on view id; ids
        // without a branch there only reach super.onClick and the analytics call.
        thumbImageView.setOnClickListener(this);
        backButton.setOnClickListener(this);
        small_startbutton.setOnClickListener(this);
        tv_fullscreen_cover.setOnClickListener(this);
        rl_start_root.setOnClickListener(this);
        tv_smallstart_cover.setOnClickListener(this);
        tv_back_cover.setOnClickListener(this);
    }

    @Override
    public boolean assembleVideo(String url, int screen, Object... args) {
        // Extra setup runs only when the base accepts the URL; otherwise false is returned and
        // nothing here changes.
        if (super.assembleVideo(url, screen, args)) {
            // args[0] is read as a thumbnail image address and args[1] as a course id; both are
            // optional.
            if (!(args == null || args.length <= 0)) {
                // The thumbnail is fetched only in state 0 with screen 0, so a view that is
                // already playing or in full screen keeps its current image.
                if (!TextUtils.isEmpty(args[0].toString())
                        && currentState == 0
                        && currentScreen == 0) {
                    try {
                        ImageManager.getInstance().fetchImage(thumbImageView, args[0].toString(), -1, -1,false);
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
                try {
                    if (args.length > 1) {
                        // A non-Long args[1] makes this cast throw, and the catch logs it so the
                        // previous courseId stays; zero or negative values are ignored as well.
                        long temp = (long) args[1];
                        if (temp > 0) {
                            courseId = temp;
                        }
                    }
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
            // Sizes depend on currentScreen, so they are reapplied on every successful assemble.
            rejustUI();
            return true;
        }
        return false;
    }

    /**
     * Sets margins and sizes of the time labels, bottom start button, top and bottom bars and
     * fullscreen cover for the screen mode; for screen values other than 0 and 1 the current
     * params are written back unchanged.
     */
    private void rejustUI() {
        LinearLayout.LayoutParams currentTimeTextViewParams = (LinearLayout.LayoutParams) currentTimeTextView.getLayoutParams();
        LinearLayout.LayoutParams totalTimeTextViewParams = (LinearLayout.LayoutParams) totalTimeTextView.getLayoutParams();
        LinearLayout.LayoutParams startbuttonParams = (LinearLayout.LayoutParams) small_startbutton.getLayoutParams();
        RelativeLayout.LayoutParams bottomParams = (RelativeLayout.LayoutParams) bottomContainer.getLayoutParams();
        RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) topContainer.getLayoutParams();
        RelativeLayout.LayoutParams fullParams = (RelativeLayout.LayoutParams) tv_fullscreen_cover.getLayoutParams();

        if (currentScreen == 1) {//全屏
            fullscreenButton.setImageResource(R.drawable.jdxk_shrink);
            currentTimeTextViewParams.leftMargin = Util.dip2px( 20);
            totalTimeTextViewParams.rightMargin = Util.dip2px( 20);
            startbuttonParams.leftMargin = Util.dip2px( 20);
            startbuttonParams.width = startbuttonParams.height = Util.dip2px( 30);
            bottomParams.height = Util.dip2px( 48);
            topParams.height = Util.dip2px( 48);
            fullParams.width = Util.dip2px( 80);
            fullParams.height = Util.dip2px( 60);
        } else if (currentScreen == 0) {//非全屏
            fullscreenButton.setImageResource(R.drawable.jdxk_enlarge);
            currentTimeTextViewParams.leftMargin = Util.dip2px( 10);
            totalTimeTextViewParams.rightMargin = Util.dip2px( 10);
            startbuttonParams.leftMargin = Util.dip2px( 0);
            // Width and height 0 collapse the bottom start button in normal screen, where the
            // centered start button is used instead.
            startbuttonParams.width = startbuttonParams.height = Util.dip2px( 0);
            bottomParams.height = Util.dip2px( 30);
            topParams.height = Util.dip2px( 30);
            fullParams.width = Util.dip2px( 56);
            fullParams.height = Util.dip2px( 56);
        }
        // The edited params are set back so each view requests a new layout; changing the objects
        // alone would not trigger one.
        currentTimeTextView.setLayoutParams(currentTimeTextViewParams);
        totalTimeTextView.setLayoutParams(totalTimeTextViewParams);
        small_startbutton.setLayoutParams(startbuttonParams);
        bottomContainer.setLayoutParams(bottomParams);
        topContainer.setLayoutParams(topParams);
        tv_fullscreen_cover.setLayoutParams(fullParams);
    }

    @Override
    public void setUiWitStateAndScreen(int state) {
        // The base handles the state first, then each known state gets its pattern and either
        // starts or cancels the hide timer; states 0, 3 and 6 leave any pending timer as it is.
        super.setUiWitStateAndScreen(state);
        switch (state) {
            case 0:
                changeUiToNormal();
                break;
            case 1:
                changeUiToPreparingShow();
                startDismissControlViewTimer();
                break;
            case 2:
                changeUiToPlayingShow();
                startDismissControlViewTimer();
                break;
            case 3:
                changeUiToPlayingBufferingShow();
                break;
            case 4:
                changeUiToPauseShow();
                // Paused controls stay on screen, so the pending hide is dropped.
                cancelDismissControlViewTimer();
                break;
            case 5:
                changeUiToCompleteShow();//播放完成
                cancelDismissControlViewTimer();
                // Completion fills the thin bar to 100 whatever the last reported progress was.
                bottomProgressBar.setProgress(100);
                break;
            case 6:
                changeUiToError();
                break;
        }
    }

    //Unified management UI
    private void changeUiToPlayingBufferingShow() {
        // Buffering shows the loading spinner and hides the centered start button, keeping both
        // bars visible.
        setAllControlsVisible(View.VISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
    }

    private void changeUiToCompleteShow() {
        setAllControlsVisible(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE);
        updateStartImage();
    }

    private void changeUiToError() {
        setAllControlsVisible(View.INVISIBLE, View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.VISIBLE, View.INVISIBLE);
        updateStartImage();
    }

    private void changeUiToPlayingShow() {
        setAllControlsVisible(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
        updateStartImage();
    }

    private void changeUiToPauseShow() {
        setAllControlsVisible(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
        updateStartImage();
    }

    private void changeUiToPreparingShow() {
        setAllControlsVisible(View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.INVISIBLE);

    }

    private void changeUiToNormal() {
        setAllControlsVisible(View.VISIBLE, View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE, View.VISIBLE, View.INVISIBLE);
        updateStartImage();

    }

    /**
     * The Clear variants are the hidden counterparts that onClickUiToggle picks when the bottom
     * bar is visible; for preparing, both variants use the same pattern.
     */
    public void changeUiToPreparingClear() {
        setAllControlsVisible(View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.INVISIBLE);
    }

    public void changeUiToPlayingClear() {
        // Playing with the controls cleared leaves only the thin progress bar.
        setAllControlsVisible(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.VISIBLE);
    }

    public void changeUiToPauseClear() {
        // Paused and cleared hides everything, the thin bar included.
        setAllControlsVisible(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
    }

    public void changeUiToCompleteClear() {
        setAllControlsVisible(View.INVISIBLE, View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE);
        updateStartImage();

    }

    public void changeUiToPlayingBufferingClear() {
        setAllControlsVisible(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.VISIBLE);
        updateStartImage();

    }

    /**
     * Touch-down position, compared on move to detect any displacement on the surface.
     */
    private float startX = 0.0f;
    private float startY = 0.0f;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The first switch handles parent interception for every touched view, the second handles
        // the surface and seek bar by id; the base onTouch still receives every event.
        int id = v.getId();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                // While a finger is down the parent is asked not to intercept, so a scrolling
                // container does not take the touch; release hands interception back.
                Util.requestParentDisInterceptTE( v);
                break;
            case MotionEvent.ACTION_UP:
                Util.requestParentInterceptTE( v);
                break;
            case MotionEvent.ACTION_MOVE:
                // Any nonzero displacement on the surface counts, so even a one-pixel drift hands
                // the gesture back to the parent.
                if (id == R.id.surface_container && (Math.abs(startX - event.getX()) > 0 || Math.abs(startY - event.getY()) > 0)) {
                    Util.requestParentInterceptTE( v);
                }
                break;
        }
        if (id == R.id.surface_container) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    startDismissControlViewTimer();
                    boolean hasChange = mChangePosition;
                    // A tap toggles the controls only if the base did not treat the gesture as a
                    // seek, volume or brightness change; the hide timer restarts either way.
                    if (!mChangePosition && !mChangeVolume && !mChangeLight) {
                        onClickUiToggle();
                    }
                    break;
            }
        } else if (id == R.id.progress) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Pressing the seek bar keeps the controls up until release.
                    cancelDismissControlViewTimer();
                    break;

                case MotionEvent.ACTION_UP:
                    startDismissControlViewTimer();
                    break;
            }
        }
        return super.onTouch(v, event);
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        // Each exit path reports the click to the analytics helper once before leaving.
        super.onClick(v);
        int i = v.getId();
        if (i == R.id.thumb) {
            // An empty or null URL shows a toast instead of starting playback.
            if (TextUtils.isEmpty(url)) {
                T.showShort(getContext(), "播放地址无效");
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                return;
            }
            if (currentState == 0 || currentState == 6) {
                // The warning dialog appears only when the video is not cached for this URL and
                // course id, the device is online, the network type is not 1, and the dialog has
                // not been accepted before; otherwise playback starts at once.
                if (!JdxkVideoCacheManager.getInstance().isCached(url, courseId) && Util.isNetworkConnected(getContext()) && Util.getCurrentNetType(getContext()) != 1 && !wifi_tip_dialog_showed) {
                        showWifiDialog();
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    return;
                }
                startPlayLogic();
            } else if (currentState == 5) {
                // In the completed state a thumbnail tap toggles the controls instead of
                // replaying.
                onClickUiToggle();
            }
        } else if (i == R.id.surface_container) {
            startDismissControlViewTimer();
        } else if (i == R.id.back || i == R.id.tv_back_cover) {
            backPress();
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        super.onStartTrackingTouch(seekBar);
        // Dragging the seek bar keeps the controls visible; stopping restarts the five-second
        // countdown.
        cancelDismissControlViewTimer();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        super.onStopTrackingTouch(seekBar);
        startDismissControlViewTimer();
    }

    @Override
    public void setProgressAndTime(long progress, int secProgress, long currentTime, long totalTime) {
        super.setProgressAndTime(progress, secProgress, currentTime, totalTime);
        // Zero values are skipped, so a report of 0 leaves the thin bar at its last value;
        // resetProgressAndTime is what clears it.
        if (progress != 0)
            bottomProgressBar.setProgress((int) progress);
        // Buffering above 95, or a cached file, is shown as complete: 97 becomes 100, while 40
        // stays 40 unless cached.
        if (secProgress > 95 || JdxkVideoCacheManager.getInstance().isCached(url, courseId)) secProgress = 100;
        if (secProgress != 0)
            bottomProgressBar.setSecondaryProgress(secProgress);
    }

    @Override
    public void resetProgressAndTime() {
        super.resetProgressAndTime();
        bottomProgressBar.setProgress(0);
        bottomProgressBar.setSecondaryProgress(0);
    }

    @Override
    public void onPrepared() {
        super.onPrepared();
        // Once prepared, only the top bar (in full screen) and the thin progress bar stay visible,
        // and the countdown is armed.
        setAllControlsVisible(View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.VISIBLE);
        startDismissControlViewTimer();
    }

    /**
     * Single entry for starting playback, used by the thumbnail tap and the dialog's continue
     * button.
     */
    public void startPlayLogic() {
        prepareVideo();
    }

    /**
     * Bottom bar visibility sets the direction: visible switches to the Clear pattern of the
     * current state, hidden to the Show pattern. States 0 and 6 have no branch and leave the UI as
     * it is.
     */
    private void onClickUiToggle() {
        if (currentState == 1) {
            if (bottomContainer.getVisibility() == View.VISIBLE) {
                changeUiToPreparingClear();
            } else {
                changeUiToPreparingShow();
            }
        } else if (currentState == 2) {
            if (bottomContainer.getVisibility() == View.VISIBLE) {
                changeUiToPlayingClear();
            } else {
                changeUiToPlayingShow();
            }
        } else if (currentState == 4) {
            if (bottomContainer.getVisibility() == View.VISIBLE) {
                changeUiToPauseClear();
            } else {
                changeUiToPauseShow();
            }
        } else if (currentState == 5) {
            if (bottomContainer.getVisibility() == View.VISIBLE) {
                changeUiToCompleteClear();
            } else {
                changeUiToCompleteShow();
            }
        } else if (currentState == 3) {
            if (bottomContainer.getVisibility() == View.VISIBLE) {
                changeUiToPlayingBufferingClear();
            } else {
                changeUiToPlayingBufferingShow();
            }
        }
    }

    public void startDismissControlViewTimer() {
        // Cancelling first keeps at most one pending hide message, so each interaction restarts
        // the full 5000 ms delay.
        cancelDismissControlViewTimer();
        mHandler.sendEmptyMessageDelayed(1, 5000);
    }

    public void cancelDismissControlViewTimer() {
        mHandler.removeMessages(1);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Message 1 is the hide signal posted by startDismissControlViewTimer; other messages are
        // left to the base.
        if (msg.what == 1) {
            dismissControlView();
        }
    }

    public void dismissControlView() {
        // Idle (0), error (6) and completed (5) keep their controls; in any other state everything
        // but the thin progress bar is hidden.
        if (currentState != 0
                && currentState != 6
                && currentState != 5) {
            bottomContainer.setVisibility(View.INVISIBLE);
            tv_fullscreen_cover.setVisibility(View.INVISIBLE);
            topContainer.setVisibility(View.INVISIBLE);
            tv_back_cover.setVisibility(View.INVISIBLE);
            startButton.setVisibility(View.INVISIBLE);
            rl_start_root.setVisibility(View.INVISIBLE);
            bottomProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The start button shows pause in state 2, retry text on a transparent background in state 6
     * and play otherwise; the bottom start button follows pause or play only in full screen.
     */
    public void updateStartImage() {
        if (currentState == 2) {
            startButton.setText("");
            startButton.setBackgroundResource(R.drawable.jdxk_click_pause_selector);
            if (currentScreen == 1) {
                small_startbutton.setBackgroundResource(R.drawable.jdxk_click_pause_selector);
            }
        } else if (currentState == 6) {
            startButton.setText("加载失败，点击重试");
            startButton.setBackgroundColor(0);
        } else {
            startButton.setText("");
            startButton.setBackgroundResource(R.drawable.jdxk_click_play_selector);
            if (currentScreen == 1) {
                small_startbutton.setBackgroundResource(R.drawable.jdxk_click_play_selector);
            }
        }
    }

    /**
     * Arguments are, in order, top bar, bottom bar, centered start button, loading spinner,
     * thumbnail, cover and thin bar. In full screen (1) the centered start button is always GONE
     * and the bottom one shows; in normal screen (0) the top bar and back cover are GONE and
     * startBtn applies; other screen values skip that part.
     */
    public void setAllControlsVisible(int topCon, int bottomCon, int startBtn, int loadingPro,
                                      int thumbImg, int coverImg, int bottomPro) {
        if (currentScreen == 1) {
            topContainer.setVisibility(topCon);//全屏头部可见
            tv_back_cover.setVisibility(topCon);//全屏
            startButton.setVisibility(View.GONE);
            rl_start_root.setVisibility(View.GONE);
            small_startbutton.setVisibility(View.VISIBLE);//全屏底部可见

            tv_smallstart_cover.setVisibility(bottomCon);//全屏底部可见

        } else if (currentScreen == 0) {
            tv_back_cover.setVisibility(View.GONE);
            topContainer.setVisibility(View.GONE);
            startButton.setVisibility(startBtn);
            rl_start_root.setVisibility(startBtn);
            small_startbutton.setVisibility(View.GONE);
            tv_smallstart_cover.setVisibility(View.GONE);
        }
        bottomContainer.setVisibility(bottomCon);
        tv_fullscreen_cover.setVisibility(bottomCon);
        mProgressBar.setVisibility(loadingPro);
        // Any thumbnail value other than VISIBLE becomes GONE, so callers passing INVISIBLE also
        // free its space.
        if (thumbImg == View.VISIBLE)
            thumbImageView.setVisibility(thumbImg);
        else thumbImageView.setVisibility(View.GONE);
        coverImageView.setVisibility(coverImg);
        bottomProgressBar.setVisibility(bottomPro);

        // The fullscreen toggle is hidden in the completed state whatever the pattern says.
        if (currentState == 5) {
            fullscreenButton.setVisibility(View.GONE);
        } else {
            fullscreenButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showWifiDialog() {
        super.showWifiDialog();
        // Without a context no dialog is built.
        if (getContext() == null) return;
        View wifi_dialog_view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_dialog_withought_wifi, null);
        TextView wifi_message_tv = (TextView) wifi_dialog_view.findViewById(R.id.message);
        TextView wifi_sure_tv = (TextView) wifi_dialog_view.findViewById(R.id.sure);
        TextView wifi_cancle_tv = (TextView) wifi_dialog_view.findViewById(R.id.cancle);
        wifi_message_tv.setText("当前处于非WiFi网络环境，继续播放可能耗费手机流量，是否继续？");
        wifi_sure_tv.setText("继续播放");
        wifi_cancle_tv.setText("暂不播放");
        AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
        wifi_dialog_view.findViewById(R.id.sure).setOnClickListener(new OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                startPlayLogic();
                // Accepting sets the flag the thumbnail check reads, so later starts skip the
                // warning; declining leaves it unset and the dialog returns on the next tap.
                wifi_tip_dialog_showed = true;
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        wifi_dialog_view.findViewById(R.id.cancle).setOnClickListener(new OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });

        alertDialog.show();
        // The custom view is set after show(), since AlertDialog installs its own content when
        // first shown and would replace a view set earlier.
        alertDialog.setContentView(wifi_dialog_view);

        Window dialogWindow = alertDialog.getWindow();
        // Decor padding is cleared and the background made transparent so only the inflated layout
        // draws, at a fixed 300dp width.
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        dialogWindow.getDecorView().setPaddingRelative(0, 0, 0, 0);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = Util.dip2px( 300);   //设置宽度
        dialogWindow.setAttributes(lp);
        dialogWindow.setBackgroundDrawable(new ColorDrawable(0));
    }
}
