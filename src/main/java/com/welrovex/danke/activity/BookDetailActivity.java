/*
 * Shows a vertical stack of book detail pages, one BookDetailFragment per id, that the user moves
 * through by pulling down or up instead of swiping. The ids either come from the launching intent
 * together with a start position, or are fetched from the server, in which case the start page is
 * the one whose id equals albumId. An EmptyStateDialog covers the screen until the start fragment
 * reports ready, or shows an error state when fetching fails. The refresh layout's pull gestures
 * step the pager back or forward, and its header offset fades the status bar background. Callbacks
 * from the fragments switch the status bar icon style and fade in the title frame.
 */
package com.welrovex.danke.activity;

import android.animation.FloatEvaluator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.FragmentListPagerAdapter;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.base.BaseFragment;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.fragment.BookDetailFragment;
import com.welrovex.danke.global.EmptyStateDialog;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetAllBookIdsData;
import com.welrovex.danke.other.EmptyRefreshListener;
import com.welrovex.danke.widget.DurationScroller;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.danke.widget.refreshHeader.PullDownHeader;
import com.welrovex.danke.widget.refreshHeader.PullUpHeader;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.welrovex.jdxkcompoents.utils.Util;
import com.welrovex.jdxkcompoents.widget.NoneScrollViewPager;
import com.welrovex.jdxkcompoents.widget.ShaderDrawable;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class BookDetailActivity extends BaseActivity implements MessageHandlerCallback, BookDetailFragment.ScrollStatusListener {
    private SmartRefreshLayout refreshLayout;
    private PullDownHeader    pullDownHeader;
    private PullUpHeader      pullUpHeader;
    private NoneScrollViewPager        pager;
    private FrameLayout       titleFrame;
    private TextView          titleText;
    private ImageView         closeButton,titleCloseView;
    private ArrayList<Fragment> fragments;
    /**
     * Ids of the pages in pager order. Intent ids arrive as long and are narrowed to int; server
     * ids are appended as they come.
     */
    private ArrayList<Integer> bookIds;
    private FloatEvaluator     alphaEvaluator;
    private ImageView statusBarBg;
    private View      shadowView;
    /**
     * Created in both branches of initData and set to null in onDestroy, so every later use checks
     * it first.
     */
    private EmptyStateDialog   stateHelper;
    /**
     * Set only when launched by album id; -1 if the extra is missing, which matches no id and
     * leaves the start page at 0.
     */
    private long               albumId;
    /**
     * The server response is passed through this handler as message 0 or -1, so fragment setup
     * runs in handleMessage on the thread that created the activity rather than inside the network
     * callback.
     */
    private HandlerHolder.WeakHandler messageHandler = new HandlerHolder.WeakHandler(this);

    /**
     * The context must be an Activity, because it is cast to one to set the enter transition.
     */
    public static void actionToBookDetailActivity(Context context, long albumId) {
        Intent intent = new Intent(context, BookDetailActivity.class);
        intent.putExtra("albumId", albumId);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.tran_in, R.anim.anim_no_anim);
    }

    /**
     * Passing a position of 0 or more is what makes initData use these ids instead of fetching
     * them; the position must index into ids.
     */
    public static void actionToBookDetailActivity(Context context, int position, long[] ids) {
        Intent intent = new Intent(context, BookDetailActivity.class);
        intent.putExtra("position", position);
        intent.putExtra("ids", ids);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.tran_in, R.anim.anim_no_anim);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupStatusBar();
        setContentView(R.layout.activity_book_detail);
        // Must run after setContentView because it looks up views. It must also run before
        // initData, since setupFragments uses the pager, the fragments list and both
        // headers created here.
        initView();
        initData();
    }

    private void initData() {
        Intent intent = getIntent();
        bookIds = new ArrayList<>();
        // The default of -1 sends launches by album id to the fetching branch below.
        if (intent.getIntExtra("position", -1) >= 0) {
            // No click listener here, so this dialog offers no retry; it stays until the start
            // fragment is ready.
            stateHelper = new EmptyStateDialog(this, null);
            stateHelper.show();
            int position = intent.getIntExtra("position", -1);
            long[] ids = intent.getLongArrayExtra("ids");
            if (EmptyUtils.isNotEmpty(ids)) {
                for (long id : ids) {
                    bookIds.add((int) id);
                }
            }
            setupFragments(position);
        } else {
            albumId = getIntent().getLongExtra("albumId", -1L);
            stateHelper = new EmptyStateDialog(this, new EmptyView.OnEmptyViewClickListener() {
                @Override
                public void onEmptyClick(View view) {
                    // Only a click on the refresh area retries: the dialog goes back to loading
                    // and the id list is requested again.
                    if (view.getId() == R.id.empty_ll_refresh_layout) {
                        if (stateHelper != null) {
                            stateHelper.showLoadingState();
                        }
                        requestAllBookIds();
                    }
                }
            });
            stateHelper.show();
            requestAllBookIds();
        }
    }

    private void initView() {
        shadowView = findViewById(R.id.shadow_bottom);
        // Gradient drawable built from two colors for the bottom shadow strip.
        ShaderDrawable bg = new ShaderDrawable(Color.parseColor("#0015213C"),
                Color.parseColor("#0615213C"), 0);
        shadowView.setBackgroundDrawable(bg);
        titleFrame = (FrameLayout) this.findViewById(R.id.abd_frame_title);
        titleText = (TextView) this.findViewById(R.id.abd_tv_title_text);
        titleText.setText("听好书");
        titleCloseView = (ImageView) this.findViewById(R.id.adb_iv_title_close);
        closeButton = (ImageView) this.findViewById(R.id.abd_iv_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                BookDetailActivity.this.finish();
                BookDetailActivity.this.overridePendingTransition(R.anim.anim_no_anim, R.anim.tran_out);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        titleCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                BookDetailActivity.this.finish();
                BookDetailActivity.this.overridePendingTransition(R.anim.anim_no_anim, R.anim.tran_out);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        //根据状态栏高度填充高度
        int statusBarHeight = getStatusBarHeight(this);
        titleFrame.getLayoutParams().height = CommonUtils.dpToPx(50) + statusBarHeight;
        titleFrame.setPadding(0, statusBarHeight, 0, 0);

        statusBarBg = (ImageView) this.findViewById(R.id.abd_iv_status_bg);

        refreshLayout = (SmartRefreshLayout) this.findViewById(R.id.ptr_frame);
        refreshLayout.setEnableLoadMore(true);
        pullDownHeader = new PullDownHeader(this);
        pullUpHeader = new PullUpHeader(this);
        alphaEvaluator = new FloatEvaluator();
        // Only the header movement is handled; its offset drives the status bar background fade.
        refreshLayout.setOnMultiPurposeListener(new EmptyRefreshListener() {
            @Override
            public void onHeaderMoving(RefreshHeader layout, boolean fixedHeader, float percent, int offset, int headerHeight, int extendHeight) {
                updateTitleAlpha(offset);
            }
        });
        refreshLayout.setRefreshHeader(pullDownHeader);
        refreshLayout.setRefreshFooter(pullUpHeader);
        // With auto load more and overscroll turned off, the footer fires only on an explicit
        // pull, so each pull moves at most one page.
        refreshLayout.setEnableAutoLoadMore(false);
        refreshLayout.setEnableOverScrollBounce(false);
        refreshLayout.setEnableOverScrollDrag(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // The refresh is finished at once so the header retracts; the page change is
                // posted to run after the current message, behind the layout's own reset.
                refreshLayout.finishRefresh(0);
                refreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // On the first page this asks for item -1, which ViewPager clamps to 0, so
                        // the page does not change.
                        pager.setCurrentItem(pager.getCurrentItem() - 1, true);
                    }
                }, 0);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                refreshLayout.finishLoadMore(0);
                refreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // On the last page a short toast is shown, and the following +1 is clamped
                        // by ViewPager, so the page stays.
                        if (pager.getCurrentItem() == fragments.size() - 1) {
                            T.showShort(BookDetailActivity.this, "已无更多内容");
                        }
                        pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                    }
                }, 0);
            }
        });
        pager = (NoneScrollViewPager) this.findViewById(R.id.abd_pager);
        // Locked so that pages change only through the pull gestures above.
        pager.setLocked(true);//设置禁止滑动
        // The X translation cancels the normal horizontal slide and the Y translation moves the
        // page by its height, so pages come in from below. For a 1080x1920 page at position 1, X
        // is -1080 and Y is 1920, placing it directly under the screen.
        pager.setPageTransformer(true, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(@NonNull View view, float position) {
                view.setTranslationX(-position * view.getWidth());
                view.setTranslationY(position * view.getHeight());
            }
        });
        fragments = new ArrayList<>();
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Tells each pull header whether the pager is at an end; setupFragments sets the
                // same flags for the start page.
                if (position == 0) {
                    pullDownHeader.setFirstPage(true);
                } else {
                    pullDownHeader.setFirstPage(false);
                }
                if (position == fragments.size() - 1) {
                    pullUpHeader.setLastPage(true);
                } else {
                    pullUpHeader.setLastPage(false);
                }
                ((BaseFragment) fragments.get(position)).trackPageStart();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        //设置滑动速度
        try {
            // Swaps ViewPager's private mScroller field for a DurationScroller set to 300 ms, so
            // animated page changes use that duration with an accelerating curve. If the field
            // cannot be reached, the error is printed and the default scroller stays.
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            DurationScroller scroller = new DurationScroller(pager.getContext(), new AccelerateInterpolator());
            mScroller.set(pager, scroller);
            scroller.setDuration(300);
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
    }

    private void updateTitleAlpha(int offset) {
        // Alpha falls linearly from 1 to 0 over the first 10dp of header offset, since
        // evaluate(percent, 1, 0) gives 1 - percent. At 3x density, 10dp is 30px, so an offset of
        // 15px gives alpha 0.5. From 30px on, alpha is 0 and the support action bar is hidden; at
        // offset 0 it is 1 and the bar is shown.
        float criticalPoint = 10;
        float percent = Math.min(offset * 1.0f / CommonUtils.dpToPx(criticalPoint), 1);
        statusBarBg.setAlpha(alphaEvaluator.evaluate(percent, 1, 0));
        float alpha = statusBarBg.getAlpha();
        if (alpha == 0) {
            Util.hideSupportActionBar(this, false, true);
        } else if (alpha == 1) {
            Util.showSupportActionBar(this, false, true);
        }
    }

    /**
     * Builds one fragment per id. Only the fragment at the start position gets the ready callback,
     * which takes the cover away so the content shows.
     */
    private void setupFragments(int position) {
        // The position must index into bookIds, because it is used to fetch the start fragment
        // after the loop.
        for (int i = 0; i < bookIds.size(); i++) {
            BookDetailFragment fragment = BookDetailFragment.newInstance(bookIds.get(i));
            if (position == i) {
                fragment.setCallback(new OnReadyListener() {
                    @Override
                    public void onReady() {
                        // The dialog can already be gone if the activity was destroyed before the
                        // fragment became ready.
                        if (EmptyUtils.isNotEmpty(stateHelper)) {
                            stateHelper.showContent();
                        }
                    }
                });
            }
            fragments.add(fragment);
        }
        // The adapter is set only after every fragment is in the list, so it sees the whole list
        // when attached.
        FragmentListPagerAdapter adapter = new FragmentListPagerAdapter(getSupportFragmentManager());
        adapter.setFragments(fragments);
        pager.setAdapter(adapter);
        pager.setCurrentItem(position);
        ((BaseFragment) fragments.get(position)).trackPageStart();
        // Start-page flags are set here as well as in onPageSelected.
        if (position == 0) {
            pullDownHeader.setFirstPage(true);
        } else {
            pullDownHeader.setFirstPage(false);
        }
        if (position == fragments.size() - 1) {
            pullUpHeader.setLastPage(true);
        } else {
            pullUpHeader.setLastPage(false);
        }
    }

    public interface OnReadyListener {
        void onReady();
    }

    /**
     * Success needs errCode 0, non-null data and a non-empty list. Anything else, including an
     * empty list, goes to the error state. Ids are appended, so a retry after a failure starts
     * from an empty list.
     */
    private void requestAllBookIds() {
        GetAllBookIdsData data = new GetAllBookIdsData();
        addRequest(RequestApi.getInstance().getAllBookIds(data, new BaseRequest.BaseResponseListener<GetAllBookIdsData.GetAllBookIdsResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int errCode, String errMsg, BaseResponse<GetAllBookIdsData.GetAllBookIdsResponseData> response) {
                if (errCode == 0 && response.data != null && EmptyUtils.isNotEmpty(response.data.list)) {
                    bookIds.addAll(response.data.list);
                    messageHandler.sendEmptyMessage(0);
                } else {
                    messageHandler.sendEmptyMessage(-1);
                }
            }
        }));
    }

    private void setupStatusBar() {
        Window window = getWindow();
        // From Lollipop on, the status bar is made transparent and content is laid out beneath it;
        // fitsSystemWindows is set on the content child when one exists at this point.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(0);
            View mChildView = ((ViewGroup) findViewById(android.R.id.content))
                    .getChildAt(0);
            if (mChildView != null) {
                mChildView.setFitsSystemWindows(true);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup decorView = (ViewGroup) findViewById(android.R.id.content);
            View mChildView = decorView.getChildAt(0);
            if (mChildView != null) {
                mChildView.setFitsSystemWindows(true);
            }
            View statusBarView = new View(this);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(this));
            statusBarView.setLayoutParams(params);
            statusBarView.setBackgroundColor(0);
            decorView.addView(statusBarView);
        }
    }

    @Override
    public void setStatusDark() {
        // From Android M on, the default light icons are used and the close button is shown; below
        // M this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setStatusLight() {
        // Asks for dark status bar icons and hides the close button, again only from Android M on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decorView.setSystemUiVisibility(option);
            closeButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void setprogress(int progress) {
        // Maps progress to title alpha, so 100 is opaque and 40 gives 0.4.
        titleFrame.setVisibility(View.VISIBLE);
        titleFrame.setAlpha(progress / 100f);
    }

    @Override
    public boolean pointCountNeedShow() {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing and detaching here keeps the dialog from outliving the activity's window.
        // Setting the field to null makes later onReady or handleMessage calls skip it.
        if (EmptyUtils.isNotEmpty(stateHelper)) {
            stateHelper.dismissDialog();
            stateHelper.detachActivity();
            stateHelper = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves with the same exit animation as the two close buttons.
        finish();
        overridePendingTransition(R.anim.anim_no_anim, R.anim.tran_out);
    }

    private static int getStatusBarHeight(Context context) {
        // Reads the platform's status bar height dimension by its resource name.
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int result = context.getResources().getDimensionPixelSize(resId);
        return result;
    }

    @Override
    public void handleMessage(Message msg) {
        // Message 0 means the ids loaded. The start page is the first index whose id equals
        // albumId; the Integer is unboxed and widened to long for the comparison. For ids [5, 9,
        // 12] and albumId 9 the position is 1. If nothing matches, position 0 is used.
        if (msg.what == 0) {
            int position = 0;
            for (int i = 0; i < bookIds.size(); i++) {
                if (bookIds.get(i) == albumId) {
                    position = i;
                    break;
                }
            }
            setupFragments(position);
        } else if (msg.what == -1) {
            // Message -1 shows the error state, from which a click on the refresh area retries the
            // request.
            if (EmptyUtils.isNotEmpty(stateHelper)) {
                stateHelper.showErrorState();
            }
        }
    }
}
