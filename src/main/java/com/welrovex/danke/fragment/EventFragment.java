/*
 * Loads the event list from the server and shows it in a six-span grid, with a title row before
 * each module's items and a footer row at the end. The response listener only builds the new list
 * into pendingEvents and signals the handler. onDataDone then copies it into eventList and gives
 * it to the adapter, and SpaceItemDecoration reads eventList by position to pick spacing. A
 * failure goes to message 102 when nothing has loaded yet; otherwise the current list stays and a
 * toast is shown. Each load cancels the previous request.
 */
package com.welrovex.danke.fragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.BookIndexAdapter;
import com.welrovex.danke.base.BaseLoadListFragment;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetEventsData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;

import java.util.ArrayList;

/**
 * 活动Fragment
 */
public class EventFragment extends BaseLoadListFragment{
    private BookIndexAdapter eventAdapter;
    private EmptyView emptyView;


    /**
     * The last successful response; it stays set after later failures, which is how a failure
     * tells whether data has already loaded.
     */
    private GetEventsData.GetEventsResponseData responseData;
    /**
     * Built in the response callback and taken over in onDataDone, then reset to null, so a later
     * onDataDone without a new response keeps eventList as it is.
     */
    private ArrayList<GetEventsData.GetEventsResponseData.ModulesBean.DataBean.EventDataBean> pendingEvents;
    /**
     * The list the adapter shows and the decoration indexes; it is cleared and refilled, never
     * replaced.
     */
    private final ArrayList<GetEventsData.GetEventsResponseData.ModulesBean.DataBean.EventDataBean> eventList = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = View.inflate(activity, R.layout.fragment_event, null);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initRecyclerView();

        recyclerView.addItemDecoration(new SpaceItemDecoration());

