/*
 * Shows recommended book shelves in a six-span grid with pull-to-refresh turned off.
 * loadBookShapes flattens the server's shelves into one item list, with a TITLE item before each
 * shelf's items and one FOOTER item at the end, then sends 105 on success or 102 on failure to the
 * base class handler. onDataDone hands the list to the adapter, and ItemSpacingDecoration reads
 * the same list by position to set spacing. The RecyclerView is exposed as the scrollable view for
 * the enclosing scrollable container.
 */
package com.welrovex.danke.fragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.BookIndexAdapter2;
import com.welrovex.danke.base.BaseLoadListFragment;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetBookShapesData;
import com.welrovex.danke.net.data.GetColumnDetailData;
import com.welrovex.danke.util.AnalyticsTracker;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.widget.scrollablelayoutlib.ScrollableHelper;

import java.util.ArrayList;

public class BookRecommendsFragment extends BaseLoadListFragment implements ScrollableHelper.ScrollableContainer {

    private BaseRequest request;
    /**
     * Shared by the response callback, onDataDone and the decoration. The decoration indexes it by
     * RecyclerView layout position, so it assumes the adapter shows exactly these items in this
     * order.
     */
    private ArrayList<GetColumnDetailData.BookIndexModuleDtaItem> items = new ArrayList<>();
    private BookIndexAdapter2 adapter4;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_book_index, null);

        initRecyclerView();
        refreshLayout.setEnableRefresh(false);
        recyclerView.addItemDecoration(new ItemSpacingDecoration());
        // Six spans in a vertical grid; how many spans each item takes is left to the adapter.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 6, LinearLayoutManager.VERTICAL, false));
        adapter4 = new BookIndexAdapter2();
        recyclerView.setAdapter(adapter4);

        loadBookShapes();
        return rootView;
    }

    @Override
    public void trackPageStart() {
        super.trackPageStart();
        AnalyticsTracker.trackVisitBook("推荐内容", null, null);
    }

    @Override
    public void onDataDone(Message msg) {
        super.onDataDone(msg);

        adapter4.setItems(items);
    }

    private void loadBookShapes() {
        // Cancels any earlier request so that only the latest response rebuilds items.
        if (request != null) {
            request.cancelRequest();
        }
        request = RequestApi.getInstance().getBookShapes(new GetBookShapesData(), new BaseRequest.BaseResponseListener<GetBookShapesData.GetBookShapesResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int err, String msg, BaseResponse<GetBookShapesData.GetBookShapesResponseData> response) {
                if (err == 0) {
                    // Rebuilt from scratch: shelves A with 2 items and B with 3 give [TITLE A, a1,
                    // a2, TITLE B, b1, b2, b3, FOOTER], 8 entries in all.
                    items.clear();
                    for (GetColumnDetailData.BookIndexModuleData shape : response.data.shapes) {
                        GetColumnDetailData.BookIndexModuleDtaItem titleItem = new GetColumnDetailData.BookIndexModuleDtaItem();
                        titleItem.title = shape.title;
                        titleItem.type = "TITLE";
                        items.add(titleItem);

                        for (GetColumnDetailData.BookIndexModuleDtaItem modulationItem : shape.items) {
                            items.add(modulationItem);
                        }
                    }

                    GetColumnDetailData.BookIndexModuleDtaItem footer = new GetColumnDetailData.BookIndexModuleDtaItem();
                    footer.type = "FOOTER";
                    items.add(footer);

                    // 105 leads to onDataDone, which binds items; 102 reports the failure to the
                    // base class.
                    handler.sendEmptyMessage(105);
                } else {
                    handler.sendEmptyMessage(102);
                }
            }
        });
        addRequest(request);
    }

    @Override
    public View getScrollableView() {
        return recyclerView;
    }

    private class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // TITLE items get only a 10 dp top gap. Every other item gets a 10 dp bottom gap, 10
            // dp left and 0 right unless changed below: SINGLE items get 20 dp on both sides, and
            // items in other types get extra space by their data position.
            int pos = parent.getChildLayoutPosition(view);
            if ("TITLE".equalsIgnoreCase(items.get(pos).type)) {
                outRect.top = CommonUtils.dpToPx(10.0F);
            } else {
                int left = CommonUtils.dpToPx(10.0F);
                int right = 0;
                if ("SINGLE".equalsIgnoreCase(items.get(pos).type)) {
                    left = CommonUtils.dpToPx(20.0F);
                    right = CommonUtils.dpToPx(20.0F);
                } else {
                    // A negative data position keeps the 10/0 defaults. Position 0 gets a 20 dp
                    // left. DOUBLE at position 1 gets 5 dp left and 20 dp right. Any other type at
                    // position 2 gets 0 left and 20 dp right, so a DOUBLE at position 1 ends up
                    // with (5, 20).
                    if (adapter4.toDataPosition(pos) >= 0) {
                        int dataPos = adapter4.toDataPosition(pos);
                        if (dataPos == 0) {
                            left = CommonUtils.dpToPx(20.0F);
                        } else if ("DOUBLE".equalsIgnoreCase(items.get(pos).type)) {
                            if (dataPos == 1) {
                                left = CommonUtils.dpToPx(5.0F);
                                right = CommonUtils.dpToPx(20.0F);
                            }
                        } else {
                            if (dataPos == 2) {
                                left = 0;
                                right = CommonUtils.dpToPx(20.0F);
                            }
                        }
                    }
                }
                outRect.left = left;
                outRect.right = right;
                outRect.bottom = CommonUtils.dpToPx(10.0F);
            }
        }
    }
}
