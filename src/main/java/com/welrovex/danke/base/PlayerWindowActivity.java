/*
 * Base activity that lays floating overlays over the content frame: a mini audio player window, an
 * optional video player window and a points countdown badge. Shared static fields in
 * UserSessionManager decide visibility across activities. sessionState controls the mini window,
 * and pendingCount sets the badge mode: 1 expanded, 2 collapsed, 0 after the success slide-out, 3
 * after close. Subclasses tune behaviour through isStudyPage, playerNeedShow, pointCountNeedShow
 * and getMinMargins. onResume re-applies the stored state, and a progress listener registered with
 * AudioServiceClient pushes countdown times into the badge.
 */
package com.welrovex.danke.base;

import android.graphics.Color;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welrovex.danke.ProgressListener;
import com.welrovex.danke.R;
import com.welrovex.danke.activity.PlayerDetailActivity;
import com.welrovex.danke.activity.StudyAudioVideoActivity;
import com.welrovex.danke.activity.VideoDetailV2Activity;
import com.welrovex.danke.bean.BookVerifyBean;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.manager.VideoCacheManager;
import com.welrovex.danke.net.data.GetVideoDetailData;
import com.welrovex.danke.widget.PlayerFloatWindow;
import com.welrovex.danke.widget.audio.AudioServiceClient;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.Util;
import com.github.florent37.expectanim.ExpectAnim;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.lang.ref.WeakReference;

public class PlayerWindowActivity extends AppCompatActivity implements View.OnClickListener, PlayerFloatWindow.PlayerClickListener {
    /**
     * Created lazily by addMiniPlayerWindow on the first successful show, then reused for the
     * activity's lifetime.
     */
    private PlayerFloatWindow miniPlayerWindow;
    /**
     * Separate from the mini window. closeVideoWindow sets it to null, after which the show and
     * hide calls for it do nothing.
     */
    private PlayerFloatWindow videoPlayerWindow;
    /**
     * 10dp in pixels, added on top of the subclass's reserved bottom space when placing either
     * player window.
     */
    private int windowBottomMargin;
    /**
     * showPlayerWindow checks this flag, so calls made between onPause and onResume are ignored.
     */
    private boolean resumed = false;
    /**
     * One instance per activity, so the listener added in showPointCountView is the same one
     * removed in onDestroy.
     */
    private ProgressCallbackHolder progressCallback = new ProgressCallbackHolder(this);

    public PlayerWindowActivity(){
        windowBottomMargin = Util.dip2px(10);
    }

    private static class ProgressCallbackHolder extends ProgressListener.PlayProgressListener {
        /**
         * A weak reference, so registration with AudioServiceClient does not by itself keep a
         * destroyed activity reachable.
         */
        private final WeakReference<PlayerWindowActivity> activityRef;
        public ProgressCallbackHolder(PlayerWindowActivity activity){
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onProgress(long time) {
            PlayerWindowActivity activity = activityRef.get();
            if (activity != null){
                // Forwards the remaining milliseconds. updateCountdownText ignores them unless the
                // badge is visible.
                activity.updateCountdownText(time);
            }
        }

        @Override
        public void onPlayStop() {

        }
    }

    /**
     * Hook for subclasses. True changes the mini window's construction, lets it show in state 4
     * and pins it to show type 1.
     */
    public boolean isStudyPage() {
        return false;
    }

    /**
     * Hook: returning false keeps the mini player from ever appearing on this screen.
     */
    public boolean playerNeedShow() {
        return true;
    }

