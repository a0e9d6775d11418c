/*
 * Shows the items of one category as a list, or sends certain special category ids to other
 * screens. The static starter either opens another activity or opens this one with the id, title
 * and two column types as extras. onCreate reads those extras, sets up the list, and builds a
 * reusable GetAllCategoryData request. requestCategoryData fetches the category, keeps the result
 * in categoriesBean and signals mHandler. onDataDone then turns that result into HomePageBean rows
 * for HomePageAdapter2, and taps on type-4 rows navigate through CommonUtils.navigateByType.
 */
package com.welrovex.danke.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.HomePageAdapter2;
import com.welrovex.danke.base.BaseLoadListActivity;
import com.welrovex.danke.bean.HomePageBean;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetAllCategoryData;
import com.welrovex.danke.net.data.GetHomePageData;
import com.welrovex.danke.util.AnalyticsTracker;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.AudioVideoListview;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.HashMap;

public class CategoryActivity extends BaseLoadListActivity implements View.OnClickListener {

    private GetAllCategoryData categoryData;
    private LinearLayout       titleLeft;
    private TextView           titleText;
    private String             title;
    private String columnType;
    private String itemColumnType;
    private long               categoryId;
    private final ArrayList<HomePageBean>  homePageBeans = new ArrayList<>();
    private HomePageAdapter2               adapter;
    private GetHomePageData.HomePageData.CategoriesBean categoriesBean;

    public static void startCategoryActivity(Context activity, long categoryId, String title,String columnType,String itemColumnType) {

        // Ids -2 through -5 never open this screen; -2 and -5 both open BookIndexActivity, and
        // each branch logs its own analytics click. Every other id, including 0, opens
        // CategoryActivity with all four values as extras.
        if (categoryId == -2) {
            BookIndexActivity.startBookIndexActivity(activity);
            AnalyticsTracker.trackClickListenBook(true, false);
        } else if (categoryId == -3) {
            OpenClassRecommendActivity.startOpenClassRecommendActivity(activity,title);
            AnalyticsTracker.trackClickFreeCourses(true);
        } else if (categoryId == -4) {
            FreeClassActivity.startFreeClassActivity(activity, title);
            AnalyticsTracker.trackClickFreeColumn(true,false);
        } else if (categoryId == -5) {
            BookIndexActivity.startBookIndexActivity(activity);
            AnalyticsTracker.trackClickListenBook(true, false);
        } else {
            Intent intent = new Intent(activity, CategoryActivity.class);
            intent.putExtra("categoryId", categoryId);
            intent.putExtra("title", title);
            intent.putExtra("columnType",columnType);
            intent.putExtra("itemColumnType",itemColumnType);
            activity.startActivity(intent);
            AnalyticsTracker.trackClickCategoryRecommend(activity, true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        Intent intent = getIntent();
        // A missing extra gives categoryId 0, which is then sent as is in the request.
        this.categoryId = intent.getLongExtra("categoryId", 0);
        this.title = intent.getStringExtra("title");
        this.columnType = intent.getStringExtra("columnType");
        this.itemColumnType = intent.getStringExtra("itemColumnType");
        titleLeft = (LinearLayout) findViewById(R.id.title_left);
        titleLeft.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText(this.title);
        initListView();
        ((AudioVideoListview) listView).setAudioVideoUpDownListener(new AudioVideoListview.UpDownListener() {
            @Override
            public void onSwipeUp() {
                onScrollUp();
            }

            @Override
            public void onSwipeDown() {
                onScrollDown();
            }
        });

        setLoadingView();
        // The 20dp top padding is added only for the grid-style rows ("rectangles" or "squares",
        // case-insensitive). A null itemColumnType fails both checks and gets no padding.
        if("rectangles".equalsIgnoreCase(itemColumnType)||"squares".equalsIgnoreCase(itemColumnType)){
            listView.setPadding(0, CommonUtils.dpToPx(20.0F), 0, 0);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions count header views, so they are shifted to adapter indexes. For
                // example, with one header, tapping position 1 gives pos 0.
                int pos = position - listView.getHeaderViewsCount();
                // Taps outside the adapter range, such as on headers or footers, are only tracked
                // and do not navigate.
                if (pos >= 0 && pos <= adapter.getCount() - 1) {
                    HomePageBean homePageBean = (HomePageBean) adapter.getItem(pos);
                    int itemType =  homePageBean.itemType;
                    Object object =  homePageBean.object;
                    // Only type-4 rows navigate, and onDataDone puts a CategoriesBeanItem in each
                    // type-4 row, so the cast matches. Rows of type 11 or 12 are only tracked
                    // here.
                    if (itemType == 4) {
                        GetHomePageData.HomePageData.CategoriesBean.CategoriesBeanItem categoriesBeanItem = (GetHomePageData.HomePageData.CategoriesBean.CategoriesBeanItem) object;
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("targetName", categoriesBeanItem.targetName);
                        map.put("title", categoriesBeanItem.title);
                        CommonUtils.navigateByType(CategoryActivity.this, categoriesBeanItem.targetId, categoriesBeanItem.targetType, map);
                    }
                    SensorsDataAutoTrackHelper.trackListView(parent, view, position);

                }else{
                    SensorsDataAutoTrackHelper.trackListView(parent, view, position);
                }
            }
        });

        adapter = new HomePageAdapter2("");
        listView.setAdapter(adapter);

        // Built once and reused, so a refresh from refreshData sends the same id and
        // types.
        categoryData = new GetAllCategoryData();
        categoryData.categoryId = categoryId;
        categoryData.columnType = columnType;
        categoryData.itemColumnType = itemColumnType;
        // This first request uses the categoryData built just above, so it must stay after those
        // assignments.
        requestCategoryData();
    }

