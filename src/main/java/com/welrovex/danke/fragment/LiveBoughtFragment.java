/*
 * Shows the signed-in user's purchased lives as a paged list, fetched in pages keyed by the last
 * order id. loadBoughtLives sends the request and turns the reply into handler codes 101, 105 or
 * 102, which reach the onLoadSuccess, onDataDone and onLoadFailed overrides on the base class's
 * handler. The broadcast receiver and the page-visibility hooks work together. A user-change or
 * bought-refresh broadcast reloads the list right away while the page is showing. Otherwise it
 * sets pendingRefresh, and trackPageStart consumes that flag. Logging out clears the list and the
 * cached response in every path.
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
import com.welrovex.danke.adapter.BoughtLiveAdapter;
import com.welrovex.danke.activity.LiveDetailActivity;
import com.welrovex.danke.activity.MainActivity;
import com.welrovex.danke.base.BaseLoadListFragment;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetBoughtLiveData;
import com.welrovex.danke.receiver.SupportBroadcastReceiver;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.widget.ShaderDrawable;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class LiveBoughtFragment extends BaseLoadListFragment implements SupportBroadcastReceiver.ReceiverCallback {
    private SupportBroadcastReceiver receiver;
    private BoughtLiveAdapter adapter;
    private GetBoughtLiveData boughtLiveData;
    private GetBoughtLiveData.GetBoughtLiveResponse boughtLiveResponse;
    private EmptyView emptyView;
    private View shadowTop, shadowBottom;

    /**
     * Keeps the inflated view in the base class's rootView field.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = View.inflate(activity, R.layout.fragment_bought_live, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        shadowTop = view.findViewById(R.id.shadow_top);
        shadowBottom = view.findViewById(R.id.shadow_bottom);
        // The two gradients use the same pair of colors in opposite order, one for the top edge
        // shadow and one for the bottom.
        ShaderDrawable topDrawable = new ShaderDrawable(Color.parseColor("#0615213C"), Color.parseColor("#0015213C"), 0);
        ShaderDrawable bottomDrawable = new ShaderDrawable(Color.parseColor("#0015213C"), Color.parseColor("#0615213C"), 0);
        shadowTop.setBackgroundDrawable(topDrawable);
        shadowBottom.setBackgroundDrawable(bottomDrawable);
        initListView();
        setLoadingView();
        adapter = new BoughtLiveAdapter();
        listView.setAdapter(adapter);
        boughtLiveData = new GetBoughtLiveData();
        // orderId is the paging cursor: 0 asks for the first page, and each non-empty reply moves
        // it to the last item's orderId.
        boughtLiveData.orderId = 0;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions count list headers, so they are shifted to adapter indices. With one
                // header, a tap at position 0 gives index -1 and is ignored. It is still reported
                // to the tracking helper.
                int index = position - listView.getHeaderViewsCount();
                if (index < 0 || index > (adapter.getCount() - 1)) {
                    SensorsDataAutoTrackHelper.trackListView(parent, view, position);
                    return;
                }
                GetBoughtLiveData.GetBoughtLiveResponse.LiveBean liveBean = (GetBoughtLiveData.GetBoughtLiveResponse.LiveBean) adapter.getItem(index);
                LiveDetailActivity.startLiveDetailActivity(activity, liveBean.data.liveId);
                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
            }
        });
        emptyView = new EmptyView(activity);
        emptyView.emptyType = 2;
        emptyView.wrapView(view.findViewById(R.id.fb_fl_empty));
        emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {
            @Override
            public void onEmptyClick(View view) {
                // The refresh area reloads the list after switching the empty view's state. The
                // no-data button switches the main screen to page 0.
                switch (view.getId()) {
                    case R.id.empty_ll_refresh_layout:
                        emptyView.setState(3);
                        loadBoughtLives();
                        break;
                    case R.id.empty_tv_no_data_button:
                        MainActivity.translateToPage(0);
                        break;
                }
            }
        });
        loadBoughtLives();
        registerReceiver();
    }

    /**
     * Reuses one receiver instance across calls and registers it on the host activity. onDestroy
     * undoes this through unregisterReceiver.
     */
    private void registerReceiver() {
        if (receiver == null) {
            receiver = new SupportBroadcastReceiver();
        }
        receiver.setCallback(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welrovex.danke.changeuser");
        intentFilter.addAction("com.welrovex.danke.refreshbought");
        getActivity().registerReceiver(receiver, intentFilter);
    }

    private void unregisterReceiver() {
        if (receiver != null) getActivity().unregisterReceiver(receiver);
    }

    /**
     * pendingRefresh remembers a broadcast that arrived while the page was hidden. isResumed
     * tracks the window between trackPageStart and trackPageEnd.
     */
    private boolean pendingRefresh = false;
    private boolean isResumed = false;

    /**
     * On becoming visible, runs at most one deferred refresh and then clears the flag, so a
     * refresh runs once however many broadcasts came in.
     */
    @Override
    public void trackPageStart() {
        super.trackPageStart();
        isResumed = true;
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
        isResumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver();
    }

    /**
     * Codes sent: 105 when the reply or its list is empty, 101 after advancing nextPage and the
     * cursor, 102 on any error. Example: a page whose last item has orderId 57 makes the next
     * load-more request send orderId 57.
     */
    private void loadBoughtLives() {
        addRequest(RequestApi.getInstance().getBoughtLives(boughtLiveData, new BaseRequest.BaseResponseListener<GetBoughtLiveData.GetBoughtLiveResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int error, String msg, BaseResponse<GetBoughtLiveData.GetBoughtLiveResponse> response) {
                if (error == 0) {
                    boughtLiveResponse = response.data;
                    if (EmptyUtils.isEmpty(boughtLiveResponse) || EmptyUtils.isEmpty(boughtLiveResponse.data)) {
                        handler.sendEmptyMessage(105);
                    } else {
                        int size = boughtLiveResponse.data.size();
                        nextPage++;
                        boughtLiveData.orderId = boughtLiveResponse.data.get(size - 1).orderId;
                        handler.sendEmptyMessage(101);
                    }
                } else {
                    handler.sendEmptyMessage(102);
                }
            }
        }));
    }

    /**
     * Items are cleared before the base call on a refresh, so an empty first page leaves no stale
     * rows. The empty state is then shown whenever the adapter holds nothing.
     */
    @Override
    public void onDataDone(Message msg) {
        if (isReFresh) {
            adapter.clearItems();
        }
        super.onDataDone(msg);
        if (EmptyUtils.isEmpty(adapter.getItems())) {
            emptyView.setState(5);
        }
    }

    @Override
    public void onLoadSuccess(Message msg) {
        super.onLoadSuccess(msg);
        if (isReFresh) {
            adapter.clearItems();
        }
        // Reads the response stored by the last loadBoughtLives callback, so this depends on that
        // callback running first.
        adapter.addItems(boughtLiveResponse.data);
        emptyView.setState(2);
    }

    @Override
    public void onLoadFailed(Message msg) {
        super.onLoadFailed(msg);
        // A failure while logged out is shown as an empty list with cached data dropped. A failure
        // while logged in shows the error state instead.
        if (!UserSessionManager.getInstance().isLoggedIn()) {
            if (EmptyUtils.isNotEmpty(boughtLiveResponse) && boughtLiveResponse.data != null) boughtLiveResponse.data.clear();
            adapter.clearItems();
            emptyView.setState(5);
        } else {
            emptyView.setState(4);
        }
    }

    @Override
    protected void refreshData() {
        super.refreshData();
        // Resets the cursor after the base refresh so the request starts again from the first
        // page.
        boughtLiveData.orderId = 0;
        loadBoughtLives();
    }

    @Override
    public void onLoadMore() {
        // When logged out, returns before the base class's load-more handling and sends no
        // request.
        if (!UserSessionManager.getInstance().isLoggedIn()) return;
        super.onLoadMore();
        loadBoughtLives();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Logging out always empties the list, whichever action arrived and whether or not the
        // page is visible.
        if (!UserSessionManager.getInstance().isLoggedIn()) {
            if (EmptyUtils.isNotEmpty(boughtLiveResponse) && boughtLiveResponse.data != null) boughtLiveResponse.data.clear();
            adapter.clearItems();
            emptyView.setState(5);
            return;
        }
        if (EmptyUtils.isEmpty(boughtLiveData)) return;
        if ("com.welrovex.danke.changeuser".equals(intent.getAction())) {//登录切换用户
            adapter.clearItems();
        }
        // Reloads now if the page is visible; otherwise defers the reload to trackPageStart.
        if (isResumed) refreshData();
        else pendingRefresh = true;
    }

    @Override
    public synchronized void dispatchListViewOnScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.dispatchListViewOnScroll(listView, firstVisibleItem, visibleItemCount, totalItemCount);
        View topChildView = listView.getChildAt(0);
        // The top shadow is hidden only when the list is at its very top: first item at position 0
        // with its top edge at 0. For example, a first item scrolled to top -12 keeps the shadow
        // visible.
        if (firstVisibleItem == 0 && EmptyUtils.isNotEmpty(topChildView) && topChildView.getTop() == 0) {
            shadowTop.setVisibility(View.INVISIBLE);
        } else
            shadowTop.setVisibility(View.VISIBLE);
    }
}