    /**
     * Hook: only when true does onResume restore the badge's expanded or collapsed mode.
     */
    public boolean pointCountNeedShow(){
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        resumed = true;

        // Only the first matching branch runs. A window that should show is handed to
        // showPlayerWindow, which applies its own state checks. Otherwise states 3 and 4 force it
        // hidden.
        if (isPlaying() && playerNeedShow() && !isWindowShowing()) {
            showPlayerWindow(false);
        }else if (UserSessionManager.sessionState == 3) {
            hidePlayerWindow(false);
            // hidePlayerWindow(false) writes 4, so 3 is put back here to keep the closed state.
            UserSessionManager.sessionState = 3;
        } else if (UserSessionManager.sessionState == 4) {
            hidePlayerWindow(false);
        } else if (isPlaying() && playerNeedShow() && isWindowShowing() && (
                UserSessionManager.sessionState == 1 || UserSessionManager.sessionState == 2 )) {
            if (!isStudyPage()) {
                // On ordinary pages in states 1 or 2, an already visible window is reset to show
                // type 0.
                miniPlayerWindow.setShowType(0);
            }
        }

        // The badge's previous mode is replayed: 1 expands it, 2 collapses it to the edge, any
        // other value hides it. Hiding is skipped while a success message is up.
        if (pointCountNeedShow() && EmptyUtils.isNotEmpty(pointCountView) && pointCountView.getVisibility() == View.VISIBLE){
            if (UserSessionManager.pendingCount == 1){
                animatePointCountIn();
                return;
            }

            if (UserSessionManager.pendingCount == 2){
                animatePointCountToMini();
                return;
            }

            hidePointCountView();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with addListener in showPointCountView.
        AudioServiceClient.removeListener(progressCallback);
    }

    @Override
    public void onShowDetailClick() {
        PlayerDetailActivity.startPlayerDetailActivity(this);
    }

    @Override
    public void onCloseClick() {
        // hidePlayerWindow(false) first writes state 4, which is then overwritten with 3. Together
        // with pendingCount 3 this makes later showPlayerWindow and showPointCountView calls
        // return early.
        hidePlayerWindow(false);
        hidePointCountView();
        UserSessionManager.sessionState = 3;
        UserSessionManager.pendingCount = 3;
    }

    public void closeVideoWindow() {
        hideVideoPlayerWindow(false);
        // Only the reference is dropped. The view stays in the content frame as GONE.
        videoPlayerWindow = null;
    }

    public void showPlayerWindow(boolean withAnim) {
        if (!resumed) {
            return;
        }
        // State 3 always blocks showing. State 4 blocks it except on a study page.
        if (isPlaying() && playerNeedShow() && !isWindowShowing()
                && (UserSessionManager.sessionState != 3)
                && (UserSessionManager.sessionState != 4 || (UserSessionManager.sessionState == 4 && isStudyPage()))) {
            if (miniPlayerWindow == null) {
                // Building the mini window also hides the video window, so both never show
                // together.
                addMiniPlayerWindow();
            }
            miniPlayerWindow.bindMusicInfo(AudioServiceClient.getCurrentMusicInfo());
            // The bottom margin is recomputed on every show from the subclass's current reserved
            // space.
            layoutPlayWindow();
            if (UserSessionManager.sessionState == 4 && !isStudyPage()) {
            } else {
                if (withAnim) {
                    miniPlayerWindow.showWithFade();
                } else {
                    // Any leftover vertical offset is cleared, so the window appears at its
                    // laid-out position without animation.
                    if (miniPlayerWindow.getTranslationY() != 0) {
                        miniPlayerWindow.setTranslationY(0);
                    }
                    miniPlayerWindow.setVisibility(View.VISIBLE);
                }

                if (UserSessionManager.sessionState == 1 || UserSessionManager.sessionState == 2) {
                    // Study pages keep their current show type in states 1 and 2.
                    if (isStudyPage()) {

                    } else {
                        miniPlayerWindow.setShowType(0);
                    }
                } else if (UserSessionManager.sessionState == 0 && isStudyPage()) {
                } else if (UserSessionManager.sessionState == 3) {
                    UserSessionManager.sessionState = PlayerFloatWindow.getShowType();
                } else if (UserSessionManager.sessionState == 4 && isStudyPage()) {
                    // On a study page, state 4 still shows the window, using show type 1.
                    miniPlayerWindow.setVisibility(View.VISIBLE);
                    miniPlayerWindow.setShowType(1);
                }
            }
        }
    }

    public void updatePlayerWindow() {
        // All four refresh methods below act only while the window is visible and the audio queue
        // is active, and each then forwards a single call to the window.
        if (isWindowShowing() && isPlaying() && playerNeedShow()) {
            miniPlayerWindow.bindMusicInfo(AudioServiceClient.getCurrentMusicInfo());
        }
    }

    public void preparedIngPlayerWindow(boolean showStartButton) {
        if (isWindowShowing() && isPlaying() && playerNeedShow()) {
            miniPlayerWindow.resetProgressOnStop(showStartButton);
        }
    }

    public void loadingPlayerWindow() {
        if (isWindowShowing() && isPlaying() && playerNeedShow()) {
            miniPlayerWindow.refreshPlayState();
        }
    }

    public void audioCompletionPlayerWindow() {
        if (isWindowShowing() && isPlaying() && playerNeedShow()) {
            miniPlayerWindow.scheduleProgressUpdate();
        }
    }

    public void updatePlayerShowType() {
        if (isWindowShowing() && isPlaying() && playerNeedShow()) {
            miniPlayerWindow.updateLayoutMode();
            miniPlayerWindow.bindMusicInfo(AudioServiceClient.getCurrentMusicInfo());
        }
    }

    public void hidePlayerWindow(boolean withAnim) {
        if (miniPlayerWindow != null) {
            // Only the non-animated path writes state 4. The animated hide leaves sessionState
            // unchanged, so onScrollDown will not restore it.
            if (withAnim) {
                miniPlayerWindow.hideToContent();
            } else {
                miniPlayerWindow.setVisibility(View.GONE);
                UserSessionManager.sessionState = 4;
            }
        }
    }

    private void addMiniPlayerWindow() {
        closeVideoWindow();
        FrameLayout contentLayout = (FrameLayout) findViewById(android.R.id.content);
        miniPlayerWindow = new PlayerFloatWindow(this, isStudyPage());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        miniPlayerWindow.setLayoutParams(params);
        miniPlayerWindow.setOnPlayChilkClickListener(this);

        //若存在全屏播放器，插入到其父容器之下
        View child = contentLayout.findViewById(R.id.ali_full_id);
        if (child!=null) {
            // If the full-screen view's parent is not a direct child of the content frame,
            // indexOfChild returns -1 and addView appends at the end.
            contentLayout.addView(miniPlayerWindow, contentLayout.indexOfChild((View) child.getParent()));
        }else {
            contentLayout.addView(miniPlayerWindow);
        }
    }

    public void layoutPlayWindow() {
        if (miniPlayerWindow != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) miniPlayerWindow.getLayoutParams();
            // For example, getMinMargins returning {0, 120} and a 10dp margin of 30 px gives a
            // bottom margin of 150 px.
            params.bottomMargin = getMinMargins()[1] + windowBottomMargin;
        }
    }

