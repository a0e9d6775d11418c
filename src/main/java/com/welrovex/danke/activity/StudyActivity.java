/*
 * Shows one album's lessons as day-by-day pages under a collapsing header that can show an image
 * or a video. onCreate reads the intent extras, sets up the views and calls loadAlbumContent. Its
 * callback posts MSG_SHOW_CONTENT to the handler, and handleMessage then calls setupPages, which
 * builds one StudyFragment per day and picks the starting page. setupPages then chains
 * loadOrderSalesFeature, loadPdfList and MSG_SET_BOTTOM into updateBottomLayout, which decides
 * between a floating popup and a bottom bar. The scroll listener fades the title bar in and out
 * and slides that popup or bar, based on how many of the three features exist.
 */
package com.welrovex.danke.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.FragmentListPagerAdapter;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.base.BaseFragment;
import com.welrovex.danke.bean.StudyTitle;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.fragment.StudyFragment;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.global.PdfListDialog;
import com.welrovex.danke.global.WxBindDialog;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetAlbumContentData;
import com.welrovex.danke.net.data.GetAlbumPDFListData;
import com.welrovex.danke.net.data.GetOrderSalesFeatureData;
import com.welrovex.danke.util.AnalyticsTracker;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.DateUtils;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.danke.widget.tabscroll.StudySlidingTabStrip;
import com.welrovex.jdxkcompoents.CompoentMediaManager;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.welrovex.jdxkcompoents.widget.ShaderDrawable;
import com.welrovex.jdxkcompoents.widget.scrollablelayoutlib.ScrollableHelper;
import com.welrovex.jdxkcompoents.widget.scrollablelayoutlib.ScrollableLayout;
import com.welrovex.jdxkcompoents.widget.video.JdxkVideoView;
import com.bumptech.glide.Glide;
import com.github.florent37.expectanim.ExpectAnim;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * Acts as the listener for its own pager, clicks and handler messages, and fills its state in
 * stages: album data first, then sales feature and PDF list, then the feature flags.
 */
