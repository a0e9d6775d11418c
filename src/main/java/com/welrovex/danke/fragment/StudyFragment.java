/*
 * Shows one day of an album, picked by `index`: the course list sits in a header, and the body
 * shows either starred comments or pages of homework. Each network callback stores its result in a
 * field and posts a message code to `handler`, and the UI is changed only in `handleMessage` and
 * `onLoadSuccess`. `onViewCreated` must build the list, header, footer and empty view before
 * `onLazyLoad` starts the first fetch. The results are then bound into those views. A broadcast
 * with the finish-study action refetches everything, and the receiver stays registered from the
 * first lazy load until `onDestroy`.
 */
package com.welrovex.danke.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.PunchAdapter;
import com.welrovex.danke.adapter.ReviewAdapter;
import com.welrovex.danke.adapter.StudyCourseAdapter;
import com.welrovex.danke.activity.BrowseActivity;
import com.welrovex.danke.activity.LoginFirstActivity;
import com.welrovex.danke.activity.PunchActivity;
import com.welrovex.danke.activity.StudyActivity;
import com.welrovex.danke.base.BaseLoadListFragment;
import com.welrovex.danke.base.BaseRecyclerAdapter;
import com.welrovex.danke.callback.PunchListener;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseJsonRequest;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.GetAlbumCommentData;
import com.welrovex.danke.net.data.GetAlbumContentData;
import com.welrovex.danke.net.data.GetTopHomeWorkData;
import com.welrovex.danke.net.data.PostCommentLikeData;
import com.welrovex.danke.receiver.SupportBroadcastReceiver;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.danke.widget.FixRecyclerView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.welrovex.jdxkcompoents.widget.scrollablelayoutlib.ScrollableHelper;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import org.json.JSONObject;

public class StudyFragment extends BaseLoadListFragment implements PunchListener, SupportBroadcastReceiver.ReceiverCallback, ScrollableHelper.ScrollableContainer {
    /**
     * Null until the first successful `fetchAlbumContent` reply. Course clicks, footer clicks,
     * `bindAlbumContent` and `setUserVisibleHint` all read it.
     */
    private GetAlbumContentData.AlbumContentData albumContent;
    private GetAlbumContentData albumContentParams;
    private long albumId;
    private String albumName;
    private long seriesId;
    private long packageId;
    /**
     * `pageNo` is copied from the base class's `curPage` before each homework request, in
     * `onCreate`, `refreshData` and `onLoadMore`.
     */
    private GetTopHomeWorkData homeWorkParams;
    private ReviewAdapter homeWorkAdapter;
    private PunchAdapter commentAdapter;
    /**
     * Holds only the latest homework page, which `onLoadSuccess` either appends or uses to replace
     * the list.
     */
    private GetTopHomeWorkData.TopHomeWorkData homeWork;

    private TextView footerText;

    /**
     * Zero-based day within the album. Analytics reports it plus one, so index 0 is sent as day 1.
     */
    private int index;

    private FixRecyclerView headerRecyclerView;
    private StudyCourseAdapter courseAdapter;

    private SupportBroadcastReceiver receiver;

    private EmptyView emptyView;

    private boolean receiverRegistered = false;
    /**
     * Each field keeps only the newest pending request of its kind, so a new like or unlike
     * destroys the previous one first.
     */
    private BaseJsonRequest<BaseResponseData> likeRequest;
    private BaseJsonRequest<BaseResponseData> cancelLikeRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments bundle must be present. Missing long keys read as 0, and the analytics
        // code below leaves out any id that is not positive.
        Bundle bundle = getArguments();
        albumId = bundle.getLong("albumId");
        packageId = bundle.getLong("packageId");
        seriesId = bundle.getLong("seriesId");
        index = bundle.getInt("index");
        albumName = bundle.getString("albumName");
        albumContentParams = new GetAlbumContentData();
        albumContentParams.albumId = albumId;
        albumContentParams.index = index;

