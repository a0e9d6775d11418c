/*
 * Builds the scrolling home recommendation list: it fetches home page data through RequestApi,
 * caches it with ObjectStore, and flattens its columns into HomePageBean rows for
 * HomePageAdapter2. onViewCreated wires the list, header, footer, empty view and broadcast
 * receiver, then calls requestHomePage. The response is posted to the inherited handler and ends
 * in onDataDone or handleMessage, both of which call refreshItemList, which walks
 * homePageData.sort and calls addColumn once per key. homePageData and homePageItems are shared by
 * the click listeners and onReceive, so those paths act on whatever the last load produced. Scroll
 * callbacks drive the top shadow and a book theme animation that stops being attempted once
 * shouldPlayAnim returns true.
 */
package com.welrovex.danke.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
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

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.HomePageAdapter2;
import com.welrovex.danke.activity.BrowseActivity;
import com.welrovex.danke.activity.LoginFirstActivity;
import com.welrovex.danke.activity.MainActivity;
import com.welrovex.danke.base.BaseLoadListFragment;
import com.welrovex.danke.bean.BookBean;
import com.welrovex.danke.bean.HomePageBean;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetFreeClassListData;
import com.welrovex.danke.net.data.GetHomePageData;
import com.welrovex.danke.net.data.GetOpenClassListData;
import com.welrovex.danke.receiver.SupportBroadcastReceiver;
import com.welrovex.danke.util.AnalyticsTracker;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.DateUtils;
import com.welrovex.danke.util.ObjectStore;
import com.welrovex.danke.widget.BookThemeItemView;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.welrovex.jdxkcompoents.widget.ShaderDrawable;
import com.support.errors.runtime.handling.internal.util.ErrorLogger;
import com.bumptech.glide.Glide;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * listView, handler, activity, rootView, isReady and isNetWorkError are used here but not declared
 * here, so they are inherited from BaseLoadListFragment or above it.
 */
