/*
 * Shows a paged list of search results for one category and query prefix taken from the launching
 * intent, and opens a matching detail screen when a row is tapped. onCreate builds the views, the
 * shared request body and the result list, then asks for the first page. refreshData starts again
 * from page 1, and onLoadMore asks for the next page. The response handler adds rows to the shared
 * list, moves the page counters on and posts message codes to the inherited handler. The load
 * callbacks then give the list to the adapter and update the empty view.
 */
package com.welrovex.danke.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.SearchListAdapter;
import com.welrovex.danke.base.BaseLoadListActivity;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.DoSearchData;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.jdxkcompoents.widget.ShaderDrawable;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.List;

public class SearchAllActivity extends BaseLoadListActivity {

    private SearchListAdapter adapter;
    /**
     * The current request, kept so that a new search cancels the one before it.
     */
    private BaseRequest<BaseResponseData> request;
    private DoSearchData searchData;
    private EmptyView emptyView;
    /**
     * The rows built up across pages; the response handler fills it and onLoadSuccess gives it to
     * the adapter.
     */
    private List<DoSearchData.SearchItem> items;
    private String prefix;
    private String searchType;
    /**
     * The page number to ask for next; it starts at 1, refreshData resets it, and each successful
     * response adds one.
     */
    private int page = 1;
    private View shadowTop;
    private View shadowBottom;

