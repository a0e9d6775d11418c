/*
 * Shows the subfolders of one cloud-drive folder for a move operation inside PanMoveActivity,
 * which does the click handling, filtering and pull-to-refresh finishing. The folder comes as a
 * serializable argument from newInstance and is read in onCreateView. Its id is then placed in a
 * request that sets onlyDir to 1. Every successful reply is posted as code 105, so onDataDone
 * handles both empty and non-empty folders. onDataDone lets the activity filter the list and end
 * its refresh, then replaces all adapter rows. The activity is notified when the view is created
 * and when the fragment is destroyed.
 */
package com.welrovex.danke.fragment;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.FileListAdapter;
import com.welrovex.danke.activity.PanMoveActivity;
import com.welrovex.danke.base.BaseLoadListFragment;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetPanAllFileData;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class PanMoveFragment extends BaseLoadListFragment {
    private PanMoveActivity panMoveActivity;
    private GetPanAllFileData request;
    private GetPanAllFileData.PanAllFileDataResponse.PanListBean panListBean;
    private FileListAdapter adapter;
    private GetPanAllFileData.PanAllFileDataResponse response;

    /**
     * Stores the folder under "panListBean", the key that onCreateView reads back.
     */
    public static PanMoveFragment newInstance(GetPanAllFileData.PanAllFileDataResponse.PanListBean panListBean) {
        PanMoveFragment panMoveFragment = new PanMoveFragment();
        Bundle args = new Bundle();
        args.putSerializable("panListBean", panListBean);
        panMoveFragment.setArguments(args);
        return panMoveFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        panListBean = (GetPanAllFileData.PanAllFileDataResponse.PanListBean) getArguments().getSerializable("panListBean");
        // The host must be a PanMoveActivity; any other host throws ClassCastException here.
        panMoveActivity = (PanMoveActivity) activity;
        rootView = View.inflate(activity, R.layout.fragment_cloud_pan, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        panMoveActivity.updateInCreateOrDestory();
        initListView();
        setLoadingView();
        request = new GetPanAllFileData();
        request.id = panListBean.id;
        request.onlyDir = 1;
        adapter = new FileListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Adjusts for header views; taps outside the adapter range are only tracked and
                // never reach the activity.
                int index = position - listView.getHeaderViewsCount();
                if (index < 0 || index > (adapter.getCount() - 1)) {
                    SensorsDataAutoTrackHelper.trackListView(parent, view, position);
                    return;
                }
                GetPanAllFileData.PanAllFileDataResponse.PanListBean panListBean = (GetPanAllFileData.PanAllFileDataResponse.PanListBean) adapter.getItem(index);
                panMoveActivity.itemClickLogic(panListBean);
                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
            }
        });
        loadFiles();
    }

    public GetPanAllFileData.PanAllFileDataResponse.PanListBean getPanListBean() {
        return panListBean;
    }

    /**
     * Delegates to the activity, passing this fragment's adapter so the given id is compared
     * against the folders currently shown.
     */
    public boolean isSameDirectory(String id) {
        return panMoveActivity.isSameDirName(id, adapter);
    }

    private void loadFiles() {
        addRequest(RequestApi.getInstance().getPanAllFiles(request, new BaseRequest.BaseResponseListener<GetPanAllFileData.PanAllFileDataResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int error, String msg, BaseResponse<GetPanAllFileData.PanAllFileDataResponse> response) {
                // Success always sends 105, even for an empty folder. Failure sends 102 with the
                // server text, or a fixed fallback when that is missing.
                if (error == 0) {
                    PanMoveFragment.this.response = response.data;
                    Message message = handler.obtainMessage();
                    message.what = 105;
                    handler.sendMessage(message);
                } else {
                    Message message = handler.obtainMessage();
                    message.what = 102;
                    if (null != msg && msg.length() > 0) {
                        message.obj = msg;
                    } else {
                        message.obj = "加载失败";
                    }
                    handler.sendMessage(message);
                }
            }
        }));
    }

    @Override
    public void onDataDone(Message msg) {
        super.onDataDone(msg);
        // Filtering runs before the rows are replaced, then the whole list is swapped in at once
        // rather than appended, since each load fetches the full folder.
        panMoveActivity.filterData(response.list);
        panMoveActivity.ptrFinishRefresh(lastRefreshTime);
        adapter.replaceAllItems(response.list);
    }

    /**
     * Public entry point so the activity can reload this folder; it reuses the same request, id
     * included.
     */
    public void refresh() {
        refreshData();
    }

    @Override
    protected void refreshData() {
        super.refreshData();
        loadFiles();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Called from both onViewCreated and onDestroy, so the activity is told each time a folder
        // page appears or goes away.
        panMoveActivity.updateInCreateOrDestory();
    }
}
