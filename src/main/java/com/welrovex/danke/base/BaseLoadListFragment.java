/*
 * Fragment counterpart of the list base activity. It finds R.id.ptr_frame and a ListView or
 * RecyclerView inside rootView, wires pull-to-refresh to refreshData and end-of-list scrolling to
 * onLoadMore, and tracks paging in curPage and nextPage. Results arrive at handleMessage with what
 * codes 101, 102 and 105; these call onLoadSuccess, onLoadFailed or onDataDone, which finish the
 * refresh header, set hasMore and update the load-more footer. Scroll direction is worked out here
 * but reported to the host activity, which must be a PlayerWindowActivity. rootView has to be
 * assigned before either init method runs.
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
import com.welrovex.danke.widget.refreshHeader.JdxkRefreshHeader;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class BaseLoadListFragment extends BaseFragment implements MessageHandlerCallback {
    public View rootView;
    public ListView listView;
    public SmartRefreshLayout refreshLayout;
    /**
     * Load-more fires only while curPage == nextPage - 1, and nothing here raises nextPage, so it
     * stays blocked after a refresh until other code does.
     */
    public int curPage = 1;
    public int nextPage = 1;
    public boolean hasMore;
    public boolean isNetWorkError;
    public boolean isReFresh = true;
    public BaseRecyclerAdapter adapter;
    private LoadMoreView loadMoreView;
    public Handler handler = new HandlerHolder.WeakHandler(this);
    public RecyclerView recyclerView;
    /**
     * The first visible position from the previous call, and the child top offset from the last
     * reported direction change.
     */
    private int lastFirstVisibleItem;
    private int lastTop;
    /**
     * Set by refreshData and used to hold the refresh header up to one second; stays 0 until the
     * first refresh.
     */
    protected long lastRefreshTime = 0;

    /**
     * Returns doing nothing while rootView is null. Both the refresh layout and the list are
     * optional here, unlike in the activity version.
     */
    public void initListView() {
        if (EmptyUtils.isEmpty(rootView)) {
            return;
        }
        refreshLayout = (SmartRefreshLayout) rootView.findViewById(R.id.ptr_frame);
        if (EmptyUtils.isNotEmpty(refreshLayout)) {
            refreshLayout.setEnableRefresh(isRefreshEnabled());
            refreshLayout.setOnRefreshListener(new OnRefreshListener() {
                @Override
                public void onRefresh(RefreshLayout refreshLayout) {
                    refreshData();
                }
            });
        }

        listView = (ListView) rootView.findViewById(R.id.listview);
        if (EmptyUtils.isNotEmpty(listView)) {
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {
                    onListScrollStateChanged(absListView, i);
                }

                @Override
                public void onScroll(AbsListView absListView, int i, int i1, int i2) {

                    // Example: first 20, 6 visible, total 26 gives 20 + 6 == 26, so with hasMore
                    // set and the previous page finished a load starts. onLoadMore then makes
                    // curPage equal nextPage, which blocks repeats.
                    if (i + i1 == i2 && hasMore
                            && curPage == nextPage - 1) {
                        onLoadMore();
                    }

                    dispatchListViewOnScroll(absListView, i, i1, i2);
                }
            });
        }
    }

    /**
     * Hook: return false in a subclass to disable pull-to-refresh; it is read when the init
     * methods run.
     */
    protected boolean isRefreshEnabled() {
        return true;
    }

    /**
     * Same as initListView but for R.id.recyclerView. It does nothing until rootView is set.
     */
    public void initRecyclerView() {
        if (EmptyUtils.isEmpty(rootView)) {
            return;
        }
        refreshLayout = (SmartRefreshLayout) rootView.findViewById(R.id.ptr_frame);
        if (EmptyUtils.isNotEmpty(refreshLayout)) {
            refreshLayout.setEnableRefresh(isRefreshEnabled());
            refreshLayout.setOnRefreshListener(new OnRefreshListener() {
                @Override
                public void onRefresh(RefreshLayout refreshLayout) {
                    refreshData();
                }
            });
        }
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        if (EmptyUtils.isNotEmpty(recyclerView)) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // The same three checks as the ListView path, with the end judged from the
                    // layout manager's last visible position.
                    if (isLastItemVisible() && hasMore && curPage == nextPage - 1) {
                        onLoadMore();
                    }
                    dispatchRecyclerViewOnScroll(recyclerView, dx, dy);
                }
            });
        }
    }

    /**
     * Casts activity on every call, so a host that is not a PlayerWindowActivity throws
     * ClassCastException even before any row exists. A new first visible position decides
     * direction. Otherwise the top must move past the touch slop: going from -40 to -25 with a
     * slop of 8 is a move of 15, and the larger top gives onScrollDown.
     */
    public synchronized void dispatchListViewOnScroll(
            AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        PlayerWindowActivity mActivity = (PlayerWindowActivity) activity;
        if (listView.getChildAt(0) != null) {
            int scrollY = listView.getChildAt(0).getTop();
            if (firstVisibleItem != lastFirstVisibleItem) {
                if (firstVisibleItem > lastFirstVisibleItem) {
                    mActivity.onScrollUp();
                } else {
                    mActivity.onScrollDown();
                }
                // New baseline for comparisons within the next row.
                lastTop = scrollY;
            } else {
                if (Math.abs(scrollY - lastTop) > ViewConfiguration.get(mActivity).getScaledTouchSlop()) {
                    if (scrollY > lastTop) {
                        mActivity.onScrollDown();
                    } else if (scrollY < lastTop) {
                        mActivity.onScrollUp();
                    }
                    lastTop = scrollY;
                }
            }
            // Saved only when a child exists, so an empty list keeps the previous position.
            lastFirstVisibleItem = firstVisibleItem;
        }
    }


    /**
     * A positive dy reports up to the host and dy of 0 or less reports down; the cast has the same
     * host requirement as the ListView path.
     */
    public synchronized void dispatchRecyclerViewOnScroll(RecyclerView recyclerView, int dx, int dy) {
        PlayerWindowActivity mActivity = (PlayerWindowActivity) activity;
        if (dy > 0) {
            mActivity.onScrollUp();
        } else {
            mActivity.onScrollDown();
        }
    }

    /**
     * Returns false without an adapter. An empty adapter with no visible item compares -1 to -1
     * and so counts as at the end.
     */
    private boolean isLastItemVisible() {
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            return false;
        }
        return getLastVisiblePosition() == (recyclerView.getAdapter().getItemCount() - 1);
    }

    /**
     * For staggered grids the largest per-span last position wins; spans at 4, 11 and 8 give 11.
     * Unknown layout managers report the last index.
     */
    public int getLastVisiblePosition() {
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
     * Does no loading itself. Both counters go back to 1, which keeps load-more off until nextPage
     * rises.
     */
    protected void refreshData() {
        isReFresh = true;
        nextPage = 1;
        curPage = 1;
        lastRefreshTime = System.currentTimeMillis();
    }

    /**
     * Delay example: a reply 250 ms after refreshData keeps the header 750 ms longer; any reply
     * after 1000 ms or more gives 0.
     */
    public void onLoadSuccess(Message msg) {
        hasMore = true;
        if (EmptyUtils.isNotEmpty(refreshLayout)){
            // keep the refresh header shown for at least one second
            refreshLayout.finishRefresh(Math.max(1000 - (int) (System.currentTimeMillis() - lastRefreshTime), 0));
        }
        if (EmptyUtils.isNotEmpty(loadMoreView)) {
            loadMoreView.setState(3);
        }
        if (EmptyUtils.isNotEmpty(adapter)) {
            adapter.setLoadMoreState(3, true);
        }
    }

    public void onLoadFailed(Message msg) {
        hasMore = false;
        // True only when CommonUtils reports no network for the host activity.
        isNetWorkError = !CommonUtils.isNetworkAvailable(activity);
        if (EmptyUtils.isNotEmpty(refreshLayout)) {
            refreshLayout.finishRefresh(Math.max(1000 - (int) (System.currentTimeMillis() - lastRefreshTime), 0));
        }
        if (EmptyUtils.isNotEmpty(loadMoreView)) {

            loadMoreView.setState(2);
        }
        if (EmptyUtils.isNotEmpty(adapter)) {
            adapter.setLoadMoreState(2, true);
        }
    }

    /**
     * Only a JdxkRefreshHeader gets the one-second hold; any other header finishes at once. Here
     * the subtraction stays a long and is cast after clamping, so the delay lies between 0 and
     * 1000.
     */
    public void onDataDone(Message msg) {
        hasMore = false;
        if (EmptyUtils.isNotEmpty(refreshLayout)) {
            if (refreshLayout.getRefreshHeader() instanceof JdxkRefreshHeader) {
                refreshLayout.finishRefresh((int) Math.max(1000 - (System.currentTimeMillis() - lastRefreshTime), 0));
            } else {
                refreshLayout.finishRefresh();
            }
        }
        if (EmptyUtils.isNotEmpty(loadMoreView)) {
            loadMoreView.setState(3);
        }
        if (EmptyUtils.isNotEmpty(adapter)) {
            adapter.setLoadMoreState(3, true);
        }
    }

    /**
     * Matching curPage to nextPage stops the scroll listeners from calling this again until
     * nextPage moves on. Both footers get state 1.
     */
    public void onLoadMore() {
        isReFresh = false;
        curPage = nextPage;
        if (EmptyUtils.isNotEmpty(loadMoreView)) {
            loadMoreView.setState(1);
        }
        if (EmptyUtils.isNotEmpty(adapter)) {
            adapter.setLoadMoreState(1, true);
        }
    }

    /**
     * Senders must use these literal codes, which are not the activity's 1001, 1002 and 1005; any
     * other code is ignored.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 101:
                onLoadSuccess(msg);
                break;
            case 102:
                onLoadFailed(msg);
                break;
            case 105:
                onDataDone(msg);
                break;
        }
    }

    /**
     * Empty hook fed by the ListView scroll-state callback.
     */
    public void onListScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Needs listView from initListView. Before KitKat, ListView accepts footers only before
     * setAdapter.
     */
    public void setLoadingView() {
        View loading = View.inflate(activity, R.layout.loadmore_foot, null);
        loadMoreView = (LoadMoreView) loading.findViewById(R.id.ldf_load);
        listView.addFooterView(loading);
    }

    /**
     * Resets paging to its starting values.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        isReFresh = true;
        nextPage = 1;
        curPage = 1;
    }

}
