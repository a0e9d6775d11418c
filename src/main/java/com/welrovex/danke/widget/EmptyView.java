/*
 * Shows a placeholder overlay above a content view, with one of several panels: a network-error
 * panel, a loading animation, a tap-to-refresh panel, or a no-data panel whose icon, text and
 * styling depend on emptyType. Callers attach it with wrapView, set emptyType if needed, then
 * drive it through setState. Each state change first hides every panel through hideAll, then shows
 * the one it wants, or hides the whole view for STATE_LOADING. Taps on the refresh button, the
 * refresh layout and the no-data button all go to one OnEmptyViewClickListener, which receives the
 * tapped view.
 */
package com.welrovex.danke.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieValueCallback;
import com.welrovex.danke.R;
import com.welrovex.danke.util.CommonUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

/**
 * 公共的加载该view时显示的view
 */
public class EmptyView extends FrameLayout implements View.OnClickListener {

    /**
     * Panel made visible only by STATE_NETWORK_ERROR.
     */
    public LinearLayout networkErrorRoot;
    public Button refreshButton;

    /**
     * Panel shown by STATE_REFRESH, not by STATE_LOADING, which hides the whole view instead.
     */
    private RelativeLayout loadingRoot;
    private LottieAnimationView loadingAnimView;

    /**
     * Panel shown by STATE_REFRESH_DIRECT.
     */
    public LinearLayout refreshRoot;

    /**
     * Clickable area registered in initViews; its taps reach clickListener in the same way as the
     * two buttons.
     */
    public LinearLayout refreshLayout;

    /**
     * Panel shown by STATE_NO_DATA; its children are restyled according to emptyType each time
     * that state is entered.
     */
    private RelativeLayout noDataRoot;
    private ImageView noDataIcon;
    private ImageView noDataZhiyin;
    private TextView noDataText;
    private TextView noDataButton;

    /**
     * Extra hints hidden at the start of every STATE_NO_DATA pass and shown again only for
     * TYPE_NEW_COLLEGE_CLASS_LED_COURSE.
     */
    private ImageView courseCreateTip;
    private ImageView courseCreateZhiyin;

    /**
     * Values accepted by setState; any other value is stored as the state but changes no
     * visibility, because the switch falls to its empty default.
     */
    public static final int STATE_NETWORK_ERROR = 1;
    public static final int STATE_LOADING = 2;
    public static final int STATE_REFRESH = 3;
    public static final int STATE_REFRESH_DIRECT = 4;
    public static final int STATE_NO_DATA = 5;

    /**
     * Current state; starts at -1, which matches no constant, so the first setState call from
     * initViews always passes the equality check.
     */
    public int state = -1;

    /**
     * Values for emptyType, read only in the STATE_NO_DATA branch of setState to pick the icon,
     * text and styling of the no-data panel.
     */
    public static final int TYPE_NEW_COLLEGE_CLASS_ORDER = 1;
    public static final int TYPE_NEW_COLLEGE_CLASS_BOUGHT = 2;
    public static final int TYPE_NEW_COLLEGE_STUDY_BOTTOM = 3;
    public static final int TYPE_NEW_COLLEGE_INFO_ORDER = 4;
    public static final int TYPE_NEW_COLLEGE_CLASS_POINT = 5;
    public static final int TYPE_NEW_COLLEGE_CLASS_DOWNLOAD_AUDIO = 6;
    public static final int TYPE_NEW_COLLEGE_CLASS_DOWNLOAD_VIDEO = 7;
    public static final int TYPE_NEW_COLLEGE_CLASS_DOWNLOAD_FILE = 8;
    public static final int TYPE_NEW_COLLEGE_CLASS_COMMENT = 9;
    public static final int TYPE_NEW_COLLEGE_CLASS_SIGN_IN = 10;
    public static final int TYPE_NEW_COLLEGE_CLASS_COLLECT = 11;
    public static final int TYPE_NEW_COLLEGE_CLASS_HOMEWORK = 12;
    public static final int TYPE_NEW_COLLEGE_CLASS_CLOUD = 13;
    public static final int TYPE_NEW_COLLEGE_CLASS_RECYCLE = 14;
    public static final int TYPE_NEW_COLLEGE_CLASS_UPLOAD = 15;
    public static final int TYPE_NEW_COLLEGE_CLASS_LED_COURSE = 16;
    public static final int TYPE_NEW_COLLEGE_CLASS_TEACH_COURSE = 17;
    public static final int TYPE_NEW_COLLEGE_CLASS_TEACH_INCOME = 18;
    public static final int TYPE_NEW_COLLEGE_CLASS_DRAW_RECORD = 19;

