/*
 * Base activity for the app's screens. It registers itself in the activity stack, binds the audio
 * and download services, and relays player broadcasts to registered MusicStateListener objects and
 * to the player-window hooks inherited from PlayerWindowActivity. onCreate builds the request
 * lists, loading dialog, share listener and listener list, so it must run before the other
 * members; onDestroy releases them. Requests and AsyncTasks added through addRequest,
 * addJsonRequest and addRequestTask are cancelled together on destroy. The static isActive flag,
 * shared by all instances, lets onStart and onStop detect when the whole app enters or leaves the
 * foreground.
 */
package com.welrovex.danke.base;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v4.view.LayoutInflaterFactory;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.CloudPanActivity;
import com.welrovex.danke.bean.AudioNoSerBean;
import com.welrovex.danke.bean.BookVerifyBean;
import com.welrovex.danke.global.LoadingDialog;
import com.welrovex.danke.global.ShareHelper;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.manager.ActivityStackManager;
import com.welrovex.danke.manager.MusicDownloadManager;
import com.welrovex.danke.manager.SearchHistoryManager;
import com.welrovex.danke.manager.VideoCacheManager;
import com.welrovex.danke.net.BaseJsonRequest;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.other.ShareUiListener;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.LogUtils;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.danke.util.StatusBarUtils;
import com.welrovex.danke.widget.audio.AudioServiceClient;
import com.welrovex.danke.widget.audio.MusicStateListener;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;
import com.yanzhenjie.permission.Permission;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/**
 * 整个app所有activity需要继承这个activity
 */
public class BaseActivity extends PlayerWindowActivity implements ServiceConnection {

    /**
     * Shared by every activity: true while the app is foreground. onStart sets it only on the
     * first start after a background period, and onStop clears it only when CommonUtils reports
     * the app is no longer foreground.
     */
    public static boolean isActive;
    /**
     * Created in onCreate, so adding a request before super.onCreate throws NullPointerException;
     * every entry is destroyed and the list cleared in onDestroy.
     */
    private ArrayList<BaseRequest> requests;
    private ArrayList<BaseJsonRequest> jsonRequests;
    private ArrayList<AsyncTask> requestTasks;

    public LoadingDialog commonPopUp;

    /**
     * Set in onStart, not onCreate, and cleared in onDestroy; every player callback below returns
     * early while it is false, so broadcasts arriving before the first onStart are dropped.
     */
    public boolean isCreated;
    /**
     * True between onResume and onPause; the delayed share-success check in onRestart reads it.
     */
    public boolean isResume;
    /**
     * When true at onRestart, it triggers the delayed share-success toast; both onRestart and
     * onResume reset it to false.
     */
    public boolean isSharing;
    /**
     * When false, touches outside a focused EditText leave the soft keyboard open.
     */
    public boolean touchHideKeyboard = true;

    /**
     * Handle returned by AudioServiceClient.bindService; set to null once unbound, so
     * unbindService does nothing on a second call.
     */
    private AudioServiceClient.ServiceBinding serviceToken;
    private PlayStatusReceiver playStatusReceiver;

    private ArrayList<MusicStateListener> musicStateListeners;  // 监听音乐播放状态的变化的listener集合

    /**
     * Passed to Tencent.onActivityResultData so the SDK can report results for the forwarded
     * request codes.
     */
    public ShareUiListener baseUiListener;
    public IWXAPI api;

    // 权限申请需要的requestCode
    private final int permissionRequestCode = 8008;

    // Context.RECEIVER_NOT_EXPORTED（API 33）
    private static final int receiverFlagNotExported = 0x4;

    public BaseActivity() {
    }

    /**
     * 当前的Activity
     *
     * @return BaseActivity 当前Activity
     */
    public static BaseActivity getCurActivity() {
        // Casts whatever ActivityStackManager reports as the top activity: ClassCastException if
        // it is not a BaseActivity, null if the manager returns null.
        return (BaseActivity) ActivityStackManager.getInstance().getTopActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The factory must be installed before super.onCreate, because AppCompat installs its own
        // factory when none is set, and LayoutInflater rejects a second setFactory with
        // IllegalStateException.
        setBoldTextFactory();
        super.onCreate(savedInstanceState);

        // Pushed here and removed in onDestroy, so getCurActivity sees this activity for its whole
        // lifetime.
        ActivityStackManager.getInstance().push(this);

        requests = new ArrayList<>();
        jsonRequests = new ArrayList<>();
        requestTasks = new ArrayList<>();
        commonPopUp = new LoadingDialog(this);
        baseUiListener = new ShareUiListener(this);

        // This step also creates musicStateListeners, so subclasses may register listeners only
        // after super.onCreate has returned.
        bindPlayerServices();
        MobclickAgent.setDebugMode(false);
        // 关闭Activity自带的页面统计
        MobclickAgent.openActivityDurationTrack(false);

        initStatusBar();
    }

