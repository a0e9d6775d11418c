/*
 * Loads open classes for one tag page by page and shows them in a list with a top shadow. The tag
 * comes from the "tagName" argument, set by newInstance. It is copied into one reusable request
 * object whose pageNo is re-read from the base class's curPage before every load. loadList stores
 * each reply in listData and signals the base handler: 101 for a non-empty page, 105 for an empty
 * one, 102 with an error text for a failure. onLoadSuccess and onDataDone then update the adapter.
 */
package com.welrovex.danke.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.OpenClassAdapter;
import com.welrovex.danke.base.BaseLoadListFragment;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.GetOpenClassListData;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.widget.ShaderDrawable;

public class OpenClassFragment extends BaseLoadListFragment {
    private String tag;
    private GetOpenClassListData listRequest;
    private GetOpenClassListData.OpenClassListData listData;
    /**
     * Holds the most recently sent request, which is also registered with the base class through
     * addRequest.
     */
    private BaseRequest<BaseResponseData> request;
    private OpenClassAdapter adapter;
    private View shadowTop;

    public static OpenClassFragment newInstance(Bundle args) {
        OpenClassFragment fragment = new OpenClassFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            tag = args.getString("tagName");
        }
        listRequest = new GetOpenClassListData();
        listRequest.tag = this.tag;
        // Sets the starting page from the base class's curPage when the fragment is created.
        listRequest.pageNo = curPage;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = View.inflate(activity, R.layout.fragment_openclass_list, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        shadowTop = view.findViewById(R.id.shadow_top);
        ShaderDrawable topDrawable = new ShaderDrawable(Color.parseColor("#0615213C"), Color.parseColor("#0015213C"), 0);
        shadowTop.setBackgroundDrawable(topDrawable);
        initListView();
        setLoadingView();
        adapter = new OpenClassAdapter();
        listView.setAdapter(adapter);
        loadList();
    }

    @Override
    protected void refreshData() {
        super.refreshData();
        listRequest.pageNo = curPage;
        loadList();
    }

    private void loadList() {
        request = RequestApi.getInstance().getOpenClassList(listRequest, new BaseRequest.BaseResponseListener<GetOpenClassListData.OpenClassListData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int error, String msg, BaseResponse<GetOpenClassListData.OpenClassListData> response) {
                if (error == 0) {
                    listData = response.data;
                    if (EmptyUtils.isEmpty(listData) || EmptyUtils.isEmpty(listData.data)) {
                        handler.sendEmptyMessage(105);
                    } else {
                        // nextPage only advances on a non-empty page, so an empty reply leaves the
                        // paging position unchanged.
                        nextPage++;
                        handler.sendEmptyMessage(101);
                    }
                } else {
                    // The failure message carries the server text, or a fixed fallback text when
                    // that is null or empty.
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
        });
        addRequest(request);
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        listRequest.pageNo = curPage;
        loadList();
    }

    @Override
    public void onLoadSuccess(Message msg) {
        super.onLoadSuccess(msg);
        // Clearing on refresh replaces the old pages; otherwise the new page is appended after the
        // existing rows.
        if (isReFresh) {
            adapter.clearItems();
        }
        adapter.addItems(listData.data);
    }

    @Override
    public void onDataDone(Message msg) {
        if (isReFresh) {
            adapter.clearItems();
        }
        super.onDataDone(msg);
        // Dividers are recomputed whenever loading finishes, including after an empty refresh has
        // cleared the list.
        adapter.updateDividers();
    }

    @Override
    public synchronized void dispatchListViewOnScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.dispatchListViewOnScroll(listView, firstVisibleItem, visibleItemCount, totalItemCount);
        View topChildView = listView.getChildAt(0);
        // Hidden only at the very top of the list, when item 0 is first and its top edge sits at
        // 0.
        if (firstVisibleItem == 0 && EmptyUtils.isNotEmpty(topChildView) && topChildView.getTop() == 0) {
            shadowTop.setVisibility(View.INVISIBLE);
        } else
            shadowTop.setVisibility(View.VISIBLE);
    }
}
