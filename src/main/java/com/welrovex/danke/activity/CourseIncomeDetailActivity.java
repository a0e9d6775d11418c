/*
 * Shows the paged income records of one course, chosen by an id from the launching intent, and
 * opens a detail dialog when a record is tapped. Each request carries an orderId cursor. It starts
 * at 0, and after every non-empty page it becomes the id of that page's last record, so the next
 * request continues from there. The network callback stores the page in incomeList and posts
 * message 1001, 1002 or 1005 to the base class's handler. The base class then calls onDataDone,
 * onLoadSuccess and onLoadFailed, which update the adapter and the empty view. A refresh rewinds
 * the cursor to 0, and the adapter is cleared before the new page is added.
 */
package com.welrovex.danke.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.IncomeListAdapter;
import com.welrovex.danke.base.BaseLoadListActivity;
import com.welrovex.danke.global.IncomeDetailDialog;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetSingleIncome;
import com.welrovex.danke.net.data.GetTotalIncome;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;

public class CourseIncomeDetailActivity extends BaseLoadListActivity{

    /**
     * The title only feeds the header label; the id selects the course for every income request.
     */
    public static void startCourseIncomeDetailActivity(Context context,long id,String title){
        Intent intent=new Intent(context,CourseIncomeDetailActivity.class);
        intent.putExtra("title",title);
        intent.putExtra("id",id);
        context.startActivity(intent);
    }
    private IncomeListAdapter incomeAdapter;
    private EmptyView emptyView;
    private GetSingleIncome incomeRequest;
    private ArrayList<GetTotalIncome.GetTotalIncomeData.ListBean> incomeList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_income_list);
        final String title=getIntent().getStringExtra("title");
        // Falls back to -1 when the intent has no id, and that value goes into the request
        // unchanged.
        final long id=getIntent().getLongExtra("id",-1);

        ((TextView)findViewById(R.id.title_text)).setText("课程收入详情");
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                onBackPressed();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        ((TextView)findViewById(R.id.acil_tv_course_title)).setText("查看的课程："+title);
        // Base-class list setup runs before listView gets its adapter and item listener below.
        initListView();
        setLoadingView();
        incomeAdapter=new IncomeListAdapter();
        listView.setAdapter(incomeAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position counts header views, so they are subtracted. With one header, a tap
                // at position 3 maps to adapter item 2, and a tap on the header gives -1.
                int correctPosition=position-listView.getHeaderViewsCount();
                // Taps outside 0..count-1, such as on a header or footer row, open no dialog but
                // are still tracked.
                if(correctPosition>=0&&correctPosition<=incomeAdapter.getCount()-1){
                    IncomeDetailDialog incomeDetailDialog=new IncomeDetailDialog(CourseIncomeDetailActivity.this,(GetTotalIncome.GetTotalIncomeData.ListBean)incomeAdapter.getItem(correctPosition));
                    incomeDetailDialog.show();
                }
                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
            }
        });
        emptyView=new EmptyView(this);
        emptyView.emptyType=18;
        emptyView.wrapView(findViewById(R.id.aol_fl_empty));
        // One request object is reused for every page; only its orderId changes between calls.
        incomeRequest=new GetSingleIncome();
        incomeRequest.orderId=0L;
        incomeRequest.id=id;
        requestIncomeList();
    }

    @Override
    protected void refreshData() {
        super.refreshData();
        // Rewinding the cursor to 0 makes the next request fetch the first page again.
        incomeRequest.orderId=0L;
        requestIncomeList();
    }

    @Override
    public void onDataDone(Message msg) {
        super.onDataDone(msg);
        // After the base class handles a data message, an adapter with no items switches the
        // placeholder to state 5.
        if(EmptyUtils.isEmpty(incomeAdapter.getItems())){
            emptyView.setState(5);
        }
    }
    /**
     * The request is registered through addRequest and sends incomeRequest with whatever orderId
     * it holds at call time.
     */
    private void requestIncomeList(){
        addRequest(RequestApi.getInstance().getSingleIncome(incomeRequest, new BaseRequest.BaseResponseListener<GetTotalIncome.GetTotalIncomeData>() {
            @Override
            public void onResponse(BaseRequestData originParams, int code, String msg, BaseResponse<GetTotalIncome.GetTotalIncomeData> response) {
                if(code==0){
                    // A missing body and an empty list both end loading with 1005; neither the
                    // cursor nor nextPage moves.
                    if(EmptyUtils.isEmpty(response.data)||EmptyUtils.isEmpty(response.data.list)){
                        mHandler.sendEmptyMessage(1005);
                        return;
                    }
                    // onLoadSuccess reads incomeList later, so it must be assigned before 1001 is
                    // posted.
                    incomeList=response.data.list;
                    nextPage++;
                    // For example, a page whose last record has id 57 makes the next request send
                    // orderId 57.
                    incomeRequest.orderId=incomeList.get(incomeList.size()-1).id;
                    Message message=mHandler.obtainMessage();
                    message.what=1001;
                    mHandler.sendMessage(message);
                }else{
                    Message message=mHandler.obtainMessage();
                    message.what=1002;
                    // A non-empty server message becomes the failure text; otherwise the fixed
                    // fallback string is used.
                    if(msg!=null&&msg.length()>0){
                        message.obj=msg;
                    }else{
                        message.obj="加载失败";
                    }
                    mHandler.sendMessage(message);
                }
            }
        }));
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        requestIncomeList();
    }

    @Override
    public void onLoadSuccess(Message message) {
        super.onLoadSuccess(message);
        // On refresh the old rows are dropped first, so the first page replaces the list instead
        // of being appended to it.
        if(isReFresh){
            incomeAdapter.clearItems();
        }
        incomeAdapter.addItems(incomeList);
        emptyView.setState(2);
    }

    @Override
    public void onLoadFailed(Message msg) {
        super.onLoadFailed(msg);
        emptyView.setState(2);
    }
}
