/*
 * Renders one lesson or quiz page as a vertical stack of views, built from page items whose JSON
 * content selects the kind of view to create. It runs a countdown for the page. Course pages use
 * courseLimitView and save the remaining time per mode into coursePage.attr through onShow,
 * onHide, onPause and onResume. Question-group pages use questionGroupLimitView with the
 * checkpoint's duration. For blank-select questions it floats a copy of an answer tag (mTextView)
 * inside answerTextLayout and animates it between the answer list and a blank. After a long press,
 * onInterceptTouchEvent lets the user drag that copy. An item type it cannot render replaces the
 * scroll view with an update prompt and turns off the timers and finish checks.
 */
package com.welrovex.jdxkcompoents.compoentview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxkcompoents.CompoentMediaManager;
import com.welrovex.jdxkcompoents.R;
import com.welrovex.jdxkcompoents.bean.BaseQuestion;
import com.welrovex.jdxkcompoents.bean.BlankAnswer;
import com.welrovex.jdxkcompoents.bean.BlankItem;
import com.welrovex.jdxkcompoents.bean.BlankQuestion;
import com.welrovex.jdxkcompoents.bean.BlankSelectQuestion;
import com.welrovex.jdxkcompoents.bean.CheckpointPage;
import com.welrovex.jdxkcompoents.bean.Course;
import com.welrovex.jdxkcompoents.bean.Text;
import com.welrovex.jdxkcompoents.constant.AnswerState;
import com.welrovex.jdxkcompoents.constant.BlankState;
import com.welrovex.jdxkcompoents.listener.InputBlandListener;
import com.welrovex.jdxkcompoents.listener.OnChildHoldingListener;
import com.welrovex.jdxkcompoents.listener.OnQuestionGroupItemFinishListener;
import com.welrovex.jdxkcompoents.listener.OnTagDisSelectListener;
import com.welrovex.jdxkcompoents.utils.CompoentViewUtils;
import com.welrovex.jdxkcompoents.utils.Util;
import com.welrovex.jdxkcompoents.widget.BlankTextView;
import com.welrovex.jdxkcompoents.widget.CustomScorollView;
import com.welrovex.jdxkcompoents.widget.RatingBar;
import com.welrovex.jdxkcompoents.widget.answertext.AnswerTextItemView;
import com.welrovex.jdxkcompoents.widget.answertext.AnswerTextView;
import com.welrovex.jdxkcompoents.widget.answertext.FlipCardView;
import com.welrovex.jdxkcompoents.widget.video.JdxkVideoView;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.bluejamesbond.text.style.TextAlignment;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own limit-end listener (onLinitEnd) for both timer views, and as the tag click,
 * long-click and dis-select listener for blank-select components; the four handlers share the
 * floating-tag fields declared further down.
 */
public class CompoentLayout extends FrameLayout implements CourseLimitView.OnLimitEndListener, OnTagDisSelectListener, AnswerTextView.OnTagClickListener {
    private Context mContext;
    private CustomScorollView mCustomScrollView;
    private FrameLayout contentLayout;
    private LinearLayout layout;
    private LinearLayout updateView;
    /**
     * Page rendered by the course-page updateViews; its attr holds the time limit and the saved
     * remaining time for each mode.
     */
    private Course.CoursePage coursePage;
    /**
     * Set only by the checkpoint updateViews; onShow and onLinitEnd read its duration and finished
     * flag when isQuestionGroup is true.
     */
    private CheckpointPage checkpointPage;
    private long courseId;
    /**
     * Set by setNeedUpdate when an item type is not recognised; while true, the timers in onShow
     * and updateViews stay hidden, onLinitEnd does nothing and isFinished reports true.
     */
    private boolean hasUnsupporedView = false;
    private RelativeLayout timeoutLayout;
    private CourseLimitView courseLimitView;
    private Course course;
    /**
     * Passed in by the caller; modes 1, 3 and 4 turn off parts of the countdown and timeout
     * handling below, and the value also selects which saved time getLastTime/setLastTime use.
     */
    private int mode;
    private CustomScorollView.OnScrollOutTouchListener onScrollOutTouchListener;
    /**
     * Switches onShow, onLinitEnd, the image mode in parsePageJson and the animation offsets in
     * the tag handlers to question-group behaviour; set through setQuestionGroup.
     */
    private boolean isQuestionGroup = false;
    private OnChildHoldingListener onChildHoldingListener;
    private FlipCardView.OnTagClickListener onTagClickListener;
    private OnQuestionGroupItemFinishListener onQuestionGroupItemFinishListener;
    private InputBlandListener inputBlandListener;

    private boolean isMainPage = true;
    /**
     * isFinished checks the questions in these three lists; the course-page updateViews clears
     * them on each call.
     */
    private ArrayList<BaseQuestion> questions = new ArrayList<>();
    private ArrayList<BlankQuestion> blankQuestions = new ArrayList<>();
    private ArrayList<BlankSelectQuestion> blankSelectQuestions = new ArrayList<>();
    private ImageView scrollIndicateImage;
    private boolean isSingleChoice;

    /**
     * Created with the looper of the thread that builds the view, and forwards every message it
     * receives to onScrollOutTouchListener.onTouch.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            onScrollOutTouchListener.onTouch();
        }
    };

    /**
     * When this layout's bounds change, each direct child is asked to measure, lay out and redraw
     * again, and updateViewLayout reapplies the child's current params so the child takes on the
     * new size.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            int cnt = getChildCount();
            for (int i = 0; i < cnt; i++) {
                getChildAt(i).requestLayout();
                getChildAt(i).invalidate();
                getChildAt(i).postInvalidate();
                updateViewLayout(getChildAt(i), getChildAt(i).getLayoutParams());
            }
        }
    }

    /**
     * Page-id to page map supplied from outside through setPages.
     */
    HashMap<Long, Course.CoursePage> pages;

    public void setPages(HashMap<Long, Course.CoursePage> pages) {
        this.pages = pages;
    }

