/*
 * Shows one audio book on the home page as a card with its cover, the course to resume, listening
 * progress and a play or pause icon, and routes taps to playback, the book's detail screen or
 * login. refreshState resolves the course through findCourse and compares it with what the audio
 * service holds. It then wires the cover and icon taps to either togglePlay or playOrOpenCourse.
 * playOrOpenCourse builds the full or free queue with getMusicList or getFreeMusicList, and sets
 * the start index on the course objects as a side effect. While the card is attached, a
 * MusicStateListener registered with the hosting BaseActivity redraws it on each player change.
 */
package com.welrovex.danke.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.BookDetailActivity;
import com.welrovex.danke.activity.LoginFirstActivity;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.bean.AlbumCacheBean;
import com.welrovex.danke.bean.AudioDataPositionBean;
import com.welrovex.danke.bean.AudioSerBean;
import com.welrovex.danke.bean.BookVip;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.net.data.GetHomePageData;
import com.welrovex.danke.other.MusicStateListener;
import com.welrovex.danke.util.AnalyticsTracker;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.audio.AudioServiceClient;
import com.welrovex.danke.widget.selectRound.CircleImageView;
import com.welrovex.danke.widget.selectRound.RoundedImageView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;

/**
 * Description :首页audio视图
 */
public class HomePageBookView extends FrameLayout implements View.OnClickListener {

    /**
     * True until the first attach finishes; the first attach skips refreshState, and every later
     * attach redraws because playback may have changed while the card was detached.
     */
    private boolean firstAttach = true;
    private RoundedImageView coverImage;
    private ImageView playIcon;
    private ImageView bookNewIcon;
    private TextView titleView;
    private CircleImageView referAvatar;
    private TextView referDescView;
    private TextView referTitleView;
    private TextView cacheTitleView;
    private TextView positionView;
    /**
     * Created once in initViews; the same instance is added on attach and removed on detach, so
     * unregistering finds it.
     */
    private MusicStateListener musicStateListener;
    private LinearLayout rightRoot;
    /**
     * Compared case-insensitively with BOOKINDEX to choose which analytics event a click reports.
     */
    private String pageFrom;
    /**
     * Book shown by the card; refreshState returns early while it is empty, and every playback
     * path reads its courses and id.
     */
    private GetHomePageData.HomePageData.BookBean.BookBeanItem book;
    /**
     * Passed to CommonUtils.isVipValid to choose between the full queue and the free trial queue.
     */
    private BookVip bookVip;

    public HomePageBookView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public HomePageBookView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public void setPageFrom(String pageFrom) {
        this.pageFrom = pageFrom;
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only a BaseActivity host can hold the listener; in any other context the card receives
        // no player updates.
        if (getContext() instanceof BaseActivity) {//添加播放状态监听器
            ((BaseActivity) getContext()).setMusicStateListenerListener(musicStateListener);
        }
        if (!firstAttach) {
            refreshState(false);
        }
        firstAttach = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (getContext() instanceof BaseActivity) {//移除播放状态监听器
            ((BaseActivity) getContext()).removeMusicStateListenerListener(musicStateListener);
        }
    }

    private void initViews() {
        // Inflates the item layout directly into this FrameLayout, so the findViewById calls below
        // search the inflated children.
        View.inflate(getContext(), R.layout.page_item3_item, HomePageBookView.this);
        bookNewIcon = (ImageView) findViewById(R.id.p3i_book_new);
        coverImage = (RoundedImageView) findViewById(R.id.p3i_book_cover);
        titleView = (TextView) findViewById(R.id.p3i_title);
        referAvatar = (CircleImageView) findViewById(R.id.referAvatar);
        referDescView = (TextView) findViewById(R.id.referDesc);
        referTitleView = (TextView) findViewById(R.id.referTitle);
        playIcon = (ImageView) findViewById(R.id.p3i_play_icon);
        RoundCornerDrawable drawable = new RoundCornerDrawable(Color.parseColor("#80000000"));
        playIcon.setBackground(drawable);
        cacheTitleView = (TextView) findViewById(R.id.p3i_tv_cache_title);
        positionView = (TextView) findViewById(R.id.p3i_tv_position);
        rightRoot = (LinearLayout) findViewById(R.id.p3i_right_root);
        // Only the right-hand panel uses this class's onClick; the cover and the icon get their
        // listeners in refreshState.
        rightRoot.setOnClickListener(this);
        // Any player state change redraws with isFirst false, so the course comes from the local
        // album cache rather than the server mark.
        musicStateListener = new MusicStateListener() {
            @Override
            public void onMusicStateChanged() {
                refreshState(false);
            }
        };
    }