public class StudyActivity extends BaseActivity
		implements OnPageChangeListener, OnClickListener, MessageHandlerCallback {
	/**
	 * Message codes sent through the handler: the album loaded, the PDF request finished and the
	 * bottom area can be built, or the album request failed.
	 */
	private static final int MSG_SHOW_CONTENT = 100;
	private static final int MSG_SET_BOTTOM = 107;
	private static final int MSG_LOADING_FAILED = -100;

	private ViewPager    viewPager;
	private StudySlidingTabStrip tabStrip;
	private FrameLayout  activityPopupLayout;
	private ImageView    activityPopupImage;
	private ImageView    activityPopupPoint;
	private TextView     activityPopupText;
	private LinearLayout  bottomRoot;
	private FrameLayout bottomMaizengLayout;
	private LinearLayout bottomGroupLayout;
	private LinearLayout bottomPdfLayout;
	private ImageView   bottomMaizengImage;

	private EmptyView    emptyView;
	/**
	 * Request object built once in onCreate; each retry from the empty view sends the same object
	 * again.
	 */
	private GetAlbumContentData albumContent;
	/**
	 * Stays null until the first successful album response; onResume and the album callback check
	 * it to decide which of them sends the visit event.
	 */
	private GetAlbumContentData.AlbumContentData albumData;
	/**
	 * Stays null if the sales-feature request fails, which leaves hasPresent false.
	 */
	private GetOrderSalesFeatureData.OrderSalesFeatureBean  orderSalesFeature;

	private GetAlbumPDFListData.GetAlbumPDFListMode albumPdfList;
	private ScrollableLayout scrollableLayout;
	private JdxkVideoView videoView;
	private ImageView imageView;
	/**
	 * Chooses the today page over initialIndex in setupPages; the three flags after it are set to
	 * true by updateBottomLayout and read by both scroll handlers.
	 */
	private boolean studyToday;
	private boolean hasPresent;
	private boolean hasServiceGroup;
	private boolean hasPdf;
	private long packageId;
	private long seriesId;

	/**
	 * Read from the "index" extra; it is sent as the album request's index and is also the
	 * fallback starting page.
	 */
	private int initialIndex;
	private long albumId;

	/**
	 * Network callbacks post codes here instead of touching views, and handleMessage acts on them.
	 */
	private HandlerHolder.WeakHandler handler = new HandlerHolder.WeakHandler(this);

	private ArrayList<Fragment>   fragments = new ArrayList<>();
	private ArrayList<ScrollableHelper.ScrollableContainer> scrollableContainers = new ArrayList<>();
	private ArrayList<String> tabTitles = new ArrayList<>();
	/**
	 * When no day in the album matches today it stays -1, and setupPages then skips the today
	 * branch.
	 */
	private int todayIndex = -1; // 今天在表格中位置
	/**
	 * When hasTargetIndex is true, loadAlbumContent skips the loading state and setupPages opens
	 * targetIndex instead of today or initialIndex.
	 */
	private int targetIndex;
	private boolean hasTargetIndex;
	/**
	 * Holds the previous scroll offset, so the listener can compare each new offset with it and
	 * tell scroll direction.
	 */
	private int lastScrollY = 0;

	private ExpectAnim popupShowAnim;
	private ExpectAnim popupHideAnim;
	/**
	 * Returned by getMinMargins; updateBottomLayout changes the second entry in place to 49dp when
	 * the bottom bar is shown.
	 */
	private int[] minMargins = {0, 0};

	/**
	 * Packs the extras that onCreate reads; packageId and seriesId are left out, so they default
	 * to 0.
	 */
	public static void startStudyActivity(Context context,int from,long albumId,boolean today){
		Intent intent = new Intent(context,StudyActivity.class);
		intent.putExtra("index", from);
		intent.putExtra("albumId", albumId);
		intent.putExtra("studyToday", today);
		context.startActivity(intent);
	}


	/**
	 * Same as startStudyActivity, but also passes packageId and seriesId, which setupPages
	 * forwards to each StudyFragment.
	 */
	public static void startStudyActivityUseSensors(Context context, int from, long albumId, boolean today, long packageId, long seriesId) {
		Intent intent = new Intent(context, StudyActivity.class);
		intent.putExtra("index", from);
		intent.putExtra("albumId", albumId);
		intent.putExtra("studyToday", today);
		intent.putExtra("packageId", packageId);
		intent.putExtra("seriesId", seriesId);
		context.startActivity(intent);
	}

	/**
	 * Looks up the system status bar height dimension; the result extends the title bar, its top
	 * padding and the scroll space.
	 */
	private static int getStatusBarHeight(Context context) {
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return context.getResources().getDimensionPixelSize(resourceId);
	}

	/**
	 * The first visit is tracked in the album callback, because albumData is still null here on
	 * first start; each later resume tracks it here.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (albumData != null){
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("album_name", albumData.title);
				SensorsDataAPI.sharedInstance().track("visitLessonList", jsonObject);
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
		}
	}

	/**
	 * Shows loading state 3 unless a target page is set. On success it stores the data and posts
	 * MSG_SHOW_CONTENT; on any nonzero error code it posts MSG_LOADING_FAILED, whose empty view
	 * offers a refresh that calls this again.
	 */
	private void loadAlbumContent() {
		if (!hasTargetIndex){
			emptyView.setState(3);
		}
		addRequest(RequestApi.getInstance().getAlbumContent(albumContent, new BaseRequest.BaseResponseListener<GetAlbumContentData.AlbumContentData>() {
			@Override
			public void onResponse(BaseRequestData request, int errorCode, String errorMessage, final BaseResponse<GetAlbumContentData.AlbumContentData> response) {
				if (errorCode == 0) {
					// Tracks only the first success, because onResume reports visits once
					// albumData is set.
					if (albumData == null){
						try {
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("album_name", response.data.title);
							SensorsDataAPI.sharedInstance().track("visitLessonList", jsonObject);
						} catch (Exception e) {
							ThrowableExtension.printStackTrace(e);
						}
					}
					albumData = response.data;
					handler.sendEmptyMessage(MSG_SHOW_CONTENT);
				} else {
					handler.sendEmptyMessage(MSG_LOADING_FAILED);
				}
			}
		}));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupWindow();
		setContentView(R.layout.activity_study);
		Intent intent = getIntent();
		initialIndex = intent.getIntExtra("index", 0);
		albumId = intent.getLongExtra("albumId", 0L);
		packageId = intent.getLongExtra("packageId", 0);
		seriesId = intent.getLongExtra("seriesId", 0);
		studyToday = intent.getBooleanExtra("studyToday", false);
		// Kept in titleBackground and drawn behind the white back and introduce icons while the
		// title bar is hidden.
		RoundCornerDrawable cornerDrawable = new RoundCornerDrawable(Color.parseColor("#4D000000"));
		titleBackground = cornerDrawable;
		titleLayout = findViewById(R.id.acd_fl_title);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleLayout.getLayoutParams();
		// The title bar is 45dp plus the status bar height, because the window draws under the
		// status bar.
		params.height = CommonUtils.dpToPx(45) + getStatusBarHeight(StudyActivity.this);
		int paddingLeft = titleLayout.getPaddingLeft();
		// The added top padding keeps the title content below the status bar that the layout now
		// covers.
		int paddingTop = titleLayout.getPaddingTop() + getStatusBarHeight(StudyActivity.this);
		int paddingRight = titleLayout.getPaddingRight();
		int paddingBottom = titleLayout.getPaddingBottom();
		titleLayout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		titleText = findViewById(R.id.title_text);
		titleText.setText("课程介绍");
		titleLeftImage = findViewById(R.id.title_left);
		titleRightImage = findViewById(R.id.title_right);
		titleLeftImage.setOnClickListener(this);
		titleRightImage.setOnClickListener(this);
		shadowTop = findViewById(R.id.shadow_top);
		ShaderDrawable genderDrawable = new ShaderDrawable(Color.parseColor("#0615213C"), Color.parseColor("#0015213C"), 0);
		shadowTop.setBackgroundDrawable(genderDrawable);

		videoView = findViewById(R.id.as_video_view);
		// Sets the header to a 211:375 ratio of the first value from getScreenSize; for example
		// 750 gives 750 * 211 / 375 = 422 pixels, with integer division.
		videoView.getLayoutParams().height = CommonUtils.getScreenSize()[0] * 211 / 375;
		tabStrip = findViewById(R.id.as_tab);
		imageView = findViewById(R.id.as_image_view);
		imageView.getLayoutParams().height = CommonUtils.getScreenSize()[0] * 211 / 375;

		viewPager = findViewById(R.id.as_content_vp);
		scrollableLayout = findViewById(R.id.as_scrollable);
		// Reserves the title bar height, so collapsing content stops below the title bar.
		scrollableLayout.addSpace(CommonUtils.dpToPx(45) + getStatusBarHeight(StudyActivity.this));
		scrollableLayout.setOnScrollListener(new ScrollableLayout.OnScrollListener() {
			@Override
			public void onScroll(int scrollY, int maxY) {
				// A smaller offset than before means scrolling down, a larger one up; an equal
				// offset triggers nothing and leaves lastScrollY unchanged.
				if (lastScrollY > scrollY){
					onScrollDown();
					lastScrollY = scrollY;
				}else if (lastScrollY < scrollY){
					onScrollUp();
					lastScrollY = scrollY;
				}
				// Maps scroll distance to a 0–255 alpha that reaches full at 50dp. For example, if
				// 50dp is 150px, a scroll of 75 gives 75 * 255 / 150 = 127, hex "7f", color
				// "#7fffffff", and since 127 > 120 the title bar is shown.
				int h = Math.abs(findViewById(R.id.as_scrollable).getScrollY()) * 255 / CommonUtils.dpToPx(50);
				if (h <= 255){
					String hexString = Integer.toHexString(h);
					// Pads single hex digits, so a value of 10 becomes "0a" and the color string
					// keeps eight digits.
					String s = hexString.length() == 1 ? "0" + hexString : hexString;
					titleLayout.setBackgroundColor(Color.parseColor("#" + s + "ffffff"));
					if (h > 120){
						showTitleBar();
					}else {
						hideTitleBar();
					}
				}else {
					// Past 50dp the alpha would exceed 255, so the bar is set to plain white and
					// stays shown.
					titleLayout.setBackgroundColor(Color.WHITE);
					showTitleBar();
				}
			}
		});

		activityPopupLayout = findViewById(R.id.ald_fl_activity_popup);
		activityPopupImage = findViewById(R.id.ald_iv_activity_popup);
		activityPopupPoint = findViewById(R.id.ald_iv_activity_popup_point);
		activityPopupText = findViewById(R.id.ald_tv_activity_popup);

		bottomRoot = findViewById(R.id.study_bottom_root);
		bottomMaizengLayout = findViewById(R.id.study_bottom_maizeng_layout);
		bottomGroupLayout = findViewById(R.id.study_bottom_group_layout);
		bottomPdfLayout = findViewById(R.id.study_bottom_pdffile_layout);
		View bottomDownloadLayout = findViewById(R.id.study_bottom_download_layout);
		bottomDownloadLayout.setVisibility(View.GONE);
		View bottomInroduceLayout = findViewById(R.id.study_bottom_inroduce_layout);
		bottomInroduceLayout.setOnClickListener(this);
		bottomMaizengImage = findViewById(R.id.study_bottom_maizeng_iv);

		// The request carries both the album id and the page index from the intent.
		albumContent = new GetAlbumContentData();
		albumContent.albumId = albumId;
		albumContent.index = initialIndex;


		// Wraps the content view so loading, error and done states cover it; only the refresh
		// layout click reloads.
		emptyView = new EmptyView(this);
		emptyView.wrapView(findViewById(android.R.id.content));
		emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {
			@Override
			public void onEmptyClick(View v) {
				if (v.getId() == R.id.empty_ll_refresh_layout) {
					loadAlbumContent();
				}
			}
		});
		loadAlbumContent();
		// Starts in the hidden style, with white icons over the header, to match alpha 0 at scroll
		// 0.
		hideTitleBar();
		
	}

	@Override
	public void handleMessage(Message msg) {
		// State 4 marks the failed load; state 2 is set only after the bottom area is built, so
		// the content appears after the whole request chain finishes.
		switch (msg.what) {
			case MSG_SHOW_CONTENT:
				setupPages();
				break;
			case MSG_LOADING_FAILED:
				emptyView.setState(4);
				break;
			case MSG_SET_BOTTOM:
				updateBottomLayout();
				emptyView.setState(2);
				break;
		}
	}

	/**
	 * The right title icon and the introduce item both open course details, but only once
	 * albumData is loaded; the click is then reported to the analytics helper.
	 */
	@SensorsDataInstrumented
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_left:
				onBackPressed();
				break;
			case R.id.title_right:
			case R.id.study_bottom_inroduce_layout:
				if (EmptyUtils.isNotEmpty(albumData)){
					CourseDetailActivity.startCourseDetailActivity(StudyActivity.this, albumData.id);
				}
				break;
		}
		SensorsDataAutoTrackHelper.trackViewOnClick(v);
	}

	@Override
	public void onScrollUp() {
		super.onScrollUp();
		if ((hasPresent && !hasServiceGroup && !hasPdf) || (!hasPresent && hasServiceGroup && !hasPdf) || (!hasPresent && !hasServiceGroup && hasPdf)){
			hideActivityPopup();
		}else if (hasPresent || hasServiceGroup || hasPdf){
			hideBottomBar();
		}
	}

	@Override
	public void onScrollDown() {
		super.onScrollDown();
		if ((hasPresent && !hasServiceGroup && !hasPdf) || (!hasPresent && hasServiceGroup && !hasPdf) || (!hasPresent && !hasServiceGroup && hasPdf)){
			showActivityPopup();
		}else if (hasPresent || hasServiceGroup || hasPdf){
			showBottomBar();
		}
	}

	/**
	 * Returns early while a hide animation is still playing or the popup is already gone.
	 * Otherwise it slides the popup off screen over 300ms and sets it GONE at the end, so later
	 * show calls can detect it.
	 */
	private void hideActivityPopup() {
		if (EmptyUtils.isNotEmpty(popupHideAnim) && popupHideAnim.isPlaying()){return;}
		if (activityPopupLayout.getVisibility() == View.GONE){return;}
		activityPopupLayout.clearAnimation();
		popupHideAnim = new ExpectAnim().expect(activityPopupLayout).toBe(com.github.florent37.expectanim.core.Expectations.outOfScreen(new int[]{3}))
				.toAnimation().setDuration(300).addEndListener(new com.github.florent37.expectanim.listener.AnimationEndListener() {
					@Override
					public void onAnimationEnd(ExpectAnim animation) {
						activityPopupLayout.setVisibility(View.GONE);
					}
				}).start();
	}

	private ExpectAnim bottomHideAnim;
	/**
	 * Same guards as the popup: slides the bar below the content view, then marks it GONE so
	 * showBottomBar's visibility check works.
	 */
	private void hideBottomBar() {
		if (EmptyUtils.isNotEmpty(bottomHideAnim) && bottomHideAnim.isPlaying()){return;}
		if (bottomRoot.getVisibility() == View.GONE){return;}
		bottomRoot.clearAnimation();
		bottomHideAnim = new ExpectAnim().expect(bottomRoot).toBe(com.github.florent37.expectanim.core.Expectations.belowOf(findViewById(android.R.id.content)))
				.toAnimation().setDuration(300).addEndListener(new com.github.florent37.expectanim.listener.AnimationEndListener() {
					@Override
					public void onAnimationEnd(ExpectAnim animation) {
						bottomRoot.setVisibility(View.GONE);
					}
				}).start();
	}

	private ExpectAnim bottomShowAnim;
	/**
	 * Skips the call if already visible or mid-animation, and makes the bar VISIBLE when the
	 * animation starts so the slide back is drawn.
	 */
	private void showBottomBar() {
		if (EmptyUtils.isNotEmpty(bottomShowAnim) && bottomShowAnim.isPlaying()){return;}
		if (bottomRoot.getVisibility() == View.VISIBLE){return;}
		bottomShowAnim = new ExpectAnim().expect(bottomRoot).toBe(com.github.florent37.expectanim.core.Expectations.atItsOriginalPosition())
				.toAnimation().setDuration(300).addStartListener(new com.github.florent37.expectanim.listener.AnimationStartListener() {
					@Override
					public void onAnimationStarted(ExpectAnim animation) {
						if (bottomRoot.getVisibility() != View.VISIBLE){
							bottomRoot.setVisibility(View.VISIBLE);
						}
					}
				}).start();
	}

	/**
	 * Same pattern as showBottomBar, applied to the floating popup.
	 */
	private void showActivityPopup() {
		if (EmptyUtils.isNotEmpty(popupShowAnim) && popupShowAnim.isPlaying()){return;}
		if (activityPopupLayout.getVisibility() == View.VISIBLE){return;}
		popupShowAnim = new ExpectAnim().expect(activityPopupLayout).toBe(com.github.florent37.expectanim.core.Expectations.atItsOriginalPosition())
				.toAnimation().setDuration(300).addStartListener(new com.github.florent37.expectanim.listener.AnimationStartListener() {
					@Override
					public void onAnimationStarted(ExpectAnim animation) {
						if (activityPopupLayout.getVisibility() != View.VISIBLE){
							activityPopupLayout.setVisibility(View.VISIBLE);
						}
					}
				}).start();
	}

	@Override
	public int[] getMinMargins() {
		return minMargins;
	}

	/**
	 * Dereferences albumPdfList; its only callers are listeners that updateBottomLayout installs
	 * when hasPdf is true, which requires a non-empty list.
	 */
	private void showPdfList(){
		new PdfListDialog(StudyActivity.this, albumPdfList.list).showPdfList();
	}
	/**
	 * When no stored union id is found under the "last_login" store, a bind dialog is shown first;
	 * otherwise the album's service group URL opens in the in-app browser.
	 */
	private void openServiceGroup() {
		if (EmptyUtils.isEmpty(SharedPrefsStore.getInstance().getString("last_login", "wxUnionId", ""))) {
			WxBindDialog mDialog = new WxBindDialog(StudyActivity.this);
			mDialog.show();
		}else {
			CommonBrowseActivity.startCommonBrowseActivity(StudyActivity.this, albumData.serviceGroupURL, "课程班级群");
		}
	}

	/**
	 * Logged-in users get a tracked click and the present URL in the browser; others go to the
	 * login screen first.
	 */
	private void openPresent() {
		if (UserSessionManager.getInstance().isLoggedIn()) {
			AnalyticsTracker.trackClickBuyGift("课程列表页",albumData.title);
			CommonBrowseActivity.startCommonBrowseActivity(StudyActivity.this, orderSalesFeature.present.url, "赠送好友");
		} else {
			LoginFirstActivity.startLoginFirstActivity(StudyActivity.this);
		}
	}


	/**
	 * Rebuilds all pages from albumData, then starts the follow-up requests that build the bottom
	 * area.
	 */
	private void setupPages() {
		// Clears earlier lists so a second successful load does not add duplicate pages.
		if (!tabTitles.isEmpty()){
			tabTitles.clear();
		}
		if (!fragments.isEmpty()){
			fragments.clear();
		}
		if (!scrollableContainers.isEmpty()){
			scrollableContainers.clear();
		}
		titleText.setText(albumData.title);
		long startTime = albumData.startDate;
		Calendar calendar = Calendar.getInstance();
		for (int i = 0; i < albumData.length; i++) {
			StudyTitle title = new StudyTitle();
			title.titleIndex = "第" + (i + 1) + "天";
			// Each day's date is startDate plus i days through Calendar, so day index 3 is three
			// calendar days after the start, with month ends handled.
			calendar.setTimeInMillis(startTime);
			calendar.add(Calendar.DATE, i);
			if (DateUtils.isToday(calendar.getTimeInMillis())) {
				todayIndex = i;
				title.titleDate = "今日";
			}else {
				title.titleDate = DateUtils.formatDate(calendar.getTimeInMillis(),"MM月dd日");
			}
			// The tab text joins the day label and the date label with an "x" between them.
			tabTitles.add(title.titleIndex + "x" + title.titleDate);

			Bundle bundle = new Bundle();
			bundle.putLong("albumId", albumId);
			bundle.putLong("packageId", packageId);
			bundle.putLong("seriesId", seriesId);
			bundle.putString("albumName", albumData.title);
			// Each fragment gets the album, package and series ids, the album title and its own
			// day index.
			bundle.putInt("index", i);
			StudyFragment fragment = new StudyFragment();
			fragment.setArguments(bundle);
			fragments.add(fragment);
			scrollableContainers.add(fragment);
		}
		FragmentListPagerAdapter adapter = new FragmentListPagerAdapter(this.getSupportFragmentManager(), fragments);
		adapter.setTitleList(tabTitles);
		// Keeps at most three neighbor pages alive; a 5-day album gives 3, a 2-day album gives 2.
		viewPager.setOffscreenPageLimit(Math.min(fragments.size(), 3));
		viewPager.setAdapter(adapter);
		// The length check guards get(0) on an album with no days.
		if (albumData.length > 0){
			scrollableLayout.getHelper().setCurrentScrollableContainer(scrollableContainers.get(0));
		}
		tabStrip.setViewPager(viewPager);
		viewPager.addOnPageChangeListener(this);
		// Page choice: a valid target first; else today when studyToday is set and todayIndex is
		// in range; else initialIndex if below length. With 7 days, studyToday set and todayIndex
		// -1, initialIndex is used.
		if (hasTargetIndex){
			if (albumData.length > 0 && targetIndex < albumData.length) {
				viewPager.setCurrentItem(targetIndex);
			}
		}else {
			if (albumData.length > 0 && studyToday && todayIndex < albumData.length && todayIndex >= 0) {
				viewPager.setCurrentItem(todayIndex);
			} else if (albumData.length > 0 && initialIndex < albumData.length) {
				viewPager.setCurrentItem(initialIndex);
			}
		}
		loadOrderSalesFeature();
	}

	private FrameLayout titleLayout;
	private TextView titleText;
	private ImageView titleLeftImage;
	private ImageView titleRightImage;
	private View shadowTop;

	/**
	 * Asks for the album's sales feature as item type "ALBUM". A failure is ignored and still
	 * continues to loadPdfList, so the bottom area is built either way.
	 */
	private void loadOrderSalesFeature() {
		GetOrderSalesFeatureData data = new GetOrderSalesFeatureData();
		data.itemType = "ALBUM";
		data.itemId = albumId;
		addRequest(RequestApi.getInstance().getOrderSalesFeature(data, new BaseRequest.BaseResponseListener<GetOrderSalesFeatureData.OrderSalesFeatureBean>() {
			@Override
			public void onResponse(BaseRequestData request, int errorCode, String errorMessage, BaseResponse<GetOrderSalesFeatureData.OrderSalesFeatureBean> response) {
				if (errorCode == 0 && response != null && response.data != null) {
					orderSalesFeature = response.data;
				}
				loadPdfList();
			}
		}));
	}

	/**
	 * Stores the list only on a good response, but always posts MSG_SET_BOTTOM, so the loading
	 * state ends even on error.
	 */
	private void loadPdfList() {
		GetAlbumPDFListData data = new GetAlbumPDFListData();
		data.albumId = albumId;
		addRequest(RequestApi.getInstance().getAlbumPdfList(data,new BaseRequest.BaseResponseListener<GetAlbumPDFListData.GetAlbumPDFListMode>() {
			@Override
			public void onResponse(BaseRequestData request, int errorCode, String errorMessage, BaseResponse<GetAlbumPDFListData.GetAlbumPDFListMode> response) {
				if (errorCode == 0 && response != null && response.data != null) {
					albumPdfList = response.data;
				}
				handler.sendEmptyMessage(MSG_SET_BOTTOM);
			}
		}));
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		tabStrip.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		tabStrip.onPageSelected(position);
		((BaseFragment) fragments.get(position)).trackPageStart();
		scrollableLayout.getHelper().setCurrentScrollableContainer(scrollableContainers.get(position));
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		tabStrip.onPageScrollStateChanged(state);
	}

	/**
	 * Fragments report their header here with their page index; calls from pages other than the
	 * current one are dropped. For "IMG", free albums get a fixed placeholder, a URL loads through
	 * Glide, and an empty URL clears the image. "VIDEO" shows the player; any other type changes
	 * nothing.
	 */
	public void updateTop(String type, String url, String title, boolean isFreeAlbum, int position) {
		if (viewPager.getCurrentItem() != position) {
			return;
		}
		if (type.equalsIgnoreCase("IMG")) {
			imageView.setVisibility(View.VISIBLE);
			videoView.setVisibility(View.INVISIBLE);
			if (isFreeAlbum) {
				imageView.setImageResource(R.drawable.study_empty_top);
				return;
			}
			if (EmptyUtils.isNotEmpty(url)) {
				((com.bumptech.glide.RequestBuilder) Glide.with(this).load(url).dontAnimate()).into(imageView);
			} else {
				imageView.setImageDrawable(null);
			}
		} else if (type.equalsIgnoreCase("VIDEO")) {
			imageView.setVisibility(View.INVISIBLE);
			videoView.setVisibility(View.VISIBLE);
			videoView.assembleVideo(url, 0, title);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		JdxkVideoView.autoPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		JdxkVideoView.releaseAllVideos();
		CompoentMediaManager.getInstance().stop();
		PdfListDialog.dismissDialog();
	}

	@Override
	public void onBackPressed() {
		// When the video view consumes the back press, the activity stays open.
		if (JdxkVideoView.backPress()) {
			return;
		}
		super.onBackPressed();
	}

	/**
	 * Resets all popup and bar views to GONE, then sets the three feature flags. Exactly one
	 * feature goes into the floating popup; two or three go into the bottom bar, each with its own
	 * section.
	 */
	private void updateBottomLayout(){
		activityPopupLayout.setVisibility(View.GONE);
		bottomRoot.setVisibility(View.GONE);
		bottomMaizengLayout.setVisibility(View.GONE);
		bottomGroupLayout.setVisibility(View.GONE);
		bottomPdfLayout.setVisibility(View.GONE);
		// A present counts only when its title, icon and URL are all non-empty; its badge flag
		// toggles the dot on the bar item.
		if (orderSalesFeature != null && orderSalesFeature.present != null
				&& !TextUtils.isEmpty(orderSalesFeature.present.title)
				&& !TextUtils.isEmpty(orderSalesFeature.present.icon)
				&& !TextUtils.isEmpty(orderSalesFeature.present.url)) {
			hasPresent = true;
			if (orderSalesFeature.present.badge) {
				bottomMaizengImage.setVisibility(View.VISIBLE);
			}else{
				bottomMaizengImage.setVisibility(View.GONE);
			}
		}
		if (EmptyUtils.isNotEmpty(albumData.serviceGroupURL)){
			hasServiceGroup = true;
		}
		if (EmptyUtils.isNotEmpty(albumPdfList) && EmptyUtils.isNotEmpty(albumPdfList.list)){
			hasPdf = true;
		}
		// For example, only PDFs gives a popup labelled with the PDF text, while present plus PDFs
		// gives a bottom bar with the maizeng and PDF sections.
		if ((hasPresent && !hasServiceGroup && !hasPdf) || (!hasPresent && hasServiceGroup && !hasPdf) || (!hasPresent && !hasServiceGroup && hasPdf)){
			if (hasPresent){
				activityPopupText.setText(orderSalesFeature.present.title);
				Glide.with(StudyActivity.this).load(orderSalesFeature.present.icon).into(activityPopupImage);
				if (orderSalesFeature.present.badge){
					activityPopupPoint.setVisibility(View.VISIBLE);
				}else {
					activityPopupPoint.setVisibility(View.GONE);
				}
				activityPopupLayout.setOnClickListener(new OnClickListener() {
					@SensorsDataInstrumented
					@Override
					public void onClick(View v) {
						openPresent();
						SensorsDataAutoTrackHelper.trackViewOnClick(v);
					}
				});
				activityPopupLayout.setVisibility(View.VISIBLE);
			}else if (hasServiceGroup){
				activityPopupText.setText("班级群");
				activityPopupImage.setImageResource(R.drawable.study_bottom_group);
				activityPopupLayout.setOnClickListener(new OnClickListener() {
					@SensorsDataInstrumented
					@Override
					public void onClick(View v) {
						openServiceGroup();
						SensorsDataAutoTrackHelper.trackViewOnClick(v);
					}
				});
				activityPopupLayout.setVisibility(View.VISIBLE);
			}else if (hasPdf){
				activityPopupText.setText("课程资料");
				activityPopupImage.setImageResource(R.drawable.study_bottom_pdffile);
				activityPopupLayout.setOnClickListener(new OnClickListener() {
					@SensorsDataInstrumented
					@Override
					public void onClick(View v) {
						showPdfList();
						SensorsDataAutoTrackHelper.trackViewOnClick(v);
					}
				});
				activityPopupLayout.setVisibility(View.VISIBLE);
			}
		}else if (hasPresent || hasServiceGroup || hasPdf){
			// The 49dp bottom margin is stored before layoutPlayWindow is called.
			minMargins[1] = CommonUtils.dpToPx(49);
			layoutPlayWindow();
			if (hasPresent){
				bottomMaizengLayout.setVisibility(View.VISIBLE);
				bottomMaizengLayout.setOnClickListener(new OnClickListener() {
					@SensorsDataInstrumented
					@Override
					public void onClick(View v) {
						openPresent();
						SensorsDataAutoTrackHelper.trackViewOnClick(v);
					}
				});
			}
			if (hasServiceGroup){
				bottomGroupLayout.setVisibility(View.VISIBLE);
				bottomGroupLayout.setOnClickListener(new OnClickListener() {
					@SensorsDataInstrumented
					@Override
					public void onClick(View v) {
						openServiceGroup();
						SensorsDataAutoTrackHelper.trackViewOnClick(v);
					}
				});
			}
			if (hasPdf){
				bottomPdfLayout.setVisibility(View.VISIBLE);
				bottomPdfLayout.setOnClickListener(new OnClickListener() {
					@Override
					@SensorsDataInstrumented
					public void onClick(View v) {
						showPdfList();
						SensorsDataAutoTrackHelper.trackViewOnClick(v);
					}
				});
			}
			bottomRoot.setVisibility(View.VISIBLE);
		}
	}

	private RoundCornerDrawable titleBackground;


	/**
	 * 设置沉浸式状态栏
	 */
	private void setupWindow() {
		Window window = getWindow();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.TRANSPARENT);
			ViewGroup mContentView = (ViewGroup) findViewById(Window.ID_ANDROID_CONTENT);
			View mChildView = mContentView.getChildAt(0);
			if (mChildView != null) {
				mChildView.setFitsSystemWindows(true);
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Translucent status bar
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

			ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
			View contentChild = contentView.getChildAt(0);
			if (contentChild != null) {
				contentChild.setFitsSystemWindows(true);
			}
			View statusBarTintView = new View(this);
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(this));
			statusBarTintView.setLayoutParams(lp);
			statusBarTintView.setBackgroundColor(Color.TRANSPARENT);
			contentView.addView(statusBarTintView);
		}
	}

	/**
	 * Used once the header has scrolled mostly away: dark icons without backgrounds, the shadow
	 * and title shown, and dark status bar content from API 23.
	 */
	private void showTitleBar() {
		shadowTop.setVisibility(View.VISIBLE);
		titleLeftImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.title_back));
		titleLeftImage.setBackgroundDrawable(null);
		titleText.setVisibility(View.VISIBLE);
		titleRightImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_course_introduce_blue));
		titleRightImage.setBackgroundDrawable(null);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			StudyActivity.this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
	}

	/**
	 * Used over the header image: white icons on the rounded translucent background, title and
	 * shadow hidden, and the default status bar appearance restored.
	 */
	private void hideTitleBar() {
		shadowTop.setVisibility(View.GONE);
		titleLeftImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.title_back_white));
		titleLeftImage.setBackgroundDrawable(titleBackground);
		titleText.setVisibility(View.GONE);
		titleRightImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_course_introduce_white));
		titleRightImage.setBackgroundDrawable(titleBackground);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			StudyActivity.this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		}
	}
}
