/*
 * Base activity for paged lists shown in a ListView or RecyclerView, with pull-to-refresh from an
 * optional SmartRefreshLayout. A subclass calls initListView or initRecyclerView once its layout
 * is set. Pulling down calls refreshData, and reaching the last item calls onLoadMore; both only
 * reset or advance the curPage and nextPage counters and the footer state, leaving the request
 * itself to overriding code. Results come back as Messages to handleMessage, which routes them to
 * callbacks that close the refresh header, set mHasMore and update the load-more footer. Scrolling
 * is also turned into onScrollUp and onScrollDown calls.
 */
package com.welrovex.danke.base;

import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

import com.welrovex.danke.R;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.LoadMoreView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class BaseLoadListActivity extends BaseActivity implements MessageHandlerCallback {
    public SmartRefreshLayout    mPtrFrame;
    public ListView              listView;
    public RecyclerView          recyclerView;
    public BaseRecyclerAdapter   mAdapter;
    /**
     * curPage is the page last asked for and nextPage the one to ask for next. Load-more fires
     * only when curPage == nextPage - 1, and no method here ever raises nextPage, so after a
     * refresh both are 1 and reaching the end requests nothing until other code raises nextPage.
     */
    public int                   curPage           = 1;
    public int                   nextPage          = 1;
    /**
     * Direction memory for dispatchListViewOnScroll: the first visible position from the previous
     * call, and the first child's top offset from the last time a direction was reported.
     */
    private int                  lastFirstVisibleItem;
    private int                  lastTop;
    public boolean               mHasMore;
    public boolean               isNetWorkErro;
    private LoadMoreView         loadMoreView;
    public Handler               mHandler          = new HandlerHolder.WeakHandler(this);
    public boolean               isReFresh         = true;


    /**
     * Message.what codes that handleMessage dispatches; any other code is ignored.
     */
    public static final int LOAD_SUCCESS = 1001;
    public static final int LOAD_FAILED = 1002;
    public static final int DATA_DONE = 1005;
    /**
     * Set by refreshData and used to hold the refresh header for the rest of one second; stays 0
     * until the first refresh.
     */
    private long lastRefreshTime = 0;

    /**
     * The layout must contain R.id.listview, since listView is used without a null check;
     * R.id.ptr_frame is optional.
     */
    public void initListView() {
        mPtrFrame = (SmartRefreshLayout)findViewById( R.id.ptr_frame);
        if (EmptyUtils.isNotEmpty(mPtrFrame)) {
            mPtrFrame.setEnableRefresh(isRefreshEnabled());
            mPtrFrame.setOnRefreshListener(new OnRefreshListener() {
                @Override
                public void onRefresh(RefreshLayout refreshLayout) {
                    refreshData();
                }
            });
        }

        listView = (ListView)findViewById(R.id.listview);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                dispatchListViewOnScrollStateChanged(absListView, i);
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // Fires when the last row is on screen, more data was reported and the previous
                // page finished. Example: first 10, 5 visible, total 15 gives 10 + 5 == 15, so a
                // load starts; onLoadMore then sets curPage to nextPage, so later scroll events
                // don't fire it again.
                if (i + i1 == i2 && mHasMore && curPage == nextPage - 1) {
                    onLoadMore();
                }
                dispatchListViewOnScroll(absListView, i, i1, i2);
            }
        });
    }

    /**
     * Empty hook for subclasses that need the scroll state.
     */
    public void dispatchListViewOnScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Hook: return false in a subclass to turn off pull-to-refresh; it is read when the init
     * methods run.
     */
    protected boolean isRefreshEnabled() {
        return true;
    }

    /**
     * Decides direction from the first visible position when that changes. Otherwise the first
     * child's top edge must move more than the touch slop, so jitter inside one row is ignored.
     * Example with a slop of 8 px: the top goes from -20 to -30, a change of 10, and the smaller
     * top means the content moved up, so onScrollUp runs and lastTop becomes -30.
     */
    public synchronized void dispatchListViewOnScroll(
        AbsListView view, int firstVisibleItem,
        int visibleItemCount, int totalItemCount) {
        if (listView.getChildAt(0) != null) {
            int scrollY = listView.getChildAt(0).getTop();
            if (firstVisibleItem != lastFirstVisibleItem) {
                if (firstVisibleItem > lastFirstVisibleItem) {
                    onScrollUp();
                }
                else {
                    onScrollDown();
                }
                // Resets the baseline so the next comparison within a row starts from this row's
                // offset.
                lastTop = scrollY;
            }
            else {
                if (Math.abs(scrollY - lastTop) > ViewConfiguration.get(this).getScaledTouchSlop()) {
                    if (scrollY > lastTop) {
                        onScrollDown();
                    }
                    else if (scrollY < lastTop) {
                        onScrollUp();
                    }
                    lastTop = scrollY;
                }
            }
            lastFirstVisibleItem = firstVisibleItem;
        }
    }

    /**
     * A positive dy means the content moved toward later items and counts as up; dy of 0 counts as
     * down.
     */
    public synchronized void dispatchRecyclerViewOnScroll(RecyclerView recyclerView , int dx, int dy){
        if (dy > 0) {
            onScrollUp();
        } else {
            onScrollDown();
        }
    }
    public void initRecyclerView() {
        mPtrFrame = (SmartRefreshLayout)findViewById( R.id.ptr_frame);
        if (EmptyUtils.isNotEmpty(mPtrFrame)) {
            mPtrFrame.setEnableRefresh(isRefreshEnabled());
            mPtrFrame.setOnRefreshListener(new OnRefreshListener() {
                @Override
                public void onRefresh(RefreshLayout refreshLayout) {
                    refreshData();
                }
            });
        }

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (isLastItemVisible() && mHasMore && curPage == nextPage - 1) {
                    onLoadMore();
                }
                dispatchRecyclerViewOnScroll(recyclerView, dx, dy);

            }
        });

    }

    /**
     * Returns false when there is no adapter. With an empty adapter, both sides are -1 when the
     * layout manager reports RecyclerView.NO_POSITION, so an empty list counts as scrolled to the
     * end.
     */
    private boolean isLastItemVisible() {
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            return false;
        }
        return getLastVisiblePosition() == (recyclerView.getAdapter().getItemCount() - 1);
    }

    /**
     * StaggeredGridLayoutManager reports one last position per span, and the largest is taken;
     * spans ending at 7 and 9 give 9. Any other layout manager yields the last index, so
     * isLastItemVisible is then true whenever the counts agree.
     */
    public int getLastVisiblePosition(){
        int position;
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
        } else if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            position = ((GridLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
        } else if (recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager batWallLayoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
            int[] lastPositions = new int[batWallLayoutManager.getSpanCount()];
            batWallLayoutManager.findLastVisibleItemPositions(lastPositions);
            position = getMaxValue(lastPositions);
        } else {
            position = recyclerView.getLayoutManager().getItemCount() - 1;
        }
        return position;
    }

    /**
     * Returns Integer.MIN_VALUE for an empty array.
     */
    private int getMaxValue(int[] array) {
        int maxValue = Integer.MIN_VALUE;
        for (int value : array) {
            maxValue = Math.max(maxValue, value);
        }
        return maxValue;
    }
    /**
     * Does no loading itself. Setting both counters to 1 blocks load-more until nextPage is raised
     * past curPage.
     */
    protected void refreshData() {
        isReFresh = true;
        nextPage = 1;
        curPage = 1;
        lastRefreshTime = System.currentTimeMillis();
    }

    /**
     * Sets mHasMore and gives both footers state 3. Delay example: a reply 300 ms after
     * refreshData gives 1000 - 300 = 700 ms; a reply after 1500 ms clamps to 0.
     */
    public void onLoadSuccess(Message msg) {
        mHasMore = true;
        if (EmptyUtils.isNotEmpty(mPtrFrame)){
            // keep the refresh header shown for at least one second
            mPtrFrame.finishRefresh(Math.max(1000 - (int) (System.currentTimeMillis() - lastRefreshTime), 0));
        }
        if (EmptyUtils.isNotEmpty(loadMoreView)) {
                loadMoreView.setState(3);
        }
        if (EmptyUtils.isNotEmpty(mAdapter)) {
            mAdapter.setLoadMoreState(3, true);
        }
    }

    /**
     * Same flow as onLoadSuccess, but paging stops and the footers get state 2.
     */
    public void onLoadFailed(Message msg) {
        mHasMore = false;
        // True only when CommonUtils reports no network, so an offline failure can be told apart
        // from one with a connection.
        isNetWorkErro = !CommonUtils.isNetworkAvailable(this);
        if (EmptyUtils.isNotEmpty(mPtrFrame)){
            mPtrFrame.finishRefresh(Math.max(1000 - (int) (System.currentTimeMillis() - lastRefreshTime), 0));
        }
        if (EmptyUtils.isNotEmpty(loadMoreView)) {
                loadMoreView.setState(2);
        }
        if (EmptyUtils.isNotEmpty(mAdapter)) {
            mAdapter.setLoadMoreState(2, true);
        }
    }

    /**
     * Same as onLoadSuccess except that mHasMore becomes false, so reaching the end no longer
     * calls onLoadMore.
     */
    public void onDataDone(Message msg) {
        mHasMore = false;
        if (EmptyUtils.isNotEmpty(mPtrFrame)){
            mPtrFrame.finishRefresh(Math.max(1000 - (int) (System.currentTimeMillis() - lastRefreshTime), 0));
        }
        if (EmptyUtils.isNotEmpty(loadMoreView)) {
                loadMoreView.setState(3);
        }
        if (EmptyUtils.isNotEmpty(mAdapter)) {
            mAdapter.setLoadMoreState(3, true);
        }
    }

    /**
     * Setting curPage to nextPage breaks the curPage == nextPage - 1 check, so the scroll
     * listeners won't request this page twice; isReFresh false marks the load as not a refresh.
     */
    public void onLoadMore() {
        isReFresh = false;
        curPage = nextPage;
        if (EmptyUtils.isNotEmpty(loadMoreView)) {
                loadMoreView.setState(1);
        }
        if (EmptyUtils.isNotEmpty(mAdapter)) {
            mAdapter.setLoadMoreState(1, true);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case LOAD_SUCCESS:
                onLoadSuccess(msg);
                break;
            case LOAD_FAILED:
                onLoadFailed(msg);
                break;
            case DATA_DONE:
                onDataDone(msg);
                break;
        }
    }

    /**
     * Needs listView from initListView. The footer's LoadMoreView becomes the one the load
     * callbacks update, alongside mAdapter.
     */
    public void setLoadingView() {
        View loading = View.inflate(this, R.layout.loadmore_foot,null);
        loadMoreView = (LoadMoreView) loading.findViewById(R.id.ldf_load);
        listView.addFooterView(loading);
    }

    /**
     * Puts the paging fields back to their starting values.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isReFresh = true;
        nextPage = 1;
        curPage = 1;
    }

}
