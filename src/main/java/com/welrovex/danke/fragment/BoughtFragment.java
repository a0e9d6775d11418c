/*
 * Lists the user's purchased content in a ListView, paged by an orderId cursor, and opens the
 * matching detail or study screen on tap. onViewCreated builds the shadows, list, adapter, request
 * object and empty view, then starts the first load and registers a broadcast receiver. loadBought
 * stores the response in boughtResponse and posts 101, 102 or 105 to the inherited handler. The
 * onLoadSuccess, onLoadFailed and onDataDone overrides read boughtResponse and the base isReFresh
 * flag to update the adapter and empty view. User-change, refresh and study-start broadcasts
 * reload at once while pageVisible is true, or else set pendingRefresh so trackPageStart reloads
 * on the next visit.
 */
package com.welrovex.danke.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.BoughtAlbumAdapter;
import com.welrovex.danke.activity.CourseDetailActivity;
import com.welrovex.danke.activity.MainActivity;
import com.welrovex.danke.activity.StudyActivity;
import com.welrovex.danke.activity.StudyAudioActivity;
import com.welrovex.danke.activity.VideoDetailV2Activity;
import com.welrovex.danke.base.BaseLoadListFragment;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetBoughtData;
import com.welrovex.danke.receiver.SupportBroadcastReceiver;
import com.welrovex.danke.util.DateUtils;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.widget.ShaderDrawable;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

/**
 * 我的已购listview
 * */

public class BoughtFragment extends BaseLoadListFragment implements SupportBroadcastReceiver.ReceiverCallback {

