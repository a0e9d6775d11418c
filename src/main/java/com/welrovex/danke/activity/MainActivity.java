/*
 * Hosts the app's four bottom-bar tabs and the background work around them. Tabs are fragments
 * that are shown or hidden by tag, with page-time tracking moved from the old tab to the new one.
 * Vertical swipes hide or show the bars and the floating video window. An event popup is fetched,
 * its image cached, and the dialog shown through negative message codes on handler, falling back
 * to a notification-permission prompt. A broadcast receiver and a list of MainBridgeListener
 * objects feed outside events in and fan order and share requests out, and a static instance gives
 * other code access while the activity is started.
 */
package com.welrovex.danke.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.base.BaseFragment;
import com.welrovex.danke.bean.AudioSerBean;
import com.welrovex.danke.bean.BookVip;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.bean.VideoSerBean;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.callback.OrderPageOpener;
import com.welrovex.danke.callback.ShareCallback;
import com.welrovex.danke.fragment.BoughtRootFragment;
import com.welrovex.danke.fragment.CourseCreateFragment;
import com.welrovex.danke.fragment.EventDialogFragment;
import com.welrovex.danke.fragment.HomePageFragment;
import com.welrovex.danke.fragment.SettingsFragment;
import com.welrovex.danke.global.BookShareDialog;
import com.welrovex.danke.global.FreeBookVipDialog;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.global.MyApplication;
import com.welrovex.danke.global.NotifyPermissionDialog;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.jsbridge.module.JBCallback;
import com.welrovex.danke.manager.BookThemePlayer;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.manager.VideoCacheManager;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetEventPopupData;
import com.welrovex.danke.net.data.GetHomePageData;
import com.welrovex.danke.net.data.GetVideoAudioDetailData;
import com.welrovex.danke.receiver.SupportBroadcastReceiver;
import com.welrovex.danke.util.AnalyticsTracker;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.DateUtils;
import com.welrovex.danke.util.LogUtils;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.danke.widget.audio.AudioServiceClient;
import com.welrovex.jdxkcompoents.imageloader.ImageManager;
import com.welrovex.jdxkcompoents.utils.BitmapUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.HttpConnectionUtil;
import com.welrovex.jdxkcompoents.utils.T;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Each callback interface is served either by forwarding to the registered bridge listeners or by
 * showing a dialog or toast on the front activity; the negative codes sent to handler match the
 * cases in handleMessage.
 */
