/*
 * Shows one free-column row, keeps its play button in step with the shared audio player, and makes
 * the course title open the course. setDataBean binds a HomePageBean, adds a 16dp bottom margin on
 * a group's last row, and shows an arrow or a play button depending on whether the item has audio.
 * It then calls refreshPlayState, which styles the button and title, installs the play handler,
 * and installs the title handler on every call. While the view is attached, a MusicStateListener
 * registered with the host BaseActivity triggers refreshPlayState on player changes. Play clicks
 * use the audio list cached on the bean or fetch it through loadAudioAlbum.
 */
package com.welrovex.danke.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.BrowseActivity;
import com.welrovex.danke.activity.FreeClassActivity;
import com.welrovex.danke.activity.LoginFirstActivity;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.bean.HomePageBean;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.util.AnalyticsTracker;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.GetFreeClassAudioListData;
import com.welrovex.danke.net.data.GetFreeClassListData;
import com.welrovex.danke.net.data.GetRecAudioAlbumListData;
import com.welrovex.danke.other.MusicStateListener;
import com.welrovex.danke.widget.audio.AudioServiceClient;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.List;

/***
 * <p>  专栏条目
 *
 */
public class HomeFreeClassViewRC extends FrameLayout{

    public HomeFreeClassViewRC(@NonNull Context context) {
        super(context);
        initViews();
    }

