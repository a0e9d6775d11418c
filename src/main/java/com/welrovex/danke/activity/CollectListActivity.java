/*
 * Shows the user's favourites as a paged list and lets them open or remove an entry.
 * loadCollectList requests the page held in listRequest. A non-empty page advances nextPage and
 * signals mHandler, and onLoadSuccess appends collectListData's items, replacing the old rows on a
 * refresh. Tapping an item opens a recommendation or a course screen; long-pressing opens
 * DeleteCollectDialog. longClickDelete, the LongClickDeleteListener callback, records selectedBean
 * and sends the cancel request, and handleMessage then removes the item or shows the error.
 * onCollectChanged sets a static flag that makes the next onResume call refreshData.
 */
package com.welrovex.danke.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.CollectListAdapter;
import com.welrovex.danke.base.BaseLoadListActivity;
import com.welrovex.danke.callback.LongClickDeleteListener;
import com.welrovex.danke.global.DeleteCollectDialog;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.BaseJsonRequestData;
import com.welrovex.danke.net.data.GetCollectListData;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.welrovex.jdxkcompoents.widget.ShaderDrawable;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import org.json.JSONObject;

public class CollectListActivity extends BaseLoadListActivity implements LongClickDeleteListener {

    public static void startCollectListActivity(Context context) {
        Intent intent = new Intent(context, CollectListActivity.class);
        context.startActivity(intent);
    }

    /**
     * Being static, the flag lasts across instances and can be set without a reference to this
     * screen. loadCollectList resets it at the start of every load, page loads included.
     */
    private static boolean isCollectChanged = false;

    public static void onCollectChanged() {
        isCollectChanged = true;
    }

    private GetCollectListData listRequest;
    private GetCollectListData.CollectListData collectListData;
    private CollectListAdapter adapter;

    private BaseRequest<BaseResponseData> request;
    /**
     * The item chosen for removal; once the cancel succeeds, handleMessage removes this exact
     * object from the adapter.
     */
    private GetCollectListData.CollectListData.CollectDataBean selectedBean;
    private View shadowView;

