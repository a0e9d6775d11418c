/*
 * Manages the single fullscreen player controller and its static helpers. Fullscreen is detected,
 * and exited, by looking up the ali_full_id view under the activity's content root. Playback speed
 * and quality are saved in shared preferences under keys prefixed by the stored login uid. Video
 * and live mark requests are sent with empty response listeners. A sleep timer built on
 * CountdownTimer posts its ticks and its end through the inherited handler to the current player
 * view, which shows the remaining time and then stops playback.
 */
package com.welrovex.danke.widget.alivideo;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.GetLiveMarkData;
import com.welrovex.danke.net.data.GetVideoMarkData;
import com.welrovex.danke.other.CountdownTimer;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.danke.widget.alivideo.base.BasePlayerController;
import com.welrovex.jdxkcompoents.utils.T;
import com.welrovex.jdxkcompoents.utils.Util;

/**
 * 全屏播放器管理
 */
public class AliVideoFullController extends BasePlayerController implements CountdownTimer.TimerListener{
    /**
     * Created lazily by getInstance and shared by every static helper below, so all callers see
     * the same timer and player view.
     */
    private static AliVideoFullController instance;
    //定时参数
    private CountdownTimer countdownTimer;
    /**
     * -1 means no timer is running; 2, 3 and 4 start 15, 30 and 60 minute countdowns, and any
     * other value is stored without starting one.
     */
    private int timerMode=-1;

    /**
     * The constructor is private, so getInstance is the only way to obtain the controller.
     */
    private AliVideoFullController(){
        init();
        countdownTimer=new CountdownTimer();
    }

    /**
     * Synchronized so that two threads calling this for the first time cannot create two
     * instances.
     */
    public static synchronized AliVideoFullController getInstance(){
        if(instance == null){
            instance = new AliVideoFullController();
        }
        return instance;
    }

    /**
     * 退出全屏
     * @return true 正在全屏 false 没有全屏
     */
    public static boolean exitFullscreenIfShowing(Context activity){
        ViewGroup content = (ViewGroup) Util.getActivity(activity).findViewById(android.R.id.content);
        // A view with this id under the content root means the fullscreen player is attached; true
        // is returned whenever it is found, even if no fullscreen controller is set.
        if(content.findViewById(R.id.ali_full_id) != null) {
            Util.hideNavKey(activity);
            if (getInstance().getFullscreenController() != null) {
                getInstance().getFullscreenController().exitFullscreen();
            }
            return true;
        }
        return false;
    }

    public static void release(){
        // The player view is released before the controller, and only if one is attached.
        if(getInstance().getPlayerView()!=null) getInstance().getPlayerView().onReleased();
        getInstance().releaseController();
    }

    /**
     * 是否正在全屏
     */
    public static boolean isFullscreenShowing(Activity activity){
        ViewGroup content = (ViewGroup) Util.getActivity(activity).findViewById(android.R.id.content);
        Object o = content.findViewById(R.id.ali_full_id);
        AliVideoPlayer awDetail = (AliVideoPlayer) o;
        // The answer depends only on whether the view exists; a view found under this id must be
        // an AliVideoPlayer or the cast above throws.
        if(awDetail != null) {
            return true;
        }
        return false;
    }

    /**
     * 保存速度到sp
     */
    public static void saveSpeed(float speed){
        // The key carries the uid, so each logged-in user keeps a separate speed, e.g. uid 42
        // gives "42_ali_speed"; with no stored uid the prefix is -1.
        long uid= SharedPrefsStore.getInstance().getLong("last_login","uid",-1);
        SharedPrefsStore.getInstance().putFloat("last_login",uid+"_ali_speed",speed);
    }

    /**
     * 获取上次播放速度
     */
    public static float getSavedSpeed(){
        long uid=SharedPrefsStore.getInstance().getLong("last_login","uid",-1);
        // Falls back to 1, normal speed, when nothing has been saved for this uid.
        return SharedPrefsStore.getInstance().getFloat("last_login",uid+"_ali_speed",1);
    }

