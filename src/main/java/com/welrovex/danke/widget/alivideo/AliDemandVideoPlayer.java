/*
 * Extends AliVideoPlayer into an on-demand player view with speed, quality, timer, audio-only,
 * share, picture-in-picture, episode-list and recommendation controls, plus cover, completion and
 * error overlays and gesture feedback panels. init wires the layout's views and click handling
 * once. After that, the base class drives state changes through the changeUiTo* and clear*Ui
 * methods; each sets overlay visibility and ends in updateControlsVisibility, so per-control
 * visibility follows state, audio mode, fullscreen and lock. Speed and quality are saved through
 * static AliVideoFullController calls and restored in onPlayerInit. Audio mode rebuilds playback
 * by releasing the player and re-running setUp and startPlay after 300 ms, and cloneParams copies
 * fields and listeners into the fullscreen instance.
 */
package com.welrovex.danke.widget.alivideo;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.LoginFirstActivity;
import com.welrovex.danke.bean.UpdateCompleteBean;
import com.welrovex.danke.global.DefinitionBottomDialog;
import com.welrovex.danke.global.DefinitionSideDialog;
import com.welrovex.danke.global.MyApplication;
import com.welrovex.danke.global.PlaybackSpeedBottomDialog;
import com.welrovex.danke.global.PlaybackSpeedSideDialog;
import com.welrovex.danke.global.TimerBottomDialog;
import com.welrovex.danke.global.TimerFullDialog;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.manager.VideoCacheManager;
import com.welrovex.danke.net.data.GetVideoDetailData;
import com.welrovex.danke.other.BlurTransformation;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.danke.widget.alivideo.listener.AliVideoManager;
import com.welrovex.danke.widget.alivideo.listener.AliVideoOperator;
import com.welrovex.danke.widget.alivideo.listener.LaoYuRecommendListener;
import com.welrovex.danke.widget.alivideo.listener.PiPListener;
import com.welrovex.danke.widget.alivideo.listener.PlayerCompletionListener;
import com.welrovex.danke.widget.alivideo.listener.SelectWorkListener;
import com.welrovex.danke.widget.alivideo.base.AliBaseVideoPlayer;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.NotchUtil;
import com.welrovex.jdxkcompoents.utils.T;
import com.welrovex.jdxkcompoents.widget.ShaderDrawable;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class AliDemandVideoPlayer extends AliVideoPlayer {
    /**
     * Applied to the share icon by setShowShareIcon and passed on to the fullscreen instance in
     * startWindowFullscreen.
     */
    protected boolean showShareIcon = true;
    /**
     * When true, startPlay opens LoginFirstActivity instead of playing unless UserSessionManager
     * reports a logged-in session. cloneParams copies it to the fullscreen player.
     */
    protected boolean needLogin = true;

    // ======================== 倍速 ========================
    protected TextView speedChangeText;

    // ======================== 音频模式 ========================
    protected ImageView onlyAudioIcon;
    protected RelativeLayout onlyAudioCoverLayout;
    protected TextView onlyAudioCoverBack;
    protected ImageView audioModeCenter;
    protected ImageView audioModeSmall;
    protected ImageView audioModeThumbImage;
    /**
     * Read through isAudioMode. While true, startDismissTimer, onSingleTap, onClickUiToggle and
     * hideAllWidget return early, so the controls stay as they are. refreshControls also returns
     * early unless isShare is set.
     */
    public boolean audioMode;
    /**
     * Decides whether onlyAudioIcon is shown during playback; setHaveAudioFile(false) also clears
     * audioMode.
     */
    protected boolean haveAudioFile;
    protected RelativeLayout audioBigLayout;

    // ======================== 画质 ========================
    protected String quality = "FD";
    protected TextView qualityChangeText;

    // ======================== 定时模式 ========================
    protected ImageView timeModeIcon;
    /**
     * Both dialog references are kept so onTimerTick can push the remaining time into whichever
     * variant matches the current screen mode.
     */
    private TimerBottomDialog timeModeDialog;
    private TimerFullDialog timeModeDialogNew;


    // ======================== 分享 ========================
    protected ImageView shareIcon;

    // ======================== 画中画 ========================
    private ImageView pipIcon;
    /**
     * While true, onStateChange skips the base state handling, and hideAllPanels keeps
     * dismissTopLayout hidden.
     */
    public boolean inPictureInPicture;
    protected PiPListener pipListener;

    // ======================== 播完 ========================
    protected FrameLayout completeCoverLayout;
    protected PlayerCompletionListener updateCompleteUiListener;
    protected RelativeLayout completeStatusTwoLayout;
    protected TextView completeNextText;
    /**
     * Recomputed from the completion bean in onStateChange and changeUiToComplete. onCompletion
     * reads it to choose between onPlayNext and onComplete.
     */
    protected boolean hasNextPaid;
    protected TextView completeTopText;

    // ======================== 封面 ========================
    protected RelativeLayout defaultCoverLayout;
    protected LinearLayout defaultCoverRoot;
    protected LinearLayout defaultTitleRoot;
    protected FrameLayout defaultPlayRoot;
    protected ImageView defaultCoverImage;
    protected TextView defaultCoverText;
    protected TextView defaultCourseNameText;
    /**
     * Once set to a non-empty value, the idle cover button label changes to the resume text in
     * updateControlsVisibility.
     */
    protected String lastResumeText;

    // ======================== 沉浸模式 ========================
    protected LinearLayout dismissTopLayout;
    protected ImageView dismissBack;

    // ======================== 封面 ========================
    protected ImageView thumbImage;
    /**
     * Remembered so startWindowFullscreen can load the same images into the fullscreen player.
     */
    protected String audioCoverUrl;
    protected String coverUrl;

    // ======================== 错误 ========================
    protected RelativeLayout errorCoverLayout;
    protected TextView errorCoverText;

    // ======================== 选集 ========================
    protected TextView selectChangeText;
    protected SelectWorkListener selectWorkListener;

    // ======================== 推荐 ========================
    protected TextView laoYuTuijianText;
    protected LaoYuRecommendListener laoYuTuijianListener;

    // ======================== 音频模式旋转动画 ========================
    protected ObjectAnimator panAnimator;

    // ======================== 滑动调节 ========================

    private LinearLayout changeControlRoot;
    private LinearLayout volumeRoot;
    private ImageView volumeIcon;
    private ProgressBar volumeProgressBar;
    private LinearLayout brightRoot;
    private ProgressBar brightProgressBar;
    private LinearLayout positionRoot;
    private TextView positionText;
    private ProgressBar positionProgressBar;

    public AliDemandVideoPlayer(Context context, Boolean fullFlag)
    {
        super(context,fullFlag);
    }

    public AliDemandVideoPlayer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AliDemandVideoPlayer(Context context)
    {
        super(context);
    }

    @Override
    protected void init(Context context) {
        // The base init runs first; the inherited fields used below, such as backButton,
        // bottomContainer and fullscreenButton, are only read after it returns.
        super.init(context);
        thumbImage=(ImageView)findViewById(R.id.thumbImage);
        audioModeThumbImage=(ImageView)findViewById(R.id.audio_mode_thumbImage);

        qualityChangeText=(TextView)findViewById(R.id.ali_quality_change);
        qualityChangeText.setOnClickListener(this);
        speedChangeText=(TextView)findViewById(R.id.ali_speed_change);
        speedChangeText.setOnClickListener(this);
        onlyAudioIcon=(ImageView)findViewById(R.id.ali_only_audio);
        onlyAudioIcon.setOnClickListener(this);
        shareIcon =(ImageView)findViewById(R.id.ali_share);
        shareIcon.setOnClickListener(this);

        final View topShadow=findViewById(R.id.top_shadow);
        final View bottomShadow=findViewById(R.id.bottom_shadow);
        // The top shadow fades from 0x70 alpha black to transparent and the bottom shadow runs the
        // other way, so the bars fade toward the middle of the video.
        final ShaderDrawable topShadowBg=new ShaderDrawable(Color.parseColor("#70000000"),Color.parseColor("#00000000"),0);
        final ShaderDrawable bottomShadowBg=new ShaderDrawable(Color.parseColor("#00000000"),Color.parseColor("#70000000"),0);
        // Posted so getHeight() returns the laid-out height; before layout it would be 0 and both
        // shadows would collapse. Example: a 250 px tall player gives shadows of 250*2/5 = 100 px,
        // using integer division.
        this.post(new Runnable() {
            @Override
            public void run()
            {
                RelativeLayout.LayoutParams topShadowParams=(RelativeLayout.LayoutParams)topShadow.getLayoutParams();
                topShadowParams.height=AliDemandVideoPlayer.this.getHeight()*2/5;
                topShadow.setLayoutParams(topShadowParams);
                topShadow.setBackgroundDrawable(topShadowBg);

                RelativeLayout.LayoutParams bottomShadowParams=(RelativeLayout.LayoutParams)bottomShadow.getLayoutParams();
                bottomShadowParams.height=AliDemandVideoPlayer.this.getHeight()*2/5;
                bottomShadow.setLayoutParams(bottomShadowParams);
                bottomShadow.setBackgroundDrawable(bottomShadowBg);
            }
        });

        onlyAudioCoverLayout=(RelativeLayout)findViewById(R.id.only_audio_cover);
        onlyAudioCoverBack=(TextView)findViewById(R.id.only_audio_cover_back);
        GradientDrawable onlyAudioCoverBackBg=CommonUtils.createCornerDrawable("#4D000000",30);
        onlyAudioCoverBackBg.setStroke(CommonUtils.dpToPx(1), Color.parseColor("#80FFFFFF"));
        onlyAudioCoverBack.setBackgroundDrawable(onlyAudioCoverBackBg);
        onlyAudioCoverBack.setOnClickListener(this);
        audioModeCenter=(ImageView)findViewById(R.id.audio_mode_center);
        audioBigLayout=(RelativeLayout)findViewById(R.id.audio_mode_big);
        audioModeSmall=(ImageView)findViewById(R.id.audio_mode_small);

        defaultCoverLayout=(RelativeLayout)findViewById(R.id.ali_default_cover);
        defaultCoverRoot=(LinearLayout)findViewById(R.id.default_cover_root);
        GradientDrawable defaultCoverRootBg=CommonUtils.createCornerDrawable("#00000000",30);
        defaultCoverRootBg.setStroke(CommonUtils.dpToPx(1), Color.WHITE);
        defaultCoverRoot.setBackgroundDrawable(defaultCoverRootBg);
        defaultCoverRoot.setOnClickListener(this);
        defaultPlayRoot=(FrameLayout)findViewById(R.id.default_playroot);
        ShaderDrawable defaultPlayRootBg=new ShaderDrawable(Color.parseColor("#00000000"),Color.parseColor("#70000000"),0);
        defaultPlayRoot.setBackgroundDrawable(defaultPlayRootBg);
        defaultTitleRoot=(LinearLayout)findViewById(R.id.default_title_root);
        defaultCoverImage=(ImageView)findViewById(R.id.default_cover_iv);
        defaultCoverText=(TextView)findViewById(R.id.default_cover_tv);
        defaultCourseNameText=(TextView)findViewById(R.id.default_cover_course_name);
        dismissTopLayout=(LinearLayout)findViewById(R.id.layout_dissmiss_top);
        dismissBack=(ImageView)findViewById(R.id.dismiss_back);
        GradientDrawable dismissBackBg=CommonUtils.createCornerDrawable("#30000000",50);
        dismissBack.setBackgroundDrawable(dismissBackBg);
        dismissBack.setOnClickListener(this);

        completeCoverLayout =(FrameLayout)findViewById(R.id.ali_complete_cover);
        completeStatusTwoLayout =(RelativeLayout)findViewById(R.id.ali_complete_status_two);
        completeNextText =(TextView)findViewById(R.id.ali_complete_status_two_next);
        GradientDrawable completeNextTextBg=CommonUtils.createCornerDrawable("#FF6600",30);
        completeNextText.setBackgroundDrawable(completeNextTextBg);
        completeTopText=(TextView)findViewById(R.id.ali_complete_status_two_top);
        completeNextText.setOnClickListener(this);

        errorCoverLayout=(RelativeLayout)findViewById(R.id.ali_error_cover);
        errorCoverLayout.setOnClickListener(this);
        errorCoverText=(TextView)findViewById(R.id.error_cover_tv);
        GradientDrawable errorCoverTextBg=CommonUtils.createCornerDrawable("#30000000",50);
        backButton.setBackgroundDrawable(errorCoverTextBg);

        timeModeIcon=(ImageView)findViewById(R.id.ali_time_mode);
        timeModeIcon.setOnClickListener(this);
        selectChangeText=(TextView)findViewById(R.id.ali_select_change);
        selectChangeText.setOnClickListener(this);
        laoYuTuijianText=(TextView)findViewById(R.id.ali_laoyu_tuijian);
        laoYuTuijianText.setOnClickListener(this);

        View layoutTopInner=findViewById(R.id.layout_top_inner);
        // One GradientDrawable instance is set as the background of both the volume and the
        // brightness panels.
        GradientDrawable normalBg=CommonUtils.createCornerDrawable("#CC000000",30);
        volumeRoot=(LinearLayout)findViewById(R.id.volume_root);
        volumeRoot.setBackgroundDrawable(normalBg);
        volumeIcon =(ImageView)findViewById(R.id.volume_icon);
        volumeProgressBar=(ProgressBar)findViewById(R.id.volume_progressbar);
        brightRoot=(LinearLayout)findViewById(R.id.bright_root);
        brightRoot.setBackgroundDrawable(normalBg);
        brightProgressBar=(ProgressBar)findViewById(R.id.bright_progressbar);
        positionRoot=(LinearLayout)findViewById(R.id.position_root);
        positionText=(TextView)findViewById(R.id.position_text);
        positionProgressBar=(ProgressBar)findViewById(R.id.position_progressbar);
        changeControlRoot=(LinearLayout)findViewById(R.id.change_control_root);
        changeControlRoot.setOnClickListener(this);

        pipIcon=(ImageView)findViewById(R.id.pip_iv);
        pipIcon.setOnClickListener(this);

        // In fullscreen the fullscreen button is hidden, the audio-mode artwork and the seek
        // feedback are enlarged to fixed dp sizes, the gesture guide may be shown, and notch
        // devices get side insets.
        if(isFullScreen())
        {
            setViewVisibility(fullscreenButton,GONE);

            RelativeLayout.LayoutParams audioModeCenterParams=(RelativeLayout.LayoutParams)audioModeCenter.getLayoutParams();
            audioModeCenterParams.width=CommonUtils.dpToPx(94f);
            audioModeCenterParams.height=CommonUtils.dpToPx(94f);
            audioModeCenter.setLayoutParams(audioModeCenterParams);

            RelativeLayout.LayoutParams audioBigLayoutParams=(RelativeLayout.LayoutParams)audioBigLayout.getLayoutParams();
            audioBigLayoutParams.width=CommonUtils.dpToPx(258f);
            audioBigLayoutParams.height=CommonUtils.dpToPx(258f);
            audioBigLayoutParams.leftMargin=CommonUtils.dpToPx(-41f);
            audioBigLayoutParams.topMargin=CommonUtils.dpToPx(48f);
            audioBigLayout.setLayoutParams(audioBigLayoutParams);

            RelativeLayout.LayoutParams audioModeSmallParams=(RelativeLayout.LayoutParams)audioModeSmall.getLayoutParams();
            audioModeSmallParams.width=CommonUtils.dpToPx(162f);
            audioModeSmallParams.height=CommonUtils.dpToPx(127f);
            audioModeSmall.setLayoutParams(audioModeSmallParams);

            positionText.setTextSize(TypedValue.COMPLEX_UNIT_SP,36);
            LinearLayout.LayoutParams positionProgressParams=(LinearLayout.LayoutParams)positionProgressBar.getLayoutParams();
            positionProgressParams.width=CommonUtils.dpToPx(240);
            positionProgressBar.setLayoutParams(positionProgressParams);

            // The gesture guide overlay stays until it is tapped. The change_control_root branch
            // in onClick hides it and stores the per-user flag, so it does not appear again for
            // that user.
            if(!isVideoControlGuideShown())
            {
                setViewVisibility(changeControlRoot,VISIBLE);
            }

            // On notched screens the bottom bar is inset on both sides by the status bar height,
            // so its controls stay clear of the cutout.
            if(NotchUtil.isNotch(getActivityContext()))
            {
                RelativeLayout.LayoutParams bottomContainerParams=(RelativeLayout.LayoutParams)bottomContainer.getLayoutParams();
                bottomContainerParams.leftMargin = CommonUtils.getStatusBarHeight(getActivityContext());
                bottomContainerParams.rightMargin = CommonUtils.getStatusBarHeight(getActivityContext());
                bottomContainer.setLayoutParams(bottomContainerParams);
            }
        }
        else
        {
            // Inline on devices without a notch, both top bars are padded down by the status bar
            // height, with 2 dp on each side.
            if(!NotchUtil.isNotch(getActivityContext()))
            {
                layoutTopInner.setPadding(CommonUtils.dpToPx(2f), CommonUtils.getStatusBarHeight(getActivityContext()), CommonUtils.dpToPx(2f), 0);
                dismissTopLayout.setPadding(CommonUtils.dpToPx(2f), CommonUtils.getStatusBarHeight(getActivityContext()), CommonUtils.dpToPx(2f), 0);
            }
        }
    }

    /**
     * The flag key is built from the stored uid, which defaults to -1 when none is saved. Example:
     * uid 42 reads "42_video_control_guide" from the "last_login" store, so each user sees the
     * guide once.
     */
    public boolean isVideoControlGuideShown()
    {
        long uid=SharedPrefsStore.getInstance().getLong("last_login","uid",-1L);
        return SharedPrefsStore.getInstance().getBoolean("last_login",uid+"_video_control_guide",false);
    }

    /**
     * Writes true under the same uid-based key that isVideoControlGuideShown reads.
     */
    private void saveVideoControlGuideShown()
    {
        long uid=SharedPrefsStore.getInstance().getLong("last_login","uid",-1L);
        SharedPrefsStore.getInstance().putBoolean("last_login",uid+"_video_control_guide",true);
    }

    /**
     * A non-empty cover is stored and loaded twice: plain into thumbImage, and through
     * BlurTransformation (argument 15) into the audio-mode backdrop. An empty cover leaves the
     * stored URL and both images as they were. The audio cover falls back to a bundled drawable
     * when it is empty.
     */
    public void loadCoverImages(String coverImage, String audioCover)
    {
        if(EmptyUtils.isNotEmpty(coverImage))
        {
            coverUrl=coverImage;
            ((com.bumptech.glide.RequestBuilder)com.bumptech.glide.Glide.with(context).load(coverImage).dontAnimate()).into(thumbImage);
            ((com.bumptech.glide.RequestBuilder)com.bumptech.glide.Glide.with(context).load(coverImage).transform(new BlurTransformation(MyApplication.getInstance(),15))).into(audioModeThumbImage);
        }
        if(EmptyUtils.isNotEmpty(audioCover))
        {
            audioCoverUrl =audioCover;
            ((com.bumptech.glide.RequestBuilder)com.bumptech.glide.Glide.with(context).load(audioCover).dontAnimate()).into(audioModeCenter);
        }
        else
        {
            audioModeCenter.setImageResource(R.drawable.audio_mode_center_default);
        }
    }

    /**
     * Empty text is ignored and does not clear an earlier value or hide the title row.
     */
    public void setLastResumeText(String text)
    {
        if(EmptyUtils.isNotEmpty(text))
        {
            lastResumeText =text;
            setViewVisibility(defaultTitleRoot,VISIBLE);
            defaultCourseNameText.setText(text);
        }
    }

    /**
     * The audio-mode flag is stamped on the bean only when the base setUp accepts it; the result
     * is passed through unchanged.
     */
    @Override
    public boolean setUp(GetVideoDetailData.VideoDetail.ListBean aliVideoBean, boolean isChange)
    {
        if(super.setUp(aliVideoBean,isChange))
        {
            applyAudioMode(aliVideoBean,isChange);
            return true;
        }
        return false;
    }

    /**
     * Records the current audio mode on the bean so the bean carries the mode it was set up with;
     * a null bean is skipped.
     */
    public void applyAudioMode(GetVideoDetailData.VideoDetail.ListBean aliVideoBean, boolean isChange)
    {
        if(EmptyUtils.isNotEmpty(aliVideoBean))
        {
            aliVideoBean.isAudioPlayMode=isAudioMode();
        }
    }

    /**
     * The base class handles its own views first. Then exactly one branch here matches by id, and
     * the click is tracked at the end whether or not any branch matched.
     */
    @Override
    @SensorsDataInstrumented
    public void onClick(View v)
    {
        super.onClick(v);
        // Both the cover button and the detail default view start playback without the flag that
        // startPlay's parameter names.
        if(v.getId()==R.id.default_cover_root||v.getId()==R.id.ali_detaildefault_id)
        {
            startPlay(false);
        }
        else if(v.getId()==R.id.ali_complete_status_two_next)
        {
            if(EmptyUtils.isNotEmpty(updateCompleteUiListener))updateCompleteUiListener.onBuyClick();
        }
        else if(v.getId()==R.id.ali_speed_change)
        {
            showSpeedDialog();
        }
        else if(v.getId()==R.id.ali_only_audio)
        {
            // Toggling with recover=true rebuilds playback at the current position; see
            // setAudioMode.
            setAudioMode(!isAudioMode(),true);
        }
        else if(v.getId()==R.id.only_audio_cover_back)
        {
            setAudioMode(false,true);
        }
        else if(v.getId()==R.id.ali_quality_change)
        {
            showQualityDialog();
        }
        else if(v.getId()==R.id.ali_share)
        {
            if(EmptyUtils.isNotEmpty(updateCompleteUiListener))updateCompleteUiListener.onShareClick();
        }
        else if(v.getId()==R.id.ali_time_mode)
        {
            showTimeModeDialog();
        }
        else if(v.getId()==R.id.ali_select_change)
        {
           showSelectWork();
        }
        else if(v.getId()==R.id.ali_laoyu_tuijian)
        {
            showLaoYuTuijian();
        }
        else if(v.getId()==R.id.change_control_root)
        {
            // Hides the gesture guide and saves the per-user flag so init does not show it again.
            setViewVisibility(changeControlRoot,GONE);
            saveVideoControlGuideShown();
        }
        else if(v.getId()==R.id.pip_iv)
        {
            if(EmptyUtils.isNotEmpty(pipListener))pipListener.onRequestPiP();
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * In audio mode the auto-hide timer never starts, so the audio controls remain on screen.
     */
    @Override
    public void startDismissTimer()
    {
        if(audioMode)return;
        super.startDismissTimer();
    }

    /**
     * Every open dialog is closed before the base refresh. In audio mode the whole refresh is
     * skipped unless it is a share refresh.
     */
    @Override
    public void refreshControls(boolean isShare)
    {
        if(audioMode&&!isShare)return;
        refreshDialogs();
        super.refreshControls(isShare);
    }

    /**
     * State 6 is the state onClickUiToggle maps to the complete UI, so this re-applies that
     * overlay, for example after the completion bean changes.
     */
    public void onCompleteStateCheck()
    {
        if(currentState==6)
        {
            changeUiToComplete();
        }
    }

    @Override
    protected void onSingleTap()
    {
        if(isAudioMode())return;
        super.onSingleTap();
    }

    /**
     * After the base handling, re-syncs the speed, quality and timer labels and the audio cover
     * with current values.
     */
    @Override
    protected void onStateRefresh()
    {
        super.onStateRefresh();
        refreshAll();
    }

    /**
     * Speed and quality come from static AliVideoFullController storage, so a new player starts
     * with whatever any earlier player last saved. The labels are refreshed to match.
     */
    @Override
    protected void onPlayerInit()
    {
        super.onPlayerInit();
        speed = AliVideoFullController.getSavedSpeed();
        quality = AliVideoFullController.getSavedQuality();
        refreshAll();
    }

    /**
     * The stored speed is applied again once the media is prepared; setSpeed also saves it.
     */
    @Override
    protected void onPrepared()
    {
        super.onPrepared();
        setSpeed(speed);
    }

    /**
     * Every speed change is saved before it is applied, which is what onPlayerInit later restores.
     */
    @Override
    public void setSpeed(float speed)
    {
        AliVideoFullController.saveSpeed(speed);
        super.setSpeed(speed);
    }

    public String getQuality()
    {
        return quality;
    }

    /**
     * The code is saved and stored at once, but the actual switch is posted 300 ms later and only
     * when a media player exists. The Runnable reads the field when it runs, so two calls within
     * 300 ms, for example LD and then SD, both switch to SD.
     */
    public void setQuality(String quality)
    {
        AliVideoFullController.saveQuality(quality);
        this.quality = quality;
        if(EmptyUtils.isNotEmpty(getAliVideoManager().getMediaPlayer()))
        {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getAliVideoManager().changeQuality(AliDemandVideoPlayer.this.quality);
                }
            },300);
        }
    }

    /**
     * Returns -1 when the manager is not an AliVideoFullController. updateTimeModeIcon shows the
     * default timer icon for -1.
     */
    public int getTimeMode()
    {
        AliVideoManager aliVideoManager=getAliVideoManager();
        if (aliVideoManager instanceof AliVideoFullController)
        {
            return ((AliVideoFullController) aliVideoManager).getTimerMode();
        }
        return -1;
    }

    public void setTimeMode(int timeMode)
    {
        AliVideoManager aliVideoManager=getAliVideoManager();
        if (aliVideoManager instanceof AliVideoFullController)
        {
            ((AliVideoFullController) aliVideoManager).setTimerMode(timeMode);
        }
    }

    /**
     * Returns 0 when no AliVideoFullController is active.
     */
    public long getTimeModeRemaining()
    {
        AliVideoManager aliVideoManager=getAliVideoManager();
        if (aliVideoManager instanceof AliVideoFullController)
        {
            return ((AliVideoFullController) aliVideoManager).getRemainingTime();
        }
        return 0;
    }

    /**
     * Repeated calls with the same value do nothing. Entering hides all widgets; leaving only
     * clears the flag and restores no UI by itself.
     */
    public void setInPictureInPictureMode(boolean enable)
    {
        if(inPictureInPicture==enable)return;
        inPictureInPicture=enable;
        if(enable)
        {
            hideAllWidget();
        }

    }

    /**
     * hasNextPaid is derived before the picture-in-picture check, so it stays current even when
     * base handling is skipped. It is false on the last index, true if bought, otherwise equal to
     * nextIsFree. Example: not last, not bought, nextIsFree=false gives false.
     */
    @Override
    protected void onStateChange(int status)
    {
        if(EmptyUtils.isNotEmpty(updateCompleteUiListener))
        {
            UpdateCompleteBean bean= updateCompleteUiListener.getCompleteBean();
            if(EmptyUtils.isNotEmpty(bean))
            {
                if(bean.isLastIndex)
                {
                    hasNextPaid=false;
                }
                else if(bean.isHasBought)
                {
                    hasNextPaid =true;
                }
                else
                {
                    hasNextPaid = bean.nextIsFree;
                }
            }
        }
        if(inPictureInPicture)return;
        super.onStateChange(status);
    }

    /**
     * Getter for the public audioMode field that the overrides above check.
     */
    public boolean isAudioMode()
    {
        return audioMode;
    }

    /**
     * Returns early when the mode is unchanged. With recover=false only the flag flips, and the
     * next setUp picks it up.
     */
    public void setAudioMode(boolean audioMode,boolean recover)
    {
        if(this.audioMode==audioMode)return;
        this.audioMode=audioMode;
        if(recover)
        {
            // Position and state are captured before releaseVideo so the rebuilt player can resume
            // from them.
            final long position=getCurrentPositionWhenPlaying();
            final int state=getCurrentState();
            releaseVideo();
            hideAllWidget();
            // After 300 ms the player is set up again with the same bean. It auto-starts unless
            // the prior state was 5, the state onClickUiToggle maps to pause, and it seeks to the
            // saved position before startPlay(true).
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AliDemandVideoPlayer.this.setStartAfterPrepared(5!=state);
                    AliDemandVideoPlayer.this.setSeekOnStart(position);
                    AliDemandVideoPlayer.this.setUp(AliDemandVideoPlayer.this.currentVideoBean,AliDemandVideoPlayer.this.videoChanged);
                    AliDemandVideoPlayer.this.startPlay(true);
                }
            }, 300);
        }
    }

    /**
     * Turning the audio file off also drops audio mode, but without rebuilding playback.
     */
    public void setHaveAudioFile(boolean haveAudioFile)
    {
        this.haveAudioFile=haveAudioFile;
        if(!haveAudioFile)audioMode=false;
    }

    /**
     * Stores the flag for startWindowFullscreen and applies GONE, not INVISIBLE, when hidden.
     */
    public void setShowShareIcon(boolean showShareIcon)
    {
        this.showShareIcon=showShareIcon;
        setViewVisibility(shareIcon,showShareIcon?VISIBLE:GONE);
    }

    /**
     * A cached position of -1 means nothing is cached, and the base start position is used.
     * Otherwise the value is clamped: at or past the duration it becomes duration minus 3000 ms
     * (120000 of 120000 gives 117000), and a negative value becomes 0. The media player is then
     * seeked directly.
     */
    @Override
    protected long getStartPosition()
    {
        if(VideoCacheManager.getInstance().videoNoSerBean.getCachePos(currentVideoBean).intValue()!=-1)
        {
            seekPosition=VideoCacheManager.getInstance().videoNoSerBean.getCachePos(currentVideoBean).intValue();

            int duration=getDuration();
            if(seekPosition>=duration)
            {
                duration-=3000;
                seekPosition=duration;
            }
            else if(seekPosition<0)
            {
                seekPosition=0;
            }
            getAliVideoManager().getMediaPlayer().seekTo((int)seekPosition);
            // The clamped value is returned while seekPosition is reset to -1, so a stale seek is
            // not applied again.
            long position=seekPosition;
            seekPosition=-1;
            return position;
        }
        return super.getStartPosition();
    }

    /**
     * Besides the base save, the current position is recorded in VideoCacheManager, which
     * getStartPosition reads on the next start.
     */
    @Override
    protected void savePlayPosition(GetVideoDetailData.VideoDetail.ListBean aliVideoBean)
    {
        super.savePlayPosition(aliVideoBean);
        VideoCacheManager.getInstance().videoNoSerBean.addCachePos(aliVideoBean,(int) getCurrentPositionWhenPlaying());
    }

    /**
     * The cached position is cleared first so a replay starts from the beginning. In timer mode 1
     * a toast is shown if the activity is still alive.
     */
    @Override
    public void onCompletion()
    {
        super.onCompletion();
        clearCachePosition();
        if(1==getTimeMode() && CommonUtils.isActivityAlive(getActivityContext()))
        {
            T.showShort(getActivityContext(),"倒计时结束，内容已停止播放");
        }
        // With a next item available, timer mode 1 stops auto-start and cancels the timer before
        // onPlayNext. Otherwise the timer is cancelled and onComplete is reported.
        if(hasNextPaid)
        {
            if(1==getTimeMode())
            {
                setStartAfterPrepared(false);
                resetTimeMode();
            }
            if(EmptyUtils.isNotEmpty(updateCompleteUiListener))updateCompleteUiListener.onPlayNext();
        }
        else
        {
            resetTimeMode();
            if(EmptyUtils.isNotEmpty(updateCompleteUiListener))updateCompleteUiListener.onComplete();
        }
    }

    /**
     * Cancels through the static AliVideoFullController.cancelTimer, but only when the current
     * manager is that controller.
     */
    private void resetTimeMode()
    {
        if (getAliVideoManager() instanceof AliVideoFullController)
        {
            AliVideoFullController.cancelTimer();
        }
    }


    /**
     * Removes the VideoCacheManager entry for the current bean, so getStartPosition falls back to
     * the base position.
     */
    protected void clearCachePosition()
    {
        VideoCacheManager.getInstance().videoNoSerBean.removeCachePos(currentVideoBean);
    }

    /**
     * INVISIBLE rather than GONE keeps the cover's layout slot when audio mode is off.
     */
    public void updateAudioCoverVisibility()
    {
        if(isAudioMode())
        {
            setViewVisibility(onlyAudioCoverLayout,VISIBLE);
        }
        else
        {
            setViewVisibility(onlyAudioCoverLayout,INVISIBLE);
        }
    }

    /**
     * Recomputes every mode-dependent control. It runs at the end of each changeUiTo* method, from
     * hideAllPanels, and when the recommendation listener is set.
     */
    public void updateControlsVisibility()
    {
        // Outside states 0, 6 and 7 the playback controls are shown. In those three states they
        // are hidden and the cover button text is chosen instead.
        if(currentState!=0&&currentState!=6&&currentState!=7)
        {
            setViewVisibility(speedChangeText,VISIBLE);
            setViewVisibility(timeModeIcon,VISIBLE);
            if(haveAudioFile)
            {
                setViewVisibility(onlyAudioIcon,VISIBLE);
            }
            else
            {
                setViewVisibility(onlyAudioIcon,GONE);
            }
            if(isAudioMode())
            {
                setViewVisibility(qualityChangeText,INVISIBLE);
                setViewVisibility(backButton,GONE);
                if(EmptyUtils.isNotEmpty(onlyAudioIcon))onlyAudioIcon.setImageResource(R.drawable.ali_only_video);
            }
            else
            {
                // The quality switch is hidden when the operator reports it is playing from cache.
                AliVideoOperator operator=getAliVideoManager().getOperator();
                if(EmptyUtils.isNotEmpty(operator)&&operator.isUsingCache()) {
                    setViewVisibility(qualityChangeText,INVISIBLE);
                }
                else
                {
                    setViewVisibility(qualityChangeText,VISIBLE);
                }
                if(EmptyUtils.isNotEmpty(onlyAudioIcon))onlyAudioIcon.setImageResource(R.drawable.ali_only_audio);
            }
        }
        else
        {
            setViewVisibility(speedChangeText,INVISIBLE);
            setViewVisibility(qualityChangeText,INVISIBLE);
            setViewVisibility(onlyAudioIcon,INVISIBLE);
            setViewVisibility(timeModeIcon,INVISIBLE);
            // Label priority: a resume text wins, then audio mode, then video; a non-empty
            // lastResumeText always gives the resume label.
            if(EmptyUtils.isNotEmpty(lastResumeText))
            {
                defaultCoverText.setText("继续播放");
            }
            else if(isAudioMode())
            {
                defaultCoverText.setText("播放音频");
            }
            else
            {
                defaultCoverText.setText("播放视频");
            }
        }
        // Lock handling only touches bars that are currently VISIBLE. Locking hides them, and the
        // bottom progress bar stands in for the bottom container. Bars that are already hidden are
        // left as they are.
        if(isFullScreen()&&lockEnabled)
        {
            if(EmptyUtils.isNotEmpty(topContainer)&&topContainer.getVisibility()==VISIBLE)
            {
                if(screenLocked)
                {
                    setViewVisibility(topContainer,INVISIBLE);
                }
                else
                {
                    setViewVisibility(topContainer,VISIBLE);
                }
            }
            if(EmptyUtils.isNotEmpty(dismissTopLayout)&&dismissTopLayout.getVisibility()==VISIBLE)
            {
                if(screenLocked)
                {
                    setViewVisibility(dismissTopLayout,INVISIBLE);
                }
                else
                {
                    setViewVisibility(dismissTopLayout,VISIBLE);
                }
            }
            if(EmptyUtils.isNotEmpty(bottomContainer)&&bottomContainer.getVisibility()==VISIBLE)
            {
                if(screenLocked)
                {
                    setViewVisibility(bottomContainer,INVISIBLE);
                    setViewVisibility(bottomProgressBar,VISIBLE);
                }
                else
                {
                    setViewVisibility(bottomContainer,VISIBLE);
                    setViewVisibility(bottomProgressBar,INVISIBLE);
                }
            }
        }
        // Episode and recommendation buttons appear only in fullscreen and only with a listener
        // set; fullscreen never shows the picture-in-picture button.
        if(isFullScreen())
        {
            if(EmptyUtils.isNotEmpty(selectWorkListener))
            {
                setViewVisibility(selectChangeText,VISIBLE);
            }
            else
            {
                setViewVisibility(selectChangeText,GONE);
            }
            if(EmptyUtils.isNotEmpty(laoYuTuijianListener))
            {
                setViewVisibility(laoYuTuijianText,VISIBLE);
            }
            else
            {
                setViewVisibility(laoYuTuijianText,GONE);
            }

            setViewVisibility(pipIcon,GONE);
        }
        else
        {
            // Inline, picture-in-picture needs a listener, platform support and video mode all at
            // once.
            if(EmptyUtils.isNotEmpty(pipListener)&&CommonUtils.isPictureInPictureSupported()&&!isAudioMode())
            {
                setViewVisibility(pipIcon,VISIBLE);
            }
            else
            {
                setViewVisibility(pipIcon,GONE);
            }

            setViewVisibility(selectChangeText,GONE);
            setViewVisibility(laoYuTuijianText,GONE);
        }
    }

    /**
     * Float concatenation, so speed 1.5 shows "1.5X" and 1.0 shows "1.0X".
     */
    public void updateSpeedText()
    {
        speedChangeText.setText(getSpeed() + "X");
    }

    /**
     * Maps FD, LD and SD case-insensitively to labels; any other code keeps the FD label.
     */
    public void updateQualityText()
    {
        String qualityText="标清";
        if("FD".equalsIgnoreCase(quality))
        {
            qualityText="标清";
        }else if("LD".equalsIgnoreCase(quality))
        {
            qualityText="高清";
        }else if("SD".equalsIgnoreCase(quality))
        {
            qualityText="超清";
        }
        qualityChangeText.setText(qualityText);
    }

    /**
     * Timer modes -1 and 1 to 4 each have an icon; any other value leaves the current icon in
     * place.
     */
    public void updateTimeModeIcon()
    {
        int timeMode=getTimeMode();
        if(-1==timeMode)
        {
            timeModeIcon.setImageResource(R.drawable.ali_time_mode);
        }
        else if(1==timeMode)
        {
            timeModeIcon.setImageResource(R.drawable.one_complete_icon);
        }
        else if(2==timeMode)
        {
            timeModeIcon.setImageResource(R.drawable.fifteen_icon);
        }
        else if(3==timeMode)
        {
            timeModeIcon.setImageResource(R.drawable.thirty_icon);
        }
        else if(4==timeMode)
        {
            timeModeIcon.setImageResource(R.drawable.sixty_icon);
        }
    }

    /**
     * Closes the speed dialog variant that matches the current screen mode through its static
     * dismissDialog.
     */
    private void resetSpeedDialogs()
    {
        if(isFullScreen())
        {
            PlaybackSpeedSideDialog.dismissDialog();
        }
        else
        {
            PlaybackSpeedBottomDialog.dismissDialog();
        }
    }

    /**
     * The side dialog is used in fullscreen and the bottom one inline. Both get this player and
     * the current speed, and the context must be an Activity for the cast to succeed.
     */
    private void showSpeedDialog()
    {
        if(isFullScreen())
        {
            new PlaybackSpeedSideDialog((Activity)getActivityContext(),AliDemandVideoPlayer.this,getSpeed()).show();
        }
        else
        {
            new PlaybackSpeedBottomDialog((Activity)getActivityContext(),AliDemandVideoPlayer.this,getSpeed()).show();
        }
        hideAllWidget();
    }

    /**
     * Applies and saves the speed, closes the dialog, hides the controls and updates the label, in
     * that order.
     */
    public void setSpeedAndRefresh(float speed)
    {
        setSpeed(speed);
        resetSpeedDialogs();
        hideAllWidget();
        updateSpeedText();
    }

    private void resetQualityDialogs()
    {
        if(isFullScreen())
        {
            DefinitionSideDialog.dismissDialog();
        }
        else
        {
            DefinitionBottomDialog.dismissDialog();
        }
    }

    /**
     * Same pattern as showSpeedDialog, with the current quality code as the selection.
     */
    private void showQualityDialog()
    {
        if(isFullScreen())
        {
            new DefinitionSideDialog((Activity)getActivityContext(),AliDemandVideoPlayer.this,getQuality()).show();
        }
        else
        {
            new DefinitionBottomDialog((Activity)getActivityContext(),AliDemandVideoPlayer.this,getQuality()).show();
        }
        hideAllWidget();
    }

    /**
     * Saves and schedules the quality switch, closes the dialog, hides the controls and updates
     * the label.
     */
    public void setQualityAndRefresh(String quality)
    {
        setQuality(quality);
        resetQualityDialogs();
        hideAllWidget();
        updateQualityText();
    }

    private void resetTimeModeDialogs()
    {
        if(isFullScreen())
        {
            TimerFullDialog.dismissDialog();
        }
        else
        {
            TimerBottomDialog.dismissDialog();
        }
    }

    /**
     * The dialog instance is kept in a field so onTimerTick can update its countdown. It gets the
     * current mode and remaining time from the manager.
     */
    private void showTimeModeDialog()
    {
        if(isFullScreen())
        {
            timeModeDialogNew=new TimerFullDialog((Activity)getActivityContext(),AliDemandVideoPlayer.this,getTimeMode(),getTimeModeRemaining());
            timeModeDialogNew.show();
        }
        else
        {
            timeModeDialog=new TimerBottomDialog((Activity)getActivityContext(),AliDemandVideoPlayer.this,getTimeMode(),getTimeModeRemaining());
            timeModeDialog.show();
        }
        hideAllWidget();
    }

    /**
     * True when any of the six static dialogs, the playlist or the recommendation dialog is
     * showing. hideAllPanels uses it to keep the minimal top bar hidden.
     */
    @Override
    public boolean isAnyDialogShowing()
    {
        return TimerBottomDialog.isDialogShowing()||TimerFullDialog.isDialogShowing()||DefinitionBottomDialog.isDialogShowing()||DefinitionSideDialog.isDialogShowing()||PlaybackSpeedBottomDialog.isDialogShowing()||PlaybackSpeedSideDialog.isDialogShowing()||(EmptyUtils.isNotEmpty(selectWorkListener)&&selectWorkListener.isPlaylistShowing())||(EmptyUtils.isNotEmpty(laoYuTuijianListener)&&laoYuTuijianListener.isRecommendDialogShowing());
    }

    /**
     * Forwards each tick only to the dialog variant for the current screen mode; a null reference
     * is skipped.
     */
    @Override
    public void onTimerTick(long mills)
    {
        super.onTimerTick(mills);
        if(isFullScreen())
        {
            if(EmptyUtils.isNotEmpty(timeModeDialogNew))timeModeDialogNew.updateTime(mills);
        }
        else
        {
            if(EmptyUtils.isNotEmpty(timeModeDialog))timeModeDialog.updateTime(mills);
        }
    }

    /**
     * When the timer ends, its dialogs are closed and the icon returns to the state given by
     * getTimeMode.
     */
    @Override
    public void onTimerFinished()
    {
        super.onTimerFinished();
        resetTimeModeDialogs();
        updateTimeModeIcon();
    }

    /**
     * Sets the mode on the manager, closes the timer dialog, hides the controls and refreshes the
     * icon.
     */
    public void setTimeModeAndRefresh(int timeMode)
    {
        setTimeMode(timeMode);
        resetTimeModeDialogs();
        hideAllWidget();
        updateTimeModeIcon();
    }

    private void releaseSelectWork()
    {
        if(EmptyUtils.isNotEmpty(selectWorkListener))selectWorkListener.dismissPlaylist();
    }

    /**
     * The playlist opens only in fullscreen; inline taps do nothing, matching the button being
     * GONE there.
     */
    private void showSelectWork()
    {
        if(isFullScreen())
        {
            if(EmptyUtils.isNotEmpty(selectWorkListener))selectWorkListener.showPlaylist();
            hideAllWidget();
        }
    }

    /**
     * Called once an episode is chosen: closes the playlist and hides the controls.
     */
    public void onSelectWorkDone()
    {
        releaseSelectWork();
        hideAllWidget();
    }

    private void releaseLaoYu()
    {
        if(EmptyUtils.isNotEmpty(laoYuTuijianListener))laoYuTuijianListener.dismissRecommendDialog();
    }

    /**
     * Fullscreen-only, like showSelectWork.
     */
    private void showLaoYuTuijian()
    {
        if(isFullScreen())
        {
            if(EmptyUtils.isNotEmpty(laoYuTuijianListener))laoYuTuijianListener.showRecommendDialog();
            hideAllWidget();
        }
    }

    public void onLaoYuDone()
    {
        releaseLaoYu();
        hideAllWidget();
    }

    /**
     * Closes every dialog type, whichever screen mode variant is open; used on state changes and
     * refreshControls.
     */
    public void refreshDialogs()
    {
        resetSpeedDialogs();
        resetQualityDialogs();
        resetTimeModeDialogs();
        releaseSelectWork();
        releaseLaoYu();
    }

    /**
     * Syncs all labels and the audio cover with current state, without touching dialogs.
     */
    public void refreshAll()
    {
        updateSpeedText();
        updateAudioCoverVisibility();
        updateQualityText();
        updateTimeModeIcon();
    }


    /**
     * Any playing-info message moves a player in any other state to state 2, the state
     * onClickUiToggle maps to the playing UI.
     */
    @Override
    public void onPlayingInfo(String message)
    {
        super.onPlayingInfo(message);

        //未开始播放
        if (currentState != 2)
        {
            setStateAndUi(2);
        }
    }

    /**
     * With needLogin set and no logged-in session, a login screen is started from the view's
     * context and playback does not start.
     */
    @Override
    public void startPlay(boolean withoutLodingPoli)
    {
        if(needLogin)
        {
            if(UserSessionManager.getInstance().isLoggedIn())
            {
                super.startPlay(withoutLodingPoli);
            }
            else
            {
                Intent intent=new Intent(context, LoginFirstActivity.class);
                context.startActivity(intent);
            }
        }
        else
        {
            super.startPlay(withoutLodingPoli);
        }
    }

    /**
     * Shows the seek feedback as "position／duration" with a full-width slash and sets the bar to
     * progressValue.
     */
    @Override
    public void showProgressDialog(float deltaX,String positionString,int delataPostion,String durationString,int duration,int progressValue) {
        setViewVisibility(positionRoot,VISIBLE);
        positionText.setText(positionString+"／"+durationString);
        positionProgressBar.setProgress(progressValue);
    }

    @Override
    public void dismissProgressDialog()
    {
        setViewVisibility(positionRoot,GONE);
    }

    /**
     * A volume value of 0 or below switches to the muted icon; anything above uses the normal one.
     */
    @Override
    protected void showVolumeDialog(float deltaY,int volumeIncrement)
    {
        setViewVisibility(volumeRoot,VISIBLE);
        volumeProgressBar.setProgress(volumeIncrement);
        if(volumeIncrement<=0)
        {
            volumeIcon.setImageResource(R.drawable.ali_volume_none);
        }
        else
        {
            volumeIcon.setImageResource(R.drawable.ali_volume_normal);
        }
    }

    @Override
    protected void dismissVolumeDialog()
    {
        setViewVisibility(volumeRoot,GONE);
    }

    /**
     * Brightness is scaled by 100 and truncated, so 0.425 becomes progress 42.
     */
    @Override
    protected void showBrightnessDialog(float newSetBrightness)
    {
        setViewVisibility(brightRoot,VISIBLE);
        brightProgressBar.setProgress((int)(newSetBrightness*100));
    }

    @Override
    protected void dismissBrightnessDialog() {
        setViewVisibility(brightRoot,GONE);
    }

    /**
     * Switching to vertical sets VideoCacheManager inactive; switching back does not set it active
     * here.
     */
    @Override
    protected void onScreenChanged(boolean vertical)
    {
        super.onScreenChanged(vertical);

        if(vertical)
        {
            VideoCacheManager.getInstance().setActive(false);
        }
    }

    /**
     * Both players are cast to AliDemandVideoPlayer, so any other player type throws. Progress,
     * times, listeners, mode flags and artwork rotation are copied before the base clone runs.
     */
    @Override
    protected void cloneParams(AliBaseVideoPlayer player, AliBaseVideoPlayer playerTo) {
        AliDemandVideoPlayer srcAvd=(AliDemandVideoPlayer)player;
        AliDemandVideoPlayer dstAvd=(AliDemandVideoPlayer)playerTo;
        if(null != dstAvd.progressBar && null != srcAvd.progressBar) {
            dstAvd.progressBar.setProgress(srcAvd.progressBar.getProgress());
            dstAvd.progressBar.setSecondaryProgress(srcAvd.progressBar.getSecondaryProgress());
        }
        if(null != dstAvd.bottomProgressBar && null != srcAvd.bottomProgressBar) {
            dstAvd.bottomProgressBar.setProgress(srcAvd.bottomProgressBar.getProgress());
            dstAvd.bottomProgressBar.setSecondaryProgress(srcAvd.bottomProgressBar.getSecondaryProgress());
        }
        if(null != dstAvd.currentTimeText && null != srcAvd.currentTimeText) {
            dstAvd.currentTimeText.setText(srcAvd.currentTimeText.getText());
        }
        if(null != dstAvd.totalTimeText && null != srcAvd.totalTimeText) {
            dstAvd.totalTimeText.setText(srcAvd.totalTimeText.getText());
        }
        dstAvd.updateCompleteUiListener=srcAvd.updateCompleteUiListener;
        dstAvd.selectWorkListener=srcAvd.selectWorkListener;
        dstAvd.laoYuTuijianListener=srcAvd.laoYuTuijianListener;
        dstAvd.audioMode=srcAvd.audioMode;
        dstAvd.quality=srcAvd.quality;
        dstAvd.haveAudioFile=srcAvd.haveAudioFile;
        dstAvd.needLogin=srcAvd.needLogin;
        dstAvd.inPictureInPicture=srcAvd.inPictureInPicture;
        dstAvd.pipListener=srcAvd.pipListener;
        dstAvd.setAudioBigRotation(srcAvd.getAudioBigRotation());
        super.cloneParams(player,playerTo);

    }

    /**
     * The new fullscreen instance gets the same covers, labels and share setting; a null result is
     * returned untouched.
     */
    @Override
    public AliBaseVideoPlayer startWindowFullscreen(Context context, boolean isDeep, boolean transition, boolean recover)
    {
        AliBaseVideoPlayer aliBaseVideoPlayer=super.startWindowFullscreen(context,isDeep,transition,recover);
        if(aliBaseVideoPlayer!=null)
        {
            AliDemandVideoPlayer aliDemandVideoPlayer=(AliDemandVideoPlayer)aliBaseVideoPlayer;
            aliDemandVideoPlayer.loadCoverImages(coverUrl, audioCoverUrl);
            aliDemandVideoPlayer.refreshAll();
            aliDemandVideoPlayer.setShowShareIcon(showShareIcon);
        }
        return aliBaseVideoPlayer;
    }

    /**
     * After returning to the inline view, labels and audio cover are re-synced with current
     * values.
     */
    @Override
    protected void restoreNormalView(View textureView, ViewGroup textureViewContainer, AliVideoPlayer player) {
        super.restoreNormalView(textureView,textureViewContainer,player);
        refreshAll();
    }

    /**
     * Each handled state toggles: if the bottom container or bottom progress bar is visible, the
     * panels are cleared; otherwise the state's full UI is shown. Audio mode, unlisted states and
     * a null bottom container leave the UI unchanged.
     */
    @Override
    protected void onClickUiToggle()
    {
        if(isAudioMode())
        {
            return;
        }
        if (this.currentState == 1)
        {
            if (bottomContainer != null)
            {
                if (this.bottomContainer.getVisibility() == VISIBLE)
                {
                    clearPreparingUi();
                }
                else if (this.bottomProgressBar.getVisibility()==VISIBLE)
                {
                    clearPreparingUi();
                }
                else
                {
                    changeUiToPreparing();
                }
            }
        }
        else if (this.currentState == 2)
        {
            if (bottomContainer != null)
            {
                if (this.bottomContainer.getVisibility() == VISIBLE)
                {

                    clearPlayingUi();
                }
                else if (this.bottomProgressBar.getVisibility()==VISIBLE)
                {
                    clearPlayingUi();
                }
                else
                {
                    changeUiToPlaying();
                }
            }
        }
        else if (this.currentState == 5)
        {
            if (bottomContainer != null)
            {
                if (this.bottomContainer.getVisibility() == VISIBLE)
                {

                    clearPauseUi();
                }
                else if (this.bottomProgressBar.getVisibility()==VISIBLE)
                {
                    clearPauseUi();
                }
                else
                {
                    changeUiToPause();
                }
            }
        }
        else if (this.currentState == 6)
        {
            if (bottomContainer != null)
            {
                if (this.bottomContainer.getVisibility() == VISIBLE)
                {

                    clearCompleteUi();
                }
                else if (this.bottomProgressBar.getVisibility()==VISIBLE)
                {
                    clearCompleteUi();
                }
                else
                {
                    changeUiToComplete();
                }
            }
        }
        else if (this.currentState == 3)
        {
            if (bottomContainer != null)
            {
                if (this.bottomContainer.getVisibility() == VISIBLE)
                {

                    clearBufferingUi();
                }
                else if (this.bottomProgressBar.getVisibility()==VISIBLE)
                {
                    clearBufferingUi();
                }
                else
                {
                    changeUiToBuffering();
                }
            }
        }
    }

    /**
     * Audio mode keeps all controls up; the clear*Ui methods call hideAllPanels directly and so
     * are not blocked.
     */
    @Override
    protected void hideAllWidget() {
        if(isAudioMode())return;
        hideAllPanels();
    }

    /**
     * The idle cover and top bar are shown and every other overlay is hidden. Dialogs are closed
     * before the control visibility is recomputed.
     */
    @Override
    protected void changeUiToNormal()
    {
        setViewVisibility(topContainer,VISIBLE);
        setViewVisibility(bottomContainer,INVISIBLE);
        setViewVisibility(bottomProgressBar,INVISIBLE);
        setViewVisibility(loadingView,INVISIBLE);
        setViewVisibility(thumbContainer,VISIBLE);
        setViewVisibility(defaultCoverLayout,VISIBLE);
        setViewVisibility(dismissTopLayout,INVISIBLE);
        setViewVisibility(completeCoverLayout,INVISIBLE);
        setViewVisibility(errorCoverLayout,INVISIBLE);

        // The back button shows only when both showBack and lockEnabled are true; every
        // changeUiTo* method except error repeats this rule.
        if(showBack && lockEnabled)
        {
            setViewVisibility(backButton,VISIBLE);
        }
        else
        {
            setViewVisibility(backButton,GONE);
        }
        updateStartImage();
        refreshDialogs();
        updateControlsVisibility();
    }

    /**
     * The loading indicator is on and the thumbnail and cover are off; dialogs stay open.
     */
    @Override
    protected void changeUiToPreparing()
    {
        setViewVisibility(topContainer,VISIBLE);
        setViewVisibility(bottomContainer,VISIBLE);
        setViewVisibility(loadingView,VISIBLE);
        setViewVisibility(thumbContainer,INVISIBLE);
        setViewVisibility(defaultCoverLayout,INVISIBLE);
        setViewVisibility(dismissTopLayout,INVISIBLE);
        setViewVisibility(completeCoverLayout,INVISIBLE);
        setViewVisibility(errorCoverLayout, INVISIBLE);
        if(showBack && lockEnabled)
        {
            setViewVisibility(backButton,VISIBLE);
        }
        else
        {
            setViewVisibility(backButton,GONE);
        }

        updateControlsVisibility();
    }

    /**
     * All overlays are hidden except the top and bottom bars; updateStartImage also starts the
     * audio artwork spinning.
     */
    @Override
    protected void changeUiToPlaying()
    {
        setViewVisibility(topContainer,VISIBLE);
        setViewVisibility(bottomContainer,VISIBLE);
        setViewVisibility(loadingView,INVISIBLE);
        setViewVisibility(thumbContainer,INVISIBLE);
        setViewVisibility(defaultCoverLayout,INVISIBLE);
        setViewVisibility(dismissTopLayout,INVISIBLE);
        setViewVisibility(completeCoverLayout,INVISIBLE);
        setViewVisibility(errorCoverLayout, INVISIBLE);
        if(showBack && lockEnabled)
        {
            setViewVisibility(backButton,VISIBLE);
        }
        else
        {
            setViewVisibility(backButton,GONE);
        }
        updateStartImage();
        updateControlsVisibility();
    }

    /**
     * Like playing, plus updatePauseCover for the paused overlay.
     */
    @Override
    protected void changeUiToPause()
    {
        setViewVisibility(topContainer,VISIBLE);
        setViewVisibility(bottomContainer,VISIBLE);
        setViewVisibility(loadingView,INVISIBLE);
        setViewVisibility(thumbContainer,INVISIBLE);
        setViewVisibility(defaultCoverLayout,INVISIBLE);
        setViewVisibility(dismissTopLayout,INVISIBLE);
        setViewVisibility(completeCoverLayout,INVISIBLE);
        setViewVisibility(errorCoverLayout, INVISIBLE);
        if(showBack && lockEnabled)
        {
            setViewVisibility(backButton,VISIBLE);
        }
        else
        {
            setViewVisibility(backButton,GONE);
        }
        updateStartImage();
        updateControlsVisibility();
        updatePauseCover();
    }

    /**
     * Same as preparing, keeping the loading indicator visible over the video.
     */
    @Override
    protected void changeUiToBuffering()
    {
        setViewVisibility(topContainer,VISIBLE);
        setViewVisibility(bottomContainer,VISIBLE);
        setViewVisibility(loadingView,VISIBLE);
        setViewVisibility(thumbContainer,INVISIBLE);
        setViewVisibility(defaultCoverLayout,INVISIBLE);
        setViewVisibility(dismissTopLayout,INVISIBLE);
        setViewVisibility(completeCoverLayout,INVISIBLE);
        setViewVisibility(errorCoverLayout, INVISIBLE);
        if(showBack && lockEnabled)
        {
            setViewVisibility(backButton,VISIBLE);
        }
        else
        {
            setViewVisibility(backButton,GONE);
        }
        updateControlsVisibility();
    }

    /**
     * The thumbnail and completion overlay stay visible. The completion bean decides the purchase
     * prompt and hasNextPaid together, and dialogs are closed at the end.
     */
    @Override
    protected void changeUiToComplete()
    {
        setViewVisibility(topContainer,VISIBLE);
        setViewVisibility(bottomContainer,VISIBLE);
        setViewVisibility(loadingView,INVISIBLE);
        setViewVisibility(thumbContainer,VISIBLE);
        setViewVisibility(defaultCoverLayout,INVISIBLE);
        setViewVisibility(dismissTopLayout,INVISIBLE);
        setViewVisibility(errorCoverLayout, INVISIBLE);
        if(showBack && lockEnabled)
        {
            setViewVisibility(backButton,VISIBLE);
        }
        else
        {
            setViewVisibility(backButton,GONE);
        }
        updateStartImage();

        if(EmptyUtils.isNotEmpty(updateCompleteUiListener))
        {
            UpdateCompleteBean bean= updateCompleteUiListener.getCompleteBean();
            if(EmptyUtils.isNotEmpty(bean))
            {
                // Last item: nothing follows, so hasNextPaid is false. The purchase prompt shows
                // only when not bought, with the top text hidden and the bean's text on the button
                // when present.
                if(bean.isLastIndex)
                {
                    hasNextPaid=false;
                    if(bean.isHasBought)
                    {
                        setViewVisibility(completeStatusTwoLayout,INVISIBLE);
                    }
                    else
                    {
                        setViewVisibility(completeTopText,INVISIBLE);
                        if(EmptyUtils.isNotEmpty(bean.textContent))
                        {
                            completeNextText.setText(bean.textContent);
                        }
                        setViewVisibility(completeStatusTwoLayout,VISIBLE);
                    }
                }
                else
                {
                    // Not last: bought or a free next item means hasNextPaid is true and there is
                    // no prompt; otherwise the prompt with the bean's text is shown.
                    setViewVisibility(completeTopText,VISIBLE);
                    if(bean.isHasBought)
                    {
                        hasNextPaid=true;
                        setViewVisibility(completeStatusTwoLayout,INVISIBLE);
                    }
                    else if(bean.nextIsFree)
                    {
                        hasNextPaid=true;
                        setViewVisibility(completeStatusTwoLayout,INVISIBLE);
                    }
                    else
                    {
                        hasNextPaid=false;
                        if(EmptyUtils.isNotEmpty(bean.textContent))
                        {
                            completeNextText.setText(bean.textContent);
                        }
                        setViewVisibility(completeStatusTwoLayout,VISIBLE);
                    }
                }
            }
        }
        setViewVisibility(completeCoverLayout,VISIBLE);
        refreshDialogs();
        updateControlsVisibility();
    }

    /**
     * Only the error cover remains, with the back button GONE regardless of showBack.
     */
    @Override
    protected void changeUiToError()
    {
        setViewVisibility(topContainer, INVISIBLE);
        setViewVisibility(bottomContainer, INVISIBLE);
        setViewVisibility(loadingView, INVISIBLE);
        setViewVisibility(thumbContainer,INVISIBLE);
        setViewVisibility(defaultCoverLayout,INVISIBLE);
        setViewVisibility(dismissTopLayout,INVISIBLE);
        setViewVisibility(completeCoverLayout,INVISIBLE);
        setViewVisibility(errorCoverLayout, VISIBLE);
        setViewVisibility(backButton,GONE);
        updateStartImage();
        refreshDialogs();
        updateControlsVisibility();
    }

    /**
     * The clear*Ui methods hide the panels but restore the overlay their state still needs:
     * loading for preparing and buffering, the pause cover for pause, thumbnail and completion
     * cover for complete.
     */
    protected void clearPreparingUi() {
        hideAllPanels();
        setViewVisibility(loadingView,VISIBLE);
    }

    protected void clearPlayingUi() {
        hideAllPanels();
    }

    protected void clearPauseUi() {
        hideAllPanels();
        updatePauseCover();
    }

    protected void clearBufferingUi() {
        hideAllPanels();
        setViewVisibility(loadingView,VISIBLE);
        updateStartImage();
    }

    protected void clearCompleteUi() {
        hideAllPanels();
        setViewVisibility(thumbContainer,VISIBLE);
        setViewVisibility(completeCoverLayout,VISIBLE);
        updateStartImage();
    }

    /**
     * Hides the bars, loading and thumbnail. dismissTopLayout is shown only when no dialog is
     * open, showBack is false and not in picture-in-picture.
     */
    protected void hideAllPanels()
    {
        setViewVisibility(topContainer, INVISIBLE);
        setViewVisibility(bottomContainer, INVISIBLE);
        setViewVisibility(bottomProgressBar,INVISIBLE);
        setViewVisibility(loadingView,INVISIBLE);
        setViewVisibility(thumbContainer,INVISIBLE);
        if(isAnyDialogShowing())
        {
            setViewVisibility(dismissTopLayout,INVISIBLE);
        }
        else
        {
            setViewVisibility(dismissTopLayout,showBack||inPictureInPicture?INVISIBLE:VISIBLE);
        }
        setViewVisibility(backButton,View.GONE);
        updateControlsVisibility();
    }

    /**
     * State 2 shows the pause icon, state 7 leaves the icon unchanged, and every other state shows
     * play. The audio artwork rotation is then synced.
     */
    @Override
    protected void updateStartImage() {
        if(startButton instanceof ImageView)
        {
            ImageView icon=(ImageView)startButton;
            if (currentState == 2)
            {
                icon.setImageResource(R.drawable.ali_video_pause);
            }
            else if (currentState != 7)
            {
                icon.setImageResource(R.drawable.ali_video_play);
            }
        }

        updateAudioRotation();
    }

    /**
     * Outside audio mode any animator is cancelled and dropped. In audio mode the animator is
     * created only in state 2 if none exists, and in any other state a running one is cancelled.
     */
    public void updateAudioRotation()
    {
        if(!isAudioMode())
        {
            if(EmptyUtils.isNotEmpty(panAnimator))
            {
                panAnimator.cancel();
                panAnimator=null;
            }
            return;
        }
        if(currentState==2)
        {
            if(EmptyUtils.isEmpty(panAnimator))
            {
                panAnimator=getPanObjectAnimator();
                panAnimator.start();
            }
        }
        else
        {
            if(EmptyUtils.isNotEmpty(panAnimator)&&panAnimator.isRunning())
            {
                panAnimator.cancel();
                panAnimator=null;
            }
        }

    }

    /**
     * Returns 0 when the layout is missing. cloneParams uses it so the artwork keeps its angle
     * across screen modes.
     */
    public float getAudioBigRotation()
    {
        if(EmptyUtils.isNotEmpty(audioBigLayout))return audioBigLayout.getRotation();
        return 0;
    }

    public void setAudioBigRotation(float value)
    {
        if(EmptyUtils.isNotEmpty(audioBigLayout))audioBigLayout.setRotation(value);
    }

    /**
     * Spins from the current angle to one full turn past it (90 gives 90 to 450), so restarting
     * after a cancel causes no jump. Each turn takes 10 s at constant speed and repeats without
     * end.
     */
    public ObjectAnimator getPanObjectAnimator() {

        ObjectAnimator anim = ObjectAnimator
                .ofFloat(audioBigLayout, "Rotation", audioBigLayout.getRotation(), 360 + audioBigLayout.getRotation());

        anim.setDuration(10000);

        anim.setInterpolator(new LinearInterpolator());

        anim.setRepeatCount(ObjectAnimator.INFINITE);

        return anim;
    }

    public void setAliPiPListener(PiPListener aliPiPListener)
    {
        this.pipListener=aliPiPListener;
    }

    public void setAliUpdateCompleteUiListener(PlayerCompletionListener listener)
    {
        this.updateCompleteUiListener=listener;
    }

    public void setAliSelectWorkListener(SelectWorkListener listener)
    {
        this.selectWorkListener=listener;
    }

    /**
     * Unlike the other listener setters, this one recomputes control visibility at once so the
     * recommendation button appears or disappears.
     */
    public void setLaoYuTuijianListener(LaoYuRecommendListener laoYuTuijianListener)
    {
        this.laoYuTuijianListener=laoYuTuijianListener;
        updateControlsVisibility();
    }


    /**
     * Layout inflated for this player; init looks up its views by id.
     */
    @Override
    public int getLayoutId()
    {
        return R.layout.ali_video_layout_demand;
    }

    /**
     * Takes effect on the next startPlay call.
     */
    public void setNeedLogin(boolean needLogin) {
        this.needLogin = needLogin;
    }

    @Override
    protected void initExtra() {

    }
}