    public HomeFreeClassViewRC(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public HomeFreeClassViewRC(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public HomeFreeClassViewRC(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private LinearLayout freeClassRoot;
    private TextView courseTitleView;
    private ImageView rightArrow;
    private ImageView playStatus;

    /**
     * A single instance from initViews, so the object removed on detach is the one registered on
     * attach.
     */
    private MusicStateListener musicStateListener;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(getContext() instanceof BaseActivity){
            ((BaseActivity)getContext()).setMusicStateListenerListener(musicStateListener);
        }
        // Changes made while detached are missed because the listener was removed; every attach
        // after the first refreshes, and the first relies on the refresh done by setDataBean.
        if(!firstAttach){
            refreshPlayState();
        }
        firstAttach = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(getContext() instanceof BaseActivity){
            ((BaseActivity)getContext()).removeMusicStateListenerListener(musicStateListener);
        }
    }

    /**
     * Its arg1 caches the album's MusicInfo list after the first fetch; the play handler, the
     * title handler and loadAudioAlbum all read it.
     */
    private HomePageBean homePageBean;// 后台返回的某一项专栏数据
    private GetFreeClassListData.FreeClassListData.FreeClassDataBean.FreeSpecialItemsBean freeSpecialItem;// 当前免费专栏数据
    /**
     * Cleared at the end of the first onAttachedToWindow so that only that attach skips the
     * refresh.
     */
    private boolean firstAttach = true;

    private void initViews() {
        // Child views are looked up once here and reused for every later binding.
        View view = inflate(getContext(), R.layout.home_page_item8_rc, this);
        freeClassRoot = (LinearLayout) view.findViewById(R.id.h8_free_class_root);
        courseTitleView = (TextView) view.findViewById(R.id.h8_course_title);
        rightArrow = (ImageView) view.findViewById(R.id.h8_right_arrow);
        playStatus = (ImageView) view.findViewById(R.id.h8_play_status);
        musicStateListener = new MusicStateListener(){
            @Override
            public void onMusicStateChanged() {
                refreshPlayState();
            }
        };
    }

    /**
     * 设置Bean
     * @param dataBean bean数据
     */
    public void setDataBean(HomePageBean dataBean) {
        // Beans whose itemType is not 8 are ignored, and the previous binding stays on screen.
        if (dataBean.itemType != 8) {
            return;
        }
        homePageBean = dataBean;
        // Unchecked cast; an itemType 8 bean must hold a FreeSpecialItemsBean in object.
        freeSpecialItem = (GetFreeClassListData.FreeClassListData.FreeClassDataBean.FreeSpecialItemsBean) dataBean.object;
        int listSize = dataBean.itemSize;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) freeClassRoot.getLayoutParams();
        // Only the row closing a group, meaning flagged last or alone in its group, gets a bottom
        // margin of 16dp; the 20dp side margins apply to every row.
        if(dataBean.isLastItem || listSize == 1){
            // 是一组末尾的Item
            params.setMargins(CommonUtils.dpToPx(20), 0, CommonUtils.dpToPx(20), CommonUtils.dpToPx(16));
        }else{
            params.setMargins(CommonUtils.dpToPx(20), 0, CommonUtils.dpToPx(20), 0);
        }
        // Setting the params back makes the margin change take effect in layout.
        freeClassRoot.setLayoutParams(params);
        courseTitleView.setText(freeSpecialItem.courseTitle);
        // Exactly one of arrow and play button is visible. This must precede refreshPlayState,
        // which reads playStatus visibility to tell whether the item has audio.
        if(EmptyUtils.isEmpty(freeSpecialItem.freeSpecialAudio)){
            rightArrow.setVisibility(View.VISIBLE);
            playStatus.setVisibility(View.INVISIBLE);
        }else{
            rightArrow.setVisibility(View.INVISIBLE);
            playStatus.setVisibility(View.VISIBLE);
        }
        refreshPlayState();
    }

    /**
     * 刷新专栏的播放状态（正在播放或者没有被播放）
     */
    private void refreshPlayState(){
        // An item without audio only gets its title reset to the default colour, and its hidden
        // play button is left as it was. It still falls through to receive the title handler.
        if(playStatus.getVisibility() != View.VISIBLE){
            courseTitleView.setTextColor(Color.parseColor("#333333"));
        }else if(CommonUtils.isCurrentAudioPlaying(freeSpecialItem.freeSpecialAudio.url,freeSpecialItem.freeSpecialAudio.courseId)){
            playStatus.setAlpha(1f);
            courseTitleView.setTextColor(Color.parseColor("#FFAF0A"));
            if(AudioServiceClient.isPlaying()){
                playStatus.setImageResource(R.drawable.audio_pause_icon);
            }else{
                playStatus.setImageResource(R.drawable.audio_start_icon);
            }
            // Replaced on every refresh; for the current item a click only toggles playback.
            playStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    AudioServiceClient.togglePlayback();
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        }else{
            // Not current: the icon is dimmed to 20% opacity and the title uses the default
            // colour.
            playStatus.setAlpha(0.2f);
            courseTitleView.setTextColor(Color.parseColor("#333333"));
            playStatus.setImageResource(R.drawable.audio_default_icon);
            playStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    AnalyticsTracker.trackClickFreeColumn(false, true);
                    // Plays the cached list from this item's position, or fetches the album first
                    // when nothing is cached.
                    if(EmptyUtils.isNotEmpty((ArrayList) homePageBean.arg1)){
                        AudioServiceClient.playList((List) homePageBean.arg1,getMusicInfoIndex());
                    }else{
                        loadAudioAlbum(freeSpecialItem.albumId);
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        }
        // This is reached for every binding, including items without audio, so the title always
        // gets a handler here. The handler reads the current fields when
        // clicked, so one installed for an earlier binding acts on the current item.
        courseTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Before any binding, a click only reaches the auto-track call below.
                if(freeSpecialItem != null && homePageBean != null){
                    // Logged-out users go to the login screen instead of a course page, and the
                    // click is still tracked afterwards.
                    if(UserSessionManager.getInstance().isLoggedIn()){
                        // Items without audio open the course browse page with the course and
                        // album ids and titles.
                        if(EmptyUtils.isEmpty(freeSpecialItem.freeSpecialAudio)){
                            BrowseActivity.startBrowseActivity(getContext(),freeSpecialItem.courseId,freeSpecialItem.albumId, freeSpecialItem.albumTitle,
                                    freeSpecialItem.courseTitle, "课程","免费专栏","FREE");
                        }else{
                            // For audio items, the audio browse page receives the cached list if
                            // there is one. Otherwise FreeClassActivity fetches the album's audio
                            // for this bean and item, which needs the context to be a
                            // BaseActivity.
                            if(EmptyUtils.isNotEmpty((ArrayList) homePageBean.arg1)){
                                // 音频列表已经存在
                                BrowseActivity.audioStartBrowseActivity(getContext(),freeSpecialItem.courseId,freeSpecialItem.albumId,freeSpecialItem.albumTitle,
                                        freeSpecialItem.courseTitle, BrowseActivity.genSensorsContentByAlbumType("FREE"),BrowseActivity.genSensorsTypeByAlbumType("FREE"),"FREE",(ArrayList<MusicInfo>)(homePageBean.arg1));
                            }else{
                                // 需要去加载音频列表
                                FreeClassActivity.getFreeClassAudioList((BaseActivity)getContext(),freeSpecialItem.albumId, homePageBean,freeSpecialItem);
                            }
                        }
                    }else{
                        LoginFirstActivity.startLoginFirstActivity(getContext());
                    }
                    // Tracked for each click on a bound row, logged in or not; the play button's
                    // call passes true as the second argument where this passes false.
                    AnalyticsTracker.trackClickFreeColumn(false, false);
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
    }

    /**
     * Linear search of the cached list for the first entry whose courseId equals the item's, with
     * 0 when none matches or nothing is cached. Example: cached courseIds 11, 42, 7 and item
     * courseId 7 give 2; courseId 5 gives 0, the album's first track.
     */
    private int getMusicInfoIndex(){
        if(EmptyUtils.isNotEmpty(freeSpecialItem) && EmptyUtils.isNotEmpty(homePageBean.arg1)){
            int currentIndex = 0;
            ArrayList<MusicInfo> list = (ArrayList<MusicInfo>) homePageBean.arg1;
            for(int i = 0;i < list.size();i++){
                MusicInfo musicInfo = list.get(i);
                if(freeSpecialItem.courseId == musicInfo.courseId){
                    currentIndex = i;
                    break;
                }
            }
            return currentIndex;
        }
        return 0;
    }

    /**
     * Only errCode 0 with a non-empty list goes further; each entry is marked as free-album audio
     * with isOnlyAudio false, then cached and played from this item's index. Errors and empty
     * lists end silently.
     */
    private void loadAudioAlbum(long albumId){
        GetFreeClassAudioListData data = new GetFreeClassAudioListData();
        data.albumId = albumId;
        BaseRequest<BaseResponseData> request = RequestApi.getInstance().getFreeAudioList(data, new BaseRequest.BaseResponseListener<GetRecAudioAlbumListData.AudioAlbumListData>() {
            @Override
            public void onResponse(BaseRequestData baseRequestData, int errCode, String msg, BaseResponse<GetRecAudioAlbumListData.AudioAlbumListData> response) {
                if(errCode == 0){
                    GetRecAudioAlbumListData.AudioAlbumListData listData = response.data;
                    if(EmptyUtils.isNotEmpty(listData.list)){
                        int len = listData.list.size();
                        ArrayList<MusicInfo> musicInfos = new ArrayList<>();
                        for(int i = 0;i < len;i++){
                            MusicInfo musicInfo = listData.list.get(i);
                            musicInfo.isOnlyAudio = false;
                            musicInfo.albumType = "FREE";
                            musicInfos.add(musicInfo);
                        }
                        // Stored on the bean, so later play or title clicks on a row bound to this
                        // bean reuse the list without a new request.
                        homePageBean.arg1 = musicInfos;
                        AudioServiceClient.playList((List) homePageBean.arg1,getMusicInfoIndex());
                    }
                }
            }
        });
        ((BaseActivity)getContext()).addRequest(request);
    }
}
