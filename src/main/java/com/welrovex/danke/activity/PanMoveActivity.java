/*
 * Lets the user pick a destination folder in the cloud drive and moves one file or folder into it.
 * The root listing is loaded here with a folders-only request, and the item being moved is
 * filtered out of it. Tapping a folder stacks a PanMoveFragment in the container, and the
 * back-previous control pops the top one, so the order of the fragment list mirrors the folder
 * path. updateInCreateOrDestory rebuilds the title, breadcrumb and move-button state from that
 * stack. Pressing move checks for a same-named folder, sends the move request, and on success
 * broadcasts a refresh action and closes.
 */
package com.welrovex.danke.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.FileListAdapter;
import com.welrovex.danke.base.BaseLoadListActivity;
import com.welrovex.danke.fragment.PanMoveFragment;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.GetPanAllFileData;
import com.welrovex.danke.net.data.MoveFileData;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.List;

public class PanMoveActivity extends BaseLoadListActivity {

    private GetPanAllFileData.PanAllFileDataResponse.PanListBean rootBean;//我的云盘预先设置
    private GetPanAllFileData.PanAllFileDataResponse.PanListBean fromBean;//用来表明移动的包括文件和文件夹。

    private FileListAdapter adapter;

    private TextView titleText;
    private TextView moveButton;
    private FrameLayout backPreviousLayout;
    private TextView pathText;

    private GetPanAllFileData panRequest;
    private GetPanAllFileData.PanAllFileDataResponse response;


    /**
     * Puts the item to move in the intent under the same key onCreate reads. Launching any other
     * way leaves fromBean null, and later code uses it without a check.
     */
    public static void startPanMoveActivity(Context context, GetPanAllFileData.PanAllFileDataResponse.PanListBean panListBean) {
        Intent intent = new Intent(context, PanMoveActivity.class);
        intent.putExtra("fromPanListBean", panListBean);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pan_move);
        fromBean = (GetPanAllFileData.PanAllFileDataResponse.PanListBean) getIntent().getSerializableExtra("fromPanListBean");
        // The root entry is built locally with only its name set. Every comparison against the
        // root folder uses whatever id this fresh bean holds.
        rootBean = new GetPanAllFileData.PanAllFileDataResponse.PanListBean();
        rootBean.name = "我的云盘";

