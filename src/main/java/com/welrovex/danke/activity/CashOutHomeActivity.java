/*
 * Builds the withdrawal home page: four balance totals from an overview request and a paged list
 * of past withdrawals, with both requests started in onCreate. The overview callback stores
 * overview and sends message 101, which handleMessage turns into showOverview. List callbacks
 * store the page in cashOutList and send 1005 or 1002 through mHandler, leaving the paging flow to
 * BaseLoadListActivity. Its onLoadSuccess, onDataDone and onLoadFailed hooks copy the page into
 * adapter and set emptyView's state. The cash-out button opens CashOutActivity with the loaded
 * overview and realName.
 */
package com.welrovex.danke.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.CashOutAdapter;
import com.welrovex.danke.base.BaseLoadListActivity;
import com.welrovex.danke.bean.CashOutBean;
import com.welrovex.danke.global.CashDetailDialog;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.GetCashOutListData;
import com.welrovex.danke.net.data.GetCashOutOverviewData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.List;

public class CashOutHomeActivity extends BaseLoadListActivity {
	/**
	 * Keeps the latest list request so the next loadCashOutList can cancel it first.
	 */
	private BaseRequest<BaseResponseData> request;
	// 可提现金额
	private TextView balanceText;
	private TextView cashOutButton;
	private TextView cashedText;
	private TextView cashingText;
	private TextView settleText;
	// 实名
	private String realName;
	// 列表
	private EmptyView emptyView;
	private CashOutAdapter adapter;
	//请求
	private GetCashOutOverviewData overviewRequestData;
	/**
	 * The same request object is reused for every list load and refresh.
	 */
	private GetCashOutListData listRequestData;
	// response 信息
	private List<CashOutBean> cashOutList;
	private GetCashOutOverviewData.CashOutOverviewData overview;

	public static void actionToCashOutHomeActivity(Activity activity, String realName){
		Intent intent = new Intent(activity, CashOutHomeActivity.class);
		intent.putExtra("realName", realName);
		activity.startActivity(intent);
	}
	@Override
	public void handleMessage(Message message) {
		super.handleMessage(message);
		// Only loadOverview sends 101; every message also goes to the base handler first.
		if (message.what == 101) {
			showOverview();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cash_out_home);
		initView();
		loadCashOutList();
		loadOverview();

	}

