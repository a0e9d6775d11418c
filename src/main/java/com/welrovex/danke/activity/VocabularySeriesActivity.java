/*
 * Shows one series as a single list of package header rows, each followed by its album rows, with
 * a tab strip holding one tab per package. onCreate reads seriesId from the launch intent, starts
 * the series and super-free requests, and registers a broadcast receiver. Successful responses
 * reach handleMessage through the weak handler, which calls showSeriesDetail to flatten the data
 * and record where each package starts. Tab clicks and list scroll events keep the selected tab
 * and the list position in step through packageStartPositions and the tabClickScrolling flag.
 * Purchase, user-change and super-free broadcasts either patch the loaded data or request it
 * again.
 */
package com.welrovex.danke.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.VocabularySeriesAdapter;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.global.EmptyStateDialog;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.global.PurchaseDialog;
import com.welrovex.danke.global.ShareHelper;
import com.welrovex.danke.global.SuperFreeDialog;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetAlbumDetailData;
import com.welrovex.danke.net.data.GetSeriesData;
import com.welrovex.danke.net.data.SuperFreeData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.danke.widget.tabscroll.CommonSlidingTabStrip;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.widget.ShaderDrawable;
import com.support.errors.runtime.handling.internal.util.ErrorLogger;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 词汇系列页面
 */

public class VocabularySeriesActivity extends BaseActivity implements MessageHandlerCallback, CommonSlidingTabStrip.OnTabClickListener {
    private ImageView superFreeIcon;
    private ListView listView;
    private EmptyStateDialog stateManager;
    private VocabularySeriesAdapter adapter;

    private CommonSlidingTabStrip tabStrip;
    private List<String> tabNames = new ArrayList<>();

    /**
     * Null until the first successful series response; the share button, onResume tracking,
     * loadSuperFree and the receiver all check it before use.
     */
    private GetSeriesData.SeriesDetialResponse seriesDetail;

    private long seriesId;

    /**
     * Set by loadSuperFree on success and null before that; showSeriesDetail reads it to decide
     * icon visibility and the adapter purchase mode.
     */
    private SuperFreeData.SuperFreeResponse superFreeData;

    /**
     * Messages 101 (series loaded) and 102 (load failed) sent here are handled in handleMessage.
     */
    private HandlerHolder.WeakHandler handler = new HandlerHolder.WeakHandler(this);

    /**
     * Holds the list row index of each package's header row, one entry per package, rebuilt by
     * showSeriesDetail. For example, packages with 2 and 3 albums give {0, 3}, because the first
     * header and its two albums take rows 0 to 2.
     */
    private int[] packageStartPositions;//每个大纲中第课集的开始位置

    private SeriesUpdateReceiver updateReceiver = new SeriesUpdateReceiver();

    /**
     * The extra is read in onCreate; if it is missing, seriesId becomes -1 and that value is sent
     * in the request.
     */
    public static void startVocabularySeriesAcitivity(Context context, long seriesId) {
        Intent intent = new Intent(context, VocabularySeriesActivity.class);
        intent.putExtra("seriesId", seriesId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vocabulary_series);
        // A click on the refresh area of the empty view switches to the loading state and requests
        // the series again.
        stateManager = new EmptyStateDialog(this, new EmptyView.OnEmptyViewClickListener() {
            @Override
            public void onEmptyClick(View view) {
                if (view.getId() == R.id.empty_ll_refresh_layout) {
                    if (stateManager != null) {
                        stateManager.showLoadingState();
                    }
                    loadSeries();
                }
            }
        });
        stateManager.show();

        initViews();

        // This must be read before loadSeries, which sends seriesId in the request.
        seriesId = getIntent().getLongExtra("seriesId", -1);
        loadSeries();
        // Registers updateReceiver. onDestroy unregisters it through unregisterUpdateReceiver, so
        // the two calls must stay paired.
        registerUpdateReceiver();
        loadSuperFree();
    }

    /**
     * Set on the first onResume. It lets the loadSeries callback send the visitSeries event when
     * the response arrives after onResume has already run with no detail loaded.
     */
    private boolean hasResumed = false;

