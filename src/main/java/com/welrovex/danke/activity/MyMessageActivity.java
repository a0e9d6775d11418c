/*
 * Shows the user's messages as a paged list, fetching each page with a cursor
 * (messageParams.orderId) rather than a page number, and lets a long press delete one message
 * after confirmation. Network callbacks never touch the list directly: they store results in
 * fields and post result codes to mHandler. The overridden load and data hooks and handleMessage
 * then apply those results to the adapter and the empty view. Loading needs initView to have run
 * first, since it creates the adapter and the request parameters. Deletion runs through
 * longClickDelete, which starts the request, and handleMessage codes 1 and 2, which apply its
 * outcome.
 */
package com.welrovex.danke.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.MyMessageAdapter;
import com.welrovex.danke.base.BaseLoadListActivity;
import com.welrovex.danke.callback.LongClickDeleteListener;
import com.welrovex.danke.global.DeleteConfirmDialog;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseJsonRequest;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.DeleteMessageData;
import com.welrovex.danke.net.data.GetMyMessage;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.List;

public class MyMessageActivity extends BaseLoadListActivity implements LongClickDeleteListener {

    private MyMessageAdapter adapter;
    private GetMyMessage messageParams;
    private BaseRequest<BaseResponseData> messageRequest;
    private EmptyView emptyView;
    /**
     * Holds only the most recent page returned by the server, not the whole list; onLoadSuccess
     * appends it to the adapter, which keeps the accumulated items.
     */
    private List<GetMyMessage.GetMyMessageData.DataBean> messages;

