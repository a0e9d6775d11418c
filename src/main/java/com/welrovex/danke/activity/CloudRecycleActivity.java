/*
 * Shows the user's cloud recycle bin and lets them restore an item, delete it for good or empty
 * the whole bin. Every load goes through loadRecycleList, which refills recycleList from the
 * server and signals mHandler. onDataDone then pushes the list into the adapter and switches
 * between the list and the empty state. Restore, delete and clear each show a loading popup and
 * send one request. On success they reload the list; on failure they post a toast; in both cases
 * they then post the popup's dismissal. A successful restore also sets needsRefresh, which makes
 * onDestroy send a refresh broadcast when the screen closes.
 */
package com.welrovex.danke.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.CloudRecycleAdapter;
import com.welrovex.danke.base.BaseLoadListActivity;
import com.welrovex.danke.global.RecycleMoreDialog;
import com.welrovex.danke.global.VideoDownloadStorageDialog2;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.BaseJsonRequestData;
import com.welrovex.danke.net.data.GetPanRecycleData;
import com.welrovex.danke.net.data.PostPanRecycleData;
import com.welrovex.danke.widget.EmptyView;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;

public class CloudRecycleActivity extends BaseLoadListActivity implements View.OnClickListener {

    private LinearLayout titleLeft;
    private TextView titleText;
    private TextView titleRightText;
    /**
     * The same list instance is reused across loads: the response callback clears and refills it,
     * and onDataDone hands it to the adapter.
     */
    private final ArrayList<GetPanRecycleData.PanRecycleResponse.RecycleBean> recycleList = new ArrayList<>();
    private CloudRecycleAdapter adapter;
    private BaseRequest request;
    private EmptyView emptyView;
    /**
     * Only a successful restore sets this, so a visit with only deletes or clears sends no
     * broadcast.
     */
    private boolean needsRefresh;

    public static void startRecycleListActivity(Context context) {
        context.startActivity(new Intent(context, CloudRecycleActivity.class));
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_cloud_recycle);
        titleLeft = (LinearLayout) findViewById(R.id.title_left);
        titleLeft.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText("回收站");
        titleRightText = (TextView) findViewById(R.id.title_right_text);
        titleRightText.setText("清空");
        titleRightText.setVisibility(View.VISIBLE);
        titleRightText.setTextColor(Color.parseColor("#ffaf0a"));
        titleRightText.setOnClickListener(this);
        initRecyclerView();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CloudRecycleAdapter();
        recyclerView.setAdapter(adapter);

        // The empty view wraps the root layout; onDataDone switches its state depending on whether
        // the list has items.
        emptyView = new EmptyView(this);
        emptyView.emptyType = 14;
        emptyView.setState(2);
        emptyView.wrapView(findViewById(R.id.root));

        loadRecycleList();
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left:
                onBackPressed();
                break;
            // The bin is emptied only from the confirmation dialog's confirm; its cancel does
            // nothing.
            case R.id.title_right_text:
                final VideoDownloadStorageDialog2 clearConfirmDialog = new VideoDownloadStorageDialog2(this);
                clearConfirmDialog.setListener(new VideoDownloadStorageDialog2.ActionListener() {
                    @Override
                    public void onConfirm() {
                        clearFile();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                clearConfirmDialog.show();
                break;
            default:
                break;
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @Override
    protected void refreshData() {
        super.refreshData();
        loadRecycleList();
    }

    @Override
    public void onDataDone(Message msg) {
        super.onDataDone(msg);
        adapter.setItems(recycleList);
        // When items exist, the clear button is shown; when the bin is empty, the button is hidden
        // and the empty view takes its other state.
        if (recycleList.size() > 0) {
            emptyView.setState(2);
            titleRightText.setVisibility(View.VISIBLE);
        } else {
            emptyView.setState(5);
            titleRightText.setVisibility(View.GONE);
        }
    }

    private void loadRecycleList() {
        // Any earlier request is cancelled before a new one is created and stored in request.
        // Status 0 replaces the whole list with the server's list and sends 1005; any other status
        // sends 1002 and leaves the old items in place.
        if (request != null) {
            request.cancelRequest();
        }

        request = RequestApi.getInstance().getPanRecycle(new GetPanRecycleData(), new BaseRequest.BaseResponseListener<GetPanRecycleData.PanRecycleResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int statusCode, String message, BaseResponse<GetPanRecycleData.PanRecycleResponse> response) {
                if (statusCode == 0) {
                    recycleList.clear();
                    recycleList.addAll(response.data.list);
                    mHandler.sendEmptyMessage(1005);
                } else {
                    mHandler.sendEmptyMessage(1002);
                }
            }
        });
        addRequest(request);
    }

    public void moreButtonClick(final GetPanRecycleData.PanRecycleResponse.RecycleBean recycleBean) {
        new RecycleMoreDialog(this, recycleBean).show();
    }

    public void revertFile(final GetPanRecycleData.PanRecycleResponse.RecycleBean recycleBean) {
        commonPopUp.showLoadingText("正在还原文件");
        PostPanRecycleData postData = new PostPanRecycleData();
        // The request carries only the item's id, and toParams is called before sending, as in
        // deleteFile and clearFile.
        postData.id = recycleBean.id;
        postData.toParams();
        RequestApi.getInstance().revertPanRecycle(postData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int statusCode, String message,
                    BaseResponse<BaseResponseData> response) {
                if (statusCode == 0) {
                    // This is set before the reload, so onDestroy later sends the refresh
                    // broadcast; the reload itself removes the restored item from the screen.
                    needsRefresh = true;
                    loadRecycleList();
                }else{
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(CloudRecycleActivity.this,"文件还原失败",Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                // This is posted after any failure toast, so the popup is dismissed on both
                // outcomes, in that order on the handler's queue.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        commonPopUp.dismiss();
                    }
                });
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The broadcast goes out once, when the screen is destroyed, and only if at least one
        // restore succeeded.
        if (needsRefresh) {
            Intent intent = new Intent();
            intent.setAction("com.welrovex.danke.pan.refresh.all");
            sendBroadcast(intent);
        }
    }

    /**
     * Works like revertFile but calls deletePanRecycle and leaves needsRefresh untouched.
     */
    public void deleteFile(final GetPanRecycleData.PanRecycleResponse.RecycleBean recycleBean) {
        commonPopUp.showLoadingText("正在彻底删除文件");
        PostPanRecycleData postData = new PostPanRecycleData();
        postData.id = recycleBean.id;
        postData.toParams();
        RequestApi.getInstance().deletePanRecycle(postData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int statusCode, String message, BaseResponse<BaseResponseData> response) {
                if (statusCode == 0) {
                    loadRecycleList();
                }else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(CloudRecycleActivity.this,"文件删除失败",Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        commonPopUp.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Empties the whole bin. The request carries no item id; the anonymous subclass only names
     * BaseResponseData as the expected response type.
     */
    public void clearFile() {
        commonPopUp.showLoadingText("正在清空回收站");
        BaseJsonRequestData requestData = new BaseJsonRequestData() {
            @Override
            public Class<?> getResponseDataClass() {
                return BaseResponseData.class;
            }
        };
        // Built before sending, as for restore and delete: building them inside the getter above
        // recursed, since serializing this object calls that getter.
        requestData.toParams();
        RequestApi.getInstance().clearPanRecycle(requestData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int statusCode, String message, BaseResponse<BaseResponseData> response) {
                if (statusCode == 0) {
                    loadRecycleList();
                }else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(CloudRecycleActivity.this,"清空回收站失败",Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        commonPopUp.dismiss();
                    }
                });
            }
        });
    }
}
