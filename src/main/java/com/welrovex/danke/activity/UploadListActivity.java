/*
 * Shows upload tasks from the UploadManager singleton in a RecyclerView, grouped into three
 * sections. Each section is preceded by an UploadInfo header built with 0, 1 or 2, and is left out
 * entirely when its list is empty. The activity registers itself as an UploadManager listener at
 * the end of onCreate and removes itself in onDestroy. A state change rebuilds the whole list,
 * while a progress change refreshes one row by its index in uploadItems.
 */
package com.welrovex.danke.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.bean.UploadInfo;
import com.welrovex.danke.manager.UploadManager;
import com.welrovex.danke.widget.EmptyView;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;

/**
 * 上传列表
 */

public class UploadListActivity extends BaseActivity implements UploadManager.UploadListener {

    private RecyclerView recyclerView;
    private UploadListAdapter adapter;
    private EmptyView emptyView;

    /**
     * Flat list handed to the adapter, with headers and tasks interleaved in pending, waiting,
     * completed order; it is cleared and refilled in place rather than replaced.
     */
    private final ArrayList<UploadInfo> uploadItems = new ArrayList<>();

    public static void startUploadListActivity(Context context) {
        Intent intent = new Intent(context, UploadListActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_list);

        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        ((TextView) findViewById(R.id.title_text)).setText("上传列表");

        recyclerView = (RecyclerView) findViewById(R.id.aul_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new UploadListAdapter();
        recyclerView.setAdapter(adapter);

        emptyView = new EmptyView(this);
        emptyView.emptyType = 15;
        emptyView.setState(2);
        emptyView.wrapView(findViewById(R.id.root));

        rebuildUploadItems();
        // Registration comes after the first rebuild, so listener callbacks can only arrive once
        // the adapter has data.
        UploadManager.getInstance().addListener(this);
    }

    @Override
    public void onUploadStateChange() {
        rebuildUploadItems();
    }

    @Override
    public void onUploadSuccess() {
    }

    @Override
    public void onUploadProgressChange(UploadInfo info) {
        // indexOf depends on UploadInfo equality. The "progress" payload lets the adapter update
        // just that row, and an item not found in the current list falls back to a full refresh.
        int index = uploadItems.indexOf(info);
        if (index >= 0) {
            adapter.notifyItemChanged(index, "progress");
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private void rebuildUploadItems() {
        uploadItems.clear();

        int pendingSize = 0;
        ArrayList<UploadInfo> pendingList = UploadManager.getInstance().getPendingList();
        // Header row for the pending section, added only if that section has tasks.
        UploadInfo uploadInfo = new UploadInfo(0);
        if (pendingList.size() > 0) {
            pendingSize = pendingList.size();
            uploadItems.add(uploadInfo);
            uploadItems.addAll(pendingList);
        }

        int waitSize = 0;
        ArrayList<UploadInfo> waitList = UploadManager.getInstance().getWaitList();
        if (waitList.size() > 0) {
            waitSize = waitList.size();
            uploadInfo = new UploadInfo(1);
            uploadItems.add(uploadInfo);
            uploadItems.addAll(waitList);
        }

        ArrayList<UploadInfo> completedList = UploadManager.getInstance().getCompletedList();
        if (completedList.size() > 0) {
            uploadInfo = new UploadInfo(2);
            uploadItems.add(uploadInfo);
            uploadItems.addAll(completedList);
        }

        // The pending and waiting counts tell the adapter the section lengths. For example, 2
        // pending, 0 waiting and 3 completed give 7 items (header, 2 pending, header, 3 completed)
        // with sizes 2 and 0.
        adapter.updateData(uploadItems, pendingSize, waitSize);

        // The list can only be empty when all three source lists were empty, since any non-empty
        // list also adds its header.
        if(uploadItems.size() <= 0) {
            emptyView.setState(5);
        } else {
            emptyView.setState(2);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering lets the singleton stop calling back into this destroyed activity and drop
        // its reference to it.
        UploadManager.getInstance().removeListener(this);
    }
}
