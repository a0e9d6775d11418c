/*
 * Shows one column of a home screen in a list whose content depends on the column type passed to
 * newInstance. onViewCreated wires the views and adapter, then starts a request. A successful
 * response is stored in homePageData and later flattened by rebuildItems into HomePageBean rows,
 * one section per key of the response's sort list, which replace the adapter's contents. A
 * broadcast receiver refreshes the page when the user changes and updates the book-theme row when
 * a study session starts. Scroll callbacks toggle the top shadow and trigger the book-theme
 * animation once the list settles.
 */
package com.welrovex.danke.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.HomePageAdapter2;
import com.welrovex.danke.activity.BrowseActivity;
import com.welrovex.danke.activity.LoginFirstActivity;
import com.welrovex.danke.activity.MainActivity;
import com.welrovex.danke.base.BaseLoadListFragment;
import com.welrovex.danke.bean.BookBean;
import com.welrovex.danke.bean.BookTheme;
import com.welrovex.danke.bean.HomePageBean;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetColumnDetailData;
import com.welrovex.danke.net.data.GetFreeClassListData;
import com.welrovex.danke.net.data.GetHomePageData;
import com.welrovex.danke.net.data.GetOpenClassListData;
import com.welrovex.danke.receiver.SupportBroadcastReceiver;
import com.welrovex.danke.util.AnalyticsTracker;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.DateUtils;
import com.welrovex.danke.widget.BookThemeItemView;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.welrovex.jdxkcompoents.widget.ShaderDrawable;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Relies on the base class for listView, handler, activity, rootView, isReady, isNetWorkError,
 * addRequest and the loading flow. Also acts as the click listener for the network-bar buttons and
 * as the callback of its own broadcast receiver.
 */
public class SchoolFragment extends BaseLoadListFragment implements View.OnClickListener, SupportBroadcastReceiver.ReceiverCallback {

    /**
     * Read from the arguments in onViewCreated. Used both to pick the adapter's mode and to build
     * the request path.
     */
    private String columnType;

    /**
     * Latest successful response. It is kept when a later load fails, so a failed refresh can keep
     * the old list on screen and show a toast instead of the empty state.
     */
    private GetHomePageData.HomePageData homePageData;
    private GetColumnDetailData columnDetailRequest;

    /**
     * Single list instance that is cleared and refilled on each rebuild and handed to the adapter.
     * onReceive also scans it for the book-theme row.
     */
    private final ArrayList<HomePageBean> homePageItems = new ArrayList<>();
    private HomePageAdapter2 homePageAdapter;

    private EmptyView emptyView;
    private LayoutInflater layoutInflater;
    /**
     * Correction-adjusted time of the last successful load. A value of 0 means no load has
     * succeeded yet, and trackPageStart then skips the daily refresh.
     */
    private long lastLoadTime;

    private LinearLayout networkRootView;
    private TextView retryButton;
    private ImageView closeButton;

    private View shadowTopView;
    private View shadowBottomView;

    private View footerView;
    private SupportBroadcastReceiver receiver;

    /**
     * Once this becomes true, checkBookThemeVisible returns at once, so the animation check runs
     * only until the book view first reports it should play.
     */
    private Boolean bookThemeShown = false;

    /**
     * Visible row count from the latest scroll callback. checkBookThemeVisible uses it as the
     * bound when scanning listView children.
     */
    private int visibleItemCount;

    /**
     * The "type" key must match the one read in onViewCreated. A fragment created without these
     * arguments fails there, because getArguments() or the type would be null.
     */
    public static SchoolFragment newInstance(String type) {
        SchoolFragment fragment = new SchoolFragment();
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Keeps the inflater and stores the view in the base-class rootView. Inflating with a null
     * parent means the layout root's own layout params are not applied.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        layoutInflater = inflater;
        rootView = inflater.inflate(R.layout.fragment_school, null);
        return rootView;
    }

