/*
 * Shows a grid of events grouped into titled sections, fetched from the events endpoint.
 * loadEvents flattens the response into one list: it inserts a TITLE entry before each module that
 * has items and a FOOTER entry at the end. It then stores the list in loadedEvents and posts a
 * message to the base class handler. onDataDone then swaps that list into events and the adapter
 * together. SpacingDecoration looks up entries in events by layout position to pick per-item
 * margins, so events must stay in step with the adapter's items, and refreshData repeats the same
 * load.
 */
package com.welrovex.danke.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.BookIndexAdapter;
import com.welrovex.danke.base.BaseLoadListActivity;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetEventsData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.List;

public class EventActivity extends BaseLoadListActivity implements View.OnClickListener{

    private BookIndexAdapter adapter;
    private LinearLayout titleLeft;
    private TextView titleText;
    private BaseRequest request;
    /**
     * The list that both the decoration and the adapter read; it is replaced only in onDataDone,
     * so its indices match what the adapter shows.
     */
    private ArrayList<GetEventsData.GetEventsResponseData.ModulesBean.DataBean.EventDataBean> events = new ArrayList<>();
    /**
     * Holds the most recent successfully built list until onDataDone publishes it; it starts as
     * the same empty list as events, so publishing before any load changes nothing.
     */
    private ArrayList<GetEventsData.GetEventsResponseData.ModulesBean.DataBean.EventDataBean> loadedEvents = events;

    public static void startEventActivity(Context context)
    {
        Intent intent = new Intent(context,EventActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);
        titleLeft = (LinearLayout)findViewById(R.id.title_left);
        titleLeft.setOnClickListener(this);
        titleText = (TextView)findViewById(R.id.title_text);
        titleText.setText("活动");
        initRecyclerView();
        // The decoration is attached before the adapter and any data; it reads events, which stays
        // empty until the first onDataDone.
        recyclerView.addItemDecoration(new SpacingDecoration());
        recyclerView.setLayoutManager(new GridLayoutManager(this,6, GridLayoutManager.VERTICAL,false));
        adapter = new BookIndexAdapter();
        recyclerView.setAdapter(adapter);
        // Issues the first events request. The same call reloads in refreshData.
        loadEvents();
    }

    private class SpacingDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // The layout position indexes events directly, which is valid only because onDataDone
            // gives the adapter this same list.
            int position = parent.getChildLayoutPosition(view);
            // Section headers get only a 10dp top gap; their left, right and bottom offsets stay
            // as the base call left them.
            if("TITLE".equalsIgnoreCase(events.get(position).type)){
                outRect.top= CommonUtils.dpToPx(10.0F);
                return;
            }
            // Defaults for a plain cell are a 10dp left gap, no right gap and a 10dp bottom gap.
            int outer_spacing = CommonUtils.dpToPx(10.0F);
            int left = outer_spacing;
            int right = 0;
            // SINGLE entries get 20dp on both sides whatever their data position.
            if("SINGLE".equalsIgnoreCase(events.get(position).type)){
                left = CommonUtils.dpToPx(20.0F);
                right = CommonUtils.dpToPx(20.0F);
            }else if (adapter.toDataPosition(position) >= 0){
                int datapos = adapter.toDataPosition(position);
                // Data position 0 gets a 20dp left edge and no right gap.
                if(datapos == 0){
                    left = CommonUtils.dpToPx(20.0F);
                }else{
                    // For DOUBLE, position 1 gets left 5dp and right 20dp; for other types,
                    // position 2 gets left 0 and right 20dp; any other position keeps left 10dp,
                    // right 0.
                    if("DOUBLE".equalsIgnoreCase(events.get(position).type)){
                        if(datapos == 1){
                            right = CommonUtils.dpToPx(20.0F);
                            left = CommonUtils.dpToPx(5.0F);
                        }
                    }else{
                        if(datapos == 2){
                            right = CommonUtils.dpToPx(20.0F);
                            left = 0;
                        }
                    }
                }
            }
            outRect.left= left;
            outRect.right= right;
            outRect.bottom=outer_spacing;
        }
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        // Only the title's back area acts; the click is tracked for every view either way.
        if(v.getId() == R.id.title_left)
        {
            onBackPressed();
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @Override
    protected void refreshData() {
        super.refreshData();
        loadEvents();
    }

    @Override
    public void onDataDone(Message msg) {
        // Publishes the list from the last successful load; events and the adapter receive the
        // same list in one step.
        super.onDataDone(msg);
        events = loadedEvents;
        adapter.setItems(events);
    }

    private void loadEvents() {
        // Cancels any request still pending before issuing a new one.
        if (request != null) {
            request.cancelRequest();
        }
        request = RequestApi.getInstance().getEvents(new GetEventsData(), new BaseRequest.BaseResponseListener<GetEventsData.GetEventsResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int errorCode, String errorMsg, BaseResponse<GetEventsData.GetEventsResponseData> response) {
                // Any nonzero errorCode posts 1002 and leaves loadedEvents as it was.
                if(errorCode == 0) {
                    // This local list shadows the field, so the published events stay untouched
                    // while the new list is built.
                    ArrayList<GetEventsData.GetEventsResponseData.ModulesBean.DataBean.EventDataBean> events = new ArrayList<>();
                    List<GetEventsData.GetEventsResponseData.ModulesBean> modules = response.data.modules;
                    for (GetEventsData.GetEventsResponseData.ModulesBean module : modules) {
                        // Modules with no items are skipped, header included; e.g. modules [A with
                        // 2 items, B empty] yield TITLE(A), item, item, FOOTER.
                        if (EmptyUtils.isNotEmpty(module.data.items)) {
                            GetEventsData.GetEventsResponseData.ModulesBean.DataBean.EventDataBean eventDataBean = new GetEventsData.GetEventsResponseData.ModulesBean.DataBean.EventDataBean();
                            eventDataBean.title = module.data.title;
                            eventDataBean.type = "TITLE";
                            events.add(eventDataBean);
                            for (GetEventsData.GetEventsResponseData.ModulesBean.DataBean.EventDataBean tmp : module.data.items) {
                                events.add(tmp);
                            }
                        }
                    }
                    // The FOOTER is appended even when no module has items, so an empty successful
                    // response gives a one-entry list.
                    GetEventsData.GetEventsResponseData.ModulesBean.DataBean.EventDataBean footer = new GetEventsData.GetEventsResponseData.ModulesBean.DataBean.EventDataBean();
                    footer.type = "FOOTER";
                    events.add(footer);
                    // The list is stored before 1005 is posted, so the handler side always finds
                    // the finished list.
                    loadedEvents = events;
                    mHandler.sendEmptyMessage(1005);
                }else{
                    mHandler.sendEmptyMessage(1002);
                }
            }
        });
        addRequest(request);
    }
}
