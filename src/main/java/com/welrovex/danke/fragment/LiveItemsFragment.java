/*
 * Displays a fixed array of live items for one live inside a scrollable container, exposing its
 * ListView through getScrollableView. The setters save each value in a field and push it into the
 * adapter once that exists. onViewCreated applies the saved values when it builds the adapter, so
 * callers may configure the fragment before or after its view exists. A receiver listens for
 * mark-refresh broadcasts and flags a single item as marked when the broadcast names this live and
 * a valid index.
 */
package com.welrovex.danke.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.LiveListAdapter;
import com.welrovex.danke.base.BaseFragment;
import com.welrovex.danke.net.data.GetLiveDetailData;
import com.welrovex.danke.receiver.SupportBroadcastReceiver;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.widget.scrollablelayoutlib.ScrollableHelper;

public class LiveItemsFragment extends BaseFragment implements SupportBroadcastReceiver.ReceiverCallback, ScrollableHelper.ScrollableContainer {
    private LiveListAdapter adapter;
    private ListView listView;
    /**
     * Stays null until setItems is called; onViewCreated replaces null with an empty array so the
     * adapter always gets an array.
     */
    private GetLiveDetailData.LiveItem[] items;
    private long liveId;
    private String tag;
    private EmptyView emptyView;
    /**
     * Fields feed the adapter as follows: markEnabled to setBought, titleEnabled to setVip, tag to
     * setLiveKey.
     */
    private boolean markEnabled = false;
    private boolean titleEnabled = false;
    private int mode = 1;
    private SupportBroadcastReceiver receiver;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_live_items, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = new EmptyView(activity);
        emptyView.emptyType = 5;
        emptyView.wrapView(view.findViewById(R.id.sf_fl_empty));
        listView = (ListView) view.findViewById(R.id.listview);
        if (items == null) items = new GetLiveDetailData.LiveItem[0];
        adapter = new LiveListAdapter(getActivity(), items);
        adapter.setLiveType(mode);
        adapter.setLiveId(liveId);
        adapter.setLiveKey(tag);
        adapter.setVip(titleEnabled);
        adapter.setBought(markEnabled);
        listView.setAdapter(adapter);
        // The empty view starts as type 5 and switches to type 2 only when items were supplied
        // before the view was built.
        if (items.length > 0) {
            emptyView.emptyType = 2;
        }
        registerReceiver();
    }

    /**
     * Stops the adapter's countdowns before unregistering the receiver; adapter is null if the
     * view was never created.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.cancelAllCountDowns();
        }
        unregisterReceiver();
    }

    private void registerReceiver() {
        if (receiver == null) {
            receiver = new SupportBroadcastReceiver();
        }
        receiver.setCallback(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welrovex.danke.refreshlivemark");
        getActivity().registerReceiver(receiver, intentFilter);
    }

    private void unregisterReceiver() {
        if (receiver != null) getActivity().unregisterReceiver(receiver);
    }

    public void setItems(GetLiveDetailData.LiveItem[] items) {
        this.items = items;
        if (adapter != null) {
            adapter.setItems(this.items);
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
        if (adapter != null) {
            adapter.setLiveType(this.mode);
        }
    }

    public void setLiveId(long liveId) {
        this.liveId = liveId;
        if (adapter != null) {
            adapter.setLiveId(this.liveId);
        }
    }

    public void setMarkEnabled(boolean enabled) {
        markEnabled = enabled;
        if (adapter != null) {
            adapter.setBought(markEnabled);
        }
    }

    public void setTitleEnabled(boolean enabled) {
        titleEnabled = enabled;
        if (adapter != null) {
            adapter.setVip(titleEnabled);
        }
    }

    @Override
    public View getScrollableView() {
        return listView;
    }

    public void setTag(String tag) {
        this.tag = tag;
        if (adapter != null) adapter.setLiveKey(tag);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.welrovex.danke.refreshlivemark".equals(intent.getAction())) {
            // Both extras default to -1, so a broadcast missing them fails the range check and is
            // ignored. It is also ignored for another live, or when the index falls outside the
            // adapter (for example index 5 with 5 items).
            long refreshLiveId = intent.getLongExtra("liveId", -1);
            int index = intent.getIntExtra("index", -1);
            if (refreshLiveId != liveId || EmptyUtils.isEmpty(adapter) || index < 0 || index >= adapter.getCount())
                return;
            if (EmptyUtils.isNotEmpty(adapter.getLiveItem(index))) {
                adapter.getLiveItem(index).hasMarked = true;
                adapter.notifyDataSetChanged();
            }
        }
    }
}