    /**
     * Order matters here: the list is initialised and the footer added before setAdapter. Platform
     * versions before API 19 reject a ListView footer added after an adapter is set. The request
     * and the receiver come last, because their callbacks use the adapter and emptyView.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        columnType = getArguments().getString("type");

        networkRootView = (LinearLayout) view.findViewById(R.id.fr_ll_network_root);
        retryButton = (TextView) view.findViewById(R.id.fr_tv_retry);
        closeButton = (ImageView) view.findViewById(R.id.fr_tv_close);
        retryButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        shadowTopView = view.findViewById(R.id.shadow_top);
        shadowBottomView = view.findViewById(R.id.shadow_bottom);
        // Both shadows use the same two colours in swapped order, so the top and bottom gradients
        // mirror each other.
        ShaderDrawable shaderDrawableTop = new ShaderDrawable(Color.parseColor("#0615213C"), Color.parseColor("#0015213C"), 0);
        ShaderDrawable shaderDrawableBottom = new ShaderDrawable(Color.parseColor("#0015213C"), Color.parseColor("#0615213C"), 0);
        shadowTopView.setBackgroundDrawable(shaderDrawableTop);
        shadowBottomView.setBackgroundDrawable(shaderDrawableBottom);

        initListView();
        setLoadingView();
        addFooterView();

        homePageAdapter = new HomePageAdapter2(columnType);
        listView.setAdapter(homePageAdapter);
        // Only item types 1, 4 and 6 lead anywhere; taps on other row types are only tracked.
        // Auto-tracking runs on every path, including the early return.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Converts the ListView position into an adapter index. For example, with one
                // header, tapping the header gives position 0, so index is -1 and the tap is
                // ignored. Tapping the footer gives an index equal to getCount(), which fails the
                // upper bound.
                int index = position - listView.getHeaderViewsCount();
                if (index < 0 || index > homePageAdapter.getCount() - 1) {
                    SensorsDataAutoTrackHelper.trackListView(parent,view,position);
                    return;
                }
                HomePageBean homePageBean = (HomePageBean) homePageAdapter.getItem(index);
                int type = homePageBean.itemType;
                Object object = homePageBean.object;

                // Type 1 rows are built from live.items. Their target id and type, plus a map of
                // name and title, go to CommonUtils.navigateByType.
                if (type == 1) {
                    GetHomePageData.HomePageData.LiveBean.LiveBeanItem liveBeanItem = (GetHomePageData.HomePageData.LiveBean.LiveBeanItem) object;
                    HashMap<String, Object> t = new HashMap<>();
                    t.put("targetName", liveBeanItem.targetName);
                    t.put("title", liveBeanItem.title);
                    CommonUtils.navigateByType(activity, liveBeanItem.targetId, liveBeanItem.targetType, t);

                    try {
                        JSONObject properties = new JSONObject();
                        properties.put("position", "直播专区");
                        SensorsDataAPI.sharedInstance().track("clickHome", properties);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (type == 4) {
                    GetHomePageData.HomePageData.CategoriesBean.CategoriesBeanItem bean = (GetHomePageData.HomePageData.CategoriesBean.CategoriesBeanItem) object;
                    HashMap<String, Object> t = new HashMap<>();
                    t.put("targetName", bean.targetName);
                    t.put("title", bean.title);
                    CommonUtils.navigateByType(activity, bean.targetId, bean.targetType, t);

                    AnalyticsTracker.trackClickCategoryRecommend(activity, false);
                } else if (type == 6) {
                    GetOpenClassListData.OpenClassListData.OpenClassDataBean bean = (GetOpenClassListData.OpenClassListData.OpenClassDataBean) object;
                    if (UserSessionManager.getInstance().isLoggedIn()) {
                        BrowseActivity.startBrowseActivityByType(activity, bean.courseId, 0L, bean.albumTitle, bean.courseTitle, "免费公开课", "openClass", "普通课", "AUDIO");
                    } else {
                        LoginFirstActivity.startLoginFirstActivity(activity);
                    }
                    AnalyticsTracker.trackClickFreeCourses(false);
                }
                SensorsDataAutoTrackHelper.trackListView(parent,view,position);
            }
        });

        columnDetailRequest = new GetColumnDetailData();
        // The request path is derived from the column type, e.g. "Live" becomes "v3/live".
        columnDetailRequest.type = "v3/" + columnType.toLowerCase();

        emptyView = new EmptyView(getContext());
        emptyView.wrapView(view.findViewById(R.id.fl_recommend_root));
        // Only the network-refresh button inside the empty view reloads. It first puts the empty
        // view into state 3, the same call the retry button makes.
        emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {
            @Override
            public void onEmptyClick(View v) {
                switch (v.getId()) {
                    case R.id.empty_network_refresh:
                        emptyView.setState(3);
                        loadHomePage();
                        break;
                    default:
                        break;
                }
            }
        });

        // The receiver is registered here and removed in onDestroy, so broadcasts reach the
        // fragment for as long as it exists.
        loadHomePage();
        registerChangeReceiver();
    }

    /**
     * Guarded, so calling it before registerChangeReceiver has created a receiver does nothing.
     */
    private void unregisterChangeReceiver() {
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
    }