    public boolean isWindowShowing() {
        return miniPlayerWindow != null && miniPlayerWindow.getVisibility() == View.VISIBLE;
    }

    public boolean isPlaying() {
        // Counts as playing when the queue is non-empty and a current track exists, whether or not
        // audio is actually sounding.
        return AudioServiceClient.getQueueSize() != 0 && EmptyUtils.isNotEmpty(AudioServiceClient.getCurrentMusicInfo());
    }

    public void onScrollUp(){
        // Study pages keep the mini window at show type 1 on scroll. Other pages slide it away
        // with the animated hide.
        if (isStudyPage()) {
            if (EmptyUtils.isNotEmpty(miniPlayerWindow)) {
                miniPlayerWindow.setShowType(1);
            }
        } else {
            hidePlayerWindow(true);
        }
    }

    public void onScrollDown(){
        if (isStudyPage()) {
            if (EmptyUtils.isNotEmpty(miniPlayerWindow)) {
                miniPlayerWindow.setShowType(1);
            }
        } else {
            // Only a window hidden without animation (state 4) is restored. The state is reset
            // first so showPlayerWindow's state-4 check lets it through.
            if (UserSessionManager.sessionState == 4) {
                UserSessionManager.sessionState = PlayerFloatWindow.getShowType();
                showPlayerWindow(true);
            }
        }
    }

    public int[] getMinMargins() {
        // Index 1 is the reserved bottom space in pixels and is the only index read here.
        // Subclasses override it to clear their own bottom bars.
        return new int[]{0, 0};
    }

    public void showMiniPlayer() {
        // A window the user closed (state 3) is not forced back to show type 1.
        if (EmptyUtils.isNotEmpty(miniPlayerWindow) && UserSessionManager.sessionState != 3) {
            miniPlayerWindow.setShowType(1);
        }
    }

