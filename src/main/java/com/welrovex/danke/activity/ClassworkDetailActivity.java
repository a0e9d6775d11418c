package com.welrovex.danke.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.FragmentListPagerAdapter;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.bean.ClassworkAnswerBean;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.fragment.ClassworkAnswerFragment;
import com.welrovex.danke.fragment.ClassworkContentFragment;
import com.welrovex.danke.global.ClassworkTipDialog;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetClassworkData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.danke.widget.tabscroll.PagerSlidingTabStrip;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows one classwork: a question tab followed by one tab per answer version. A userId of -1 means
 * the user's own work, with the bottom action bar and an answer-update receiver. Any other userId
 * shows someone else's answers, read-only.
 */
public class ClassworkDetailActivity extends BaseActivity implements MessageHandlerCallback {

	private EmptyView emptyView;
	private GetClassworkData.ClassworkResponse classwork;
	private ClassworkDetailActivity.AnswerUpdateReceiver receiver;

	private Handler handler = new HandlerHolder.WeakHandler(this);

	private TextView tipText; // 底部提示文案
	private TextView answerCountText; // 本题作答数量
	private TextView actionButton; // 作答的按钮
	private LinearLayout tipLayout;

	private ViewPager viewPager;
	private PagerSlidingTabStrip tabStrip;

	private ArrayList<Fragment> fragments = new ArrayList<>();
	private FrameLayout answerLayout;
	private long answerId = -1;
	private long userId;
	private String nick;
	private LinearLayout bottomBar;

	private long classworkId;
	
	/**
	 * Opens the user's own work. The answer tab defaults to the latest version because answerId
	 * stays -1.
	 */
	public static void actionToClassworkDetailActivity(Context context,long classworkId){
		Intent intent = new Intent(context,ClassworkDetailActivity.class);
		intent.putExtra("classworkId", classworkId);
		context.startActivity(intent);
	}
	
	/**
	 * Opens another user's answers. The nick appears in the title only when userId is not
	 * negative.
	 */
	public static void actionToClassworkDetailActivity(Context context,long classworkId,long userId,long answerId,String nick){
		Intent intent = new Intent(context,ClassworkDetailActivity.class);
		intent.putExtra("classworkId", classworkId);
        intent.putExtra("userId",userId);
        intent.putExtra("answerId",answerId);
        intent.putExtra("nick",nick);
		context.startActivity(intent);
	}
	
	/**
	 * Opens the user's own work with the tab of the given answer id preselected, if that id is
	 * among the answers.
	 */
	public static void actionToClassworkDetailActivity(Context context,long classworkId,long answerId){
		Intent intent = new Intent(context,ClassworkDetailActivity.class);
		intent.putExtra("classworkId", classworkId);
		intent.putExtra("answerId",answerId);
		context.startActivity(intent);
	}

