/*
 * Lists the free columns page by page. requestPage asks for the page in curPage; its callback
 * keeps the result in response and tells the base class's handler whether more pages remain;
 * onLoadSuccess or onDataDone then turn that result into adapter rows. The response field is
 * shared between the request callback and showPage, which clears it once used.
 * getFreeClassAudioList is static and takes the activity as a parameter, so it can run from any
 * BaseActivity.
 */
package com.welrovex.danke.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.HomePageAdapter2;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.base.BaseLoadListActivity;
import com.welrovex.danke.bean.HomePageBean;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetFreeClassAudioListData;
import com.welrovex.danke.net.data.GetFreeClassListData;
import com.welrovex.danke.net.data.GetRecAudioAlbumListData;

import java.util.ArrayList;

/**
 * All free columns, page by page, drawn like the home page's free section: a title row for each
 * column, then a row for each of its items.
 */
public class FreeClassActivity extends BaseLoadListActivity {
    private HomePageAdapter2 adapter;
    private final GetFreeClassListData listData = new GetFreeClassListData();
    /**
     * Holds the last page received until showPage uses it; it is null once the rows are built.
     */
    private GetFreeClassListData.FreeClassListData response;

    public static void startFreeClassActivity(Context context, String title) {
        Intent intent = new Intent(context, FreeClassActivity.class);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    /**
     * Fetches a free column's tracks, keeps them on the home page row (arg1) so the next tap needs
     * no request, and opens the item's course page with them.
     */
    public static void getFreeClassAudioList(final BaseActivity activity, long albumId, final HomePageBean homePageBean,
                                             final GetFreeClassListData.FreeClassListData.FreeClassDataBean.FreeSpecialItemsBean item) {
        GetFreeClassAudioListData data = new GetFreeClassAudioListData();
        data.albumId = albumId;
        activity.addRequest(RequestApi.getInstance().getFreeAudioList(data, new BaseRequest.BaseResponseListener<GetRecAudioAlbumListData.AudioAlbumListData>() {
            @Override
            public void onResponse(BaseRequestData request, int errCode, String msg, BaseResponse<GetRecAudioAlbumListData.AudioAlbumListData> response) {
                // On any failure or an empty list nothing happens: no page opens and arg1 keeps
                // its old value.
                if (errCode != 0 || response.data == null || response.data.list == null || response.data.list.isEmpty()) {
                    return;
                }
                ArrayList<MusicInfo> musicInfos = new ArrayList<>();
                // Marks each item in place, so the response objects themselves carry the FREE
                // album type and isOnlyAudio set to false.
                for (MusicInfo musicInfo : response.data.list) {
                    musicInfo.isOnlyAudio = false;
                    musicInfo.albumType = "FREE";
                    musicInfos.add(musicInfo);
                }
                homePageBean.arg1 = musicInfos;
                BrowseActivity.audioStartBrowseActivity(activity, item.courseId, item.albumId, item.albumTitle, item.courseTitle,
                        BrowseActivity.genSensorsContentByAlbumType("FREE"), BrowseActivity.genSensorsTypeByAlbumType("FREE"), "FREE", musicInfos);
            }
        }));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.title_text)).setText(getIntent().getStringExtra("title"));
        initListView();
        setLoadingView();
        adapter = new HomePageAdapter2("");
        listView.setAdapter(adapter);
        requestPage();
    }

    @Override
    protected void refreshData() {
        // super runs first, so requestPage reads whatever curPage the base refresh left.
        super.refreshData();
        requestPage();
    }

    @Override
    public void onLoadMore() {
        // As with refresh, requestPage runs after super, so it asks for the page the base class
        // now holds in curPage.
        super.onLoadMore();
        requestPage();
    }

    private void requestPage() {
        // One request object is reused; only its page number changes between calls.
        listData.pageNo = curPage;
        addRequest(RequestApi.getInstance().getFreeClassList(listData, new BaseRequest.BaseResponseListener<GetFreeClassListData.FreeClassListData>() {
            @Override
            public void onResponse(BaseRequestData request, int code, String message, BaseResponse<GetFreeClassListData.FreeClassListData> result) {
                if (code == 0 && result.data != null) {
                    response = result.data;
                    // For example, page 2 of 3 sends LOAD_SUCCESS, while page 3 of 3, or any page
                    // beyond, sends DATA_DONE.
                    boolean more = curPage < response.pageCount;
                    mHandler.sendEmptyMessage(more ? LOAD_SUCCESS : DATA_DONE);
                } else {
                    // A failed request or missing data leaves response untouched and builds no
                    // rows.
                    mHandler.sendEmptyMessage(LOAD_FAILED);
                }
            }
        }));
    }

    @Override
    public void onLoadSuccess(Message msg) {
        super.onLoadSuccess(msg);
        // nextPage is advanced only when more pages remain; onDataDone leaves it alone.
        nextPage = curPage + 1;
        showPage();
    }

    @Override
    public void onDataDone(Message msg) {
        super.onDataDone(msg);
        showPage();
    }

    /** Adds the page's columns as rows; a refresh (page 1) replaces the rows. */
    private void showPage() {
        ArrayList<HomePageBean> rows = new ArrayList<>();
        if (response != null && response.data != null) {
            for (GetFreeClassListData.FreeClassListData.FreeClassDataBean column : response.data) {
                HomePageBean title = new HomePageBean();
                title.itemType = 7;
                title.object = column;
                // Only the very first title row of page 1 is marked first. For example, page 1
                // with columns A (two items) and B (none) gives: A title (first), A1, A2 (last,
                // itemSize 2), then B title.
                title.isFirstItem = rows.isEmpty() && curPage == 1;
                rows.add(title);
                if (column.freeSpecialItems != null) {
                    int size = column.freeSpecialItems.size();
                    for (int j = 0; j < size; j++) {
                        HomePageBean row = new HomePageBean();
                        row.itemType = 8;
                        row.itemSize = size;
                        row.object = column.freeSpecialItems.get(j);
                        row.isLastItem = j == size - 1;
                        rows.add(row);
                    }
                }
            }
        }
        // Page 1 means a refresh or the first load, so its rows replace everything; later pages
        // append.
        if (curPage == 1) {
            adapter.replaceAllItems(rows);
        } else {
            adapter.addItems(rows);
        }
        // After this, a further showPage call with no new response builds no rows.
        response = null;
    }
}
