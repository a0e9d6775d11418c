/*
 * Renders a linked-question card with a bold title banner, a body built from JSON text fragments
 * with spacers between them, a hidden ranking line, and two buttons that open QuestionLinkDialog
 * either to answer or to view the leaderboard. Construction picks the button state from whether
 * the course's learn status already holds an answer for this question id. It then posts questionId
 * and courseId to the server for ranking data. The response stores mine and best and passes
 * through a Handler before the ranking line is redrawn. As dismiss listener of every dialog it
 * opens, the view records a first answer, switches the buttons to the finished state, and merges
 * new ranking entries.
 */
package com.welrovex.jdxkcompoents.compoentview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxkcompoents.QuestionLinkDialog;
import com.welrovex.jdxkcompoents.R;
import com.welrovex.jdxkcompoents.bean.BaseQuestion;
import com.welrovex.jdxkcompoents.bean.Course;
import com.welrovex.jdxkcompoents.bean.QuestionLinkPage;
import com.welrovex.jdxkcompoents.listener.OnQuestionLinkDialogDismissListener;
import com.welrovex.jdxkcompoents.net.BaseRequest;
import com.welrovex.jdxkcompoents.net.BaseRequestData;
import com.welrovex.jdxkcompoents.net.BaseResponse;
import com.welrovex.jdxkcompoents.net.RequestManager;
import com.welrovex.jdxkcompoents.net.data.PostLinkQuestionAnswerData;
import com.welrovex.jdxkcompoents.utils.CompoentViewUtils;
import com.welrovex.jdxkcompoents.utils.Util;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 连环题
 */
public class QuestionLinkCompoentView extends LinearLayout implements OnQuestionLinkDialogDismissListener {

    /**
     * Handed unchanged to every QuestionLinkDialog this view opens.
     */
    private QuestionLinkPage[] questionLinkPages;
    /**
     * True once the learn status holds an answer or a dialog reports answered; it is passed to the
     * leaderboard dialog and gates the one-time restyle in onDialogDismiss.
     */
    private boolean finished = false;
    TextView btnText;
    TextView checkReportText;
    /**
     * Only its question id is ever set; callers read it through getBaseQuestion.
     */
    private BaseQuestion baseQuestion = new BaseQuestion();
    private int mode;
    private Course course;
    private long questionId;
    private boolean random;
    private String title;
    /**
     * One object per text fragment, read once by initView to build the body.
     */
    private JSONArray jsonArray;
    /**
     * Not used here except to be passed through to each dialog.
     */
    private long extra;

    /**
     * The shorter constructors chain down with a null AttributeSet and a defStyleAttr of 0.
     */
    public QuestionLinkCompoentView(Context context, String title, boolean random, QuestionLinkPage[] questionLinkPages, Course course, long questionId, int mode, JSONArray jsonArray,
                                    long extra) {
        this(context, null, title, random, questionLinkPages, course, questionId, mode, jsonArray, extra);
    }

    public QuestionLinkCompoentView(Context context, AttributeSet attrs, String title, boolean random, QuestionLinkPage[] questionLinkPages, Course course, long questionId, int mode,
                                    JSONArray jsonArray, long extra) {
        this(context, attrs, 0, title, random, questionLinkPages, course, questionId, mode, jsonArray, extra);
    }

    public QuestionLinkCompoentView(Context context, AttributeSet attrs, int defStyleAttr, String title, boolean random, QuestionLinkPage[] questionLinkPages, Course course, long questionId,
                                    int mode, JSONArray jsonArray, long extra) {
        super(context, attrs, defStyleAttr);
        baseQuestion.setQuestionId(questionId);
        this.questionLinkPages = questionLinkPages;
        this.mode = mode;
        this.questionId = questionId;
        this.course = course;
        this.title = title;
        this.random = random;
        this.jsonArray = jsonArray;
        this.extra = extra;
        // initView runs last because it reads title, jsonArray, course and questionId and ends by
        // sending the ranking request; handler is already set because field initializers run right
        // after super returns.
        initView();
    }

