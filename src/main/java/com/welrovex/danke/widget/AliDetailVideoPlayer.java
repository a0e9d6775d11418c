/*
 * Shows a video on the recommendation screen, and starts playback only after a separate play-auth
 * request has succeeded. setVideoInfo stores the video id, URL, title and host activity, then
 * sends the request. A success response saves the auth and posts message 102 to the handler.
 * handleMessage then fills a list bean, sets up the current player, starts it and attaches a
 * listener that reports analytics and registers this player with the activity. The play icon stays
 * hidden until hasPlayAuth() is true, and fullscreen handling and release go through
 * FullscreenDetailController.
 */
package com.welrovex.danke.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.RecommendActivity;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.bean.VideoPlayerSettingBean;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.GetVideoDetailData;
import com.welrovex.danke.net.data.GetVideoPlayAuthRequest;
import com.welrovex.danke.util.AnalyticsTracker;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.alivideo.AliDemandVideoPlayer;
import com.welrovex.danke.widget.alivideo.FullscreenDetailController;
import com.welrovex.danke.widget.alivideo.NoOpVideoListener;
import com.welrovex.danke.widget.alivideo.listener.AliVideoManager;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;

/**
 * Detail-style player that swaps the base cover for its own play button and ties playback to a
 * fetched play auth.
 */
public class AliDetailVideoPlayer extends AliDemandVideoPlayer {
    /**
     * Pending play-auth call. setVideoInfo keeps it so it can call destory on it before replacing
     * it, and registers it with the hosting BaseActivity.
     */
    private BaseRequest<BaseResponseData> playAuthCall;
    private String videoId;
    private String videoUrl;
    private String videoTitle;
    private GetVideoPlayAuthRequest playAuthRequest;
    /**
     * Written by the response callback and read by handleMessage. A non-zero response code leaves
     * the previous value in place and posts no message.
     */
    private String playAuth;
    /**
     * Host activity. Its recCurrentPlayer is set to this player when preparation starts.
     */
    private RecommendActivity recActivity;

    public AliDetailVideoPlayer(Context context) {
        super(context);
    }

    public AliDetailVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initView(Context context) {
        super.initView(context);
        defaultCoverLayout.removeAllViews();
        defaultCoverLayout.setBackgroundColor(Color.TRANSPARENT);
        // 播放按钮
        ImageView imageView=new ImageView(context);
        imageView.setId(R.id.ali_detaildefault_id);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        GradientDrawable gradientDrawable = CommonUtils.createCornerDrawable("#99000000", 50.0f);
        gradientDrawable.setStroke(CommonUtils.dpToPx(1.5f), Color.parseColor("#b3FFFFFF"));
        ViewCompat.setBackground(imageView,gradientDrawable);
        imageView.setImageResource(R.drawable.icon_player_start_white);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(CommonUtils.dpToPx(60.0f), CommonUtils.dpToPx(60.0f));
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        imageView.setOnClickListener(this);
        defaultCoverLayout.addView(imageView,layoutParams);
    }

    public void setVideoInfo(RecommendActivity activity, String videoId, String videoUrl,String title){
        this.videoId=videoId;
        this.videoUrl=videoUrl;
        this.videoTitle=title;
        this.recActivity=activity;

        // One request object is reused across calls. Only its videoId is overwritten, so each call
        // sends the newest id.
        if(EmptyUtils.isEmpty(playAuthRequest)){
            playAuthRequest=new GetVideoPlayAuthRequest();
        }
        playAuthRequest.videoId=videoId;

        // The earlier call is destroyed before its reference is overwritten, because after this
        // line nothing else holds it.
        if(EmptyUtils.isNotEmpty(playAuthCall)){
            playAuthCall.destory();
        }
        playAuthCall=RequestApi.getInstance().getRecVideoPlayAuth(playAuthRequest,new BaseRequest.BaseResponseListener<GetVideoPlayAuthRequest.GetVideoPlayAuthResponse>() {
            @Override
            public void onResponse(BaseRequestData baseRequestData, int i, String s, BaseResponse<GetVideoPlayAuthRequest.GetVideoPlayAuthResponse> baseResponse) {
                // Only code 0 stores the auth and triggers playback. Any other code is ignored
                // with no retry and no message.
                if (i == 0){
                    playAuth=baseResponse.data.playAuth;
                    // Playback is not started in the network callback. It is handed to
                    // handleMessage through the handler under code 102.
                    Message msg = Message.obtain();
                    msg.what=102;
                    handler.sendMessage(msg);
                }
            }
        });
        ((BaseActivity)getActivityContext()).addRequest(playAuthCall);
    }