    private ExpectAnim pointCountShowAnim;
    private ExpectAnim pointCountHideAnim;
    private ExpectAnim pointCountMoveAnim;
    /**
     * Built once and reused, so removeCallbacks can find the pending instance.
     */
    private Runnable hidePointCountTask;
    public View pointCountView;
    public TextView pointCountTv;
    /**
     * While true, the badge shows a success message: auto-collapse and hidePointCountView are
     * skipped until the slide-out ends.
     */
    public boolean isBookVerifySuccessStatus;
    /**
     * Width in pixels left visible at the right edge when the badge is collapsed.
     */
    public int pointMiniWidth = 0;

    public void showPointCountView() {
        // After the user closes the player (pendingCount 3), the badge stays off until another
        // code path changes the value.
        if (UserSessionManager.pendingCount == 3){
            return;
        }

        if (pointCountView == null){
            initPointCountView();
        }

        // getPositionTimerValue supplies milliseconds. The text is written only if the badge is
        // already visible.
        updateCountdownText(AudioServiceClient.getPositionTimerValue());

        AudioServiceClient.addListener(progressCallback);

        // Modes 0 and 1 expand the badge. Mode 2 expands it only when AudioServiceClient.canPlay()
        // is true and otherwise collapses it to the edge.
        if (UserSessionManager.pendingCount == 0 || UserSessionManager.pendingCount == 1){
            animatePointCountIn();
            UserSessionManager.pendingCount = 1;
        } else if (UserSessionManager.pendingCount == 2){
            if (AudioServiceClient.canPlay()){
                animatePointCountIn();
                UserSessionManager.pendingCount = 1;
            } else {
                animatePointCountToMini();
                UserSessionManager.pendingCount = 2;
            }
        }
    }

    public void pointCountSuccess(BookVerifyBean bean){
        isBookVerifySuccessStatus = true;
        // Text is prefix plus the points part, with only the points part coloured. For example,
        // pointsGot 20 colours "20积分" from index start to colorStart.
        SpannableStringBuilder str = new SpannableStringBuilder();
        str.append("已获得 ");
        int start = str.length();
        str.append(bean.pointsGot+"积分");
        int colorStart = str.length();
        str.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFEE715")), start, colorStart, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        pointCountTv.setText(str);

        // This replaces any running show animation. Its start listener makes the badge visible and
        // queues the delayed slide-out.
        pointCountShowAnim = new ExpectAnim()
                .expect(pointCountView)
                .toBe(com.github.florent37.expectanim.core.Expectations.atItsOriginalPosition())
                .toAnimation()
                .setDuration(300)
                .addStartListener(new com.github.florent37.expectanim.listener.AnimationStartListener() {
                    @Override
                    public void onAnimationStarted(ExpectAnim expectAnim) {
                        if (pointCountView.getVisibility() != View.VISIBLE){
                            pointCountView.setVisibility(View.VISIBLE);
                        }

                        animatePointCountOut();
                    }
                })
                .start();

        // Mode 1 is set here. animatePointCountOut returns early when the mode is 0.
        UserSessionManager.pendingCount = 1;
    }

    public void hidePointCountView(){
        // A success message is never cut short by a resume or a close.
        if (pointCountView != null && !isBookVerifySuccessStatus){
            pointCountView.clearAnimation();
            if (hidePointCountTask != null){
                pointCountView.removeCallbacks(hidePointCountTask);
            }
            pointCountView.setVisibility(View.GONE);
        }
    }

    private void updateCountdownText(long time){
        if (pointCountView != null && pointCountView.getVisibility() == View.VISIBLE){
            // post runs the text change on the view's thread, whichever thread delivered the
            // progress.
            pointCountView.post(new Runnable() {
                @Override
                public void run() {
                    // Integer division truncates, so 15500 ms reads as 15.
                    pointCountTv.setText((time /1000)+"秒后获得积分");
                }
            });
        }
    }

