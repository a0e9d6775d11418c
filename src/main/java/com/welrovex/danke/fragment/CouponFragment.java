/*
 * Shows a paged list of the user's coupons, either the expired ones or the ones still usable,
 * chosen by the boolean passed to newInstance. onViewCreated reads that flag, builds the adapter
 * and one shared request object, and starts the first load. refreshData and onLoadMore copy
 * curPage into that request before loading again. The network callback stores the response in a
 * field and sends a numbered message to handler. The overrides onLoadSuccess and onDataDone then
 * read the field to clear or append adapter items and to show or hide the empty image.
 */
package com.welrovex.danke.fragment;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.CouponAdapter;
import com.welrovex.danke.base.BaseLoadListFragment;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetCouponsData;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

/**
 * 我的优惠券
 */
public class CouponFragment extends BaseLoadListFragment {

    private CouponAdapter couponAdapter;
    /**
     * One request object is reused for every load; only pageNo changes after onViewCreated fills
     * it in.
     */
    private GetCouponsData requestData;
    /**
     * Written by the network callback and read later by onLoadSuccess, so it always holds the most
     * recent successful page.
     */
    private GetCouponsData.GetCouponsResponse couponsResponse;

    /**
     * Besides choosing which coupons are requested, true dims the adapter rows and turns off
     * navigation when an item is clicked.
     */
    private boolean expired = false;
    private ImageView emptyImage;


    /**
     * 获取一个Fragment的实例
     *
     * @param expired 例如 已过期/未过期
     */
    public static CouponFragment newInstance(boolean expired) {
        CouponFragment fragment = new CouponFragment();
        Bundle bundle = new Bundle();
        // The key "isExpired" must match the one read in onViewCreated.
        bundle.putBoolean("isExpired", expired);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = View.inflate(activity, R.layout.fragment_bought_coupon, null);
        emptyImage = (ImageView) rootView.findViewById(R.id.fb_iv_empty);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getArguments() is null unless arguments were set, so the fragment must be created
        // through newInstance.
        expired = getArguments().getBoolean("isExpired");

        initListView();
        setLoadingView();
        couponAdapter = new CouponAdapter();
        couponAdapter.setDimmed(expired);
        listView.setAdapter(couponAdapter);

        // A header that is 1 px wide and 0 px tall shifts every adapter position by one, which is
        // why the click handler subtracts getHeaderViewsCount().
        View header = new View(getActivity());
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(1, 0);
        header.setLayoutParams(params);
        listView.addHeaderView(header);

        requestData = new GetCouponsData();
        requestData.pageNo = curPage;
        requestData.isExpired = expired;

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Example: with one header and three coupons, a click at position 3 gives index 2,
                // which passes the bound check. The header at position 0 gives -1 and is ignored.
                int index = position - listView.getHeaderViewsCount();
                if (index >= 0 && index <= couponAdapter.getCount() - 1 && !expired) {
                    GetCouponsData.GetCouponsResponse.Coupon coupon = (GetCouponsData.GetCouponsResponse.Coupon) (couponAdapter.getItem(index));
                    // Navigation uses the coupon's own target id and type. Expired coupons only
                    // reach the tracking call in the else branch.
                    CommonUtils.navigateByType(activity, coupon.targetId, coupon.targetType,null);
                    SensorsDataAutoTrackHelper.trackListView(parent, view, position);
                }else{
                    SensorsDataAutoTrackHelper.trackListView(parent, view, position);
                }
            }
        });

        loadCoupons();
    }

    /**
     * 请求数据
     */
    private void loadCoupons() {
        addRequest(RequestApi.getInstance().getCoupons(requestData, new BaseRequest.BaseResponseListener<GetCouponsData.GetCouponsResponse>() {
            @Override
            public void onResponse(BaseRequestData request, int errorCode, String errorMsg, BaseResponse<GetCouponsData.GetCouponsResponse> response) {
                if (errorCode == 0) {
                    couponsResponse = response.data;
                    //数据校验;
                    if (!EmptyUtils.isEmpty(couponsResponse) && !EmptyUtils.isEmpty(couponsResponse.data)) {
                        nextPage++;
                        handler.sendEmptyMessage(101);
                    } else {
                        handler.sendEmptyMessage(105);
                    }
                } else {
                    //数据请求错误;
                    Message message = handler.obtainMessage();
                    message.what = 102;
                    // An empty or null server message is replaced by "加载失败", so the message object
                    // is never null.
                    if (errorMsg != null && errorMsg.length() > 0) {
                        message.obj = errorMsg;
                    } else {
                        message.obj = "加载失败";
                    }
                    handler.sendMessage(message);
                }
            }
        }));
    }

    /**
     * 数据加载成功回调方法
     */
    @Override
    public void onLoadSuccess(Message msg) {
        super.onLoadSuccess(msg);
        // When the load is a refresh, the old rows are dropped first, so page one replaces the
        // list instead of being appended to it.
        if (isReFresh) {
            couponAdapter.clearItems();
        }
        couponAdapter.addItems(couponsResponse.data);

        // The empty image is hidden as soon as at least one coupon is in the adapter, counting
        // earlier pages as well as this one.
        if (couponAdapter.getItems().size() > 0) {
            emptyImage.setVisibility(View.GONE);
        } else {
            emptyImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 刷新数据
     */
    @Override
    protected void refreshData() {
        super.refreshData();
        // curPage is copied after the super call, so the request carries whatever page value the
        // base class leaves after resetting for a refresh.
        requestData.pageNo = curPage;
        loadCoupons();
    }

    /**
     * 加载更多数据
     */
    @Override
    public void onLoadMore() {
        super.onLoadMore();
        requestData.pageNo = curPage;
        loadCoupons();
    }

    @Override
    public void onDataDone(Message msg) {
        // Clearing happens before super.onDataDone, so a refresh that returns no coupons leaves an
        // empty list. This method only ever shows the empty image and never hides it.
        if (isReFresh) {
            couponAdapter.clearItems();
        }
        super.onDataDone(msg);
        if (EmptyUtils.isEmpty(couponAdapter.getItems())) {
            emptyImage.setVisibility(View.VISIBLE);
        }
    }
}
