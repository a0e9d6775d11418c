/*
 * Shows the book VIP points log one page at a time. initView sets up the list, the adapter, the
 * empty view and a request starting at page 1. loadPointsLog cancels any request still pending,
 * fetches requestData.pageNo, stores the page in pointsList and advances the page number, then
 * sends mHandler 1001, 1005 for an empty page, or 1002 with an error text. onLoadSuccess appends
 * pointsList to the adapter, clearing it first when isReFresh is set, and the top shadow is hidden
 * only while the list sits at its very top.
 */
package com.welrovex.danke.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.VipPointsAdapter;
import com.welrovex.danke.base.BaseLoadListActivity;
import com.welrovex.danke.bean.BookVipPoints;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.GetBookVipPointsDetailData;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.widget.ShaderDrawable;

import java.util.List;

public class BookVipPointsDetailActivity extends BaseLoadListActivity {
    private GetBookVipPointsDetailData requestData;
    /**
     * Holds the last request so the next load can cancel it before starting.
     */
    private BaseRequest<BaseResponseData> pendingRequest;
    /**
     * The latest page from the server, handed from the network callback to onLoadSuccess.
     */
    private List<BookVipPoints> pointsList;
    private EmptyView emptyView;
    private View shadowTop,shadowBottom;
    private VipPointsAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_vip_points_detail);
        // Order matters: initView creates requestData and the adapter, which
        // loadPointsLog and the load callbacks use.
        initView();
        loadPointsLog();
    }

    private void initView() {
        shadowTop = findViewById(R.id.shadow_top);
        shadowBottom = findViewById(R.id.shadow_bottom);
        ShaderDrawable shaderTop = new ShaderDrawable(Color.parseColor("#0615213C"), Color.parseColor("#0015213C"), 0);
        ShaderDrawable shaderBottom = new ShaderDrawable(Color.parseColor("#0015213C"), Color.parseColor("#0615213C"), 0);
        shadowTop.setBackgroundDrawable(shaderTop);
        shadowBottom.setBackgroundDrawable(shaderBottom);
        ((TextView) findViewById(R.id.title_text)).setText("积分明细");
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        initListView();
        setLoadingView();
        adapter = new VipPointsAdapter();
        requestData = new GetBookVipPointsDetailData();
        requestData.pageNo = 1;
        listView.setAdapter(adapter);
        emptyView = new EmptyView(this);
        emptyView.emptyType = 5;
        emptyView.wrapView(findViewById(R.id.aol_fl_empty));
    }

    @Override
    protected void refreshData() {
        super.refreshData();
        // Paging restarts at page 1 before the new load.
        requestData.pageNo = 1;
        loadPointsLog();
    }

    @Override
    public void onDataDone(Message msg) {
        // On refresh the old items are cleared before the base class handles the message; if the
        // adapter is still empty afterwards, the empty view is switched to state 5.
        if (isReFresh) {
            adapter.clearItems();
        }
        super.onDataDone(msg);
        if (EmptyUtils.isEmpty(adapter.getItems())) {
            emptyView.setState(5);
        }
    }

    private void loadPointsLog() {
        if (pendingRequest != null) {
            pendingRequest.cancelRequest();
        }
        pendingRequest = RequestApi.getInstance().getBookVipPointsLog(requestData, new BaseRequest.BaseResponseListener<GetBookVipPointsDetailData.BookVipPointsDetailResponse>() {
            @Override
            public void onResponse(BaseRequestData baseRequestData, int errorCode, String stringValue, BaseResponse<GetBookVipPointsDetailData.BookVipPointsDetailResponse> baseResponse) {
                if (errorCode == 0) {
                    // A missing body and an empty list are treated alike: both send 1005 and leave
                    // the page number where it was.
                    if (EmptyUtils.isEmpty(baseResponse.data) || EmptyUtils.isEmpty(baseResponse.data.data)) {
                        mHandler.sendEmptyMessage(1005);
                    } else {
                        pointsList = baseResponse.data.data;
                        // Advances the page counter. nextPage starts at 1, so after page 1 it
                        // becomes 2 and the next request asks for pageNo 2.
                        nextPage++;
                        requestData.pageNo = nextPage;
                        Message message = mHandler.obtainMessage();
                        message.what = 1001;
                        mHandler.sendMessage(message);
                    }
                } else {
                    Message message = mHandler.obtainMessage();
                    message.what = 1002;
                    // Uses the server's text when it is non-empty, otherwise the default failure
                    // text.
                    if (stringValue != null && stringValue.length() > 0) {
                        message.obj = stringValue;
                    } else {
                        message.obj = "加载失败";
                    }
                    mHandler.sendMessage(message);
                }
            }
        });
        addRequest(pendingRequest);
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        // Loads whatever requestData.pageNo the last successful page left, so pages follow one
        // another.
        loadPointsLog();
    }

    @Override
    public void onLoadSuccess(Message msg) {
        super.onLoadSuccess(msg);
        if (isReFresh) {
            adapter.clearItems();
        }
        adapter.addItems(pointsList);
        emptyView.setState(2);
    }

    @Override
    public void onLoadFailed(Message msg) {
        super.onLoadFailed(msg);
        emptyView.setState(2);
    }

    @Override
    public synchronized void dispatchListViewOnScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.dispatchListViewOnScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        // The shadow is hidden only when item 0 is first and its top edge is exactly 0; after a 1
        // px scroll its top is -1 and the shadow shows.
        View topView = view.getChildAt(0);
        if (firstVisibleItem == 0
                && EmptyUtils.isNotEmpty(topView)
                && topView.getTop() == 0) {
            shadowTop.setVisibility(View.INVISIBLE);
        } else {
            shadowTop.setVisibility(View.VISIBLE);
        }
    }
}