    /**
     * Runs last in onCreate; a subclass overrides it to use a status bar colour other than white.
     */
    public void initStatusBar() {
        StatusBarUtils.setStatusBarColor(this, "#FFFFFF");
    }

    //给 LayoutInflaterFactory 配置粗体
    private void setBoldTextFactory() {
        // Each view is still created by the AppCompat delegate, so AppCompat widget substitution
        // is kept. A TextView whose typeface is bold is reset to the normal typeface and drawn
        // fill-and-stroke with a 1 px stroke, which renders a heavier weight without using the
        // bold face.
        LayoutInflaterCompat.setFactory(LayoutInflater.from(this), new LayoutInflaterFactory() {
            @Override
            public View onCreateView(
                    View parent, String name,
                    Context context, AttributeSet attrs) {
                // 通过 AppCompatActivity 拿到基类 AppCompatDelegate 创建
                AppCompatDelegate delegate = getDelegate();
                View view = delegate.createView(parent, name, context, attrs);

                if (view instanceof TextView) {
                    TextView tv = (TextView) view;
                    TextPaint tp = tv.getPaint();
                    Typeface typegace = tv.getTypeface();
                    // The typeface is null for a TextView that has no typeface set, so the bold
                    // check runs only when both the paint and the typeface exist.
                    if (EmptyUtils.isNotEmpty(tp) && EmptyUtils.isNotEmpty(typegace) && typegace.isBold()) {
                        tv.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                        tp.setStyle(Paint.Style.FILL_AND_STROKE);
                        tp.setStrokeWidth(1);
                    }
                }
                return view;
            }
        });
    }