    private BoughtAlbumAdapter boughtAdapter;
    private EmptyView emptyView;
    /**
     * Last successful response: onLoadSuccess appends its data, and the logged-out paths clear it.
     */
    private GetBoughtData.GetBoughtResponse boughtResponse;
    private View shadowTop;
    private View shadowBottom;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only inflates here; every view lookup happens in onViewCreated.
        rootView = View.inflate(activity,R.layout.fragment_bought,null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        shadowTop = view.findViewById(R.id.shadow_top);
        shadowBottom = view.findViewById(R.id.shadow_bottom);
        // Both gradients use the same two colours in reverse order, so the top and bottom shadows
        // mirror each other.
        ShaderDrawable shadowTopDrawable = new ShaderDrawable(Color.parseColor("#0615213C"), Color.parseColor("#0015213C"),0);
        ShaderDrawable shadowBottomDrawable = new ShaderDrawable(Color.parseColor("#0015213C"), Color.parseColor("#0615213C"),0);
        shadowTop.setBackgroundDrawable(shadowTopDrawable);
        shadowBottom.setBackgroundDrawable(shadowBottomDrawable);
        initListView();
        setLoadingView();

        boughtAdapter = new BoughtAlbumAdapter();
        listView.setAdapter(boughtAdapter);
        // Must exist before the loadBought call below reads it; orderId 0 requests the first page.
        boughtRequestData = new GetBoughtData();
        boughtRequestData.orderId = 0;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position counts list header rows, so they are subtracted to get the adapter
                // index. Taps on headers or outside the range are still tracked but open nothing.
                int index = position - listView.getHeaderViewsCount();
                if(index < 0 || index > boughtAdapter.getCount() - 1){
                    SensorsDataAutoTrackHelper.trackListView(parent, view, position);
                    return;
                }
                GetBoughtData.GetBoughtResponse.Album album = (GetBoughtData.GetBoughtResponse.Album) boughtAdapter.getItem(index);

                // Any non-empty hasExpired sends the user to the video or course detail page
                // rather than straight into study.
                if(EmptyUtils.isNotEmpty(album.data.hasExpired)){//专栏有过期内容

                    if("VIDEO".equalsIgnoreCase(album.type)){
                        VideoDetailV2Activity.startVideoDetailV2Activity(activity,album.data.videoId);
                    }else{
                        CourseDetailActivity.startCourseDetailActivity(activity, album.data.albumId);
                    }
                }else {//已购均正常
                    if ("VIDEO".equalsIgnoreCase(album.type)) {//独立视频

                        VideoDetailV2Activity.startVideoDetailV2Activity(activity, album.data.videoId);
                    } else {//专栏和单课
                        // Before the album's startDate, measured by DateUtils.getCorrectedTime,
                        // the course detail page opens. After it, TEXT opens StudyActivity at
                        // album.data.index and AUDIO opens StudyAudioActivity; other types open
                        // nothing but are still tracked.
                        if (DateUtils.getCorrectedTime() < album.data.startDate) {//专栏尚未开始
                            CourseDetailActivity.startCourseDetailActivity(activity, album.data.albumId);
                        } else {
                            if ("TEXT".equalsIgnoreCase(album.type)) {//图文
                                StudyActivity.startStudyActivity(activity, album.data.index, album.data.albumId, false);

                            } else if ("AUDIO".equalsIgnoreCase(album.type)) {//音频

                                StudyAudioActivity.startStudyAudioActivity(activity, album.data.albumId);
                            }
                        }
                    }
                }
                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
            }
        });

        emptyView = new EmptyView(activity);
        emptyView.emptyType = 2;
        emptyView.wrapView(view.findViewById(R.id.fb_fl_empty));
        emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {
            @Override
            public void onEmptyClick(View v) {
                switch (v.getId()){
                    // The no-data button jumps to main page 0. The refresh area sets state 3 and
                    // retries with the same request object, keeping its current orderId.
                    case R.id.empty_tv_no_data_button:
                        MainActivity.translateToPage(0);
                        break;
                    case R.id.empty_ll_refresh_layout:
                        emptyView.setState(3);
                        loadBought();
                        break;
                }
            }
        });

        loadBought();
        registerChangeReceiver();

    }

    private void registerChangeReceiver(){
        // The receiver is created once and reused, with this fragment as its callback.
        if(changeReceiver == null){changeReceiver = new SupportBroadcastReceiver();}
        changeReceiver.setCallback(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welrovex.danke.changeuser");
        filter.addAction("com.welrovex.danke.refreshbought");
        filter.addAction("com.welrovex.danke.startstudy");


        // Registered on the host activity; onDestroy unregisters it from the same activity.
        getActivity().registerReceiver(changeReceiver,filter);
    }

    private void unregisterChangeReceiver(){
        if(changeReceiver != null) {
            getActivity().unregisterReceiver(changeReceiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterChangeReceiver();
    }

    private SupportBroadcastReceiver changeReceiver;

    private GetBoughtData boughtRequestData;

    /**
     * Last request sent; kept so the next load cancels it first, and passed to addRequest.
     */
    BaseRequest boughtRequest;
    private void loadBought() {

        if(boughtRequest != null){
            boughtRequest.cancelRequest();
        }

        boughtRequest = RequestApi.getInstance().getBoughtAlbums(boughtRequestData, new BaseRequest.BaseResponseListener<GetBoughtData.GetBoughtResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int code, String msg, BaseResponse<GetBoughtData.GetBoughtResponse> data) {

                if(code == 0){
                    boughtResponse = data.data;

                    // A null response or an empty page sends 105 and leaves orderId unchanged.
                    if(EmptyUtils.isEmpty(boughtResponse) || EmptyUtils.isEmpty(boughtResponse.data)){
                        handler.sendEmptyMessage(105);
                    }else{
                        int size = boughtResponse.data.size();
                        nextPage++;
                        // The next page starts after the last album's orderId. Example: a page
                        // ending with orderId 812 makes the next request send orderId 812.
                        boughtRequestData.orderId = boughtResponse.data.get(size-1).orderId;
                        handler.sendEmptyMessage(101);
                    }
                }else{
                    handler.sendEmptyMessage(102);
                }
            }
        });
        addRequest(boughtRequest);
    }

    @Override
    public void onDataDone(Message msg){
        // On a refresh the old rows are cleared before the base handling runs; afterwards an empty
        // adapter switches the empty view to state 5.
        if(isReFresh){
            boughtAdapter.clearItems();
        }
        super.onDataDone(msg);
        if(EmptyUtils.isEmpty(boughtAdapter.getItems())){
            emptyView.setState(5);
        }
    }

    @Override
    public void onLoadFailed(Message msg){
        super.onLoadFailed(msg);
        // When logged out, a failure empties both the stored response and the adapter and shows
        // state 5. When logged in, it shows state 4.
        if(!UserSessionManager.getInstance().isLoggedIn()){
            if(EmptyUtils.isNotEmpty(boughtResponse) && boughtResponse.data != null) {
                boughtResponse.data.clear();
            }
            boughtAdapter.clearItems();
            emptyView.setState(5);

        }
        else{
            emptyView.setState(4);
        }
    }

    @Override
    public void onLoadSuccess(Message msg){
        super.onLoadSuccess(msg);

        if(isReFresh)
        {
            boughtAdapter.clearItems();
        }

        // Appends this page; earlier pages stay unless isReFresh cleared them just above.
        boughtAdapter.addItems(boughtResponse.data);

        emptyView.setState(2);
    }

    @Override
    protected void refreshData(){
        super.refreshData();
        // Resets the cursor so the reload starts from the first page.
        boughtRequestData.orderId = 0;
        loadBought();
    }

    @Override
    public void onLoadMore() {
        // Logged-out users never request further pages.
        if(!UserSessionManager.getInstance().isLoggedIn()){return;}
        super.onLoadMore();
        loadBought();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Any registered broadcast received while logged out empties the list and shows state 5
        // without sending a request.
        if(!UserSessionManager.getInstance().isLoggedIn()){

            if(EmptyUtils.isNotEmpty(boughtResponse) && boughtResponse.data != null) {
                boughtResponse.data.clear();
            }
            boughtAdapter.clearItems();
            emptyView.setState(5);

            return;
        }
        // Returns if onViewCreated has not yet created the request object.
        if(EmptyUtils.isEmpty(boughtRequestData)){return;}

        // A user change clears the rows at once, so the previous user's items are gone before the
        // reload.
        if("com.welrovex.danke.changeuser".equals(intent.getAction())){
            boughtAdapter.clearItems();
        }

        // When the page is hidden the reload is deferred; trackPageStart checks pendingRefresh.
        if(pageVisible) {
            refreshData();
        }else{
            pendingRefresh = true;
        }
    }

    /**
     * pendingRefresh is set by onReceive while hidden, then read and cleared in trackPageStart.
     * pageVisible is switched on by trackPageStart and off by trackPageEnd.
     */
    private boolean pendingRefresh= false;
    private boolean pageVisible = false;
    @Override
    public synchronized void dispatchListViewOnScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.dispatchListViewOnScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

        View firstChild = view.getChildAt(0);

        // The top shadow hides only when the first row sits exactly at the top. Any scroll offset,
        // or an empty list with no child, shows it.
        if(firstVisibleItem == 0 && EmptyUtils.isNotEmpty(firstChild) && firstChild.getTop() == 0){
            shadowTop.setVisibility(View.INVISIBLE);
        }else{
            shadowTop.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void trackPageStart() {
        super.trackPageStart();
        pageVisible = true;

        // Locks on the fragment, the same monitor that dispatchListViewOnScroll holds, while
        // reading and clearing pendingRefresh.
        synchronized (this) {
            if (pendingRefresh) {
                pendingRefresh = false;
                refreshData();
            }
        }
    }

    @Override
    public void trackPageEnd() {
        super.trackPageEnd();
        pageVisible = false;
    }
}
