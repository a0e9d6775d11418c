/*
 * Builds a fill-in-the-blank question in which the learner picks answer tags from a pool
 * (AnswerTextView) to fill the gaps of a text (BlankTextView), then submits and sees the grade.
 * The constructor stores the question, listeners and the course's learn status, then initView lays
 * out the blanks, a spacer, the answer pool and the bottom buttons, and finally restores any saved
 * answer through parseMyAnswer. Both text views are handed this view and each other.
 * onAnswerSelectChanged re-checks whether every blank is filled and enables the commit button.
 * Committing runs postTheAnswer before setFinished because setFinished grades against the answer
 * that postTheAnswer just stored in the learn status; a wrong result opens BlankSelectFeedActivity
 * with the question JSON.
 */
package com.welrovex.jdxkcompoents.compoentview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.welrovex.jdxkcompoents.R;
import com.welrovex.jdxkcompoents.activity.BlankSelectFeedActivity;
import com.welrovex.jdxkcompoents.bean.BlankAnswer;
import com.welrovex.jdxkcompoents.bean.BlankItem;
import com.welrovex.jdxkcompoents.bean.BlankSelectQuestion;
import com.welrovex.jdxkcompoents.bean.Course;
import com.welrovex.jdxkcompoents.constant.AnswerState;
import com.welrovex.jdxkcompoents.constant.BlankState;
import com.welrovex.jdxkcompoents.listener.OnChildHoldingListener;
import com.welrovex.jdxkcompoents.listener.OnTagDisSelectListener;
import com.welrovex.jdxkcompoents.net.BaseRequest;
import com.welrovex.jdxkcompoents.net.BaseRequestData;
import com.welrovex.jdxkcompoents.net.BaseResponse;
import com.welrovex.jdxkcompoents.net.BaseResponseData;
import com.welrovex.jdxkcompoents.net.RequestManager;
import com.welrovex.jdxkcompoents.net.data.PostAnswerQuestionData;
import com.welrovex.jdxkcompoents.utils.Util;
import com.welrovex.jdxkcompoents.widget.BlankTextView;
import com.welrovex.jdxkcompoents.widget.answertext.AnswerTextView;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlankSelectCompoentView extends BaseBlankSelectCompoentView implements View.OnClickListener {
    private BlankSelectQuestion mBlankSelectQuestion;
    private FrameLayout answerTextLayout;
    private OnChildHoldingListener onChildHoldingListener;
    private OnTagDisSelectListener onTagDisSelectListener;
    private AnswerTextView.OnTagClickListener onTagClickListener;
    private AnswerTextView answerTextView;
    private BlankTextView blankTextView;
    private Button commit, help;
    private LinearLayout linearLayout1;
    private int mode;//1课程上课模式 2复习 3收藏
    /**
     * result starts true and is only ever set to false within one instance, by postTheAnswer or
     * setFinished; finished is set once the question is graded.
     */
    private boolean finished = false,result = true;
    private long courseId;
    /**
     * Stays null when no course was given, and then restoring, storing and grading from saved
     * answers are all skipped.
     */
    private Course.LearnStatus status;
    private Context context;
    private boolean isMainPage = true;
    /**
     * Serialized with toString and sent as the "json" extra whenever BlankSelectFeedActivity is
     * opened.
     */
    private JSONObject jsonObject;

    public BlankSelectCompoentView(Context context, BlankSelectQuestion mBlankSelectQuestions, int mode, long courseId, Course course,
                                   OnChildHoldingListener onChildHoldingListener, JSONObject jsonObject,
                                   AnswerTextView.OnTagClickListener onTagClickListener, OnTagDisSelectListener onTagDisSelectListener) {
        // Delegates with null attrs, so the view is built from code only.
        this(context, null, mBlankSelectQuestions, mode, courseId, course, onChildHoldingListener, jsonObject, onTagClickListener, onTagDisSelectListener);
    }
    public BlankSelectCompoentView(Context context, AttributeSet attrs, BlankSelectQuestion mBlankSelectQuestions, int mode, long courseId,
                                   Course course, OnChildHoldingListener onChildHoldingListener, JSONObject jsonObject,
                                   AnswerTextView.OnTagClickListener onTagClickListener, OnTagDisSelectListener onTagDisSelectListener) {
        super(context, attrs);
        this.mBlankSelectQuestion = mBlankSelectQuestions;
        this.onChildHoldingListener = onChildHoldingListener;
        this.onTagDisSelectListener = onTagDisSelectListener;
        this.onTagClickListener = onTagClickListener;
        this.mode = mode;
        this.courseId = courseId;
        this.context = context;
        this.jsonObject = jsonObject;
        if (course != null) {
            this.status = course.getLearnStatus();
        }
        // Must run after every field above is assigned, since initView and parseMyAnswer read the
        // question, listeners, mode and status.
        initView();
    }
    private void initView() {
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        FrameLayout.LayoutParams space = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        space.height = Util.dip2px(20);
        // Blank width is the average answer length in characters times the font size, clamped
        // between two characters' width and a screen-based maximum; e.g. answers "ab" and "abcd"
        // average 3, and with font size 16 give 48, which is above the minimum 32.
        int averageLength = 0;
        for (int i = 0; i < mBlankSelectQuestion.getBlankAnswers().size(); i++) {
            averageLength += mBlankSelectQuestion.getBlankAnswers().get(i).getContent().length();
        }
        // Integer division truncates, so answers of lengths 1 and 2 average 1, not 1.5.
        averageLength = averageLength/mBlankSelectQuestion.getBlankAnswers().size();
        averageLength = averageLength * mBlankSelectQuestion.getFontSize();
        // Half of 85.3% of the screen width in pixels; a 1080 px screen gives 921.24 / 2, cast to
        // 460.
        int max = (int) ((Util.getScreenWidthAndSizeInPx()[0] * 0.853f)/2);
        if (averageLength > max) {
            averageLength = max;
        } else if (averageLength < mBlankSelectQuestion.getFontSize() * 2){
            averageLength = mBlankSelectQuestion.getFontSize() * 2;
        }
        blankTextView = new BlankTextView(getContext());
        blankTextView.setBlankWidth(averageLength);
        blankTextView.setLayoutParams(lp);
        blankTextView.setup(mBlankSelectQuestion.getBlankItems(), mBlankSelectQuestion.getFontSize());
        blankTextView.setClickable(true);
        blankTextView.setFocusable(true);
        blankTextView.setFocusableInTouchMode(true);
        blankTextView.setOnTagDisSelectListener(onTagDisSelectListener);
        linearLayout.addView(blankTextView);
        View view = new View(getContext());
        view.setLayoutParams(space);
        linearLayout.addView(view, space);
        int pandding = Util.dip2px(15);
        answerTextLayout = new FrameLayout(getContext());
        answerTextLayout.setPadding(0, 0, pandding, pandding);
        FrameLayout.LayoutParams textViewLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        answerTextView = new AnswerTextView(getContext());
        answerTextLayout.setBackgroundResource(R.drawable.bg_blank_select_answertext);
        // The text view gets a third of the padding as top and left margin and the full padding as
        // right and bottom margin, e.g. padding 45 px gives margins 15, 15, 45, 45.
        int paddingInner = pandding / 3;
        textViewLayoutParams.setMargins(paddingInner, paddingInner, pandding, pandding);
        answerTextView.setLayoutParams(textViewLayoutParams);
        answerTextView.setTextSize(mBlankSelectQuestion.getFontSize());
        // The answer pool and the blank text are cross-wired, so moving a tag can update both
        // views and call back into this component.
        answerTextView.setmBlankTextView(blankTextView);
        answerTextView.setBlankSelectCompoentView(this);
        answerTextView.setOnTagClickListener(onTagClickListener);
        answerTextView.setTags(mBlankSelectQuestion.getBlankAnswers());
        answerTextLayout.addView(answerTextView, textViewLayoutParams);
        linearLayout.addView(answerTextLayout, lp);
        blankTextView.setBlankSelectCompoentView(this);
        blankTextView.setAnswerTextView(answerTextView);

        //add bottom buttons
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View buttonLayout = layoutInflater.inflate(R.layout.layout_blank_select_bottom, null);
        help = (Button) buttonLayout.findViewById(R.id.help);
        commit = (Button) buttonLayout.findViewById(R.id.commit);
        // Help stays hidden until setFinished reports a wrong result.
        help.setVisibility(View.GONE);
        commit.setOnClickListener(this);
        help.setOnClickListener(this);
        // setOnClickListener makes a view clickable, so this must come after it to keep commit
        // disabled until onAnswerSelectChanged finds every blank filled.
        commit.setClickable(false);
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.topMargin = Util.dip2px(30);
        buttonLayoutParams.gravity = Gravity.CENTER;
        buttonLayout.setLayoutParams(buttonLayoutParams);
        linearLayout.addView(buttonLayout, buttonLayoutParams);
        addView(linearLayout);
        // Runs last because restoring fills the views built above and may call setFinished, which
        // uses commit and help.
        parseMyAnswer();
    }
    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        // Posting first stores the answer in the status and sets result, so setFinished then
        // grades the fresh answer before the feedback screen decision.
        if (v.getId() == R.id.commit) {
            postTheAnswer();
            setFinished();
            // Only a wrong answer jumps straight to the feedback screen; a right one just shows
            // the right-answer label.
            if(!result){
                // The context is cast to Activity to start the screen for a result, so this view
                // must be created with an Activity context.
                Intent intent = new Intent(context, BlankSelectFeedActivity.class);
                intent.putExtra("json",jsonObject.toString());
                intent.putExtra("isMainPage",isMainPage);
                ((Activity) context).startActivityForResult(intent, 0);
                ((Activity) context).overridePendingTransition(R.anim.fade_out_translate,R.anim.fade_out_translate);
            }
        } else if (v.getId() == R.id.help) {
            Intent intent = new Intent(context, BlankSelectFeedActivity.class);
            intent.putExtra("json",jsonObject.toString());
            intent.putExtra("isMainPage",isMainPage);
            ((Activity) context).startActivityForResult(intent, 0);
            ((Activity) context).overridePendingTransition(R.anim.fade_out_translate,R.anim.fade_out_translate);
        }
        // Reports the click to the Sensors Data analytics SDK after either branch has run.
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }
    /**
     * Restores a saved answer: each saved string at index i is given to blank i by taking the
     * first still-unselected answer tag with equal content, so duplicate texts map to distinct
     * tags. Saved entries ["a","a"] with tags "a","a" put tag 0 in blank 0 and tag 1 in blank 1.
     * Saved entries beyond the blank count are skipped, and an entry with no free matching tag
     * leaves its blank untouched.
     */
    private void parseMyAnswer() {
        // Mode 3 never restores saved answers, and nothing is restored without a learn status.
        if (mode != 3 && status != null) {
            Course.Answer answers = status.getAnswer(mBlankSelectQuestion.getQuestionId() + "");
            if (answers != null && answers.blankAnswer != null) {
                for (int i = 0; i < answers.blankAnswer.length; i++) {
                    String itemAnswer = answers.blankAnswer[i];
                    if (i < mBlankSelectQuestion.getQuestionBlankItems().size()) {
                        BlankItem cell = mBlankSelectQuestion.getQuestionBlankItems().get(i);
                        for (int j = 0; j < mBlankSelectQuestion.getBlankAnswers().size(); j++) {
                            BlankAnswer blankAnswer = mBlankSelectQuestion.getBlankAnswers().get(j);
                            if (blankAnswer.getContent().equals(itemAnswer) && blankAnswer.getState() == AnswerState.unselect) {
                                cell.content = itemAnswer;
                                cell.answer = blankAnswer;
                                cell.state = BlankState.selected;
                                blankAnswer.setState(AnswerState.selected);
                                answerTextView.notifyDateChanged(blankAnswer);
                                blankTextView.onDateUpdate();
                                break;
                            }
                        }
                    }
                }
                // Any saved answer, even a partial one, shows the question as already graded.
                setFinished();
            }
        }
    }
    // 检查提交按钮是否可用
    @Override
    public void onAnswerSelectChanged() {
        // A single unselected blank disables commit; null entries in the blank list are ignored.
        boolean clickable = true;
        for (BlankItem b : mBlankSelectQuestion.getQuestionBlankItems()) {
            if (b != null &&
                    b.state == BlankState.unselect) {
                clickable = false;
            }
        }
        if (clickable) {
            commit.setBackgroundResource(R.drawable.button);
            commit.setClickable(true);
            // Registering the listener again also forces the button clickable, which matches the
            // line above.
            commit.setOnClickListener(this);
        } else {
            // The button_hl background marks commit as not yet usable.
            commit.setBackgroundResource(R.drawable.button_hl);
            commit.setClickable(false);
        }
    }
    /**
     * Locks both text views, turns commit into a result label and decides result, then shows the
     * right or wrong text and the help button.
     */
    private void setFinished() {
        finished = true;
        // 将blankTextview设置为looksMode，以不影响正确的颜色
        blankTextView.setMode(1);
        answerTextView.setFinished(true);
        // Resource 0 removes the button background, so commit reads as plain text rather than a
        // button.
        commit.setBackgroundResource(0);
        commit.setClickable(false);
        // Grades the stored answer: result turns false if any blank's right answer differs from
        // the saved string at the same index, or if fewer strings were saved than there are
        // blanks. With 3 blanks and 2 saved strings, index 2 sets false and stops the loop.
        if (status != null) {
            Course.Answer answers = status.getAnswer(mBlankSelectQuestion.getQuestionId() + "");
            String[] myanswer = answers.blankAnswer;
            int i;
            int size = mBlankSelectQuestion.getQuestionBlankItems().size();
            for (i = 0; i < size; i++) {
                if (i < myanswer.length) {
                    BlankItem b = mBlankSelectQuestion.getQuestionBlankItems().get(i);
                    if (!b.rightAnswer.equals(myanswer[i])) {
                        result = false;
                    }
                } else {
                    result = false;
                    break;
                }
            }
        }
        // Help is shown, relabelled and given a button background only for a wrong result, opening
        // the feedback screen on click.
        if (result) {
            commit.setText(getResources().getString(R.string.right_answer));
            commit.setTextColor(getResources().getColor(R.color.right));
            help.setVisibility(View.GONE);
        } else {
            commit.setText(getResources().getString(R.string.wrong_answer));
            commit.setTextColor(getResources().getColor(R.color.wrong));
            help.setVisibility(View.VISIBLE);
            help.setBackgroundResource(R.drawable.button);
            help.setText("答案");
        }
    }
    /**
     * Builds a Course.Answer from each blank's current content and whether it equals the blank's
     * right answer, saves it in the learn status and, in course mode, posts it. Right answers
     * ["x","y"] with contents ["x","z"] give [true,false], result false and status 0.
     */
    private void postTheAnswer() {
        int i;
        int size = blankTextView.getBlankItems().size();
        Course.Answer a = new Course.Answer();
        String[] blankAnswer = new String[size];
        boolean[] blankAnswersIsRight = new boolean[size];
        for (i = 0; i < size; i++) {
            BlankItem b = blankTextView.getBlankItems().get(i);
            boolean blankResult = b.rightAnswer.equals(b.content);
            blankAnswer[i] = b.content;
            blankAnswersIsRight[i] = blankResult;
            if (!blankResult) {
                this.result = false;
            }
        }
        a.blankAnswer = blankAnswer;
        a.blankAnswersIsRight = blankAnswersIsRight;
        a.questionId = mBlankSelectQuestion.getQuestionId();
        a.status = this.result ? 1 : 0;
        a.isRight = this.result;
        a.type = 2;
        if (status != null) {
            status.putAnswer(mBlankSelectQuestion.getQuestionId() + "", a);
        }
        // Review and favourites modes only keep the answer locally; other modes also send it to
        // the server.
        if (mode != 2 && mode != 3) {
            PostAnswerQuestionData data = new PostAnswerQuestionData();
            JSONArray answerArray = new JSONArray();
            for (i = 0; i < blankAnswer.length; i++) {
                answerArray.put(blankAnswer[i]);
            }
            data.blankAnswers = answerArray;
            data.questionId = mBlankSelectQuestion.getQuestionId();
            data.courseId = courseId;
            JSONArray blankAnswersIsRightArray = new JSONArray();
            for (i = 0; i < blankAnswersIsRight.length; i++) {
                blankAnswersIsRightArray.put(blankAnswersIsRight[i]);
            }
            data.blankAnswersIsRight = blankAnswersIsRightArray;
            data.type = 2;
            data.answer = 0;
            data.isRight = this.result;
            // The post is sent without acting on the response, so grading and the UI do not wait
            // for it.
            RequestManager.getInstance().postAnswerQuestion(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                @Override
                public void onResponse(BaseRequestData request, int responseCode, String msg, BaseResponse<BaseResponseData> response) {
                }
            });
        }
    }
    public BlankSelectQuestion getmBlankSelectQuestion() {
        return mBlankSelectQuestion;
    }
    /**
     * The value is read only when the feedback screen is launched, so it must be set before commit
     * or help is clicked.
     */
    public void setIsMainPage(boolean isMain){
        this.isMainPage = isMain;
    }
}