    /**
     * Starts or restores the visible countdown each time the page is shown. A question-group page
     * counts down from its full duration on every show, or is drawn at once in its ended state if
     * the checkpoint is already finished. A course page resumes from the time saved for the
     * current mode. In every case the timer is hidden when there is no positive limit.
     */
    public void onShow() {
        if (isQuestionGroup) {
            // A duration of zero or less, or no checkpoint, means the page has no timer, so the
            // view is hidden.
            if (checkpointPage != null && checkpointPage.duration > 0) {
                questionGroupLimitView.setVisibility(VISIBLE);
                if (checkpointPage.isFinished()) {
                    questionGroupLimitView.init((int) checkpointPage.duration, checkpointPage.duration, -1);
                    questionGroupLimitView.setLimitEnd();
                } else {
                    questionGroupLimitView.init((int) checkpointPage.duration, checkpointPage.duration, -1);
                    questionGroupLimitView.startLimitAnimation(checkpointPage.duration);
                }
            } else {
                questionGroupLimitView.setVisibility(GONE);
            }
        } else {
            if (!hasUnsupporedView && coursePage != null && coursePage.attr != null && coursePage.attr.timeLimit > 0 && mode != 1 && mode != 4) {// 课程有倒计时
                courseLimitView.setVisibility(VISIBLE);
                if (coursePage.attr.getLastTime(mode) == -1) {//没有保存过答题时间，显示动画,否则不显示动画
                    // Saving the full limit first makes the getLastTime call on the next line
                    // return timeLimit; for example, a 60 limit is stored as 60 and init receives
                    // (60, 60, id) before the ready animation starts 300 ms later.
                    coursePage.attr.setLastTime(coursePage.attr.timeLimit, mode);
                    courseLimitView.init(coursePage.attr.timeLimit,coursePage.attr.getLastTime(mode), coursePage.id);
                    courseLimitView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            courseLimitView.showReadyAnim();
                        }
                    }, 300);
                } else if (coursePage.attr.getLastTime(mode) == 0) {//没有剩余答题时间，直接通知超时
                    courseLimitView.init(coursePage.attr.timeLimit,0, coursePage.id);
                    if (onScrollOutTouchListener != null) {
                        // false is passed here, while onLinitEnd passes true when the countdown
                        // runs out live; the listener can use this to tell a page that had already
                        // expired from one that just timed out.
                        onScrollOutTouchListener.onLimitTimeOut(false);
                    }
                } else { //答题时间有剩余，动画显示剩余时间
                    courseLimitView.init(coursePage.attr.timeLimit,coursePage.attr.getLastTime(mode), coursePage.id);
                    courseLimitView.startLimitAnimation(coursePage.attr.getLastTime(mode));
                }
            } else {
                courseLimitView.setVisibility(GONE);
            }
        }
    }

    /**
     * Stops the countdown and keeps what is left of it. A saved value of 0 is never overwritten,
     * so a page that has timed out stays timed out. If the remaining time reaches exactly 0 while
     * hiding, the timer is drawn ended and the timeout overlay is shown, except in modes 1, 3 and
     * 4.
     */
    public void onHide() {
        if (coursePage != null && coursePage.attr != null && coursePage.attr.timeLimit > 0) {
            float currentTimeLimit = courseLimitView.cancleAnim();
            if (coursePage.attr.getLastTime(mode) != 0) {
                coursePage.attr.setLastTime(currentTimeLimit, mode);
            }
            if (currentTimeLimit == 0 && mode != 1 &&
                    mode != 3 && mode != 4) {
                courseLimitView.setLimitEnd();
                timeoutLayout.setVisibility(VISIBLE);
            }
        }
    }

    public void onPause() {
        if (coursePage != null && coursePage.attr != null && coursePage.attr.timeLimit > 0 ) {
            // cancleAnim stops the running countdown and returns the time left; unlike onHide, the
            // result is saved even when it is 0.
            float currentTimeLimit = courseLimitView.cancleAnim();
            coursePage.attr.setLastTime(currentTimeLimit, mode);
        }
    }

    public void onResume() {
        // Restarts only when a positive time is saved, so a page that has expired (0) or was never
        // shown (-1) is not restarted.
        if (coursePage != null && coursePage.attr != null && coursePage.attr.timeLimit > 0 && coursePage.attr.getLastTime(mode) > 0) {
            courseLimitView.startLimitAnimation(coursePage.attr.getLastTime(mode));
        }
    }


    public CompoentLayout(Context context) {
        this(context, null);
    }

    /**
     * Inflates layout_compoent directly into this FrameLayout and keeps references to its parts.
     * mTextView begins as the inflated answer-tag view; onTagLongClick later replaces it with a
     * new instance.
     */
    public CompoentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        View view = LayoutInflater.from(context).inflate(R.layout.layout_compoent, this, true);
        mCustomScrollView = (CustomScorollView) view.findViewById(R.id.scrollview);
        // Horizontal padding is half of the 14.7% of screen width left outside an 85.3% column,
        // minus Util.dip2px(5); with a 1080 px screen and dip2px(5) = 15, that is (int)79.38 - 15
        // = 64 px on each side.
        int padding = (int) (Util.getScreenWidthAndSizeInPx()[0] * (1 - 0.853f) / 2) - Util.dip2px(5);
        // Adds 2 px to the existing bottom padding; setQuestionGroup adds another 2 px when it
        // runs.
        mCustomScrollView.setPadding(padding, mCustomScrollView.getPaddingTop(), padding, mCustomScrollView.getPaddingBottom() + 2);

        contentLayout = (FrameLayout) view.findViewById(R.id.content_layout);
        layout = (LinearLayout) view.findViewById(R.id.layout);
        updateView = (LinearLayout) view.findViewById(R.id.update);
        timeoutLayout = (RelativeLayout) view.findViewById(R.id.layout_timeout);
        courseLimitView = (CourseLimitView) view.findViewById(R.id.course_limit);
        mTextView = (AnswerTextItemView) view.findViewById(R.id.answertextview);
        answerTextLayout = (LinearLayout) view.findViewById(R.id.layout_answertext);
        questionGroupLimitView = (QuestionGroupLimitView) view.findViewById(R.id.question_group_limit);
        // A clickable view consumes ACTION_DOWN in super.onTouchEvent, so onTouchEvent below also
        // receives the matching ACTION_UP needed for its tap detection.
        this.setClickable(true);
    }


    /**
     * Binds this layout to a course page and rebuilds its content. All listeners and ids are
     * stored before parsePageJson runs, because the views it creates receive courseId, mode,
     * coursePage and onScrollOutTouchListener. The timeout overlay starts visible only when a
     * supported, timed page has a saved time of 0 for a mode other than 1, 3 or 4.
     */
    public void updateViews(Course.CoursePage coursePage , long courseId, int mode, InputBlandListener inputBlandListener,
                            Course course, CustomScorollView.OnScrollOutTouchListener onScrollOutTouchListener,
                            OnChildHoldingListener onChildHoldingListener, FlipCardView.OnTagClickListener onTagClickListener,
                            CustomScorollView.OnScrollStateChangeListener onScrollStateChangeListener) {
        this.coursePage = coursePage;
        this.courseId = courseId;
        this.mode = mode;
        this.course = course;
        this.inputBlandListener = inputBlandListener;
        this.onChildHoldingListener = onChildHoldingListener;
        this.onTagClickListener = onTagClickListener;
        this.mCustomScrollView.setOnScrollStateChangeListener(onScrollStateChangeListener);
        // The tag holds the page id, so callers can find this layout by page id.
        setTag(coursePage.id);
        layout.removeAllViews();
        mCustomScrollView.setVisibility(VISIBLE);
        updateView.setVisibility(GONE);
        hasUnsupporedView = false;
        questions.clear();
        blankQuestions.clear();
        blankSelectQuestions.clear();
        this.onScrollOutTouchListener = onScrollOutTouchListener;
        mCustomScrollView.setOnScrollOutTouchListener(onScrollOutTouchListener);
        // Registering this layout as the listener routes the timer's expiry into onLinitEnd.
        courseLimitView.setOnLimitEndListener(this);
        if (coursePage != null) {
            parsePageJson(coursePage.items);
        }
        // hasUnsupporedView is read after parsing, so a page that hit an unknown item type never
        // shows the overlay.
        if (!hasUnsupporedView && coursePage.attr != null && coursePage.attr.timeLimit > 0
                && mode != 1 && mode != 3 && mode != 4) {
            if (coursePage.attr.getLastTime(mode) == 0) {
                timeoutLayout.setVisibility(VISIBLE);
            } else {
                timeoutLayout.setVisibility(GONE);
            }
        } else {
            timeoutLayout.setVisibility(GONE);
        }
    }


    /**
     * Renders a plain item array without changing the stored page, mode, courseId or listeners;
     * views built here and the unsupported-type path use whatever the last course-page call
     * stored.
     */
    public void updateViews(Course.PageItem[] contents) {
        timeoutLayout.setVisibility(GONE);
        hasUnsupporedView = false;
        layout.removeAllViews();
        mCustomScrollView.setVisibility(VISIBLE);
        updateView.setVisibility(GONE);
        parsePageJson(contents);
    }

    /**
     * Binds this layout to a question-group checkpoint. Work happens only when the checkpoint is a
     * different object from the one already held, so calling again with the same instance keeps
     * the existing views and state. With needPost, clearing and rebuilding wait 50 ms in a
     * Runnable posted to this view; without it they run at once.
     */
    public void updateViews(final CheckpointPage checkpointPage, CustomScorollView.OnScrollOutTouchListener onScrollOutTouchListener,
                            OnQuestionGroupItemFinishListener onQuestionGroupItemFinishListener, boolean needPost, long courseId) {
        if (this.checkpointPage == null || this.checkpointPage != checkpointPage) {
            this.checkpointPage = checkpointPage;
            this.onQuestionGroupItemFinishListener = onQuestionGroupItemFinishListener;
            this.onScrollOutTouchListener = onScrollOutTouchListener;
            this.courseId = courseId;
            mCustomScrollView.setOnScrollOutTouchListener(onScrollOutTouchListener);
            timeoutLayout.setVisibility(GONE);
            hasUnsupporedView = false;
            mCustomScrollView.setVisibility(VISIBLE);
            updateView.setVisibility(GONE);
            questionGroupLimitView.setOnLimitEndListener(this);
            if (needPost) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        layout.removeAllViews();
                        parsePageJson(checkpointPage.items);
                    }
                }, 50);
            } else {
                layout.removeAllViews();
                parsePageJson(checkpointPage.items);
            }
        }
    }

    /**
     * Reset to true at the start of each parsePageJson.
     */
    public boolean isSingleChoice() {
        return isSingleChoice;
    }

    /**
     * Builds one child view of layout for each item, in order, between a leading and a trailing
     * spacer of height scrollview_vertical_margin. A JSONException in one item is logged and only
     * that item is skipped. Any other exception ends the loop, and the trailing spacer is still
     * added. The first unrecognised type sets the update prompt and stops the loop, so later items
     * are not rendered.
     */
    private void parsePageJson(Course.PageItem[] items) {
        isSingleChoice = true;
        View view = new View(mContext);
        FrameLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,(int) getResources().getDimension(R.dimen.scrollview_vertical_margin));
        layout.addView(view, params);
        try {
            for (int i = 0; i < items.length; i++) {
                try {
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // cnt counts the views already in layout, including the leading spacer added
                    // above.
                    int cnt = layout.getChildCount();
                    p.topMargin = cnt == 0 ? 0 : (int) getResources().getDimension(R.dimen.layout_topmargin);
                    String type = items[i].type;
                    // The content string is parsed for every item; the item's own type field is
                    // used when set, otherwise the JSON "type" key, and a missing key throws a
                    // JSONException that skips the item.
                    JSONObject item = new JSONObject(items[i].content);
                    if (type == null) {
                        type = item.getString("type");
                    }
                    if (type.equals("title")) {
                        TitleCompoentView view1 = CompoentViewUtils.getTitleView(mContext, item);
                        if (view1 != null) {
                            view1.setLayoutParams(p);
                            layout.addView(view1, p);
                        }
                    } else if (type.equals("star")) {
                        RatingBar ratingView = CompoentViewUtils.getStarView(mContext, item);
                        if (ratingView != null) {
                            p.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                            layout.addView(ratingView, p);
                        }
                    } else if (type.equals("image")) {
                        int realMode = mode;
                        // Image views in a question group are always built with mode 5, whatever
                        // mode was stored.
                        if (isQuestionGroup) {
                            realMode = 5;
                        }
                        ImageCompoentView view1 = CompoentViewUtils.getImageView(mContext, item, realMode,
                                courseId, coursePage == null ? -1 : coursePage.id, onScrollOutTouchListener);
                        if (view1 != null) {
                            p.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            view1.setLayoutParams(p);
                            layout.addView(view1);
                        }
                    } else if (type.equals("video")) {
                        JdxkVideoView videoView = new JdxkVideoView(mContext);
                        if (videoView != null) {
                            // The player is 85% of the screen width with a 16:9 height; on a 1080
                            // px screen, 918 wide and 918 * 9 / 16 = 516 tall after integer
                            // division.
                            p.width = (int) (Util.getScreenWidthAndSizeInPx()[0] * 0.85);
                            p.height = p.width * 9 / 16;
                            videoView.setLayoutParams(p);
                            layout.addView(videoView);
                            // The view is added before "url" and "previewUrl" are read, so if
                            // either key is missing the JSONException skips the item but the view
                            // stays in the layout.
                            videoView.assembleVideo(item.getString("url"), 0, item.getString("previewUrl"), courseId);
                        }
                    } else if (type.equals("voice")) {
                        MediaCompoentView view1 = CompoentViewUtils.getVoiceView(mContext, item, courseId);
                        if (view1 != null) {
                            view1.setLayoutParams(p);
                            layout.addView(view1);
                            // Only one voice view is kept under voice_tag, so with several voice
                            // items the last one added is the one stored.
                            layout.setTag(R.id.voice_tag, view1);
                        }
                    } else if (type.equals("text")) {
                        try {
                            // Each fragment in "data" becomes its own full-width text view with
                            // side margins of chat_loading_width; p is not used for them.
                            JSONArray array = item.getJSONArray("data");
                            for (int j = 0; j < array.length(); j++) {
                                JSONObject textObject = array.getJSONObject(j);
                                TextCompoentView textCompoentView = CompoentViewUtils.getTextView(mContext, textObject);
                                if (textCompoentView != null) {
                                    LayoutParams params1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                                    // Before the first fragment, a spacer of layout_topmargin
                                    // plays the part of the top margin that other item types get
                                    // from p.
                                    if (j == 0 && cnt > 0) {
                                        View dummy = new View(getContext());
                                        FrameLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.layout_topmargin));
                                        dummy.setLayoutParams(lp);
                                        layout.addView(dummy, lp);
                                    }
                                    params1.leftMargin = (int) getResources().getDimension(R.dimen.chat_loading_width);
                                    params1.rightMargin = (int) (getResources().getDimension(R.dimen.chat_loading_width));
                                    textCompoentView.setLayoutParams(params1);
                                    layout.addView(textCompoentView);
                                    if (j != array.length() - 1) {
                                        float mutiplier;
                                        // The gap between fragments is 0.8 times the mean of this
                                        // fragment's multiplier and the next fragment's font size,
                                        // or 0.8 times this multiplier when the next size is not
                                        // positive; for example, multiplier 20 and next size 30
                                        // give (20 + 30) / 2 * 0.8 = 20 px.
                                        float nextFontsize = CompoentViewUtils.getTextFragmentFontsize(array.getJSONObject(j + 1));
                                        if (nextFontsize > 0) {
                                            mutiplier = (nextFontsize + textCompoentView.getMultiplier()) / 2;
                                        } else {
                                            mutiplier = textCompoentView.getMultiplier();
                                        }
                                        View view1 = new View(mContext);
                                        LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (mutiplier * 0.8f));
                                        view1.setLayoutParams(params2);
                                        layout.addView(view1, params2);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // If anything in the text block throws, an empty centred text view is
                            // added after any fragments already added, so the item still takes up
                            // a slot.
                            ThrowableExtension.printStackTrace(e);
                            ArrayList<Text> texts = new ArrayList<>();
                            TextCompoentView textCompoentView = new TextCompoentView(mContext, texts, com.bluejamesbond.text.style.TextAlignment.CENTER);
                            LayoutParams params1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                            params1.topMargin = cnt == 0 ? 0 : (int) (getResources().getDimension(R.dimen.layout_topmargin));
                            params1.leftMargin = (int) getResources().getDimension(R.dimen.chat_loading_width);
                            params1.rightMargin = (int) (getResources().getDimension(R.dimen.chat_loading_width));
                            layout.addView(textCompoentView, params1);
                        }
                    } else if (type.equals("rectangle")) {
                        try {
                            String textAlign = "";
                            // text_align is optional: a missing key is ignored here, and an empty
                            // value falls back to "center" below.
                            try {
                                textAlign = item.getString("text_align");
                            } catch (JSONException e) {
                            }
                            if (textAlign == null || textAlign.length() <= 0) {
                                textAlign = "center";
                            }
                            // A missing "text" key throws inside this block and is logged here, so
                            // the rectangle is skipped without reaching the outer per-item catch.
                            TextView view1 = CompoentViewUtils.getRectangleTextView(mContext, item.getString("text"), textAlign);
                            p.width = LinearLayout.LayoutParams.MATCH_PARENT;
                            view1.setLayoutParams(p);
                            layout.addView(view1);
                        } catch (JSONException e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                    } else if (type.equals("circle")) {
                        View view1 = CompoentViewUtils.getCircleTextView(mContext, item.getString("text"));
                        view1.setLayoutParams(p);
                        layout.addView(view1);
                    } else if (type.equals("dialog")) {
                        ChatComponentView view1 = CompoentViewUtils.getChatView(mContext, item, courseId,coursePage == null ? -1 : coursePage.id);
                        if (view1 != null) {
                            p.width = LayoutParams.MATCH_PARENT;
                            p.height = LayoutParams.WRAP_CONTENT;
                            view1.setLayoutParams(p);
                            layout.addView(view1);
                        }
                    } else if (type.equals("composing")) {
                        ComposeCompoentView composeCompoentView = CompoentViewUtils.getComposeView(mContext, item, mode, courseId, coursePage, onScrollOutTouchListener);
                        if (composeCompoentView != null) {
                            p.width = LayoutParams.MATCH_PARENT;
                            composeCompoentView.setLayoutParams(p);
                            layout.addView(composeCompoentView);
                        }
                    } else {
                        // The page is marked as needing support before the update prompt replaces
                        // the content; break ends the item loop for this page.
                        coursePage.setNeedSupport(true);
                        setNeedUpdate();
                        break;
                    }
                } catch (JSONException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        View view2 = new View(mContext);
        FrameLayout.LayoutParams params1 = new LayoutParams(LayoutParams.WRAP_CONTENT,(int) getResources().getDimension(R.dimen.scrollview_vertical_margin));
        layout.addView(view2, params1);
    }

    /**
     * Swaps the scroll view for the update panel and sets hasUnsupporedView, which hides the
     * timers and makes isFinished report true. The button's listener is set again on each call. A
     * click opens the fixed address with ACTION_VIEW and reports the click to the Sensors Data
     * auto-track helper.
     */
    public void setNeedUpdate() {
        mCustomScrollView.setVisibility(GONE);
        updateView.setVisibility(VISIBLE);
        hasUnsupporedView = true;
        findViewById(R.id.button_update).setOnClickListener(new OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                Uri uri = Uri.parse("http://touch.learning-app.example/download/origin");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                getContext().startActivity(intent);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
    }

    /**
     * Answers are keyed by the question id as a decimal string. A question with no entry makes the
     * page unfinished. So does a choice answer of 0 unless its type is 5, or a blank answer array
     * shorter than the expected answers: with 3 expected answers, a blankAnswer of length 2
     * returns false. Blank-select questions only need a non-null blankAnswer. With all three lists
     * empty, the result is true.
     */
    public boolean isFinished(HashMap<String, Course.Answer> answers) {
        if (hasUnsupporedView) {
            return true;
        }
        for (BaseQuestion baseQuestion : questions) {
            Course.Answer answer = answers.get(baseQuestion.getQuestionId() + "");
            if (answer == null || (answer.answer == 0 && answer.type != 5)) {
                return false;
            }
        }
        for (BlankQuestion baseQuestion : blankQuestions) {
            Course.Answer answer = answers.get(baseQuestion.getQuestionId() + "");
            if (answer == null || answer.blankAnswer == null || answer.blankAnswer.length < baseQuestion.getAnswers().length) {
                return false;
            }
        }
        for (BlankSelectQuestion baseQuestion : blankSelectQuestions) {
            Course.Answer answer = answers.get(baseQuestion.getQuestionId() + "");
            if (answer == null || answer.blankAnswer == null) {
                return false;
            }
        }
        return true;
    }

    private QuestionGroupLimitView questionGroupLimitView;

    /**
     * Has a side effect: the scroll view jumps back to the top. The result compares the content's
     * last measured height with this layout's height. Any exception gives false.
     */
    public boolean canScroll() {
        try {
            mCustomScrollView.scrollTo(0, 0);
            return layout.getMeasuredHeight() > getHeight();
        }catch (Exception e) {
            return false;
        }
    }

    /**
     * Adds the indicator once; later calls return early. Added last to this FrameLayout, it is
     * drawn over the content, pinned to the bottom centre, and starts hidden until
     * showScrollIndicate.
     */
    public void addScrollIndicate() {
        if (scrollIndicateImage != null) {
            return;
        }
        scrollIndicateImage = new ImageView(getContext());
        scrollIndicateImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_checkpoints_page_scroll));
        FrameLayout.LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        layoutParams.bottomMargin = Util.dip2px(5);
        scrollIndicateImage.setLayoutParams(layoutParams);
        addView(scrollIndicateImage);
        scrollIndicateImage.setVisibility(GONE);

    }

    public void showScrollIndicate() {
        if (scrollIndicateImage != null) {
            scrollIndicateImage.setVisibility(VISIBLE);
        }
    }

    public void hideScrollIndicate() {
        if (scrollIndicateImage != null) {
            scrollIndicateImage.setVisibility(GONE);
        }
    }

    /**
     * Shared expiry handler for both timer views. In a question group it stops media playback and
     * recording, tells each direct child of layout that is a group choice or blank-select view
     * that time is up, marks the checkpoint finished and notifies the listener with true. For a
     * course page in modes other than 3 and 4 it also saves 0 as the remaining time, shows the
     * timeout overlay and flags the learn status for saving.
     */
    @Override
    public void onLinitEnd() {
        if (isQuestionGroup && !hasUnsupporedView) {
            CompoentMediaManager.getInstance().stop();
            CompoentMediaManager.getInstance().setIsRecording(false);
            int count = layout.getChildCount();
            for (int i = 0; i < count; i++) {
                if (layout.getChildAt(i) instanceof QuestionGroupChoiceCompoentView) {
                    ((QuestionGroupChoiceCompoentView) layout.getChildAt(i)).onLimitEnd();
                } else if (layout.getChildAt(i) instanceof QuestionGroupBlankSelectCompoentView) {
                    ((QuestionGroupBlankSelectCompoentView) layout.getChildAt(i)).onLimitEnd();
                }
            }
            checkpointPage.setFinished(true);
            if (onScrollOutTouchListener != null) {
                onScrollOutTouchListener.onLimitTimeOut(true);
            }

        } else if (!hasUnsupporedView && mode != 3 && mode != 4) {
            CompoentMediaManager.getInstance().stop();
            CompoentMediaManager.getInstance().setIsRecording(false);
            coursePage.attr.setLastTime(0, mode);
            timeoutLayout.setVisibility(VISIBLE);
            if (onScrollOutTouchListener != null) {
                onScrollOutTouchListener.onLimitTimeOut(true);
            }
            if (course != null && course.getLearnStatus() != null) {
                course.getLearnStatus().setNeedSave(true);
            }
        }
    }

    /**
     * lastX and lastY are shared by tap detection in onTouchEvent and drag tracking in
     * onInterceptTouchEvent; 0 in both means no point is recorded. last is static, so every
     * instance shares one timestamp.
     */
    private float lastX = 0, lastY = 0;
    private static long last = 0;

    /**
     * Detects a short tap on the page: ACTION_UP within 500 ms of the recorded down and less than
     * 50 px away on both axes calls onTouch. For example, down at (100, 200) and up 300 ms later
     * at (130, 210) counts as a tap. A down is recorded only when no point is already stored, and
     * every up clears the stored point.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (lastX <= 0 && lastY <= 0) {
                last = System.currentTimeMillis();
                lastX = event.getX();
                lastY = event.getY();
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            long now = System.currentTimeMillis();
            if ((now - last < 500) && Math.abs(event.getX() - lastX) < 50 && Math.abs(event.getY() - lastY) < 50) {
                if (onScrollOutTouchListener != null) {
                    onScrollOutTouchListener.onTouch();
                }
            }
            lastX = 0;
            lastY = 0;
            last = 0;
        }
        return super.onTouchEvent(event);
    }

    public void setIsMainPage(boolean isMain) {
        isMainPage = isMain;
    }


    /**
     * Views taking part in the current tag interaction; each of the three tag handlers overwrites
     * them, and onMove and onSelected read them.
     */
    private BlankTextView blankTextView;
    private AnswerTextView answerTextView;
    private AnswerTextItemView mTextView;
    private LinearLayout answerTextLayout;
    private BaseBlankSelectCompoentView blankSelectCompoentView;

    /**
     * Flies a tapped answer tag into the next free blank. It returns early when the answer is
     * already selected, when a floating tag is already showing, or when the blank view offers no
     * blank or no rectangle. The answer is marked selected before the 200 ms linear move starts.
     * When the move ends, the overlay hides, the blank is marked selected and both views refresh.
     */
    @Override
    public void onTagClick(final BaseBlankSelectCompoentView blankSelectCompoentView, final BlankTextView blankTextView1, AnswerTextView answerTextView1, AnswerTextItemView view, final BlankAnswer answer, final int textsize) {
        // Locking answerTextLayout makes this block run one caller at a time with anything else
        // that locks it; in the shown code only this method does.
        synchronized (answerTextLayout) {
            if (answer.getState() == AnswerState.selected) {
                return;
            }
            if (answerTextLayout.getVisibility() == VISIBLE) {
                return;
            }
            final BlankItem blankItem;
            this.blankSelectCompoentView = blankSelectCompoentView;
            this.blankTextView = blankTextView1;
            this.answerTextView = answerTextView1;
            this.mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
            // onNewBlankFilled is asked for the target blank before any state changes, so a null
            // result leaves the answer and the tag untouched.
            if((blankItem = blankTextView.onNewBlankFilled(answer)) == null || blankItem.rectf == null) {
                return;
            }
            final RectF rectF = blankItem.rectf;
            mTextView.setText(answer.getContent());
            answer.setState(AnswerState.selected);
            view.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bg_blank_select_answer_selected));
            view.setTextColor(Color.parseColor("#EEEEEE"));
            mTextView.setTextColor(Color.WHITE);
            if (Build.VERSION.SDK_INT >= 16) {
                mTextView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_blank_select_answer_unselect));
            } else {
                mTextView.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bg_blank_select_answer_unselect));
            }
            answerTextLayout.removeAllViews();
            int[] windowLocation = new int[2];
            view.getLocationOnScreen(windowLocation);
            int[] parentLocation = new int[2];
            this.getLocationOnScreen(parentLocation);
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // The copy first sits exactly over the tapped tag, at the tag's screen position minus
            // this layout's screen position.
            params.leftMargin = windowLocation[0] - parentLocation[0];
            params.topMargin = windowLocation[1] - parentLocation[1];
            params.width = view.getWidth();
            params.height = view.getHeight();
            mTextView.setLayoutParams(params);
            answerTextLayout.addView(mTextView, params);
            mTextView.setScaleX(1.1f);
            mTextView.setScaleY(1.1f);
            int startx, starty;
            // Start points and path lengths use fixed Util.dip2px offsets, larger in question
            // groups. Non-group example with tag at screen (100, 800), blank at (50, 300), rect
            // left 40 and top 10, and dip2px(5, 10, 20) = 15, 30, 60: start (100, 740), x = 50 +
            // 40 - 100 + 30 - 30 = -10, y = 300 + 10 - 740 - 15 - 30 = -475.
            if (isQuestionGroup) {
                startx = windowLocation[0] - Util.dip2px(20);
                starty = windowLocation[1] - Util.dip2px(70);
            } else {
                startx = windowLocation[0];
                starty = windowLocation[1] - Util.dip2px(20);
            }
            int[] blankLocation = new int[2];
            blankTextView.getLocationOnScreen(blankLocation);
            float xx, yy;
            if (isQuestionGroup) {
                xx = blankLocation[0] + rectF.left - startx + Util.dip2px(10) - Util.dip2px(20) - Util.dip2px(10);
                yy = blankLocation[1] + rectF.top - starty - Util.dip2px(5) - Util.dip2px(50) - Util.dip2px(10);
            } else {
                xx = blankLocation[0] + rectF.left - startx + Util.dip2px(10) - Util.dip2px(10);
                yy = blankLocation[1] + rectF.top - starty - Util.dip2px(5) - Util.dip2px(10);
            }
            final float x = xx;
            final float y = yy;
            final int finalStartx = startx;
            final int finalStarty = starty;
            Animation animation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    super.applyTransformation(interpolatedTime, t);
                    // Margins move linearly from the start point by the full offset; halfway
                    // through the example above, leftMargin = 100 + (int)(-5) = 95 and topMargin =
                    // 740 + (int)(-237.5) = 503, because the cast truncates toward zero.
                    params.leftMargin = finalStartx + (int) (x * interpolatedTime);
                    params.topMargin = finalStarty + (int) (y * interpolatedTime);
                    mTextView.setLayoutParams(params);
                }
            };
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    answerTextLayout.setVisibility(GONE);
                    answer.setState(AnswerState.selected);
                    blankSelectCompoentView.onAnswerSelectChanged();
                    blankItem.state = BlankState.selected;
                    blankTextView1.onDateUpdate();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            animation.setDuration(200);
            animation.setInterpolator(new LinearInterpolator());
            mTextView.startAnimation(animation);
            // Making the overlay visible here blocks further taps, long presses and right removals
            // until onAnimationEnd hides it.
            answerTextLayout.setVisibility(VISIBLE);
        }
    }

    private boolean isHoldSelecting = false;

    /**
     * Starts a drag of an answer tag. The overlay becomes visible at once, which blocks other tag
     * actions. After 50 ms, a new AnswerTextItemView placed over the pressed tag becomes
     * mTextView. Scrolling is then turned off, isHoldSelecting is set and the answer is marked
     * animing so the answer list can redraw it. onInterceptTouchEvent then moves the tag and drops
     * it on ACTION_UP.
     */
    @Override
    public void onTagLongClick(final BaseBlankSelectCompoentView blankSelectCompoentView, final BlankTextView blankTextView, final AnswerTextView answerTextView, AnswerTextItemView view, final BlankAnswer answer, final int textsize) {
        if (answer.getState() == AnswerState.selected) {
            return;
        }
        if (answerTextLayout.getVisibility() == VISIBLE) {
            return;
        }
        // Clearing the stored point makes the first move after the press only record a position,
        // so the tag does not jump by the distance from some earlier touch.
        lastX = 0;
        lastY = 0;
        if (onScrollOutTouchListener != null) {
            onScrollOutTouchListener.onScroll();
        }
        this.blankSelectCompoentView = blankSelectCompoentView;
        this.blankTextView = blankTextView;
        this.answerTextView = answerTextView;
        if (onChildHoldingListener != null) {
            onChildHoldingListener.onChildHoldingStatusChanged(true);
        }
        // mAnswer is never cleared in the shown code, so it still refers to this answer after the
        // drag ends.
        mAnswer = answer;
        answerTextLayout.removeAllViews();
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int[] windowLocation = new int[2];
        view.getLocationOnScreen(windowLocation);
        int[] parentLocation = new int[2];
        this.getLocationOnScreen(parentLocation);
        params.leftMargin = windowLocation[0] - parentLocation[0];
        params.topMargin = windowLocation[1] - parentLocation[1];
        params.width = view.getWidth();
        params.height = view.getHeight();
        answerTextLayout.setVisibility(VISIBLE);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // From here on mTextView is this new instance, and the later click and dis-select
                // animations reuse it.
                mTextView = new AnswerTextItemView(getContext());
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
                mTextView.setLayoutParams(params);
                mTextView.setText(answer.getContent());
                answerTextLayout.addView(mTextView, params);
                mCustomScrollView.setScrollEnable(false);
                mCustomScrollView.clearFocus();
                mTextView.requestFocus();
                answerTextLayout.requestFocus();
                isHoldSelecting = true;
                mTextView.setTextColor(Color.WHITE);
                if (Build.VERSION.SDK_INT >= 16) {
                    mTextView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_blank_select_answer_unselect));
                } else {
                    mTextView.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bg_blank_select_answer_unselect));
                }
                answer.setState(AnswerState.animing);
                answerTextView.notifyDateChanged(answer);
            }
        }, 50);

    }

    /**
     * Handles removing an answer from a blank. When isRightRemove is false, the answer simply
     * returns to unselected and the list redraws, with no animation. When it is true and no
     * floating tag is showing, a copy flies from the blank back to the answer's tag in the list
     * over 200 ms; the answer becomes unselected only when the move ends.
     */
    @Override
    public void onDisSelect(final BaseBlankSelectCompoentView blankSelectCompoentView, final AnswerTextView answerTextView, final BlankTextView blankTextView, final BlankAnswer answer, final RectF rectF, final int textsize, boolean isRightRemove) {
        if (answerTextLayout.getVisibility() == VISIBLE && isRightRemove) {
            return;
        }
        if (!isRightRemove) {
            answer.setState(AnswerState.unselect);
            answerTextView.notifyDateChanged(answer);
            return;
        }
        this.blankSelectCompoentView = blankSelectCompoentView;
        this.blankTextView = blankTextView;
        this.answerTextView = answerTextView;
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
        answerTextLayout.setVisibility(VISIBLE);
        answerTextLayout.removeAllViews();
        mTextView.setText(answer.getContent());
        // getViewByTag finds the answer's tag in the list; its size is used for the copy and its
        // position is the end of the path.
        final View viewTag = answerTextView.getViewByTag(answer);
        mTextView.setTextColor(Color.WHITE);
        if (Build.VERSION.SDK_INT >= 16) {
            mTextView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_blank_select_answer_unselect));
        } else {
            mTextView.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bg_blank_select_answer_unselect));
        }

        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int[] blankLocation = new int[2];
        blankTextView.getLocationOnScreen(blankLocation);
        params.leftMargin = blankLocation[0] + (int) rectF.left;
        params.topMargin = blankLocation[1] + (int) rectF.top;
        params.width = viewTag.getWidth();
        params.height = viewTag.getHeight();
        mTextView.setLayoutParams(params);
        answerTextLayout.addView(mTextView, params);

        // Example for a non-group page with tag at screen (200, 900), this layout at (0, 100),
        // blank at (50, 300), rect (40, 10) and dip2px(20) = 60: start (90, 250), x = 200 - 0 - 90
        // = 110, y = 900 - 100 - 250 = 550, so the last frame puts the copy at (200, 800), the
        // tag's position within this layout.
        int startx, starty;
        if (isQuestionGroup) {
            startx = blankLocation[0] + (int) rectF.left - Util.dip2px(20);
            starty = blankLocation[1] + (int) rectF.top - Util.dip2px(70);
        } else {
            startx = blankLocation[0] + (int) rectF.left;
            starty = blankLocation[1] + (int) rectF.top - Util.dip2px(20);
        }
        final int[] windowLocation = new int[2];
        viewTag.getLocationOnScreen(windowLocation);
        int[] parentLocation = new int[2];
        this.getLocationOnScreen(parentLocation);
        final float x = windowLocation[0] - parentLocation[0] - startx;
        final float y = windowLocation[1] - parentLocation[1] - starty;
        final int finalStartx = startx;
        final int finalStarty = starty;
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                params.leftMargin = finalStartx + (int) (x * interpolatedTime);
                params.topMargin = finalStarty + (int) (y * interpolatedTime);
                mTextView.setLayoutParams(params);
            }
        };
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                answer.setState(AnswerState.unselect);
                answerTextView.notifyDateChanged(answer);
                answerTextLayout.setVisibility(GONE);
                blankSelectCompoentView.onAnswerSelectChanged();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        animation.setDuration(200);
        animation.setInterpolator(new LinearInterpolator());
        // The animation runs on this layout, not on mTextView. The base Animation leaves the
        // transformation unchanged, so only the margin updates in applyTransformation move the
        // copy.
        startAnimation(animation);
    }

    // Moves the dragged answer tag, keeping its bottom edge inside this layout
    private synchronized void layoutTagView(int leftMargin, int topMargin, int width, int height) {
        // Only the bottom edge is clamped: with a layout height of 1000, a tag height of 80 and a
        // requested top of 950, 950 + 80 > 1000 gives a top of 920. Left and top values are
        // applied as given, even when negative.
        int top = topMargin + height > getHeight() ? getHeight() - height : topMargin;
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mTextView.getLayoutParams();
        layoutParams.leftMargin = leftMargin;
        layoutParams.topMargin = top;
        layoutParams.width = width;
        layoutParams.height = height;
        mTextView.setLayoutParams(layoutParams);
    }

    /**
     * Field initialisers run after the FrameLayout constructor, so getContext() already returns
     * the constructor's context here.
     */
    private int statusBarHeight = Util.getStatusBarHeight(getContext());

    /**
     * Tracks a dragged tag without ever taking events from the children, because it returns the
     * ViewGroup default. While a floating tag is visible, each move near the top scrolls up 5 px
     * and each move near the bottom scrolls down 5 px. A move during a long-press drag shifts the
     * tag by the distance since the previous event. ACTION_UP turns scrolling back on and drops
     * the tag. The stored point is updated after the switch, so the handlers get the previous
     * event's position.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (answerTextLayout.getVisibility() == VISIBLE) {
                if ((ev.getY() - statusBarHeight <= mTextView.getHeight() || mTextView.getTop() < mTextView.getHeight())) { //移动到选项顶部了
                    mCustomScrollView.scrollBy(0, -5);
                } else if ((answerTextLayout.getHeight() - mTextView.getHeight() < ev.getY() - statusBarHeight
                        || ev.getY() - statusBarHeight > answerTextLayout.getHeight() - mTextView.getHeight())) {
                    mCustomScrollView.scrollBy(0, 5);
                }
            }
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                mCustomScrollView.setScrollEnable(true);
                // The holding listener hears false on any up while the overlay is visible, because
                // mAnswer is still set from the last long press; only an active drag reaches
                // onSelected.
                if (answerTextLayout.getVisibility() == VISIBLE && mAnswer != null) {
                    if (onChildHoldingListener != null) {
                        onChildHoldingListener.onChildHoldingStatusChanged(false);
                    }
                    if (isHoldSelecting) {
                        onSelected((int) lastX, (int) lastY);
                        answerTextLayout.setVisibility(GONE);
                        lastX = 0;
                        lastY = 0;
                        isHoldSelecting = false;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (answerTextLayout.getVisibility() == VISIBLE && mAnswer != null && isHoldSelecting) {
                    if (mTextView.getWidth() > 0 && mTextView.getHeight() > 0) {
                        // The first move after a reset only records its point; shifting starts
                        // with the second move, and only once the new tag has been measured.
                        if (lastX > 0 || lastY > 0) {
                            float currentX = ev.getX(), currentY = ev.getY();
                            int translateX = (int) (currentX - lastX);
                            int translateY = (int) (currentY - lastY);
                            layoutTagView(mTextView.getLeft() + translateX, mTextView.getTop() + translateY, mTextView.getWidth(), mTextView.getHeight());
                            onMove((int) lastX, (int) lastY);
                        }
                    }
                }
                break;
        }
        if (answerTextLayout.getVisibility() == VISIBLE) {
            lastX = ev.getX();
            lastY = ev.getY();
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Checks whether the point lies over the blank view and colours the dragged tag green when
     * onAnswerMoved accepts it there. Otherwise the tag keeps its normal background. The point is
     * converted into the blank view's coordinates, with the status bar height added to y. For
     * example, point (300, 380), blank at screen (100, 400) and a 60 px status bar give (200, 40).
     */
    private void onMove(int x, int y) {
        if (blankTextView == null || blankSelectCompoentView == null) {
            return;
        }
        int[] blankTextlocation = new int[2];
        blankTextView.getLocationOnScreen(blankTextlocation);

        int centerx = x - blankTextlocation[0];
        int centery = y - blankTextlocation[1] + Util.getStatusBarHeight(getContext());
        if (centerx < 0 || centery < 0 || centerx >= blankTextView.getWidth() || centery >= blankTextView.getHeight()) {
            if (Build.VERSION.SDK_INT >= 16) {
                mTextView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_blank_select_answer_unselect));
            } else {
                mTextView.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bg_blank_select_answer_unselect));
            }
            return;
        }
        if (blankTextView.onAnswerMoved(centerx, centery, mAnswer)) {
            mTextView.setBackgroundColor(Color.parseColor("#3d00ff00"));
        } else {
            if (Build.VERSION.SDK_INT >= 16) {
                mTextView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_blank_select_answer_unselect));
            } else {
                mTextView.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bg_blank_select_answer_unselect));
            }
        }
    }

    /**
     * Decides where a drag ends, using the same coordinate conversion as onMove. A drop outside
     * the blank view, or one that onAnswerSelected rejects, leaves the answer unselected. An
     * accepted drop marks it selected and tells the component its selection changed. The answer
     * list is refreshed in every case except the early null return.
     */
    private void onSelected(int x, int y) {
        if (blankTextView == null || blankSelectCompoentView == null || mAnswer == null) {
            return;
        }
        int[] blankTextlocation = new int[2];
        blankTextView.getLocationOnScreen(blankTextlocation);

        int centerx = x - blankTextlocation[0];
        int centery = y - blankTextlocation[1] + Util.getStatusBarHeight(getContext());
        if (centerx < 0 || centery < 0 || centerx >= blankTextView.getWidth() || centery >= blankTextView.getHeight()) {
            mAnswer.setState(AnswerState.unselect);
            answerTextView.notifyDateChanged(mAnswer);
            return;
        }
        if (blankTextView.onAnswerSelected(centerx, centery, mAnswer)) {
            mAnswer.setState(AnswerState.selected);
            blankSelectCompoentView.onAnswerSelectChanged();
        } else {
            mAnswer.setState(AnswerState.unselect);
        }
        answerTextView.notifyDateChanged(mAnswer);
    }

    private BlankAnswer mAnswer;

    public void setBackColor(int color) {
        // The colour goes on the inner content frame, not on this layout, so the update panel and
        // overlays keep their own backgrounds.
        contentLayout.setBackgroundColor(color);
    }

    /**
     * Should be set before updateViews, because parsing and onShow already read the flag. The
     * padding scales the constructor's formula by the 0.853 column again and replaces that
     * padding. On a 1080 px screen: (int)(1080 * 0.853 * 0.147 / 2) = 67, minus dip2px(5).
     */
    public void setQuestionGroup(boolean isQuestion) {
        isQuestionGroup = isQuestion;
        int padding = (int) (Util.getScreenWidthAndSizeInPx()[0] * 0.853f * (1 - 0.853f) / 2) - Util.dip2px(5);
        mCustomScrollView.setPadding(padding, mCustomScrollView.getPaddingTop(), padding, mCustomScrollView.getPaddingBottom() + 2);
    }

    /**
     * Only marks the checkpoint finished and hides the group timer. A later onShow with a positive
     * duration shows the timer again, already in its ended state.
     */
    public void setQuestionGroupPageFinished() {
        if (checkpointPage != null) {
            checkpointPage.setFinished(true);
            questionGroupLimitView.setVisibility(GONE);
        }
    }
}