	@Override
	public void handleMessage(Message msg) {
		// The loaders send 0 on success and -1 on any error, so every non-zero code shows the
		// error state.
		if (msg.what == 0) {
			bindContent();
		} else {
			showError();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_classwork_detail);
		classworkId = getIntent().getLongExtra("classworkId", -1);
		userId = getIntent().getLongExtra("userId",-1);
		answerId = getIntent().getLongExtra("answerId",-1);
		nick = getIntent().getStringExtra("nick");
		// Must run after the extras are read, because initViews branches on userId for the title
		// and the right-hand button.
		initViews();
		loadClassworkData();
		// Only the user's own view listens for answer updates. onDestroy unregisters only when the
		// receiver was created here.
		if (userId == -1) {
			receiver = new ClassworkDetailActivity.AnswerUpdateReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.welrovex.danke.homeworkanswerupdate");
			registerReceiver(receiver, intentFilter);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	/**
	 * Runs only after a successful load, so classwork is non-null here.
	 */
	private void bindContent() {
		if (userId == -1) {
			Intent intent = new Intent();
			intent.setAction("com.welrovex.danke.viewhomeworkanswer");
			intent.putExtra("albumId", classwork.itemId);
			sendBroadcast(intent);
		}

		fragments.clear();
		// Tab 0 is always the question; answer i sits at tab i + 1.
		int currentItemIndex = 0;
		String[] titles;

		ClassworkContentFragment contentFragment = ClassworkContentFragment.newInstance(classwork.question, classwork.title);
		fragments.add(contentFragment);

		if (classwork.answers != null && classwork.answers.size() > 0) {
			titles = new String[11 + classwork.answers.size()];
			titles[0] = "题目";
			// Defaults to the last answer tab. For example, 3 answers gives tab 3, the third
			// version, unless answerId matches an earlier one.
			currentItemIndex = classwork.answers.size();
			for (int i = 0; i < classwork.answers.size(); i++) {
				ClassworkAnswerFragment answerFragment = ClassworkAnswerFragment.newInstance(classwork.answers.get(i), classworkId, classwork.answers.size());
				fragments.add(answerFragment);
				// A single answer is titled without a version number; with several, versions are
				// numbered from 1.
				if (classwork.answers.size() == 1) {
					titles[i + 1] = "我的作答";
				} else {
					titles[i + 1] = "第" + (i + 1) + "版作答";
				}
				// The answerId >= 0 check keeps the -1 default from matching any answer.
				if (answerId >= 0 && answerId == classwork.answers.get(i).id) {
					currentItemIndex = i + 1;
				}
			}
		} else {
			// With no answers, one empty answer tab is still shown and the page opens on the
			// question.
			titles = new String[2];
			titles[0] = "题目";
			titles[1] = "我的作答";
			ClassworkAnswerFragment answerFragment = ClassworkAnswerFragment.newInstance(null, classworkId, 0);
			fragments.add(answerFragment);
			currentItemIndex = 0;
		}

		FragmentListPagerAdapter adapter = new FragmentListPagerAdapter<Fragment>(getSupportFragmentManager(), fragments);
		viewPager.setAdapter(adapter);
		adapter.setTitleArray(titles);
		viewPager.setCurrentItem(currentItemIndex);
		tabStrip.setViewPager(viewPager);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				tabStrip.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}

			@Override
			public void onPageSelected(int position) {
				tabStrip.onPageSelected(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				tabStrip.onPageScrollStateChanged(state);
			}
		});

		if (userId == -1) {
			bottomBar.setVisibility(View.VISIBLE);
			if (TextUtils.isEmpty(classwork.reminderText)) {
				tipText.setVisibility(View.GONE);
			} else {
				tipText.setVisibility(View.VISIBLE);
				String enrollMessage = classwork.reminderText;
				// reminderText may hold two brace groups. The first holds a colour for
				// Color.parseColor, the second holds the text to colour. Any text between them is
				// dropped. For example, "Due {#ff0000}{Fri}." becomes "Due Fri." with "Fri"
				// coloured.
				int firstFlagIndex = enrollMessage.indexOf("{");
				int firstFlagEndIndex = enrollMessage.indexOf("}");
				int lastFlagIndex = enrollMessage.lastIndexOf("{");
				int lastFlagEndIndex = enrollMessage.lastIndexOf("}");
				// If any brace is missing, the text is shown as is.
				if (firstFlagIndex < 0 || firstFlagEndIndex < 0 || lastFlagIndex < 0 || lastFlagEndIndex < 0) {
					tipText.setText(enrollMessage);
				} else {
					SpannableStringBuilder spanBuilder = new SpannableStringBuilder();
					if (firstFlagIndex != 0) {
						spanBuilder.append(enrollMessage.substring(0, firstFlagIndex));
					}
					String hexColor = enrollMessage.substring(firstFlagIndex + 1, firstFlagEndIndex);
					int color = Color.parseColor(hexColor);
					String redString = enrollMessage.substring(lastFlagIndex + 1, lastFlagEndIndex);
					spanBuilder.append(redString);
					int redEndIndex = spanBuilder.length();
					// The prefix length equals firstFlagIndex, so the span covers only the
					// coloured text. In the example above it spans 4 to 7.
					spanBuilder.setSpan(new ForegroundColorSpan(color), firstFlagIndex, redEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					spanBuilder.append(enrollMessage.substring(lastFlagEndIndex + 1));
					tipText.setText(spanBuilder);
				}
			}
			// The tip entry appears only when the first tip is of type "composing" and its JSON
			// has a non-empty "components" array. A parse failure hides it instead of failing the
			// screen.
			JSONArray array = null;
			try {
				if (EmptyUtils.isNotEmpty(classwork.tip) && "composing".equalsIgnoreCase(classwork.tip[0].type)) {
					JSONObject object = new JSONObject(classwork.tip[0].content);
					array = object.optJSONArray("components");
				}
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
				array = null;
			}

			if (EmptyUtils.isEmpty(classwork.tip) || array == null || array.length() == 0) {
				tipLayout.setVisibility(View.GONE);
			} else {
				tipLayout.setVisibility(View.VISIBLE);
				tipLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new ClassworkTipDialog(ClassworkDetailActivity.this, classwork.tip, "作业提示").show();
					}
				});
			}