        homeWorkParams = new GetTopHomeWorkData();
        homeWorkParams.albumId = albumId;
        homeWorkParams.index = index;
        homeWorkParams.pageNo = curPage;
        // Created in `onCreate` so that `initHeader` can attach it to the header RecyclerView once
        // the view exists.
        courseAdapter = new StudyCourseAdapter(0);
        courseAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, long itemId) {
                // Only in-range positions pass. With 3 courses, positions 0 to 2 are accepted and
                // anything else is ignored.
                if (!(position < 0 || position > (courseAdapter.getDataCount() - 1))) {
                    GetAlbumContentData.AlbumContentData.CoursesBean coursesBean = (GetAlbumContentData.AlbumContentData.CoursesBean) courseAdapter.getItem(position);
                    // Locked courses do nothing on click, with no message to the user.
                    if (coursesBean.isLocked) {
                        return;
                    }
                    if (UserSessionManager.getInstance().isLoggedIn()) {
                        try {
                            JSONObject properties = new JSONObject();
                            properties.put("courseId", coursesBean.id);
                            if (albumId > 0) properties.put("albumId", albumId);
                            if (packageId > 0) properties.put("packageId", packageId);
                            if (seriesId > 0) properties.put("seriesId", seriesId);
                            properties.put("day", index + 1);
                            // Safe to read here because course items are set only in
                            // `bindAlbumContent`, after `albumContent` has been assigned.
                            properties.put("albumName", albumContent.title);
                            SensorsDataAPI.sharedInstance().track("learnCourse", properties);
                        } catch (Exception e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                        BrowseActivity.startBrowseActivity(activity, coursesBean.id, albumContent.id, albumContent.title, coursesBean.title, "课程", "普通课", "TEXT");
                    } else {
                        // A guest is sent to the login screen instead, and the course is not
                        // opened.
                        Intent intent = new Intent(getActivity(), LoginFirstActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = View.inflate(activity, R.layout.study_fragment, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        // `initHeader` and `initFooter` add views to `listView`, so `initListView` has to run
        // before them.
        initListView();
        setLoadingView();
        initHeader();
        initFooter();
        // A placeholder adapter with no punch listener. `bindAlbumContent` replaces it when the
        // content says to show comments.
        commentAdapter = new PunchAdapter(1, false);
        listView.setAdapter(commentAdapter);
        emptyView = new EmptyView(activity);
        emptyView.emptyType = 3;
        emptyView.wrapView(view.findViewById(R.id.sf_fl_empty));
    }

    @Override
    public void onLazyLoad() {
        super.onLazyLoad();
        // Loading and receiver registration wait until the base class calls onLazyLoad, not view
        // creation.
        fetchAlbumContent();
        registerReceiver();
    }

    private void registerReceiver() {
        // The flag keeps repeated onLazyLoad calls from registering the same receiver twice.
        if (!receiverRegistered) {
            if (receiver == null) {
                receiver = new SupportBroadcastReceiver();
            }
            receiver.setCallback(this);
            IntentFilter filter = new IntentFilter();
            // The same action string is checked again in `onReceive`.
            filter.addAction("com.welrovex.danke.finishstudy");
            activity.registerReceiver(receiver, filter);
            receiverRegistered = true;
        }
    }

    private void unregisterReceiver() {
        // Android throws when an unregistered receiver is unregistered, so both the null check and
        // the flag are needed here.
        if (null != receiver && receiverRegistered) {
            activity.unregisterReceiver(receiver);
            receiverRegistered = false;
        }
    }

    private void initFooter() {
        View footerView = View.inflate(activity, R.layout.study_fragment_footer, null);
        footerText = (TextView) footerView.findViewById(R.id.sff_tv_footer);
        footerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The footer becomes visible only after starred comments are bound, so
                // `albumContent` is set whenever this can be clicked.
                PunchActivity.startPunchActivityXunLianYing(activity, albumId, index, albumName, albumContent.title);
            }
        });
        // Stays hidden until `bindAlbumContent` finds at least one starred comment.
        footerText.setVisibility(View.GONE);
        listView.addFooterView(footerView);
    }

    private void initHeader() {
        View headerView = View.inflate(activity, R.layout.study_fragment_header, null);
        headerRecyclerView = (FixRecyclerView) headerView.findViewById(R.id.study_header_rc);
        // A grid with a span count of 1 lays the courses out as a single vertical column.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1, GridLayoutManager.VERTICAL, false);
        headerRecyclerView.setLayoutManager(layoutManager);
        headerRecyclerView.setAdapter(courseAdapter);
        // Hidden until the course list turns out to be non-empty.
        headerRecyclerView.setVisibility(View.GONE);
        listView.addHeaderView(headerView);
    }

    private void fetchAlbumContent() {
        // Result code 0 stores the data and posts 1, which leads to `bindAlbumContent`. Any other
        // code posts 102, which has no case here and is left to the base class.
        addRequest(RequestApi.getInstance().getAlbumContent(albumContentParams, new BaseRequest.BaseResponseListener<GetAlbumContentData.AlbumContentData>() {
            @Override
            public void onResponse(BaseRequestData request, int resultCode, String message, BaseResponse<GetAlbumContentData.AlbumContentData> response) {
                if (resultCode == 0) {
                    albumContent = response.data;
                    handler.sendEmptyMessage(1);
                } else {
                    handler.sendEmptyMessage(102);
                }
            }
        }));
    }

    @Override
    protected void refreshData() {
        super.refreshData();
        // Runs after `super.refreshData()`, so the homework request uses whatever page the base
        // class has set. The album refetch then rebinds and, in homework mode, fetches homework
        // again.
        homeWorkParams.pageNo = curPage;
        fetchAlbumContent();
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 1:
                bindAlbumContent();
                break;
            // Like succeeded: the flag already set optimistically is kept, and the count is
            // replaced with the server's value for the stored position.
            case 201:
                Bundle bundlelike = msg.getData();
                int positionlike = bundlelike.getInt("position");
                int likeCount = bundlelike.getInt("likecount");
                GetAlbumCommentData.AlbumCommentData.DataBean bean = commentAdapter.getItem(positionlike);
                bean.hasLiked = true;
                bean.likeCount = likeCount;
                commentAdapter.replaceItem(positionlike, bean);
                break;
            // Like failed: shows the server message or the fallback text that was put in
            // `msg.obj`.
            case 202:
                T.showShort(activity, (String) msg.obj);
                break;
            // Unlike succeeded: clears the flag and takes the server's count.
            case 203:
                Bundle bundleunlike = msg.getData();
                int positionunlike = bundleunlike.getInt("position");
                int likeCountunlike = bundleunlike.getInt("likecount");
                GetAlbumCommentData.AlbumCommentData.DataBean bean1 = commentAdapter.getItem(positionunlike);
                bean1.hasLiked = false;
                bean1.likeCount = likeCountunlike;
                commentAdapter.replaceItem(positionunlike, bean1);
                break;
            case 204:
                T.showShort(activity, (String) msg.obj);
                break;
        }
    }

    private void bindAlbumContent() {
        // The empty view state depends only on whether the album has any courses.
        if (EmptyUtils.isEmpty(albumContent.courses)) {
            emptyView.setState(5);
        } else {
            emptyView.setState(2);
        }
        courseAdapter.setItems(albumContent.courses);
        headerRecyclerView.setVisibility(EmptyUtils.isEmpty(albumContent.courses) ? View.GONE : View.VISIBLE);
        // showList 决定列表展示精选评论还是作业
        if ("COMMENT".equalsIgnoreCase(albumContent.showList)) {
            // A fresh adapter is made on every bind, with this fragment as punch listener, so that
            // like toggles reach `onPunchLikeSelect`.
            commentAdapter = new PunchAdapter(1, false);
            commentAdapter.setPunchListener(this);
            listView.setAdapter(commentAdapter);
            commentAdapter.replaceAllItems(albumContent.starComments);
            footerText.setVisibility(EmptyUtils.isEmpty(albumContent.starComments) ? View.GONE : View.VISIBLE);
            // Code 105 is not handled in this class's switch and is left to the base class.
            handler.sendEmptyMessage(105);
        } else if ("HOMEWORK".equalsIgnoreCase(albumContent.showList)) {
            // In homework mode the adapter starts empty and is filled by `onLoadSuccess` once
            // `fetchHomeWork` replies. If `showList` matches neither value, the list keeps its
            // previous adapter.
            homeWorkAdapter = new ReviewAdapter(1);
            listView.setAdapter(homeWorkAdapter);
            fetchHomeWork();
        }
        ((StudyActivity) activity).updateTop(albumContent.coverType, albumContent.coverUrl, albumContent.thumbUrl, EmptyUtils.isEmpty(albumContent.courses), index);
    }

    private void fetchHomeWork() {
        addRequest(RequestApi.getInstance().getTopHomeWork(homeWorkParams, new BaseRequest.BaseResponseListener<GetTopHomeWorkData.TopHomeWorkData>() {
            @Override
            public void onResponse(BaseRequestData request, int resultCode, String message, BaseResponse<GetTopHomeWorkData.TopHomeWorkData> response) {
                if (resultCode == 0) {
                    homeWork = response.data;
                    // An empty page posts 105 and leaves `nextPage` unchanged.
                    if (EmptyUtils.isEmpty(homeWork) || EmptyUtils.isEmpty(homeWork.data)) {
                        handler.sendEmptyMessage(105);
                        return;
                    }
                    // `nextPage` advances only when a non-empty page arrives, and it is advanced
                    // before 101 is posted.
                    nextPage += 1;
                    handler.sendEmptyMessage(101);
                } else {
                    handler.sendEmptyMessage(102);
                }
            }
        }));
    }

    @Override
    public void onLoadSuccess(Message msg) {
        super.onLoadSuccess(msg);
        // A refresh replaces the homework list with this page, while load-more appends it.
        if (isReFresh) {
            homeWorkAdapter.replaceAllItems(homeWork.data);
        } else {
            homeWorkAdapter.addItems(homeWork.data);
        }
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        homeWorkParams.pageNo = curPage;
        fetchHomeWork();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Skips the update until the fragment is visible, `isReady` is set and content has loaded.
        // Swiping back to an already-loaded day then refreshes the activity's top area.
        if (!isVisibleToUser || !isReady || EmptyUtils.isEmpty(albumContent)) {
            return;
        }
        ((StudyActivity) activity).updateTop(albumContent.coverType, albumContent.coverUrl, albumContent.thumbUrl, EmptyUtils.isEmpty(albumContent.courses), index);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onLazyLoad; it happens here rather than when the view is
        // destroyed.
        unregisterReceiver();
        if (EmptyUtils.isNotEmpty(headerRecyclerView)) {
            headerRecyclerView.reset();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action that reaches this receiver is ignored.
        if ("com.welrovex.danke.finishstudy".equals(intent.getAction())) {
            refreshData();
        }
    }

    @Override
    public View getScrollableView() {
        // The outer scrollable layout tracks scrolling through this list.
        return listView;
    }

    @Override
    public void onPunchLikeSelect(boolean isLiked, final int position, long id) {
        // The like flag is flipped in the adapter before the request is sent. The count is
        // corrected later, when the reply's 201 or 203 message is handled.
        if (isLiked) {
            GetAlbumCommentData.AlbumCommentData.DataBean bean = commentAdapter.getItem(position);
            bean.hasLiked = true;
            commentAdapter.replaceItem(position, bean);
            likeComment(position, id);
        } else {
            GetAlbumCommentData.AlbumCommentData.DataBean beancancel = commentAdapter.getItem(position);
            beancancel.hasLiked = false;
            commentAdapter.replaceItem(position, beancancel);
            cancelLike(position, id);
        }
    }

    /**
     * Removal requests from the comment adapter are ignored on this screen.
     */
    @Override
    public void onPunchRemove(int position, GetAlbumCommentData.AlbumCommentData.DataBean bean) {
    }

    private void cancelLike(final int position, long commentId) {
        PostCommentLikeData data = new PostCommentLikeData();
        data.commentId = commentId;
        data.toParams();
        // Destroys any unlike still in flight, so only the latest request's reply is posted.
        if (EmptyUtils.isNotEmpty(cancelLikeRequest)) {
            cancelLikeRequest.destory();
        }
        cancelLikeRequest = RequestApi.getInstance().unlikeCourseComment(data, new BaseRequest.BaseResponseListener<PostCommentLikeData.CommentLikeData>() {
            @Override
            public void onResponse(BaseRequestData request, int resultCode, String message, BaseResponse<PostCommentLikeData.CommentLikeData> response) {
                // Replies are sent through `handler`, so adapter changes happen in `handleMessage`
                // and not in the network callback.
                Message msg = handler.obtainMessage();
                if (resultCode == 0) {
                    PostCommentLikeData.CommentLikeData bean = response.data;
                    msg.what = 203;
                    Bundle bundle = new Bundle();
                    bundle.putInt("position", position);
                    bundle.putInt("likecount", bean.likeCount);
                    msg.setData(bundle);
                } else {
                    msg.what = 204;
                    // Falls back to a fixed failure text when the server message is null or empty.
                    msg.obj = message == null || message.length() <= 0 ? "取消点赞失败" : message;
                }
                handler.sendMessage(msg);
            }
        });
    }

    private void likeComment(final int position, long commentId) {
        PostCommentLikeData data = new PostCommentLikeData();
        data.commentId = commentId;
        data.toParams();
        // Destroys any like still in flight, so only the latest request's reply is posted.
        if (EmptyUtils.isNotEmpty(likeRequest)) {
            likeRequest.destory();
        }
        likeRequest = RequestApi.getInstance().likeCourseComment(data, new BaseRequest.BaseResponseListener<PostCommentLikeData.CommentLikeData>() {
            @Override
            public void onResponse(BaseRequestData request, int resultCode, String message, BaseResponse<PostCommentLikeData.CommentLikeData> response) {
                Message msg = handler.obtainMessage();
                if (resultCode == 0) {
                    PostCommentLikeData.CommentLikeData bean = response.data;
                    msg.what = 201;
                    Bundle bundle = new Bundle();
                    bundle.putInt("position", position);
                    bundle.putInt("likecount", bean.likeCount);
                    msg.setData(bundle);
                } else {
                    msg.what = 202;
                    // Uses the fixed like-failure text when the server sends no message.
                    msg.obj = message == null || message.length() <= 0 ? "点赞失败" : message;
                }
                handler.sendMessage(msg);
            }
        });
    }
}