    /**
     * Remembered when a delete starts so the success branch of handleMessage knows which row to
     * remove; it is not cleared afterwards.
     */
    private GetMyMessage.GetMyMessageData.DataBean selectedMessage;
    private BaseJsonRequest<BaseResponseData> deleteRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_message_list);
        // initView must run before loadMessages because it creates messageParams and the adapter
        // that the response is applied to.
        initView();
        loadMessages();
    }

    private void initView() {
        ((TextView) findViewById(R.id.title_text)).setText("我的消息");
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

        adapter = new MyMessageAdapter();
        messageParams = new GetMyMessage();
        // 0 requests the first page; after each non-empty page it becomes the id of that page's
        // last message.
        messageParams.orderId = 0;
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //跳转
                int index = position - listView.getHeaderViewsCount();
                // ListView positions count header rows, so the header count is subtracted to get
                // the adapter index; with one header, tapping position 3 yields index 2, while a
                // header tap (negative index) or a row past the last item is ignored but still
                // tracked.
                if (index < 0 || index > adapter.getCount() - 1) {
                    SensorsDataAutoTrackHelper.trackListView(parent, view, position);
                    return;
                }
                GetMyMessage.GetMyMessageData.DataBean msg = (GetMyMessage.GetMyMessageData.DataBean) adapter.getItem(index);
                String targetType = msg.targetType;
                // targetData is a nested object, so its inner targetData string is passed only
                // when that object is present, and null otherwise.
                String targetData = EmptyUtils.isNotEmpty(msg.targetData) ? msg.targetData.targetData : null;
                CommonUtils.handlePushJump(MyMessageActivity.this, 3, targetType, targetData);
                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                int index = position - listView.getHeaderViewsCount();
                if (index < 0 || index > adapter.getCount() - 1) {
                    return false;
                }
                new DeleteConfirmDialog(MyMessageActivity.this,
                        (GetMyMessage.GetMyMessageData.DataBean) adapter.getItem(index)).show();
                // Returning true consumes the long press, so the item click handler does not also
                // fire and navigate away; out-of-range positions return false and leave the event
                // unconsumed.
                return true;
            }
        });

        emptyView = new EmptyView(this);
        emptyView.emptyType = 4;
        emptyView.wrapView(findViewById(R.id.aol_fl_empty));
    }

    @Override
    protected void refreshData() {
        super.refreshData();
        // Resetting the cursor to 0 makes the refresh fetch the first page again instead of
        // continuing from the last loaded id.
        messageParams.orderId = 0;
        loadMessages();
    }

    @Override
    public void onDataDone(Message msg) {
        // The adapter is cleared before super.onDataDone so a refresh that ends with no data
        // leaves no stale rows, and state 5 is chosen only when the adapter is still empty after
        // the base class has handled the message.
        if (isReFresh) {
            adapter.clearItems();
        }
        super.onDataDone(msg);
        if (EmptyUtils.isEmpty(adapter.getItems())) {
            emptyView.setState(5);
        }
    }

    private void loadMessages() {
        // Cancelling the previous request keeps only one page load in flight, so an older page
        // cannot overwrite messages or orderId after a newer load has started.
        if (messageRequest != null) {
            messageRequest.cancelRequest();
        }

        messageRequest = RequestApi.getInstance().getMessageList(messageParams, new BaseRequest.BaseResponseListener<GetMyMessage.GetMyMessageData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int returnCode, String errorMsg, BaseResponse<GetMyMessage.GetMyMessageData> response) {
                if (returnCode == 0) {
                    // A successful call with no data or an empty page posts 1005 instead of 1001,
                    // so messages and orderId keep their previous values and nextPage is not
                    // advanced.
                    if (EmptyUtils.isEmpty(response.data) || EmptyUtils.isEmpty(response.data.data)) {
                        mHandler.sendEmptyMessage(1005);
                        return;
                    }
                    messages = response.data.data;
                    nextPage++;
                    // 下一页从本页最后一条消息的 id 开始
                    messageParams.orderId = messages.get(messages.size() - 1).id;

                    Message msg = mHandler.obtainMessage();
                    msg.what = 1001;
                    mHandler.sendMessage(msg);
                } else {
                    Message msg = mHandler.obtainMessage();
                    msg.what = 1002;
                    // Server text is preferred; a null or empty message falls back to a fixed
                    // load-failed string, so msg.obj always carries a non-empty string.
                    if (errorMsg != null && errorMsg.length() > 0) {
                        msg.obj = errorMsg;
                    } else {
                        msg.obj = "加载失败";
                    }
                    mHandler.sendMessage(msg);
                }
            }
        });
        addRequest(messageRequest);
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        loadMessages();
    }

    @Override
    public void onLoadSuccess(Message msg) {
        super.onLoadSuccess(msg);
        if (isReFresh) {
            // On a refresh the old rows are replaced by the new first page; otherwise the page is
            // appended after the rows already shown.
            adapter.clearItems();
        }
        adapter.addItems(messages);
        emptyView.setState(2);
    }

    @Override
    public void onLoadFailed(Message msg) {
        super.onLoadFailed(msg);
        emptyView.setState(2);
    }

    /**
     * 这里实现长按删除的逻辑
     */
    @Override
    public void longClickDelete(Object object) {
        // Objects of any other type are ignored, so no request is sent and selectedMessage keeps
        // its previous value.
        if (object instanceof GetMyMessage.GetMyMessageData.DataBean) {
            selectedMessage = (GetMyMessage.GetMyMessageData.DataBean) object;
            deleteMessage(selectedMessage.id);
        }
    }

    private void deleteMessage(long messageId) {
        // Only one delete request is kept; starting another cancels the earlier one first.
        if (deleteRequest != null) {
            deleteRequest.cancelRequest();
        }
        DeleteMessageData params = new DeleteMessageData();
        params.messageId = messageId;
        params.toParams();
        deleteRequest = RequestApi.getInstance().removeMessage(params, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int returnCode, String errorMsg, BaseResponse<BaseResponseData> response) {
                if (returnCode == 0) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = 1;
                    mHandler.sendMessage(msg);
                } else {
                    Message msg = mHandler.obtainMessage();
                    msg.what = 2;
                    if (errorMsg != null && errorMsg.length() > 0) {
                        msg.obj = errorMsg;
                    } else {
                        msg.obj = "删除失败";
                    }
                    mHandler.sendMessage(msg);
                }
            }
        });
        addJsonRequest(deleteRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // DeleteConfirmDialog is dismissed through a static call, so a confirmation still showing
        // is closed when the activity is destroyed.
        DeleteConfirmDialog.dismissDialog();
    }

    @Override
    public void handleMessage(Message msg) {
        // super runs first so the base class still handles its own codes; cases 1 and 2 here are
        // the delete results posted by deleteMessage.
        super.handleMessage(msg);
        switch (msg.what) {
            case 2:
                //删除失败
                T.showShort(this, (String) msg.obj);
                DeleteConfirmDialog.dismissDialog();
                break;

            case 1:
                // The row leaves the adapter only after the server confirms the delete; on failure
                // (case 2) the list is unchanged and only the error text is shown.
                if (EmptyUtils.isNotEmpty(selectedMessage)) {
                    adapter.removeItem(selectedMessage);
                }
                DeleteConfirmDialog.dismissDialog();
                break;
        }
    }
}
