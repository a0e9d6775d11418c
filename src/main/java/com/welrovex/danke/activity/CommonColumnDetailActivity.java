/*
 * Displays one column category as a list. The type extra becomes the request's type, the
 * response's first category fills the adapter and the title bar, and tapping a row hands that
 * item's target id, type, name and title to CommonUtils.navigateByType. onCreate builds the views
 * before sending the request, so the adapter and detailRequest exist when the response arrives.
 * The category field carries data from the network callback to onDataDone, and reload sends the
 * same request again. Each resume reports a visitColumn event with the title extra.
 */
package com.welrovex.danke.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.ColumnDetailAdapter;
import com.welrovex.danke.base.BaseLoadListActivity;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetColumnDetailData;
import com.welrovex.danke.widget.EmptyView;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Shows the items of one column category, requested by the "type" extra; tapping an item opens its
 * target through CommonUtils.navigateByType.
 */
public class CommonColumnDetailActivity extends BaseLoadListActivity{

    private String columnType;
    private ColumnDetailAdapter categoryAdapter;
    private GetColumnDetailData detailRequest;
    private GetColumnDetailData.Category category;
    private EmptyView emptyView;
    private String title;

    /**
     * Both extras are read back in setupViews. The title extra is only used for analytics, while
     * the title shown on screen comes from the response.
     */
    public static void actionToCommonCoumnDetailActivity(Context context, String type, String title) {
        Intent intent = new Intent(context, CommonColumnDetailActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_column_detail);
        setupViews();
        requestColumnDetail();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any failure while building or sending the event is printed and swallowed, so analytics
        // never interrupts the resume.
        try {
            JSONObject properties = new JSONObject();
            properties.put("column_name", title);
            SensorsDataAPI.sharedInstance().track("visitColumn", properties);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupViews() {
        columnType = getIntent().getStringExtra("type");
        title = getIntent().getStringExtra("title");
        detailRequest = new GetColumnDetailData();
        detailRequest.type = columnType;
        // This local shadows the title field, which keeps the extra. The bar text stays empty
        // until onDataDone sets the category title.
        TextView title = ((TextView) findViewById(R.id.title_text));
        title.setText("");
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                onBackPressed();
            }
        });
        initListView();
        setLoadingView();
        categoryAdapter = new ColumnDetailAdapter();
        listView.setAdapter(categoryAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
                // Rejects positions outside the adapter's range before the getItem call and the
                // cast.
                if (position >= 0 && position < categoryAdapter.getCount()) {
                    GetColumnDetailData.CategoryItem categoryItem = (GetColumnDetailData.CategoryItem) categoryAdapter.getItem(position);
                    HashMap<String, Object> extra = new HashMap<>();
                    extra.put("targetName", categoryItem.targetName);
                    extra.put("title", categoryItem.title);
                    CommonUtils.navigateByType(CommonColumnDetailActivity.this, categoryItem.targetId, categoryItem.targetType, extra);
                }
            }
        });
        emptyView = new EmptyView(this);
        emptyView.mode = 1;
        emptyView.attachTo(findViewById(R.id.aol_fl_empty));
    }

    private void requestColumnDetail() {
        addRequest(RequestApi.getInstance().getColumnDetail(detailRequest,
                new BaseRequest.BaseResponseListener<GetColumnDetailData.GetColumnDetailResponse>() {
                    @Override
                    public void onResponse(BaseRequestData requestData, int resultCode, String errorMessage,
                                           BaseResponse<GetColumnDetailData.GetColumnDetailResponse> response) {
                        // Success needs result code 0 and at least one category. Only
                        // categories[0] is kept, so a response with three categories shows just
                        // the first. The category is stored before 1005 is posted, so the handler
                        // side can read it; every other outcome posts 1002.
                        if (resultCode == 0 && response.data != null && response.data.categories != null && response.data.categories.length > 0) {
                            category = response.data.categories[0];
                            mHandler.sendEmptyMessage(1005);
                        } else {
                            mHandler.sendEmptyMessage(1002);
                        }
                    }
                }
        ));
    }

    @Override
    public void onDataDone(Message msg) {
        super.onDataDone(msg);
        // Items are appended, not replaced. A null or empty item list adds nothing, but the title
        // is still updated.
        if (category.items != null && category.items.size() > 0) {
            categoryAdapter.addItems(category.items);
        }
        ((TextView) findViewById(R.id.title_text)).setText(category.title);
    }

    @Override
    protected void reload() {
        // Reuses detailRequest, so the repeated request carries the same type as the first one.
        super.reload();
        requestColumnDetail();
    }
}