    /**
     * Unregisters the broadcast receiver and cancels any timers held by the adapter, so neither
     * outlives the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterChangeReceiver();
        if (EmptyUtils.isNotEmpty(homePageAdapter)) {
            homePageAdapter.cancelAllTimers();
        }
    }

    /**
     * Runs the base refresh first and then issues a new request. The user-change broadcast and the
     * daily check in trackPageStart both come here.
     */
    @Override
    protected void refreshData() {
        super.refreshData();
        loadHomePage();
    }

    /**
     * The request is handed to addRequest, and the result is routed through the base handler
     * rather than updating views in the callback. On success the data is stored before message 105
     * is posted, so whatever the handler runs next sees the new homePageData.
     */
    private void loadHomePage() {
        addRequest(RequestApi.getInstance().getColumnHomePage(columnDetailRequest, new BaseRequest.BaseResponseListener<GetHomePageData.HomePageData>() {
            @Override
            public void onResponse(BaseRequestData baseRequestData, int code, String msg, BaseResponse<GetHomePageData.HomePageData> response) {
                if (code == 0) {
                    homePageData = response.data;
                    handler.sendEmptyMessage(105);
                } else {
                    Message message = handler.obtainMessage();
                    // An empty or null server message falls back to a fixed text, so the toast in
                    // handleMessage never gets a blank string.
                    message.obj = msg == null || msg.length() < 1 ? "加载失败" : msg;
                    // The failure is routed by whether data is already loaded. With nothing loaded
                    // it posts 102 to the base flow. With earlier data it posts 1, which
                    // handleMessage below turns into a toast while the old rows stay.
                    if (EmptyUtils.isEmpty(homePageData)) {
                        message.what = 102;
                        handler.sendMessage(message);
                    } else {
                        message.what = 1;
                        handler.sendMessage(message);
                    }
                }
            }
        }));
    }

    /**
     * Handles only what == 1, the failure-with-existing-data case. It calls super.onDataDone
     * rather than this class's onDataDone, so the base loading state finishes without rebuilding
     * rows or touching lastLoadTime.
     */
    @Override
    public void handleMessage(Message message) {
        super.handleMessage(message);
        if (message.what == 1) {
            // With no network, a fixed connectivity message replaces the server text.
            if (!CommonUtils.isNetworkAvailable(this.activity)) {
                T.showShort(activity, "啊哦，网络不太顺畅哦～");
            } else {
                String msgToast = (String) message.obj;
                T.showShort(activity, msgToast);
            }
            super.onDataDone(message);
            emptyView.setState(2);
        }
    }

    /**
     * Success path: rebuilds rows from homePageData, hides the network bar and shows the footer,
     * which stays hidden until the first success. It then passes the book section, or null, to
     * MainActivity and records the load time.
     */
    @Override
    public void onDataDone(Message message) {
        super.onDataDone(message);
        rebuildItems();
        emptyView.setState(2);
        networkRootView.setVisibility(View.GONE);
        footerView.setVisibility(View.VISIBLE);

        if (activity instanceof MainActivity) {
            if (EmptyUtils.isNotEmpty(homePageData)) {
                ((MainActivity) activity).setBookVipAlertDays(homePageData.book);
            } else {
                ((MainActivity) activity).setBookVipAlertDays(null);
            }
        }
        lastLoadTime = DateUtils.getCorrectedTime();
    }