public class RecommendFragment extends BaseLoadListFragment implements View.OnClickListener, SupportBroadcastReceiver.ReceiverCallback{
    private HomePageAdapter2 homePageAdapter;
    private LinearLayout headerRoot;
    private ImageView rightImage, leftImage;
    /**
     * Rebuilt from scratch by every refreshItemList call; onReceive later changes the beans held
     * by its rows in place.
     */
    private final ArrayList<HomePageBean> homePageItems = new ArrayList<>();
    /**
     * Created once in onViewCreated and reused by every requestHomePage call, including the calls
     * made from refreshData and the empty view retry.
     */
    private GetHomePageData homePageRequest;
    /**
     * Holds the last network result, or the cached copy after a failed request; it stays null
     * until the first response arrives.
     */
    private GetHomePageData.HomePageData homePageData;
    private View footerView;
    private EmptyView emptyView;
    private SupportBroadcastReceiver receiver;
    private final List<View> pendingViews = new ArrayList<>();
    /**
     * Once set to true by autoPlayBookTheme, later idle scroll states return early and no longer
     * look for the book view.
     */
    private Boolean hasShownBookTheme = false;
    /**
     * Last count reported by dispatchListViewOnScroll; it bounds the child scan in
     * autoPlayBookTheme.
     */
    private int visibleItemCount;
    private View shadowTop;
    private View shadowBottom;
    /**
     * Time of the last onDataDone; 0 means no successful load yet, which turns off the day-old
     * reload in trackPageStart.
     */
    private long lastVisitTime;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent; the returned view is also stored in the inherited rootView
        // field.
        rootView = View.inflate(activity, R.layout.fragment_recommend, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        shadowTop = view.findViewById(R.id.shadow_top);
        shadowBottom = view.findViewById(R.id.shadow_bottom);

        int startColor = Color.parseColor("#0615213C");
        int endColor = Color.parseColor("#0015213C");
        ShaderDrawable topDrawable = new ShaderDrawable(startColor, endColor, 0);
        // Start and end colors are swapped for the bottom shadow, so its gradient runs the
        // opposite way to the top one.
        ShaderDrawable bottomDrawable = new ShaderDrawable(endColor, startColor, 0);
        shadowTop.setBackgroundDrawable(topDrawable);
        shadowBottom.setBackgroundDrawable(bottomDrawable);

        // initListView must run first because addHeader, addFooter and setAdapter all use
        // listView; header and footer are added before setAdapter, which older ListView versions
        // require.
        initListView();
        setLoadingView();
        addHeader();
        addFooter();
        homePageAdapter = new HomePageAdapter2("INDEX");
        listView.setAdapter(homePageAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions count the header row, so the adapter index is position minus the
                // header count. With one header, a tap on position 0 gives -1, and a tap on the
                // footer gives an index equal to getCount(); both are ignored after tracking.
                if (position - listView.getHeaderViewsCount() < 0 || (position - listView.getHeaderViewsCount()) > homePageAdapter.getCount() - 1) {
                    SensorsDataAutoTrackHelper.trackListView(parent, view, position);
                    return;
                }
                HomePageBean bean = (HomePageBean) homePageAdapter.getItem(position - listView.getHeaderViewsCount());
                int type = bean.itemType;
                Object object = bean.object;
                // Only item types 1, 4 and 6 open anything. The casts below rely on addColumn
                // pairing each type with its object class; other rows, such as the title rows of
                // type 0, only reach the tracking call.
                if (type == 1) {
                    GetHomePageData.HomePageData.LiveBean.LiveBeanItem item = (GetHomePageData.HomePageData.LiveBean.LiveBeanItem) object;
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("targetName", item.targetName);
                    map.put("title", item.title);
                    // The map passes the item's targetName and title to the target screen chosen
                    // from targetId and targetType.
                    CommonUtils.navigateByType(activity, item.targetId, item.targetType, map);
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("position", "直播专区");
                        SensorsDataAPI.sharedInstance().track("clickHome", jsonObject);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                } else if (type == 4) {
                    GetHomePageData.HomePageData.CategoriesBean.CategoriesBeanItem item = (GetHomePageData.HomePageData.CategoriesBean.CategoriesBeanItem) object;
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("targetName", item.targetName);
                    map.put("title", item.title);
                    CommonUtils.navigateByType(activity, item.targetId, item.targetType, map);
                    AnalyticsTracker.trackClickCategoryRecommend(activity, false);
                } else if (type == 6) {
                    GetOpenClassListData.OpenClassListData.OpenClassDataBean bean2 = (GetOpenClassListData.OpenClassListData.OpenClassDataBean) object;
                    // Opening an open class needs a logged-in session; otherwise the login screen
                    // is shown instead. The click is tracked either way.
                    if (UserSessionManager.getInstance().isLoggedIn()) {
                        BrowseActivity.startBrowseActivityByType(activity, bean2.courseId, 0L, bean2.albumTitle, bean2.courseTitle, "免费公开课", "openClass", "普通课", "AUDIO");
                    } else {
                        LoginFirstActivity.startLoginFirstActivity(activity);
                    }
                    AnalyticsTracker.trackClickFreeCourses(false);
                }

                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
            }
        });

        // Must exist before requestHomePage runs at the end of this method.
        homePageRequest = new GetHomePageData();
        emptyView = new EmptyView(getContext());
        // The empty view wraps the fragment's root container so it can cover it in its error and
        // loading states.
        emptyView.wrapView(view.findViewById(R.id.fl_recommend_root));
        emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {
            @Override
            public void onEmptyClick(View v) {
                switch (v.getId()) {
                    case R.id.empty_network_refresh:
                        // Switches the state before retrying; the response handling later sets the
                        // state again through onDataDone, handleMessage or onLoadFailed.
                        emptyView.setState(3);
                        requestHomePage();
                        break;
                    default:
                        break;
                }
            }
        });
        requestHomePage();
        // The receiver is registered on the host activity here and unregistered in onDestroy
        // through unregisterChangeReceiver.
        registerChangeReceiver();
    }

    private void unregisterChangeReceiver() {
        // The receiver is null unless registerChangeReceiver has run.
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterChangeReceiver();
        if(EmptyUtils.isNotEmpty(homePageAdapter)){
            // Stops the adapter's timers so they do not keep running after the fragment is gone.
            homePageAdapter.cancelAllTimers();
        }
    }

    @Override
    protected void refreshData() {
        // Reuses the same homePageRequest object as the first load.
        super.refreshData();
        requestHomePage();
    }

    private void requestHomePage() {
        // The request is handed to the inherited addRequest; the listener runs when the response
        // comes back.
        addRequest(RequestApi.getInstance().getHomePage(homePageRequest, new BaseRequest.BaseResponseListener<GetHomePageData.HomePageData>() {
            @Override
            public void onResponse(BaseRequestData request, int error, String msg, BaseResponse<GetHomePageData.HomePageData> response) {
                // On success the data is written to the cache under "homePageBean" and 105 is
                // posted; the switch in handleMessage here handles only 1, so 105 is left to the
                // superclass.
                if (error == 0) {
                    homePageData = response.data;
                    ObjectStore.saveObject(homePageData, "homePageBean");
                    handler.sendEmptyMessage(105);
                } else {
                    // On failure the cached copy under the same key is loaded. With no cache, 102
                    // goes to the superclass; with a cache, 1 makes handleMessage render the
                    // cached data and show the message as a toast.
                    homePageData = (GetHomePageData.HomePageData) ObjectStore.loadObject("homePageBean");
                    Message message = handler.obtainMessage();
                    // A null or empty server message is replaced with a default text, so the toast
                    // always has some text.
                    if (msg == null || msg.length() < 1) {
                        msg = "加载失败";
                    }
                    message.obj = msg;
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

    @Override
    public void handleMessage(Message message) {
        super.handleMessage(message);
        // Case 1 is the cached-data fallback. It calls super.onDataDone, not this class's
        // override, so the footer, MainActivity update, expiry tracking and lastVisitTime are all
        // skipped for cached data.
        switch (message.what) {
            case 1:
                // When the network is down, a fixed network toast is shown instead of the server
                // message.
                if (!CommonUtils.isNetworkAvailable(activity)) {
                    T.showShort(activity, "啊哦，网络不太顺畅哦～");
                } else {
                    String msg = (String) message.obj;
                    T.showShort(activity, msg);
                }
                super.onDataDone(message);
                refreshItemList();
                emptyView.setState(2);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDataDone(Message message) {
        // This path needs homePageData to be non-null, because refreshItemList reads its pair and
        // sort fields directly.
        super.onDataDone(message);
        refreshItemList();
        emptyView.setState(2);

        // The footer stays hidden until the first successful load.
        footerView.setVisibility(View.VISIBLE);
        // MainActivity gets the book data, or null when nothing was loaded, so it can update its
        // VIP alert days.
        if(activity instanceof MainActivity){
            if(EmptyUtils.isNotEmpty(homePageData)){
                ((MainActivity)activity).setBookVipAlertDays(homePageData.book);
            }else{
                ((MainActivity)activity).setBookVipAlertDays(null);
            }
        }
        // VIP validity is tracked from the book's vip field; it is tracked as false when there is
        // no data or no book.
        if(EmptyUtils.isNotEmpty(homePageData) && EmptyUtils.isNotEmpty(homePageData.book)){
            AnalyticsTracker.trackBookExpireStatus(CommonUtils.isVipValid(homePageData.book.vip), "");
        }else{
            AnalyticsTracker.trackBookExpireStatus(false, "");
        }

        // Used by trackPageStart to decide whether the data is a day old.
        lastVisitTime = DateUtils.getCorrectedTime();
    }

    @Override
    public void trackPageStart() {
        super.trackPageStart();
        // Before the fragment is ready, neither the reload check nor the visit event runs.
        if(!isReady){
            return;
        }
        // reload when the last successful load is at least one day old
        if(lastVisitTime != 0 && DateUtils.getCorrectedTime() - lastVisitTime >= 86400000L){
            // Example: after a load at time t, a page start at t + 86,400,000 ms or later reloads;
            // lastVisitTime of 0 never does.
            refreshData();
        }

        try {
            JSONObject jsonObject = new JSONObject();
            SensorsDataAPI.sharedInstance().track("visitHome", jsonObject);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onLoadFailed(Message message) {
        super.onLoadFailed(message);
        // Network errors switch the empty view to its error state; any other failure only shows
        // message.obj as a toast.
        if(isNetWorkError){
            emptyView.setState(1);
        }else{
            String msg = (String) message.obj;
            T.showShort(activity, msg);
        }
    }

    private void registerChangeReceiver() {
        // Reuses an existing receiver; the callback routes its broadcasts to onReceive here.
        if (receiver == null) {
            receiver = new SupportBroadcastReceiver();
        }
        receiver.setCallback(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welrovex.danke.changeuser");// 切换用户登录
        intentFilter.addAction("com.welrovex.danke.startstudy");//开始学习
        // Registered on the activity, which is why unregisterChangeReceiver also goes through
        // getActivity().
        getActivity().registerReceiver(receiver, intentFilter);
    }

    /**
     * Appends the rows for one column key, matched case-insensitively; unknown keys add nothing.
     * Most columns add a title row of type 0 and then content rows. Banner, scrolls and free add
     * no title row.
     */
    private void addColumn(String key) {
        if ("live".equalsIgnoreCase(key)) {
            // A column with no data or no items is skipped completely, so no title row is added
            // without content.
            if (EmptyUtils.isEmpty(homePageData.live)) {
                return;
            }
            if (EmptyUtils.isEmpty(homePageData.live.items)) {
                return;
            }
            HomePageBean bean = new HomePageBean();
            bean.itemType = 0;
            bean.title = homePageData.live.title;
            homePageItems.add(bean);
            ArrayList<GetHomePageData.HomePageData.LiveBean.LiveBeanItem> items = homePageData.live.items;
            for (int i = 0; i < items.size(); i++) {
                GetHomePageData.HomePageData.LiveBean.LiveBeanItem item = items.get(i);
                HomePageBean bean2 = new HomePageBean();
                bean2.itemType = 1;
                bean2.object = item;
                // Only the final row is flagged. With three live items at indices 0, 1 and 2, only
                // index 2 gets isLastItem.
                if (i == items.size() - 1) {
                    bean2.isLastItem = true;
                }
                homePageItems.add(bean2);
            }
        } else if ("shape".equalsIgnoreCase(key)) {
            if (EmptyUtils.isEmpty(homePageData.shape)) {
                return;
            }
            if (EmptyUtils.isEmpty(homePageData.shape.items)) {
                return;
            }
            HomePageBean bean = new HomePageBean();
            bean.itemType = 0;
            bean.title = homePageData.shape.title;
            homePageItems.add(bean);
            // The whole shape column goes into one content row rather than one row per item;
            // special below does the same.
            HomePageBean bean2 = new HomePageBean();
            bean2.itemType = 2;
            bean2.object = homePageData.shape;
            homePageItems.add(bean2);
        } else if ("special".equalsIgnoreCase(key)) {
            if (EmptyUtils.isEmpty(homePageData.special)) {
                return;
            }
            if (EmptyUtils.isEmpty(homePageData.special.items)) {
                return;
            }
            HomePageBean bean = new HomePageBean();
            bean.itemType = 0;
            bean.title = homePageData.special.title;
            homePageItems.add(bean);
            HomePageBean bean2 = new HomePageBean();
            bean2.itemType = 3;
            bean2.object = homePageData.special;
            homePageItems.add(bean2);
        } else if ("categories".equalsIgnoreCase(key)) {
            if (EmptyUtils.isEmpty(homePageData.categories)) {
                return;
            }
            ArrayList<GetHomePageData.HomePageData.CategoriesBean> categories = homePageData.categories;
            // Each category becomes its own section; a null category or one with no items is
            // skipped.
            for (int i = 0; i < categories.size(); i++) {
                GetHomePageData.HomePageData.CategoriesBean categoriesBean = categories.get(i);
                if (EmptyUtils.isEmpty(categoriesBean) || EmptyUtils.isEmpty(categoriesBean.items)) {
                    continue;
                }
                HomePageBean bean = new HomePageBean();
                bean.itemType = 0;
                bean.title = categoriesBean.title;
                // The title row records the column key, show-more flag and server category id.
                bean.columnType = key;
                bean.isShowMore = categoriesBean.isShowMore;
                bean.categoryId = categoriesBean.id;
                homePageItems.add(bean);

                ArrayList<GetHomePageData.HomePageData.CategoriesBean.CategoriesBeanItem> items = categoriesBean.items;
                for (int j = 0; j < items.size(); j++) {
                    GetHomePageData.HomePageData.CategoriesBean.CategoriesBeanItem item = items.get(j);
                    HomePageBean bean2 = new HomePageBean();
                    bean2.itemType = 4;
                    bean2.object = item;
                    if (j == items.size() - 1) {
                        bean2.isLastItem = true;
                    }
                    homePageItems.add(bean2);
                }
            }
        } else if ("book".equalsIgnoreCase(key)) {
            if (EmptyUtils.isEmpty(homePageData.book)) {
                return;
            }
            if (EmptyUtils.isEmpty(homePageData.book.theme) || EmptyUtils.isEmpty(homePageData.book.theme)) {
                return;
            }
            HomePageBean bean = new HomePageBean();
            bean.itemType = 0;
            bean.title = homePageData.book.title;
            bean.subtitle = homePageData.book.subtitle;
            bean.isShowMore = true;
            // Fixed sections get constant negative ids (-5 here, then -3, -6 and -7 below), while
            // category sections use categoriesBean.id.
            bean.categoryId = ((Long) (-5L)).longValue();
            homePageItems.add(bean);
            HomePageBean bean2 = new HomePageBean();
            bean2.itemType = 5;
            bean2.object = homePageData.book;
            // Picks the theme's default position. The first isLatestMarked item wins and stops the
            // loop; isNew only sets the position while it is still negative. For items [new, old,
            // latest], index 0 is set first, then index 2 replaces it and the loop stops.
            if (homePageData.book !=null&&homePageData.book.theme!=null&&homePageData.book.theme.items!=null){
                for (int i = 0; i < homePageData.book.theme.items.size(); i++) {
                    BookBean bookBean = homePageData.book.theme.items.get(i);
                    if (bookBean.isLatestMarked){
                        //最近学习的放到最前面
                        homePageData.book.theme.setDefaultShowPosition(i);
                        break;
                    }
                    if(bookBean.isNew){
                        if (homePageData.book.theme.getDefaultShowPosition()<0){
                            homePageData.book.theme.setDefaultShowPosition(i);
                            //不可以break,还是优先看有没有最近学习的
                        }
                    }
                }
            }
            homePageItems.add(bean2);
        } else if ("open".equalsIgnoreCase(key)) {
            if (EmptyUtils.isEmpty(homePageData.open)) {
                return;
            }
            if (EmptyUtils.isEmpty(homePageData.open.items)) {
                return;
            }
            HomePageBean bean = new HomePageBean();
            bean.itemType = 0;
            bean.title = homePageData.open.title;
            bean.isShowMore = homePageData.open.isShowMore;
            bean.categoryId = ((Long) (-3L)).longValue();
            homePageItems.add(bean);
            // Every open-class row carries the total size; with a single item, that row is both
            // first and last.
            int size = homePageData.open.items.size();
            for (int i = 0; i < homePageData.open.items.size(); i++) {
                GetOpenClassListData.OpenClassListData.OpenClassDataBean item = homePageData.open.items.get(i);
                HomePageBean bean2 = new HomePageBean();
                bean2.itemSize = size;
                if (i == 0) {
                    bean2.isFirstItem = true;
                }
                if (i == size - 1) {
                    bean2.isLastItem = true;
                }
                bean2.itemType = 6;
                bean2.object = item;
                homePageItems.add(bean2);
            }
        } else if ("free".equalsIgnoreCase(key)) {
            if (EmptyUtils.isEmpty(homePageData.free)) {
                return;
            }
            if (EmptyUtils.isEmpty(homePageData.free.items)) {
                return;
            }

            // Each free class adds one type 7 row followed by type 8 rows for its special items.
            // Only the first type 7 row is marked as first, and the last special row of each class
            // is marked as last.
            ArrayList<GetFreeClassListData.FreeClassListData.FreeClassDataBean> items = homePageData.free.items;
            for (int i = 0; i < items.size(); i++) {
                GetFreeClassListData.FreeClassListData.FreeClassDataBean freeClassDataBean = items.get(i);
                HomePageBean bean = new HomePageBean();

                if (i == 0) {
                    bean.isFirstItem = true;
                }
                bean.itemType = 7;
                bean.object = freeClassDataBean;
                homePageItems.add(bean);

                if (EmptyUtils.isNotEmpty(freeClassDataBean.freeSpecialItems)) {
                    ArrayList<GetFreeClassListData.FreeClassListData.FreeClassDataBean.FreeSpecialItemsBean> freeSpecialItemsBeans = freeClassDataBean.freeSpecialItems;
                    int size = freeSpecialItemsBeans.size();
                    for (int j = 0; j < size; j++) {
                        GetFreeClassListData.FreeClassListData.FreeClassDataBean.FreeSpecialItemsBean itemsBean = freeSpecialItemsBeans.get(j);
                        HomePageBean bean2 = new HomePageBean();
                        bean2.itemType = 8;
                        bean2.itemSize = size;
                        bean2.object = itemsBean;
                        if (j == size -1) {
                            bean2.isLastItem = true;
                        }
                        homePageItems.add(bean2);
                    }
                }
            }
        } else if ("interview".equalsIgnoreCase(key)) {
            if (EmptyUtils.isEmpty(homePageData.interview)) {
                return;
            }
            if (EmptyUtils.isEmpty(homePageData.interview.items)) {
                return;
            }
            HomePageBean bean = new HomePageBean();
            bean.itemType = 0;
            bean.title = homePageData.interview.title;
            // Show-more and the interview object are set on the title row only when a target
            // exists.
            if (EmptyUtils.isNotEmpty(homePageData.interview.target)) {
                bean.isShowMore = true;
                bean.object = homePageData.interview;
            }
            bean.categoryId = ((Long) (-6L)).longValue();
            homePageItems.add(bean);

            HomePageBean bean2 = new HomePageBean();
            bean2.itemType = 9;
            bean2.object = homePageData.interview;

            homePageItems.add(bean2);
        } else if ("reading".equalsIgnoreCase(key)) {
            if (EmptyUtils.isEmpty(homePageData.reading)) {
                return;
            }
            if (EmptyUtils.isEmpty(homePageData.reading.items)) {
                return;
            }
            HomePageBean bean = new HomePageBean();
            bean.itemType = 0;
            bean.title = homePageData.reading.title;
            bean.isShowMore = true;
            bean.categoryId = ((Long) (-7L)).longValue();
            homePageItems.add(bean);

            HomePageBean bean2 = new HomePageBean();
            bean2.itemType = 10;
            bean2.object = homePageData.reading;

            homePageItems.add(bean2);
        } else if ("squares".equalsIgnoreCase(key)) {
            if (EmptyUtils.isEmpty(homePageData.squares)) {
                return;
            }
            ArrayList<GetHomePageData.HomePageData.CategoriesBean> squares = homePageData.squares;
            // Same section rules as categories, but each square category becomes one content row
            // of type 11 instead of one row per item; rectangles below use type 12.
            for (int i = 0; i < squares.size(); i++) {
                GetHomePageData.HomePageData.CategoriesBean categoriesBean = squares.get(i);
                if (EmptyUtils.isEmpty(categoriesBean) || EmptyUtils.isEmpty(categoriesBean.items)) {
                    continue;
                }
                HomePageBean bean = new HomePageBean();
                bean.itemType = 0;
                bean.title = categoriesBean.title;
                bean.columnType = key;
                bean.isShowMore = categoriesBean.isShowMore;
                bean.categoryId = categoriesBean.id;
                homePageItems.add(bean);

                HomePageBean bean2 = new HomePageBean();
                bean2.itemType = 11;
                bean2.object = categoriesBean;
                homePageItems.add(bean2);
            }
        } else if ("rectangles".equalsIgnoreCase(key)) {
            if (EmptyUtils.isEmpty(homePageData.rectangles)) {
                return;
            }
            ArrayList<GetHomePageData.HomePageData.CategoriesBean> rectangles = homePageData.rectangles;
            for (int i = 0; i < rectangles.size(); i++) {
                GetHomePageData.HomePageData.CategoriesBean categoriesBean = rectangles.get(i);
                if (EmptyUtils.isEmpty(categoriesBean) || EmptyUtils.isEmpty(categoriesBean.items)) {
                    continue;
                }
                HomePageBean bean = new HomePageBean();
                bean.itemType = 0;
                bean.title = categoriesBean.title;
                bean.columnType = key;
                bean.isShowMore = categoriesBean.isShowMore;
                bean.categoryId = categoriesBean.id;
                homePageItems.add(bean);

                HomePageBean bean2 = new HomePageBean();
                bean2.itemType = 12;
                bean2.object = categoriesBean;
                homePageItems.add(bean2);
            }
        } else if ("banner".equalsIgnoreCase(key)) {
            if (EmptyUtils.isEmpty(homePageData.banner)) {
                return;
            }
            if (EmptyUtils.isEmpty(homePageData.banner.items)) {
                return;
            }
            HomePageBean bean = new HomePageBean();
            bean.itemType = 13;
            bean.object = homePageData.banner;
            homePageItems.add(bean);
        } else if ("scrolls".equalsIgnoreCase(key)) {
            // Unlike the other columns, scrolls only checks that the object exists, not its items.
            if (EmptyUtils.isEmpty(homePageData.scrolls)) {
                return;
            }
            HomePageBean bean = new HomePageBean();
            bean.itemType = 14;
            bean.object = homePageData.scrolls;
            homePageItems.add(bean);
        }
    }

    private void refreshItemList() {
        // The header is shown whenever pair exists, even if neither target is set. Each image
        // loads and becomes clickable only when its own target is present.
        if (EmptyUtils.isNotEmpty(homePageData.pair)) {
            if (EmptyUtils.isNotEmpty(homePageData.pair.leftTarget)) {
                Glide.with(activity).load(homePageData.pair.leftIcon)
                        .placeholder(new ColorDrawable(Color.parseColor("#F5F5F5")))
                        .into(leftImage);

                // The listener reads homePageData.pair at click time, so it follows the latest
                // loaded data.
                leftImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v) {
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("targetName", homePageData.pair.leftTarget.targetName);
                        map.put("title", "");
                        CommonUtils.navigateByType(activity, homePageData.pair.leftTarget.targetId, homePageData.pair.leftTarget.targetType, map);
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
            }
            if (EmptyUtils.isNotEmpty(homePageData.pair.rightTarget)) {
                Glide.with(activity).load(homePageData.pair.rightIcon)
                        .placeholder(new ColorDrawable(Color.parseColor("#F5F5F5")))
                        .into(rightImage);
                rightImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v) {
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("targetName", homePageData.pair.rightTarget.targetName);
                        map.put("title", "");
                        CommonUtils.navigateByType(activity, homePageData.pair.rightTarget.targetId, homePageData.pair.rightTarget.targetType, map);
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
            }
            headerRoot.setVisibility(View.VISIBLE);
        } else {
            headerRoot.setVisibility(View.GONE);
        }

        // The rows are rebuilt in the order of the server's sort keys; an empty sort leaves the
        // list empty.
        homePageItems.clear();
        for (int i = 0; i < homePageData.sort.size(); i++) {
            addColumn(homePageData.sort.get(i));
        }

        homePageAdapter.replaceAllItems(homePageItems);
    }

    private void addFooter() {
        // Hidden until onDataDone shows it.
        footerView = LayoutInflater.from(getActivity()).inflate(R.layout.bottom_dixian_footer, null);
        footerView.setVisibility(View.GONE);
        listView.addFooterView(footerView);
    }

    private void addHeader() {
        View headerView = View.inflate(activity, R.layout.home_page_header, null);
        headerRoot = (LinearLayout) headerView.findViewById(R.id.hph_ll_root);
        leftImage = (ImageView) headerView.findViewById(R.id.hph_left_iv);
        rightImage = (ImageView) headerView.findViewById(R.id.hph_right_iv);
        // Hidden until refreshItemList finds a pair.
        headerRoot.setVisibility(View.GONE);
        listView.addHeaderView(headerView);
    }

    @Override
    public void dispatchListViewOnScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.dispatchListViewOnScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        // The top shadow hides only at the very top: the first item is visible and its top is at
        // 0. Scrolling 1 px gives getTop() of -1, and the shadow shows again.
        View firstVisibleItemView = view.getChildAt(0);
        if (firstVisibleItem == 0 && EmptyUtils.isNotEmpty(firstVisibleItemView) && firstVisibleItemView.getTop() == 0) {
            shadowTop.setVisibility(View.INVISIBLE);

        } else {
            shadowTop.setVisibility(View.VISIBLE);
        }
        // Saved for autoPlayBookTheme, which runs from the scroll-state callback and gets no count
        // of its own.
        this.visibleItemCount = visibleItemCount;
    }

    @Override
    public void onListScrollStateChanged(AbsListView view, int scrollState) {
        super.onListScrollStateChanged(view, scrollState);
        // The book animation is only tried once scrolling has come to rest.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
            autoPlayBookTheme();
        }
    }

    private void autoPlayBookTheme() {
        // hasShownBookTheme is a boxed Boolean, so it is null-checked before unboxing.
        if (hasShownBookTheme != null && hasShownBookTheme) {
            return;
        }
        // getChildAt uses indices among the visible child views, not adapter positions, so
        // visibleItemCount bounds the scan.
        for (int i = 0; i < visibleItemCount; i++) {
            if(listView != null&&listView.getChildAt(i)!=null && listView.getChildAt(i).findViewById(R.id.h3_book_album_view)!=null){
                BookThemeItemView view = (BookThemeItemView) listView.getChildAt(i).findViewById(R.id.h3_book_album_view);
                // Once shouldPlayAnim returns true, later idle states skip this whole scan.
                hasShownBookTheme = view.shouldPlayAnim();
                View recyclerView = view.findViewById(R.id.vba_recycler_view);
                Rect rect = new Rect();
                // getLocalVisibleRect gives the part of the recycler view that is on screen. With
                // a height of 300, a clipped rect from 0 to 180 does not animate; only 0 to 300
                // does.
                recyclerView.getLocalVisibleRect(rect);
                int height = recyclerView.getHeight();
                // only animate when the whole list is visible
                if (rect.top == 0 && rect.bottom == height) {
                    view.playAnimIfNeeded();
                }
            }
        }
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        // Only records the click for analytics.
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A user change reloads the data, but only once the fragment is ready.
        if ("com.welrovex.danke.changeuser".equalsIgnoreCase(intent.getAction())) {
            if (isReady) {
                refreshData();
            }
        } else if ("com.welrovex.danke.startstudy".equalsIgnoreCase(intent.getAction())) {
            String type = intent.getStringExtra("type");
            // Missing extras default to -1, and a missing url leaves the marked course unchanged.
            long albumId = intent.getLongExtra("albumId", -1);
            long courseId = intent.getLongExtra("courseId", -1);
            String albumUrl = intent.getStringExtra("url");
            if (("BOOK".equalsIgnoreCase(type) ||
                    "THEME_BOOK".equalsIgnoreCase(type) ||
                    "THEME_RECOMMEND".equalsIgnoreCase(type)||
                    "RECOMMEND".equalsIgnoreCase(type))&&EmptyUtils.isNotEmpty(homePageItems)){ //已加入电子书或上次听到逻辑
                // Looks through the current rows for book rows of type 5 that hold a BookBean.
                for (int i = 0; i < homePageItems.size(); i++) {
                    if(homePageItems.get(i).itemType == 5&&homePageItems.get(i).object!=null && homePageItems.get(i).object instanceof GetHomePageData.HomePageData.BookBean){
                        GetHomePageData.HomePageData.BookBean bookBean = (GetHomePageData.HomePageData.BookBean) homePageItems.get(i).object;
                        if(bookBean.theme !=null&&EmptyUtils.isNotEmpty(bookBean.theme.items)){
                            boolean itemsFind = false;
                            for (int j = 0; j < bookBean.theme.items.size(); j++) {
                                BookBean subBook = bookBean.theme.items.get(j);
                                // The book whose id matches the album gets the latest mark and
                                // becomes the default position. A new flag on it is cleared, and
                                // the adapter is refreshed.
                                if (subBook.id==albumId){
                                    itemsFind = true;
                                    subBook.isLatestMarked = true;
                                    bookBean.theme.setDefaultShowPosition(j);
                                    if (subBook.isNew){
                                        subBook.isNew = false;
                                        homePageAdapter.notifyDataSetChanged();
                                    }
                                    if (EmptyUtils.isNotEmpty(albumUrl)){
                                        subBook.markedUrl = albumUrl;
                                        subBook.markedId = courseId;
                                    }
                                    break;
                                }
                            }
                            // The second pass runs only when a match was found. It clears the
                            // latest mark on every other book and recomputes hasUpdated from
                            // whatever isNew flags remain.
                            if (itemsFind){
                                // Reset first, so hasUpdated ends true only if at least one
                                // remaining book is still new. For example, with books [A new, B],
                                // marking A clears it and leaves hasUpdated false.
                                bookBean.theme.hasUpdated = false;
                                for (int k=0 ; k<bookBean.theme.items.size(); k++){
                                    BookBean subBook = bookBean.theme.items.get(k);
                                    if (subBook.id!=albumId){
                                        if (subBook.isLatestMarked) {
                                            subBook.isLatestMarked = false;
                                            homePageAdapter.notifyDataSetChanged();
                                        }
                                    }
                                    if (subBook.isNew){
                                        bookBean.theme.hasUpdated = true;
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }
    }
}