    private void initView() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        this.setBackgroundResource(R.drawable.bg_checkpoint_item_page);
        // Title banner across the full width at the top of the card.
        TextView textView = new TextView(getContext());
        textView.setTextColor(Color.WHITE);
        textView.setText(title);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        textView.setPadding(Util.dip2px(10), Util.dip2px(38), Util.dip2px(10), Util.dip2px(38));
        textView.setGravity(Gravity.CENTER);
        textView.getPaint().setFakeBoldText(true);
        textView.setBackgroundResource(R.drawable.bg_compoent_checkpoint_top);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutParams);
        addView(textView, layoutParams);

        // All JSON parsing shares one try, so a bad entry or a null array stops the loop; the
        // container is only added at the end, so the card then has no body while the title,
        // ranking line and buttons are still built.
        try {
            LinearLayout linearLayout = new LinearLayout(getContext());
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            // Keeps the body at least 150dp tall even when no fragment produces a view.
            linearLayout.setMinimumHeight(Util.dip2px(150));
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                TextCompoentView textCompoentView = CompoentViewUtils.getTextView(getContext(), jsonObject);
                // An entry for which getTextView returns null is skipped entirely, spacer
                // included.
                if (textCompoentView != null) {
                    LayoutParams layoutParams1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    layoutParams1.leftMargin = Util.dip2px(30);
                    layoutParams1.rightMargin = Util.dip2px(30);
                    // Margins go by JSON index, not by rendered views: if entry 0 yields no view,
                    // the first visible fragment gets no top margin, and a one-entry array gets
                    // both margins.
                    if (i == 0) {
                        layoutParams1.topMargin = Util.dip2px(20);
                    }
                    if (i == jsonArray.length() - 1) {
                        layoutParams1.bottomMargin = Util.dip2px(20);
                    }
                    //加载TextCompoentView
                    textCompoentView.setLayoutParams(layoutParams1);
                    linearLayout.addView(textCompoentView, layoutParams1);
                    //处理分割view
                    if (i != jsonArray.length() - 1) {
                        // Spacer height is 0.8 times the mean of the next fragment's font size and
                        // this view's multiplier, or of the multiplier alone when the next size is
                        // not positive; for example size 20 and multiplier 30 give 25, so the
                        // spacer is 20px.
                        float fontSize = CompoentViewUtils.getTextFragmentFontsize(jsonArray.getJSONObject(i + 1));
                        float mul = 0;
                        if (fontSize > 0) {
                            mul = (fontSize + textCompoentView.getMultiplier()) / 2;
                        } else {
                            mul = textCompoentView.getMultiplier();
                        }
                        View splitView = new View(getContext());
                        LayoutParams layoutParamsSplit = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (mul * 0.8f));
                        splitView.setLayoutParams(layoutParamsSplit);
                        linearLayout.addView(splitView, layoutParamsSplit);
                    }
                }

            }
            //加载内容
            ViewGroup.LayoutParams layoutParams2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            linearLayout.setLayoutParams(layoutParams2);
            addView(linearLayout, layoutParams2);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        // Starts hidden with the reward icon; only updateChampionText makes it visible.
        championText = new TextView(getContext());
        championText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        championText.setTextColor(Color.parseColor("#999999"));
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.icon_chatroom_reward);
        drawable.setBounds(0, 0, Util.dip2px(12), Util.dip2px(12));
        championText.setCompoundDrawablePadding(Util.dip2px(5));
        championText.setCompoundDrawables(drawable, null, null, null);
        FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams3.topMargin = Util.dip2px(20);
        championText.setLayoutParams(layoutParams3);
        championText.setVisibility(GONE);
        addView(championText, layoutParams3);
        //开始答题：按钮
        btnText = new TextView(getContext());
        btnText.setText("开始答题");
        btnText.getPaint().setFakeBoldText(true);
        btnText.setTextColor(Color.WHITE);
        btnText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        btnText.setPadding(0, Util.dip2px(16), 0, Util.dip2px(16));
        LinearLayout.LayoutParams layoutParams4 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams4.leftMargin = Util.dip2px(20);
        layoutParams4.rightMargin = Util.dip2px(20);
        layoutParams4.bottomMargin = Util.dip2px(25);
        layoutParams4.topMargin = Util.dip2px(20);
        btnText.setLayoutParams(layoutParams4);
        btnText.setGravity(Gravity.CENTER);
        btnText.setBackgroundResource(R.drawable.login_button_bg);
        btnText.setOnClickListener(new OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Opens a fresh attempt with finished forced to false; best may still be null if
                // the ranking response has not arrived yet.
                QuestionLinkDialog questionLinkDialog = new QuestionLinkDialog(getContext(), questionLinkPages, false, mode, random, questionId, course, true, extra,best);
                questionLinkDialog.setOnQuestionLinkDialogDismissListener(QuestionLinkCompoentView.this);
                questionLinkDialog.show();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        addView(btnText, layoutParams4);
        //查看报告
        checkReportText = new TextView(getContext());
        checkReportText.setText("查看榜单");
        checkReportText.getPaint().setFakeBoldText(true);
        checkReportText.setTextColor(Color.WHITE);
        checkReportText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        checkReportText.setPadding(0, Util.dip2px(16), 0, Util.dip2px(16));
        LinearLayout.LayoutParams layoutParams5 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams5.leftMargin = Util.dip2px(20);
        layoutParams5.rightMargin = Util.dip2px(20);
        layoutParams5.bottomMargin = Util.dip2px(25);
        // addView below attaches layoutParams5, which replaces the params set here, so this button
        // ends up with no top margin.
        checkReportText.setLayoutParams(layoutParams4);
        checkReportText.setGravity(Gravity.CENTER);
        checkReportText.setBackgroundResource(R.drawable.login_button_bg);
        checkReportText.setOnClickListener(new OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Unlike the start button, this passes the current finished flag and false for the
                // boolean that the start button sets to true.
                QuestionLinkDialog questionLinkDialog = new QuestionLinkDialog(getContext(), questionLinkPages, finished, mode, random, questionId, course, false, extra,best);
                questionLinkDialog.setOnQuestionLinkDialogDismissListener(QuestionLinkCompoentView.this);
                questionLinkDialog.show();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        addView(checkReportText, layoutParams5);
        // With no course, or no answer stored under the question id as a string key, the card
        // shows only the start button; otherwise it shows the retry and leaderboard pair.
        if (course != null) {
            if (course.getLearnStatus().getAnswer(questionId + "") != null) {
                btnText.setText("再次冲榜");
                btnText.setTextColor(Color.BLACK);
                btnText.setBackgroundResource(R.drawable.bg_question_group_btn_check_report);
                // This is the same params object added at btnText's addView, changed before the
                // first layout, so the smaller gap applies because the leaderboard button sits
                // directly below.
                layoutParams4.bottomMargin = Util.dip2px(10);

                checkReportText.setVisibility(VISIBLE);
                checkReportText.setText("查看榜单");
                checkReportText.setTextColor(Color.BLACK);
                checkReportText.setBackgroundResource(R.drawable.bg_question_group_btn_check_report);
                checkReportText.setVisibility(VISIBLE);
                finished = true;
            } else {
                btnText.setText("开始答题");
                btnText.setTextColor(Color.WHITE);
                btnText.setBackgroundResource(R.drawable.login_button_bg);
                finished = false;
                checkReportText.setVisibility(GONE);
            }
        } else {
            btnText.setText("开始答题");
            btnText.setTextColor(Color.WHITE);
            btnText.setBackgroundResource(R.drawable.login_button_bg);
            finished = false;
            checkReportText.setVisibility(GONE);
        }

        // Sent on every construction, so ranking data is refreshed each time the card is built.
        getQuestionGroupReport();

    }

    //请求后台录取排名信息
    private void getQuestionGroupReport() {
        PostLinkQuestionAnswerData data = new PostLinkQuestionAnswerData();
        JSONObject object = new JSONObject();
        try {
            object.put("questionId", questionId);
            // course.id is read inside the try, so a failure here is caught and the request is
            // still sent with what was put so far.
            object.put("courseId", course.id);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        data.jsonObject = object;

        RequestManager.getInstance().postQuestionLinkAnswer(data,
                new BaseRequest.BaseResponseListener<PostLinkQuestionAnswerData.LinkQuestionAnswerResponseData>() {

                    @Override
                    public void onResponse(BaseRequestData requestData, int seqId, String errorMsg, BaseResponse<PostLinkQuestionAnswerData.LinkQuestionAnswerResponseData> response) {
                        // seqId 0 with non-null data is the only case handled; both fields are
                        // overwritten with the response values even when one of them is null.
                        if (seqId == 0 && response.data != null) {
                            mine = response.data.mine;
                            best = response.data.best;
                            handler.sendEmptyMessage(0);
                        }
                    }
                });

    }

    private PostLinkQuestionAnswerData.QuestionLinkPartcipant mine;
    private PostLinkQuestionAnswerData.QuestionLinkPartcipant best;
    TextView championText;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the view, so
     * redraws run there rather than on the thread that delivers the response; the message's what
     * code is not read.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // When both entries are null nothing changes and championText stays in its current
            // state.
            if (best != null || mine != null) {
                updateChampionText();
            }
        }
    };

    /**
     * Shows the user's own entry when known, else the overall best; for example mine with rank 3
     * and duration 12345 reads as rank 3 and 12.3 seconds, without the icon because the icon is
     * only shown for rank 1.
     */
    private void updateChampionText() {
        PostLinkQuestionAnswerData.QuestionLinkPartcipant bestShow=null;
        if(mine!=null){
            bestShow=mine;
        }else if(best!=null){
            bestShow=best;
        }
        if(bestShow!=null){
            championText.setVisibility(VISIBLE);
            if(mine!=null){
                championText.setText("我的排名: 第" + bestShow.rank + "名 " + formatTime(bestShow.duration) + "秒");
            }else{
                championText.setText("全场最佳:" + bestShow.nick + " " + formatTime(bestShow.duration) + "秒");
            }

            if (bestShow.rank == 1) {
                Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.icon_chatroom_reward);
                drawable.setBounds(0, 0, Util.dip2px(12), Util.dip2px(12));
                championText.setCompoundDrawablePadding(Util.dip2px(5));
                championText.setCompoundDrawables(drawable, null, null, null);
            } else {
                championText.setCompoundDrawables(null, null, null, null);
            }
        }else{
            championText.setVisibility(GONE);
        }

    }


    public BaseQuestion getBaseQuestion() {
        return baseQuestion;
    }

    /**
     * Runs when any dialog from either button closes; the best and mine parameters shadow the
     * fields of the same name.
     */
    @Override
    public void onDialogDismiss(boolean answered, Course.Answer answer, boolean finishedFlag, PostLinkQuestionAnswerData.QuestionLinkPartcipant best, PostLinkQuestionAnswerData.QuestionLinkPartcipant mine) {
        // Only the first answered dismissal stores the answer and restyles the buttons; later
        // dismissals only refresh the ranking.
        if (!finished && answered) {
            finished = true;
            if(course!=null){
                // Stored under the same string key that initView checks, so a later rebuild of
                // this card starts in the finished state.
                course.getLearnStatus().putAnswer(questionId + "", answer);
            }
            btnText.setText("再次冲榜");
            btnText.setTextColor(Color.BLACK);
            btnText.setBackgroundResource(R.drawable.bg_question_group_btn_check_report);
            // Edits the params object in place, as initView does, to shrink the gap above the
            // leaderboard button.
            LinearLayout.LayoutParams layoutParams4 = (LayoutParams) btnText.getLayoutParams();
            layoutParams4.bottomMargin = Util.dip2px(10);

            checkReportText.setText("查看榜单");
            checkReportText.setTextColor(Color.BLACK);
            checkReportText.setBackgroundResource(R.drawable.bg_question_group_btn_check_report);
            checkReportText.setVisibility(VISIBLE);

            finished = true;
        }
        // Both buttons are made clickable on every dismissal, whatever the outcome.
        btnText.setClickable(true);
        checkReportText.setClickable(true);
        // A null argument keeps the previously held entry, so a dialog without ranking data does
        // not clear the line.
        if (best != null) {
            this.best=best;
        }
        if (mine != null) {
            this.mine=mine;
        }
        updateChampionText();
    }

    /**
     * Converts milliseconds to seconds with one truncated decimal: 12345 gives "12.3", 999 gives
     * "0.9", and 5050 gives "5.0".
     */
    private String formatTime(long time) {
        long second = time / 1000;
        long mill = time % 1000;
        mill = mill / 100;
        if (mill >= 0) {
            return second + "." + mill;
        } else {
            return second + ".0";
        }
    }
}
