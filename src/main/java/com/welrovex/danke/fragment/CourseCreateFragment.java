/*
 * Lists the courses created by the logged-in user, with a type filter, buttons to create a course
 * or open the cloud pan, and a per-course options dialog for publishing, making a poster, copying,
 * deleting and taking a course offline. Every list load goes through loadCreatedCourses, which
 * stores the response in a field and sends message 105 or 102. onDataDone, onLoadSuccess and
 * onLoadFailed then update the adapter, the visibility of the filter controls and the EmptyView
 * state. A broadcast receiver on the host activity listens for user-change and refresh actions. If
 * one arrives while the page is not started, pendingRefresh is set so that trackPageStart
 * refreshes later. Copy, delete and offline requests reload the whole list after they succeed.
 */
package com.welrovex.danke.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.CreatedCourseAdapter;
import com.welrovex.danke.activity.CloudPanActivity;
import com.welrovex.danke.activity.CoursePosterActivity;
import com.welrovex.danke.activity.CreateCourseActivity;
import com.welrovex.danke.activity.LoginFirstActivity;
import com.welrovex.danke.activity.PublishAlbumActivity;
import com.welrovex.danke.base.BaseLoadListFragment;
import com.welrovex.danke.global.AlbumFilterPopup;
import com.welrovex.danke.global.AlbumMoreDialog;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.CopyAlbumData;
import com.welrovex.danke.net.data.CreateCourseData;
import com.welrovex.danke.net.data.DeleteAlbumData;
import com.welrovex.danke.net.data.GetMyCreatedCoursesData;
import com.welrovex.danke.net.data.OfflineAlbumData;
import com.welrovex.danke.receiver.SupportBroadcastReceiver;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.widget.ShaderDrawable;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;

/**
 * 创建的课程列表fragment
 */
