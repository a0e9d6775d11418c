/*
 * Lists the full income history using cursor paging instead of page numbers. requestData.orderId
 * carries the id of the last item received, and it is reset to 0 both on create and on refresh.
 * loadTotalIncome's listener stores the page in incomeList, moves the cursor and posts a message;
 * onLoadSuccess then appends incomeList to the adapter, clearing it first on refresh. onDataDone,
 * onLoadSuccess and onLoadFailed drive the wrapping EmptyView. Tapping a row opens that item's
 * course income detail by its id and title.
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
import com.welrovex.danke.adapter.IncomeListAdapter2;
import com.welrovex.danke.base.BaseLoadListActivity;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetTotalIncome;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;

/**
 * 全部课程收入明细
 */

public class TotalIncomeDetailActivity extends BaseLoadListActivity {

    private IncomeListAdapter2 adapter;
    private EmptyView emptyView;

    /**
     * Latest page from the response listener, read later by onLoadSuccess.
     */
    private ArrayList<GetTotalIncome.GetTotalIncomeData.ListBean> incomeList;

    /**
     * Shared request whose orderId is the only field changed between loads, so onLoadMore can
     * resend it unchanged.
     */
    private GetTotalIncome requestData;

    public static void startTotalIncomeDetailActivity(Context context) {
        Intent intent = new Intent(context, TotalIncomeDetailActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_total_income_list);

        ((TextView) findViewById(R.id.title_text)).setText("总收入明细");
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                onBackPressed();
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });

        initListView();
        setLoadingView();
        adapter = new IncomeListAdapter2();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ListView positions count header rows, so subtracting them gives the adapter
                // index. With one header, a tap at position 3 maps to item 2, while a tap on the
                // header gives -1 and is only tracked.
                int curPosition = position - listView.getHeaderViewsCount();
                if (curPosition >= 0 && curPosition <= adapter.getCount() - 1) {
                    GetTotalIncome.GetTotalIncomeData.ListBean data = (GetTotalIncome.GetTotalIncomeData.ListBean) adapter.getItem(curPosition);
                    CourseIncomeDetailActivity.startCourseIncomeDetailActivity(TotalIncomeDetailActivity.this, data.id, data.title);
                    SensorsDataAutoTrackHelper.trackListView(parent, view, position);
                } else {
                    SensorsDataAutoTrackHelper.trackListView(parent, view, position);
                }
            }
        });

        // Wraps the empty-state container; its state is set from onDataDone, onLoadSuccess and
        // onLoadFailed.
        emptyView = new EmptyView(this);
        emptyView.emptyType = 18;
        emptyView.wrapView(findViewById(R.id.aol_fl_empty));

        requestData = new GetTotalIncome();
        // orderId 0 is used for the first load and again by refreshData; later loads carry the
        // last received item's id.
        requestData.orderId = 0;
        loadTotalIncome();
    }

    @Override
    protected void refreshData() {
        super.refreshData();
        requestData.orderId = 0;
        loadTotalIncome();
    }

    @Override
    public void onDataDone(Message msg) {
        // Cleared before super so that a refresh ending with no data leaves an empty adapter,
        // which the check below then turns into the empty state.
        if (isReFresh) {
            adapter.clearItems();
        }
        super.onDataDone(msg);
        if (EmptyUtils.isEmpty(adapter.getItems())) {
            emptyView.setState(5);
        }
    }

    private void loadTotalIncome() {
        BaseRequest request = RequestApi.getInstance().getTotalIncome(requestData, new BaseRequest.BaseResponseListener<GetTotalIncome.GetTotalIncomeData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int code, String errorMsg, BaseResponse<GetTotalIncome.GetTotalIncomeData> responseData) {
                if (code == 0) {
                    // A missing or empty list returns early, leaving incomeList, nextPage and
                    // orderId as they were.
                    if (EmptyUtils.isEmpty(responseData.data) || EmptyUtils.isEmpty(responseData.data.list)) {
                        mHandler.sendEmptyMessage(1005);
                        return;
                    }

                    incomeList = responseData.data.list;
                    nextPage++;
                    // The list is known to be non-empty here, so the last element exists. If a
                    // page ends with id 8731, the next request sends orderId 8731. The cursor is
                    // set before the message is posted, so a following load-more does not resend
                    // the old cursor.
                    TotalIncomeDetailActivity.this.requestData.orderId = incomeList.get(incomeList.size() - 1).id;

                    Message msg = mHandler.obtainMessage();
                    msg.what = 1001;
                    mHandler.sendMessage(msg);
                } else {
                    Message msg = mHandler.obtainMessage();
                    msg.what = 1002;
                    // A null or empty server message falls back to the fixed failure text.
                    if (errorMsg != null && errorMsg.length() > 0) {
                        msg.obj = errorMsg;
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
        // orderId is not touched here because the listener already advanced it after the previous
        // page.
        super.onLoadMore();
        loadTotalIncome();
    }

    @Override
    public void onLoadSuccess(Message msg) {
        super.onLoadSuccess(msg);

        if (isReFresh) {
            adapter.clearItems();
        }

        adapter.addItems(incomeList);
        emptyView.setState(2);
    }

    @Override
    public void onLoadFailed(Message msg) {
        super.onLoadFailed(msg);
        // A failed load sets the same EmptyView state that a successful page sets.
        emptyView.setState(2);
    }
}