    /**
     * 保存清晰度
     */
    public static void saveQuality(String quality){
        long uid=SharedPrefsStore.getInstance().getLong("last_login","uid",-1);
        SharedPrefsStore.getInstance().putString("last_login",uid+"_ali_quality",quality);
    }

    /**
     * 获取上次记录的清晰度
     */
    public static String getSavedQuality(){
        long uid=SharedPrefsStore.getInstance().getLong("last_login","uid",-1);
        // Falls back to "FD" when no quality has been saved; the wrapper passes this value to the
        // play-auth builder.
        return SharedPrefsStore.getInstance().getString("last_login",uid+"_ali_quality","FD");
    }

    /**
     * 发送视频相关打点
     */
    public static void sendVideoMark(long videoId, int videoSecond, String actionType){
        GetVideoMarkData getVideoMarkData=new GetVideoMarkData();
        getVideoMarkData.videoId=videoId;
        getVideoMarkData.index=videoSecond;
        getVideoMarkData.type=actionType;
        // toParams runs after every field is set, so the request parameters reflect them.
        getVideoMarkData.toParams();
        // The listener body is empty, so both the response and any error are ignored.
        RequestApi.getInstance().postVideoMark(getVideoMarkData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int error, String errMsg, BaseResponse<BaseResponseData> response) {

            }
        });
    }

    /**
     * 发送直播相关打点
     */
    public static void sendLiveMark(long liveId, int videoSecond, String actionType){
        GetLiveMarkData getLiveMarkData=new GetLiveMarkData();
        getLiveMarkData.liveId=liveId;
        getLiveMarkData.index=videoSecond;
        getLiveMarkData.type=actionType;
        getLiveMarkData.toParams();
        RequestApi.getInstance().postLiveMark(getLiveMarkData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int error, String errMsg, BaseResponse<BaseResponseData> response) {

            }
        });
    }

    public static void cancelTimer(){
        if(getInstance()!=null) getInstance().stopTimer();
    }
    /**
     * 返回当前设置的定时关闭模式
     */
    public int getTimerMode() {
        return timerMode;
    }

    /**
     * 设置定时关闭的模式
     */
    public void setTimerMode(int mode) {
        // Picking the mode already in force returns here, so a running countdown keeps its
        // remaining time instead of restarting.
        if(timerMode==mode) return;//整个定时模式没有变化 不需要执行后面的代码;变了模式是需要stop当前定时的
        // Any earlier countdown is cancelled and the mode reset before the new one is applied.
        stopTimer();
        timerMode = mode ;
        switch (timerMode) {
            case 2://15分钟
                // 15*60*1000 = 900000 ms; the listener is set before start so that the first tick
                // reaches this controller.
                countdownTimer.setDuration(15*60*1000);
                countdownTimer.setListener(this);
                countdownTimer.start();
                break;
            case 3://30分钟
                countdownTimer.setDuration(30*60*1000);
                countdownTimer.setListener(this);
                countdownTimer.start();
                break;
            case 4://60分钟
                countdownTimer.setDuration(60*60*1000);
                countdownTimer.setListener(this);
                countdownTimer.start();
                break;
        }
    }

    private void stopTimer() {
        countdownTimer.cancel();
        // Resetting to -1 makes getTimerMode report that no timer is active.
        timerMode = -1 ;
    }

    public long getRemainingTime(){
        return countdownTimer.getRemainingTime();
    }

    @Override
    public void onProgress(final long millis) {
        // The update is posted through the handler, and the player view is checked inside the
        // runnable because it may be gone by the time it runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(getPlayerView() != null) {
                    getPlayerView().updateCountdownText(millis);
                }
            }
        });
    }

    @Override
    public void onFinish() {
        // The mode is reset at once, before the posted stop runs.
        stopTimer();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(getPlayerView() != null) {
                    BaseActivity activity=BaseActivity.getCurActivity();
                    if(CommonUtils.isActivityAlive(activity)){
                        T.showShort(activity,"倒计时结束，内容已停止播放");
                    }
                    // The view is marked as stopped by the timer before the playback refresh.
                    getPlayerView().setTimerStopped(true);
                    getPlayerView().refreshPlayback();
                }
            }
        });
    }
}