    /**
     * isFirst tells findCourse whether to show the server-marked course or the locally cached one.
     */
    private void refreshState(boolean isFirst) {
        // Without a book there is nothing to draw.
        if (EmptyUtils.isEmpty(book)) {
            return;
        }
        AudioSerBean audioSerBean = AudioServiceClient.getAudioSerBean();
        // findCourse starts from courses.get(0), so the book must have at least one course.
        final GetHomePageData.HomePageData.BookBean.BookBeanItem.CourseBean course = findCourse(book, audioSerBean, isFirst);
        // When the player holds this course's url and courseId, the icon mirrors play or pause and
        // taps toggle playback; otherwise the icon shows play and taps start this course.
        if (CommonUtils.isCurrentAudioPlaying(course.audio.url, course.audio.courseId)) {//当前专辑+课程正在播放
            if (AudioServiceClient.isPlaying())//正在播放
                playIcon.setImageResource(R.drawable.book_pause_icon);
            else{
                playIcon.setImageResource(R.drawable.book_play_icon);
            }
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View view) {
                    togglePlay();
                    SensorsDataAutoTrackHelper.trackViewOnClick(view);
                }
            };
            playIcon.setOnClickListener(onClickListener);
            coverImage.setOnClickListener(onClickListener);
        } else {
            playIcon.setImageResource(R.drawable.book_play_icon);
            // The listener captures the course resolved in this refresh, so a tap acts on the
            // course shown at the last redraw.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View view) {
                    playOrOpenCourse(course);
                    SensorsDataAutoTrackHelper.trackViewOnClick(view);
                }
            };
            playIcon.setOnClickListener(onClickListener);//设置播放按钮点击监听器
            coverImage.setOnClickListener(onClickListener);//设置封面图片点击监听器
        }
        // Progress comes from the service's cached position for this url and courseId; with no
        // service data or no cached entry, the label is hidden.
        if (EmptyUtils.isNotEmpty(audioSerBean) && EmptyUtils.isNotEmpty(audioSerBean.getCachePos(course.audio.url, course.audio.courseId))) {// 当前课程有播放记录
            AudioDataPositionBean pos = audioSerBean.getCachePos(course.audio.url, course.audio.courseId);
            // A finished course shows the grey done label whatever its percent.
            if (pos.isComplet) {
                positionView.setVisibility(VISIBLE);
                positionView.setTextColor(Color.parseColor("#999999"));
                positionView.setText("已听完");
            } else {
                final int ip = pos.getPercent();
                // A percent of 0 hides the label; any other value, for example 37, shows the
                // orange label ending in 37%.
                if (ip != 0) {
                    positionView.setVisibility(VISIBLE);
                    positionView.setTextColor(Color.parseColor("#FFAF0A"));
                    positionView.setText("已听" + ip + "%");
                } else
                    positionView.setVisibility(GONE);
            }
        } else {// 当前课程无播放记录
            positionView.setVisibility(GONE);
        }
        // The subtitle always names the resolved course, even when no progress is shown.
        cacheTitleView.setText(course.title);
    }

    /**
     * 播放专辑
     */
    private void playOrOpenCourse(final GetHomePageData.HomePageData.BookBean.BookBeanItem.CourseBean course) {
        // Set whenever a queue is handed to the player, then reported to analytics at the end.
        boolean isHasPlayer = false;
        if (UserSessionManager.getInstance().isLoggedIn()) {//用户已经登录
            // Checks run in order: a valid VIP plays the whole book from the course's position,
            // and a free course plays the trial queue from its trial position. Otherwise the
            // book's first free course plays, or the detail screen opens when no course is free.
            if (CommonUtils.isVipValid(bookVip)) {//Vip有效
                isHasPlayer = true;
                // findCourse set course.indexList to the course's position in book.courses, which
                // equals its position here because getMusicList keeps every course in order.
                AudioServiceClient.playList(getMusicList(book), course.indexList);
            } else if (course.isFree) {//当前课程为试听
                isHasPlayer = true;
                // Java evaluates getFreeMusicList first, and it renumbers freeIndexList on every
                // free course, so the index read next matches this queue.
                AudioServiceClient.playList(getFreeMusicList(book), course.freeIndexList);//传入试听列表
            } else {//不是Vip且当前课程不为试听 传入此专辑的试听列表
                boolean hasTry = false;
                for (GetHomePageData.HomePageData.BookBean.BookBeanItem.CourseBean homePageCourse : book.courses) {//判断此专辑是否有试听
                    if (homePageCourse.isFree) {//有试听
                        hasTry = true;
                        break;
                    }
                }
                if (hasTry) {//有试听
                    isHasPlayer = true;
                    // Index 0 is the first free course in book order.
                    AudioServiceClient.playList(getFreeMusicList(book), 0);//播放试听列表的第一首专辑
                } else {//没有试听
                    BookDetailActivity.actionToBookDetailActivity(getContext(), book.id);//打开此专辑详情
                }
            }
        } else {//用户没有登录
            // A logged-out user is sent to login and nothing plays.
            LoginFirstActivity.startLoginFirstActivity(getContext(), false, 1);
        }
        // Runs on every path, including the login and detail redirects, with isHasPlayer telling
        // whether playback started.
        if ("BOOKINDEX".equalsIgnoreCase(pageFrom)) {//首页打开的专辑列表
            AnalyticsTracker.trackClickMemberZone(false, isHasPlayer);
        } else {
            AnalyticsTracker.trackClickListenBook(false, isHasPlayer);
        }
    }

    private void togglePlay() {
        // An empty player queue means there is nothing to pause or resume, so the tap is ignored.
        int index = AudioServiceClient.getQueueSize();
        if (index == 0) {
            return;
        }
        AudioSerBean audioSerBean = AudioServiceClient.getAudioSerBean();
        // The course is resolved again from the local album cache at tap time, not taken from the
        // last redraw.
        GetHomePageData.HomePageData.BookBean.BookBeanItem.CourseBean course = findCourse(book, audioSerBean, false);
        if (CommonUtils.isVipValid(bookVip)) {//如果当前有Vip
            AudioServiceClient.togglePlayback();//正常切换状态
        } else {//无Vip
            // Without VIP only a free course simply resumes; a paid course goes through
            // playOrOpenCourse, which may start the trial queue, open the detail screen or ask for
            // login.
            if (course.isFree) {//如果当前专辑是试听
                AudioServiceClient.togglePlayback();//直接切换播放状态
            } else {
                playOrOpenCourse(course);
            }
        }
    }

    /**
     * 查找当前课程
     */
    private GetHomePageData.HomePageData.BookBean.BookBeanItem.CourseBean findCourse(GetHomePageData.HomePageData.BookBean.BookBeanItem book, AudioSerBean audioSerBean, boolean isFirst) {
        // Defaults to the first course at index 0 and replaces it only on a match: with isFirst
        // against book.markCourseId, otherwise against the courseId of the service's album cache
        // for book.id. For course ids 11, 12 and 13 and a cached courseId of 13, the third course
        // returns with indexList 2.
        ArrayList<GetHomePageData.HomePageData.BookBean.BookBeanItem.CourseBean> courseBeans = book.courses;
        GetHomePageData.HomePageData.BookBean.BookBeanItem.CourseBean course = courseBeans.get(0);
        // indexList is written onto the shared course objects, so playOrOpenCourse later reads the
        // value set here.
        course.indexList = 0;
        if (isFirst) {//第一次进入
            for (int i = 0; i < courseBeans.size(); i++) {//先看此课程有没有远程缓存
                final GetHomePageData.HomePageData.BookBean.BookBeanItem.CourseBean courseBean = courseBeans.get(i);
                if (courseBean.id == book.markCourseId) {
                    courseBean.indexList = i;
                    course = courseBean;
                    break;
                }
            }
        } else {//非第一次进入
            // With no service data or no cache for this album, the first course stays the default.
            if (EmptyUtils.isNotEmpty(audioSerBean) && EmptyUtils.isNotEmpty(audioSerBean.getAlbumCache(book.id))) {//判断此专辑有没有缓存
                AlbumCacheBean ab = audioSerBean.getAlbumCache(book.id);
                for (int i = 0; i < courseBeans.size(); i++) {//找到本地缓存数据所在的course
                    final GetHomePageData.HomePageData.BookBean.BookBeanItem.CourseBean courseBean = courseBeans.get(i);
                    if (courseBean.id == ab.courseId) {
                        courseBean.indexList = i;
                        course = courseBean;
                        break;
                    }
                }
            }
        }
        return course;
    }

    /**
     * 获取所有音乐List
     */
    public ArrayList<MusicInfo> getMusicList(GetHomePageData.HomePageData.BookBean.BookBeanItem book) {
        ArrayList<GetHomePageData.HomePageData.BookBean.BookBeanItem.CourseBean> homePageCourses = book.courses;
        // Returns null for an empty course list; otherwise it returns each course's audio in book
        // order, so list positions equal course positions.
        if (EmptyUtils.isEmpty(homePageCourses)) {
            return null;
        }
        ArrayList<MusicInfo> musicList = new ArrayList<>();
        for (int i = 0; i < homePageCourses.size(); i++) {
            musicList.add(homePageCourses.get(i).audio);
        }
        return musicList;
    }

    /**
     * 获得此专辑的试听列表
     */
    public ArrayList<MusicInfo> getFreeMusicList(GetHomePageData.HomePageData.BookBean.BookBeanItem book) {
        ArrayList<GetHomePageData.HomePageData.BookBean.BookBeanItem.CourseBean> courses = book.courses;
        if (EmptyUtils.isEmpty(courses)) {
            return null;
        }
        // k counts free courses that have audio, and each such course records its slot as
        // freeIndexList: flags false, true, true give the second course 0 and the third 1. Courses
        // that are not free keep their old freeIndexList.
        int k = 0;
        ArrayList<MusicInfo> musicInfos = new ArrayList<>();
        for (int i = 0; i < courses.size(); i++) {
            final GetHomePageData.HomePageData.BookBean.BookBeanItem.CourseBean courseBean = courses.get(i);
            if (courseBean.isFree && courseBean.audio != null) {
                musicInfos.add(courseBean.audio);
                courseBean.freeIndexList = k;
                k++;
            }
        }
        return musicInfos;
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View view) {
        switch (view.getId()) {
            // A logged-in user opens the detail screen when a book is set; anyone else goes to
            // login. Analytics here always records that nothing played.
            case R.id.p3i_right_root:
                if (UserSessionManager.getInstance().isLoggedIn()) {
                    if (EmptyUtils.isNotEmpty(book)) {
                        BookDetailActivity.actionToBookDetailActivity(getContext(), book.id);
                    }
                } else {
                    LoginFirstActivity.startLoginFirstActivity(getContext(), false, 1);
                }
                if ("BOOKINDEX".equalsIgnoreCase(pageFrom)) {//首页打开的专辑列表
                    AnalyticsTracker.trackClickMemberZone(false, false);
                } else {
                    AnalyticsTracker.trackClickListenBook(false, false);
                }
                break;
            default:
                break;
        }
        // Reports the click to the analytics SDK for every view id, including ids that match no
        // case.
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }


}