    /**
     * The extra keys "type", "prefix" and "title" must match the keys read back in
     * initViews.
     */
    public static void actionToSearchAllActivity(Context context, String searchType, String prefix, String title) {
        Intent intent = new Intent(context, SearchAllActivity.class);
        intent.putExtra("type", searchType);
        intent.putExtra("prefix", prefix);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_all);
        // Must run first: it builds searchData, items and the adapter that requestSearchPage
        // and its response handler use.
        initViews();
        requestSearchPage();
    }

    private void initViews() {
        shadowTop = findViewById(R.id.shadow_top);
        shadowBottom = findViewById(R.id.shadow_bottom);
        // Both shadows use the same two colors in opposite order, so the bottom gradient mirrors
        // the top one.
        ShaderDrawable shaderDrawableTop = new ShaderDrawable(Color.parseColor("#0615213C"), Color.parseColor("#0015213C"), 0);
        ShaderDrawable shaderDrawableBottom = new ShaderDrawable(Color.parseColor("#0015213C"), Color.parseColor("#0615213C"), 0);
        shadowTop.setBackgroundDrawable(shaderDrawableTop);
        shadowBottom.setBackgroundDrawable(shaderDrawableBottom);
        String title = getIntent().getStringExtra("title");
        searchType = getIntent().getStringExtra("type");
        prefix = getIntent().getStringExtra("prefix");
        ((TextView) findViewById(R.id.title_text)).setText(title);
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                onBackPressed();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        initListView();
        setLoadingView();
        items = new ArrayList<>();
        adapter = new SearchListAdapter(this);
        searchData = new DoSearchData();
        searchData.type = searchType;
        searchData.qw = prefix;
        searchData.pageNo = page;
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int clickPosition, long id) {
                // Turns the list position into an items index by skipping headers; with one
                // header, clicking position 3 gives index 2.
                int p = clickPosition - listView.getHeaderViewsCount();
                // Clicks on headers or footers fall outside 0..count-1, so they are only tracked.
                if (p < 0 || p > adapter.getCount() - 1) {
                    SensorsDataAutoTrackHelper.trackListView(parent, view, clickPosition);
                    return;
                }
                // Indexing items here works because onLoadSuccess gives the adapter this same
                // list.
                DoSearchData.SearchItem item = items.get(p);
                // Row types are matched in upper case, while searchType is lower case; a type that
                // matches no branch only gets tracked.
                if ("TEXT".equals(item.type) || "AUDIO".equals(item.type)) {
                    CourseDetailActivity.startCourseDetailActivity(SearchAllActivity.this, item.data.id);
                } else if ("BOOK".equals(item.type)) {
                    // A book needs a stored uid above zero; the default of -1 means no login is
                    // stored, so the user goes to the login screen instead.
                    long uid = SharedPrefsStore.getInstance().getLong("last_login", "uid", -1L);
                    if (uid > 0) {
                        BookDetailActivity.actionToBookDetailActivity(SearchAllActivity.this, item.data.id);
                    } else {
                        LoginFirstActivity.startLoginFirstActivity(SearchAllActivity.this, false, 1);
                    }
                } else if ("LIVE".equals(item.type)) {
                    LiveDetailActivity.startLiveDetailActivity(SearchAllActivity.this, item.data.id);
                } else if ("VIDEO".equals(item.type)) {
                    VideoIntroduceActivity.startVideoIntroduceActivity(SearchAllActivity.this, item.data.id);
                } else if ("REC".equals(item.type)) {
                    RecommendActivity.actionToRecommendActivity(SearchAllActivity.this, item.data.id);
                }
                SensorsDataAutoTrackHelper.trackListView(parent, view, clickPosition);
            }
        });
        emptyView = new EmptyView(this);
        emptyView.emptyType = 1;
        emptyView.wrapView(findViewById(R.id.aol_fl_empty));
    }

    @Override
    protected void refreshData() {
        super.refreshData();
        // Both page and searchData.pageNo go back to 1, so the next response clears the old rows
        // instead of adding to them.
        page = 1;
        searchData.pageNo = page;
        requestSearchPage();
    }

    @Override
    public void onDataDone(Message msg) {
        super.onDataDone(msg);
        // If the adapter has no rows once loading is done, the empty view is switched to state 5.
        if (adapter.getCount() <= 0) {
            emptyView.setState(5);
        }
    }

    /**
     * Cancels any earlier request first, then sends searchData as it stands, so pageNo must
     * already hold the wanted page.
     */
    private synchronized void requestSearchPage() {
        if (request != null) {
            request.cancelRequest();
        }
        request = RequestApi.getInstance().searchQuery(searchData, new BaseRequest.BaseResponseListener<DoSearchData.SearchResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int code, String message, BaseResponse<DoSearchData.SearchResponseData> rsp) {
                if (code == 0) {

                    boolean empty = true;
                    // Only a first-page response clears the list; later pages are added after the
                    // rows already there.
                    if (searchData.pageNo == 1) {
                        items.clear();
                    }
                    // Only the block whose key matches searchType can add rows; with searchType
                    // "book", only rsp.data.book.items is read. If nothing matches, empty stays
                    // true.
                    if ("album".equals(searchType) && rsp.data.album != null && rsp.data.album.items != null && rsp.data.album.items.length > 0) {
                        for (int i = 0; i < rsp.data.album.items.length; i++) {
                            items.add(rsp.data.album.items[i]);
                            empty = false;
                        }
                    }
                    if ("book".equals(searchType) && rsp.data.book != null && rsp.data.book.items != null && rsp.data.book.items.length > 0) {
                        for (int i = 0; i < rsp.data.book.items.length; i++) {
                            items.add(rsp.data.book.items[i]);
                            empty = false;
                        }
                    }
                    if ("live".equals(searchType) && rsp.data.live != null && rsp.data.live.items != null && rsp.data.live.items.length > 0) {
                        for (int i = 0; i < rsp.data.live.items.length; i++) {
                            items.add(rsp.data.live.items[i]);
                            empty = false;
                        }
                    }
                    if ("rec".equals(searchType) && rsp.data.rec != null && rsp.data.rec.items != null && rsp.data.rec.items.length > 0) {
                        for (int i = 0; i < rsp.data.rec.items.length; i++) {
                            items.add(rsp.data.rec.items[i]);
                            empty = false;
                        }
                    }
                    // After the first response, curPage is 1 while page, nextPage and
                    // searchData.pageNo all become 2, ready for onLoadMore.
                    curPage = page;
                    page++;
                    nextPage = page;
                    searchData.pageNo = page;
                    Message msg = mHandler.obtainMessage();
                    msg.what = 1001;
                    mHandler.sendMessage(msg);
                    // An empty page still posts 1001 for success and then also posts 1005.
                    if (empty) {
                        mHandler.sendEmptyMessage(1005);
                    }
                } else {
                    Message msg = mHandler.obtainMessage();
                    msg.what = 1002;
                    // A blank or null server message is replaced by a fixed fallback text.
                    if (message != null && message.length() > 0) {
                        msg.obj = message;
                    } else {
                        msg.obj = "加载失败";
                    }
                    mHandler.sendMessage(msg);
                }
            }
        });
        // Registers the request with the base activity.
        addRequest(request);

    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        requestSearchPage();
    }

    @Override
    public void onLoadSuccess(Message msg) {
        super.onLoadSuccess(msg);
        // The adapter gets the whole built-up list each time, not just the latest page.
        adapter.setItems(items);
        emptyView.setState(2);
    }

    @Override
    public void onLoadFailed(Message msg) {
        super.onLoadFailed(msg);
        emptyView.setState(2);
    }

}
