/*
 * Lists the classwork of one album and opens a chosen item's detail or the student info screen.
 * onCreate builds the views and request data, then loads the list; the response fills classworks
 * and userCompleted and posts a message that the base class turns into onDataDone or onLoadFailed.
 * An answer-update broadcast reloads the list when the updated classwork is in it. userCompleted,
 * set by the response or by the result of the student info screen, decides where a tap goes.
 */
package com.welrovex.danke.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.ClassworkAdapter;
import com.welrovex.danke.base.BaseLoadListActivity;
import com.welrovex.danke.bean.ClassworkBean;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.ClassworkListData;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;

import java.util.ArrayList;
import java.util.List;

public class ClassworkListActivity extends BaseLoadListActivity {

    private EmptyView emptyView;
    private ListAnswerUpdateReceiver receiver;

    private ClassworkListData listData;
    /**
     * Whether the user has completed the student info; false until the list loads or the info
     * screen returns it.
     */
    private boolean userCompleted;
    private List<ClassworkBean> classworks;
    private ClassworkAdapter adapter;
    /**
     * The request in flight, kept so a new load can cancel it first.
     */
    private BaseRequest<BaseResponseData> request;
    private long albumId;

    public static void actionToClassworkListActivity(Context context, long albumId) {
        Intent intent = new Intent(context, ClassworkListActivity.class);
        intent.putExtra("albumId", albumId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classwork_list);
        initViews();
        loadClassworks();

        // Registered in every case, which is why onDestroy unregisters it without a null check.
        receiver = new ClassworkListActivity.ListAnswerUpdateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welrovex.danke.homeworkanswerupdate");
        registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    private void initViews() {
        ((TextView) findViewById(R.id.title_text)).setText("课堂作业");
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView rightText = (TextView) findViewById(R.id.title_right_text);
        rightText.setVisibility(View.VISIBLE);
        rightText.setText("学员信息");
        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StudentInfoActivity.actionToStudentInfoActivity(ClassworkListActivity.this, 301, albumId);
            }
        });

        initListView();
        setLoadingView();
        // Pull-to-refresh and load-more are both off; reloads come only from the empty view, the
        // broadcast or onCreate.
        mPtrFrame.setEnableLoadMore(false);
        mPtrFrame.setEnableRefresh(false);

        adapter = new ClassworkAdapter();
        // albumId is read here, before listData is built from it, so initViews must run before
        // loadClassworks.
        albumId = getIntent().getLongExtra("albumId", -1);

        listData = new ClassworkListData();
        listData.itemType = "ALBUM";
        listData.itemId = albumId;

        classworks = new ArrayList<>();

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions include list headers; subtracting them and range checking keeps taps
                // on headers or footers from reaching getItem.
                int index = position - listView.getHeaderViewsCount();
                if (index < 0 || index > adapter.getCount() - 1) {
                    return;
                }
                ClassworkBean bean = (ClassworkBean) adapter.getItem(index);
                // Taps on classwork that has not started do nothing. Started items open the detail
                // only once the student info is complete; otherwise they open the info screen with
                // request code 301.
                if (bean.hasStarted) {
                    if (userCompleted) {
                        ClassworkDetailActivity.actionToClassworkDetailActivity(ClassworkListActivity.this, bean.id);
                    } else {
                        StudentInfoActivity.actionToStudentInfoActivity(ClassworkListActivity.this, 301, albumId);
                    }
                }
            }
        });

        emptyView = new EmptyView(this);
        emptyView.emptyType = 1;
        emptyView.setState(3);
        emptyView.wrapView(findViewById(R.id.aol_fl_empty));
        emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {
            @Override
            public void onEmptyClick(View view) {
                emptyView.setState(3);
                loadClassworks();
            }
        });
    }

    @Override
    public void onDataDone(Message msg) {
        super.onDataDone(msg);
        adapter.replaceAllItems(classworks);
        // An empty result shows state 5 rather than an empty list; any items show state 2.
        if (EmptyUtils.isEmpty(classworks)) {
            emptyView.setState(5);
        } else {
            emptyView.setState(2);
        }
    }

    /**
     * Synchronized and cancelling the previous request so that at most one list load is pending
     * and an older response cannot overwrite a newer one.
     */
    private synchronized void loadClassworks() {
        if (request != null) {
            request.cancelRequest();
        }
        request = RequestApi.getInstance().getClassworkList(listData, new BaseRequest.BaseResponseListener<ClassworkListData.ClassworkListResponse>() {
            @Override
            public void onResponse(BaseRequestData _data, int _errorCode, String _message, BaseResponse<ClassworkListData.ClassworkListResponse> _responseData) {
                if (_errorCode == 0) {
                    // The list is replaced in place, not reassigned, so the receiver and
                    // onDataDone always see the same list object.
                    classworks.clear();
                    classworks.addAll(_responseData.data.items);
                    userCompleted = _responseData.data.userCompleted;
                    Message msg = mHandler.obtainMessage();
                    msg.what = 1005;
                    mHandler.sendMessage(msg);
                } else {
                    Message msg = mHandler.obtainMessage();
                    msg.what = 1002;
                    // A server message is passed on when present; otherwise a default failure text
                    // goes in msg.obj.
                    if (_message != null && _message.length() > 0) {
                        msg.obj = _message;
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
    public void onLoadFailed(Message msg) {
        super.onLoadFailed(msg);
        // Any load failure switches the empty view to state 4, where a tap retries.
        emptyView.setState(4);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 301 is the request code used for the student info screen; its result can update
        // userCompleted, and a missing extra keeps the current value.
        if (requestCode == 301 && resultCode == RESULT_OK) {
            userCompleted = data.getBooleanExtra("userCompleted", userCompleted);
        }
    }

    private class ListAnswerUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("com.welrovex.danke.homeworkanswerupdate")) {
                long id = intent.getLongExtra("classworkId", -1);
                // Reloads only when the updated classwork is in the list shown; one match is
                // enough, so the loop stops at the first.
                if (id >= 0 && classworks != null) {
                    for (ClassworkBean bean : classworks) {
                        if (id == bean.id) {
                            loadClassworks();
                            break;
                        }
                    }
                }
            }
        }
    }
}
