/*
 * Shows the user's study records as a paged list. onCreate builds the title bar, the top shadow
 * and the adapter, then loadStudyRecords requests page curPage. The response listener stores the
 * page in recordData and posts a handler message, and onLoadSuccess later appends recordData.data
 * to the adapter, clearing it first when isReFresh is set. refreshData and onLoadMore both copy
 * curPage into the shared requestData before reloading, so that object must exist before either
 * runs. Scrolling shows the top shadow except when the list sits exactly at its top.
 */
package com.welrovex.danke.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.StudyRecordAdapter;
import com.welrovex.danke.base.BaseLoadListActivity;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.GetStudyRecordListData;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.widget.ShaderDrawable;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

/**
 * 学习记录
 */
public class StudyRecordActivity extends BaseLoadListActivity{
    /**
     * Shadow strip above the list, hidden only while the first row is visible and its top is flush
     * with the list.
     */
    private View shadowTopView;

    private StudyRecordAdapter adapter;
    /**
     * Holds the latest request, which is also passed to addRequest after each load starts.
     */
    private BaseRequest<BaseResponseData> request;
    /**
     * Last successful page, written in the response callback and read in onLoadSuccess; the
     * listener assigns it before sending the success message, so the read sees the new page.
     */
    private GetStudyRecordListData.StudyRecordListData recordData;
    /**
     * One request object reused for every page; only pageNo changes between loads.
     */
    private GetStudyRecordListData requestData;

    public static void startStudyRecordActivity(Context context){
        Intent intent = new Intent(context, StudyRecordActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_study_record);

        ((TextView) findViewById(R.id.title_text)).setText("学习记录");
        ((LinearLayout)findViewById(R.id.title_left)).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                onBackPressed();
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });

        shadowTopView = findViewById(R.id.shadow_top);
        // Both colors share one RGB value and differ only in alpha, so the drawable fades from a
        // faint tint to fully transparent.
        ShaderDrawable topShadowDrable = new ShaderDrawable(Color.parseColor("#0615213C"),Color.parseColor("#0015213C"),0);
        shadowTopView.setBackgroundDrawable(topShadowDrable);

        initListView();
        setLoadingView();
        adapter = new StudyRecordAdapter();
        listView.setAdapter(adapter);
        // Must be created before the first load, because refreshData and onLoadMore also write
        // pageNo into this same object.
        requestData = new GetStudyRecordListData();
        requestData.pageNo = curPage;
        loadStudyRecords();
    }

    @Override
    protected void refreshData() {
        super.refreshData();
        requestData.pageNo = curPage;
        loadStudyRecords();
    }

    private void loadStudyRecords() {
        request = RequestApi.getInstance().getStudyRecords(requestData, new BaseRequest.BaseResponseListener<GetStudyRecordListData.StudyRecordListData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int code, String error, BaseResponse<GetStudyRecordListData.StudyRecordListData> responseData) {
                // A code of 0 is treated as success; a null body or an empty record list takes the
                // 1005 branch without touching nextPage.
                if(code==0){
                    recordData = responseData.data;
                    if(EmptyUtils.isEmpty(recordData)||EmptyUtils.isEmpty(recordData.data)){
                        mHandler.sendEmptyMessage(1005);
                    }else {
                        // nextPage moves forward only when the page actually carried records.
                        nextPage++;
                        mHandler.sendEmptyMessage(1001);
                    }

                }else{
                    // Failures post 1002 with the server text as obj, falling back to a fixed
                    // message when error is null or empty; for example, a non-zero code with an
                    // empty error posts "加载失败".
                    Message msg = mHandler.obtainMessage();
                    msg.what = 1002;
                    if (error != null && error.length() > 0) {
                        msg.obj = error;
                    } else {
                        msg.obj = "加载失败";
                    }
                    mHandler.sendMessage(msg);
                }
            }
        });
        addRequest(request);
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        requestData.pageNo = curPage;
        loadStudyRecords();
    }

    @Override
    public void onLoadSuccess(Message msg) {
        super.onLoadSuccess(msg);

        // On refresh the old rows are dropped before the new page is appended, so a
        // pull-to-refresh replaces the list instead of extending it.
        if(isReFresh){
            adapter.clearItems();
        }
        adapter.addItems(recordData.data);
    }

    @Override
    public void onDataDone(Message msg) {
        // Clearing happens before super.onDataDone, so on refresh the base class finishes with an
        // already emptied adapter; refreshDividers then runs on the final item set.
        if(isReFresh){
            adapter.clearItems();
        }
        super.onDataDone(msg);
        adapter.refreshDividers();
    }

    @Override
    public synchronized void dispatchListViewOnScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.dispatchListViewOnScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        // getChildAt(0) is the first visible child and may be null when the list has no children,
        // hence the isNotEmpty check. For example, firstVisibleItem 0 with a child top of -12
        // means the list is partly scrolled, so the shadow shows.
        View contentView = view.getChildAt(0);
        if (firstVisibleItem == 0 && EmptyUtils.isNotEmpty(contentView)
                && contentView.getTop() == 0) {
            shadowTopView.setVisibility(View.INVISIBLE);
        } else {
            shadowTopView.setVisibility(View.VISIBLE);
        }
    }
}