    @Override
    protected void refreshData() {
        super.refreshData();
        // After the base refresh, the same categoryData is sent again, so a pull-to-refresh
        // reloads the same category.
        requestCategoryData();
    }

    private void requestCategoryData() {
        addRequest(RequestApi.getInstance().getCategories(categoryData, new BaseRequest.BaseResponseListener<GetHomePageData.HomePageData.CategoriesBean>() {
            @Override
            public void onResponse(BaseRequestData request, int code, String message, BaseResponse<GetHomePageData.HomePageData.CategoriesBean> response) {
                // The response body is stored in the field before the message is sent, so the
                // handler-driven onDataDone reads the new data. Any non-zero code posts 1002 and
                // leaves the previous categoriesBean in place.
                if (code == 0) {
                    categoriesBean = response.data;
                    mHandler.sendEmptyMessage(1005);
                } else {
                    mHandler.sendEmptyMessage(1002);
                }
            }
        }));
    }

    @Override
    public void onDataDone(Message msg) {
        super.onDataDone(msg);
        // The rows are cleared before rebuilding so that repeated loads do not add duplicates. If
        // the bean or its items are empty, the adapter is given an empty list.
        homePageBeans.clear();
        if(EmptyUtils.isNotEmpty(categoriesBean) && EmptyUtils.isNotEmpty(categoriesBean.items)){
            // The grid column types wrap the whole CategoriesBean in a single row: "rectangles"
            // gives type 12 and "squares" gives type 11. Any other value gives one type-4 row per
            // item.
            if("rectangles".equalsIgnoreCase(itemColumnType)){
                HomePageBean homePageBean = new HomePageBean();
                homePageBean.itemType = 12;
                homePageBean.object = categoriesBean;
                homePageBeans.add(homePageBean);
            }else if("squares".equalsIgnoreCase(itemColumnType)){
                HomePageBean homePageBean = new HomePageBean();
                homePageBean.itemType = 11;
                homePageBean.object = categoriesBean;
                homePageBeans.add(homePageBean);
            }else{
                ArrayList<GetHomePageData.HomePageData.CategoriesBean.CategoriesBeanItem> categoriesBeanItems = categoriesBean.items;
                for      (int i = 0; i < categoriesBeanItems.size(); i++) {
                    GetHomePageData.HomePageData.CategoriesBean.CategoriesBeanItem categoriesBeanItem = categoriesBeanItems.get(i);
                    HomePageBean homePageBean = new HomePageBean();
                    homePageBean.itemType = 4;
                    homePageBean.object = categoriesBeanItem;
                    // Only the final item is flagged. For example, with 3 items only i == 2 gets
                    // isLastItem = true.
                    if (i==categoriesBeanItems.size()-1){

                        homePageBean.isLastItem=true;
                    }
                    homePageBeans.add(homePageBean);
                }
            }
        }
        adapter.replaceAllItems(homePageBeans);
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        // Only the title's back area is handled, but every click is still reported to the
        // analytics tracker below.
        switch (v.getId()) {
            case R.id.title_left:
                onBackPressed();
                break;
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }
}