    @Override
    protected void onResume() {
        super.onResume();
        hasResumed = true;
        // Tracked here only when the detail is already loaded; on the first visit the response
        // usually comes later, and loadSeries sends the event then.
        if (seriesDetail != null) {
            try {
                JSONObject properties = new JSONObject();
                properties.put("series_name", seriesDetail.title);
                SensorsDataAPI.sharedInstance().track("visitSeries", properties);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate, closes the static dialogs and detaches the
        // state manager so it no longer refers to this activity.
        unregisterUpdateReceiver();
        SuperFreeDialog.dismissDialog();
        PurchaseDialog.dismissDialog();
        if (EmptyUtils.isNotEmpty(stateManager)) {
            stateManager.dismissDialog();
            stateManager.detachActivity();
            stateManager = null;
        }
    }

    private void registerUpdateReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welrovex.danke.refreshbought");
        intentFilter.addAction("com.welrovex.danke.changeuser");
        intentFilter.addAction("com.welrovex.danke.usenewsuperfree");
        registerReceiver(updateReceiver, intentFilter);
    }

    private void unregisterUpdateReceiver() {
        unregisterReceiver(updateReceiver);
    }

    private void initViews() {
        findViewById(R.id.shader_tab).setBackgroundDrawable(new ShaderDrawable(Color.parseColor("#E1E3E5"), Color.parseColor("#00f5f5f5"), 0));
        findViewById(R.id.title_right).setVisibility(View.VISIBLE);
        findViewById(R.id.title_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing does nothing until the series detail has loaded, since the cover, title
                // and id come from it.
                if (seriesDetail != null) {
                    ShareHelper shareHelper = new ShareHelper(VocabularySeriesActivity.this,
                            1, seriesDetail.coverUrl, seriesDetail.title, seriesDetail.id, null, seriesDetail.title, "");
                    shareHelper.showSharePopup();
                }
            }
        });

        superFreeIcon = (ImageView) findViewById(R.id.avs_iv_superfree);
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tabStrip = (CommonSlidingTabStrip) findViewById(R.id.tab_vocabulary_series);
        tabStrip.setIndicatorWidth(CommonUtils.dpToPx(16.0F));
        tabStrip.setIndicatorHeight(CommonUtils.dpToPx(3.0F));
        tabStrip.setIndcatorMargin(CommonUtils.dpToPx(5.0F));
        tabStrip.setIndicatorRaidus(CommonUtils.dpToPx(3.0F));
        tabStrip.setIndicatorColor(Color.parseColor("#FFAF0A"));
        tabStrip.setCheckedTextColor(Color.parseColor("#333333"));
        tabStrip.setUnCheckedTextColor(Color.parseColor("#333333"));
        tabStrip.setTextSize((int) getResources().getDimension(R.dimen.size_14sp));

        listView = (ListView) findViewById(R.id.list_vocabulary_series);
        adapter = new VocabularySeriesAdapter(this);