			// The answer-count entry depends only on the status of the first answer.
			if (classwork.answers != null && classwork.answers.size() > 0 && ("SUBMITTED_SAVED".equalsIgnoreCase(classwork.answers.get(0).status) || "SUBMITTED".equalsIgnoreCase(classwork.answers
				.get(0).status)|| "CORRECTED".equalsIgnoreCase(classwork.answers.get(0).status))) {
				answerLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                        ClassworkAnswersActivity.actionToClassworkAnswersActivity(ClassworkDetailActivity.this, classworkId,classwork.question);
					}
				});

				answerLayout.setVisibility(View.VISIBLE);
				// Counts above 99 are capped in the label.
				if (classwork.answerCount > 99) {
					answerCountText.setText("99+");
				} else {
					answerCountText.setText(classwork.answerCount + "");
				}
			} else {
				answerLayout.setVisibility(View.GONE);
			}
			// The last element of answers is treated as the latest version.
			ClassworkAnswerBean lastAnswer = null;
			if (classwork.answers != null && classwork.answers.size() > 0) {
				lastAnswer = classwork.answers.get(classwork.answers.size() - 1);
			}
			// A lone answer never modified counts as not started, so a new answer is opened. An id
			// of -1 means a new answer.
			if (lastAnswer == null || (classwork.answers.size() == 1 && lastAnswer.modifyTime <= 0)) {
				actionButton.setText("开始作答");
				actionButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EditPageActivity.startEditPageActivity(ClassworkDetailActivity.this, classworkId, -1);
					}
				});
			} else {
				// A saved or submitted latest version is edited in place by its id. Any other
				// status starts a new version with -1.
				if ("SAVED".equalsIgnoreCase(lastAnswer.status) || "SUBMITTED_SAVED".equalsIgnoreCase(lastAnswer.status)
						|| "SUBMITTED".equalsIgnoreCase(lastAnswer.status)) {
					final long beanId = lastAnswer.id;
					if (classwork.answers.size() > 1) {
						actionButton.setText("修改第" + lastAnswer.version + "版作答");
					} else {
						actionButton.setText("修改我的作答");
					}
					actionButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							EditPageActivity.startEditPageActivity(ClassworkDetailActivity.this, classworkId, beanId);
						}
					});
				}else{
					actionButton.setText("再迭代一次作答");
					actionButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							EditPageActivity.startEditPageActivity(ClassworkDetailActivity.this, classworkId, -1);
						}
					});
				}
			}

		} else {
			// Another user's work is read-only, so the bottom bar and tip text are hidden.
			bottomBar.setVisibility(View.GONE);
			tipText.setVisibility(View.GONE);
		}
		emptyView.setState(2);
	}

	private void showError() {
		emptyView.setState(4);
	}

	private void initViews() {
		findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView titleText = (TextView) findViewById(R.id.title_text);
		// The nick shows only for another user's view. Its width is capped at the screen width
		// minus 250dp so the title still fits.
		if(userId >= 0 && !TextUtils.isEmpty(nick)){
			TextView titleNick = (TextView) findViewById(R.id.title_nick);
			titleNick.setMaxWidth(CommonUtils.getScreenSize()[0] - CommonUtils.dpToPx(250.0F));
			titleNick.setVisibility(View.VISIBLE);
			titleNick.setText(nick);
			titleText.setText("｜作业内容");
		}else{
			titleText.setText("作业内容");
		}
		
		if(userId == -1){
			TextView rightText = (TextView) findViewById(R.id.title_right_text);
			rightText.setVisibility(View.VISIBLE);
			rightText.setText("学员信息");
			rightText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A click can arrive before the first load finishes, when classwork is still
					// null.
					if (classwork != null && classwork.itemId >= 0) {
						StudentInfoActivity.actionToStudentInfoActivity(ClassworkDetailActivity.this, 301, classwork.itemId);
					}
				}
			});
		}
		tipText = (TextView) findViewById(R.id.acd_tv_tip);
		answerCountText = (TextView) findViewById(R.id.acd_tv_answer_count);
		actionButton = (TextView) findViewById(R.id.acd_tv_btn);
		tipLayout = (LinearLayout) findViewById(R.id.acd_ll_classwork_tip);
		answerLayout = (FrameLayout) findViewById(R.id.acd_fl_answer);
		bottomBar = (LinearLayout) findViewById(R.id.acd_ll_bottom_bar);
		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.acd_tab);
		tabStrip.selectedTabTextColor = Color.parseColor("#ffaf0a");
		tabStrip.tabTextColor = Color.parseColor("#999999");
		tabStrip.setIndicatorColor(Color.parseColor("#ffaf0a"));
		tabStrip.setIndicatorHeight(CommonUtils.dpToPx(3.0F));
		tabStrip.setTabPaddingLeftRight(CommonUtils.dpToPx(10.0F));
		tabStrip.setIndicatorWidth(CommonUtils.dpToPx(24.0F));
		tabStrip.setIndcatorMargin(CommonUtils.dpToPx(4.0F));
		viewPager = (ViewPager) findViewById(R.id.acd_vp);
		emptyView = new EmptyView(this);
		emptyView.emptyType = 1;
		emptyView.attachTo(findViewById(R.id.acd_fl_root));
		emptyView.setState(3);
		emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {
			@Override
			public void onEmptyClick(View view) {
				if (view.getId() == R.id.empty_ll_refresh_layout) {
					emptyView.setState(3);
					loadClassworkData();
				}
			}
		});
	}
	
	/**
	 * Own work and another user's work use different requests. Both hand the result to the
	 * handler, so all binding runs in handleMessage.
	 */
	private void loadClassworkData(){
		GetClassworkData data = new GetClassworkData();
		data.classworkId = classworkId;
		if(userId < 0){
			addRequest(RequestApi.getInstance().getClasswork(data, new BaseRequest.BaseResponseListener<GetClassworkData.ClassworkResponse>() {
				@Override
				public void onResponse(BaseRequestData _requestData, int _errorCode, String _errorMessage, BaseResponse<GetClassworkData.ClassworkResponse> responseData) {
					if (_errorCode == 0) {
						classwork = responseData.data;
						handler.sendEmptyMessage(0);
					} else {
						handler.sendEmptyMessage(-1);
					}
				}
			}));
		}else{
			data.userId = userId;
			addRequest(RequestApi.getInstance().getOtherClasswork(data, new BaseRequest.BaseResponseListener<GetClassworkData.ClassworkResponse>(){

				@Override
				public void onResponse(BaseRequestData _requestData,int _errorCode,String _errorMessage,BaseResponse<GetClassworkData.ClassworkResponse> responseData) {
					if(_errorCode == 0){
						classwork = responseData.data;
						handler.sendEmptyMessage(0);
					}else{
						handler.sendEmptyMessage(-1);
					}
				}
			}));
		}
	}

	/**
	 * Reloads only when the broadcast names the classwork shown. The received answerId picks the
	 * tab after the reload.
	 */
	private class AnswerUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase("com.welrovex.danke.homeworkanswerupdate")) {
				long id = intent.getLongExtra("classworkId", -1);
				if (id == classworkId) {
					answerId = intent.getIntExtra("answerId", -1);
					loadClassworkData();
				}
			}
		}
	}
}