public class CourseCreateFragment extends BaseLoadListFragment implements SupportBroadcastReceiver.ReceiverCallback {
    private CreatedCourseAdapter courseAdapter;
    private GetMyCreatedCoursesData createdCoursesRequest;
    private GetMyCreatedCoursesData.MyCreatedCoursesResponse createdCoursesResponse;
    private EmptyView emptyView;
    private View topShadow;
    private View bottomShadow;
    private ImageView filterIcon;
    private TextView filterText;
    /**
     * Set when a refresh broadcast arrives while resumed is false, and checked in trackPageStart.
     */
    private boolean pendingRefresh = false;
    /**
     * True between trackPageStart and trackPageEnd. It decides whether a broadcast refreshes now
     * or is deferred.
     */
    private boolean resumed = false;
    /**
     * An empty string means no filter. It is copied into the request as type on every load.
     */
    private String courseType = "";
    /**
     * Created on first registration and reused afterwards. It is unregistered in onDestroy.
     */
    private SupportBroadcastReceiver receiver;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = View.inflate(activity, R.layout.fragment_course_create, null);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        topShadow = view.findViewById(R.id.shadow_top);
        bottomShadow = view.findViewById(R.id.shadow_bottom);
        // Both gradients use the same colour with alpha 0x06 at one end and 0x00 at the other,
        // swapped between them, so the top and bottom shadows fade in opposite directions.
        ShaderDrawable drawable = new ShaderDrawable(Color.parseColor("#0615213C"), Color.parseColor("#0015213C"), 0);
        ShaderDrawable drawable2 = new ShaderDrawable(Color.parseColor("#0015213C"), Color.parseColor("#0615213C"), 0);
        topShadow.setBackgroundDrawable(drawable);
        bottomShadow.setBackgroundDrawable(drawable2);
        initRecyclerView();
        courseAdapter = new CreatedCourseAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(courseAdapter);
        // The request object is shared by every load; only its type field is updated, in
        // loadCreatedCourses.
        createdCoursesRequest = new GetMyCreatedCoursesData();
        filterIcon = (ImageView) view.findViewById(R.id.fcc_iv_filter);
        filterText = (TextView) view.findViewById(R.id.fcc_tv_filter);
        view.findViewById(R.id.fcc_iv_create).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Both buttons send a logged-out user to the login screen instead, and the click
                // is tracked in either case.
                if (UserSessionManager.isLoggedIn()) {
                    startActivity(new Intent(getActivity(), CreateCourseActivity.class));
                } else {
                    LoginFirstActivity.startLoginFirstActivity(getActivity(), false, 0);
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        view.findViewById(R.id.fcc_iv_cloud_pan).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                if (UserSessionManager.isLoggedIn()) {
                    CloudPanActivity.startCloudPanActivity(getActivity());
                } else {
                    LoginFirstActivity.startLoginFirstActivity(getActivity(), false, 0);
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        // One listener is shared by the filter icon and the filter label, so tapping either one
        // opens the same popup.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View v) {
                new AlbumFilterPopup(getActivity(), courseType, new AlbumFilterPopup.OnFilterSelectedListener() {
                    @Override
                    public void onFilterSelected(String type) {
                        // Any value other than VIDEO, AUDIO or TEXT (case-insensitive), including
                        // the empty string, shows "全部". The list is reloaded at once with the new
                        // type.
                        courseType = type;
                        if ("VIDEO".equalsIgnoreCase(courseType)) {
                            filterText.setText("视频课");
                        } else if ("AUDIO".equalsIgnoreCase(courseType)) {
                            filterText.setText("音频");
                        } else if ("TEXT".equalsIgnoreCase(courseType)) {
                            filterText.setText("图文课");
                        } else {
                            filterText.setText("全部");
                        }
                        loadCreatedCourses();
                    }
                }, filterText).show();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        };
        filterIcon.setOnClickListener(onClickListener);
        filterText.setOnClickListener(onClickListener);

        emptyView = new EmptyView(activity);
        // The type starts at 16; onDataDone switches between 16 and 17 depending on whether a
        // filter is active.
        emptyView.emptyType = 16;
        emptyView.wrapView(view.findViewById(R.id.fb_fl_empty));
        emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {
            @Override
            public void onEmptyClick(View v) {
                // Only clicks on the refresh layout reload; any other click inside the empty view
                // does nothing.
                if (v.getId() == R.id.empty_ll_refresh_layout) {
                    emptyView.setState(3);
                    loadCreatedCourses();
                }
            }
        });
        // State 3 is set before the login check. A logged-out user is switched straight to state 5
        // with the filter hidden, and no request is sent.
        emptyView.setState(3);
        if (UserSessionManager.isLoggedIn()) {
            loadCreatedCourses();
        } else {
            emptyView.setState(5);
            filterIcon.setVisibility(View.GONE);
            filterText.setVisibility(View.GONE);
        }
        registerRefreshReceiver();
    }

    private void registerRefreshReceiver() {
        if (receiver == null) {
            receiver = new SupportBroadcastReceiver();
        }
        receiver.setCallback(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welrovex.danke.changeuser");
        intentFilter.addAction("com.welrovex.danke.refreshcreatedcourseaction");
        // The receiver is registered on the host activity, not on the fragment, so it must be
        // unregistered against the same activity in onDestroy.
        getActivity().registerReceiver(receiver, intentFilter);
    }

    private void unregisterRefreshReceiver() {
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
    }

    @Override
    public void trackPageStart() {
        super.trackPageStart();
        resumed = true;
        // A refresh deferred by onReceive runs here, the next time the page is started.
        if (pendingRefresh) {
            refreshData();
        }
    }

    @Override
    public void trackPageEnd() {
        super.trackPageEnd();
        resumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterRefreshReceiver();
    }

    /**
     * The listener callbacks capture the course passed in. position is not read here.
     */
    public void showCourseOptions(int position, final CreateCourseData.CreateCourseResponse responses) {
        new AlbumMoreDialog(getActivity(), new AlbumMoreDialog.AlbumMoreListener() {
            @Override
            public void onPublish() {
                // If startDate is 0 or negative, the current time in milliseconds is passed as the
                // start time instead.
                PublishAlbumActivity.startPublishAlbumActivity(getActivity(), responses.id, responses.size, responses.startDate <= 0 ? System.currentTimeMillis() : responses.startDate, 0);
            }

            @Override
            public void onPoster() {
                CoursePosterActivity.actionToCoursePosterActivity(getActivity(), responses.id);
            }

            @Override
            public void onCopy() {
                copyAlbum(responses);
            }

            @Override
            public void onOffline() {
                // An unpublished course is deleted. A published one has its offline flag flipped,
                // so an offline course is brought back and an online one is taken down.
                if (!responses.hasPublished) {
                    deleteAlbum(responses);
                } else {
                    setAlbumOffline(responses, !responses.hasOffline);
                }
            }
        }, responses).show();
    }

    /**
     * 复制专辑
     */
    private void copyAlbum(final CreateCourseData.CreateCourseResponse albumResponse) {
        // Copy, delete and offline all follow one pattern: fill the id, call toParams, and send
        // the request without addRequest. Only errorCode 0 posts a reload to handler; a failure
        // triggers nothing here.
        CopyAlbumData data = new CopyAlbumData();
        data.id = albumResponse.id;
        data.toParams();

        RequestApi.getInstance().copyAlbum(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData request, int errorCode, String errorMsg, BaseResponse<BaseResponseData> response) {
                if (errorCode == 0) {
                    // Posting to handler runs loadCreatedCourses on the handler's thread rather
                    // than inside the network callback.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadCreatedCourses();
                        }
                    });
                }
            }
        });
    }

    /**
     * 删除专辑
     */
    private void deleteAlbum(CreateCourseData.CreateCourseResponse albumResponse) {
        DeleteAlbumData data = new DeleteAlbumData();
        data.id = albumResponse.id;
        data.toParams();

        RequestApi.getInstance().deleteAlbum(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData request, int errorCode, String errorMsg, BaseResponse<BaseResponseData> response) {
                if (errorCode == 0) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadCreatedCourses();
                        }
                    });
                }
            }
        });
    }

    private void setAlbumOffline(CreateCourseData.CreateCourseResponse albumResponse, boolean offline) {
        OfflineAlbumData data = new OfflineAlbumData();
        data.id = albumResponse.id;
        // offline is the already inverted value chosen in onOffline.
        data.offline = offline;
        data.toParams();

        RequestApi.getInstance().offlineAlbum(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData request, int errorCode, String errorMsg, BaseResponse<BaseResponseData> response) {
                if (errorCode == 0) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadCreatedCourses();
                        }
                    });
                }
            }
        });
    }

    private void loadCreatedCourses() {
        // The EmptyView is reset to state 3 on every load. No page number is set, so each call
        // sends the same request apart from the type.
        emptyView.setState(3);
        createdCoursesRequest.type = courseType;
        addRequest(RequestApi.getInstance().getMyCreatedCourses(createdCoursesRequest, new BaseRequest.BaseResponseListener<GetMyCreatedCoursesData.MyCreatedCoursesResponse>() {
            @Override
            public void onResponse(BaseRequestData request, int errorCode, final String errorMsg, final BaseResponse<GetMyCreatedCoursesData.MyCreatedCoursesResponse> response) {
                if (errorCode == 0) {
                    createdCoursesResponse = response.data;
                    // A successful response always sends 105, even when its list is empty;
                    // deciding what to show is left to onDataDone.
                    handler.sendEmptyMessage(105);
                } else {
                    handler.sendEmptyMessage(102);
                }
            }
        }));
    }


    /**
     * 数据加载完成回调方法
     */
    @Override
    public void onDataDone(Message msg) {
        super.onDataDone(msg);
        // When the response is null (for example, after a refresh while logged out), the adapter
        // keeps its current rows.
        if (createdCoursesResponse != null) {
            courseAdapter.setResponses(createdCoursesResponse.list);
        }
        if (EmptyUtils.isEmpty(createdCoursesResponse) || EmptyUtils.isEmpty(createdCoursesResponse.list)) {
            filterIcon.setVisibility(View.GONE);
            filterText.setVisibility(View.GONE);
            // With no filter, an empty result shows type 16 with the filter hidden. Example:
            // courseType "AUDIO" with an empty list gives type 17 with the filter kept visible, so
            // the user can pick another type.
            if (TextUtils.isEmpty(courseType)) {
                emptyView.emptyType = 16;
            } else {
                emptyView.emptyType = 17;
                filterIcon.setVisibility(View.VISIBLE);
                filterText.setVisibility(View.VISIBLE);
            }
            emptyView.setState(5);
        } else {
            filterIcon.setVisibility(View.VISIBLE);
            filterText.setVisibility(View.VISIBLE);
            emptyView.setState(2);
        }
    }

    @Override
    public void onLoadSuccess(Message msg) {
        super.onLoadSuccess(msg);
        // Unlike onDataDone, this assumes createdCoursesResponse is non-null.
        courseAdapter.setResponses(createdCoursesResponse.list);
        emptyView.setState(2);
    }

    @Override
    public void onLoadFailed(Message msg) {
        super.onLoadFailed(msg);
        filterIcon.setVisibility(View.GONE);
        filterText.setVisibility(View.GONE);
        UserSessionManager.getInstance();
        // A logged-out failure clears the rows and shows state 5. A logged-in failure shows state
        // 4, where the refresh layout click reloads.
        if (!UserSessionManager.isLoggedIn()) {
            courseAdapter.setResponses(new ArrayList<CreateCourseData.CreateCourseResponse>());
            emptyView.setState(5);
        } else {
            emptyView.setState(4);
        }
    }

    @Override
    protected void refreshData() {
        super.refreshData();
        if (UserSessionManager.isLoggedIn()) {
            loadCreatedCourses();
        } else {
            // A logged-out refresh sends no request. It calls onDataDone(null) so the empty-state
            // logic runs against the last stored response.
            onDataDone(null);
        }
    }

    @Override
    public void onLoadMore() {
        UserSessionManager.getInstance();
        // Returns before super.onLoadMore, so a logged-out user triggers no load-more work at all.
        if (!UserSessionManager.isLoggedIn()) {
            return;
        }
        super.onLoadMore();
        loadCreatedCourses();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Actions are compared case-insensitively. On logout, the stored list is also cleared in
        // place, so a later onDataDone sees it as empty.
        if ("com.welrovex.danke.changeuser".equalsIgnoreCase(intent.getAction())) {
            UserSessionManager.getInstance();
            if (!UserSessionManager.isLoggedIn()) {
                if (EmptyUtils.isNotEmpty(createdCoursesResponse)) {
                    createdCoursesResponse.list.clear();
                }
                courseAdapter.setResponses(new ArrayList<CreateCourseData.CreateCourseResponse>());
                emptyView.setState(5);
                filterIcon.setVisibility(View.GONE);
                filterText.setVisibility(View.GONE);
            } else {
                // A login refreshes at once if the page is started, and otherwise waits for
                // trackPageStart.
                if (resumed) {
                    refreshData();
                } else {
                    pendingRefresh = true;
                }

            }
        } else if ("com.welrovex.danke.refreshcreatedcourseaction".equalsIgnoreCase(intent.getAction())) {
            if (resumed) {
                refreshData();
            } else {
                pendingRefresh = true;
            }
        }
    }

    @Override
    public synchronized void dispatchListViewOnScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.dispatchListViewOnScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        View firstChildView = view.getChildAt(0);
        // The top shadow is hidden only when the first item sits exactly at the top. Example:
        // firstVisibleItem 0 with a child top of -5 keeps it visible. The bottom shadow is never
        // changed here.
        if (firstVisibleItem == 0 && EmptyUtils.isNotEmpty(firstChildView) && firstChildView.getTop() == 0) {
            topShadow.setVisibility(View.INVISIBLE);
        } else {
            topShadow.setVisibility(View.VISIBLE);
        }
    }
}
