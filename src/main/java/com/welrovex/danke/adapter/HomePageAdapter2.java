/*
 * Builds the rows of a home page list for a ListView-style adapter, where the itemType of each
 * HomePageBean, from 0 to 14, picks both a layout and a binding branch in getView. getView reuses
 * a convertView only if it holds a ViewHolder tagged under a key for that same type; otherwise it
 * inflates the matching layout. Each branch then casts item.object to the bean it expects and
 * fills views, nested RecyclerView grids and click handlers that open screens through
 * CommonUtils.navigateByType or specific activities. Live rows start CountDownTimers kept in
 * countDownTimers, which cancelAllTimers stops. Free-class header rows play audio from a list
 * cached on item.arg1, or fetch it through playFreeAlbum, which caches the result there for later
 * taps.
 */
package com.welrovex.danke.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.CategoryActivity;
import com.welrovex.danke.activity.DankeReadingActivity;
import com.welrovex.danke.activity.LoginFirstActivity;
import com.welrovex.danke.activity.RechargeBookVipActivity;
import com.welrovex.danke.activity.StudyAudioActivity;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.base.BaseRecyclerAdapter;
import com.welrovex.danke.base.ItemListAdapter;
import com.welrovex.danke.bean.HomePageBean;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.GetFreeClassAudioListData;
import com.welrovex.danke.net.data.GetFreeClassListData;
import com.welrovex.danke.net.data.GetHomePageData;
import com.welrovex.danke.net.data.GetOpenClassListData;
import com.welrovex.danke.net.data.GetRecAudioAlbumListData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.DateUtils;
import com.welrovex.danke.widget.BannerViewItem;
import com.welrovex.danke.widget.BetterRecyclerView;
import com.welrovex.danke.widget.BookThemeItemView;
import com.welrovex.danke.widget.FixRecyclerView;
import com.welrovex.danke.widget.HomeFreeClassViewRC;
import com.welrovex.danke.widget.StrikeTextView;
import com.welrovex.danke.widget.TextBannerView;
import com.welrovex.danke.widget.audio.AudioServiceClient;
import com.welrovex.danke.widget.banner.CycleViewPager;
import com.welrovex.danke.widget.grid.GridDivider;
import com.welrovex.danke.widget.selectRound.CircleImageView;
import com.welrovex.danke.widget.selectRound.RoundedImageView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class HomePageAdapter2 extends ItemListAdapter<HomePageBean> {
    /**
     * Set once in the constructor and passed unchanged to CategoryActivity when the show-more link
     * of a section header is tapped.
     */
    private final String pageSource;
    /**
     * Reused page list for the carousel row. It is cleared and refilled when a carousel row binds
     * with isFirstLoadData set, then handed to CycleViewPager.setData, so carousel rows of this
     * adapter share one list.
     */
    private final ArrayList<View> bannerViews = new ArrayList<>();
    /**
     * One divider object with 5dp spacing in both directions, shared by the square-block grids.
     * Because the same instance goes onto more than one RecyclerView, getView removes it before
     * adding it, so a grid never holds it twice.
     */
    private final GridDivider itemDecoration = new GridDivider.Builder()
            .setOrientation(1)
            .setDividerHeight(CommonUtils.dpToPx(5))
            .setDividerWidth(CommonUtils.dpToPx(5)).build();

    /**
     * Running live countdowns, keyed by the hashCode of the status TextView each one writes into.
     * A recycled live row looks up its own status view's key and cancels the timer left over from
     * the item it showed before.
     */
    private final SparseArray<CountDownTimer> countDownTimers = new SparseArray<>();

    public HomePageAdapter2(String pageSource) {
        // The source label is kept only for forwarding to CategoryActivity; it plays no part in
        // layout choice.
        this.pageSource = pageSource;
    }

    /**
     * 停止所有倒计时
     */
    public void cancelAllTimers() {
        if (countDownTimers == null) {
            return;
        }
        // Walks the sparse array by index and cancels the timer stored under each key. Entries are
        // left in place, so a later bind of a live row still finds its old timer and replaces it.
        // Cancelling matters because a finished timer calls notifyDataSetChanged on this adapter.
        int count = countDownTimers.size();
        for (int i=0; i<count; i++){
            CountDownTimer timer = countDownTimers.get(countDownTimers.keyAt(i));
            if (timer != null) {
                timer.cancel();
            }
        }
    }

    /**
     * A single holder class serves every row layout. The constructor looks up the ids of all
     * layouts, and any id missing from the inflated layout leaves its field null, so a getView
     * branch may only touch the fields that belong to its own layout.
     */
    private static class ViewHolder {
        //h1
        public TextView title;
        /**
         * In header rows this link is either VISIBLE with a click handler or INVISIBLE, which
         * keeps its space in the row.
         */
        public LinearLayout showMoreView;
        public LinearLayout rootView;
        //h2 直播
        public RoundedImageView liveCover;
        public TextView liveTitle;
        public TextView liveStartTime;
        public TextView liveBoughtCount;
        public TextView liveStatus;
        public LinearLayout liveRoot;
        //h4 方块
        public FixRecyclerView singleDoubleList;
        //h5 大咖专栏
        public BetterRecyclerView bigCafeList;
        //h6 内容专辑
        public RoundedImageView courseCover;
        public TextView courseNameView;
        public TextView courseDescView;
        public TextView courseAuthorView;
        public TextView coursePriceView;
        public StrikeTextView originalPriceView;
        public TextView courseBoughtCount;
        public View courseDivider;
        //h3 图书
        public BookThemeItemView bookAlbumView;
        public LinearLayout bookNoLoginView;
        public LinearLayout bookExpiredView;
        public TextView bookExpiredText;
        public TextView bookNoLoginText;

        //h7 公开课
        public LinearLayout openClassRoot;
        public TextView openClassTag;
        public TextView openClassAlbumTitle;
        public TextView openClassCourseTitle;
        public TextView openClassTimeDesc;
        //h8 免费课标题
        public CircleImageView freeClassAvatar;
        public LinearLayout freeClassRoot;
        public TextView freeClassAlbumTitle;
        public LinearLayout freeClassLookAll;
        public View freeClassDivider;
        //h8检索
        public HomeFreeClassViewRC freeClassView;
        //h1-2跟随其他布局
        public TextView desc;
        //h9访谈
        public BetterRecyclerView fangTanList;
        //h10阅读
        public RoundedImageView readingOne;
        public RoundedImageView readingTwo;
        public RoundedImageView readingThree;
        public RoundedImageView readingFour;
        public RoundedImageView readingFive;
        public ImageView readingBottom;
        //双列通用
        public FixRecyclerView doubleCommonList;
        //h13轮播
        public CycleViewPager cycleViewPager;
        //h14头条
        public TextBannerView textBanner;

        /**
         * Runs once per inflated view. The holder is then stored as a tag on that view, so
         * rebinding the same view skips every findViewById lookup.
         */
        public ViewHolder(View convertView){
            //h1
            title = (TextView) convertView.findViewById(R.id.h1_tv_title);
            showMoreView = (LinearLayout) convertView.findViewById(R.id.h1_rv_show_more);
            rootView = (LinearLayout) convertView.findViewById(R.id.h1_ll_root);

            //h2
            liveCover = (RoundedImageView) convertView.findViewById(R.id.h2_live_cover);
            liveTitle = (TextView) convertView.findViewById(R.id.h2_live_title);
            liveStartTime = (TextView) convertView.findViewById(R.id.h2_live_starttime);
            liveBoughtCount = (TextView) convertView.findViewById(R.id.h2_live_bought_count);
            liveStatus = (TextView) convertView.findViewById(R.id.h2_live_status);
            liveRoot = (LinearLayout)convertView.findViewById(R.id.h2_ll_root);

            //h4
            singleDoubleList = (FixRecyclerView) convertView.findViewById(R.id.h4_single_double);

            //h5
            bigCafeList = (BetterRecyclerView) convertView.findViewById(R.id.h5_big_cafe);

            //h6
            courseCover = (RoundedImageView) convertView.findViewById(R.id.h6_cover);
            courseNameView = (TextView) convertView.findViewById(R.id.h6_title);
            courseDescView = (TextView) convertView.findViewById(R.id.h6_desc);
            courseAuthorView = (TextView) convertView.findViewById(R.id.h6_author);
            coursePriceView = (TextView) convertView.findViewById(R.id.h6_course_count_price);
            originalPriceView = (StrikeTextView) convertView.findViewById(R.id.h6_course_original_price);
            courseBoughtCount = (TextView) convertView.findViewById(R.id.h6_bought_count);
            courseDivider = convertView.findViewById(R.id.h6_div);

            //h3
            bookAlbumView = (BookThemeItemView) convertView.findViewById(R.id.h3_book_album_view);
            bookNoLoginView = (LinearLayout) convertView.findViewById(R.id.h3_nologin);
            bookExpiredView = (LinearLayout) convertView.findViewById(R.id.h3_login_expired);
            bookExpiredText = (TextView) convertView.findViewById(R.id.h3_login_expired_tv);
            bookNoLoginText = (TextView) convertView.findViewById(R.id.h3_nologin_tv);

            //h7
            openClassRoot = (LinearLayout) convertView.findViewById(R.id.h7_open_class_root);
            openClassTag = (TextView) convertView.findViewById(R.id.h7_tag);
            openClassAlbumTitle = (TextView) convertView.findViewById(R.id.h7_album_title);
            openClassCourseTitle = (TextView) convertView.findViewById(R.id.h7_course_title);
            openClassTimeDesc = (TextView) convertView.findViewById(R.id.h7_time_desc);

            //h8
            freeClassAvatar = (CircleImageView) convertView.findViewById(R.id.h8t_avatar);
            freeClassRoot = (LinearLayout) convertView.findViewById(R.id.h8t_free_class_root);
            freeClassAlbumTitle = (TextView) convertView.findViewById(R.id.h8t_album_title);
            freeClassLookAll = (LinearLayout) convertView.findViewById(R.id.h8t_look_all);
            freeClassDivider = convertView.findViewById(R.id.h8t_divider);
            //h8-item
            freeClassView = (HomeFreeClassViewRC)convertView.findViewById(R.id.h8i_freeclassview);

            //h1-2
            desc = (TextView) convertView.findViewById(R.id.h1_tv_desc);
            //h9
            fangTanList = (BetterRecyclerView) convertView.findViewById(R.id.h9_fang_tan);

            //h10
            readingOne = (RoundedImageView) convertView.findViewById(R.id.h10_reading_one);
            readingTwo = (RoundedImageView) convertView.findViewById(R.id.h10_reading_two);
            readingThree = (RoundedImageView) convertView.findViewById(R.id.h10_reading_three);
            readingFour = (RoundedImageView) convertView.findViewById(R.id.h10_reading_four);
            readingFive = (RoundedImageView) convertView.findViewById(R.id.h10_reading_five);
            readingBottom = (ImageView) convertView.findViewById(R.id.h10_reading_bottom);
            //双列通用
            doubleCommonList = (FixRecyclerView) convertView.findViewById(R.id.h11_double_common);
            //h13
            cycleViewPager = (CycleViewPager) convertView.findViewById(R.id.cycleViewPager);
            //h14
            textBanner = (TextBannerView)convertView.findViewById(R.id.vb_text);
        }
    }

    //h4
    private SingleDoubleAdapter shapeAdapter;
    //h9
    private InterviewAdapter interviewAdapter;
    //h5
    private BigCafeAdapter specialAdapter;

    /**
     * ListView keeps a separate recycle pool for each value that getItemViewType returns. The
     * count must stay above the largest itemType in use, which is 14 here.
     */
    @Override
    public int getViewTypeCount() {
        return 15;
    }

    /**
     * The type comes straight from the bean, so whoever builds the HomePageBean list decides which
     * layout and branch each row uses.
     */
    @Override
    public int getItemViewType(int position) {
        HomePageBean bean = getItem(position);
        return bean.itemType;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Starts as the recycled view and is replaced only when a new layout is inflated below.
        View retval = convertView;
        final int viewType = getItemViewType(position);
        ViewHolder holder;
        // The holder is tagged under R.id.holder_btn_next + viewType. A view inflated for type 4
        // keeps its holder under the key for 4, and looking it up under another type's key gives
        // null, which forces a fresh inflate. The assignment inside the condition both tests the
        // tag and fills holder for reuse.
        if (convertView == null || (holder = (ViewHolder) convertView.getTag(R.id.holder_btn_next + viewType)) == null) {
            // Layout names follow the h-labels of the comments, not the type numbers. Type 2
            // inflates item4, type 3 item5, type 4 item6 and type 5 item3.
            if (viewType == 0) {
                // Inflating with a null root returns an unattached view. The ListView attaches it
                // when getView returns.
                retval = View.inflate(parent.getContext(), R.layout.home_page_item1, null);
                holder = new ViewHolder(retval);
            } else if (viewType == 1) {
                retval = View.inflate(parent.getContext(), R.layout.home_page_item2, null);
                holder = new ViewHolder(retval);
            } else if (viewType == 2) {
                retval = View.inflate(parent.getContext(), R.layout.home_page_item4, null);
                holder = new ViewHolder(retval);
            } else if (viewType == 3) {
                retval = View.inflate(parent.getContext(), R.layout.home_page_item5, null);
                holder = new ViewHolder(retval);
            } else if (viewType == 4) {
                retval = View.inflate(parent.getContext(), R.layout.home_page_item6, null);
                holder = new ViewHolder(retval);
            } else if (viewType == 5) {
                retval = View.inflate(parent.getContext(), R.layout.home_page_item3, null);
                holder = new ViewHolder(retval);
            } else if (viewType == 6) {
                retval = View.inflate(parent.getContext(), R.layout.home_page_item7, null);
                holder = new ViewHolder(retval);
            }
            // h8 头部
            else if (viewType == 7) {
                retval = View.inflate(parent.getContext(), R.layout.home_page_item8_title_rc, null);
                holder = new ViewHolder(retval);
            }
            //h8 item
            else if (viewType == 8){
                retval = View.inflate(parent.getContext(), R.layout.home_page_item8_item_rc, null);
                holder = new ViewHolder(retval);
            }
            //h9 访谈
            else if (viewType == 9){
                retval = View.inflate(parent.getContext(), R.layout.home_page_item9, null);
                holder = new ViewHolder(retval);
            }
            //h10 阅读
            else if (viewType == 10){
                retval = View.inflate(parent.getContext(), R.layout.home_page_item10, null);
                holder = new ViewHolder(retval);
            }
            //h11 双列通用
            else if (viewType == 11){
                retval = View.inflate(parent.getContext(), R.layout.home_page_item11, null);
                holder = new ViewHolder(retval);
            }
            //h11 双列通用
            else if (viewType == 12){
                // Same layout as type 11. The square or rectangle look comes from the mode string
                // given to CategoryGridAdapter when binding.
                retval = View.inflate(parent.getContext(), R.layout.home_page_item11, null);
                holder = new ViewHolder(retval);
            }
            //h13 轮播
            else if (viewType == 13){
                retval = View.inflate(parent.getContext(), R.layout.home_page_item13, null);
                holder = new ViewHolder(retval);
            }
            //h14 头条
            else if (viewType == 14){
                retval = View.inflate(parent.getContext(), R.layout.home_page_item14, null);
                holder = new ViewHolder(retval);
            }else {
                holder = null;
            }
            // The new view carries its holder under the key for its type, so the next time this
            // view is recycled for the same type the inflate step is skipped.
            retval.setTag(R.id.holder_btn_next + viewType, holder);
        }

        // Binding below runs both for fresh and recycled views, so each branch must set every view
        // state it uses, or values from a previous item stay visible.
        final HomePageBean item = getItem(position);
        //h1-1
        if (viewType == 0) {
            // Section header row: title and subtitle come straight from the bean.
            holder.title.setText(item.title);
            holder.desc.setText(item.subtitle);

            if (item.isShowMore){
                holder.showMoreView.setVisibility(View.VISIBLE);
                // A new listener is attached on each bind and captures this position's item, so a
                // recycled header opens the current item's target, not the old one.
                holder.showMoreView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v) {
                        // The categoryId picks the target. -6 navigates to the target inside the
                        // InterviewBean held in item.object, -7 opens the reading activity, and
                        // any other id opens CategoryActivity with the id, title, pageSource and
                        // columnType.
                        if (item.categoryId == -6) {
                            // The cast requires a header with categoryId -6 to carry an
                            // InterviewBean as its object.
                            GetHomePageData.HomePageData.InterviewBean object = (GetHomePageData.HomePageData.InterviewBean)item.object;
                            //跳转到详情页面
                            HashMap<String, Object> params = new HashMap<>();
                            params.put("targetName",object.target.targetName);
                            params.put("title",object.title);
                            CommonUtils.navigateByType(parent.getContext(),object.target.targetId,object.target.targetType,params);
                        }else if (item.categoryId == -7){
                            DankeReadingActivity.actionToDankeReadingActivity(v.getContext());
                        }else {
                            CategoryActivity.startCategoryActivity(v.getContext(), item.categoryId, item.title, pageSource, item.columnType);
                        }
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
            }else {
                holder.showMoreView.setVisibility(View.INVISIBLE);
            }

            // Columns of type book or categories (case ignored) get 20dp margins at left, top and
            // right and none at the bottom. Other columns get 20dp on all four sides. The params
            // are written back so a recycled header does not keep the margins of its previous
            // column.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.rootView.getLayoutParams();
            if ("book".equalsIgnoreCase(item.columnType) || "categories".equalsIgnoreCase(item.columnType)){
                layoutParams.setMargins(CommonUtils.dpToPx(20),CommonUtils.dpToPx(20),CommonUtils.dpToPx(20),0);
            }else {
                layoutParams.setMargins(CommonUtils.dpToPx(20),CommonUtils.dpToPx(20),CommonUtils.dpToPx(20),CommonUtils.dpToPx(20));
            }
            holder.rootView.setLayoutParams(layoutParams);

        }
        //h2-研讨会(直播)
        else if (viewType == 1) {
            // Live seminar row. The grey rounded box behind the row is rebuilt on each bind.
            GradientDrawable rootBgDrawable = CommonUtils.createCornerDrawable("#F3F5F7",4F);
            holder.liveRoot.setBackgroundDrawable(rootBgDrawable);

            // The cast requires a type 1 bean to carry a LiveBeanItem.
            GetHomePageData.HomePageData.LiveBean.LiveBeanItem object = (GetHomePageData.HomePageData.LiveBean.LiveBeanItem) item.object;

            GradientDrawable drawable = CommonUtils.createCornerDrawable("#F5F5F5",0F);
            // A grey background shows behind the cover while the image loads.
            holder.liveCover.setBackgroundDrawable(drawable);

            // holder is not final, so this final copy is what the Glide listener and the timer can
            // capture.
            final ViewHolder holderRef = holder;
            // When the image is ready the grey background is swapped for a transparent one. Both
            // callbacks return false, so Glide still puts the image, or its failure handling, into
            // the view. After a failed load the grey stays.
            com.bumptech.glide.Glide.with(parent.getContext()).load(object.cover).listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                @Override
                public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                    holderRef.liveCover.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    return false;
                }

                @Override
                public boolean onLoadFailed(@Nullable com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }
            }).into(holder.liveCover);
            holder.liveTitle.setText(object.title);
            holder.liveBoughtCount.setText(object.boughtCount);

            //开始时间
            holder.liveStartTime.setText("开始时间："+ DateUtils.formatDate(object.startTime,"MM.dd HH:mm"));
            //状态设置
            CountDownTimer oldTimer = countDownTimers.get(holder.liveStatus.hashCode());
            // The old countdown for this status view is cancelled first. A recycled row would
            // otherwise keep receiving text from the timer of the item it showed before.
            if (oldTimer != null){
                oldTimer.cancel();
            }

            // Three states, measured against DateUtils.getCorrectedTime: before startTime a
            // countdown runs, after endTime the row shows ended, and anything in between shows
            // live. The ended and live branches start no timer, because the old one was already
            // stopped above.
            if (DateUtils.getCorrectedTime() < object.startTime){
                holder.liveStatus.setTextColor(Color.parseColor("#FFAF0A"));
                // The timer runs for the time left until start and ticks every 5 seconds. With a
                // start 2 hours away it is created with 7,200,000 ms, and the label is refreshed
                // about every 5 s with the remaining days, hours and minutes.
                CountDownTimer countDownTimer = new CountDownTimer(object.startTime - DateUtils.getCorrectedTime(),5*1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        holderRef.liveStatus.setText("距直播 "+DateUtils.formatDaysHoursMinutes(millisUntilFinished));
                    }

                    @Override
                    public void onFinish() {
                        // When the countdown ends, the whole list rebinds. Now the current time is
                        // no longer below startTime, so this row falls through to the live or
                        // ended text.
                        notifyDataSetChanged();
                    }
                }.start();
                // Stored under the same hashCode key that was looked up above, so it replaces the
                // cancelled timer's entry.
                countDownTimers.put(holder.liveStatus.hashCode(),countDownTimer);
            }else {
                if (DateUtils.getCorrectedTime() > object.endTime){
                    holder.liveStatus.setTextColor(Color.parseColor("#808795"));
                    holder.liveStatus.setText("直播已结束");
                }else {
                    holder.liveStatus.setText("直播中");
                    holder.liveStatus.setTextColor(Color.parseColor("#FFAF0A"));
                }
            }
        }
        //h4方块
        else if (viewType == 2) {
            // The cast requires a type 2 bean to carry a ShapeBean with the items for the block
            // grid.
            final GetHomePageData.HomePageData.ShapeBean object = (GetHomePageData.HomePageData.ShapeBean) item.object;
             // Grid setup runs only while this row's grid has no adapter. After that, each bind
             // only replaces its items.
             if (EmptyUtils.isEmpty(holder.singleDoubleList.getAdapter())){
                 // Removing first keeps the shared decoration from being attached twice to the
                 // same list.
                 holder.singleDoubleList.removeItemDecoration(itemDecoration);
                 holder.singleDoubleList.addItemDecoration(itemDecoration);
                 // Two columns and a layout manager that refuses vertical scrolling, with nested
                 // scrolling off as well. The grid lays out all of its cells at full height inside
                 // the outer list row, and only the outer list scrolls.
                 GridLayoutManager layoutManager = new GridLayoutManager(parent.getContext(),2,GridLayoutManager.VERTICAL,false){
                     @Override
                     public boolean canScrollVertically() {
                         return false;
                     }
                 };
                 holder.singleDoubleList.setNestedScrollingEnabled(false);
                 holder.singleDoubleList.setLayoutManager(layoutManager);
                 // The adapter is owned by this grid. The click handler reads from rowAdapter, so
                 // it resolves the tapped index against whatever items were set on this grid last.
                 final SingleDoubleAdapter rowAdapter = new SingleDoubleAdapter(0);
                 holder.singleDoubleList.setAdapter(rowAdapter);
                 //事件
                 rowAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
                     @Override
                     public void onItemClick(int index, long id) {
                         // The tapped cell's targetId and targetType pick the screen, and its
                         // targetName and title go along as extras.
                         GetHomePageData.HomePageData.ShapeBean.ShapeBeanItem shapeItem = rowAdapter.getItem(index);
                         //跳转到详情页面
                         HashMap<String, Object> params = new HashMap<>();
                         params.put("targetName",shapeItem.targetName);
                         params.put("title",shapeItem.title);
                         CommonUtils.navigateByType(parent.getContext(),shapeItem.targetId,shapeItem.targetType,params);

                         // An analytics event named clickHome is sent with a position label, and
                         // op is added only when targetName is not empty. Any exception from
                         // building the JSON is caught and printed, so a tracking failure cannot
                         // undo the navigation that already ran.
                         try {
                             JSONObject jsonObject = new JSONObject();
                             jsonObject.put("position", "运营方块");
                             if (EmptyUtils.isNotEmpty(shapeItem.targetName))
                             jsonObject.put("op", shapeItem.targetName);
                             SensorsDataAPI.sharedInstance().track("clickHome", jsonObject);
                         }catch (Exception e){
                             com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                         }
                     }
                 });

             }
            //设置数据
            shapeAdapter = (SingleDoubleAdapter) holder.singleDoubleList.getAdapter();
            // Reads the grid's own adapter back and gives it this bean's items. The shapeAdapter
            // field ends up pointing at the adapter of whichever block grid was bound last.
            shapeAdapter.setItems(object.items);
        }
        //h5 大咖专栏
        else if (viewType == 3) {
            // The cast requires a type 3 bean to carry a SpecialBean.
            GetHomePageData.HomePageData.SpecialBean object = (GetHomePageData.HomePageData.SpecialBean) item.object;
            // The layout manager, adapter and click handler for the horizontal list are set up
            // only in the bind where specialAdapter is still null. Each later type 3 bind only
            // calls setItems on that same adapter instance.
            if (EmptyUtils.isEmpty(specialAdapter)){
                GridLayoutManager layoutManager = new GridLayoutManager(parent.getContext(),1,GridLayoutManager.HORIZONTAL,false);
                holder.bigCafeList.setLayoutManager(layoutManager);
                specialAdapter = new BigCafeAdapter(0);
                holder.bigCafeList.setAdapter(specialAdapter);
                //事件
                specialAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(int index, long id) {
                        // The tapped item is read from the shared field, so the lookup uses the
                        // items most recently set on that adapter.
                        GetHomePageData.HomePageData.SpecialBean.SpecialBeanItem lessItem = specialAdapter.getItem(index);
                        //跳转到详情页面
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("targetName",lessItem.targetName);
                        params.put("title",lessItem.title);
                        CommonUtils.navigateByType(parent.getContext(),lessItem.targetId,lessItem.targetType,params);
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("position", "大咖专栏");
                            SensorsDataAPI.sharedInstance().track("clickHome", jsonObject);
                        }catch (Exception e){
                            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                        }
                    }
                });
            }
            // Replacing the items on each bind keeps the list in step with the current bean.
            specialAdapter.setItems(object.items);
        }
        //h6 内容专辑
        else if (viewType == 4) {
            // Content album row. The cast requires a CategoriesBeanItem.
            GetHomePageData.HomePageData.CategoriesBean.CategoriesBeanItem object = (GetHomePageData.HomePageData.CategoriesBean.CategoriesBeanItem) item.object;

            //封面
            GradientDrawable drawable = CommonUtils.createCornerDrawable("#F5F5F5",4F);
            // A grey rounded background with a 4 corner radius shows behind the cover until Glide
            // fills it.
            holder.courseCover.setBackgroundDrawable(drawable);
            com.bumptech.glide.Glide.with(parent.getContext()).load(object.cover).into(holder.courseCover);
            //作者信息
            if (EmptyUtils.isNotEmpty(object.subtitle)){
                // The author and description lines are shown only when their text is not empty,
                // and are set to GONE otherwise. The line budget below depends on which of them is
                // shown.
                holder.courseAuthorView.setText(object.subtitle);
                holder.courseAuthorView.setVisibility(View.VISIBLE);
            }else {
                holder.courseAuthorView.setVisibility(View.GONE);
            }
            //描述信息
            if (EmptyUtils.isNotEmpty(object.desc)){
                holder.courseDescView.setText(object.desc);
                holder.courseDescView.setVisibility(View.VISIBLE);
            }else {
                holder.courseDescView.setVisibility(View.GONE);
            }
            //标题
            holder.courseNameView.setText(object.title);
            final ViewHolder holderRef = holder;
            // Posted so that it runs after the title has been laid out, when getLayout gives the
            // real line count. If the description is hidden, nothing changes. If the author line
            // is shown, the description gets 1 line. Without an author, the description gets 2
            // lines when the title fits on one line, and 1 line when the title wraps.
            holder.courseNameView.post(new Runnable() {
                @Override
                public void run() {
                    // The title's line count is read before the visibility checks. It only matters
                    // in the branch with no author line.
                    int count = holderRef.courseNameView.getLayout().getLineCount();
                    if (!holderRef.courseDescView.isShown()){
                        return;
                    }

                    if (holderRef.courseAuthorView.isShown()){
                        holderRef.courseDescView.setMaxLines(1);
                    }else {
                        if (count == 1){
                            holderRef.courseDescView.setMaxLines(2);
                        }else {
                            holderRef.courseDescView.setMaxLines(1);
                        }
                    }
                }
            });


            //价格
            if (EmptyUtils.isEmpty(object.price)){
                // An empty price hides both price views, including the struck-through original
                // price.
                holder.coursePriceView.setVisibility(View.GONE);
                holder.originalPriceView.setVisibility(View.GONE);
            }else {
                holder.coursePriceView.setVisibility(View.VISIBLE);
                // With a special-price description the text is that description, a space, then the
                // amount. Only the amount is sized, starting at the offset taken right after the
                // space.
                if (EmptyUtils.isNotEmpty(object.specialPriceDesc)){
                    //带特价描述的价格
                    SpannableStringBuilder spannable = new SpannableStringBuilder();
                    spannable.append(object.specialPriceDesc);
                    spannable.append(" ");
                    // If the description has 4 characters, start is 5 after the space, so the size
                    // span covers only what is appended from there on.
                    int start = spannable.length();
                    // A price of zero or less shows the free label at 18 dip, and a positive price
                    // shows the formatted amount at 20 dip. AbsoluteSizeSpan with true means the
                    // size is in dip.
                    if (object.price <= 0){
                        spannable.append("免费");
                        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(18,true);
                        spannable.setSpan(sizeSpan,start,spannable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }else {
                        // The price is passed through formatCentsToYuan as a double before
                        // display, and the same is done for the original price further down.
                        spannable.append(CommonUtils.formatCentsToYuan((double)object.price));
                        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(20,true);
                        spannable.setSpan(sizeSpan,start,spannable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        // The span is SPAN_INCLUSIVE_INCLUSIVE, so this unit character, appended
                        // right at the span's end, falls inside it and is drawn at the same 20 dip
                        // size.
                        spannable.append("元");
                    }
                    holder.coursePriceView.setText(spannable);

                    // The original price is shown, with a strike-through, only together with a
                    // special-price description.
                    holder.originalPriceView.setVisibility(View.VISIBLE);
                    holder.originalPriceView.setText(CommonUtils.formatCentsToYuan((double)object.originalPrice)+"元");
                }else {
                    // Without a special-price description, the amount span starts at offset 0 and
                    // no original price is shown.
                    SpannableStringBuilder spannable = new SpannableStringBuilder();

                    // Same free or amount choice as above. With no prefix the span covers the text
                    // from its first character.
                    if (object.price <= 0){
                        spannable.append("免费");
                        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(18,true);
                        spannable.setSpan(sizeSpan,0,spannable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }else {
                        spannable.append(CommonUtils.formatCentsToYuan((double)object.price));
                        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(20,true);
                        spannable.setSpan(sizeSpan,0,spannable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        spannable.append("元");

                    }
                    holder.coursePriceView.setText(spannable);
                    holder.originalPriceView.setVisibility(View.GONE);
                }
            }
            //购买数量
            holder.courseBoughtCount.setText(object.boughtCount);


            // The last row of a group hides its divider with INVISIBLE, so the row height does not
            // change.
            if (item.isLastItem){
                holder.courseDivider.setVisibility(View.INVISIBLE);
            }else {
                holder.courseDivider.setVisibility(View.VISIBLE);
            }
        }
        //h3 图书馆
        else if (viewType == 5){
            // Book library row. The cast requires a BookBean.
            GetHomePageData.HomePageData.BookBean object = (GetHomePageData.HomePageData.BookBean) item.object;
            UserSessionManager.getInstance();
            // Logged-in users never see the login prompt. The expiry banner shows only when vip is
            // present and leftDays is from 1 to 3. With leftDays 2 the banner shows the remaining
            // 2 days, and with leftDays 0 or 4 it is hidden.
            if (UserSessionManager.isLoggedIn()){
                holder.bookNoLoginView.setVisibility(View.GONE);

                //vip判断
                if (EmptyUtils.isNotEmpty(object.vip) && object.vip.leftDays > 0 && object.vip.leftDays <= 3){
                    // Tapping the banner opens the VIP recharge screen with this bean's vip data.
                    holder.bookExpiredText.setText("| 剩余"+object.vip.leftDays+"天");
                    holder.bookExpiredView.setVisibility(View.VISIBLE);
                    holder.bookExpiredView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @SensorsDataInstrumented
                        public void onClick(View v) {
                            RechargeBookVipActivity.actionToBookVipActivity(parent.getContext(),object.vip);
                            SensorsDataAutoTrackHelper.trackViewOnClick(v);
                        }
                    });
                }else {
                    holder.bookExpiredView.setVisibility(View.GONE);
                }
            }else {
                // Logged-out users see the bean's tips text in the login prompt and never the
                // expiry banner. Tapping the prompt opens the login screen.
                holder.bookNoLoginText.setText(object.tips);
                holder.bookNoLoginView.setVisibility(View.VISIBLE);
                holder.bookExpiredView.setVisibility(View.GONE);
                holder.bookNoLoginView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v) {
                        LoginFirstActivity.startLoginFirstActivity(v.getContext(), false, 1);
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
            }

            // The theme is bound with its animation flag on, on each bind of this row.
            holder.bookAlbumView.bindThemeAnimated(object.theme,true);
            //设置是否过期
            if (object.vip != null) {
                holder.bookAlbumView.setVipExpired(object.vip.hasExpired);
            }else {
                holder.bookAlbumView.setVipExpired(true);
            }
        }
        //h7 公开课
        else if (viewType == 6){
            // Open class row. The cast requires an OpenClassDataBean from the open class list.
            final GetOpenClassListData.OpenClassListData.OpenClassDataBean object = (GetOpenClassListData.OpenClassListData.OpenClassDataBean) item.object;

            // itemSize holds the number of rows in this open class group. One row gets a full
            // border and a 20dp bottom margin. In a longer group the first row gets the top
            // border, the last row gets the bottom border and the 20dp bottom margin, and middle
            // rows get the side border, so a group of 3 reads top, other, bottom as one framed
            // block.
            int openClassType = item.itemSize;
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.openClassRoot.getLayoutParams();
            if (openClassType == 1){
                holder.openClassRoot.setBackgroundResource(R.drawable.stroke_all);
                layoutParams.setMargins(CommonUtils.dpToPx(20),0,CommonUtils.dpToPx(20),CommonUtils.dpToPx(20));
            }else {
                if (item.isFirstItem){
                    holder.openClassRoot.setBackgroundResource(R.drawable.stroke_top);
                    layoutParams.setMargins(CommonUtils.dpToPx(20),0,CommonUtils.dpToPx(20),0);
                }else if (item.isLastItem){
                    holder.openClassRoot.setBackgroundResource(R.drawable.stroke_bottom);
                    layoutParams.setMargins(CommonUtils.dpToPx(20),0,CommonUtils.dpToPx(20),CommonUtils.dpToPx(20));
                }else {
                    holder.openClassRoot.setBackgroundResource(R.drawable.stroke_other);
                    layoutParams.setMargins(CommonUtils.dpToPx(20),0,CommonUtils.dpToPx(20),0);
                }
            }
            // Margins are written back on each bind because a recycled row may have held a
            // different place in its group.
            holder.openClassRoot.setLayoutParams(layoutParams);

            //sub padding
            holder.openClassRoot.setPadding(CommonUtils.dpToPx(15),CommonUtils.dpToPx(15),CommonUtils.dpToPx(15),0);

            //数据设置
            GradientDrawable tagBg = CommonUtils.createCornerDrawable(object.tagColor,2);
            // The tag background takes its color from the bean's tagColor with a corner radius of
            // 2.
            ViewCompat.setBackground(holder.openClassTag, tagBg);
            holder.openClassTag.setText(object.tag);

            holder.openClassAlbumTitle.setText(object.albumTitle);
            holder.openClassCourseTitle.setText(object.courseTitle);
            holder.openClassTimeDesc.setText(object.startDateDesc);
        }
        //h8免费课 标题
        else if (viewType == 7){
            // Free class header row. The cast requires a FreeClassDataBean.
            final GetFreeClassListData.FreeClassListData.FreeClassDataBean object = (GetFreeClassListData.FreeClassListData.FreeClassDataBean) item.object;
            //封面
            GradientDrawable coverBgDrawable = CommonUtils.createCornerDrawable("#F5F5F5",50F);
            // A round grey background with radius 50 shows behind the avatar until the picture
            // loads.
            ViewCompat.setBackground(holder.freeClassAvatar, coverBgDrawable);

            // The look-all button gets a rounded background with radius 30.
            GradientDrawable freeClassLookAll = CommonUtils.createCornerDrawable("#FFFFAF0A",30F);
            holder.freeClassLookAll.setBackgroundDrawable(freeClassLookAll);

            // dontAnimate keeps Glide from playing a transition into the circular image view.
            com.bumptech.glide.Glide.with(parent.getContext()).load(object.pic).dontAnimate()
                    .into(holder.freeClassAvatar);
            holder.freeClassAlbumTitle.setText(object.title);

            // The first header hides the divider above it, and later headers show it.
            if (item.isFirstItem){
                holder.freeClassDivider.setVisibility(View.GONE);
            }else {
                holder.freeClassDivider.setVisibility(View.VISIBLE);
            }

            // Tapping the header opens the free audio study screen for this album id.
            holder.freeClassRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    StudyAudioActivity.startFreeStudyAudioActivity(parent.getContext(), object.albumId);
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });

            // The look-all button plays the album, starting from findPlayingIndex. If item.arg1
            // already holds a MusicInfo list from an earlier fetch, it plays that at once. If not,
            // playFreeAlbum fetches the list and caches it on the same item.
            holder.freeClassLookAll.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    //播放数据
                    ArrayList<MusicInfo> audios = (ArrayList<MusicInfo>) (item.arg1);
                    // The unchecked cast requires arg1 to be null or an ArrayList of MusicInfo.
                    if (EmptyUtils.isNotEmpty(audios)){
                        AudioServiceClient.playList(audios,findPlayingIndex(object));
                    }else {
                        playFreeAlbum(v.getContext(),item);
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        }
        //h8 检索 item
        else if (viewType == 8){
            // Free class items are drawn entirely by HomeFreeClassViewRC from the bean.
            holder.freeClassView.setDataBean(item);
        }
        //h9 访谈
        else if (viewType == 9){
            // Interview row. The cast requires an InterviewBean.
            GetHomePageData.HomePageData.InterviewBean object = (GetHomePageData.HomePageData.InterviewBean) item.object;

            // As with the type 3 list, setup happens only in the bind where interviewAdapter is
            // still null. Later binds only replace the items.
            if (EmptyUtils.isEmpty(interviewAdapter)){
                GridLayoutManager layoutManager = new GridLayoutManager(parent.getContext(),1,GridLayoutManager.HORIZONTAL,false);
                holder.fangTanList.setLayoutManager(layoutManager);
                interviewAdapter = new InterviewAdapter(0);
                holder.fangTanList.setAdapter(interviewAdapter);
                interviewAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(int index, long id) {
                        // Navigation uses the nested target of the tapped item, and its title goes
                        // along as an extra.
                        GetHomePageData.HomePageData.InterviewBean.ItemsBean object = interviewAdapter.getItem(index);
                        //跳转到详情页面
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("targetName",object.target.targetName);
                        params.put("title",object.title);
                        CommonUtils.navigateByType(parent.getContext(),object.target.targetId,object.target.targetType,params);
                    }
                });
            }
            interviewAdapter.setItems(object.items);
        }
        //h10 阅读
        else if (viewType == 10){
            // Reading row. The cast requires a ReadingBean, whose annualPlan image fills the
            // bottom banner over a grey placeholder.
            final GetHomePageData.HomePageData.ReadingBean object = (GetHomePageData.HomePageData.ReadingBean) item.object;

            //数据设置
            com.bumptech.glide.Glide.with(parent.getContext()).load(object.annualPlan).placeholder(new ColorDrawable(Color.parseColor("#F5F5F5"))).into(holder.readingBottom);
            // Tapping the bottom banner opens the reading activity.
            holder.readingBottom.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    DankeReadingActivity.actionToDankeReadingActivity(parent.getContext());
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });

            //设置书籍数据
            holder.readingOne.setImageDrawable(null);
            holder.readingTwo.setImageDrawable(null);
            holder.readingThree.setImageDrawable(null);
            holder.readingFour.setImageDrawable(null);
            holder.readingFive.setImageDrawable(null);

            // Clearing the five covers and their listeners first means slots without an item in
            // this bean stay blank and untappable. A recycled row does not keep the previous
            // item's covers or targets.
            holder.readingOne.setOnClickListener(null);
            holder.readingTwo.setOnClickListener(null);
            holder.readingThree.setOnClickListener(null);
            holder.readingFour.setOnClickListener(null);
            holder.readingFive.setOnClickListener(null);

            // Slot i takes item i for i from 0 to 4. Items past the fifth are skipped. With 3
            // items, slots one to three get covers and clicks, and slots four and five stay empty.
            for (int i=0; i<object.items.size(); i++) {
                final GetHomePageData.HomePageData.ReadingBean.ItemsBean bean = object.items.get(i);
                // One listener per item, capturing that item's target.
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v) {
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("targetName",bean.target.targetName);
                        // The title extra comes from the reading bean as a whole, not from the
                        // tapped book.
                        params.put("title",object.title);
                        CommonUtils.navigateByType(parent.getContext(),bean.target.targetId,bean.target.targetType,params);
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                };

                // Glide loads the book cover into the slot that matches its index.
                if (i == 0){
                    com.bumptech.glide.Glide.with(parent.getContext()).load(bean.cover).into(holder.readingOne);
                    holder.readingOne.setOnClickListener(clickListener);
                }else if (i == 1){
                    com.bumptech.glide.Glide.with(parent.getContext()).load(bean.cover).into(holder.readingTwo);
                    holder.readingTwo.setOnClickListener(clickListener);
                }else if (i == 2){
                    com.bumptech.glide.Glide.with(parent.getContext()).load(bean.cover).into(holder.readingThree);
                    holder.readingThree.setOnClickListener(clickListener);
                }else if (i == 3){
                    com.bumptech.glide.Glide.with(parent.getContext()).load(bean.cover).into(holder.readingFour);
                    holder.readingFour.setOnClickListener(clickListener);
                }else if (i == 4){
                    com.bumptech.glide.Glide.with(parent.getContext()).load(bean.cover).into(holder.readingFive);
                    holder.readingFive.setOnClickListener(clickListener);
                }
            }
        }
        //h11 双列通用-正方形
        else if (viewType == 11){
            // Square double grid row. The cast requires a CategoriesBean with items.
            final GetHomePageData.HomePageData.CategoriesBean object = (GetHomePageData.HomePageData.CategoriesBean) item.object;

                 // Each bind builds a new two-column layout manager and adapter and sets them on
                 // the grid. The grid refuses vertical scrolling, so its height follows its
                 // content inside the outer list.
                 GridLayoutManager layoutManager = new GridLayoutManager(parent.getContext(),2,GridLayoutManager.VERTICAL,false){
                     @Override
                     public boolean canScrollVertically() {
                         return false;
                     }
                 };
                 holder.doubleCommonList.setNestedScrollingEnabled(false);
                 holder.doubleCommonList.setLayoutManager(layoutManager);
                 // The mode string given to CategoryGridAdapter picks square cells here and
                 // rectangle cells in type 12.
                 final CategoryGridAdapter categoryAdapter = new CategoryGridAdapter(0, "squares");
                 holder.doubleCommonList.setAdapter(categoryAdapter);
                 //事件
                 categoryAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
                     @Override
                     public void onItemClick(int index, long id) {
                         GetHomePageData.HomePageData.CategoriesBean.CategoriesBeanItem commonItem = categoryAdapter.getItem(index);
                         //跳转到详情页面
                         HashMap<String, Object> params = new HashMap<>();
                         params.put("targetName",commonItem.targetName);
                         params.put("title",commonItem.title);
                         CommonUtils.navigateByType(parent.getContext(),commonItem.targetId,commonItem.targetType,params);
                     }
                 });
                 // The new adapter receives this bean's items after its click handler is attached.
                 categoryAdapter.setItems(object.items);
        }
        //h12 双列通用-长方形
        else if (viewType == 12){
            // Rectangle double grid row. It matches type 11 except for the adapter mode string.
            final GetHomePageData.HomePageData.CategoriesBean object = (GetHomePageData.HomePageData.CategoriesBean) item.object;

            // Each bind creates a new layout manager and adapter for the grid, as in type 11.
            GridLayoutManager layoutManager = new GridLayoutManager(parent.getContext(),2,GridLayoutManager.VERTICAL,false){
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };
            holder.doubleCommonList.setNestedScrollingEnabled(false);
            holder.doubleCommonList.setLayoutManager(layoutManager);

            // The rectangles mode picks the cell shape inside CategoryGridAdapter.
            final CategoryGridAdapter categoryAdapter = new CategoryGridAdapter(0, "rectangles");
            holder.doubleCommonList.setAdapter(categoryAdapter);
            //事件
            categoryAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int index, long id) {
                    GetHomePageData.HomePageData.CategoriesBean.CategoriesBeanItem commonItem = categoryAdapter.getItem(index);
                    //跳转到详情页面
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("targetName",commonItem.targetName);
                    params.put("title",commonItem.title);
                    CommonUtils.navigateByType(parent.getContext(),commonItem.targetId,commonItem.targetType,params);
                }
            });
            categoryAdapter.setItems(object.items);
        }
        //h13 轮播
        else if (viewType == 13){
            // Carousel row. The cast requires a BannerBean whose items hold the pages.
            GetHomePageData.HomePageData.BannerBean object = (GetHomePageData.HomePageData.BannerBean) item.object;
            // Pages are built only while the bean's isFirstLoadData is true. After that the flag
            // is cleared, and later binds of the same bean leave the pager alone.
            if (item.isFirstLoadData) {
                bannerViews.clear();

                // One page or fewer turns off auto cycling, locks swiping and hides the indicator
                // dots. Two or more pages turn all three back on.
                if (object.items.size() <= 1) {
                    holder.cycleViewPager.setWheel(false); // 单页不循环滚动
                    holder.cycleViewPager.setLocked(true);// 单页禁止滚动
                    holder.cycleViewPager.getindicatorLayout().setVisibility(View.GONE);
                } else {
                    holder.cycleViewPager.setWheel(true);//当且仅当多页的时候，才可以自动轮播
                    holder.cycleViewPager.setLocked(false);//当且仅当多页的时候，才可以滚动
                    holder.cycleViewPager.getindicatorLayout().setVisibility(View.VISIBLE);//多页的时候才显示索引点
                }

                // 首尾各多加一页，用于循环滚动
                for (int i = 0; i < object.items.size() + 2; i++) {
                    // Page i takes item i-1, and the two end pages copy the last and the first
                    // item. With 3 items the 5 pages use indices 2, 0, 1, 2, 0. With 1 item all 3
                    // pages use index 0. The list must hold at least one item, because the first
                    // page reads index size-1.
                    int index = 0;
                    if (i == 0) {
                        index = object.items.size() - 1;
                    } else if (i == object.items.size() + 1) {
                        index = 0;
                    } else {
                        index = i - 1;
                    }
                    // A new BannerViewItem is made for each page and fed its item before it joins
                    // bannerViews.
                    GetHomePageData.HomePageData.BannerBean.BannerBeanItem lessItem = object.items.get(index);
                    BannerViewItem bannerItem = new BannerViewItem(parent.getContext());
                    bannerItem.setDataBean(lessItem);
                    bannerViews.add(bannerItem);
                }
                //设置轮播数据
                holder.cycleViewPager.setData(bannerViews);
                // Clearing the flag on the bean, not on the view, means a later
                // notifyDataSetChanged keeps the existing pages.
                item.isFirstLoadData = false;
            }
        }
        //h14 头条
        else if (viewType == 14){
            // Headline row. The unchecked cast requires the object to be an ArrayList of
            // ScrollsBean.
            ArrayList<GetHomePageData.HomePageData.ScrollsBean> textArray = (ArrayList<GetHomePageData.HomePageData.ScrollsBean>) item.object;
            // Headlines are pushed to the banner only on the first bind of this bean.
            if (item.isFirstLoadData) {
                holder.textBanner.setDatas(textArray);
                item.isFirstLoadData = false;
            }
        }

        // Returns the reused or newly inflated view with its holder tag set.
        return retval;
    }

    /**
     * Fetches the free album's audio list when nothing is cached on the item yet. The request is
     * registered with the hosting activity through addRequest, so ctx must be a BaseActivity. Only
     * a response with errorNo 0 and a non-empty list does anything; other responses leave the
     * cache empty, and the next tap fetches again.
     */
    private void playFreeAlbum(final Context ctx, final HomePageBean item){
        // The cast requires the item to carry a FreeClassDataBean, as for the free class header
        // row that calls this.
        final GetFreeClassListData.FreeClassListData.FreeClassDataBean classDataBean = (GetFreeClassListData.FreeClassListData.FreeClassDataBean) item.object;
        GetFreeClassAudioListData audioListData = new GetFreeClassAudioListData();
        audioListData.albumId = classDataBean.albumId;
        // The request sends only the album id.
        BaseRequest<BaseResponseData> request = RequestApi.getInstance().getFreeAudioList(audioListData, new BaseRequest.BaseResponseListener<GetRecAudioAlbumListData.AudioAlbumListData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int errorNo, String errorMessage, BaseResponse<GetRecAudioAlbumListData.AudioAlbumListData> response) {
                // A non-zero errorNo skips the response, so nothing is cached or played.
                if (errorNo == 0){
                    GetRecAudioAlbumListData.AudioAlbumListData data = response.data;
                    // An empty list also leaves arg1 untouched.
                    if (EmptyUtils.isNotEmpty(data.list)) {
                        ArrayList<MusicInfo> musics = new ArrayList<>();
                        for (int i = 0; i < data.list.size(); i++) {
                            MusicInfo one = data.list.get(i);
                            // Each track is marked as not audio-only and tagged with the FREE
                            // album type before it joins the playlist.
                            one.isOnlyAudio = false;
                            one.albumType = "FREE";
                            musics.add(one);
                        }
                        //缓存，相同专辑不再请求
                        item.arg1 = musics;
                        // The list is cached on the same item that the look-all handler reads
                        // from, so later taps play at once without a request. Playback starts at
                        // the index of the course that is playing, or at 0.
                        AudioServiceClient.playList(musics,findPlayingIndex(classDataBean));
                    }
                }

            }
        });
        ((BaseActivity)ctx).addRequest(request);
    }

    /**
     * 查找正在播放的课程的下标
     */
    private int findPlayingIndex(GetFreeClassListData.FreeClassListData.FreeClassDataBean albumInfo){
        // Finds the position of the currently playing course in the album's freeSpecialItems by
        // matching courseId, and returns the first match. It returns 0 when nothing is playing,
        // when the list is empty, or when no course matches. The index is taken from
        // freeSpecialItems and used as a position in the played list, so both lists are expected
        // to share their order.
        MusicInfo curMusicInfo = AudioServiceClient.getCurrentMusicInfo();
        final ArrayList<GetFreeClassListData.FreeClassListData.FreeClassDataBean.FreeSpecialItemsBean> freeSpecialItems = albumInfo.freeSpecialItems;
        // Both the item list and the current track must be non-empty before the search runs.
        if (EmptyUtils.isNotEmpty(freeSpecialItems) && EmptyUtils.isNotEmpty(curMusicInfo)){
            int listSize = freeSpecialItems.size();
            for (int i=0; i<listSize; i++){
                GetFreeClassListData.FreeClassListData.FreeClassDataBean.FreeSpecialItemsBean one = freeSpecialItems.get(i);
                // Matching is by courseId alone. If courseId 42 is playing and sits third in the
                // list, the result is 2.
                if (curMusicInfo.courseId == one.courseId){
                    return i;
                }
            }
        }

        // Falling back to 0 starts the playlist at its first track.
        return 0;
    }
}