    private EmptyView emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect_list);

        ((TextView) findViewById(R.id.title_text)).setText("我的收藏");
        ((LinearLayout) findViewById(R.id.title_left)).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                onBackPressed();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        shadowView = findViewById(R.id.shadow_top);
        // Visibility of this shadow is toggled in dispatchListViewOnScroll.
        ShaderDrawable shaderDrawable = new ShaderDrawable(Color.parseColor("#0615213C"), Color.parseColor("#0015213C"), 0);
        shadowView.setBackgroundDrawable(shaderDrawable);
        initListView();
        setLoadingView();
        adapter = new CollectListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows take the first ListView positions, so they are subtracted. Taps on a
                // header or footer fall outside 0..count-1 and are only tracked. Example: with one
                // header, position 3 maps to item 2.
                int myPosition = position - listView.getHeaderViewsCount();
                if (myPosition < 0 || myPosition > adapter.getCount() - 1) {
                    SensorsDataAutoTrackHelper.trackListView(parent, view, position);
                    return;
                }
                GetCollectListData.CollectListData.CollectDataBean bean = (GetCollectListData.CollectListData.CollectDataBean) adapter
                        .getItem(myPosition);
                // REC entries open a recommendation by recId. Other entries open the browse
                // screen: as a free book when the album type is BOOK, as an ordinary audio course
                // otherwise, and not at all when item is null.
                if ("REC".equalsIgnoreCase(bean.type)) {
                    // 编辑推荐
                    RecommendActivity.actionToRecommendActivity(CollectListActivity.this, bean.item.recId);
                } else {
                    if (bean.item != null && bean.item.audio != null && "BOOK".equalsIgnoreCase(bean.item.audio.albumType)) {
                        BrowseActivity.startBrowseActivityByType(CollectListActivity.this, bean.item.courseId, bean.item.albumId,
                                bean.item.subtitle, bean.item.title, "听好书", "freeBook",
                                "普通课", "BOOK");

                    } else if (bean.item != null) {
                        BrowseActivity.startBrowseActivityByType(CollectListActivity.this, bean.item.courseId, bean.item.albumId,
                                bean.item.subtitle, bean.item.title, "课程", "fromCollect",
                                "普通课", "AUDIO");
                    }
                }
                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses the same header offset as taps. Returning false for an out-of-range row
                // reports the long press as not handled.
                int myPosition = position - listView.getHeaderViewsCount();
                if (myPosition < 0 || myPosition > adapter.getCount() - 1) {
                    return false;
                }
                GetCollectListData.CollectListData.CollectDataBean bean = (GetCollectListData.CollectListData.CollectDataBean) adapter
                        .getItem(myPosition);
                new DeleteCollectDialog(CollectListActivity.this, bean).show();
                return true;
            }
        });

        // One request object serves every page; only pageNo is rewritten before each load.
        listRequest = new GetCollectListData();
        listRequest.pageNo = curPage;

        emptyView = new EmptyView(this);
        emptyView.emptyType = 11;
        emptyView.wrapView(findViewById(R.id.acl_fl_empty));

        loadCollectList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads only when onCollectChanged has been called since the last load.
        if (isCollectChanged) {
            refreshData();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            // On a successful cancel the item is dropped locally instead of reloading, and the
            // empty state is shown if it was the last one.
            case 1:
                if (EmptyUtils.isNotEmpty(selectedBean)) {
                    adapter.removeItem(selectedBean);
                }
                DeleteCollectDialog.dismissDialog();
                if (EmptyUtils.isEmpty(adapter.getItems())) {
                    emptyView.setState(5);
                }
                break;

            case 2:
                // msg.obj holds the server message, or the fallback text set in cancelCollect.
                T.showShort(this, (String) msg.obj);
                DeleteCollectDialog.dismissDialog();
                break;

        }
    }

    @Override
    protected void refreshData() {
        super.refreshData();
        // The page number is copied after super.refreshData(), so the request asks for whatever
        // page the base class has just set.
        listRequest.pageNo = curPage;
        loadCollectList();
    }

    private void loadCollectList() {
        // The flag is cleared before sending, so a change flagged while this request is in flight
        // still triggers a reload on the next onResume.
        isCollectChanged = false;
        request = RequestApi.getInstance().getCollectList(listRequest,
                new BaseRequest.BaseResponseListener<GetCollectListData.CollectListData>() {
                    @Override
                    public void onResponse(BaseRequestData requestData, int statusCode, String msg, BaseResponse<GetCollectListData.CollectListData> response) {

                        if (statusCode == 0) {
                            collectListData = response.data;
                            // A missing body or an empty page sends 1005 and leaves nextPage
                            // unchanged. Otherwise nextPage moves on and 1001 is sent.
                            if (!EmptyUtils.isEmpty(collectListData) && !EmptyUtils.isEmpty(collectListData.data)) {
                                nextPage++;
                                mHandler.sendEmptyMessage(1001);
                            } else {
                                mHandler.sendEmptyMessage(1005);
                            }
                        } else {
                            // A failure carries the server's message when it is non-empty,
                            // otherwise a fixed fallback text.
                            Message message = mHandler.obtainMessage();
                            message.what = 1002;
                            if (msg != null && msg.length() > 0) {
                                message.obj = msg;
                            } else {
                                message.obj = "加载失败";
                            }
                            mHandler.sendMessage(message);
                        }
                    }
                });
        addRequest(request);
    }

    @Override
    public void longClickDelete(Object object) {
        // Any object that is not a favourites entry is ignored, so no request is sent for it.
        if (object instanceof GetCollectListData.CollectListData.CollectDataBean) {
            selectedBean = (GetCollectListData.CollectListData.CollectDataBean) object;
            cancelCollect();
        }

    }

    private void cancelCollect() {
        BaseJsonRequestData jsonRequest = new BaseJsonRequestData() {
            @Override
            public Class<?> getResponseDataClass() {
                return BaseResponseData.class;
            }
        };

        try {
            JSONObject jsonObject = new JSONObject();
            // Example: a REC entry sends type REC with its recId. Every other entry, books
            // included, is sent as type COURSE with its courseId.
            if ("REC".equalsIgnoreCase(selectedBean.type)) {
                jsonObject.put("type", "REC");
                jsonObject.put("recId", selectedBean.item.recId);
            } else {
                jsonObject.put("type", "COURSE");
                jsonObject.put("courseId", selectedBean.item.courseId);
            }
            jsonRequest.jsonObject = jsonObject;
            RequestApi.getInstance().postCollectCancel(jsonRequest,
                    new BaseRequest.BaseResponseListener<BaseResponseData>() {
                        @Override
                        public void onResponse(BaseRequestData requestData, int statusCode, String msg,
                                               BaseResponse<BaseResponseData> response) {
                            // Both outcomes reach handleMessage through mHandler: success as what
                            // 1, failure as what 2 with a text.
                            if (statusCode == 0) {
                                Message message = mHandler.obtainMessage();
                                message.what = 1;
                                mHandler.sendMessage(message);
                                return;
                            }
                            Message message = mHandler.obtainMessage();
                            message.what = 2;
                            if (msg != null && msg.length() > 0) {
                                message.obj = msg;
                            } else {
                                message.obj = "删除失败";
                            }
                            mHandler.sendMessage(message);
                        }
                    });
        } catch (Exception e) {
            // If building the JSON throws, the trace is printed and no request or message is sent.
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        // As with refresh, curPage is read after the base class has handled the load-more, and
        // then that page is requested.
        listRequest.pageNo = curPage;
        loadCollectList();
    }

    @Override
    public void onLoadSuccess(Message msg) {
        super.onLoadSuccess(msg);
        // On a refresh the old rows are dropped before the new page is appended; a load-more only
        // appends.
        if (isReFresh) {
            adapter.clearItems();
        }
        adapter.addItems(collectListData.data);
        emptyView.setState(2);
    }

    @Override
    public void onLoadFailed(Message msg) {
        super.onLoadFailed(msg);
        emptyView.setState(2);
    }

    @Override
    public void onDataDone(Message msg) {
        // The clear runs before super.onDataDone, so a refresh that returns no data leaves the
        // adapter empty and the empty view is shown.
        if (isReFresh) {
            adapter.clearItems();
        }
        super.onDataDone(msg);
        if (EmptyUtils.isEmpty(adapter.getItems())) {
            emptyView.setState(5);
        }
    }

    @Override
    synchronized public void dispatchListViewOnScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.dispatchListViewOnScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        View firstView = view.getChildAt(0);
        // The shadow is hidden only when item 0 is first and its top edge is flush with the list
        // top; any scroll away from that shows it.
        if (firstVisibleItem == 0 && EmptyUtils.isNotEmpty(firstView) && firstView.getTop() == 0) {
            shadowView.setVisibility(View.INVISIBLE);
        } else {
            shadowView.setVisibility(View.VISIBLE);
        }

    }
}
