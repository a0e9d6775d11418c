/*
 * Shows an English-content landing page: a header with a horizontal recommend strip, and a list of
 * sections built from one server response. loadPageData fetches the page and signals the inherited
 * handler with 1005 on success, or with 1002 and an error text on failure. onDataDone and
 * onLoadFailed then update the list and the EmptyView. showPageData flattens the response into
 * HomePageBean rows in the order given by pageData.sort. Item clicks read those rows back and
 * navigate through CommonUtils.navigateByType.
 */
package com.welrovex.danke.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.HomePageAdapter2;
import com.welrovex.danke.adapter.RecommendAdapter;
import com.welrovex.danke.base.BaseLoadListActivity;
import com.welrovex.danke.base.BaseRecyclerAdapter;
import com.welrovex.danke.bean.HomePageBean;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetEnglishOnLineData;
import com.welrovex.danke.net.data.GetHomePageData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.BetterRecyclerView;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class EnglishOnLineActivity extends BaseLoadListActivity implements View.OnClickListener {
    private TextView titleText;
    private LinearLayout titleLeft;

    private View headerView;

    private TextView recommendTitle;
    private LinearLayout recommendRoot;
    private RecommendAdapter recommendAdapter;
    private BetterRecyclerView recommendRecycler;

    private GetEnglishOnLineData dataRequest;
    private GetEnglishOnLineData.EnglishOnLineData pageData;

    private EmptyView emptyView;
    private HomePageAdapter2 columnAdapter;

    /**
     * Flat row list filled by addColumnItems; the row types used here are 0 for a section title, 1
     * for a live item, 2 for the whole shape block and 4 for a category item.
     */
    private ArrayList<HomePageBean> pageItems = new ArrayList();

    public static void startEnglishOnLineActivity(Context context, String title) {
        Intent intent = new Intent(context, EnglishOnLineActivity.class);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_english_online);

        String title = getIntent().getStringExtra("title");

        titleLeft = (LinearLayout) findViewById(R.id.title_left);
        titleLeft.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText(title);

        initListView();
        setLoadingView();
        // Must run after initListView and before setAdapter below, since it adds a header to
        // listView, and ListView before API 19 rejects addHeaderView once an adapter is set.
        initHeaderView();

        columnAdapter = new HomePageAdapter2("ENGLISH");
        listView.setAdapter(columnAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows shift positions, so the adapter index is the position minus the
                // header count. With one header, position 0 gives -1 and is ignored, and position
                // 3 gives index 2. Out-of-range clicks are still tracked before returning.
                int index = position - listView.getHeaderViewsCount();
                if (index < 0 || index > columnAdapter.getCount() - 1) {
                    SensorsDataAutoTrackHelper.trackListView(parent, view, position);
                    return;
                }
                HomePageBean bean = (HomePageBean) columnAdapter.getItem(index);
                int type = bean.itemType;
                Object object = bean.object;
                // Only live items (type 1) and category items (type 4) navigate; title rows and
                // the shape block are only tracked.
                if (type == 1) {
                    GetHomePageData.HomePageData.LiveBean.LiveBeanItem item = (GetHomePageData.HomePageData.LiveBean.LiveBeanItem) object;
                    HashMap properties = new HashMap();
                    properties.put("targetName", item.targetName);
                    properties.put("title", item.title);
                    CommonUtils.navigateByType(EnglishOnLineActivity.this, item.targetId, item.targetType, properties);
                } else if (type == 4) {
                    GetHomePageData.HomePageData.CategoriesBean.CategoriesBeanItem categoriesBeanItem = (GetHomePageData.HomePageData.CategoriesBean.CategoriesBeanItem) object;
                    HashMap hashMap = new HashMap();
                    hashMap.put("targetName", categoriesBeanItem.targetName);
                    hashMap.put("title", categoriesBeanItem.title);
                    CommonUtils.navigateByType(EnglishOnLineActivity.this, categoriesBeanItem.targetId, categoriesBeanItem.targetType, hashMap);
                }

                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
            }
        });

        dataRequest = new GetEnglishOnLineData();
        emptyView = new EmptyView(this);
        emptyView.wrapView(findViewById(R.id.fl_recommend_root));
        emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {
            @Override
            public void onEmptyClick(View v) {
                // Only the network refresh button reloads; it sets state 3 first and then repeats
                // the request.
                if (v.getId() == R.id.empty_network_refresh) {
                    emptyView.setState(3);
                    loadPageData();
                }
            }
        });
        // First load. The same request is issued again on refresh and from refreshData.
        loadPageData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Sends a visitEnglish event with no properties on every resume, including on return
            // from a screen opened here; analytics errors are printed and ignored.
            JSONObject properties = new JSONObject();
            SensorsDataAPI.sharedInstance().track("visitEnglish", properties);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null checks cover fields that were never assigned; otherwise the adapter's timers
        // are cancelled and the header recycler is reset.
        if (EmptyUtils.isNotEmpty(columnAdapter)) {
            columnAdapter.cancelAllTimers();
        }
        if (EmptyUtils.isNotEmpty(recommendRecycler)) {
            recommendRecycler.reset();
        }
    }

    @Override
    protected void refreshData() {
        super.refreshData();
        loadPageData();
    }

    private void loadPageData() {
        addRequest(RequestApi.getInstance().getEnglishOnLine(dataRequest, new BaseRequest.BaseResponseListener<GetEnglishOnLineData.EnglishOnLineData>() {
            @Override
            public void onResponse(BaseRequestData baseRequestData, int status, String info, BaseResponse<GetEnglishOnLineData.EnglishOnLineData> baseResponse) {
                // The response is stored before signalling because onDataDone reads pageData. A
                // failure sends the server text as the message object, or a fixed fallback when
                // that text is null or empty, and onLoadFailed shows it.
                if (status == 0) {
                    pageData = baseResponse.data;
                    mHandler.sendEmptyMessage(1005);
                } else {
                    Message message = mHandler.obtainMessage();
                    message.obj = (info == null || info.length() < 1) ? "加载失败" : info;
                    message.what = 1002;
                    mHandler.sendMessage(message);
                }
            }
        }));
    }

    @Override
    public void onDataDone(Message message) {
        super.onDataDone(message);
        showPageData();
        emptyView.setState(2);
    }

    @Override
    public void onLoadFailed(Message message) {
        super.onLoadFailed(message);
        // isNetWorkErro is inherited. When it is set, the EmptyView switches to state 1; otherwise
        // the message text from loadPageData is shown as a toast.
        if (isNetWorkErro) {
            emptyView.setState(1);
        } else {
            T.showShort(this, (String) message.obj);
        }
    }

    private void showPageData() {
        // The header section stays hidden when top or its items are empty; otherwise it is shown
        // with its title and items.
        if (EmptyUtils.isEmpty(pageData.top) || EmptyUtils.isEmpty(pageData.top.items)) {
            recommendRoot.setVisibility(View.GONE);
        } else {
            recommendRoot.setVisibility(View.VISIBLE);
            recommendTitle.setText(pageData.top.title);
            recommendAdapter.setItems(pageData.top.items);
        }

        // Clearing first makes a refresh rebuild the rows instead of appending to them. A sort key
        // that matches none of live, shape or categories adds nothing.
        pageItems.clear();
        for (int i = 0; i < pageData.sort.size(); i++) {
            addColumnItems(pageData.sort.get(i));
        }
        columnAdapter.replaceAllItems(pageItems);
    }

    /**
     * Appends one section for the sort key, compared ignoring case. Live adds a title row, then
     * one type-1 row per item, with isLastItem set on the final one. Shape adds a title row and
     * one type-2 row holding the whole shape object. Categories adds, for each non-empty category,
     * a title row with the column type, show-more flag and id, followed by its type-4 rows. Empty
     * sections add no title. Example: sort [live, categories] with 2 live items and one 3-item
     * category gives 1+2+1+3 = 7 rows.
     */
    private void addColumnItems(String type) {
        if ("live".equalsIgnoreCase(type)) {
            if (EmptyUtils.isEmpty(pageData.live) || EmptyUtils.isEmpty(pageData.live.items)) {
                return;
            }
            HomePageBean title = new HomePageBean();
            title.itemType = 0;
            title.title = pageData.live.title;
            pageItems.add(title);
            ArrayList<GetHomePageData.HomePageData.LiveBean.LiveBeanItem> list = pageData.live.items;
            for (int index = 0; index < list.size(); ++index) {
                GetHomePageData.HomePageData.LiveBean.LiveBeanItem item = list.get(index);
                HomePageBean bean = new HomePageBean();
                bean.itemType = 1;
                bean.object = item;
                if (index == list.size() - 1) {
                    bean.isLastItem = true;
                }
                pageItems.add(bean);
            }
        } else if ("shape".equalsIgnoreCase(type)) {
            if (EmptyUtils.isEmpty(pageData.shape) || EmptyUtils.isEmpty(pageData.shape.items)) {
                return;
            }
            HomePageBean title = new HomePageBean();
            title.itemType = 0;
            title.title = pageData.shape.title;
            pageItems.add(title);

            HomePageBean bean = new HomePageBean();
            bean.itemType = 2;
            bean.object = pageData.shape;
            pageItems.add(bean);
        } else if ("categories".equalsIgnoreCase(type)) {
            if (EmptyUtils.isEmpty(pageData.categories)) {
                return;
            }
            ArrayList<GetHomePageData.HomePageData.CategoriesBean> categories = pageData.categories;
            for (int i = 0; i < categories.size(); i++) {
                GetHomePageData.HomePageData.CategoriesBean bean = categories.get(i);
                if (EmptyUtils.isEmpty(bean) || EmptyUtils.isEmpty(bean.items)) {
                    continue;
                }
                HomePageBean titleBean = new HomePageBean();
                titleBean.itemType = 0;
                titleBean.title = bean.title;
                titleBean.columnType = type;
                titleBean.isShowMore = bean.isShowMore;
                titleBean.categoryId = bean.id;
                pageItems.add(titleBean);

                ArrayList<GetHomePageData.HomePageData.CategoriesBean.CategoriesBeanItem> items = bean.items;
                for (int j = 0; j < items.size(); j++) {
                    GetHomePageData.HomePageData.CategoriesBean.CategoriesBeanItem item = items.get(j);
                    HomePageBean homePageBean = new HomePageBean();
                    homePageBean.itemType = 4;
                    homePageBean.object = item;
                    if (j == items.size() - 1) {
                        homePageBean.isLastItem = true;
                    }
                    pageItems.add(homePageBean);
                }
            }
        }
    }

    private void initHeaderView() {
        headerView = View.inflate(this, R.layout.recommend_header, null);
        recommendRecycler = (BetterRecyclerView) headerView.findViewById(R.id.rcl_recommend);
        recommendTitle = (TextView) headerView.findViewById(R.id.rcl_tv_title);
        recommendRoot = (LinearLayout) headerView.findViewById(R.id.rcl_recommend_root);
        // One span in horizontal orientation gives a single row that scrolls sideways.
        GridLayoutManager manager = new GridLayoutManager(this, 1, GridLayoutManager.HORIZONTAL, false);
        recommendRecycler.setLayoutManager(manager);
        recommendAdapter = new RecommendAdapter(0);
        recommendRecycler.setAdapter(recommendAdapter);
        recommendAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, long id) {
                // Positions come straight from the recycler adapter, so no header offset applies
                // here.
                GetEnglishOnLineData.EnglishOnLineData.TopBean.TopBeanItem item = (GetEnglishOnLineData.EnglishOnLineData.TopBean.TopBeanItem) recommendAdapter.getItem(position);
                HashMap<String, Object> properties = new HashMap<>();
                properties.put("targetName", item.targetName);
                properties.put("title", item.title);
                CommonUtils.navigateByType(EnglishOnLineActivity.this, item.targetId, item.targetType, properties);
            }
        });
        // Stays hidden until showPageData finds recommend items.
        recommendRoot.setVisibility(View.GONE);
        listView.addHeaderView(headerView);
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        if (v.getId() == R.id.title_left) {
            // The title-bar back button behaves like the system back key.
            onBackPressed();
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }
}