    /**
     * When the page becomes visible, it reloads if the last success is a day or more old. For
     * example, if the last load was 25 hours ago, the difference is 90,000,000 ms, which is at
     * least 86,400,000, so refreshData runs. Nothing happens before the base marks the fragment
     * ready.
     */
    @Override
    public void trackPageStart() {
        super.trackPageStart();

        if (!isReady) {
            return;
        }

        // 距上次刷新超过一天则重新加载
        if (lastLoadTime != 0 && DateUtils.getCorrectedTime() - lastLoadTime >= 86400000L) {
            refreshData();
        }

        try {
            JSONObject properties = new JSONObject();
            SensorsDataAPI.sharedInstance().track("visitHome", properties);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A network error switches the empty view to state 1. Any other failure only shows the message
     * text carried in message.obj.
     */
    @Override
    public void onLoadFailed(Message message) {
        super.onLoadFailed(message);
        if (isNetWorkError) {
            emptyView.setState(1);
        } else {
            String msgToast = (String) message.obj;
            T.showShort(activity, msgToast);
        }
    }

    /**
     * Reuses an existing receiver object and re-sets its callback before registering it for the
     * two actions that onReceive handles.
     */
    private void registerChangeReceiver() {
        if (receiver == null) {
            receiver = new SupportBroadcastReceiver();
        }
        receiver.setCallback(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welrovex.danke.changeuser");
        intentFilter.addAction("com.welrovex.danke.startstudy");
        getActivity().registerReceiver(receiver, intentFilter);
    }

    /**
     * Appends the rows for one sort key to homePageItems. Each branch returns before adding
     * anything when its section is empty, so no title row appears without content. Keys with no
     * branch add nothing. Type 0 rows are section titles, and each other type number marks one
     * kind of content row for the adapter.
     */
    private void buildItems(String columnType) {

        // Live: one title row, then one type 1 row per item. Only the last row is flagged
        // isLastItem.
        if ("live".equalsIgnoreCase(columnType)) {
            if (EmptyUtils.isEmpty(homePageData.live) || EmptyUtils.isEmpty(homePageData.live.items)) {
                return;
            }

            HomePageBean homePageBean = new HomePageBean();
            homePageBean.itemType = 0;
            homePageBean.title = homePageData.live.title;
            homePageItems.add(homePageBean);
            ArrayList<GetHomePageData.HomePageData.LiveBean.LiveBeanItem> liveItems = homePageData.live.items;
            for (int m = 0; m < liveItems.size(); ++m) {
                GetHomePageData.HomePageData.LiveBean.LiveBeanItem live = liveItems.get(m);
                HomePageBean homePageBean1 = new HomePageBean();
                homePageBean1.itemType = 1;
                homePageBean1.object = live;
                if (m == liveItems.size() - 1) {
                    homePageBean1.isLastItem = true;
                }
                homePageItems.add(homePageBean1);
            }
        } else if ("shape".equalsIgnoreCase(columnType)) {
            if (EmptyUtils.isEmpty(homePageData.shape) || EmptyUtils.isEmpty(homePageData.shape.items)) {
                return;
            }

            HomePageBean homePageBean = new HomePageBean();
            homePageBean.itemType = 0;
            homePageBean.title = homePageData.shape.title;
            homePageItems.add(homePageBean);

            HomePageBean homePageBean1 = new HomePageBean();
            homePageBean1.itemType = 2;
            homePageBean1.object = homePageData.shape;
            homePageItems.add(homePageBean1);
        } else if ("special".equalsIgnoreCase(columnType)) {
            if (EmptyUtils.isEmpty(homePageData.special) || EmptyUtils.isEmpty(homePageData.special.items)) {
                return;
            }

            HomePageBean homePageBean = new HomePageBean();
            homePageBean.itemType = 0;
            homePageBean.title = homePageData.special.title;
            homePageItems.add(homePageBean);

            HomePageBean homePageBean1 = new HomePageBean();
            homePageBean1.itemType = 3;
            homePageBean1.object = homePageData.special;
            homePageItems.add(homePageBean1);
        } else if ("categories".equalsIgnoreCase(columnType)) {
            if (EmptyUtils.isEmpty(homePageData.categories)) {
                return;
            }
            ArrayList<GetHomePageData.HomePageData.CategoriesBean> categories = homePageData.categories;
            for (int i = 0; i < categories.size(); i++) {
                GetHomePageData.HomePageData.CategoriesBean categoriesBean = categories.get(i); // 得到每个元素
                if (EmptyUtils.isEmpty(categoriesBean) || EmptyUtils.isEmpty(categoriesBean.items)) {
                    continue;
                }
                HomePageBean homePageBean = new HomePageBean();
                homePageBean.itemType = 0;
                homePageBean.title = categoriesBean.title;
                homePageBean.columnType = columnType;
                homePageBean.isShowMore = categoriesBean.isShowMore;
                homePageBean.categoryId = categoriesBean.id;
                homePageItems.add(homePageBean);
                ArrayList<GetHomePageData.HomePageData.CategoriesBean.CategoriesBeanItem> cateItems = categoriesBean.items;
                for (int m = 0; m < cateItems.size(); ++m) {
                    GetHomePageData.HomePageData.CategoriesBean.CategoriesBeanItem cate = cateItems.get(m);
                    HomePageBean homePageBean1 = new HomePageBean();
                    homePageBean1.itemType = 4;
                    homePageBean1.object = cate;
                    if (m == cateItems.size() - 1) {
                        homePageBean1.isLastItem = true;
                    }
                    homePageItems.add(homePageBean1);
                }
            }
        } else if ("book".equalsIgnoreCase(columnType)) {
            if (EmptyUtils.isEmpty(homePageData.book) || EmptyUtils.isEmpty(homePageData.book.theme) || EmptyUtils.isEmpty(homePageData.book.theme)) {
                return;
            }
            HomePageBean titleBean = new HomePageBean();
            titleBean.itemType = 0;
            titleBean.title = homePageData.book.title;
            titleBean.subtitle = homePageData.book.subtitle;

            titleBean.isShowMore = true;
            titleBean.categoryId = -5L;
            homePageItems.add(titleBean);
            HomePageBean homePageBean1 = new HomePageBean();
            homePageBean1.itemType = 5;
            homePageBean1.object = homePageData.book;

            // 计算默认显示的位置
            if (homePageData.book != null && homePageData.book.theme != null && homePageData.book.theme.items != null) {
                BookTheme theme = homePageData.book.theme;
                for (int i = 0; i < theme.items.size(); i++) {
                    BookBean bookBean = theme.items.get(i);
                    if (bookBean.isLatestMarked) {
                        // 显示最新标记的内容
                        theme.setDefaultShowPosition(i);
                        break;
                    } else if (bookBean.isNew && theme.getDefaultShowPosition() < 0) {
                        // 显示第一个更新内容
                        theme.setDefaultShowPosition(i);
                    }
                }
            }

            homePageItems.add(homePageBean1);
        } else if ("open".equalsIgnoreCase(columnType)) {
            if (EmptyUtils.isEmpty(homePageData.open) || EmptyUtils.isEmpty(homePageData.open.items)) {
                return;
            }
            HomePageBean homePageBean = new HomePageBean();
            homePageBean.itemType = 0;
            homePageBean.title = homePageData.open.title;
            homePageBean.isShowMore = homePageData.open.isShowMore;
            homePageBean.categoryId = -3L;
            homePageItems.add(homePageBean);

            int itemSize = homePageData.open.items.size();
            for (int i = 0; i < itemSize; ++i) {
                GetOpenClassListData.OpenClassListData.OpenClassDataBean open = homePageData.open.items.get(i);
                HomePageBean homePageBean1 = new HomePageBean();
                homePageBean1.itemSize = itemSize;
                if (i == 0) {
                    homePageBean1.isFirstItem = true;
                }
                if (i == itemSize - 1) {
                    homePageBean1.isLastItem = true;
                }
                homePageBean1.itemType = 6;
                homePageBean1.object = open;
                homePageItems.add(homePageBean1);
            }
        } else if ("free".equalsIgnoreCase(columnType)) {
            if (EmptyUtils.isEmpty(homePageData.free) || EmptyUtils.isEmpty(homePageData.free.items)) {
                return;
            }
            ArrayList<GetFreeClassListData.FreeClassListData.FreeClassDataBean> free = homePageData.free.items;
            for (int i = 0; i < free.size(); i++) {
                GetFreeClassListData.FreeClassListData.FreeClassDataBean bean = free.get(i); // 得到每个元素
                HomePageBean headBean = new HomePageBean();
                if (i == 0) {
                    headBean.isFirstItem = true;
                }
                headBean.itemType = 7;
                headBean.object = bean;
                homePageItems.add(headBean);
                if (EmptyUtils.isNotEmpty(bean.freeSpecialItems)) {
                    ArrayList<GetFreeClassListData.FreeClassListData.FreeClassDataBean.FreeSpecialItemsBean> freeSpecialItems = bean.freeSpecialItems;
                    int itemSize = freeSpecialItems.size();
                    for (int j = 0; j < itemSize; ++j) {
                        GetFreeClassListData.FreeClassListData.FreeClassDataBean.FreeSpecialItemsBean freeSpecial = freeSpecialItems.get(j);
                        HomePageBean bean1 = new HomePageBean();
                        bean1.itemType = 8;
                        bean1.itemSize = itemSize;
                        bean1.object = freeSpecial;
                        if (j == freeSpecialItems.size() - 1) {
                            bean1.isLastItem = true;
                        }
                        homePageItems.add(bean1);
                    }
                }
            }
        } else if ("interview".equalsIgnoreCase(columnType)) {
            if (EmptyUtils.isEmpty(homePageData.interview) || EmptyUtils.isEmpty(homePageData.interview.items)) {
                return;
            }

            HomePageBean homePageBean = new HomePageBean();
            homePageBean.itemType = 0;
            homePageBean.title = homePageData.interview.title;
            if (EmptyUtils.isNotEmpty(homePageData.interview.target)) {
                homePageBean.isShowMore = true;
                homePageBean.object = homePageData.interview;
            }
            homePageBean.categoryId = -6L;
            homePageItems.add(homePageBean);

            HomePageBean homePageBean1 = new HomePageBean();
            homePageBean1.itemType = 9;
            homePageBean1.object = homePageData.interview;
            homePageItems.add(homePageBean1);
        } else if ("reading".equalsIgnoreCase(columnType)) {
            if (EmptyUtils.isEmpty(homePageData.reading) || EmptyUtils.isEmpty(homePageData.reading.items)) {
                return;
            }

            HomePageBean homePageBean = new HomePageBean();
            homePageBean.itemType = 0;
            homePageBean.title = homePageData.reading.title;
            homePageBean.isShowMore = true;
            homePageBean.categoryId = -7L;
            homePageItems.add(homePageBean);

            HomePageBean homePageBean1 = new HomePageBean();
            homePageBean1.itemType = 10;
            homePageBean1.object = homePageData.reading;
            homePageItems.add(homePageBean1);
        } else if ("squares".equalsIgnoreCase(columnType)) {
            if (EmptyUtils.isEmpty(homePageData.squares)) {
                return;
            }
            ArrayList<GetHomePageData.HomePageData.CategoriesBean> categories = homePageData.squares;
            for (int i = 0; i < categories.size(); i++) {
                GetHomePageData.HomePageData.CategoriesBean categoriesBean = categories.get(i); // 得到每个元素
                if (EmptyUtils.isEmpty(categoriesBean) || EmptyUtils.isEmpty(categoriesBean.items)) {
                    continue;
                }
                HomePageBean homePageBean = new HomePageBean();
                homePageBean.itemType = 0;
                homePageBean.title = categoriesBean.title;
                homePageBean.columnType = columnType;
                homePageBean.isShowMore = categoriesBean.isShowMore;
                homePageBean.categoryId = categoriesBean.id;
                homePageItems.add(homePageBean);

                HomePageBean homePageBean1 = new HomePageBean();
                homePageBean1.itemType = 11;
                homePageBean1.object = categoriesBean;
                homePageItems.add(homePageBean1);
            }
        } else if ("rectangles".equalsIgnoreCase(columnType)) {
            if (EmptyUtils.isEmpty(homePageData.rectangles)) {
                return;
            }
            ArrayList<GetHomePageData.HomePageData.CategoriesBean> categories = homePageData.rectangles;
            for (int i = 0; i < categories.size(); i++) {
                GetHomePageData.HomePageData.CategoriesBean categoriesBean = categories.get(i); // 得到每个元素
                if (EmptyUtils.isEmpty(categoriesBean) || EmptyUtils.isEmpty(categoriesBean.items)) {
                    continue;
                }
                HomePageBean homePageBean = new HomePageBean();
                homePageBean.itemType = 0;
                homePageBean.title = categoriesBean.title;
                homePageBean.columnType = columnType;
                homePageBean.isShowMore = categoriesBean.isShowMore;
                homePageBean.categoryId = categoriesBean.id;
                homePageItems.add(homePageBean);

                HomePageBean homePageBean1 = new HomePageBean();
                homePageBean1.itemType = 12;
                homePageBean1.object = categoriesBean;
                homePageItems.add(homePageBean1);
            }
        } else if ("banner".equalsIgnoreCase(columnType)) {
            if (EmptyUtils.isEmpty(homePageData.banner) || EmptyUtils.isEmpty(homePageData.banner.items)) {
                return;
            }

            HomePageBean homePageBean = new HomePageBean();
            homePageBean.itemType = 13;
            homePageBean.object = homePageData.banner;
            homePageItems.add(homePageBean);
        } else if ("scrolls".equalsIgnoreCase(columnType)) {
            if (EmptyUtils.isEmpty(homePageData.scrolls)) {
                return;
            }

            HomePageBean homePageBean = new HomePageBean();
            homePageBean.itemType = 14;
            homePageBean.object = homePageData.scrolls;
            homePageItems.add(homePageBean);
        }
    }

    /**
     * Section order follows homePageData.sort. For example, a sort of ["banner", "live"] yields
     * the banner row first, then the live title and its items. Null data or a null sort leaves the
     * list empty, and that empty list is still passed to the adapter.
     */
    private void rebuildItems() {
        homePageItems.clear();
        for (int i = 0; homePageData != null && homePageData.sort != null && i < homePageData.sort.size(); i++) {
            buildItems(homePageData.sort.get(i));
        }
        homePageAdapter.replaceAllItems(homePageItems);
    }

    /**
     * Inflated with the activity's inflater, not the stored one, and hidden until onDataDone.
     */
    private void addFooterView() {
        footerView = LayoutInflater.from(getActivity()).inflate(R.layout.bottom_dixian_footer, null);
        footerView.setVisibility(View.GONE);
        listView.addFooterView(footerView);
    }

    /**
     * The top shadow is hidden only when row 0 is first and its top edge sits exactly at the list
     * top. Any scroll, even partly into the first row, shows it.
     */
    @Override
    public void dispatchListViewOnScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.dispatchListViewOnScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        View topView = view.getChildAt(0);
        if (firstVisibleItem == 0 && EmptyUtils.isNotEmpty(topView) && topView.getTop() == 0) {
            shadowTopView.setVisibility(View.INVISIBLE);
        } else {
            shadowTopView.setVisibility(View.VISIBLE);
        }

        this.visibleItemCount = visibleItemCount;
    }

    /**
     * The book-theme check runs only once scrolling comes to rest, not on every scroll frame.
     */
    @Override
    public void onListScrollStateChanged(AbsListView view, int scrollState) {
        super.onListScrollStateChanged(view, scrollState);

        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            checkBookThemeVisible();
        }
    }

    // 滚动停止后检查可见的书籍条目，完全可见时播放动画
    private void checkBookThemeVisible() {
        if (bookThemeShown != null && bookThemeShown == true) {
            return;
        }
        // getChildAt uses indices relative to the first visible row, so 0 to visibleItemCount-1
        // covers exactly the rows on screen. Rows without the book view are skipped.
        for (int i = 0; i < visibleItemCount; i++) {
            if (listView != null && listView.getChildAt(i) != null && listView.getChildAt(i).findViewById(R.id.h3_book_album_view) != null) {
                BookThemeItemView bookView = (BookThemeItemView) listView.getChildAt(i).findViewById(R.id.h3_book_album_view);
                // Set from shouldPlayAnim before the visibility test, so the early return above
                // depends on the book view's own state, not on whether the animation actually
                // played.
                bookThemeShown = bookView.shouldPlayAnim();
                View mListView = bookView.findViewById(R.id.vba_recycler_view);
                Rect r = new Rect();
                // The getLocalVisibleRect check means fully visible. For example, with a height of
                // 300, a rect of 0 to 300 plays the animation, while a view cut off at the bottom
                // (0 to 180) does not.
                mListView.getLocalVisibleRect(r);
                int itemHeight = mListView.getHeight();
                if (r.top == 0 && r.bottom == itemHeight) { // 必须可见
                    bookView.playAnimIfNeeded();
                }
            }
        }
    }

    /**
     * A user change reloads only when the fragment is ready. A study start is applied in place to
     * the book-theme rows already built, without a new request.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.welrovex.danke.changeuser".equalsIgnoreCase(intent.getAction())) {
            if (isReady) {
                refreshData();
            }
        } else if ("com.welrovex.danke.startstudy".equalsIgnoreCase(intent.getAction())) {
            String type = intent.getStringExtra("type");
            // Missing extras default to -1, so such a broadcast only affects a book whose id is
            // -1.
            long albumId = intent.getLongExtra("albumId", -1);
            long chapterId = intent.getLongExtra("courseId", -1);
            String url = intent.getStringExtra("url");
            // Only the four book and recommend types are handled; any other study type is ignored.
            if (!"BOOK".equalsIgnoreCase(type) && !"THEME_BOOK".equalsIgnoreCase(type)
                    && !"THEME_RECOMMEND".equalsIgnoreCase(type) && !"RECOMMEND".equalsIgnoreCase(type)) {
                return;
            }

            if (EmptyUtils.isEmpty(homePageItems)) {
                return;
            }

            // Looks only at type 5 rows, the ones built with homePageData.book as their object.
            // Rows whose theme has no items are skipped.
            for (int i = 0; i < homePageItems.size(); i++) {
                if (homePageItems.get(i).itemType == 5 && homePageItems.get(i).object != null && homePageItems.get(i).object instanceof GetHomePageData.HomePageData.BookBean) {
                    GetHomePageData.HomePageData.BookBean bookInfo = (GetHomePageData.HomePageData.BookBean) homePageItems.get(i).object;
                    if (bookInfo.theme == null || EmptyUtils.isEmpty(bookInfo.theme.items)) {
                        continue;
                    }

                    // First pass: the book matching albumId becomes latest-marked and sets the
                    // theme's default position, and loses its new flag. Its marked URL and chapter
                    // id are stored only when a URL was sent; otherwise the old values remain.
                    boolean itemsContain = false;
                    for (int m = 0; m < bookInfo.theme.items.size(); ++m) {
                        BookBean book = bookInfo.theme.items.get(m);
                        if (book.id != albumId) {
                            continue;
                        }

                        itemsContain = true;
                        book.isLatestMarked = true;
                        bookInfo.theme.setDefaultShowPosition(m); // 设置默认显示位置

                        if (book.isNew) {
                            book.isNew = false;
                            homePageAdapter.notifyDataSetChanged();
                        }

                        if (!EmptyUtils.isNotEmpty(url)) {
                            break;
                        }

                        book.markedUrl = url;
                        book.markedId = chapterId;
                        break;
                    }

                    // Second pass, run only when the album was found: it clears the mark on every
                    // other book and sets hasUpdated if any book is still new. Example: A(new),
                    // B(marked), C(new) with albumId = C makes C marked and no longer new, unmarks
                    // B, and leaves hasUpdated true because of A.
                    if (itemsContain) {
                        bookInfo.theme.hasUpdated = false;
                        for (int m = 0; m < bookInfo.theme.items.size(); ++m) {
                            BookBean book = bookInfo.theme.items.get(m);
                            if (book.id != albumId && book.isLatestMarked) {
                                book.isLatestMarked = false;
                                homePageAdapter.notifyDataSetChanged();
                            }
                            if (book.isNew) {
                                bookInfo.theme.hasUpdated = true;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Close only hides the network bar. Retry sets the empty view to state 3 and requests the page
     * again, the same as the empty-view refresh. Every click is tracked after the switch.
     */
    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fr_tv_close:
                networkRootView.setVisibility(View.GONE);
                break;

            case R.id.fr_tv_retry:
                emptyView.setState(3);
                loadHomePage();
                break;

            default:
                break;
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }
}