        // Items are laid out vertically over six spans.
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 6, LinearLayoutManager.VERTICAL, false));

        eventAdapter = new BookIndexAdapter();
        recyclerView.setAdapter(eventAdapter);

        emptyView = new EmptyView(getContext());
        emptyView.wrapView(view.findViewById(R.id.fe_root));
        emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {
            @Override
            public void onEmptyClick(View view) {
                // Only the refresh button in the network-error view reloads; it sets state 3
                // before loading again.
                if(view.getId() == R.id.empty_network_refresh) {
                    emptyView.setState(3);
                    loadEvents();
                }
            }
        });
        loadEvents();
    }

    @Override
    protected void refreshData() {
        super.refreshData();
        loadEvents();
    }

    @Override
    public void onDataDone(Message msg) {
        super.onDataDone(msg);
        // The swap happens here, when the handler message arrives, rather than in the network
        // callback, so eventList and the adapter change together.
        if (pendingEvents != null) {
            eventList.clear();
            eventList.addAll(pendingEvents);
            pendingEvents = null;
        }
        eventAdapter.setItems(eventList);
        emptyView.setState(2);
    }

    @Override
    public void onLoadFailed(Message msg) {
        super.onLoadFailed(msg);
        // isNetWorkError comes from the base class; a network failure sets empty view state 1, and
        // any other error shows the text in msg.obj as a toast.
        if (isNetWorkError) {
            emptyView.setState(1);
        } else {
            String info = (String) msg.obj;
            T.showShort(activity, info);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            // Message 1 marks a failed reload after earlier data: the toast shows the server text,
            // or a fixed network message when offline, then super.onDataDone runs and state 2 is
            // set, with the old list still in place.
            case 1:
                if (CommonUtils.isNetworkAvailable(activity)) {
                    String info = (String) msg.obj;
                    T.showShort(activity, info);
                } else {
                    T.showShort(activity, "啊哦，网络不太顺畅哦～");
                }
                super.onDataDone(msg);
                emptyView.setState(2);
                break;
            default:
        }
    }

    /**
     * Kept so a new load can cancel the one still running.
     */
    private BaseRequest request;
    private void loadEvents() {
        if (request != null){
            request.cancelRequest();
        }
        request = RequestApi.getInstance().getEvents(new GetEventsData(), new BaseRequest.BaseResponseListener<GetEventsData.GetEventsResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int status, String errorInfo, BaseResponse<GetEventsData.GetEventsResponseData> response) {
                if (status == 0){
                    responseData = response.data;
                    ArrayList<GetEventsData.GetEventsResponseData.ModulesBean.DataBean.EventDataBean> newEvents = new ArrayList<>();

                    // A module with no items adds nothing, not even a title; a module with three
                    // items adds four rows.
                    for (GetEventsData.GetEventsResponseData.ModulesBean bean : responseData.modules) {
                        if (EmptyUtils.isNotEmpty(bean.data.items)){
                            GetEventsData.GetEventsResponseData.ModulesBean.DataBean.EventDataBean eventTitleBean = new GetEventsData.GetEventsResponseData.ModulesBean.DataBean.EventDataBean();
                            eventTitleBean.title = bean.data.title;
                            eventTitleBean.type = "TITLE";
                            newEvents.add(eventTitleBean);
                            for (GetEventsData.GetEventsResponseData.ModulesBean.DataBean.EventDataBean itemBean : bean.data.items) {
                                newEvents.add(itemBean);
                            }
                        }
                    }

                    // The footer is added even when no module has items, so a successful load
                    // never yields an empty list.
                    GetEventsData.GetEventsResponseData.ModulesBean.DataBean.EventDataBean eventFooterBean = new GetEventsData.GetEventsResponseData.ModulesBean.DataBean.EventDataBean();
                    eventFooterBean.type = "FOOTER";
                    newEvents.add(eventFooterBean);
                    pendingEvents = newEvents;
                    handler.sendEmptyMessage(105);

                } else {
                    Message msg = handler.obtainMessage();
                    // A null or empty error text becomes "加载失败".
                    errorInfo = errorInfo == null || errorInfo.length() < 1 ? "加载失败" : errorInfo;
                    msg.obj = errorInfo;

                    // Before any success, responseData is empty and message 102 is sent, which the
                    // switch in handleMessage does not handle; after a success, message 1 is sent
                    // instead.
                    if (EmptyUtils.isEmpty(responseData)) {
                        msg.what = 102;
                        handler.sendMessage(msg);
                    } else {
                        msg.what = 1;
                        handler.sendMessage(msg);
                    }
                }
            }
        });
        addRequest(request);
    }

    /**
     * Spacing depends on the row's type in eventList at its layout position and, for grid cells,
     * on the column index returned by eventAdapter.toDataPosition.
     */
    private class SpaceItemDecoration extends RecyclerView.ItemDecoration{
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            int pos = parent.getChildLayoutPosition(view);

            // Title rows get only a 10dp top gap, with no side or bottom insets.
            if ("TITLE".equalsIgnoreCase(eventList.get(pos).type)){
                outRect.top = CommonUtils.dpToPx(10.0F);
                return;
            }

            // Other cells default to 10dp on the left and nothing on the right.
            int leftRight = CommonUtils.dpToPx(10.0F);
            int left = leftRight;
            int right = 0;

            // SINGLE rows get 20dp on both sides.
            if ("SINGLE".equalsIgnoreCase(eventList.get(pos).type)) {
                left = right = CommonUtils.dpToPx(20.0F);

            } else if(eventAdapter.toDataPosition(pos) >= 0){
                int columnId = eventAdapter.toDataPosition(pos);
                // Column 0 gets 20dp on the left. In DOUBLE rows, column 1 gets 5dp left and 20dp
                // right; for other types, column 2 gets 0 left and 20dp right. Any other column
                // keeps the default, so a non-DOUBLE cell in column 1 ends up with 10dp left and 0
                // right.
                if(columnId == 0) {
                    right = 0;
                    left = CommonUtils.dpToPx(20.0F);
                } else if("DOUBLE".equalsIgnoreCase(eventList.get(pos).type)) {
                    if (columnId == 1) {
                        right = CommonUtils.dpToPx(20.0F);
                        left = CommonUtils.dpToPx(5.0F);
                    }
                } else {
                    if (columnId == 2) {
                        right = CommonUtils.dpToPx(20.0F);
                        left = 0;
                    }
                }
            }
            outRect.left = left;
            outRect.right = right;
            // Every non-title cell gets 10dp below it.
            outRect.bottom = CommonUtils.dpToPx(10.0F);
        }
    }

}
