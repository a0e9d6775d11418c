/*
 * Lists the files of one cloud-drive directory inside CloudPanActivity, whose directory bean
 * arrives in the arguments. onViewCreated sets up the list, adapter and request for that directory
 * id, then issues the first load. A successful response is kept in panResponse and signaled to the
 * base class handler as code 105; a failure is signaled as 102 with an error text. onDataDone, the
 * base class hook, replaces the adapter items and re-sorts them through the activity. In activity
 * mode 1 a tap toggles selection, tracked in selectedIds, and otherwise it opens the item; the
 * selection is handed back to the activity in onDestroy.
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
import com.welrovex.danke.activity.CloudPanActivity;
import com.welrovex.danke.adapter.CloudFileAdapter;
import com.welrovex.danke.base.BaseLoadListFragment;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetPanAllFileData;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;

public class CloudPanFragment extends BaseLoadListFragment {
    private CloudPanActivity cloudPanActivity;
    private GetPanAllFileData.PanAllFileDataResponse.PanListBean panBean;
    private CloudFileAdapter cloudFileAdapter;
    /**
     * Ids are added or removed as items end up checked or unchecked in select mode; the list is
     * passed to the activity when this fragment is destroyed.
     */
    private final ArrayList<Long> selectedIds = new ArrayList<>();
    private GetPanAllFileData panFileRequest;
    private GetPanAllFileData.PanAllFileDataResponse panResponse;

    public static CloudPanFragment newInstance(GetPanAllFileData.PanAllFileDataResponse.PanListBean panBean) {
        CloudPanFragment fragment = new CloudPanFragment();
        Bundle arg = new Bundle();
        arg.putSerializable("panListBean", panBean);
        fragment.setArguments(arg);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Read in onCreateView, before onViewCreated uses panBean.id; the host must be a
        // CloudPanActivity, or the cast throws.
        panBean = (GetPanAllFileData.PanAllFileDataResponse.PanListBean) getArguments()
                .getSerializable("panListBean");
        cloudPanActivity = (CloudPanActivity) activity;
        rootView = View.inflate(activity, R.layout.fragment_cloud_pan, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The same activity call is made again in onDestroy, once on each side of this fragment's
        // life.
        cloudPanActivity.updateInCreateOrDestory();
        initListView();
        setLoadingView();
        cloudPanActivity.addSpaceFooter(listView);

        panFileRequest = new GetPanAllFileData();
        panFileRequest.id = panBean.id;

        cloudFileAdapter = new CloudFileAdapter();
        listView.setAdapter(cloudFileAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions include header rows, so the adapter index is the position minus
                // the header count; with one header, position 3 is item 2. Taps on headers or the
                // space footer fall out of range and are only tracked.
                int itemPosition = position - listView.getHeaderViewsCount();
                if (itemPosition < 0 || itemPosition > cloudFileAdapter.getCount() - 1) {
                    SensorsDataAutoTrackHelper.trackListView(parent, view, position);
                    return;
                }

                GetPanAllFileData.PanAllFileDataResponse.PanListBean bean = (GetPanAllFileData.PanAllFileDataResponse.PanListBean) cloudFileAdapter
                        .getItem(itemPosition);
                // In mode 1 the activity's select logic runs first and may flip bean.isChecked,
                // and the id list then follows that resulting state.
                if (cloudPanActivity.mode == 1) {
                    cloudPanActivity.itemSelectModeClickLogic(bean, cloudFileAdapter, view.isEnabled());
                    if (bean.isChecked) {
                        selectedIds.add(bean.id);
                    } else {
                        selectedIds.remove(bean.id);
                    }
                } else {
                    cloudPanActivity.itemClickLogic(bean);
                }
                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
            }
        });
        requestFiles();
    }

    public GetPanAllFileData.PanAllFileDataResponse.PanListBean getPanListBean() {
        return panBean;
    }

    public void sortAdapter() {
        cloudPanActivity.sortCollection(cloudFileAdapter);
    }

    public boolean isSameDirName(String dirName, long id) {
        return cloudPanActivity.isSameDirName(dirName, cloudFileAdapter, id);
    }

    private void requestFiles() {
        addRequest(RequestApi.getInstance().getPanAllFiles(panFileRequest, new BaseRequest.BaseResponseListener<GetPanAllFileData.PanAllFileDataResponse>() {
            @Override
            public void onResponse(BaseRequestData baseData, int errorCode, String errorMessage, BaseResponse<GetPanAllFileData.PanAllFileDataResponse> response) {
                if (errorCode == 0) {   //成功
                    // The response is kept in a field rather than in the message, and onDataDone
                    // reads it from there.
                    panResponse = response.data;
                    Message hm = handler.obtainMessage();
                    hm.what = 105;
                    handler.sendMessage(hm);
                } else {  //失败
                    Message hm = handler.obtainMessage();
                    hm.what = 102;
                    // Falls back to a fixed text when the server gives no error message.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        hm.obj = errorMessage;
                    } else {
                        hm.obj = "加载失败";
                    }
                    handler.sendMessage(hm);
                }
            }
        }));
    }

    @Override
    public void onDataDone(Message msg) {
        super.onDataDone(msg);
        cloudPanActivity.ptrFinishRefresh(lastRefreshTime);
        // All items are replaced with the new list and then re-sorted by the activity, so the
        // earlier order is not kept.
        cloudFileAdapter.replaceAllItems(panResponse.list);
        sortAdapter();
    }

    public void reloadFiles() {
        refreshData();
    }

    /**
     * Runs the base refresh and then repeats the same directory request; reloadFiles is the public
     * way in.
     */
    @Override
    protected void refreshData() {
        super.refreshData();
        requestFiles();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cloudPanActivity.updateInCreateOrDestory();
        cloudPanActivity.updateSelectList(selectedIds);
    }

    public long getPanId() {
        return panBean.id;
    }
}
