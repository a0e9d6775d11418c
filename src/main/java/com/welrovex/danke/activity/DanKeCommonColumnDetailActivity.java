/*
 * Shows one column's detail screen: a tall header image under a transparent title bar, and below
 * it a six-span grid built from a single column-detail request. onCreate sets up the status bar
 * and views, then starts the load. The response is flattened into dataList as TITLE, SHAPE, COLUMN
 * and FOOTER rows, and onDataDone hands that list to the adapter and loads the header background.
 * As the ScrollableLayout scrolls, the title bar fades from clear to white and switches between
 * light and dark styles. The click listener and ShapeItemDecoration both read dataList by adapter
 * position.
 */
package com.welrovex.danke.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.HomeColumnAdapter;
import com.welrovex.danke.base.BaseLoadListActivity;
import com.welrovex.danke.base.BaseRecyclerAdapter;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetColumnDetailData;
import com.welrovex.danke.net.data.GetHomePageData;
import com.welrovex.danke.other.EmptyRefreshListener;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.Util;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.welrovex.jdxkcompoents.widget.ShaderDrawable;
import com.welrovex.jdxkcompoents.widget.scrollablelayoutlib.ScrollableHelper;
import com.welrovex.jdxkcompoents.widget.scrollablelayoutlib.ScrollableLayout;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements ScrollableContainer so the ScrollableLayout helper can ask for the list it must
 * coordinate with when deciding who consumes a scroll.
 */
public class DanKeCommonColumnDetailActivity extends BaseLoadListActivity implements ScrollableHelper.ScrollableContainer {

    private RelativeLayout titleBar;
    private ImageView backgroundImage;
    private LinearLayout searchLayout;
    private ImageView backIcon;
    private ScrollableLayout scrollLayout;
    private EmptyView emptyView;
    private HomeColumnAdapter adapter;

    /**
     * Rebuilt on every load and carries only the column type from the launching intent.
     */
    private GetColumnDetailData columnDetailRequest;
    /**
     * Set from each successful response; the header tap and onDataDone both check it for null, so
     * before the first response neither does anything with it.
     */
    private GetColumnDetailData.ColumnIntro columnIntro;
    private String columnType;

    private View shadowTop;
    private View shadowBottom;
    private View divider;

    /**
     * Last scroll offset reported by the ScrollableLayout, used only to tell scroll direction.
     */
    private int lastScrollY =0;

    /**
     * Puts the column type under "type" and the title under "title"; initView reads the "type"
     * extra back as the request parameter.
     */
    public static void actionToCommonCoumnDetailActivity(Context context, String columnType, String columnTitle) {
        Intent intent = new Intent(context, DanKeCommonColumnDetailActivity.class);
        intent.putExtra("type", columnType);
        intent.putExtra("title", columnTitle);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView because it changes window flags that affect the layout.
        setupStatusBar();
        setContentView(R.layout.activity_danke_common_column_detail);
        initView();
        // emptyView is created inside initView, so this call must come after it; state 3 is the
        // same state the empty-view retry sets before reloading.
        emptyView.setState(3);
        loadColumnDetail();
    }

    /**
     * Row model shared by the adapter, the click handler and the item decoration; it is cleared
     * and refilled in place on each successful response.
     */
    private final ArrayList<GetColumnDetailData.CommonColumnDataItem> dataList = new ArrayList<>();

    private void initView() {
        columnType = getIntent().getStringExtra("type");
        FrameLayout titleImage = (FrameLayout) findViewById(R.id.acn_fl_title);
        int width = Util.getScreenWidthAndSizeInPx()[0];
        // Keeps the header at a 375:199 aspect ratio of the screen width, e.g. a 1080 px wide
        // screen gives 199 * 1080 / 375 = 573 px after integer division.
        titleImage.getLayoutParams().height = 199 * width / 375;

        titleBar = (RelativeLayout) findViewById(R.id.abi_rl_title);
        backgroundImage = (ImageView) findViewById(R.id.accd_iv_title);

        findViewById(R.id.accd_title_clickable).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                // Does nothing until a response has supplied an intro with a non-empty toUrl.
                if (columnIntro != null && EmptyUtils.isNotEmpty(columnIntro.toUrl)) {
                    CommonBrowseActivity.startCommonBrowseActivity(DanKeCommonColumnDetailActivity.this, columnIntro.toUrl, columnIntro.title);
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });

        divider = findViewById(R.id.divider);
        shadowTop = findViewById(R.id.shadow_top);
        shadowBottom = findViewById(R.id.shadow_bottom);

        // The two gradients use the same pair of colors in swapped order, so the top and bottom
        // shadows fade in opposite directions.
        ShaderDrawable shaderDrawableTop = new ShaderDrawable(Color.parseColor("#0615213C"), Color.parseColor("#0015213C"), 0);
        ShaderDrawable shaderDrawableBottom = new ShaderDrawable(Color.parseColor("#0015213C") , Color.parseColor("#0615213C"), 0);

        shadowTop.setBackgroundDrawable(shaderDrawableTop);
        shadowBottom.setBackgroundDrawable(shaderDrawableBottom);

        backIcon = (ImageView) findViewById(R.id.title_left_icon);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });

        searchLayout = (LinearLayout) findViewById(R.id.abi_ll_search);
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                Intent intent = new Intent(DanKeCommonColumnDetailActivity.this, SearchActivity.class);
                startActivity(intent);
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });

        RoundCornerDrawable shape = new RoundCornerDrawable(Color.WHITE);
        searchLayout.setBackgroundDrawable(shape);
        // From KitKat on the content draws under the status bar, so the title bar grows by the
        // status bar height and the shadow and header tap area are pushed below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ((FrameLayout.LayoutParams) titleBar.getLayoutParams()).height = getStatusBarHeight(DanKeCommonColumnDetailActivity.this) + Util.dip2px(45);

            ((FrameLayout.LayoutParams)shadowTop.getLayoutParams()).topMargin = getStatusBarHeight(DanKeCommonColumnDetailActivity.this) + Util.dip2px(45) + Util.dip2px(48);
            ((FrameLayout.LayoutParams)findViewById(R.id.accd_title_clickable).getLayoutParams()).topMargin = getStatusBarHeight(DanKeCommonColumnDetailActivity.this) + Util.dip2px(45);
        }
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                onBackPressed();
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        scrollLayout = (ScrollableLayout) findViewById(R.id.acn_scrollable);
        // Reserves the title bar's full height (45dp plus status bar) in the scrollable layout.
        scrollLayout.addSpace(Util.dip2px(45) + getStatusBarHeight(DanKeCommonColumnDetailActivity.this));
        scrollLayout.setOnScrollListener(new ScrollableLayout.OnScrollListener() {
            @Override
            public void onScroll(int currentY, int maxY) {
                // Direction callbacks fire only when the offset actually changes; an equal offset
                // leaves lastScrollY untouched and calls neither.
                if(lastScrollY > currentY){
                    onScrollDown();
                    lastScrollY = currentY;
                }else if(lastScrollY < currentY){
                    onScrollUp();
                    lastScrollY = currentY;
                }

                currentY = Math.abs(currentY);
                int alpha = Util.dip2px(50);
                // Maps the first 50dp of scrolling onto an alpha of 0 to 255; for example, if 50dp
                // is 150 px, a 75 px offset gives 75 * 255 / 150 = 127, which becomes "#7fffffff".
                int color = currentY * 255 / alpha;

                if (color <= 255) {
                    String hexColor = Integer.toHexString(color);
                    // Pads one-digit values so the color string keeps eight hex digits, e.g. 10
                    // becomes "0a" rather than "a".
                    if (hexColor.length() == 1) hexColor = "0" + hexColor;
                    titleBar.setBackgroundColor(Color.parseColor("#" + hexColor + "ffffff"));
                    // Past roughly half opacity the bar is light enough that the dark icon, grey
                    // search box and dark status bar icons are used instead.
                    if (color > 120) {
                        setTitleDarkStyle();
                    } else {
                        setTitleLightStyle();
                    }
                } else {
                    titleBar.setBackgroundColor(Color.WHITE);
                    setTitleDarkStyle();
                }
            }
        });
        initRecyclerView();

        // Registers this activity (and so recyclerView via getScrollableView) with the scroll
        // helper; recyclerView is set up by initRecyclerView just above.
        scrollLayout.getHelper().setCurrentScrollableContainer(this);

        mPtrFrame.setOnMultiPurposeListener(new EmptyRefreshListener() {
            @Override
            public void onHeaderMoving(RefreshHeader header, boolean isUnder, float currentPos, int offset, int headerHeight, int maxDragHeight) {
                // While the refresh header is pulled down (nonzero offset and isUnder) the
                // ScrollableLayout is disabled, so the pull and the header scroll do not both move
                // at once.
                scrollLayout.setEnabled(offset == 0 || !isUnder);
            }
        });

        mPtrFrame.setScrollBoundaryDecider(new com.scwang.smartrefresh.layout.impl.ScrollBoundaryDeciderAdapter() {
            @Override
            public boolean canRefresh(View frame) {
                // Pull-to-refresh only starts when the ScrollableLayout reports it is at a
                // position where a pull is allowed.
                return scrollLayout.canPtr();
            }
        });

        recyclerView.addItemDecoration(new ShapeItemDecoration());
        recyclerView.setLayoutManager(new GridLayoutManager(this, 6, GridLayoutManager.VERTICAL, false));

        adapter = new HomeColumnAdapter();
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, long id) {
                // The row type is read from dataList while the payload comes from the adapter item
                // at the same position, so both must hold the same order; TITLE and FOOTER rows
                // fall through both branches and do nothing.
                GetColumnDetailData.CommonColumnDataItem dataItem = dataList.get(position);
                if ("SHAPE".equalsIgnoreCase(dataItem.type)) {
                    GetHomePageData.HomePageData.ShapeBean.ShapeBeanItem shapeBeanItem = adapter.getItem(position).shapeBeanItem;

                    // The target name and title are passed along to navigateByType in this map
                    // together with the target id and type.
                    HashMap<String, Object> utClickParams = new HashMap<>();
                    utClickParams.put("targetName", shapeBeanItem.targetName);
                    utClickParams.put("title", shapeBeanItem.title);

                    CommonUtils.navigateByType(DanKeCommonColumnDetailActivity.this, shapeBeanItem.targetId, shapeBeanItem.targetType, utClickParams);
                } else if ("COLUMN".equalsIgnoreCase(dataItem.type)) {
                    GetColumnDetailData.CategoryItem categoryItem = adapter.getItem(position).categoryItem;

                    HashMap<String, Object> utClickParams = new HashMap<>();
                    utClickParams.put("targetName", categoryItem.targetName);
                    utClickParams.put("title", categoryItem.title);

                    CommonUtils.navigateByType(DanKeCommonColumnDetailActivity.this, categoryItem.targetId, categoryItem.targetType, utClickParams);
                }
            }
        });
        recyclerView.setAdapter(adapter);

        emptyView = new EmptyView(this);
        // Must be set before wrapView so the wrapper is built with this empty-view type.
        emptyView.emptyType = 1;
        emptyView.wrapView(findViewById(R.id.aol_fl_empty));
        emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {

            @Override
            public void onEmptyClick(View view) {
                // Only state 4, which onLoadFailed sets, triggers a retry; taps in any other state
                // are ignored.
                if (emptyView.getCurrentState() == 4) {
                    emptyView.setState(3);
                    loadColumnDetail();
                }
            }
        });
    }

    @Override
    protected void refreshData() {
        // Delegates to the base refresh first and then issues a fresh column request.
        super.refreshData();
        loadColumnDetail();
    }

    private void loadColumnDetail() {
        columnDetailRequest = new GetColumnDetailData();
        columnDetailRequest.type = columnType;
        addRequest(RequestApi.getInstance().getColumnDetail(columnDetailRequest, new BaseRequest.BaseResponseListener<GetColumnDetailData.GetColumnDetailResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int errorCode, String message, BaseResponse<GetColumnDetailData.GetColumnDetailResponse> baseResponse) {
                // A nonzero error code or a missing data object both go to the failure path; the
                // lists and columnIntro then keep their previous contents.
                if (errorCode == 0 && baseResponse.data != null) {
                    columnIntro = baseResponse.data.intro;

                    List<GetColumnDetailData.CommonColumnDataItem> shapeDataList = new ArrayList<>();
                    // A shape section is one TITLE row carrying the section title followed by one
                    // SHAPE row per item; with no shape object the section is left out entirely.
                    if (baseResponse.data.shape != null) {
                        GetColumnDetailData.CommonColumnDataItem shapeTitleItem = new GetColumnDetailData.CommonColumnDataItem();
                        shapeTitleItem.type = "TITLE";
                        shapeTitleItem.title = baseResponse.data.shape.title;
                        shapeDataList.add(shapeTitleItem);

                        for (GetHomePageData.HomePageData.ShapeBean.ShapeBeanItem shape : baseResponse.data.shape.items) {
                            GetColumnDetailData.CommonColumnDataItem shapeItem = new GetColumnDetailData.CommonColumnDataItem();
                            shapeItem.type = "SHAPE";
                            shapeItem.shapeBeanItem = shape;
                            shapeDataList.add(shapeItem);
                        }
                    }

                    List<GetColumnDetailData.CommonColumnDataItem> categoryDataList = new ArrayList<>();
                    if (baseResponse.data.categories != null) {
                        // Each category becomes a TITLE row carrying the upper-cased column type,
                        // the category id and the show-more flag, followed by one COLUMN row per
                        // item.
                        for (GetColumnDetailData.Category category: baseResponse.data.categories) {

                            GetColumnDetailData.CommonColumnDataItem categoryItem = new GetColumnDetailData.CommonColumnDataItem();
                            categoryItem.title = category.title;
                            categoryItem.type = "TITLE";
                            categoryItem.columnType = columnType.toUpperCase();
                            categoryItem.categoryId = category.id;
                            categoryItem.showMore = category.isShowMore;
                            categoryDataList.add(categoryItem);

                            for (GetColumnDetailData.CategoryItem item : category.items) {
                                GetColumnDetailData.CommonColumnDataItem commonItem = new GetColumnDetailData.CommonColumnDataItem();
                                commonItem.type = "COLUMN";
                                commonItem.categoryItem = item;
                                categoryDataList.add(commonItem);
                            }
                        }
                    }

                    dataList.clear();
                    // Only the third sort entry is checked: if it is "shape" (any case) categories
                    // come first and shapes last, e.g. sort ["a", "b", "SHAPE"]; a shorter or null
                    // array, or any other third value, puts shapes first.
                    if (baseResponse.data.sort != null && baseResponse.data.sort.length >= 3 && "shape".equalsIgnoreCase(baseResponse.data.sort[2])) {
                        dataList.addAll(categoryDataList);
                        dataList.addAll(shapeDataList);
                    } else {
                        dataList.addAll(shapeDataList);
                        dataList.addAll(categoryDataList);
                    }

                    // A FOOTER row is always appended last, so a successful response yields at
                    // least one row even when both sections are absent.
                    GetColumnDetailData.CommonColumnDataItem footerItem = new GetColumnDetailData.CommonColumnDataItem();
                    footerItem.type = "FOOTER";
                    dataList.add(footerItem);

                    // Success and failure are signalled through the base class handler with two
                    // different message codes rather than by touching views here.
                    mHandler.sendEmptyMessage(1005);
                } else {
                    mHandler.sendEmptyMessage(1002);
                }
            }
        }));
    }

    @Override
    public void onDataDone(Message msg) {
        super.onDataDone(msg);
        // The adapter is given the shared dataList itself, so the click listener and decoration
        // index the same rows the adapter shows.
        adapter.setItems(dataList);
        if (dataList == null) {
            emptyView.setState(5);
        } else {
            emptyView.setState(2);
        }
        if (columnIntro != null) {
            // The header background is loaded through BackgroundTransformation only when the
            // latest response carried an intro.
            com.bumptech.glide.Glide.with(this).load(columnIntro.backgroundUrl).transform(new com.welrovex.danke.other.BackgroundTransformation()).into(backgroundImage);
        }
    }

    @Override
    public void onLoadFailed(Message msg) {
        super.onLoadFailed(msg);
        // State 4 is the one the empty-view click listener treats as retryable.
        emptyView.setState(4);
    }

    private static int getStatusBarHeight(Context context) {
        // Looks up the platform's status bar dimension by name and returns its size in pixels.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int height = context.getResources().getDimensionPixelSize(resourceId);
        return height;
    }

    private void setTitleDarkStyle() {
        // Dark style: dark back icon, grey search box, visible divider and, on Marshmallow and
        // later, the light-status-bar flag so status icons turn dark.
        backIcon.setImageDrawable(ContextCompat.getDrawable(DanKeCommonColumnDetailActivity.this, R.drawable.title_back));
        RoundCornerDrawable shape = new RoundCornerDrawable(Color.parseColor("#f3f5f7"));
        searchLayout.setBackgroundDrawable(shape);
        divider.setVisibility(View.VISIBLE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    private void setTitleLightStyle() {
        // Light style undoes the dark one; the system UI flags it sets leave out the
        // light-status-bar flag, so status icons return to light.
        divider.setVisibility(View.GONE);
        backIcon.setImageDrawable(ContextCompat.getDrawable(DanKeCommonColumnDetailActivity.this, R.drawable.title_back_white));
        RoundCornerDrawable shape = new RoundCornerDrawable(Color.WHITE);
        searchLayout.setBackgroundDrawable(shape);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    private void setupStatusBar() {
        Window window = getWindow();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Lollipop and later: drop translucent flags, let content draw behind the status bar
            // and paint the bar itself transparent.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            ViewGroup mContentView = (ViewGroup) findViewById(Window.ID_ANDROID_CONTENT);
            View mChildView = mContentView.getChildAt(0);
            // Only applies when the content view already has a child at this point.
            if (mChildView != null) {
                mChildView.setFitsSystemWindows(true);
            }
        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 透明状态栏
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup mContentView = (ViewGroup) findViewById(Window.ID_ANDROID_CONTENT);

            View mChildView = mContentView.getChildAt(0);
            if (mChildView != null) {
                mChildView.setFitsSystemWindows(true);
            }

            // 状态栏高度占位布局
            View statusBarView = new View(this);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(this));
            statusBarView.setLayoutParams(layoutParams);
            statusBarView.setBackgroundColor(Color.TRANSPARENT);
            mContentView.addView(statusBarView);
        }
    }

    /**
     * Adds spacing only to SHAPE rows: 5dp below each and 10dp on the left by default; every other
     * row keeps the offsets from the base call.
     */
    private class ShapeItemDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            int itemPosition = parent.getChildLayoutPosition(view);

            if ("SHAPE".equalsIgnoreCase(dataList.get(itemPosition).type)) {
                int left = Util.dip2px(10);
                int right = 0;
                int bottom = Util.dip2px(5);

                // SINGLE shapes get 20dp on both sides; other types are spaced by their data
                // position from the adapter, and a negative data position leaves the defaults.
                if ("SINGLE".equalsIgnoreCase(dataList.get(itemPosition).shapeBeanItem.type)) {
                    left = Util.dip2px(20);
                    right = Util.dip2px(20);
                } else if (adapter.toDataPosition(itemPosition) >= 0) {
                    int dataPosition = adapter.toDataPosition(itemPosition);

                    // Data position 0 gets the 20dp outer left margin; for DOUBLE rows position 1
                    // gets 20dp on the right and 3dp on the left, and for any other type position
                    // 2 gets 20dp on the right and none on the left.
                    if (dataPosition == 0) {
                        left = Util.dip2px(20);
                    } else if ("DOUBLE".equalsIgnoreCase(dataList.get(itemPosition).shapeBeanItem.type)) {
                        if (dataPosition == 1) {
                            right = Util.dip2px(20);
                            left = Util.dip2px(3);
                        }
                    } else {
                        if (dataPosition == 2) {
                            right = Util.dip2px(20);
                            left = 0;
                        }
                    }
                }

                outRect.left = left;
                outRect.right = right;
                outRect.bottom = bottom;
            }
        }
    }

    /**
     * Returned to the ScrollableLayout helper registered in initView, so the header collapses in
     * step with this list's scrolling.
     */
    @Override
    public View getScrollableView() {
        return recyclerView;
    }

}