    //创建基础activity时需要走的方法
    private void bindPlayerServices() {
        // Passed as a WeakReference, so the download manager singleton does not keep this activity
        // reachable; it is released in unbindPlayerServices.
        MusicDownloadManager.getInstance().bindDownloadService(new WeakReference<AppCompatActivity>(this));
        musicStateListeners = new ArrayList<>();
        // This activity is the ServiceConnection, but its connect and disconnect callbacks do
        // nothing; the returned token is what unbinding needs.
        serviceToken = AudioServiceClient.bindService(this, this);
        playStatusReceiver = new PlayStatusReceiver(this);
        // Lists every action PlayStatusReceiver tests for. playstatechanged and change_music are
        // received but ignored there.
        IntentFilter f = new IntentFilter();
        f.addAction("com.welrovex.danke.playstatechanged");
        f.addAction("com.welrovex.danke.metachanged");
        f.addAction("com.welrovex.danke.opencurrentmusic");
        f.addAction("com.welrovex.danke.queuechanged");
        f.addAction("com.welrovex.danke.bufferup");
        f.addAction("com.welrovex.danke.change_music");
        f.addAction("com.welrovex.danke.loading");
        f.addAction("com.welrovex.danke.prepareding");
        f.addAction("com.welrovex.danke.audiocomplete");
        f.addAction("com.welrovex.danke.nonextaudio");
        f.addAction("com.welrovex.danke.nopreaudio");
        f.addAction("com.welrovex.danke.timemodeaudiofinish");
        f.addAction("com.welrovex.danke.playerwindowshowtype");
        f.addAction("com.welrovex.danke.startplay");
        f.addAction("com.welrovex.danke.bookverifygetsuccessaction");
        f.addAction("com.welrovex.danke.bookverifydialogshowaction");
        // On API 33 and above the not-exported flag stops other apps from delivering broadcasts to
        // this receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(playStatusReceiver, new IntentFilter(f), receiverFlagNotExported);
            return;
        }
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(playStatusReceiver, new IntentFilter(f), receiverFlagNotExported);
        } else {
            // Below API 33, a sender must hold this package's PLAY_STATUS permission; the null
            // handler makes onReceive run on the main thread.
            registerReceiver(playStatusReceiver, new IntentFilter(f), getPackageName() + ".permission.PLAY_STATUS", null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only these three codes are forwarded to the Tencent SDK. The code used when opening the
        // permission settings page goes to permissionSettingAction.
        if (requestCode == 10103 || requestCode == 10104 || requestCode == 11103) {
            Tencent.onActivityResultData(requestCode, resultCode, data, baseUiListener);
        }else if(requestCode == permissionRequestCode){
            permissionSettingAction();
        }
    }

    /**
     * Runs on return from the settings page opened by showSettingDialog. It is empty here, so a
     * screen that must recheck permissions overrides it.
     */
    public void permissionSettingAction(){
        // 需要在子activity自定义处理
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // 分享返回后延迟提示分享成功
        if (isSharing) {
            // Cleared before posting, so a second restart without a new share does not show the
            // toast again.
            isSharing = false;
            // The delay runs 500 ms after onRestart. The success callback and toast fire only if
            // isResume is true at that moment.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isResume) {
                        ShareHelper.sendShareSuccessBroadcast();
                        T.showShort(BaseActivity.this, "分享成功");
                    }
                }
            }, 500);
        }
    }

    // 固定字体缩放比例为1
    @Override
    public Resources getResources() {
        // Runs on every resource lookup. It writes fontScale 1 back into the shared Configuration
        // only when the system scale differs, so sp text sizes ignore the user's font-size
        // setting.
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        if (configuration.fontScale != 1.0f) {
            configuration.fontScale = 1.0f;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pages are tracked manually under the concrete subclass name, because onCreate switches
        // off the SDK's automatic activity duration tracking.
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);
        // Clears a share flag left set when the activity was only paused and never stopped, so no
        // later restart reports a stale share success.
        isSharing = false;
        isResume = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
        isResume = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only the first activity to start after a background period runs these foreground hooks.
        // The analytics event is sent with empty properties, and any exception is printed and
        // swallowed.
        if (!isActive) {
            isActive = true;
            CloudPanActivity.gotoForeground();
            statisticTime("start_time");
            UserSessionManager.getInstance().onAppForeground();
            try {
                JSONObject properties = new JSONObject();
                SensorsDataAPI.sharedInstance().track("activate", properties);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Each activity marks itself created here, which opens the isCreated guard on the player
        // callbacks.
        isCreated = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Every stop checks foreground state for the whole app, so switching between this app's
        // activities skips these steps. Only a real move to the background saves the play queue,
        // deactivates the video cache and saves search history.
        if (!CommonUtils.isAppInForeground()) {
            isActive = false;
            CloudPanActivity.gotoBackground();
            statisticTime("stop_time");
            AudioServiceClient.saveQueue(true);
            VideoCacheManager.getInstance().setActive(false);
            SearchHistoryManager.getInstance().saveHistory();
        }
    }

    /**
     * @param time_key 出入参数 start_time 用来获取app启动时间  stop_time 用来获取app停止时间
     */
    public void statisticTime(String time_key) {
        UserSessionManager.getInstance();
        // Does nothing for a logged-out user. Otherwise it stores the current time in milliseconds
        // under time_key in the last_login group.
        if (UserSessionManager.isLoggedIn()) {
            SharedPrefsStore.getInstance().putLong("last_login", time_key, Calendar.getInstance().getTimeInMillis());
            if ("stop_time".equalsIgnoreCase(time_key)) {
                long stop = SharedPrefsStore.getInstance().getLong("last_login", "stop_time", 0);
                long start = SharedPrefsStore.getInstance().getLong("last_login", "start_time", 0);
                // Example: start 1000 and stop 61000 give 60000 ms, which is added to the total
                // from UserSessionManager. A missing stamp (read as 0) or a non-positive duration
                // skips the update.
                long duration = stop - start;
                if (duration > 0 && stop > 0 && start > 0) {
                    SharedPrefsStore.getInstance().putLong("last_login", "total_time", duration + UserSessionManager.getInstance().getTotalTime());
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Services are unbound and the receiver unregistered first, so no broadcast reaches a
        // destroyed activity. Dialogs, requests and tasks are then released, and the activity
        // leaves the stack last.
        super.onDestroy();
        unbindPlayerServices();
        commonPopUp.dismiss();
        ShareHelper.dismissDialog();
        cancelRequests();
        cancelJsonRequests();
        cancelRequestTasks();
        CommonUtils.fixInputMethodLeak(this);
        ActivityStackManager.getInstance().remove(this);
        isCreated = false;
    }

    private void unbindPlayerServices() {
        MusicDownloadManager.getInstance().release();
        unbindService();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this must run once for the one registration made in onCreate.
        if (EmptyUtils.isNotEmpty(playStatusReceiver)) {
            unregisterReceiver(playStatusReceiver);
        }
        // Drops every remaining listener, including fragments that never removed themselves.
        musicStateListeners.clear();
    }

    /**
     * Public, so a subclass can unbind early; onDestroy calling it again is then a no-op because
     * the token is already null.
     */
    public void unbindService() {
        if (serviceToken != null) {
            AudioServiceClient.unbindService(serviceToken);
            serviceToken = null;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        //判断点击事件是否在EditText内，如果不在EditText内则自动隐藏键盘
        if (event.getAction() == MotionEvent.ACTION_DOWN && touchHideKeyboard) {
            View v = getCurrentFocus();
            if (isTouchOutsideEditText(v, event)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // With HIDE_NOT_ALWAYS, a keyboard the user opened explicitly stays open.
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Returns true only when the focused view is an EditText and the touch lies outside its window
     * bounds. Edges count as outside: with left 100 and width 200, x of 100 or 300 hides the
     * keyboard and x of 150 does not. Any other focused view, or none, keeps the keyboard.
     */
    private boolean isTouchOutsideEditText(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击位置在编辑框内，不自动隐藏
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * 记录请求，页面销毁时统一取消
     */
    public void addRequest(BaseRequest request) {
        // Each recorded request is destroyed in onDestroy.
        requests.add(request);
    }

    public void addJsonRequest(BaseJsonRequest request) {
        jsonRequests.add(request);
    }

    public void addRequestTask(AsyncTask task) {
        requestTasks.add(task);
    }

    private void cancelRequests() {
        for (BaseRequest request : requests) {
            if (request != null) {
                // Null entries are skipped; the list is cleared afterwards so destroyed requests
                // are no longer referenced.
                request.destory();
            }
        }
        requests.clear();
    }

    private void cancelJsonRequests() {
        for (BaseJsonRequest request : jsonRequests) {
            if (request != null) {
                request.destory();
            }
        }
        jsonRequests.clear();
    }

    private void cancelRequestTasks() {
        for (AsyncTask task : requestTasks) {
            if (task != null) {
                // cancel(true) may interrupt a task that is already running; tasks that have
                // finished are unaffected.
                task.cancel(true);
            }
        }
        requestTasks.clear();
    }

    /**
     * Binding is managed through serviceToken, so neither connection callback needs to act.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // 不需要处理
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // 不需要处理
    }

    /**
     * 音乐数据改变，比如标题，歌手，专辑，状态等等
     */
    public synchronized void updatMetaChange() {
        // Synchronized, unlike the other callbacks. Listeners are notified first, then the player
        // window is shown and refreshed. When a point count is needed, the view stays visible only
        // while AudioServiceClient's position timer is active.
        if (!isCreated) {
            return;
        }
        for (MusicStateListener msl : musicStateListeners) {
            if (msl != null) {
                msl.onMusicMetaChanged();
            }
        }
        showPlayerWindow(false);
        updatePlayerWindow();
        if (pointCountNeedShow()) {
            if (AudioServiceClient.isPositionTimerActive()) {
                showPointCountView();
            } else {
                hidePointCountView();
            }
        }
    }

    /**
     * 播放状态改变
     */
    public void updatePlayState() {
        // PlayStatusReceiver does not call this method, because it ignores playstatechanged.
        if (!isCreated) {
            return;
        }
        for (MusicStateListener msl : musicStateListeners) {
            if (msl != null) {
                msl.onPlayStateChanged();
            }
        }
    }

    /**
     * 缓冲进度
     */
    public void updateBuffer(int progress) {
        // Beyond the guard this has no effect, so an override is the only way to react to buffer
        // progress.
        if (!isCreated) {
            return;
        }
    }

    /**
     * 是否正在准备资源
     */
    public void preparedIng(boolean isPrepared) {
        if (!isCreated) {
            return;
        }
        for (MusicStateListener msl : musicStateListeners) {
            if (msl != null) {
                msl.onPreparing(isPrepared);
            }
        }
        // After the listeners, the player window hook inherited from PlayerWindowActivity gets the
        // same flag.
        preparedIngPlayerWindow(isPrepared);
    }

    /**
     * 正在加载资源
     */
    public void loading() {
        if (!isCreated) {
            return;
        }
        for (MusicStateListener msl : musicStateListeners) {
            if (msl != null) {
                msl.onLoading();
            }
        }
        // Listeners are notified before the player window shows its loading state.
        loadingPlayerWindow();
    }

    /**
     * 播放音频完毕
     */
    public void audioCompletion() {
        if (!isCreated) {
            return;
        }
        for (MusicStateListener msl : musicStateListeners) {
            if (msl != null) {
                msl.onAudioCompletion();
            }
        }
        // Listeners are notified before the player window handles completion.
        audioCompletionPlayerWindow();
    }


    public void openCurrentMusic() {
        // Only listeners are told here; the player window is not updated.
        if (!isCreated) {
            return;
        }
        for (MusicStateListener msl : musicStateListeners) {
            if (msl != null) {
                msl.onOpenCurrentMusic();
            }
        }
    }

    public void bookVerifySuccess(long courseId) {
        if (!isCreated) {
            return;
        }
        for (MusicStateListener msl : musicStateListeners) {
            if (msl != null) {
                msl.onBookVerifySuccess(courseId);
            }
        }
        // A point count is recorded only when one is needed and both the current audio bean and
        // its verify record for courseId exist; otherwise only the listeners are told.
        if (pointCountNeedShow()) {
            AudioNoSerBean audioNoSerBean = AudioServiceClient.getAudioNoSerBean();
            if (EmptyUtils.isNotEmpty(audioNoSerBean)) {
                BookVerifyBean bookVerifyBean = audioNoSerBean.getBookVerify(courseId);
                if (EmptyUtils.isNotEmpty(bookVerifyBean)) {
                    pointCountSuccess(bookVerifyBean);
                }
            }
        }
    }

    public void bookVerifyDialogShow(String pic) {
        // Only the guard runs here; pic may be null when the broadcast carried no extra.
        if (!isCreated) {
            return;
        }
    }

    /**
     * 未找到下一个资源音频
     *
     * @param musicAlbumType
     */
    public void noNextAudio(String musicAlbumType) {
        // Has no effect beyond the guard, as do noPreAudio and timeModeFinish; musicAlbumType may
        // be null.
        if (!isCreated) {
            return;
        }
    }


    public void noPreAudio(String musicAlbumType) {
        if (!isCreated) {
            return;
        }
    }


    public void timeModeFinish() {
        if (!isCreated) {
            return;
        }
    }

    public void playWindowShowType() {
        if (!isCreated) {
            return;
        }
        // Only the player window is updated; listeners are not notified.
        updatePlayerShowType();
    }

    /**
     * 歌曲队列更新了
     */
    public void updateQueue() {
        // Fragments hear about queue changes only through this listener loop.
        if (!isCreated) {
            return;
        }
        for (MusicStateListener msl : musicStateListeners) {
            if (msl != null) {
                msl.onQueueChanged();
            }
        }
    }

    /**
     * 注册监听音乐的改变
     */
    public void setMusicStateListenerListener(MusicStateListener musicStateListener) {
        // Null is ignored, but duplicates are not: a listener added twice gets each callback
        // twice, and one remove call drops only its first occurrence.
        if (musicStateListener != null) {
            musicStateListeners.add(musicStateListener);
        }
    }

    /**
     * 移除监听音乐的改变
     */
    public void removeMusicStateListenerListener(MusicStateListener musicStateListener) {
        if (musicStateListener != null) {
            musicStateListeners.remove(musicStateListener);
        }
    }

    /**
     * 动态注册广播
     */
    public static final class PlayStatusReceiver extends BroadcastReceiver {
        /**
         * A weak reference, so the registered receiver does not keep the activity reachable; a
         * broadcast that arrives after the activity is collected is ignored.
         */
        private final WeakReference<BaseActivity> activityRef;

        public PlayStatusReceiver(BaseActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every received action is logged before dispatch, including the ones ignored below.
            LogUtils.log("onReceive", "BaseActivity Receive = " + action);
            BaseActivity activity = activityRef.get();
            if (activity != null) {
                if (action.equals("com.welrovex.danke.metachanged")) {
                    activity.updatMetaChange();
                } else if (action.equals("com.welrovex.danke.playstatechanged")) {
                    // 不处理
                } else if (action.equals("com.welrovex.danke.bufferup")) {
                    // A missing progress extra is read as 0.
                    int progress = intent.getIntExtra("progress", 0);
                    activity.updateBuffer(progress);
                } else if (action.equals("com.welrovex.danke.prepareding")) {
                    // A missing extra is read as false.
                    boolean isPreparedIng = intent.getBooleanExtra("isPreparedIng", false);
                    activity.preparedIng(isPreparedIng);
                } else if (action.equals("com.welrovex.danke.loading")) {
                    activity.loading();
                } else if (action.equals("com.welrovex.danke.queuechanged")) {
                    activity.updateQueue();
                } else if (action.equals("com.welrovex.danke.change_music")) {
                    // 不处理
                } else if (action.equals("com.welrovex.danke.audiocomplete")) {
                    activity.audioCompletion();
                } else if (action.equals("com.welrovex.danke.playerwindowshowtype")) {
                    activity.playWindowShowType();
                } else if (action.equals("com.welrovex.danke.startplay")) {
                    // 开始播放时重置状态
                    if (UserSessionManager.sessionState == 3 || UserSessionManager.sessionState == 4) {
                        UserSessionManager.sessionState = 0;
                    }
                    UserSessionManager.pendingCount = 0;
                } else if (action.equals("com.welrovex.danke.opencurrentmusic")) {
                    activity.openCurrentMusic();
                } else if (action.equals("com.welrovex.danke.bookverifygetsuccessaction")) {
                    // A missing courseId extra is read as 0.
                    long courseId = intent.getLongExtra("courseId", 0);
                    activity.bookVerifySuccess(courseId);
                } else if (action.equals("com.welrovex.danke.bookverifydialogshowaction")) {
                    String pic = intent.getStringExtra("pic");
                    activity.bookVerifyDialogShow(pic);
                } else if (action.equals("com.welrovex.danke.nonextaudio")) {
                    String musicAlbumType = intent.getStringExtra("musicAlbumType");
                    activity.noNextAudio(musicAlbumType);
                } else if (action.equals("com.welrovex.danke.nopreaudio")) {
                    String musicAlbumType = intent.getStringExtra("musicAlbumType");
                    activity.noPreAudio(musicAlbumType);
                } else if (action.equals("com.welrovex.danke.timemodeaudiofinish")) {
                    activity.timeModeFinish();
                }
            }
        }
    }

    /**
     * 显示同意权限的dialog
     */
    public void showSettingDialog(List<String> permissions) {
        // Permission strings are turned into readable names, one per line, after the failure
        // message. The dialog cannot be cancelled. The settings button opens the app's permission
        // page with permissionRequestCode, so returning from it reaches onActivityResult and then
        // permissionSettingAction. Cancel only records the click.
        List<String> permissionNames = Permission.transformText(this, permissions);

        String message = TextUtils.join("\n", permissionNames);
        String messageFinal = getString(R.string.permission_message_permission_failed) + message;

        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.permission_title_permission_failed)
                .setMessage(messageFinal)
                .setPositiveButton(R.string.permission_setting, new DialogInterface.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(DialogInterface dialog, int which) {
                        openPermissionSettings();
                        // Records the dialog click for Sensors auto-tracking after the settings
                        // page is opened.
                        SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                    }
                })
                .setNegativeButton(R.string.permission_cancel,new DialogInterface.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(DialogInterface dialog, int which) {
                        SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                    }
                })
                .show();

    }


    private void openPermissionSettings() {
        // The request code passed here is the one onActivityResult matches to call
        // permissionSettingAction.
        com.yanzhenjie.permission.AndPermission.with(this).runtime().setting().start(permissionRequestCode);
    }

}