	private void initView(){
		// realName is not shown here; it is passed on unchanged to CashOutActivity.
		realName = getIntent().getStringExtra("realName");
		TextView titleText = (TextView) findViewById(R.id.title_text);
		titleText.setText("提现详情");
		findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
			@Override
			@SensorsDataInstrumented
			public void onClick(View v) {
				onBackPressed();
				SensorsDataAutoTrackHelper.trackViewOnClick(v);
			}
		});

		initListView();
		setLoadingView();
		balanceText = (TextView)findViewById(R.id.acoh_tv_balance);
		cashOutButton = (TextView)findViewById(R.id.acoh_tv_cashout);
		cashedText = (TextView)findViewById(R.id.acoh_tv_cashed);
		cashingText = (TextView)findViewById(R.id.acoh_tv_cashing);
		settleText = (TextView)findViewById(R.id.acoh_tv_settle);
		cashOutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			@SensorsDataInstrumented
			public void onClick(View v) {
				// CashOutActivity reads these back as the "data" and "realName" extras.
				CashOutActivity.actionToCashOutActivity(CashOutHomeActivity.this, overview, realName);
				SensorsDataAutoTrackHelper.trackViewOnClick(v);
			}
		});

		adapter = new CashOutAdapter();
		listRequestData = new GetCashOutListData();
		overviewRequestData = new GetCashOutOverviewData();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			@SensorsDataInstrumented
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				// Converts the list position to an adapter index. With one header, position 0
				// gives -1 and is ignored, and position 1 opens item 0.
				int currentPosition = position - listView.getHeaderViewsCount();
				if (currentPosition >= 0
						&& currentPosition <= adapter.getCount() - 1) {
					CashDetailDialog dialog = new CashDetailDialog(CashOutHomeActivity.this, (CashOutBean)adapter.getItem(currentPosition));
					dialog.show();
				}
				SensorsDataAutoTrackHelper.trackListView(parent, view, position);
			}
		});
		emptyView = new EmptyView(this);
		emptyView.emptyType = 19;
		emptyView.wrapView(findViewById(R.id.aol_fl_empty));
		emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {
			@Override
			public void onEmptyClick(View view) {
				int id = view.getId();
				// Only the refresh area reloads; it sets state 3, then requests the list and the
				// overview again.
				if (id == R.id.empty_ll_refresh_layout) {
					emptyView.setState(3);
					loadCashOutList();
					loadOverview();
				}
			}
		});
	}

	@Override
	protected void refreshData() {
		// A refresh reloads only the list; the overview totals stay as they were.
		super.refreshData();
		loadCashOutList();
	}

	@Override
	public void onDataDone(Message msg) {
		super.onDataDone(msg);
		// Replaces the adapter contents with the latest page rather than appending to them.
		adapter.clearItems();
		adapter.addItems(cashOutList);
		// State 5 is set only when the adapter holds no items after the copy.
		if (EmptyUtils.isEmpty(adapter.getItems())) {
			emptyView.setState(5);
		}
	}

	private void showOverview(){
		balanceText.setText("¥" + CommonUtils.formatCentsToYuan(overview.available));
		cashedText.setText("¥" + CommonUtils.formatCentsToYuan(overview.withdrawn));
		cashingText.setText("¥" + CommonUtils.formatCentsToYuan(overview.withdrawing));
		settleText.setText("¥" + CommonUtils.formatCentsToYuan(overview.settling));

		// 10000 cents is ¥100, the minimum withdrawal: available 9999 disables the button and
		// 10000 enables it, unless disable is true.
		if (overview.available < 10000 || overview.disable){
			cashOutButton.setBackgroundResource(R.drawable.common_dark_gray_selector);
			cashOutButton.setEnabled(false);
		}else{
			cashOutButton.setBackgroundResource(R.drawable.common_blue_selector);
			cashOutButton.setEnabled(true);
		}
	}


	/**
	 * Synchronized, so cancelling the old request and storing the new one happen together.
	 */
	private synchronized void loadCashOutList() {
		if (request != null) {
			request.cancelRequest();
		}
		request = RequestApi.getInstance().getCashOutList(listRequestData, new BaseRequest.BaseResponseListener<GetCashOutListData.CashOutData>() {
			@Override
			public void onResponse(BaseRequestData requestData, int responseCode, String message, BaseResponse<GetCashOutListData.CashOutData> response) {
				if (responseCode == 0) {
					cashOutList = response.data.list;
					// nextPage advances only after a successful page.
					nextPage++;
					Message message1 = mHandler.obtainMessage();
					message1.what = 1005;
					mHandler.sendMessage(message1);
				} else {
					Message message1 = mHandler.obtainMessage();
					message1.what = 1002;
					// A missing or empty server message is replaced by "加载失败".
					if (message != null && message.length() > 0) {
						message1.obj = message;
					} else {
						message1.obj = "加载失败";
					}
					mHandler.sendMessage(message1);
				}
			}
		});
		// The list request is registered with the base class, as is the overview request.
		addRequest(request);
	}

	private void loadOverview(){
		// Unlike the list, an earlier overview request is not cancelled before a new one starts.
		addRequest(RequestApi.getInstance().getCashOutOverview(overviewRequestData, new BaseRequest.BaseResponseListener<GetCashOutOverviewData.CashOutOverviewData>() {
			@Override
			public void onResponse(BaseRequestData requestData, int responseCode, String message, BaseResponse<GetCashOutOverviewData.CashOutOverviewData> response) {
				if (responseCode == 0) {
					overview = response.data;
					mHandler.sendEmptyMessage(101);
				} else {
					Message message1 = mHandler.obtainMessage();
					message1.what = 1002;
					if (message != null && message.length() > 0) {
						message1.obj = message;
					} else {
						message1.obj = "加载失败";
					}
					mHandler.sendMessage(message1);
				}
			}
		}));
	}

	@Override
	public void onLoadMore() {
		super.onLoadMore();
		// Loading more uses the same path as the first load.
		loadCashOutList();
	}

	@Override
	public void onLoadSuccess(Message msg) {
		super.onLoadSuccess(msg);
		// On a refresh the old items are cleared first; otherwise the new page is appended to
		// them.
		if (isReFresh) {
			adapter.clearItems();
		}
		adapter.addItems(cashOutList);
		emptyView.setState(2);
		// Same rule as showOverview. A missing overview also keeps the button disabled.
		if (overview != null && !overview.disable && overview.available >= 10000) {
			cashOutButton.setBackgroundResource(R.drawable.common_blue_selector);
			cashOutButton.setEnabled(true);
		}else{
			cashOutButton.setBackgroundResource(R.drawable.common_dark_gray_selector);
			cashOutButton.setEnabled(false);
		}
	}

	@Override
	public void onLoadFailed(Message msg) {
		super.onLoadFailed(msg);
		// A failed load sets the same state 2 as a successful one.
		emptyView.setState(2);
	}

}
