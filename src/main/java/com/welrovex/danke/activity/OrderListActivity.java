/*
 * Lists the student's purchase records, loading them in numbered pages and opening the related
 * target when a row is tapped. orderParams.pageNo is copied from the base class's curPage when the
 * views are set up, on refresh and before each load-more. loadOrders sends it, keeps the returned
 * page in orders and posts a result code on mHandler. The overridden onLoadSuccess and onDataDone
 * then apply that page to the adapter and pick the empty-view state.
 */
package com.welrovex.danke.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.OrderAdapter;
import com.welrovex.danke.base.BaseLoadListActivity;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.GetStudentOrder;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.HashMap;
import java.util.List;

public class OrderListActivity extends BaseLoadListActivity{

    private OrderAdapter adapter;
    private GetStudentOrder orderParams;
    private BaseRequest<BaseResponseData> orderRequest;
    /**
     * Only the latest page; the adapter holds the accumulated rows.
     */
    private List<GetStudentOrder.GetStudentOrderData.DataBean> orders;

    private EmptyView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);
        initView();
        loadOrders();
    }

    private void initView() {
        ((TextView)findViewById(R.id.title_text)).setText("购买记录");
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

        adapter = new OrderAdapter();
        orderParams = new GetStudentOrder();
        // initView runs before loadOrders in onCreate, so the first request already carries this
        // page number.
        orderParams.pageNo = curPage;
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows are subtracted before indexing; with one header, position 1 maps to
                // the first order, and a header tap or a position past the last item only records
                // the tracking event.
                int index=position-listView.getHeaderViewsCount();
                if(index<0||index>adapter.getCount()-1){
                    SensorsDataAutoTrackHelper.trackListView(parent, view, position);
                    return;
                }
                GetStudentOrder.GetStudentOrderData.DataBean order=(GetStudentOrder.GetStudentOrderData.DataBean) adapter.getItem(index);
                // The order's targetName and title go as extra values alongside its targetId and
                // targetType, which navigateByType receives directly.
                HashMap<String,Object> params=new HashMap<>();
                params.put("targetName", order.targetName);
                params.put("title",order.title);
                CommonUtils.navigateByType(OrderListActivity.this, order.targetId, order.targetType, params);
                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
            }
        });

        emptyView = new EmptyView(this);
        emptyView.emptyType = 1;
        emptyView.wrapView(findViewById(R.id.aol_fl_empty));
    }

    @Override
    protected void refreshData() {
        super.refreshData();
        // pageNo is copied after super.refreshData(), so the request uses curPage as the base
        // class leaves it.
        orderParams.pageNo = curPage;
        loadOrders();
    }

    @Override
    public void onDataDone(Message msg) {
        // Clearing before super.onDataDone means a refresh that returns nothing leaves an empty
        // list, and state 5 is then chosen because the adapter holds no items.
        if (isReFresh) {
            adapter.clearItems();
        }
        super.onDataDone(msg);
        if (EmptyUtils.isEmpty(adapter.getItems())) {
            emptyView.setState(5);
        }
    }

    /**
     * synchronized makes the cancel-and-replace of orderRequest run one call at a time, and the
     * earlier request is cancelled before a new one is created.
     */
    synchronized private void loadOrders() {
        if(orderRequest != null) {
            orderRequest.cancelRequest();
        }

        orderRequest =RequestApi.getInstance().getOrderHistory(orderParams,new BaseRequest.BaseResponseListener<GetStudentOrder.GetStudentOrderData>(){
            @Override
            public void onResponse(BaseRequestData requestData, int returnCode, String errorMsg, BaseResponse<GetStudentOrder.GetStudentOrderData> response) {
                if (returnCode == 0) {
                    // An empty page posts 1005 instead of 1001 and leaves orders and nextPage
                    // unchanged.
                    if(EmptyUtils.isEmpty(response.data)||EmptyUtils.isEmpty(response.data.data)){
                        mHandler.sendEmptyMessage(1005);
                        return;
                    }
                    orders = response.data.data;
                    // nextPage grows only when a page actually contains orders.
                    nextPage++;
                    Message msg = mHandler.obtainMessage();
                    msg.what = 1001;
                    mHandler.sendMessage(msg);
                } else {
                    Message msg = mHandler.obtainMessage();
                    msg.what = 1002;
                    // Server text is preferred; a null or empty message falls back to a fixed
                    // load-failed string.
                    if (errorMsg != null && errorMsg.length() > 0) {
                        msg.obj = errorMsg;
                    } else {
                        msg.obj = "加载失败";
                    }
                    mHandler.sendMessage(msg);
                }
            }
        });
        addRequest(orderRequest);
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        // As in refreshData, pageNo is set after super.onLoadMore(), so the request sends the page
        // number the base class leaves in curPage.
        orderParams.pageNo = curPage;
        loadOrders();
    }

    @Override
    public void onLoadSuccess(Message msg) {
        super.onLoadSuccess(msg);
        // On a refresh the old rows are replaced by the first page; otherwise the new page is
        // appended.
        if (isReFresh) {
            adapter.clearItems();
        }
        adapter.addItems(orders);
        emptyView.setState(2);
    }

    @Override
    public void onLoadFailed(Message msg) {
        super.onLoadFailed(msg);
        emptyView.setState(2);
    }
}
