/*
 * Shows the detail screen for one series package and lets the user share it, claim the super-free
 * offer, or buy it. onCreate starts two requests, one for the series by packageId and one for the
 * super-free state, and their callbacks hand results to the UI through handler. They post
 * runnables or send what codes 101–105, which handleMessage switches on. showSeriesDetail is the
 * single render step that rebuilds everything from seriesDetail, treating its first package as the
 * current one, so it runs only once seriesDetail is set. A broadcast receiver registered in
 * onCreate and unregistered in onDestroy reloads data or patches seriesDetail in place when
 * purchase, user, super-free or share events arrive.
 */
package com.welrovex.danke.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.AlbumDetailAdapter;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.global.EmptyStateDialog;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.global.PurchaseDialog;
import com.welrovex.danke.global.ShareHelper;
import com.welrovex.danke.global.SuperFreeDialog;
import com.welrovex.danke.manager.PayManager;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.BaseJsonRequestData;
import com.welrovex.danke.net.data.GetAlbumDetailData;
import com.welrovex.danke.net.data.GetOrderSalesFeatureData;
import com.welrovex.danke.net.data.GetSeriesData;
import com.welrovex.danke.net.data.OrdersUnionData;
import com.welrovex.danke.net.data.SuperFreeData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.danke.widget.CouponPromotView;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.danke.widget.ShareActivitiesView;
import com.welrovex.danke.widget.SimpleCompoentLayoutWithoutScrollFullImageWidth;
import com.welrovex.jdxkcompoents.CompoentMediaManager;
import com.welrovex.jdxkcompoents.JdxkVideoCacheManager;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.welrovex.jdxkcompoents.widget.ShaderDrawable;
import com.welrovex.jdxkcompoents.widget.video.JdxkVideoView;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import org.json.JSONObject;

/**
 * handleMessage from MessageHandlerCallback is where the 101–105 codes sent by the network
 * callbacks below are turned into UI work.
 */
public class SpecialColumnDetailActivity extends BaseActivity implements MessageHandlerCallback {
    /**
     * Network callbacks never touch views directly; they either post a Runnable or send a what
     * code through this handler.
     */
    private HandlerHolder.WeakHandler handler = new HandlerHolder.WeakHandler(this);

    private TextView titleText;
    private TextView descText;
    private ListView columnList;
    private SimpleCompoentLayoutWithoutScrollFullImageWidth itemLayout;
    private TextView buyButton;
    private FrameLayout buttonFrame;
    private ImageView superFreeIcon;

    private AlbumDetailAdapter adapter;
    /**
     * Stays null until the first successful series load, so onResume, loadSuperFree and the
     * first-load check in loadSeries use null to mean nothing has been rendered yet.
     */
    private GetSeriesData.SeriesDetialResponse seriesDetail;
    private OrdersUnionData.OrdersUnionResponse orderResponse;
    private SuperFreeData.SuperFreeResponse superFreeResponse;
    /**
     * Null until requestSalesFeature gets data back; showSeriesDetail uses that null to decide
     * whether to request it, and the share-discount checks treat null as no discount.
     */
    private GetOrderSalesFeatureData.OrderSalesFeatureBean salesFeature;

    private ShareActivitiesView shareReduceView;
    private CouponPromotView couponView;
    /**
     * Always seriesDetail.packages[0], set at the top of showSeriesDetail; it is null until the
     * first render.
     */
    private GetSeriesData.Package currentPackage;

    private ColumnEventReceiver receiver = new ColumnEventReceiver();
    /**
     * Read from the launch intent, defaulting to -1 when the extra is absent, and sent as seriesId
     * in every series request.
     */
    private long packageId;
    /**
     * The second entry reserves room below the content for the buy bar: 0 when the package is
     * bought, 65dp when the bar is shown.
     */
    private int[] minMargins = new int[] {0, 0};
    private EmptyStateDialog loadingController;
    /**
     * The Y of the last point that counted as a scroll step, not of every move event.
     */
    private float lastTouchY = 0;
    /**
     * Set on the first resume and never cleared; loadSeries combines it with seriesDetail == null
     * so the first-visit work runs once however the load and the resume race.
     */
    private boolean hasResumed = false;

