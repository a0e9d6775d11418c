/*
 * Shows a paged list of homework entries for one question, loaded page by page into a
 * ReviewAdapter. Each load sets request.pageNo from curPage before calling loadOtherHomework. The
 * response then posts 1001 (items found, nextPage advanced), 1005 (no items) or 1002 (error) to
 * mHandler. onLoadSuccess and onDataDone put the stored topHomeWork into the adapter or clear it,
 * depending on whether the load was a refresh. Going back may first open a study page, depending
 * on the launch extras.
 */
package com.welrovex.danke.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.ReviewAdapter;
import com.welrovex.danke.base.BaseLoadListActivity;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetOtherHomeWorkData;
import com.welrovex.danke.net.data.GetTopHomeWorkData;
import com.welrovex.jdxkcompoents.CompoentMediaManager;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class StudentReviewActivity extends BaseLoadListActivity{
    private GetOtherHomeWorkData request;
    /**
     * Latest page returned by the server; written in the response callback and read in
     * onLoadSuccess.
     */
    private GetTopHomeWorkData.TopHomeWorkData topHomeWork;

    private long questionId, albumId;
    private int pushType,index;
    private String eventType;

    private ReviewAdapter adapter;

    /**
     * All five values travel as extras and are read back in onCreate; the missing ids and pushType
     * default to -1, index to 0, and eventType to null.
     */
    public static void startStudentReviewActivity(Context context, int pushType, long questionId,long albumId,int index,String eventType){
        Intent intent  = new Intent(context, StudentReviewActivity.class);
        intent.putExtra("questionId",questionId);
        intent.putExtra("pushType", pushType);
        intent.putExtra("albumId", albumId);
        intent.putExtra("index",index);
        intent.putExtra("eventType",eventType);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_review_list);
        Intent intent = getIntent();
        questionId = intent.getLongExtra("questionId", -1);
        albumId = intent.getLongExtra("albumId", -1);
        pushType = intent.getIntExtra("pushType", -1);
        index = intent.getIntExtra("index",0);
        eventType = intent.getStringExtra("eventType");
        initViews();
    }

    private void initViews() {
        TextView title_text = (TextView) findViewById(R.id.title_text);
        title_text.setText("口语作业");

        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                onBackPressed();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        initListView();
        setLoadingView();
        // The same request object is reused for every page, and only pageNo changes between loads.
        request = new GetOtherHomeWorkData();
        request.questionId = questionId;
        request.pageNo = curPage;
        adapter = new ReviewAdapter(2);
        listView.setAdapter(adapter);
        loadOtherHomework();
    }

    @Override
    public void onBackPressed() {
        // Only pushType 1 opens a study page before this page closes; eventType is compared
        // ignoring case, and a null eventType matches neither branch.
        if ( pushType == 1 ) {
            if ( "COURSE_HOMEWORK".equalsIgnoreCase(eventType)){
                StudyActivity.startStudyActivity(this, index, albumId, false);
            }else if ( "AUDIO_HOMEWORK".equalsIgnoreCase(eventType) ) {
                StudyAudioActivity.startStudyAudioActivity(this, albumId);
            }
        }
        super.onBackPressed();
    }

    private void loadOtherHomework() {
        BaseRequest baseRequest = RequestApi.getInstance().getOtherHomeWork(request, new BaseRequest.BaseResponseListener<GetTopHomeWorkData.TopHomeWorkData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int errCode, String errMsg, BaseResponse<GetTopHomeWorkData.TopHomeWorkData> response) {
                if (errCode == 0){
                    topHomeWork = response.data;
                    // A null reply or an empty item list is treated as the end of the data, not as
                    // an error.
                    if (EmptyUtils.isEmpty(topHomeWork) || EmptyUtils.isEmpty(topHomeWork.data)) {
                        mHandler.sendEmptyMessage(1005);
                    } else {
                        // nextPage advances only when a page actually had items.
                        nextPage++;
                        mHandler.sendEmptyMessage(1001);
                    }
                }else {
                    mHandler.sendEmptyMessage(1002);
                }
            }
        });
        addRequest(baseRequest);
    }

    @Override
    protected void refreshData() {
        super.refreshData();
        request.pageNo = curPage;
        loadOtherHomework();
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        request.pageNo = curPage;
        loadOtherHomework();
    }

    @Override
    public void onLoadSuccess(Message msg) {
        super.onLoadSuccess(msg);
        // A refresh replaces the whole list, while a later page is appended.
        if (isReFresh) {
            adapter.replaceAllItems(topHomeWork.data);
        } else {
            adapter.addItems(topHomeWork.data);
        }
    }

    @Override
    public void onDataDone(Message msg) {
        // On a refresh that returned no items, the old entries are cleared before the base
        // handling runs, so stale items are not left in the list.
        if (isReFresh) {
            adapter.clearItems();
        }
        super.onDataDone(msg);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops playback on the shared CompoentMediaManager instance as the page is destroyed.
        CompoentMediaManager.getInstance().stop();
    }
}