    @Override
    public void handleMessage(Message message) {
        // Super runs first so the base player still handles its own message codes. This override
        // only adds case 102.
        super.handleMessage(message);
        switch (message.what) {
            case 102:{
                // An empty auth stops here, so nothing plays until setVideoInfo has received a
                // successful response.
                if(EmptyUtils.isNotEmpty(playAuth)){
                    GetVideoDetailData.VideoDetail.ListBean recVideoBean=new GetVideoDetailData.VideoDetail.ListBean();
                    recVideoBean.videoId=videoId;
                    recVideoBean.playAuth=playAuth;
                    recVideoBean.title=videoTitle;
                    // The cast requires getCurrentPlayer() to return an AliDetailVideoPlayer. A
                    // null result skips the whole setup.
                    AliDetailVideoPlayer player = (AliDetailVideoPlayer) getCurrentPlayer();
                    if(EmptyUtils.isNotEmpty(player)){
                        VideoPlayerSettingBean bean=new VideoPlayerSettingBean();
                        // The same URL is used as both the stream URL and the cover.
                        bean.url=videoUrl;
                        bean.cover=videoUrl;
                        CommonUtils.applyPlayerSetting(player,bean);
                        // Turns off the login gate for this player before playVideo is called.
                        player.setNeedLogin(false);
                        player.playVideo(recVideoBean, true);
                        player.setVideoAllCallBack(new NoOpVideoListener(){
                            @Override
                            public void onPrepareStart(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objs) {
                                super.onPrepareStart(listBean, objs);
                                // Stores the outer instance, not the local player, as the
                                // activity's current player.
                                recActivity.recCurrentPlayer = AliDetailVideoPlayer.this;
                            }

                            @Override
                            public void onClickResume(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objs) {
                                super.onClickResume(listBean, objs);
                                // Every analytics report below is guarded on a non-empty
                                // videoTitle, so an untitled video produces no events at all.
                                if(EmptyUtils.isNotEmpty(videoTitle)){
                                    AnalyticsTracker.trackVideoPlayTime(true, "推荐页", videoTitle, listBean.title);
                                }
                            }

                            @Override
                            public void onClickResumeFullscreen(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objs) {
                                super.onClickResumeFullscreen(listBean, objs);
                                if(EmptyUtils.isNotEmpty(videoTitle)){
                                    AnalyticsTracker.trackVideoPlayTime(true, "推荐页", videoTitle, listBean.title);
                                }
                            }

                            @Override
                            public void onClickPause(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objs) {
                                // Pause, completion, stop and error all report play time with
                                // false. Resume and start report it with true.
                                if(EmptyUtils.isNotEmpty(videoTitle)){
                                    AnalyticsTracker.trackVideoPlayTime(false, "推荐页", videoTitle, listBean.title);
                                }
                            }

                            @Override
                            public void onClickPauseFullscreen(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objs) {
                                if(EmptyUtils.isNotEmpty(videoTitle)){
                                    AnalyticsTracker.trackVideoPlayTime(false, "推荐页", videoTitle, listBean.title);
                                }
                            }

                            @Override
                            public void onAutoComplete(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objs) {
                                if(EmptyUtils.isNotEmpty(videoTitle)){
                                    AnalyticsTracker.trackVideoPlayTime(false, "推荐页", videoTitle, listBean.title);
                                    // Completion also sends an end-of-video event after the
                                    // play-time report.
                                    AnalyticsTracker.trackVideoEnd("推荐页", videoTitle, listBean.title);
                                }
                            }

                            @Override
                            public void onPlayStopped(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objs) {
                                if(EmptyUtils.isNotEmpty(videoTitle)){
                                    AnalyticsTracker.trackVideoPlayTime(false, "推荐页", videoTitle, listBean.title);
                                }
                            }

                            @Override
                            public void onPlayError(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objs) {
                                super.onPlayError(listBean, objs);
                                if(EmptyUtils.isNotEmpty(videoTitle)){
                                    AnalyticsTracker.trackVideoPlayTime(false, "推荐页", videoTitle, listBean.title);
                                }
                            }

                            @Override
                            public void onSeek(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objs) {
                                super.onSeek(listBean, objs);
                                // Requires objs to hold Integer values at indexes 1 and 2. The
                                // label is the first one when to > from, otherwise the second. A
                                // seek from 12000 to 30000 picks the first, and a seek from 30000
                                // to 12000 picks the second.
                                int from = (int) objs[1];
                                int to = (int) objs[2];
                                if(EmptyUtils.isNotEmpty(videoTitle)){
                                    AnalyticsTracker.trackVideoFastForward("推荐页", videoTitle, listBean.title, from, to>from?"快进":"回退");
                                }
                            }

                            @Override
                            public void onSeekFullscreen(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objs) {
                                super.onSeekFullscreen(listBean, objs);
                                int from = (int) objs[1];
                                int to = (int) objs[2];
                                if(EmptyUtils.isNotEmpty(videoTitle)){
                                    AnalyticsTracker.trackVideoFastForward("推荐页", videoTitle, listBean.title, from, to>from?"快进":"回退");
                                }
                            }

                            @Override
                            public void onClickStartIcon(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objs) {
                                if(EmptyUtils.isNotEmpty(videoTitle)){
                                    AnalyticsTracker.trackVideoPlayTime(true, "推荐页", videoTitle, listBean.title);
                                    // Tapping the start icon reports the play-time start and then
                                    // a separate play event.
                                    AnalyticsTracker.trackVideoPlay("推荐页", videoTitle, listBean.title);
                                }
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void updateControlsVisibility() {
        super.updateControlsVisibility();
        setViewVisibility(timeModeIcon, INVISIBLE);
        setViewVisibility(shareIcon, INVISIBLE);
        setViewVisibility(dismissTopLayout, INVISIBLE);
        setViewVisibility(onlyAudioCoverBack, GONE);
        if(hasPlayAuth()){
            setViewVisibility(playIcon,VISIBLE);
        }else {
            setViewVisibility(playIcon,INVISIBLE);
        }
    }

    @Override
    public AliVideoManager getAliVideoManager() {
        // Hands the FullscreenDetailController singleton to the base class as this player's video
        // manager.
        return FullscreenDetailController.getInstance();
    }

    @Override
    protected boolean exitFullscreenIfShowing(Context context) {
        return FullscreenDetailController.exitFullscreenIfShowing(context);
    }

    @Override
    public void release() {
        // Delegates entirely to FullscreenDetailController.release() and does not call
        // super.release().
        FullscreenDetailController.release();
    }

    @Override
    protected int getFullId() {
        // View ids returned to the base class for the full-screen and small copies of this player.
        return R.id.ali_detailfull_id;
    }

    @Override
    protected int getSmallId() {
        return R.id.ali_detailsmall_id;
    }

}
