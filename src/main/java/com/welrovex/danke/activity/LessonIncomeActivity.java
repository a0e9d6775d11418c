/*
 * Shows the user's lesson income behind a real-name verification gate. onCreate builds the views,
 * wraps the content in a loading EmptyView and calls loadRealName. That request stores
 * realNameResponse; a PASSED status chains to loadIncomeOverview before sending 1001, other
 * statuses send 1001 at once, and any error sends 1002. onLoadSuccess clears all status views and
 * shows the layout that matches the status, and onLoadFailed switches the loading view to its
 * failure state. A receiver registered in onCreate and removed in onDestroy reloads the status
 * quietly after a verification is submitted.
 */
package com.welrovex.danke.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.IncomeAdapter;
import com.welrovex.danke.base.BaseLoadListActivity;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetIncomeOverviewData;
import com.welrovex.danke.net.data.GetRealNameData;
import com.welrovex.danke.receiver.SupportBroadcastReceiver;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.danke.util.StatusBarUtils;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.bumptech.glide.Glide;

public class LessonIncomeActivity extends BaseLoadListActivity implements View.OnClickListener,
                                                                          SupportBroadcastReceiver.ReceiverCallback {
   private LinearLayout realNameRoot;//实名认证、提现布局
   private LinearLayout statusRoot;//认证状态布局
   private FrameLayout statusTopOneRoot;
   private LinearLayout statusTopTwoRoot;
   private TextView totalMoneyText;
   private TextView canWithdrawText;//可提现收入
   private TextView realNameText, realNameStatusText;
   private ImageView avatarView;

   private TextView gotoRealNameButton;
   private TextView withdrawButton;
   private TextView statusTitleText, statusDescText, statusActionText;
   private IncomeAdapter incomeAdapter;
   private EmptyView loadingEmptyView, incomeEmptyView;

   /**
    * Set only by loadIncomeOverview, which runs only for a PASSED status. It can stay null for
    * other statuses and is read only in the PASSED branch of onLoadSuccess.
    */
   private GetIncomeOverviewData.IncomeOverviewDataResponse incomeOverview;
   private GetRealNameData realNameRequest;
   /**
    * Holds the latest real-name result. It is null until the first successful request, which is
    * why the withdraw click checks it first.
    */
   private GetRealNameData.RealNameDataResponse realNameResponse;
   /**
    * Listens for the verification-submitted action so the status can be refreshed without leaving
    * the screen.
    */
   private SupportBroadcastReceiver verifiedReceiver;


   public static void startLessonIncomeActivity(Context context) {
      context.startActivity(new Intent(context, LessonIncomeActivity.class));
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_lesson_income);
      getIntent();
      findViewById(R.id.title_left).setOnClickListener(this);
      initListView();
      //阴影
      View ali_renzheng_shadow = findViewById(R.id.ali_renzheng_shadow);
      // The shadow drawable has 10dp corners and a 5dp shader width, and fades from a translucent
      // black to fully transparent.
      RoundCornerDrawable renzhengShadowDrawable = new RoundCornerDrawable(0);
      renzhengShadowDrawable.shaderStartColor = Color.parseColor("#1A000000");
      renzhengShadowDrawable.shaderEndColor = Color.parseColor("#00000000");
      renzhengShadowDrawable.setCorner(CommonUtils.dpToPx(10f));
      renzhengShadowDrawable.setType(0);
      renzhengShadowDrawable.setShaderWidth(CommonUtils.dpToPx(5f));
      ali_renzheng_shadow.setBackground(renzhengShadowDrawable);

      View ali_renzheng_top_root = findViewById(R.id.ali_renzheng_top_root);
      ali_renzheng_top_root.setBackground(CommonUtils.createCornerDrawable("#FFFFFF", 16f));
      findViewById(R.id.ali_total_income_detail).setOnClickListener(this);
      gotoRealNameButton = (TextView) findViewById(R.id.ali_goto_renzheng);
      gotoRealNameButton.setOnClickListener(this);
      avatarView = (ImageView) findViewById(R.id.ali_renzheng_avatar);
      String avatar = SharedPrefsStore.getInstance().getString("last_login", "avatar", "");
      Glide.with(this).load(avatar).into(avatarView);
      statusRoot = (LinearLayout) findViewById(R.id.renzheng_status_root);
      realNameText = (TextView) findViewById(R.id.renzheng_status_name);
      realNameStatusText = (TextView) findViewById(R.id.renzheng_status);
      statusTitleText = (TextView) findViewById(R.id.ali_status_one);
      statusDescText = (TextView) findViewById(R.id.ali_status_two);
      statusActionText = (TextView) findViewById(R.id.ali_status_three);
      statusActionText.setOnClickListener(this);
      statusTopOneRoot = (FrameLayout) findViewById(R.id.ali_status_top_one_root);
      statusTopTwoRoot = (LinearLayout) findViewById(R.id.ali_status_top_two_root);
      totalMoneyText = (TextView) findViewById(R.id.ali_total_money);
      canWithdrawText = (TextView) findViewById(R.id.ali_can_tixian_money);
      withdrawButton = (TextView) findViewById(R.id.ali_goto_tixian);
      withdrawButton.setOnClickListener(this);
      realNameRoot = (LinearLayout) findViewById(R.id.ali_renzheng_root);
      // Eight radius values: the first two and the last two are 18dp and the middle four are 0, so
      // only some corners of the real-name block are rounded.
      GradientDrawable drawable = CommonUtils.createCornerRadiiDrawable("#80FFFFFF", new float[]{
            CommonUtils.dpToPx(18f), CommonUtils.dpToPx(18f), 0, 0, 0, 0, CommonUtils.dpToPx(18f),
            CommonUtils.dpToPx(18f)
      });
      realNameRoot.setBackground(drawable);

      incomeAdapter = new IncomeAdapter();
      listView.setAdapter(incomeAdapter);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Header rows shift positions. With one header, tapping the header gives -1 and is
            // ignored, and the first income row becomes 0.
            position = position - listView.getHeaderViewsCount();
            // Rejects headers and any row past the adapter's items, such as footers, before the
            // cast on the next line.
            if (position < 0 || position > incomeAdapter.getCount() - 1) {
               return;
            }
            GetIncomeOverviewData.IncomeOverviewDataResponse.ItemsBean itemsBean = (GetIncomeOverviewData.IncomeOverviewDataResponse.ItemsBean) incomeAdapter.getItem(position);
            CourseIncomeDetailActivity.startCourseIncomeDetailActivity(LessonIncomeActivity.this, itemsBean.id,
                                                                       itemsBean.title);
         }
      });
      loadingEmptyView = new EmptyView(this);
      // Wraps the whole content area, so the loading and failure states cover the entire screen
      // rather than just the list.
      loadingEmptyView.wrapView(findViewById(android.R.id.content));
      loadingEmptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {
         @Override
         public void onEmptyClick(View v) {
            // Only a tap on the refresh layout retries, and it shows the loading state again.
            if (v.getId() == R.id.empty_ll_refresh_layout) {
               loadRealName(true);
            }
         }
      });
      incomeEmptyView = new EmptyView(this);
      incomeEmptyView.emptyType = 18;
      incomeEmptyView.wrapView(findViewById(com.welrovex.danke.R.id.aol_fl_empty));
      realNameRequest = new GetRealNameData();
      // The first load passes true, so state 3 is shown until a result arrives.
      loadRealName(true);
      verifiedReceiver = new SupportBroadcastReceiver();
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("com.welrovex.danke.verifiedsubmitaction");
      registerReceiver(verifiedReceiver, intentFilter);
      verifiedReceiver.setCallback(this);
   }

   @Override
   public void initStatusBar() {
      StatusBarUtils.setColor(this, "#FFAF0A");
   }

   @Override
   public void onLoadFailed(Message msg) {
      super.onLoadFailed(msg);
      // Recovery from here goes through the empty-view click listener set in onCreate, which calls
      // loadRealName(true).
      loadingEmptyView.setState(4);
   }

   @Override
   public void onLoadSuccess(Message msg) {
      super.onLoadSuccess(msg);
      // Every reload starts from a cleared layout. Without this, moving from AUDITING to PASSED
      // would leave statusTopOneRoot visible beside statusTopTwoRoot, and a REJECTED red title
      // would carry over.
      resetStatusViews();
      // Status comparisons ignore case. An unrecognised status shows no status layout, but the
      // loading view is still cleared below.
      if ("UNCOMMITTED".equalsIgnoreCase(realNameResponse.status)) {
         statusTitleText.setText("你还没有进行实名认证");
         statusDescText.setText("认证后即可创建收费课程，查看做课收入");
         statusActionText.setText("立即认证");
         statusActionText.setEnabled(true);
         gotoRealNameButton.setVisibility(View.VISIBLE);
         statusTopOneRoot.setVisibility(View.VISIBLE);
         // Without a passed verification there is no income to list, so the income area stays in
         // state 5.
         incomeEmptyView.setState(5);
      } else if ("AUDITING".equalsIgnoreCase(realNameResponse.status)) {
         statusTitleText.setText("正在审核中");
         statusDescText.setText("我们正在审核认证资料，请耐心等待结果");
         statusActionText.setText("审核中");
         // Only the masked name is displayed. The full realname is used only when opening the
         // cash-out screen.
         realNameText.setText(realNameResponse.obscureRealname);
         realNameStatusText.setText("审核中");
         GradientDrawable drawable = CommonUtils.createCornerDrawable("#FFAF0A", 4f);
         realNameStatusText.setBackground(drawable);
         statusRoot.setVisibility(View.VISIBLE);
         statusTopOneRoot.setVisibility(View.VISIBLE);
         incomeEmptyView.setState(5);
      } else if ("REJECTED".equalsIgnoreCase(realNameResponse.status)) {
         statusTitleText.setText("认证失败");
         statusTitleText.setTextColor(Color.parseColor("#FF5A32"));
         statusDescText.setText("认证失败原因：" + realNameResponse.notPassReason);
         statusActionText.setText("重新认证");
         statusActionText.setEnabled(true);
         realNameText.setText(realNameResponse.obscureRealname);
         realNameStatusText.setText("认证失败");
         GradientDrawable drawable = CommonUtils.createCornerDrawable("#FF5A32", 4f);
         realNameStatusText.setBackground(drawable);
         statusRoot.setVisibility(View.VISIBLE);
         statusTopOneRoot.setVisibility(View.VISIBLE);
         incomeEmptyView.setState(5);
      } else if ("PASSED".equalsIgnoreCase(realNameResponse.status)) {
         realNameText.setText(realNameResponse.obscureRealname);
         realNameStatusText.setText("已认证");
         GradientDrawable drawable = CommonUtils.createCornerDrawable("#00B953", 4f);
         realNameStatusText.setBackground(drawable);
         // Both amounts are cast to double before CommonUtils formats them.
         totalMoneyText.setText("¥" + CommonUtils.formatCentsToYuan((double) incomeOverview.totalIncome));
         canWithdrawText.setText("¥" + CommonUtils.formatCentsToYuan((double) incomeOverview.availableBalance));
         statusRoot.setVisibility(View.VISIBLE);
         statusTopTwoRoot.setVisibility(View.VISIBLE);
         // An empty or missing item list keeps state 5. Otherwise the adapter's rows are replaced
         // and the income area moves to state 2.
         if (EmptyUtils.isEmpty(incomeOverview.items)) {
            incomeEmptyView.setState(5);
         } else {
            incomeAdapter.replaceAllItems(incomeOverview.items);
            incomeEmptyView.setState(2);
         }
      }
      // Reached for every status, so the loading overlay always clears after a successful load.
      loadingEmptyView.setState(2);
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // Pairs with the registration in onCreate.
      unregisterReceiver(verifiedReceiver);
   }

   @Override
   public void onClick(View v) {
      super.onClick(v);
      switch (v.getId()) {
         case R.id.title_left:
            onBackPressed();
            break;
         case R.id.ali_total_income_detail:
            TotalIncomeDetailActivity.startTotalIncomeDetailActivity(this);
            break;
         case R.id.ali_goto_renzheng:
         // Both entries open VerifiedActivity. statusActionText is re-enabled only for UNCOMMITTED
         // and REJECTED, so it does not fire in other states.
         case R.id.ali_status_three:
            VerifiedActivity.startVerifiedActivity(this);
            break;
         case R.id.ali_goto_tixian:
            // realNameResponse is null before the first successful status load, and a tap in that
            // window does nothing.
            if (realNameResponse != null) {
               CashOutHomeActivity.actionToCashOutHomeActivity(this, realNameResponse.realname);
            }
            break;
      }
   }

   /**
    * Hides every status container, disables the status action and restores the default title
    * color. Each branch of onLoadSuccess then turns on only what it needs.
    */
   private void resetStatusViews() {
      gotoRealNameButton.setVisibility(View.GONE);
      statusRoot.setVisibility(View.GONE);
      statusTopOneRoot.setVisibility(View.GONE);
      statusTopTwoRoot.setVisibility(View.GONE);
      statusActionText.setEnabled(false);
      statusTitleText.setTextColor(Color.parseColor("#333333"));
   }

   /**
    * Pass false, as the broadcast reload does, to keep the current screen showing until the new
    * result replaces it.
    */
   private void loadRealName(boolean loading) {
      if (loading) {
         loadingEmptyView.setState(3);
      }
      addRequest(
            RequestApi.getInstance().getRealName(realNameRequest, new BaseRequest.BaseResponseListener<GetRealNameData.RealNameDataResponse>() {
                     @Override
                     public void onResponse(BaseRequestData reqData, int errCode, String message, BaseResponse<GetRealNameData.RealNameDataResponse> response) {
                        // errCode 0 marks success; any other code is treated as a failure
                        // regardless of message.
                        if (errCode == 0) {
                           realNameResponse = response.data;
                           if ("PASSED".equalsIgnoreCase(realNameResponse.status)) {
                              // For PASSED, the success signal waits until the overview arrives,
                              // so onLoadSuccess never reads a null incomeOverview on that path.
                              loadIncomeOverview();
                           } else {
                              mHandler.sendEmptyMessage(1001);
                           }
                        } else {
                           mHandler.sendEmptyMessage(1002);
                        }
                     }
                  }
            ));
   }

   private void loadIncomeOverview() {
      addRequest(
            RequestApi.getInstance().getIncomeOverview(new GetIncomeOverviewData(), new BaseRequest.BaseResponseListener<GetIncomeOverviewData.IncomeOverviewDataResponse>() {
               @Override
               public void onResponse(BaseRequestData reqData, int errCode, String message, BaseResponse<GetIncomeOverviewData.IncomeOverviewDataResponse> response) {
                  if (errCode == 0) {
                     incomeOverview = response.data;
                     mHandler.sendEmptyMessage(1001);
                  } else {
                     // An overview failure sends 1002 even though the status request succeeded, so
                     // the whole screen shows the failure state.
                     mHandler.sendEmptyMessage(1002);
                  }

               }
            }));
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      // The action string must match the one added to the IntentFilter in onCreate.
      if ("com.welrovex.danke.verifiedsubmitaction".equals(intent.getAction())) {
         loadRealName(false);
      }
   }

}