        tabStrip.setIndicatorColorResource(R.color.selected);
        tabStrip.setUnderlineColorResource(R.color.selected);
        tabStrip.setOnTabClickListener(this);
        View footerView = new View(this);
        footerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(20.0F)));
        listView.addFooterView(footerView);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When scrolling stops, the selected tab becomes the last package whose start is
                // at or before the first visible row. With starts {0, 3, 7} and first visible row
                // 4: 0 and 3 are at or before 4, then 7 is not, so tab 1 is selected. With row 8
                // the loop reaches the last entry and selects tab 2. This is skipped during a
                // tab-click scroll so that scroll does not reselect a different tab.
                if (scrollState == SCROLL_STATE_IDLE && !tabClickScrolling) {
                    int index = listView.getFirstVisiblePosition();
                    for (int i = 0; i < packageStartPositions.length; i++) {
                        if (packageStartPositions[i] <= index) {
                            if (i == packageStartPositions.length - 1) {
                                tabStrip.selectTab(i);
                                break;
                            }
                            continue;
                        }
                        tabStrip.selectTab(i - 1);
                        break;
                    }
                }
                // State 1 is a touch scroll; once the user drags, a scroll started by a tab click
                // is no longer being followed.
                if (scrollState == 1) {
                    tabClickScrolling = false;
                }
                // If a tab-click smooth scroll stopped before reaching the header row, it is
                // started again toward tabTargetPosition.
                if (scrollState == SCROLL_STATE_IDLE && tabClickScrolling && listView.getFirstVisiblePosition() != tabTargetPosition) {
                    listView.smoothScrollToPositionFromTop(tabTargetPosition, -1, 200);
                }

                // When idle, the first visible position and that child's top are saved as the
                // baseline that dispatchListViewOnScroll compares against.
                if (scrollState == 0) {
                    lastFirstVisible = listView.getFirstVisiblePosition();
                    if (lastFirstVisible < listView.getChildCount() && lastFirstVisible >= 0) {
                        lastChildTop = listView.getChildAt(lastFirstVisible).getTop();
                    }
                    userScrolling = false;
                } else if (scrollState == 2) {
                    userScrolling = false;
                    if (listView.getFirstVisiblePosition() > lastFirstVisible) {
                        VocabularySeriesActivity.this.onScrollUp();
                    } else if (listView.getFirstVisiblePosition() < lastFirstVisible) {
                        VocabularySeriesActivity.this.onScrollDown();
                    }
                } else if (scrollState == 1) {
                    userScrolling = true;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

    }

    /**
     * True from a tab click until 250 ms later or until the user touches the list;
     * tabTargetPosition is the header row that click aimed at.
     */
    private boolean tabClickScrolling = false;
    private int tabTargetPosition = 0;

    /**
     * Baseline for direction detection: first visible position and its child's top, updated when
     * the list goes idle and after each reported direction.
     */
    private int lastFirstVisible = 0;
    private int lastChildTop = 0;
    private boolean userScrolling = false;

    /**
     * Acts only during a touch scroll. If the first item is the same as the baseline, its top must
     * move farther than the touch slop. For example, top going from 0 to -40 with a slop of 24
     * means the content moved up, so onScrollUp is called. If the first item has changed, a higher
     * index means up and a lower one means down. After a report, the baseline is reset to the
     * current position.
     */
    public synchronized void dispatchListViewOnScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (!userScrolling)
            return;
        if (lastFirstVisible != -1 && lastFirstVisible < listView.getChildCount()) {
            int scrollDirection = 0;
            if (firstVisibleItem == lastFirstVisible) {
                View firstChild = listView.getChildAt(lastFirstVisible);
                int childTop = firstChild.getTop();
                final int deltaY = childTop - lastChildTop;
                if (Math.abs(deltaY) > ViewConfiguration.get(this).getScaledTouchSlop()) {
                    if (childTop < lastChildTop) {
                        scrollDirection = 1;
                    } else if (childTop > lastChildTop) {
                        scrollDirection = 2;
                    }
                }
            } else {
                if (firstVisibleItem > lastFirstVisible) {
                    scrollDirection = 1;
                } else {
                    scrollDirection = 2;
                }
            }

            if (scrollDirection > 0) {
                if (scrollDirection == 1) {//向上滚动
                    onScrollUp();
                } else {//向下滚动
                    onScrollDown();
                }
                lastFirstVisible = listView.getFirstVisiblePosition();
                if (listView.getChildAt(lastFirstVisible) != null) {
                    lastChildTop = listView.getChildAt(lastFirstVisible).getTop();
                }
            }
        }
    }

    /**
     * Requests super-free status. The list is re-rendered only if the series has already loaded,
     * because showSeriesDetail needs seriesDetail; otherwise the later series response renders
     * with this data. The render is posted to the handler so it runs on the handler's thread.
     */
    private void loadSuperFree() {
        SuperFreeData getSuperFreeData = new SuperFreeData();
        addRequest(RequestApi.getInstance().getSuperFree(getSuperFreeData, new BaseRequest.BaseResponseListener<SuperFreeData.SuperFreeResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int errorCode, String error, BaseResponse<SuperFreeData.SuperFreeResponse> response) {
                if (errorCode == 0 && response.data != null) {
                    superFreeData = response.data;
                    if (seriesDetail != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showSeriesDetail();
                            }
                        });
                    }
                }
            }
        }));
    }

    /**
     * Requests the series for seriesId; success stores the detail and sends 101, any nonzero error
     * code sends 102 to show the error state.
     */
    private void loadSeries() {
        GetSeriesData getSeriesData = new GetSeriesData();
        getSeriesData.seriesId = seriesId;
        addRequest(RequestApi.getInstance().getSeries(getSeriesData, new BaseRequest.BaseResponseListener<GetSeriesData.SeriesDetialResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int errorCode, String error, BaseResponse<GetSeriesData.SeriesDetialResponse> response) {
                if (errorCode == 0) {
                    // The event is sent only on the first load after a resume. Reloads after a
                    // user change already have seriesDetail set, so they do not track again.
                    if (hasResumed && seriesDetail == null) {
                        try {
                            JSONObject properties = new JSONObject();
                            properties.put("series_name", response.data.title);
                            SensorsDataAPI.sharedInstance().track("visitSeries", properties);
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }
                    seriesDetail = response.data;
                    handler.sendEmptyMessage(101);
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = 101;
                    String errorMsg = error;
                    if (error == null || 0 >= error.length()) {
                        errorMsg = "加载失败";
                    }
                    msg.obj = errorMsg;
                    handler.sendEmptyMessage(102);
                }
            }
        }));
    }

    /**
     * Scrolls so that the clicked package's header row is at the top. The flag stops the idle
     * handler from recomputing the tab and makes it retry a scroll that stopped short. It is
     * cleared after 250 ms, just after the 200 ms scroll duration.
     */
    @Override
    public void onTabClick(int position) {
        tabStrip.selectTab(position);
        int index = packageStartPositions[position];
        tabClickScrolling = true;
        tabTargetPosition = index;
        listView.smoothScrollToPositionFromTop(index, -1, 200);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tabClickScrolling = false;
            }
        }, 250);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 101:
                showSeriesDetail();
                if (stateManager != null) {
                    stateManager.showContent();
                }
                break;
            case 102:
                if (stateManager != null) {
                    stateManager.showErrorState();
                }
                break;
        }
    }

    /**
     * Rebuilds the whole adapter list and tab names from seriesDetail and superFreeData, and runs
     * again on every data change; seriesDetail must be non-null. Each package adds a PackageItem
     * header, with the author taken from its first album or "" if there are no albums, followed by
     * its albums.
     */
    private void showSeriesDetail() {
        ArrayList<Object> adapterList = new ArrayList<>();
        ((TextView) findViewById(R.id.title_text)).setText(seriesDetail.title);
        packageStartPositions = new int[seriesDetail.packages.length];
        int nor = 0;
        int packageIndex = 0;
        tabNames.clear();

        for (GetSeriesData.Package pack : seriesDetail.packages) {
            tabNames.add(pack.title);

            PackageItem pi = new PackageItem();
            pi.packageData = pack;
            if (pack.albums != null && pack.albums.length > 0) {
                pi.author = pack.albums[0].author;
            } else {
                pi.author = "";
            }
            adapterList.add(pi);
            packageStartPositions[packageIndex] = nor;

            final int total = pack.albums == null ? 0 : pack.albums.length;
            // the package header row
            ++nor;

            // Album positions are 1-based within their package: three albums get positions 1, 2
            // and 3, each with total 3 and the package's id.
            int index = 1;
            // A package with null albums still gets a header row and takes up one row in the
            // position count.
            for (GetAlbumDetailData.AlbumDetailResponse album : pack.albums == null ? new GetAlbumDetailData.AlbumDetailResponse[0] : pack.albums) {
                album.setPosition(index++);
                album.setTotal(total);
                album.setPackageId(pack.id);

                adapterList.add(album);
                ++nor;
            }
            ++packageIndex;
        }

        // The icon appears only when super-free is enabled. Clicking it without a stored login
        // token opens the login screen instead of the dialog.
        if (superFreeData != null && superFreeData.enable) {
            superFreeIcon.setVisibility(View.VISIBLE);
            superFreeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TextUtils.isEmpty(SharedPrefsStore.getInstance().getString("last_login", "token", ""))) {
                        Intent intent = new Intent(VocabularySeriesActivity.this, LoginFirstActivity.class);
                        startActivity(intent);
                    } else {
                        (new SuperFreeDialog(VocabularySeriesActivity.this, superFreeData)).show();
                    }
                }
            });
        } else {
            superFreeIcon.setVisibility(View.GONE);
        }

        // Purchase mode is 0 without a login token. With a token, it is 1 when hasExpired is
        // false, 2 when hasExpired is true and expireDate is positive, and 0 in every other case,
        // including when no super-free data has arrived.
        if (TextUtils.isEmpty(SharedPrefsStore.getInstance().getString("last_login", "token", ""))) {
            adapter.setPurchaseMode(0);
        } else {
            if (superFreeData != null && superFreeData.hasExpired != null && superFreeData.hasExpired == false) {
                adapter.setPurchaseMode(1);
            } else if (superFreeData != null && superFreeData.hasExpired != null && superFreeData.hasExpired == true && superFreeData.expireDate > 0) {
                adapter.setPurchaseMode(2);
            } else {
                adapter.setPurchaseMode(0);
            }
        }

        tabStrip.setTabName(tabNames);
        adapter.setSourceId(seriesId);
        adapter.replaceItems(adapterList);
    }

    /**
     * Adapter item for a package header row; author is filled in by showSeriesDetail.
     */
    public class PackageItem {
        public GetSeriesData.Package packageData;
        public String author;
    }

    /**
     * For a purchase broadcast, the package with the matching PACKAGE id and all its albums are
     * marked bought locally, and the list is re-rendered without a new request. A user change
     * reloads both the series and super-free data; a new super-free offer reloads only super-free
     * data.
     */
    private class SeriesUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.welrovex.danke.refreshbought".equals(intent.getAction())) {
                long pkgId = intent.getLongExtra("PACKAGE", -1);
                for (int i = 0; seriesDetail != null && i < seriesDetail.packages.length; i++) {
                    if (seriesDetail.packages[i].id == pkgId) {
                        seriesDetail.packages[i].hasBought = true;
                        for (int j = 0; j < seriesDetail.packages[i].albums.length; j++) {
                            seriesDetail.packages[i].albums[j].hasBought = true;
                        }
                        showSeriesDetail();
                        break;
                    }
                }
            } else if ("com.welrovex.danke.changeuser".equals(intent.getAction())) {
                loadSeries();
                loadSuperFree();
            } else if ("com.welrovex.danke.usenewsuperfree".equals(intent.getAction())) {
                loadSuperFree();
            }
        }
    }

}