    /**
     * The id is stored under the same "packageId" key that onCreate reads back.
     */
    public static void startSpecialColumnDetailActivity(Context context, long packageId) {
        Intent intent = new Intent(context, SpecialColumnDetailActivity.class);
        intent.putExtra("packageId", packageId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_special_column);
        // The empty view's refresh action retries only the series request; the super-free state is
        // left as last loaded.
        loadingController = new EmptyStateDialog(this, new EmptyView.OnEmptyViewClickListener() {
            @Override
            public void onEmptyClick(View v) {
                if (v.getId() == R.id.empty_ll_refresh_layout) {
                    if (loadingController != null) {
                        loadingController.showLoadingState();
                    }
                    //重新获取数据
                    loadSeries();
                }
            }
        });
        // The loading state is shown before any request so that message 101 or 102 can switch it
        // to content or error.
        loadingController.show();
        // initViews must run before loadSeries, because a fast response renders straight into
        // these views.
        initViews();
        // packageId has to be read before loadSeries, which copies it into the request.
        packageId = getIntent().getLongExtra("packageId", -1);
        loadSeries();
        registerEventReceiver();
        loadSuperFree();
    }

    @Override
    protected void onResume() {
        super.onResume();
        hasResumed = true;
        // Tracks a visit on every resume once data exists; the very first visit is tracked from
        // loadSeries instead when the data arrives after the resume.
        if (seriesDetail != null) {
            try {
                JSONObject jsObj = new JSONObject();
                jsObj.put("series_name", seriesDetail.title);
                SensorsDataAPI.sharedInstance().track("visitSeries", jsObj);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerEventReceiver in onCreate; after this no broadcast can call
        // showSeriesDetail on the destroyed screen.
        unregisterEventReceiver();
        if (EmptyUtils.isNotEmpty(loadingController)) {
            loadingController.dismissDialog();
            loadingController.detachActivity();
            loadingController = null;
        }
        PurchaseDialog.dismissDialog();
        SuperFreeDialog.dismissDialog();
        // Videos are released only when the globally current video belongs to this screen's item
        // layout and reports it can be released, so a video owned by another screen keeps playing.
        if (JdxkVideoCacheManager.currentVideoView != null && JdxkVideoCacheManager.currentVideoView.isInAlbum(itemLayout.videoUrls)) {
            if (JdxkVideoCacheManager.currentVideoView.isCanReleaseState()) {
                JdxkVideoView.releaseAllVideos();
            }
        }
        CompoentMediaManager.getInstance().stop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Same ownership check as onDestroy: only a video from this screen's layout is paused.
        if (JdxkVideoCacheManager.currentVideoView != null && JdxkVideoCacheManager.currentVideoView.isInAlbum(itemLayout.videoUrls)) {
            JdxkVideoView.autoPause();
        }
    }

    @Override
    public void onBackPressed() {
        // When the video view consumes the back press the activity stays open.
        if (JdxkVideoView.backPress()) {
            return;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Vertical direction is tracked for every touch, then the event still goes through normal
        // dispatch, so child views keep working.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            handleTouchMove(ev.getY());
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Fires only after the finger has moved more than the system touch slop since the last step.
     * With a slop of 8 px, moving from 300 to 290 gives a difference of 10, calls onScrollUp and
     * sets lastTouchY to 290. Smaller moves leave lastTouchY alone, so they add up until they pass
     * the slop.
     */
    private void handleTouchMove(float y) {
        int touchSlop =  ViewConfiguration.get(this).getScaledTouchSlop();
        if (Math.abs(lastTouchY - y) > touchSlop) {
            if (lastTouchY > y) {
                onScrollUp();
            } else if (lastTouchY < y) {
                onScrollDown();
            }
            lastTouchY = y;
        }
    }


    private void registerEventReceiver() {
        // Each of these four actions is handled by one branch of ColumnEventReceiver.onReceive.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welrovex.danke.refreshbought");
        filter.addAction("com.welrovex.danke.changeuser");
        filter.addAction("com.welrovex.danke.usenewsuperfree");
        filter.addAction("com.welrovex.danke.sharesuccess");
        registerReceiver(receiver, filter);
    }

    private void unregisterEventReceiver() {
        unregisterReceiver(receiver);
    }

    private void initViews() {
        // The top and bottom shader views get the same two colors in opposite order, so the fades
        // run in opposite directions.
        ShaderDrawable shaderDrawable = new ShaderDrawable(Color.parseColor("#E1E3E5"),Color.parseColor("#00f5f5f5") , 0);
        this.findViewById(R.id.shader_compoent).setBackgroundDrawable(shaderDrawable);
        ShaderDrawable bottomShaderDrawable = new ShaderDrawable(Color.parseColor("#00f5f5f5"),Color.parseColor("#E1E3E5"), 0);
        this.findViewById(R.id.shader_bottom).setBackgroundDrawable(bottomShaderDrawable);
        findViewById(R.id.title_right).setVisibility(View.VISIBLE);
        findViewById(R.id.title_right).setOnClickListener(new View.OnClickListener(){
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                if(seriesDetail != null){
                    int shareReduce = 0;
                    // The share reduction comes from the sales feature, and only for a paid first
                    // package. For example, price 990 with a feature discount of 200 gives
                    // shareReduce 200, while a free package keeps 0.
                    if (seriesDetail.packages[0].price > 0 && salesFeature != null && salesFeature.shareDiscount != null && salesFeature.shareDiscount.discount > 0) {
                        shareReduce = salesFeature.shareDiscount.discount;
                    }
                    if (seriesDetail.packages[0].price == 0 && seriesDetail.packages[0].shareDiscount <= 0) {
                        shareReduce = 0;
                    }

                    // A login is forced only when sharing would earn a reduction; sharing without
                    // one works while logged out.
                    if (shareReduce > 0 && TextUtils.isEmpty(SharedPrefsStore.getInstance().getString("last_login", "token", ""))) {
                        LoginFirstActivity.startLoginFirstActivity(SpecialColumnDetailActivity.this);
                    } else {
                        ShareHelper shareHelper = new ShareHelper(SpecialColumnDetailActivity.this, 2,
                                seriesDetail.coverUrl, seriesDetail.shareTitle,
                                seriesDetail.id, seriesDetail.shareDesc, seriesDetail.title, currentPackage.title);
                        // Passes both the reduction offered through the sales feature and the one
                        // already on the package.
                        shareHelper.setReduceAmounts(shareReduce, seriesDetail.packages[0].shareDiscount);
                        shareHelper.showSharePopup();
                    }
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        TextView titleName = (TextView) findViewById(R.id.title_text);
        // The toolbar title stays blank; the package title is shown in tv_title_name by
        // showSeriesDetail.
        titleName.setText("");
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {

            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                SpecialColumnDetailActivity.this.finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        titleText = (TextView) findViewById(R.id.tv_title_name);
        descText = (TextView) findViewById(R.id.tv_title_desc);
        columnList = (ListView) findViewById(R.id.list_special_column);
        itemLayout = (SimpleCompoentLayoutWithoutScrollFullImageWidth) findViewById(R.id.layout_special_column);
        buyButton = (TextView) findViewById(R.id.tv_btn);
        buttonFrame = (FrameLayout) findViewById(R.id.frame_btn);
        superFreeIcon = (ImageView) findViewById(R.id.asc_iv_superfree);

        adapter = new AlbumDetailAdapter(this);
        columnList.setAdapter(adapter);
        // Height is fixed now for the empty adapter and fixed again in showSeriesDetail after
        // items are set.
        CommonUtils.fixListViewHeight(columnList);
        shareReduceView = (ShareActivitiesView) findViewById(R.id.asc_share_reduce);
        couponView = (CouponPromotView) findViewById(R.id.asc_coupon_promot);
    }

    /**
     * On success, a render is posted only if series data is already there; otherwise the later
     * message 101 render reads superFreeResponse itself. On an error the previous
     * superFreeResponse is kept.
     */
    private void loadSuperFree() {
        SuperFreeData resetData = new SuperFreeData();
        addRequest(RequestApi.getInstance().getSuperFree(resetData, new BaseRequest.BaseResponseListener<SuperFreeData.SuperFreeResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int error, String errorMsg, BaseResponse<SuperFreeData.SuperFreeResponse> response) {
                if (error == 0 && response.data != null) {
                    superFreeResponse = response.data;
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
     * A successful load stores the data and sends 101 to render. A failure sends 102 carrying
     * errorMsg, or a fixed fallback text when errorMsg is null or empty.
     */
    private void loadSeries() {
        GetSeriesData resetData = new GetSeriesData();
        resetData.seriesId = packageId;
        addRequest(RequestApi.getInstance().getSeries(resetData, new BaseRequest.BaseResponseListener<GetSeriesData.SeriesDetialResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int error, String errorMsg, final BaseResponse<GetSeriesData.SeriesDetialResponse> response) {
                if (error == 0) {
                    // This check runs before seriesDetail is assigned below, so it sees the
                    // previous value and is true only for the first successful load after resume.
                    if (hasResumed && seriesDetail == null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The coupon prompt appears 10000 ms later and is judged from this
                                // response's data: a paid, unbought package with at least one
                                // coupon.
                                couponView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (response.data.packages[0].price > 0 && response.data.packages[0].couponCount > 0 && !response.data.packages[0].hasBought) {
                                            couponView.setCouponCount(response.data.packages[0].couponCount);
                                            couponView.showAnimated();
                                        }
                                    }
                                }, 10000);
                                try {
                                    JSONObject jsObj = new JSONObject();
                                    jsObj.put("series_name", response.data.title);
                                    SensorsDataAPI.sharedInstance().track("visitSeries", jsObj);
                                } catch (Exception e) {
                                    ThrowableExtension.printStackTrace(e);
                                }
                            }
                        });
                    }
                    // Assigned before message 101 is sent, because showSeriesDetail reads
                    // seriesDetail when the message is handled.
                    seriesDetail = response.data;
                    handler.sendEmptyMessage(101);
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = 102;
                    msg.obj = errorMsg;
                    if (null == errorMsg || errorMsg.length() <= 0) {
                        msg.obj = "加载失败";
                    }
                    handler.sendMessage(msg);
                }
            }
        }));
    }

    /**
     * Can run many times, after each load, super-free update, purchase broadcast or share
     * discount, so every branch sets or hides its views rather than assuming a fresh layout.
     */
    private void showSeriesDetail() {
        currentPackage = seriesDetail.packages[0];
        // The sales feature is requested at most once per screen while the package is unbought and
        // not sold out. Its answer arrives as message 105. Otherwise the share banner is hidden
        // when it cannot apply: bought, no feature, no positive discount, or a discount already on
        // the package.
        if (null == salesFeature && !currentPackage.hasBought && !currentPackage.isSellout) {
            requestSalesFeature();
        } else if (currentPackage.hasBought || null == salesFeature || salesFeature.shareDiscount == null || salesFeature.shareDiscount.discount <= 0 || currentPackage.shareDiscount > 0) {
            shareReduceView.hide();
        }

        // The coupon prompt is removed for bought, free or sold-out packages, which also covers a
        // delayed prompt that has not fired yet.
        if (currentPackage.hasBought || currentPackage.price <= 0 || currentPackage.isSellout) {
            couponView.setVisibility(View.GONE);
        }

        itemLayout.renderPages(seriesDetail.items);
        // Items are always rendered, and the layout is hidden when the array is null or empty.
        if (null == seriesDetail.items || seriesDetail.items.length <= 0) {
            itemLayout.setVisibility(View.GONE);
        } else {
            itemLayout.setVisibility(View.VISIBLE);
        }
        //渲染包里面的内容
        int index = 0;
        // Numbers albums from 1 and gives each the total count; with 3 albums the positions are 1,
        // 2, 3, each with total 3.
        for (GetAlbumDetailData.AlbumDetailResponse packageItem : currentPackage.albums) {
            packageItem.setPosition(index + 1);
            currentPackage.albums[index].setTotal(currentPackage.albums.length);
            index++;
        }
        adapter.setItems(currentPackage.albums);
        adapter.setSourceId(seriesDetail.id);
        adapter.setSourceType(currentPackage.id);
        // Needed after setItems because the list grows with the albums and has to be re-measured.
        CommonUtils.fixListViewHeight(columnList);
        titleText.setText(currentPackage.title);
        descText.setText(currentPackage.desc);

        // The icon needs an enabled super-free response and a package that is not sold out; while
        // the response has not arrived it stays hidden.
        if (null == superFreeResponse || !superFreeResponse.enable || currentPackage.isSellout) {
            superFreeIcon.setVisibility(View.GONE);
        } else {
            superFreeIcon.setVisibility(View.VISIBLE);
            superFreeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    // Logged-out users are sent to login instead of getting the dialog; the token
                    // is read at click time, so a later login takes effect without re-rendering.
                    String lastLogin = SharedPrefsStore.getInstance().getString("last_login", "token", "");
                    if (TextUtils.isEmpty(lastLogin)) {
                        Intent intent = new Intent(SpecialColumnDetailActivity.this, LoginFirstActivity.class);
                        startActivity(intent);
                    } else {
                        SuperFreeDialog superFreeDialog = new SuperFreeDialog(SpecialColumnDetailActivity.this,superFreeResponse);
                        superFreeDialog.show();
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        }
        //判断是否有售罄的专辑
        boolean hasSoldOut = false;
        if (currentPackage.albums != null) {
            for (GetAlbumDetailData.AlbumDetailResponse album : currentPackage.albums) {
                if (album.isSellout) {
                    hasSoldOut = true;
                    break;
                }
            }
        }
        // Three exclusive states. Bought hides the buy bar and the super-free icon and drops the
        // bottom margin. Sold out turns the button grey and unclickable and leaves the bar's
        // visibility and margin as last set. Otherwise the button is active.
        if (currentPackage.hasBought) {
            adapter.setMode(0);
            superFreeIcon.setVisibility(View.GONE);
            buttonFrame.setVisibility(View.GONE);
            minMargins[1] = 0;
        } else if (hasSoldOut) {
            buyButton.setBackgroundColor(Color.parseColor("#999999"));
            buyButton.setText("已售罄");
            buyButton.setClickable(false);
        } else {
            buyButton.setClickable(true);
            buyButton.setBackgroundColor(Color.parseColor("#ff5a32"));
            //初始化当前mode
            String lastLogin = SharedPrefsStore.getInstance().getString("last_login", "token", "");
            // Picks the adapter mode from login and super-free state. Logged out with a response
            // gives 0. hasExpired false gives 1. hasExpired true with a positive expireDate gives
            // 2. A null hasExpired or anything else gives 0.
            if (TextUtils.isEmpty(lastLogin) && superFreeResponse != null) {
                adapter.setMode(0);
            } else if (superFreeResponse != null && superFreeResponse.hasExpired != null && !superFreeResponse.hasExpired) {
                adapter.setMode(1);
            } else if (superFreeResponse != null && superFreeResponse.hasExpired != null && superFreeResponse.hasExpired && superFreeResponse.expireDate > 0) {
                adapter.setMode(2);
            } else {
                adapter.setMode(0);
            }
            minMargins[1] = CommonUtils.dpToPx(65.0F);
            buttonFrame.setVisibility(View.VISIBLE);
            String reducePercentage = "";
            // Prices are in cents. For example, price 6900 and originalPrice 9900 give
            // 6900*100/9900 ≈ 69.7, then 100 − 69.7 = 30.3, truncated to 30 for the saving label.
            // An originalPrice of 0 skips the division.
            if (currentPackage.originalPrice > 0) {
                long per =  (int)(100f - currentPackage.price * 100f / currentPackage.originalPrice);
                if (per > 0) {
                    reducePercentage = " 节省" + per + "%";
                }
            }
            if (currentPackage.price <= 0) {
                buyButton.setText("免费");
            } else {
                SpannableStringBuilder builder = new SpannableStringBuilder();
                builder.append("¥" + CommonUtils.formatCentsToYuan((double) currentPackage.price) + " 一键购买");
                // l marks where the saving label starts, so the size and color spans cover only
                // that suffix; with an empty label they cover nothing.
                int l = builder.length();
                AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan((int)getResources().getDimension(R.dimen.size_12sp));
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#ffd1b3"));
                builder.append(reducePercentage);
                builder.setSpan(sizeSpan, l, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(colorSpan, l, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                buyButton.setText(builder);
            }
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    // The login check happens at click time, and only a logged-in user reaches
                    // createOrder.
                    String token = SharedPrefsStore.getInstance().getString("last_login", "token", "");
                    if (null == token || token.length() <= 0) {
                        Intent intent = new Intent(SpecialColumnDetailActivity.this, LoginFirstActivity.class);
                        startActivity(intent);
                    } else {
                        createOrder();
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        }
        layoutPlayWindow();
    }

    @Override
    public int[] getMinMargins() {
        // Returns the live array, so margin changes made in showSeriesDetail are seen by the
        // caller without another call.
        return minMargins;
    }

    @Override
    public void handleMessage(Message msg) {
        // 101 renders and shows content, 102 shows the error state, 103 proceeds with a created
        // order, 104 shows a failure message, and 105 may show the share-discount banner.
        switch (msg.what) {
            case 101:
                //渲染数据
                showSeriesDetail();
                if (loadingController != null) {
                    loadingController.showContent();
                }
                break;
            case 102:
                if (loadingController != null) {
                    loadingController.showErrorState();
                }
                break;
            case 103:
                //展示支付的dialog
                if (commonPopUp != null) {
                    commonPopUp.dismiss();
                }
                // A free order is settled locally by recording a "PACKAGE_" plus package-id trade
                // number and notifying PayManager. A paid order opens PayActivity with the order
                // and package details, taking the teacher name from the first album.
                if (orderResponse.isFree) {//免费直接设置已经购买
                    PayManager.getInstance().setOutTradeNo("PACKAGE_" + currentPackage.id);
                    PayManager.getInstance().notifyBought();
                } else {
                    Intent intent = new Intent(this, PayActivity.class);
                    intent.putExtra("order", orderResponse);
                    intent.putExtra("itemType", "PACKAGE");
                    intent.putExtra("itemPrice", currentPackage.price);
                    intent.putExtra("itemId", currentPackage.id);
                    intent.putExtra("title", currentPackage.title);
                    intent.putExtra("teacherName", currentPackage.albums[0].author);
                    startActivity(intent);
                }
                break;
            case 104:
                //弹出toast
                if (commonPopUp != null) {
                    commonPopUp.dismiss();
                }
                T.showShort(this, (String) msg.obj);
                break;
            case 105:
                // Waits 1000 ms, then shows the banner only for a paid package with no share
                // discount of its own and a positive feature discount; that amount in cents is
                // formatted as yuan for display.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (currentPackage.price > 0 && currentPackage.shareDiscount <= 0 && salesFeature != null && salesFeature.shareDiscount != null && salesFeature.shareDiscount.discount > 0) {
                            shareReduceView.setReduceAmount(CommonUtils.formatCentsToYuan((double) salesFeature.shareDiscount.discount));
                            shareReduceView.setState(1);
                            shareReduceView.show();
                        }
                    }
                }, 1000);
                break;
        }
    }

    /**
     * Keeps the screen in step with app-wide events without restarting it.
     */
    private class ColumnEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.welrovex.danke.refreshbought".equals(intent.getAction())) {
                // Only a purchase of this package counts. It marks the package and all its albums
                // bought in memory and re-renders without a network round trip.
                if (intent.getLongExtra("PACKAGE", -1) == currentPackage.id) {
                    //直接将相关购买标示为true
                    seriesDetail.packages[0].hasBought = true;
                    for (int i = 0; i < seriesDetail.packages[0].albums.length; i++) {
                        seriesDetail.packages[0].albums[i].hasBought = true;
                    }
                    showSeriesDetail();
                }
            } else if ("com.welrovex.danke.changeuser".equals(intent.getAction())) {
                // A different user can have different purchase and super-free state, so both are
                // reloaded.
                loadSeries();
                loadSuperFree();
            } else if ("com.welrovex.danke.usenewsuperfree".equals(intent.getAction())) {
                loadSuperFree();
            } else if ("com.welrovex.danke.sharesuccess".equals(intent.getAction())) {
                // Acts only when the share was for this package, the feature offers a positive
                // discount, and the package has no share discount yet. This keeps a repeat share
                // from claiming it again.
                if (currentPackage != null && currentPackage.id == ShareHelper.courseId && salesFeature != null && salesFeature.shareDiscount != null && salesFeature.shareDiscount.discount > 0) {
                    if (currentPackage.shareDiscount <= 0) {
                        requestShareDiscount();
                    }
                }
            }
        }
    }

    /**
     * Reports the share so the server can apply the discount. The response body is not read, and a
     * success reloads the series so the package's new shareDiscount reaches the screen and the
     * share logic.
     */
    private void requestShareDiscount() {
        BaseJsonRequestData reqData = new BaseJsonRequestData() {

            @Override
            public Class<?> getResponseDataClass() {
                // The response is parsed into the plain base class, because only the error code
                // matters.
                return BaseResponseData.class;
            }
        };
        try {
            JSONObject jsObj = new JSONObject();
            jsObj.put("itemId", currentPackage.id);
            jsObj.put("itemType", "PACKAGE");
            reqData.jsonObject = jsObj;
            addJsonRequest(RequestApi.getInstance().postShareDiscount(reqData, new BaseRequest.BaseResponseListener<BaseResponseData>() {

                @Override
                public void onResponse(BaseRequestData requestData, int error, String errorMsg, BaseResponse<BaseResponseData> response) {
                    if (0 == error) {
                        handler.post(new Runnable() {//获取数据
                            public void run() {
                                loadSeries();
                            }
                        });
                    }
                }
            }));
        }catch (Exception e){
            // A failure while building the JSON is logged, and no request is sent because
            // addJsonRequest is inside the try.
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Only the presence of data is checked, not the error code. Any returned feature is stored and
     * triggers message 105.
     */
    private void requestSalesFeature() {
        GetOrderSalesFeatureData featureData = new GetOrderSalesFeatureData();
        featureData.itemType = "PACKAGE";
        featureData.itemId = currentPackage.id;
        addRequest(RequestApi.getInstance().getOrderSalesFeature(featureData, new BaseRequest.BaseResponseListener<GetOrderSalesFeatureData.OrderSalesFeatureBean>() {
            @Override
            public void onResponse(BaseRequestData requestData, int error, String errorMsg, BaseResponse<GetOrderSalesFeatureData.OrderSalesFeatureBean> response) {
                if (null != response && null != response.data) {
                    salesFeature = response.data;
                    handler.sendEmptyMessage(105);
                }
            }
        }));
    }
    private void createOrder() {
        // The loading popup shown here is dismissed by message 103 on success or 104 on failure.
        commonPopUp.showLoading();
        OrdersUnionData data = new OrdersUnionData();
        try {
            JSONObject jsObj = new JSONObject();
            jsObj.put("itemId", currentPackage.id);
            jsObj.put("itemType", "PACKAGE");
            data.jsonObject = jsObj;
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        addJsonRequest(RequestApi.getInstance().unionOrder(data, new BaseRequest.BaseResponseListener<OrdersUnionData.OrdersUnionResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int error, String errorMsg, BaseResponse<OrdersUnionData.OrdersUnionResponse> response) {
                if(error == 0 && response.data != null) {
                    orderResponse = response.data;
                    //展示支付的dialog
                    handler.sendEmptyMessage(103);
                } else {
                    Message msg = handler.obtainMessage();
                    // The failure text falls back to the same fixed message as loadSeries when
                    // errorMsg is null or empty.
                    msg.obj = (null == errorMsg || errorMsg.length() <= 0) ? "加载失败" : errorMsg;
                    msg.what = 104;
                    handler.sendMessage(msg);
                }
            }
        }));
    }
}
