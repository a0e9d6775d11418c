/*
 * Base fragment that collects requests and tasks for cancellation in onDestroy and runs onLazyLoad
 * once its activity is created and it is visible to the user. From onActivityCreated until
 * onDestroy it is registered as a MusicStateListener on its host. Both the registration and the
 * removal cast getActivity() to BaseActivity, so the host must be a BaseActivity. The music
 * callbacks check isReady and otherwise do nothing here.
 */
package com.welrovex.danke.base;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.welrovex.danke.global.LoadingDialog;
import com.welrovex.danke.net.BaseJsonRequest;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.widget.audio.MusicStateListener;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class BaseFragment extends Fragment implements MusicStateListener{

    /**
     * Assigned in onAttach, which runs before onCreate, so the loading dialog built in onCreate
     * gets a non-null host.
     */
    public AppCompatActivity activity;
    public LoadingDialog commonPopUp;

    private ArrayList<BaseRequest> requests;
    private ArrayList<BaseJsonRequest> jsonRequests;
    private ArrayList<AsyncTask> requestTasks;

    private boolean isActivityCreated; //Fragment与Activity是否onCreate完毕，作为触发setUserVisibleHint的临界点

    private boolean userVisible; //Fragment是否对用户可见

    /**
     * True from onActivityCreated until onDestroy; the music callbacks return early while it is
     * false.
     */
    public boolean isReady; // 本界面的广播状态

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (AppCompatActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, so adding a request before onCreate throws NullPointerException.
        requests = new ArrayList<>();
        jsonRequests = new ArrayList<>();
        requestTasks = new ArrayList<>();
        commonPopUp = new LoadingDialog(activity);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isActivityCreated = true;
        // lazyLoadIfReady is called from both onActivityCreated and setUserVisibleHint because
        // either may come first. The lazy load waits until both have happened.
        lazyLoadIfReady();
        ((BaseActivity) getActivity()).setMusicStateListenerListener(this);
        // Set after registration, so callbacks from the host are handled only after
        // onActivityCreated.
        isReady = true;
    }

    @Override
    @SensorsDataInstrumented
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The flag takes each new hint, so the lazy load runs only if the latest hint is true.
        userVisible = isVisibleToUser;
        lazyLoadIfReady();
        SensorsDataAutoTrackHelper.trackFragmentSetUserVisibleHint(this, isVisibleToUser);
    }

    /**
     * After onLazyLoad both flags reset. Only onActivityCreated sets isActivityCreated again, so a
     * later setUserVisibleHint(true) alone does not reload: the load runs at most once per
     * onActivityCreated.
     */
    private void lazyLoadIfReady() {
        if (isActivityCreated && userVisible) {
            onLazyLoad();
            isActivityCreated = false;
            userVisible = false;
        }
    }

    public void trackPageStart() {
        MobclickAgent.onPageStart(getClass().getName());
    }

    public void trackPageEnd() {
        MobclickAgent.onPageEnd(getClass().getName());
    }

    @Override
    public void onDestroy() {
        // Releases the dialog and every recorded request and task, removes this fragment from the
        // host's listeners, and closes the isReady guard.
        super.onDestroy();
        commonPopUp.dismiss();
        cancelRequests();
        cancelJsonRequests();
        cancelRequestTasks();
        ((BaseActivity) getActivity()).removeMusicStateListenerListener(this);
        isReady = false;
    }

    public void addRequest(BaseRequest request) {
        // Each recorded request is destroyed in onDestroy.
        requests.add(request);
    }

    public void addJsonRequest(BaseJsonRequest request) {
        jsonRequests.add(request);
    }

    /**
     * 取消所有请求
     */
    private void cancelRequests() {
        // Null entries are skipped, and all three lists are cleared after cancelling.
        for (BaseRequest request : requests) {
            if (request != null) {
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
                // cancel(true) may interrupt a running task.
                task.cancel(true);
            }
        }
        requestTasks.clear();
    }


    /**
     * Each callback below returns when isReady is false and otherwise does nothing, so a subclass
     * overrides the ones it needs.
     */
    @Override
    public void onMusicMetaChanged() {
        if (!isReady) {
            return;
        }
    }

    @Override
    public void onQueueChanged() {
        if (!isReady) {
            return;
        }
    }

    @Override
    public void onPlayStateChanged() {
        if (!isReady) {
            return;
        }
    }

    @Override
    public void onBookVerifySuccess(long courseId) {
        if (!isReady) {
            return;
        }
    }

    @Override
    public void onPreparing(boolean isPreparing) {
        if (!isReady) {
            return;
        }
    }

    @Override
    public void onLoading() {
        if (!isReady) {
            return;
        }
    }

    @Override
    public void onAudioCompletion() {
        if (!isReady) {
            return;
        }
    }

    @Override
    public void onOpenCurrentMusic() {
        if (!isReady) {
            return;
        }
    }

    /**
     * Empty hook, run once both the activity-created and user-visible flags are set.
     */
    public void onLazyLoad() {
    }

    @Override
    @SensorsDataInstrumented
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        SensorsDataAutoTrackHelper.trackOnHiddenChanged(this, hidden);
    }

    @Override
    @SensorsDataInstrumented
    public void onResume() {
        super.onResume();
        // Only notifies Sensors auto-tracking.
        SensorsDataAutoTrackHelper.trackFragmentResume(this);
    }

    @Override
    @SensorsDataInstrumented
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SensorsDataAutoTrackHelper.onFragmentViewCreated(this, view, savedInstanceState);
    }
}