    @SensorsDataInstrumented
    @Override
    public void onClick(View v) {
        // Tapping the badge toggles between expanded (1) and collapsed (2). Other modes ignore
        // taps.
        if (v.getId() == R.id.pointCountView){
            if (UserSessionManager.pendingCount == 1){
                animatePointCountToMini();
                UserSessionManager.pendingCount = 2;
            } else if (UserSessionManager.pendingCount == 2){
                animatePointCountIn();
                UserSessionManager.pendingCount = 1;
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    public void initPointCountView(){
        FrameLayout contentLayout = (FrameLayout) findViewById(android.R.id.content);
        // Inflated without a parent, so the layout params are supplied when it is added below.
        pointCountView = LayoutInflater.from(this).inflate(R.layout.view_player_point_count, null);
        pointCountView.setId(R.id.pointCountView);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        // Sits 88dp above the subclass's reserved bottom space, at the bottom-right corner.
        params.bottomMargin = getMinMargins()[1] + Util.dip2px(88);
        pointCountView.setOnClickListener(this);
        pointCountTv = (TextView) pointCountView.findViewById(R.id.vppc_text);
        pointMiniWidth = Util.dip2px(36);

        contentLayout.addView(pointCountView, params);
        // Starts hidden. The show and move animations make it visible when they start.
        pointCountView.setVisibility(View.GONE);
    }

    private void animatePointCountIn() {
        // A second call during a running show animation is dropped. Otherwise, each expansion
        // restarts the 5-second auto-collapse timer.
        if (EmptyUtils.isNotEmpty(pointCountShowAnim) && pointCountShowAnim.isPlaying()){
            return;
        }

        pointCountShowAnim = new ExpectAnim()
                .expect(pointCountView)
                .toBe(com.github.florent37.expectanim.core.Expectations.atItsOriginalPosition())
                .toAnimation()
                .setDuration(300)
                .addStartListener(new com.github.florent37.expectanim.listener.AnimationStartListener() {
                    @Override
                    public void onAnimationStarted(ExpectAnim expectAnim) {
                        if (pointCountView.getVisibility() != View.VISIBLE){
                            pointCountView.setVisibility(View.VISIBLE);
                        }
                    }
                })
                .start();

        schedulePointCountHide();
    }

    private void schedulePointCountHide(){
        // No auto-collapse is scheduled while a success message is showing.
        if (isBookVerifySuccessStatus){
            return;
        }
        // Removing the pending run first means repeated expansions leave at most one collapse
        // queued.
        cancelPointCountHide();

        if (EmptyUtils.isEmpty(hidePointCountTask)){
            hidePointCountTask = new Runnable() {
                @Override
                public void run() {
                    // When it fires 5000 ms later, the badge collapses only if it is still in mode
                    // 1 or 2, which keeps a closed or finished badge from reappearing.
                    if (UserSessionManager.pendingCount == 1 || UserSessionManager.pendingCount == 2){
                        animatePointCountToMini();
                        UserSessionManager.pendingCount = 2;
                    }
                }
            };
        }
        pointCountView.postDelayed(hidePointCountTask, 5000);
    }

    private void cancelPointCountHide(){
        if (EmptyUtils.isNotEmpty(hidePointCountTask) && EmptyUtils.isNotEmpty(pointCountView)){
            pointCountView.removeCallbacks(hidePointCountTask);
        }
    }

    private void animatePointCountOut() {
        // Mode 0 means the slide-out has already finished, so it is not repeated.
        if ((EmptyUtils.isNotEmpty(pointCountHideAnim) && pointCountHideAnim.isPlaying()) || UserSessionManager.pendingCount == 0){
            return;
        }

        // Any pending auto-collapse is cancelled so it cannot move the badge during the slide-out.
        pointCountView.clearAnimation();
        if (hidePointCountTask != null){
            pointCountView.removeCallbacks(hidePointCountTask);
        }
        // Waits 2000 ms, then slides right off screen over 300 ms. Its end listener resets the
        // badge to mode 0 and clears the success flag.
        pointCountHideAnim = new ExpectAnim()
                .expect(pointCountView)
                .toBe(com.github.florent37.expectanim.core.Expectations.outOfScreen(new int[]{Gravity.RIGHT}))
                .toAnimation()
                .setDuration(300)
                .setStartDelay(2000)
                .addEndListener(new com.github.florent37.expectanim.listener.AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(ExpectAnim expectAnim) {
                        pointCountView.setVisibility(View.GONE);
                        UserSessionManager.pendingCount = 0;
                        isBookVerifySuccessStatus = false;
                    }
                })
                .start();
    }

    private void animatePointCountToMini(){
        if (EmptyUtils.isNotEmpty(pointCountMoveAnim) && pointCountMoveAnim.isPlaying()){
            return;
        }
        // The auto-collapse timer is cancelled because the badge is collapsing now.
        cancelPointCountHide();
        pointCountMoveAnim = new ExpectAnim()
                .expect(pointCountView)
                .toBe(
                        new PointCountPositionAnim()
                )
                .toAnimation()
                .setDuration(300)
                .addStartListener(new com.github.florent37.expectanim.listener.AnimationStartListener() {
                    @Override
                    public void onAnimationStarted(ExpectAnim expectAnim) {
                        if (pointCountView.getVisibility() != View.VISIBLE){
                            pointCountView.setVisibility(View.VISIBLE);
                        }
                    }
                })
                .start();
    }

    public class PointCountPositionAnim extends com.github.florent37.expectanim.core.position.PositionAnimExpectation {
        public PointCountPositionAnim() {
            // Only the horizontal position animates. The badge keeps its vertical place.
            setForPositionX(true);
            setForPositionY(false);
        }

        @Override
        public Float getCalculatedValueX(View expectView) {
            // Target x is the parent width minus the visible strip. For example, a 1080 px parent
            // with a 108 px strip moves the badge's left edge to 972.
            return (float) (((ViewGroup)pointCountView.getParent()).getWidth() - pointMiniWidth);
        }

        @Override
        public Float getCalculatedValueY(View expectView) {
            return null;
        }
    }

    public void initVideoPlayerWindow(){
        // The video window is offered only when no audio is queued.
        if (isPlaying()){
            return;
        }
        FrameLayout contentLayout = (FrameLayout) findViewById(android.R.id.content);
        videoPlayerWindow = new PlayerFloatWindow(this, isStudyPage());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        videoPlayerWindow.setLayoutParams(params);
        videoPlayerWindow.setOnPlayChilkClickListener(new PlayerFloatWindow.PlayerClickListener() {
            @Override
            public void onShowDetailClick() {
                // Tapping details reopens the last video screen by lastOpType. Types other than
                // VIDEO and VIDEOAUDIO do nothing.
                GetVideoDetailData.VideoDetail.ListBean listBean = VideoCacheManager.getInstance().videoSerBean.lastVideoListBean;
                if (EmptyUtils.isNotEmpty(listBean)){
                    if ("VIDEO".equalsIgnoreCase(listBean.lastOpType)){
                        VideoDetailV2Activity.startVideoDetailV2Activity(PlayerWindowActivity.this, listBean.lastOpId);
                    }else if ("VIDEOAUDIO".equalsIgnoreCase(listBean.lastOpType)){
                        StudyAudioVideoActivity.startStudyAudioVideoActivity(PlayerWindowActivity.this, listBean.lastOpId);
                    }
                }
            }

            @Override
            public void onCloseClick() {
                closeVideoWindow();
            }
        });

        View child = contentLayout.findViewById(R.id.ali_full_id);
        if (child!=null) {
            // Same z-order placement as the mini window, below the full-screen player's container.
            contentLayout.addView(videoPlayerWindow, contentLayout.indexOfChild((View) child.getParent()));
        }else {
            contentLayout.addView(videoPlayerWindow);
        }
        videoPlayerWindow.bindVideoDetail(VideoCacheManager.getInstance().videoSerBean.lastVideoListBean);
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) videoPlayerWindow.getLayoutParams();
        // Same bottom-margin formula as layoutPlayWindow.
        flp.bottomMargin = getMinMargins()[1] + windowBottomMargin;
        showVideoPlayerWindow(false);
    }

    public void showVideoPlayerWindow(boolean withAnim) {
        if (videoPlayerWindow != null) {
            if (withAnim) {
                videoPlayerWindow.showWithSlide();
            } else {
                // A leftover vertical offset is cleared so the window shows at its laid-out place.
                if (videoPlayerWindow.getTranslationY() != 0) {
                    videoPlayerWindow.setTranslationY(0);
                }
                videoPlayerWindow.setVisibility(View.VISIBLE);
            }
        }
    }

    public void hideVideoPlayerWindow(boolean withAnim) {
        if (videoPlayerWindow != null) {
            if (withAnim) {
                videoPlayerWindow.hideWithFade();
            } else {
                videoPlayerWindow.setVisibility(View.GONE);
            }
        }
    }
}