        titleText = (TextView) findViewById(R.id.acp_title);
        updateTopTitle(rootBean.name);
        findViewById(R.id.acp_close).setOnClickListener(this);
        moveButton = (TextView) findViewById(R.id.apm_move);
        moveButton.setOnClickListener(this);
        initListView();
        setLoadingView();
        backPreviousLayout = (FrameLayout) findViewById(R.id.acp_back_previous);
        backPreviousLayout.setOnClickListener(this);
        pathText = (TextView) findViewById(R.id.acp_back_previous_text);
        adapter = new FileListAdapter();
        panRequest = new GetPanAllFileData();
        // The same request object is reused by every root reload in loadFiles.
        panRequest.onlyDir=1;
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // ListView positions count header views, so they are shifted to adapter indexes.
                // For example, with one header, position 1 becomes item 0. Taps on headers or
                // footers fall outside 0..count-1 and are only tracked.
                int positionWithoutHeader = position - listView.getHeaderViewsCount();
                if (positionWithoutHeader < 0 || positionWithoutHeader > adapter.getCount() - 1) {
                    SensorsDataAutoTrackHelper.trackListView(adapterView, view, position);
                    return;
                }
                GetPanAllFileData.PanAllFileDataResponse.PanListBean bean = (GetPanAllFileData.PanAllFileDataResponse.PanListBean) adapter.getItem(positionWithoutHeader);
                itemClickLogic(bean);
                SensorsDataAutoTrackHelper.trackListView(adapterView, view, position);
            }
        });
        loadFiles();
    }

    /**
     * Only entries whose type is DIR lead anywhere. For every file type this method takes no
     * action.
     */
    public void itemClickLogic(GetPanAllFileData.PanAllFileDataResponse.PanListBean bean) {
        if ("DIR".equalsIgnoreCase(bean.type)) {
            gotoChildDir(bean);
        } else if ("IMAGE".equalsIgnoreCase(bean.fileType)) {

        } else if ("AUDIO".equalsIgnoreCase(bean.fileType)) {

        } else if ("VIDEO".equalsIgnoreCase(bean.fileType)) {

        } else if ("UNKNOWN".equalsIgnoreCase(bean.fileType)) {

        }
    }


    public void updateTopTitle(String title) {
        titleText.setText(title);
    }

    /**
     * Uses add rather than replace, so each deeper level sits on top of the earlier ones. The
     * fragment list order is what the path, title and move logic read as the current folder chain.
     */
    public void gotoChildDir(GetPanAllFileData.PanAllFileDataResponse.PanListBean bean) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.acp_fragment_container, PanMoveFragment.newInstance(bean));
        ft.commitAllowingStateLoss();
    }

    public GetPanAllFileData.PanAllFileDataResponse.PanListBean getCurrentPanListBean() {
        return rootBean;
    }

    /**
     * Treated throughout as the folder stack. A size of zero means the root list is showing, and
     * the last fragment is the folder currently open.
     */
    private final FragmentManager fragmentManager = getSupportFragmentManager();

    @Override
    @SensorsDataInstrumented
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.acp_back_previous:
                // Pops only the deepest folder, which returns to its parent. At root there is
                // nothing to remove, so the tap does nothing.
                int fragmentCount = fragmentManager.getFragments().size();
                if (fragmentCount > 0) {
                    List<Fragment> fragmentList = fragmentManager.getFragments();
                    Fragment fragment = fragmentList.get(fragmentCount - 1);
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.remove(fragment);
                    transaction.commitAllowingStateLoss();
                }
                break;
            case R.id.acp_close:
                onBackPressed();
                break;
            case R.id.apm_move:
                submitMoveFileAction();
                break;
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    public boolean submitMoveFileAction() {
        int fragmentCount = fragmentManager.getFragments().size();
        boolean isLegal = true;
        GetPanAllFileData.PanAllFileDataResponse.PanListBean currentBean = null;
        // At root, the duplicate-name check runs against the adapter's current listing. Deeper
        // down, the top fragment does the same check. The check applies only when a folder is
        // moved, so a file with a clashing name is not stopped here.
        if (fragmentCount == 0) {
            if ("DIR".equalsIgnoreCase(fromBean.type)) {
                if (isSameDirName(fromBean.name, adapter)) {
                    isLegal = false;
                }
            }
            currentBean = getCurrentPanListBean();
        } else {
            PanMoveFragment panMoveFragment = (PanMoveFragment) fragmentManager.getFragments().get(fragmentCount - 1);
            if ("DIR".equalsIgnoreCase(fromBean.type)) {
                if (panMoveFragment.isSameDirectory(fromBean.name)) {
                    isLegal = false;
                }
            }
            // The bean returned by getPanListBean of the top fragment is used as the destination
            // folder.
            currentBean = panMoveFragment.getPanListBean();

        }
        // The boolean result is not used by onClick. Callers that need to know whether a request
        // was sent must read it themselves.
        if (isLegal) {
            moveFile(fromBean.id, currentBean.id, fromBean.type);
        }
        return isLegal;
    }

    private void moveFile(final long fromId, long toId, String type) {
        commonPopUp.showLoadingText("移动中");
        MoveFileData moveFileData = new MoveFileData();
        moveFileData.dirId = toId;
        moveFileData.id = fromId;
        moveFileData.type = type;
        moveFileData.toParams();
        // Both runnables are posted through mHandler. The success one is queued first, so the
        // refresh broadcast and onBackPressed come before the loading popup is dismissed. The
        // popup is dismissed on failure too.
        addJsonRequest(RequestApi.getInstance().movePanFile(moveFileData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData baseRequestData, int code, String msg, BaseResponse<BaseResponseData> response) {
                if (code == 0) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.setAction("com.welrovex.danke.pan.refresh.all");
                            sendBroadcast(intent);
                            onBackPressed();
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
        }));
    }

    /*根据当前目录层级更新标题、路径和移动按钮状态*/
    public void updateInCreateOrDestory() {
        int fragmentCount = fragmentManager.getFragments().size();
        if (fragmentCount == 0) {
            backPreviousLayout.setVisibility(View.GONE);
            updateTopTitle(getCurrentPanListBean().name);
            updateMoveButton(getCurrentPanListBean().id);
        } else {
            // Deep paths keep only the last three folders after an ellipsis. With four fragments
            // a, b, c and d, i runs from 1 to 3, giving 我的云盘/.../b/c/d. With two fragments a and
            // b, the else branch gives 我的云盘/a/b.
            if (fragmentCount >= 3) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("我的云盘/.../");
                for (int i = fragmentCount - 3; i < fragmentCount; i++) {
                    stringBuilder.append(((PanMoveFragment) fragmentManager.getFragments().get(i)).getPanListBean().name);
                    if (i != fragmentCount - 1) {
                        stringBuilder.append("/");
                    }
                }
                pathText.setText(stringBuilder.toString());
            } else {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("我的云盘/");
                for (int i = 0; i < fragmentCount; i++) {
                    stringBuilder.append(((PanMoveFragment) fragmentManager.getFragments().get(i)).getPanListBean().name);
                    if (i != fragmentCount - 1) {
                        stringBuilder.append("/");
                    }
                }
                pathText.setText(stringBuilder.toString());
            }
            backPreviousLayout.setVisibility(View.VISIBLE);
            PanMoveFragment fragment = (PanMoveFragment) fragmentManager.getFragments().get(fragmentCount - 1);
            updateTopTitle(fragment.getPanListBean().name);
            updateMoveButton(fragment.getPanListBean().id);
        }
    }

    /**
     * Disables moving when the folder being viewed has the same id as the source's dirId. That
     * keeps the item from being moved into the folder named by its own dirId.
     */
    private void updateMoveButton(long currentId) {
        moveButton.setEnabled(fromBean.dirId != currentId);
    }

    /**
     * Calls super.refreshData directly, because calling refreshData would dispatch back into the
     * override below, which calls this method again at root.
     */
    public void refreshLogic() {
        super.refreshData();
        loadFiles();
    }

    @Override
    protected void refreshData() {
        int fragmentCount = fragmentManager.getFragments().size();
        if (fragmentCount == 0) {
            refreshLogic();
        } else {
            PanMoveFragment fragment = (PanMoveFragment) fragmentManager.getFragments().get(fragmentCount - 1);
            fragment.refresh();
        }
    }

    public void ptrFinishRefresh(long start) {
        if (EmptyUtils.isNotEmpty(mPtrFrame)) {
            // Keeps the refresh indicator visible for about one second in total. If the load took
            // 400 ms, finishRefresh waits 600 ms. If it took 1500 ms, the delay is max(-500, 0),
            // which is 0.
            int update = (int) (System.currentTimeMillis() - start);
            mPtrFrame.finishRefresh(Math.max(1000 - update, 0));
        }
    }

    @Override
    public void onDataDone(Message msg) {
        super.onDataDone(msg);
       // Relies on the response field stored by loadFiles before its message was sent. The source
       // item is removed before the list reaches the adapter.
       filterData(response.list);
        adapter.replaceAllItems(response.list);
        updateMoveButton(getCurrentPanListBean().id);
    }

    public void filterData( ArrayList<GetPanAllFileData.PanAllFileDataResponse.PanListBean> list){
        if (EmptyUtils.isEmpty(list)) {
            return;
        }
        // Walks backwards so that removing an element does not shift indexes still to be visited.
        // Every entry whose id matches the source is removed, not just the first.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).id == fromBean.id) {
                list.remove(i);
            }
        }
    }

    private void loadFiles() {
        addRequest(RequestApi.getInstance().getPanAllFiles(panRequest, new BaseRequest.BaseResponseListener<GetPanAllFileData.PanAllFileDataResponse>() {
            @Override
            public void onResponse(BaseRequestData baseRequestData, int code, String msg, BaseResponse<GetPanAllFileData.PanAllFileDataResponse> response) {
                if (code == 0) {
                    // Stores the payload in the field before sending message 1005, so the handler
                    // side can read it from there.
                    PanMoveActivity.this.response = response.data;
                    Message message = mHandler.obtainMessage();
                    message.what = 1005;
                    mHandler.sendMessage(message);
                } else {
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
        }));
    }

    /**
     * Compares case-sensitively, and only against entries whose type is DIR. The toast is shown on
     * the first match before returning true. An empty adapter always gives false.
     */
    public boolean isSameDirName(String name, FileListAdapter adapter) {
        if (adapter.getCount() > 0) {
            List<GetPanAllFileData.PanAllFileDataResponse.PanListBean> list = adapter.getItems();
            for (int i = 0; i < list.size(); i++) {
                if ("DIR".equalsIgnoreCase(list.get(i).type)) {
                    if (name.equals(list.get(i).name)) {
                        T.showShort(PanMoveActivity.this, "⽂件夹已存在");
                        return true;
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }
}