    /**
     * Must be set before entering STATE_NO_DATA. Changing it while already in that state has no
     * effect until the state moves away and back, because setState returns early on an unchanged
     * state.
     */
    public int emptyType = TYPE_NEW_COLLEGE_CLASS_ORDER;

    /**
     * All three constructors inflate the same layout through initViews, so a view built in code
     * starts the same as one inflated from XML.
     */
    public EmptyView(Context context) {
        super(context);
        initViews();
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public EmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Caches every child used later, registers this as the click listener for the three tappable
     * views and recolours the loading animation; it ends in STATE_LOADING, so the view starts
     * GONE.
     */
    private void initViews() {
        // Inflating with this as root attaches the layout's contents here, so the returned view is
        // this FrameLayout and the lookups below search inside it.
        View view = View.inflate(getContext(), R.layout.emptyview_layout, this);
        networkErrorRoot = (LinearLayout) view.findViewById(R.id.empty_network_error_root);
        refreshButton = (Button) view.findViewById(R.id.empty_network_refresh);
        refreshButton.setOnClickListener(this);
        loadingRoot = (RelativeLayout) view.findViewById(R.id.empty_loading_root);
        loadingAnimView = (LottieAnimationView) view.findViewById(R.id.empty_loading_animatview);
        // Overrides the COLOR property of the fill at three named layer paths of the Lottie
        // animation with the app's selected colour, so those layers are drawn in that colour
        // instead of the colour stored in the animation.
        loadingAnimView.addValueCallback(new KeyPath("左 5", "矩形 1", "填充 1"), LottieProperty.COLOR, new LottieValueCallback<Integer>(getResources().getColor(R.color.selected)));
        loadingAnimView.addValueCallback(new KeyPath("左 4", "矩形 1", "填充 1"), LottieProperty.COLOR, new LottieValueCallback<Integer>(getResources().getColor(R.color.selected)));
        loadingAnimView.addValueCallback(new KeyPath("左 3", "矩形 1", "填充 1"), LottieProperty.COLOR, new LottieValueCallback<Integer>(getResources().getColor(R.color.selected)));
        refreshRoot = (LinearLayout) view.findViewById(R.id.empty_ll_refresh_root);
        refreshLayout = (LinearLayout) view.findViewById(R.id.empty_ll_refresh_layout);
        refreshLayout.setOnClickListener(this);
        noDataRoot = (RelativeLayout) view.findViewById(R.id.empty_no_data_root);
        noDataIcon = (ImageView) view.findViewById(R.id.empty_iv_no_data_icon);
        noDataZhiyin = (ImageView) view.findViewById(R.id.empty_iv_no_data_zhiyin);
        noDataText = (TextView) view.findViewById(R.id.empty_tv_no_data_text);
        noDataButton = (TextView) view.findViewById(R.id.empty_tv_no_data_button);
        noDataButton.setOnClickListener(this);
        courseCreateTip = (ImageView) view.findViewById(R.id.empty_iv_course_create_tip);
        courseCreateZhiyin = (ImageView) view.findViewById(R.id.empty_iv_course_create_zhiyin);

        // Must run after every lookup above, because setState and hideAll dereference those
        // fields.
        setState(STATE_LOADING);
    }

    /**
     * Switches the visible panel. It returns at once if the state is unchanged, so repeated calls
     * do not restyle the no-data panel.
     */
    public void setState(int state) {
        if (this.state == state) return;
        this.state = state;
        switch (this.state) {
            case STATE_NETWORK_ERROR:
                // The whole view is made visible and then every panel is hidden, so only the panel
                // named next shows once this case ends.
                setVisibility(VISIBLE);
                hideAll();
                networkErrorRoot.setVisibility(VISIBLE);
                break;
            case STATE_LOADING:
                hideAll();
                // Loading hides the overlay entirely so the wrapped content shows through; the
                // animation panel belongs to STATE_REFRESH.
                setVisibility(GONE);
                break;
            case STATE_REFRESH:
                setVisibility(VISIBLE);
                hideAll();
                loadingRoot.setVisibility(VISIBLE);
                break;
            case STATE_REFRESH_DIRECT:
                setVisibility(VISIBLE);
                hideAll();
                refreshRoot.setVisibility(VISIBLE);
                break;
            case STATE_NO_DATA:
                setVisibility(VISIBLE);
                // These hints are hidden here because only the LED_COURSE case below turns them
                // back on.
                courseCreateTip.setVisibility(GONE);
                courseCreateZhiyin.setVisibility(GONE);
                // hideAll only hides the four panels. Colours, sizes, margins and visibilities set
                // on the children below stay in place for later STATE_NO_DATA passes with another
                // emptyType.
                hideAll();
                // Example: with emptyType TYPE_NEW_COLLEGE_CLASS_COLLECT, the panel gets a white
                // background, the collect icon and its text, and the line after the switch then
                // shows it. An emptyType outside 1 to 19 matches no case, and the panel shows
                // whatever it last held.
                switch (emptyType) {
                    case TYPE_NEW_COLLEGE_CLASS_ORDER:
                        noDataIcon.setImageResource(R.drawable.order_empty_icon);
                        noDataText.setText("暂未任何购买记录");
                        break;
                    case TYPE_NEW_COLLEGE_CLASS_BOUGHT:
                        noDataIcon.setImageResource(R.drawable.bought_empty_icon);
                        noDataText.setText("暂未购买任何课程");
                        // Builds a state-dependent background from two rounded drawables of radius
                        // 30 in different colours. This is the only type that makes the button
                        // visible.
                        StateListDrawable drawable = CommonUtils.createPressedStateDrawable(CommonUtils.createCornerDrawable("#0082D9", 30.0f), CommonUtils.createCornerDrawable("#FFAF0A", 30.0f));
                        noDataButton.setBackgroundDrawable(drawable);
                        noDataButton.setVisibility(VISIBLE);
                        break;
                    case TYPE_NEW_COLLEGE_STUDY_BOTTOM:
                        noDataIcon.setImageResource(R.drawable.study_empty_bottom);
                        // The only type that hides the text, leaving just the icon.
                        noDataText.setVisibility(GONE);
                        break;
                    case TYPE_NEW_COLLEGE_INFO_ORDER:
                        noDataIcon.setImageResource(R.drawable.order_empty_icon);
                        noDataText.setText("暂无任何消息");
                        break;
                    case TYPE_NEW_COLLEGE_CLASS_POINT:
                        noDataIcon.setImageResource(R.drawable.order_empty_icon);
                        noDataText.setText("暂无积分记录");
                        break;
                    case TYPE_NEW_COLLEGE_CLASS_DOWNLOAD_AUDIO:
                        noDataIcon.setImageResource(R.drawable.download_empty_icon);
                        noDataText.setText("暂未下载音频");
                        break;
                    case TYPE_NEW_COLLEGE_CLASS_DOWNLOAD_VIDEO:
                        noDataIcon.setImageResource(R.drawable.download_empty_icon);
                        noDataText.setText("暂未下载视频");
                        break;
                    case TYPE_NEW_COLLEGE_CLASS_DOWNLOAD_FILE:
                        noDataRoot.setBackgroundColor(Color.WHITE);
                        noDataIcon.setImageResource(R.drawable.download_empty_icon);
                        noDataText.setText("暂未下载文件");
                        break;
                    case TYPE_NEW_COLLEGE_CLASS_COMMENT:
                        noDataRoot.setBackgroundColor(Color.WHITE);
                        noDataIcon.setImageResource(R.drawable.order_empty_icon);
                        noDataText.setText("还没有同学留言，快来留言吧~");
                        break;
                    case TYPE_NEW_COLLEGE_CLASS_SIGN_IN:
                        noDataRoot.setBackgroundColor(Color.WHITE);
                        noDataIcon.setImageResource(R.drawable.order_empty_icon);
                        noDataText.setText("还没有同学打卡，快来打卡吧~");
                        break;
                    case TYPE_NEW_COLLEGE_CLASS_COLLECT:
                        noDataRoot.setBackgroundColor(Color.WHITE);
                        noDataIcon.setImageResource(R.drawable.collect_empty_icon);
                        noDataText.setText("暂无收藏内容");
                        break;
                    case TYPE_NEW_COLLEGE_CLASS_HOMEWORK:
                        noDataIcon.setImageResource(R.drawable.order_empty_icon);
                        noDataText.setText("暂未提交作答");
                        break;
                    case TYPE_NEW_COLLEGE_CLASS_CLOUD:
                        noDataRoot.setBackgroundColor(Color.WHITE);
                        noDataIcon.setImageResource(R.drawable.cloud_nodata_empty);
                        noDataText.setText("你的云盘还没有任何文件\n点击此处添加文件");
                        // The cloud, recycle, upload and led-course types share this darker 15sp
                        // text style with no top margin above the text.
                        noDataText.setTextColor(Color.parseColor("#FF333333"));
                        noDataText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        // The cast requires noDataText's parent in the inflated layout to be a
                        // LinearLayout. setLayoutParams re-applies the changed margin and requests
                        // a new layout.
                        LinearLayout.LayoutParams cloudLayoutParams = (LinearLayout.LayoutParams) noDataText.getLayoutParams();
                        cloudLayoutParams.topMargin = 0;
                        noDataText.setLayoutParams(cloudLayoutParams);
                        // Cloud is the only type that shows this extra hint image in the no-data
                        // panel.
                        noDataZhiyin.setVisibility(VISIBLE);
                        break;
                    case TYPE_NEW_COLLEGE_CLASS_RECYCLE:
                        noDataRoot.setBackgroundColor(Color.WHITE);
                        noDataIcon.setImageResource(R.drawable.recycle_nodata_empty);
                        noDataText.setText("你的回收站为空哦");
                        noDataText.setTextColor(Color.parseColor("#FF333333"));
                        noDataText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        LinearLayout.LayoutParams recycleLayoutParams = (LinearLayout.LayoutParams) noDataText.getLayoutParams();
                        recycleLayoutParams.topMargin = 0;
                        noDataText.setLayoutParams(recycleLayoutParams);
                        break;
                    case TYPE_NEW_COLLEGE_CLASS_UPLOAD:
                        noDataRoot.setBackgroundColor(Color.WHITE);
                        noDataIcon.setImageResource(R.drawable.cloud_nodata_empty);
                        noDataText.setText("暂时没有上传中的文件");
                        noDataText.setTextColor(Color.parseColor("#FF333333"));
                        noDataText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        LinearLayout.LayoutParams uploadLayoutParams = (LinearLayout.LayoutParams) noDataText.getLayoutParams();
                        uploadLayoutParams.topMargin = 0;
                        noDataText.setLayoutParams(uploadLayoutParams);
                        break;
                    case TYPE_NEW_COLLEGE_CLASS_LED_COURSE:
                        // The only type that shows the course-creation hints hidden at the top of
                        // this branch.
                        courseCreateZhiyin.setVisibility(VISIBLE);
                        courseCreateTip.setVisibility(VISIBLE);
                        noDataRoot.setBackgroundColor(Color.WHITE);
                        noDataIcon.setImageResource(R.drawable.empty_course_icon);
                        noDataText.setText("你还没有创建课程，点击此处创建你的第一堂在线课程吧！");
                        noDataText.setTextColor(Color.parseColor("#FF333333"));
                        noDataText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) noDataText.getLayoutParams();
                        layoutParams.topMargin = 0;
                        noDataText.setLayoutParams(layoutParams);
                        break;
                    case TYPE_NEW_COLLEGE_CLASS_TEACH_COURSE:
                        // Unlike the other styled types, this one uses a light grey background,
                        // grey 16sp text and a top margin of 15dp converted to pixels.
                        courseCreateZhiyin.setVisibility(GONE);
                        courseCreateTip.setVisibility(GONE);
                        noDataRoot.setBackgroundColor(Color.parseColor("#f5f5f5"));
                        noDataIcon.setImageResource(R.drawable.empty_course_icon);
                        noDataText.setText("您还没有创建此类课程～");
                        noDataText.setTextColor(Color.parseColor("#999999"));
                        noDataText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) noDataText.getLayoutParams();
                        layoutParams1.topMargin = CommonUtils.dpToPx(15.0f);
                        noDataText.setLayoutParams(layoutParams1);
                        break;
                    case TYPE_NEW_COLLEGE_CLASS_TEACH_INCOME:
                        noDataRoot.setBackgroundColor(Color.WHITE);
                        noDataIcon.setImageResource(R.drawable.order_empty_icon);
                        noDataText.setText("暂时没有课程收入");
                        break;
                    case TYPE_NEW_COLLEGE_CLASS_DRAW_RECORD:
                        noDataIcon.setImageResource(R.drawable.order_empty_icon);
                        noDataText.setText("暂无提现记录");
                        break;
                }
                // Shown after the switch, so every type, including unmatched values, ends with the
                // panel visible.
                noDataRoot.setVisibility(VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Places this overlay over the given view in one of three ways, chosen by the types of the
     * view and its parent. It does nothing for a null view, or for a non-container view that has
     * no parent.
     */
    public void wrapView(View view) {
        if (view == null) return;
        // A FrameLayout or RelativeLayout target gets this view as a child sized MATCH_PARENT (-1)
        // in both directions. Because it is added last, it covers the target's own children.
        if (view instanceof FrameLayout || view instanceof RelativeLayout) {
            ((ViewGroup) view).addView(this, -1, -1);
        } else {
            // Reads the layout params before any removal, so the same size and position can be
            // reused for the overlay or the new wrapper.
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            ViewParent parent = view.getParent();
            if (parent == null) return;
            // The cast runs before the type test, so the parent must be a ViewGroup.
            ViewGroup viewGroup = (ViewGroup) parent;
            if (parent instanceof FrameLayout || parent instanceof RelativeLayout) {
                // A FrameLayout or RelativeLayout parent lets this view share the target's params
                // and be drawn above it as a later sibling.
                viewGroup.addView(this, lp);
            } else {
                // wrap the view in a FrameLayout so this view can be stacked above it
                int index = viewGroup.indexOfChild(view);
                // Example: a list at index 2 of a vertical LinearLayout is removed, and a new
                // FrameLayout takes index 2 with the list's old params. The list and this view
                // each fill the wrapper, and this one is added second, so it draws on top.
                viewGroup.removeView(view);
                FrameLayout frameLayout = new FrameLayout(getContext());
                viewGroup.addView(frameLayout, index, lp);
                frameLayout.addView(view, -1, -1);
                frameLayout.addView(this, -1, -1);
            }
        }
    }

    /**
     * Hides the four panels but not this view itself, and leaves the children's styling untouched.
     */
    public void hideAll() {
        networkErrorRoot.setVisibility(GONE);
        loadingRoot.setVisibility(GONE);
        refreshRoot.setVisibility(GONE);
        noDataRoot.setVisibility(GONE);
    }

    /**
     * Several emptyType cases in STATE_NO_DATA set this same background. A colour set here before
     * that state is entered can be overwritten, while one set afterwards stays.
     */
    public void setEmptyBgColor(int color) {
        noDataRoot.setBackgroundColor(color);
    }

    /**
     * Shared handler for refreshButton, refreshLayout and noDataButton. The tapped view is passed
     * on so the listener can tell them apart by id, and the click is then reported to the
     * analytics SDK whether or not a listener is set.
     */
    @Override
    @SensorsDataInstrumented
    public void onClick(View view) {
        if (clickListener != null) {
            clickListener.onEmptyClick(view);
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    /**
     * Callback for taps on the empty view's controls; set through setEmptyViewClickListener or by
     * assigning the public field.
     */
    public interface OnEmptyViewClickListener {
        void onEmptyClick(View view);
    }

    /**
     * May be null, in which case taps are only tracked.
     */
    public OnEmptyViewClickListener clickListener;

    public void setEmptyViewClickListener(OnEmptyViewClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Returns the last value given to setState, which is 2 (STATE_LOADING) right after
     * construction.
     */
    public int getCurrentState() {
        return state;
    }
}
