/*
 * Lets the user pick a coupon for an order and passes the choice back to the caller through
 * setResult. The caller passes the order and the current selected index. onCreate puts the
 * available coupons and then the unavailable ones, marked unavailable, into one adapter list. The
 * title button, system back, a change in the adapter's selection and a tap on the no-coupon row
 * all close the screen with RESULT_OK. The result always holds selectPos and, when that is zero or
 * more, the selected coupon as data.
 */
package com.welrovex.danke.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.SelectCouponAdapter;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.net.data.GetCouponsData;
import com.welrovex.danke.net.data.OrdersUnionData;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.Serializable;
import java.util.ArrayList;

public class SelectCouponsActivity extends BaseActivity {

    private ListView couponList;
    private SelectCouponAdapter adapter;
    private OrdersUnionData.OrdersUnionResponse orders;
    private ImageView emptyImage;
    private LinearLayout uncouponLayout;
    private ImageView uncouponCheck;
    /**
     * Available coupons come first and unavailable ones after, so any index below
     * availableCoupons.length points to an available coupon.
     */
    ArrayList<GetCouponsData.GetCouponsResponse.Coupon> coupons = new ArrayList<>();
    /**
     * Only changes the check icon; the result intent holds just the adapter position.
     */
    private boolean uncouponSelected = false;

    /**
     * couponPosition is preselected in the list; the result comes back to the caller under
     * REQUEST_CODE.
     */
    public static void actionToSelectCouponActivity(Activity activity, int REQUEST_CODE, int couponPosition, OrdersUnionData.OrdersUnionResponse orders) {
        Intent intent = new Intent(activity, SelectCouponsActivity.class);
        intent.putExtra("data", orders);
        intent.putExtra("selectPos", couponPosition);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_coupon);

        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                Intent intent = new Intent();
                // selectPos is sent even when it is negative; the coupon itself goes in only when
                // a row is selected.
                intent.putExtra("selectPos", adapter.getSelectedPosition());
                if(adapter.getSelectedPosition() >=0){
                    intent.putExtra("data", (Serializable) adapter.getItem(adapter.getSelectedPosition()));
                }
                setResult(RESULT_OK, intent);
                finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        emptyImage = (ImageView)findViewById(R.id.asc_iv_empty);
        uncouponLayout = (LinearLayout)findViewById(R.id.ll_uncoupon);
        uncouponCheck = (ImageView)findViewById(R.id.asc_iv_uncoupon_select);
        uncouponLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                if(uncouponSelected){
                    uncouponSelected = false;
                    uncouponCheck.setImageDrawable(ContextCompat.getDrawable(SelectCouponsActivity.this,R.drawable.icon_coupon_unselect));
                }else{
                    uncouponSelected = true;
                    uncouponCheck.setImageDrawable(ContextCompat.getDrawable(SelectCouponsActivity.this,R.drawable.icon_coupon_select));
                }
                // The screen closes right after the toggle and returns the adapter's current
                // position.
                onBackPressed();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        orders = (OrdersUnionData.OrdersUnionResponse) getIntent().getSerializableExtra("data");
        // -1 when the caller gave no position, meaning no row starts selected.
        int selectPos = getIntent().getIntExtra("selectPos",-1);
        couponList = (ListView)findViewById(R.id.listview);
        adapter = new SelectCouponAdapter();
        adapter.setSelectedPosition(selectPos);
        adapter.setOnSelectListener(new SelectCouponAdapter.OnCouponSelectListener() {
            @Override
            public void onChanged() {
                // Any change in selection closes the screen at once, returning the new position.
                onBackPressed();
            }
        });
        // Needs orders and both of its coupon arrays to be non-null.
        for(int i = 0;i<orders.availableCoupons.length;i++){
            coupons.add(orders.availableCoupons[i]);
        }
        for(int i = 0;i<orders.unavailableCoupons.length;i++){
            GetCouponsData.GetCouponsResponse.Coupon coupon = orders.unavailableCoupons[i];
            // Changes the coupon object taken from the order that was passed in, so the adapter
            // can show it as unavailable.
            coupon.setAvailable(false);
            coupons.add(coupon);
        }
        couponList.setAdapter(adapter);
        // A blank 20dp footer adds space below the last coupon.
        View footerView = new View(this);
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(20.0F));
        footerView.setLayoutParams(lp);
        couponList.addFooterView(footerView);

        adapter.replaceAllItems(coupons);
        // The no-coupon row is shown only when there are no coupons at all; otherwise it is hidden
        // along with the empty image.
        if(coupons.size()<=0){
            emptyImage.setVisibility(View.VISIBLE);
            uncouponLayout.setVisibility(View.VISIBLE);
        }else{
            emptyImage.setVisibility(View.GONE);
            uncouponLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Builds the same result as the title button, so every way out returns the same shape of
        // data.
        Intent intent = new Intent();
        intent.putExtra("selectPos", adapter.getSelectedPosition());
        if(adapter.getSelectedPosition() >=0){
            intent.putExtra("data", adapter.getItem(adapter.getSelectedPosition()));
        }
        setResult(RESULT_OK, intent);
        finish();
    }
}