public class MainActivity extends BaseActivity implements MessageHandlerCallback,
        OrderPageOpener, ShareCallback, SupportBroadcastReceiver.ReceiverCallback {

    /**
     * version
     */
    public int patchVersion = -1;
    public int force = 0;

    /**
     * Index into m_tabTags, fragments, m_tabIcons and m_tabTexts, so it stays in 0..3; it is saved
     * under "fragmentpre" on state save.
     */
    private int currentTab = 0;

    /**
     * 底部按钮栏
     */
    private LinearLayout m_bottomBar;
    /**
     * 购买的新提示图片
     */
    private ImageView newBoughtImage;

    /**
     * Created once on first registration, registered in onCreate and unregistered in onDestroy.
     */
    private SupportBroadcastReceiver broadcastReceiver;
    /**
     * Assigned in onStart rather than onCreate and cleared in onDestroy, so getInstance returns
     * null before the first start and after destruction; translateToPage and message 0 do nothing
     * in those windows.
     */
    private static MainActivity instance;
    /**
     * Starts at -1 until setBookVipAlertDays runs; 0 means no alert is due, which is the only
     * value that lets a network change retry the popup fetch.
     */
    private int bookVipAlertDays = -1;
    private BookVip bookVip;

    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Starts this activity with a plain intent and no extra flags.
     */
    public static void startMainActivity(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The receiver is registered before the views exist, and initView must run before initData
        // because initData reads newVersionImage, the tab arrays and fragments.
        registerBroadcastReceiver();
        initView();
        initData();

    }

    /**
     * Only pages below fragments.length switch, so translateToPage(3) opens settings while
     * translateToPage(4) is ignored, as is any call while no instance is set.
     */
    public static void translateToPage(int page) {
        if (instance != null && instance.fragments != null && instance.fragments.length > page) {
            instance.switchTabFragment(page);
        }
    }

    /**
     * Touch state for dispatchTouchEvent; scrollDirection is 1 for a finger moving up and 2 for
     * down, and it is never reset, so it keeps the last detected direction across gestures.
     */
    private float downY;
    private float downX;
    private float moveY;
    private float moveX;
    private int scrollDirection;
    private int touchSlop;

    @Override
    protected void onStart() {
        // A popup that was fetched but not yet shown blocks a new fetch; once it has been shown,
        // the next start fetches again.
        if (!isActive && (eventPopup == null || eventPopup.isShowed())) {
            loadEventPopup();
        }
        super.onStart();
        instance = this;
    }

    private void initData() {
        // Minimum travel in pixels before a vertical move counts as a swipe.
        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        updateNewVersionBadge();
        updateMessageBadge();
        // Version check and message count run 1500 ms after initData on this activity's handler.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                UserSessionManager.getInstance().checkNewVersion();
                UserSessionManager.getInstance().fetchMessageCount();
            }
        }, 1500);
        // currentTab is already 0 here, so this only adds or shows the home fragment and
        // highlights its icon, without a trackPageEnd/trackPageStart pair.
        switchTabFragment(0);
        SharedPrefsStore.getInstance().putInt("last_login", "first_open", 1);
        restoreLastPlaylist();
        // Handles a push that launched the activity; pushes arriving later go through onNewIntent.
        handlePushIntent(getIntent());

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        int index = currentTab;
        outState.putInt("fragmentpre", index);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // After recreation initData has already switched to tab 0, and this then moves to the
        // saved tab; switchTabFragment finds the restored fragments by tag, so they are shown
        // again rather than added twice.
        int index = savedInstanceState.getInt("fragmentpre", 0);
        switchTabFragment(index);

    }

    private void handlePushIntent(Intent intent1) {
        // A launch without push extras passes pushType -1 and null strings on to
        // CommonUtils.handlePushJump.
        int pushType = intent1.getIntExtra("pushType", -1);
        String eventType = intent1.getStringExtra("eventType");
        String source = intent1.getStringExtra("source");

        LogUtils.log("pushLogic=" + pushType + "=" + eventType + "=" + source);

        CommonUtils.handlePushJump(this, pushType, eventType, source);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only observes gestures; the event always goes on to super, so child views still receive
        // every touch.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downY = ev.getY();
                downX = ev.getX();
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                moveY = ev.getY();
                moveX = ev.getX();
                // Only moves that are more vertical than horizontal count: down at (100,500) and
                // move to (110,400) gives |dx| 10 < |dy| 100, and with 100 above touchSlop the
                // direction becomes 1, which hides the bars.
                if (Math.abs(moveX - downX) < Math.abs(moveY - downY)) { //上滑下滑
                    if (moveY - downY > touchSlop) {
                        scrollDirection = 2;
                    } else if (downY - moveY > touchSlop) {
                        scrollDirection = 1;
                    }
                    // barVisible flips only on a change of state, so further moves in the same
                    // direction do nothing until the opposite swipe.
                    if (scrollDirection == 1) {
                        if (barVisible) { //toolBar消失
                            // Calls BaseActivity's version through super because this class
                            // overrides onScrollUp with an empty body.
                            super.onScrollUp();
                            hideVideoPlayerWindow(true);
                            // Slot 0 always holds the HomePageFragment created in
                            // initView, so the cast holds.
                            HomePageFragment homePageFragment = (HomePageFragment) fragments[0];
                            // The home page collapses only while its tab is the current one.
                            if (EmptyUtils.isNotEmpty(homePageFragment) && currentTab == 0)
                                homePageFragment.collapse();
                            barVisible = !barVisible;
                        }
                    } else if (scrollDirection == 2) {
                        if (!barVisible) { //toolBar弹出
                            // Mirrors the hide branch: the bars, video window and home header come
                            // back on a downward swipe.
                            super.onScrollDown();
                            showVideoPlayerWindow(true);
                            HomePageFragment homePageFragment = (HomePageFragment) fragments[0];
                            if (EmptyUtils.isNotEmpty(homePageFragment) && currentTab == 0)
                                homePageFragment.expand();
                            barVisible = !barVisible;
                        }
                    }
                }
            }
            break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void restoreLastPlaylist() {
        // -1 is the fallback uid when nobody has logged in.
        long uid = SharedPrefsStore.getInstance().getLong("last_login", "uid", -1);

        // restore the last video or audio playlist of this user
        String aovKey = uid + "_audio_or_video";
        String audioOrVideo = SharedPrefsStore.getInstance().getString("last_login", aovKey, "");
        // The playlist is restored under a per-user key such as "12_audio_or_video", or
        // "-1_audio_or_video" when no uid is stored. Video only rebuilds the window, while audio
        // loads the playlist at lastPos without starting it.
        if ("VIDEO".equalsIgnoreCase(audioOrVideo)) {
            VideoSerBean videoSerBean = VideoCacheManager.getInstance().videoSerBean;
            if (EmptyUtils.isNotEmpty(videoSerBean) && EmptyUtils.isNotEmpty(videoSerBean.lastVideoListBean)) {
                initVideoPlayerWindow();
            }
        } else if ("AUDIO".equalsIgnoreCase(audioOrVideo)) {
            AudioSerBean audioSerBean = AudioServiceClient.getAudioSerBean();
            if (EmptyUtils.isNotEmpty(audioSerBean) && EmptyUtils.isNotEmpty(audioSerBean.lastPlaylists)) {
                AudioServiceClient.setPreparingLocked(true);
                AudioServiceClient.playList(audioSerBean.lastPlaylists, audioSerBean.lastPos);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent is not replaced here, so later code reading getIntent still sees the launch
        // intent.
        handlePushIntent(intent);
    }

    private void showNotifyPermissionDialog() {
        // 0 means no prompt time has been stored; this method only reads the stamp.
        long permissionTime = SharedPrefsStore.getInstance().getLong("last_login", "notify_permission", 0);
        // 7 * 24 * 3600 * 1000 is 604,800,000 ms, seven days, which fits in an int; the prompt
        // appears only while notifications are off and either no time is stored or seven days have
        // passed.
        if (!T.isNotificationEnabled(this) && (DateUtils.getCorrectedTime() - permissionTime >= 7 * 24 * 3600 * 1000 || permissionTime == 0)) {
            AnalyticsTracker.trackBookExpireStatus(CommonUtils.isVipValid(bookVip), "推送提醒");
            NotifyPermissionDialog notifyPermissionDialog = new NotifyPermissionDialog(this);
            notifyPermissionDialog.showPermissionDialog();
        }
    }

    private long lastTime = 0;
    /**
     * Holds the in-flight popup request so a new load cancels the previous one before replacing
     * it.
     */
    private BaseRequest eventPopupRequest;

    private void loadEventPopup() {
        String token = SharedPrefsStore.getInstance().getString("last_login", "token", "");
        // Without a token no request is made and the flow goes straight to the notification
        // prompt.
        if (TextUtils.isEmpty(token)) {
            showNotifyPermissionDialog();
        } else {
            GetEventPopupData getEventPopupData = new GetEventPopupData();
            if (eventPopupRequest != null) {
                eventPopupRequest.cancelRequest();
            }
            eventPopupRequest = RequestApi.getInstance().getEventPopup(getEventPopupData, new BaseRequest.BaseResponseListener<GetEventPopupData.GetEventPopupResponse>() {
                @Override
                public void onResponse(BaseRequestData request, int resultCode, String message, BaseResponse<GetEventPopupData.GetEventPopupResponse> response) {
                    // Success needs result code 0, non-null data and a non-empty pic; it stores
                    // the popup and posts -1, and every other outcome posts -3, which leads to the
                    // notification prompt.
                    if (resultCode == 0 && response.data != null && !TextUtils.isEmpty(response.data.pic)) {
                        eventPopup = response.data;
                        MainActivity.this.handler.sendEmptyMessage(-1);
                    } else {
                        MainActivity.this.handler.sendEmptyMessage(-3);
                    }
                }
            });
            addRequest(eventPopupRequest);
        }
    }

    /**
     * An empty URL returns without posting any message, so neither the popup nor the notification
     * prompt follows.
     */
    private void downloadPopupImage(String imageUrl, final File imageFile) {
        if (TextUtils.isEmpty(imageUrl)) {
            return;
        }
        addRequestTask(HttpConnectionUtil.getInstance().sendGetRequest(imageUrl, null, new HttpConnectionUtil.HttpCallbackListener() {
            @Override
            public void onPre() {
            }

            @Override
            public void onFinish(byte[] response) {
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(imageFile);
                    fos.write(response);
                    MainActivity.this.handler.sendEmptyMessage(-2);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                    MainActivity.this.handler.sendEmptyMessage(-3);
                } finally {
                    // A close failure is only logged; the message already sent stands.
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (Exception e2) {
                        ThrowableExtension.printStackTrace(e2);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                MainActivity.this.handler.sendEmptyMessage(-3);
            }
        }));
    }

    private void initView() {
        findViewById(R.id.float_event_dispatch).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Opens the player only when both fields were filled by an adapter_float_action
                // broadcast; the album type is fixed to "LAOYU".
                if (EmptyUtils.isNotEmpty(audioVideoCourse)
                        && EmptyUtils.isNotEmpty(musicInfoList)) {
                    BrowseActivity.audioStartBrowseActivity(MainActivity.this,
                            audioVideoCourse.id, audioVideoCourse.audio.albumId,
                            audioVideoCourse.audio.albumTitle, audioVideoCourse.title, BrowseActivity.genSensorsContentByAlbumType("LAOYU"),
                            BrowseActivity.genSensorsTypeByAlbumType("LAOYU"), "LAOYU", musicInfoList);
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        newVersionImage = (ImageView) findViewById(R.id.newversion);
        newBoughtImage = (ImageView) findViewById(R.id.newbought);
        m_bottomBar = (LinearLayout) findViewById(R.id.bottom_bar);
        // Child i of the bar opens tab i, so the bar's child order must match m_tabTags.
        for (int i = 0; i < m_bottomBar.getChildCount(); i++) {
            final int tabIndex = i;
            m_bottomBar.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {

                    // Tapping the current tab does nothing.
                    if (tabIndex != currentTab) {
                        switchTabFragment(tabIndex);
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        }
        m_tabIcons[0] = (ImageView) findViewById(R.id.recommend_image);
        m_tabIcons[1] = (ImageView) findViewById(R.id.course_image);
        m_tabIcons[2] = (ImageView) findViewById(R.id.my_image);
        m_tabIcons[3] = (ImageView) findViewById(R.id.settings_image);

        m_tabTexts[0] = (TextView) findViewById(R.id.recommend_text);
        m_tabTexts[1] = (TextView) findViewById(R.id.course_text);
        m_tabTexts[2] = (TextView) findViewById(R.id.my_text);
        m_tabTexts[3] = (TextView) findViewById(R.id.settings_text);

        // New instances are made on each create; switchTabFragment adds one only when no fragment
        // with its tag exists yet.
        fragments[0] = new HomePageFragment();
        fragments[1] = new CourseCreateFragment();
        fragments[2] = new BoughtRootFragment();
        fragments[3] = new SettingsFragment();
    }

    public void setBookVipAlertDays(GetHomePageData.HomePageData.BookBean bookBean) {
        // The alert counts only when days is positive and pic is non-empty: days 3 with a pic
        // gives 3, days 3 with an empty pic gives 0.
        if (bookBean != null && bookBean.alert != null
                && bookBean.alert.days > 0 && !TextUtils.isEmpty(bookBean.alert.pic)) {
            bookVipAlertDays = bookBean.alert.days;
        } else {
            bookVipAlertDays = 0;
        }
        // bookVip keeps its old value when bookBean is null.
        if (EmptyUtils.isNotEmpty(bookBean)) {
            bookVip = bookBean.vip;
        }
        // A due alert takes precedence over the event popup; without one, the popup is fetched
        // only if none is held.
        if (bookVipAlertDays > 0) {
            showBookAlertDialog(bookBean.alert.pic);
        } else if (eventPopup == null) {
            loadEventPopup();
        }
    }

    private void showBookAlertDialog(String pic) {
        // The tracking event reports whether the stored VIP is valid, with the label for this
        // dialog.
        AnalyticsTracker.trackBookExpireStatus(CommonUtils.isVipValid(this.bookVip), "听好书");
        FreeBookVipDialog freeBookVipDialog = new FreeBookVipDialog(this, bookVipAlertDays, pic);
        freeBookVipDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming restarts page tracking for the visible tab, paired with trackPageEnd in
        // onPause.
        if (currentTab >= 0 && currentTab < fragments.length) {
            BaseFragment fg = (BaseFragment) fragments[currentTab];
            fg.trackPageStart();
        }
        // 500 ms after resume, a popup that was fetched but left unshown, for example while
        // another activity was in front, is shown now.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (eventPopup != null && !eventPopup.isShowed()) {
                    showEventPopup();
                }
            }
        }, 500);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (currentTab >= 0 && currentTab < fragments.length) {
            BaseFragment fg = (BaseFragment) fragments[currentTab];
            fg.trackPageEnd();
        }
    }

    @Override
    protected void onDestroy() {
        // Clear the playlist and close the player only when the queue isn't empty.
        if (AudioServiceClient.getQueueSize() != 0 && EmptyUtils.isNotEmpty(AudioServiceClient.getCurrentMusicInfo())) {
            AudioServiceClient.clearPlaylist();
            onCloseClick();
        }
        super.onDestroy();

        // Listeners are dropped so none outlives the activity.
        mainBrigeliListeners.clear();
        unregisterBroadcastReceiver();
        statisticTime("stop_time");
        // Static access ends here, before the process exit.
        instance = null;
        // Ends the whole process, so everything else running in it stops with this activity.
        System.exit(0);
    }

    /**
     * Shared by the version badge and the message badge; both only ever set it visible, and only
     * switching to the settings tab hides it.
     */
    private ImageView newVersionImage;

    private void registerBroadcastReceiver() {
        if (broadcastReceiver == null) {
            broadcastReceiver = new SupportBroadcastReceiver();
        }
        // The callback is set on every registration, even when the receiver already existed.
        broadcastReceiver.setCallback(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welrovex.danke.changeuser");
        filter.addAction("com.welrovex.danke.hasnewversion");
        filter.addAction("com.welrovex.danke.meeeagecountchange");
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction("com.welrovex.danke.adapter_float_action");
        registerReceiver(broadcastReceiver, filter);
    }

    private void unregisterBroadcastReceiver() {
        if (broadcastReceiver != null) unregisterReceiver(broadcastReceiver);
    }

    /**
     * Visiting settings copies new_version_name into last_show_version, so updateNewVersionBadge
     * then compares the newest name with itself and the badge stays hidden until a different
     * version name is stored.
     */
    private void switchTabFragment(int index) {
        //判断是否去掉新版本的图片
        if (index == 3) {
            String newVersion = SharedPrefsStore.getInstance().getString("last_login", "new_version_name", "0");
            SharedPrefsStore.getInstance().putString("last_login", "last_show_version", newVersion);
            newVersionImage.setVisibility(View.GONE);
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Fragments are looked up by tag, not from the array, so instances restored by the
        // FragmentManager are reused.
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(m_tabTags[currentTab]);
        Fragment toFragment = getSupportFragmentManager().findFragmentByTag(m_tabTags[index]);
        // When index equals currentTab the same fragment is hidden and shown in one transaction,
        // leaving it visible.
        if (currentFragment != null) {
            ft.hide(currentFragment);
        }

        if (toFragment != null) {
            ft.show(toFragment);
        } else {
            ft.add(R.id.layout_main, fragments[index], m_tabTags[index]);
        }
        // Allowing state loss lets a switch from a broadcast run after onSaveInstanceState without
        // an exception, at the cost of that change not being saved.
        ft.commitAllowingStateLoss();

        //currentTab imageview 正常
        m_tabIcons[currentTab].setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance(), m_tabIconRes[currentTab]));
        m_tabTexts[currentTab].setTextColor(getResources().getColor(R.color.text_black));
        // Tracking moves from the old fragment to the new one only on a real change.
        if (currentTab != index) {
            if (fragments[currentTab] instanceof BaseFragment) {
                ((BaseFragment) fragments[currentTab]).trackPageEnd();
            }
            if (fragments[index] instanceof BaseFragment) {
                ((BaseFragment) fragments[index]).trackPageStart();
            }
        }

        currentTab = index;
        //修改选中图片
        m_tabIcons[currentTab].setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance(), m_tabIconSelectedRes[index]));
        m_tabTexts[currentTab].setTextColor(getResources().getColor(R.color.selected));
    }

    @Override
    public void onBackPressed() {
        // Listeners are asked in registration order, and the first that consumes the press stops
        // the rest.
        if (EmptyUtils.isNotEmpty(mainBrigeliListeners)) {
            boolean isConsumed = false;
            for (int i = 0; i < mainBrigeliListeners.size(); i++) {
                isConsumed = mainBrigeliListeners.get(i).consumeBackPress();
                if (isConsumed) {
                    return;
                }
            }
        }
        // Instead of finishing, back sends the user to the home screen, so this activity stays
        // alive.
        startActivity(new Intent(
                Intent.ACTION_MAIN).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addCategory(
                Intent.CATEGORY_HOME));
    }

    private void updateNewVersionBadge() {
        //显示new_version，判断新版本是否已经显示过new了，以及是否已经是最新的版本了
        String oldVersionName = CommonUtils.getVersionName(); //当前版本
        String newVersionName = SharedPrefsStore.getInstance().getString("last_login", "new_version_name", "0");
        String lastVersion = SharedPrefsStore.getInstance().getString("last_login", "last_show_version", "0");
        int compareResult = CommonUtils.compareVersion(lastVersion, newVersionName);
        // The badge is shown only when compareVersion is negative for both installed vs newest and
        // last-shown vs newest; "0" is the fallback for names never stored.
        if (CommonUtils.compareVersion(oldVersionName, newVersionName) < 0 && compareResult < 0 && newVersionImage.getVisibility() != View.VISIBLE)
            newVersionImage.setVisibility(View.VISIBLE);
    }

    private void updateMessageBadge() {
        int messageCount = SharedPrefsStore.getInstance().getInt("last_login", "message_count", 0);
        // A count of 0 leaves the badge as it is rather than hiding it.
        if (messageCount > 0 && newVersionImage.getVisibility() != View.VISIBLE) {
            newVersionImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void bookVerifyDialogShow(String pic) {
        super.bookVerifyDialogShow(pic);
        // The dialog attaches to whichever activity is in front, not necessarily this one; a
        // failure while showing is only logged.
        BaseActivity curActivity = BaseActivity.getCurActivity();
        if (CommonUtils.isActivityAlive(curActivity)) {
            try {

                AnalyticsTracker.trackVisitBookShare("听好书", "分享弹窗");
                BookShareDialog bookShareDialog = new BookShareDialog(curActivity, pic);
                bookShareDialog.show();

            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    @Override
    public void noNextAudio(String flag) {
        super.noNextAudio(flag);
        // The two theme flags move to the next track instead of showing the end-of-list toast.
        if ("THEME_BOOK".equalsIgnoreCase(flag) || "THEME_RECOMMEND".equalsIgnoreCase(flag)) {
            BookThemePlayer.getInstance().playNextTrack();
        } else {
            BaseActivity curActivity = BaseActivity.getCurActivity();
            if (CommonUtils.isActivityAlive(curActivity))
                T.showShort(curActivity, "已是最后一条音频");
        }
    }

    @Override
    public void noPreAudio(String flag) {
        super.noPreAudio(flag);
        // Other flags get no message when there is no previous track.
        if ("THEME_BOOK".equalsIgnoreCase(flag) || "THEME_RECOMMEND".equalsIgnoreCase(flag)) {
            BookThemePlayer.getInstance().playPreviousTrack();
        }
    }

    @Override
    public void timeModeFinish() {
        super.timeModeFinish();
        // The toast goes to the front activity, and only if it is still alive.
        BaseActivity curActivity = BaseActivity.getCurActivity();
        if (CommonUtils.isActivityAlive(curActivity))
            T.showShort(curActivity, "倒计时结束，内容已停止播放");
    }

    @Override
    public void handleMessage(Message msg) {
        BaseActivity curActivity;
        // Codes run as a chain: -1 resolves the popup image, -2 shows it, -3 falls back to the
        // notification prompt, and 0 updates the bought badge.
        switch (msg.what) {

            case -2:
                // popup image is cached, show it if this activity is in front
                curActivity = BaseActivity.getCurActivity();
                // Compares class names to see whether this activity is in front; otherwise the
                // popup is marked unshown so the delayed check in onResume shows it on return.
                if (curActivity != null && getClass().getName().equals(curActivity.getClass().getName())) {
                    showEventPopup();
                } else {
                    eventPopup.setShowed(false);
                }
                break;
            case -1:
                // The image is requested at screen width minus 76 dp; for a 1080-pixel screen
                // where dpToPx(76) is 228, the width is 852.
                final String imageUrl = BitmapUtils.formatImageUrl(eventPopup.pic, CommonUtils.getScreenSize()[0] - CommonUtils.dpToPx(76));
                final File imageFile = ImageManager.getInstance().getCacheFile(imageUrl);
                // A cached file skips the download and goes straight to -2.
                if (imageFile == null || !imageFile.exists()) {
                    downloadPopupImage(imageUrl, imageFile);
                } else {
                    handler.sendEmptyMessage(-2);
                }
                break;
            case -3:
                showNotifyPermissionDialog();
                break;
            case 0:
                int value = msg.arg1;
                // Goes through getInstance, so nothing happens while no instance is set; a
                // non-positive arg1 makes the badge INVISIBLE, keeping its layout space.
                if (MainActivity.getInstance() != null) {
                    if (value > 0) {
                        MainActivity.getInstance().newBoughtImage.setVisibility(View.VISIBLE);
                    } else {
                        MainActivity.getInstance().newBoughtImage.setVisibility(View.INVISIBLE);
                    }
                }
                break;
            default:
                break;

        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.welrovex.danke.hasnewversion".equalsIgnoreCase(intent.getAction())) {
            updateNewVersionBadge();
        } else if ("com.welrovex.danke.changeuser".equals(intent.getAction())) {
            switchTabFragment(0);
            UserSessionManager.getInstance().fetchMessageCount();
        } else if ("com.welrovex.danke.meeeagecountchange".equals(intent.getAction())) {
            updateMessageBadge();
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equalsIgnoreCase(intent.getAction())) {
            // Only retries when the alert check found no alert (0, not the initial -1) and no
            // popup is held.
            if (bookVipAlertDays == 0 && eventPopup == null) {
                loadEventPopup();
            }
        } else if ("com.welrovex.danke.adapter_float_action".equalsIgnoreCase(intent.getAction())) {
            // A missing extra leaves the field null, and the click then does nothing.
            audioVideoCourse = (GetVideoAudioDetailData.AudioVideoCourse) intent.getSerializableExtra("audioVideoCourse");
            musicInfoList = (ArrayList<MusicInfo>) intent.getSerializableExtra("musicInfoArrayList");
            // Reuses the click listener set in initView to open the player.
            findViewById(R.id.float_event_dispatch).performClick();
        }
    }

    private void showEventPopup() {

        BaseActivity activity = BaseActivity.getCurActivity();
        // The dialog goes on the front activity's fragment manager, so it appears over whatever
        // screen is showing.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (eventPopup == null)
            return;

        // Marked shown before the commit so onStart and onResume will not repeat it.
        eventPopup.setShowed(true);

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Any earlier dialog with the same tag is removed first, so only one is attached.
        Fragment prev = fragmentManager.findFragmentByTag("eventDialogFragment");
        if (prev != null) {
            ft.remove(prev);
        }

        Bundle b = new Bundle();
        b.putSerializable("popup", eventPopup);
        Fragment eventDialog = new EventDialogFragment();
        eventDialog.setArguments(b);
        ft.add(eventDialog, "eventDialogFragment");
        // Commits at once so the dialog is attached before this method returns.
        ft.commitNowAllowingStateLoss();
        AnalyticsTracker.trackBookExpireStatus(CommonUtils.isVipValid(this.bookVip), "活动");
    }


    @Override
    public int[] getMinMargins() {
        // The second entry is 50 dp converted by dpToPx; the first is 0.
        int tblHeight = CommonUtils.dpToPx(50);
        return new int[]{0, tblHeight};
    }

    /**
     * Left empty so calls on this activity do nothing; the swipe handling in dispatchTouchEvent
     * reaches BaseActivity's version through super.
     */
    @Override
    public void onScrollDown() {
    }

    @Override
    public void onScrollUp() {
    }

    /**
     * Sets tab count and order; fragments is sized from it, while the icon, text and resource
     * arrays are fixed at four and must stay in step with it.
     */
    private String[] m_tabTags = {"recommend_course", "create_course", "my", "settings"};
    private Fragment[] fragments = new Fragment[m_tabTags.length];
    private ImageView[] m_tabIcons = new ImageView[4];
    private TextView[] m_tabTexts = new TextView[4];
    private int[] m_tabIconRes = new int[]{
            R.drawable.faxian,
            R.drawable.course,
            R.drawable.mycourse,
            R.drawable.settings
    };

    private int[] m_tabIconSelectedRes = new int[]{
            R.drawable.faxian_hl,
            R.drawable.course_hl,
            R.drawable.mycourse_hl,
            R.drawable.settings_hl
    };

    /**
     * Each OrderPageOpener and ShareCallback method here calls the matching method on every
     * listener, and onBackPressed uses consumeBackPress.
     */
    public interface MainBridgeListener {
        void openOrder(String params);

        void openShare(String params, JBCallback callback);

        void shareToPlatform2(String platformName, String paramStr, JBCallback callback);

        void injectShareInvite2(String title, String description, String imageUrl, String shareLinkUrl, String type);

        boolean consumeBackPress();

        void injectShareContent2(String paramStr);

        void shareWXToFriend2(String paramStr, JBCallback callback);  //参数为微信点分享时的回调

        void shareWXToTimeLine2(String paramStr, JBCallback callback);
    }

    private final Handler handler = new HandlerHolder.WeakHandler(this);
    /**
     * Duplicates are allowed, so a listener added twice gets each call twice, and removal takes
     * out one occurrence.
     */
    private ArrayList<MainBridgeListener> mainBrigeliListeners = new ArrayList<>();

    private GetVideoAudioDetailData.AudioVideoCourse audioVideoCourse;
    private ArrayList<MusicInfo> musicInfoList;
    /**
     * Null until a fetch succeeds; its shown flag decides whether onStart fetches again and
     * whether onResume shows it.
     */
    private GetEventPopupData.GetEventPopupResponse eventPopup;
    /**
     * True at start, as the bars are visible.
     */
    private boolean barVisible = true;


    public void addMainBrigeListener(MainBridgeListener mainBridgeListener) {
        if (mainBridgeListener != null)
            mainBrigeliListeners.add(mainBridgeListener);
    }

    public void removeMainBrigeListener(MainBridgeListener mainBridgeListener) {
        if (mainBridgeListener != null)
            mainBrigeliListeners.remove(mainBridgeListener);
    }


    /**
     * Every listener receives the request; nothing is returned to the caller.
     */
    @Override
    public void openOrderPage(String params) {
        if (EmptyUtils.isNotEmpty(mainBrigeliListeners)) {
            for (int i = 0; i < mainBrigeliListeners.size(); i++) {
                mainBrigeliListeners.get(i).openOrder(params);
            }
        }
    }

    @Override
    public void openSharePage(String params, JBCallback callback) {
        if (EmptyUtils.isNotEmpty(mainBrigeliListeners)) {
            for (int i = 0; i < mainBrigeliListeners.size(); i++) {
                mainBrigeliListeners.get(i).openShare(params, callback);
            }
        }
    }

    @Override
    public void injectShareContent(String params) {
        if (EmptyUtils.isNotEmpty(mainBrigeliListeners)) {
            for (int i = 0; i < mainBrigeliListeners.size(); i++) {
                mainBrigeliListeners.get(i).injectShareContent2(params);
            }
        }
    }

    @Override
    public void shareWXToFriend(String paramStr, JBCallback callback) {
        if (EmptyUtils.isNotEmpty(mainBrigeliListeners)) {
            for (int i = 0; i < mainBrigeliListeners.size(); i++) {
                mainBrigeliListeners.get(i).shareWXToFriend2(paramStr, callback);
            }
        }
    }

    @Override
    public void shareWXToTimeLine(String paramStr, JBCallback callback) {
        if (EmptyUtils.isNotEmpty(mainBrigeliListeners)) {
            for (int i = 0; i < mainBrigeliListeners.size(); i++) {
                mainBrigeliListeners.get(i).shareWXToTimeLine2(paramStr, callback);
            }
        }
    }

    @Override
    public void shareToPlatform(String platformName, String paramStr, JBCallback callback) {
        if (EmptyUtils.isNotEmpty(mainBrigeliListeners)) {
            for (int i = 0; i < mainBrigeliListeners.size(); i++) {
                mainBrigeliListeners.get(i).shareToPlatform2(platformName, paramStr, callback);
            }
        }
    }

    @Override
    public void injectShareInvite(String title, String description, String imageUrl, String shareLinkUrl, String type) {
        if (EmptyUtils.isNotEmpty(mainBrigeliListeners)) {
            for (int i = 0; i < mainBrigeliListeners.size(); i++) {
                mainBrigeliListeners.get(i).injectShareInvite2(title, description, imageUrl, shareLinkUrl, type);
            }
        }
    }


}
