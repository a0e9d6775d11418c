/*
 * Redeems a code the user types in and shows what it granted. The button checks that the field is
 * non-empty and calls doExchange, which shows a loading popup and posts the code. The response
 * callback stores the result in exchangeData and posts message 101, 102 or 103, which
 * handleMessage acts on. A result whose first item is SUPERFREE opens a dialog showing its expiry
 * date, other results fill the list and its footer text, and an empty result reveals the
 * description panel. Tapping a row either navigates to that item's target or closes the screen,
 * switches the main screen to page 2 and broadcasts a refresh.
 */
package com.welrovex.danke.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.ExchangeAdapter;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.global.MyApplication;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.PostExchangeData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ExchangeActivity extends BaseActivity implements MessageHandlerCallback {

    private ExchangeAdapter exchangeAdapter;
    /**
     * This view lives in the list footer inflated in initView, not in the activity layout.
     */
    private TextView successText;
    private ListView listView;
    /**
     * The result panel; it is toggled opposite to descLayout by showExchangeResult and by message
     * 103.
     */
    private LinearLayout exchangeLayout;
    private LinearLayout descLayout;//说明
    private EditText codeInput;
    private LinearLayout rootLayout;
    private TextView exchangeButton;
    //兑换结果
    private PostExchangeData.ExchangeData exchangeData;
    /**
     * Built with this activity as its callback; messages posted from the network response are
     * delivered to handleMessage through it.
     */
    private HandlerHolder.WeakHandler handler = new HandlerHolder.WeakHandler(this);

    @Override
    public void handleMessage(Message msg) {
        // The loading popup from doExchange is dismissed for every message, including unknown
        // codes, so no outcome leaves it showing.
        commonPopUp.dismiss();
        switch (msg.what) {
            case 101:
                showExchangeResult();
                break;
            case 102:
                // 102 carries the error text in obj, which is never empty because doExchange
                // substitutes a default.
                T.showShort(this,(String)msg.obj);
                break;
            case 103:
                // 103 means the request succeeded but returned no data or no items, so the
                // description replaces the result panel.
                exchangeLayout.setVisibility(View.GONE);
                descLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange);
        initView();
    }

    private void showExchangeResult() {
        // The field is cleared on every successful result, whether the dialog or the list is
        // shown.
        codeInput.setText("");
        // Only the first item decides the view: if it is SUPERFREE, only the dialog is shown and
        // the list is left as it was, even when more items follow.
        if (exchangeData.list != null && exchangeData.list.size() > 0 && exchangeData.list.get(0) != null && "SUPERFREE".equals(exchangeData.list.get(0).type)) {
            showSuperFreeDialog(exchangeData.list.get(0));
        } else {
            exchangeLayout.setVisibility(View.VISIBLE);
            descLayout.setVisibility(View.GONE);
            exchangeAdapter.replaceAllItems(exchangeData.list);
            // The footer text also depends on the first item: COUPON gets the payment hint and any
            // other type the added-to-purchases text; an empty list keeps the previous text.
            if (exchangeData.list != null && exchangeData.list.size() > 0) {
                if ("COUPON".equals(exchangeData.list.get(0).type)) {
                    successText.setText("优惠券可在⽀付订单时使⽤");
                } else {
                    successText.setText("兑换内容已添加到已购");
                }
            }
        }
    }

    /**
     * 兑换成功弹框
     */
    private void showSuperFreeDialog(PostExchangeData.ExchangeData.ListBeanPack data) {
        final AlertDialog dialog;
        dialog = new AlertDialog.Builder(this,R.style.full_screen_dialog).create();
        // Cancelable, so the back key also dismisses the dialog, not only the button.
        dialog.setCancelable(true);
        // show() runs before setContentView below, so the dialog is already created and the
        // inflated layout replaces its default alert content.
        dialog.show();
        View rootView = LayoutInflater.from(this).inflate(R.layout.dialog_superfree_exchange_success,null);
        TextView title = (TextView) rootView.findViewById(R.id.dses_tv_title);
        TextView date = (TextView) rootView.findViewById(R.id.dses_tv_date);
        TextView desc = (TextView) rootView.findViewById(R.id.dses_tv_desc);
        TextView btn = (TextView) rootView.findViewById(R.id.dses_tv_btn);
        LinearLayout dateLayout = (LinearLayout) rootView.findViewById(R.id.dses_ll_date);
        RoundCornerDrawable drawable = new RoundCornerDrawable(Color.parseColor("#FFF4E0"));
        drawable.setType(0);
        drawable.setCorner(CommonUtils.dpToPx(4.0F));
        dateLayout.setBackground(drawable);
        title.setText("兑换成功");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // expireDate is taken as epoch milliseconds and formatted in the device's default time
        // zone; e.g. 0 would print 1970-01-01 in UTC.
        String dateStr = sdf.format(new Date(data.data.expireDate));
        date.setText(dateStr + " 到期");
        desc.setText(data.data.desc);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dialog.dismiss();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        dialog.setContentView(rootView);
        Window window = dialog.getWindow();
        // Clearing the decor padding lets the width set below apply fully, without the window's
        // default insets.
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        window.setWindowAnimations(R.style.dialogScale);
        WindowManager.LayoutParams lp = window.getAttributes();
        // Screen width minus 100dp, centred, leaves about 50dp on each side; e.g. a 1080px screen
        // where 100dp is 300px gives a 780px-wide dialog.
        lp.width = CommonUtils.getScreenSize()[0] - CommonUtils.dpToPx(100.0F);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        // A transparent window background means only the inflated layout's own background is
        // visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void initView() {
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        TextView title = (TextView) findViewById(R.id.title_text);
        title.setText("兑换码激活");

        codeInput = (EditText)findViewById(R.id.edit_exchange);
        rootLayout = (LinearLayout)findViewById(R.id.ae_ll_exchange_root);
        GradientDrawable drawable = CommonUtils.createCornerDrawable("#FFFFFF",30.0F);
        // The stroke width is 1 pixel, not 1dp, so the border stays one pixel thick on every
        // density.
        drawable.setStroke(1, Color.parseColor("#DDDDDD"));
        rootLayout.setBackgroundDrawable(drawable);
        codeInput.requestFocus();


        exchangeButton = (TextView) findViewById(R.id.exchange);
        GradientDrawable buttonDrawable = CommonUtils.createCornerDrawable("#FFAF0A",30.0F);
        exchangeButton.setBackgroundDrawable(buttonDrawable);
        exchangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Only emptiness is checked; the text is sent as typed, so a code of spaces still
                // reaches doExchange.
                if (codeInput.getText() != null && codeInput.getText().toString().length() > 0){
                    doExchange(codeInput.getText().toString());
                }else{
                    T.showShort(ExchangeActivity.this, "请输入兑换码");
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        exchangeLayout = (LinearLayout) findViewById(R.id.exchange_layout);
        descLayout = (LinearLayout) findViewById(R.id.ae_ll_exchange_des);
        GradientDrawable desDrawable = CommonUtils.createCornerDrawable("#FFFFFF",4.0F);
        descLayout.setBackgroundDrawable(desDrawable);


        listView = (ListView) findViewById(R.id.listview);
        exchangeAdapter = new ExchangeAdapter();
        listView.setAdapter(exchangeAdapter);
        View v = LayoutInflater.from(this).inflate(R.layout.footer_exchange,null);
        // Layout params are set by hand because the footer was inflated without a parent, and
        // ListView rows need AbsListView params.
        v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,AbsListView.LayoutParams.WRAP_CONTENT));
        successText = (TextView) v.findViewById(R.id.text_exchange_success);
        listView.addFooterView(v);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long idd) {
                // header处理
                int dataPosition = position - listView.getHeaderViewsCount();
                int count = exchangeAdapter.getCount();
                // Taps outside 0..count-1, such as the footer, are only tracked; e.g. with no
                // headers and 3 items, tapping the footer gives dataPosition 3, which is greater
                // than 2.
                if (dataPosition < 0 || dataPosition > count - 1) {
                    SensorsDataAutoTrackHelper.trackListView(parent, view, position);
                    return;
                }
                int type = exchangeAdapter.getItemViewType(dataPosition);
                // Type 1 rows open the target given by their pack; type 0 rows lead to the
                // purchases page; other types are only tracked.
                if (type == 1) {
                    PostExchangeData.ExchangeData.ListBeanPack pack = (PostExchangeData.ExchangeData.ListBeanPack) exchangeAdapter.getItem(dataPosition);
                    CommonUtils.navigateByType(ExchangeActivity.this, pack.targetId, pack.targetType, null);
                } else if (type == 0) {
                    // The screen finishes first, then the main screen is switched to page 2 and
                    // told to reload its bought list.
                    finish();
                    MainActivity.translateToPage(2);
                    Intent intent = new Intent();
                    intent.setAction("com.welrovex.danke.refreshbought");
                    // The broadcast goes through the application instance, not this finishing
                    // activity; receivers must listen for this exact action string.
                    MyApplication.getInstance().sendBroadcast(intent);
                }
                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
            }

        });

    }

    private void doExchange(String str) {
        MobclickAgent.onEvent(this, "MyInfo_redeem_redeem");
        // The popup stays up until handleMessage dismisses it for whichever outcome arrives.
        commonPopUp.showLoadingText("兑换中...");
        PostExchangeData postExchangeData = new PostExchangeData();
        postExchangeData.code = str;
        postExchangeData.toParams();
        addJsonRequest(RequestApi.getInstance().exchangeOrder(postExchangeData, new BaseRequest.BaseResponseListener<PostExchangeData.ExchangeData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int errorCode, String errorMsg, BaseResponse<PostExchangeData.ExchangeData> response) {
                if (errorCode == 0) {
                    // Kept in a field because showExchangeResult reads it when message 101
                    // arrives. Each new exchange overwrites it.
                    exchangeData = response.data;
                    // A null result or an empty list is treated as a success with nothing to show,
                    // leading to 103 instead of 101.
                    if (!EmptyUtils.isEmpty(exchangeData) && !EmptyUtils.isEmpty(exchangeData.list)) {
                        handler.sendEmptyMessage(101);
                    } else {
                        handler.sendEmptyMessage(103);
                    }
                } else {
                    // Both a null and an empty server message fall back to a fixed failure text,
                    // so the toast is never blank.
                    if (errorMsg == null || errorMsg.length() <= 0) {
                        errorMsg = "兑换失败";
                    }
                    // obtainMessage takes a Message from the pool, already targeted at this
                    // handler; its what and obj are filled in before sending.
                    Message msg = handler.obtainMessage();
                    msg.what = 102;
                    msg.obj = errorMsg;
                    handler.sendMessage(msg);
                }
            }
        }));
    }
}
