/*
 * Builds one select-a-word fill-in-the-blank question inside a question group: a BlankTextView
 * shows the sentence with blanks, an AnswerTextView below it lists the candidate words, and a
 * bottom bar holds commit and help buttons. The two text views are linked to each other and to
 * this view, which gets onAnswerSelectChanged and turns commit on only while every blank is
 * filled. Commit stores the answer on the checkpoint page through postTheAnswer, then setFinished
 * locks the views and shows right or wrong, then the group listener is told. If the page was
 * already finished, a stored answer is replayed into the blanks while the view is built. The
 * result field starts true and is only ever set to false.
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
import com.welrovex.jdxkcompoents.bean.CheckpointPage;
import com.welrovex.jdxkcompoents.bean.Course;
import com.welrovex.jdxkcompoents.constant.AnswerState;
import com.welrovex.jdxkcompoents.constant.BlankState;
import com.welrovex.jdxkcompoents.listener.OnChildHoldingListener;
import com.welrovex.jdxkcompoents.listener.OnQuestionGroupItemFinishListener;
import com.welrovex.jdxkcompoents.listener.OnTagDisSelectListener;
import com.welrovex.jdxkcompoents.utils.Util;
import com.welrovex.jdxkcompoents.widget.BlankTextView;
import com.welrovex.jdxkcompoents.widget.answertext.AnswerTextView;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import org.json.JSONObject;

/**
 * Description:问题组内的单个选词填空模块
 */

public class QuestionGroupBlankSelectCompoentView extends BaseBlankSelectCompoentView implements View.OnClickListener {

    private BlankSelectQuestion mBlankSelectQuestion;
    private BlankTextView blankTextView;
    private AnswerTextView answerTextView;
    private int mode;
    private LinearLayout linearLayout1;
    private FrameLayout answerTextLayout;
    private Button commit;
    private Button help;

    private OnChildHoldingListener onChildHoldingListener;
    private OnTagDisSelectListener onTagDisSelectListener;
    private AnswerTextView.OnTagClickListener onTagClickListener;
    private OnQuestionGroupItemFinishListener onQuestionGroupItemFinishListener;

    private CheckpointPage checkpointPage;
    private long courseId;
    private Context context;
    private JSONObject jsonObject;
    /**
     * Passed to BlankSelectFeedActivity as the "isMainPage" extra when help is pressed;
     * setIsMainPage can change it.
     */
    private boolean isMainPage = true;
    private boolean finished = false;
    /**
     * Shared verdict written by postTheAnswer and setFinished; nothing here sets it back to true,
     * so one wrong check keeps the question wrong for the life of this view.
     */
    private boolean result = true;

    public QuestionGroupBlankSelectCompoentView(Context context, AttributeSet attrs, BlankSelectQuestion blankSelectQuestion, int mode, long courseId, CheckpointPage checkpointPage, OnChildHoldingListener onChildHoldingListener, JSONObject jsonObject, AnswerTextView.OnTagClickListener onTagClickListener, OnTagDisSelectListener onTagDisSelectListener, OnQuestionGroupItemFinishListener onQuestionGroupItemFinishListener) {
        super(context, attrs);
        this.mBlankSelectQuestion = blankSelectQuestion;
        this.onChildHoldingListener = onChildHoldingListener;
        this.onTagDisSelectListener = onTagDisSelectListener;
        this.onTagClickListener = onTagClickListener;
        this.mode = mode;
        this.courseId = courseId;
        this.context = context;
        this.jsonObject = jsonObject;
        this.checkpointPage = checkpointPage;
        this.onQuestionGroupItemFinishListener = onQuestionGroupItemFinishListener;
        initView();
    }

    public QuestionGroupBlankSelectCompoentView(Context context, BlankSelectQuestion blankSelectQuestion, int mode, long courseId, CheckpointPage checkpointPage, OnChildHoldingListener onChildHoldingListener, JSONObject jsonObject, AnswerTextView.OnTagClickListener onTagClickListener, OnTagDisSelectListener onTagDisSelectListener, OnQuestionGroupItemFinishListener onQuestionGroupItemFinishListener) {
        this(context, null, blankSelectQuestion, mode, courseId, checkpointPage, onChildHoldingListener, jsonObject, onTagClickListener, onTagDisSelectListener, onQuestionGroupItemFinishListener);
    }

    /**
     * Adds, top to bottom, the blank sentence, a 20dp spacer, the framed candidate words and the
     * inflated button bar, then replays any stored answer.
     */
    private void initView() {
        LinearLayout mainLayout = new LinearLayout(getContext());
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams wrapWrapLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.height = Util.dip2px(20);

        //标准空白的宽度是可选词的平均长度*字号
        int blankWidth = 0;
        for (int i = 0; i < mBlankSelectQuestion.getBlankAnswers().size(); i++) {
            blankWidth += mBlankSelectQuestion.getBlankAnswers().get(i).getContent().length();
        }
        blankWidth = blankWidth / mBlankSelectQuestion.getBlankAnswers().size() * mBlankSelectQuestion.getFontSize();
        //如果空白宽度超过最大空白宽度，就需要略微调整
        int max_screen_white = (int) (Util.getScreenWidthAndSizeInPx()[0] * 0.853F);
        if (blankWidth > max_screen_white / 2) {
            //如果有需要空格大于屏宽的一半，就强制换成屏宽的一半
            blankWidth = max_screen_white / 2;
        } else if (blankWidth < (mBlankSelectQuestion.getFontSize() * 2)) {
            //设定最低空格长度
            blankWidth = (mBlankSelectQuestion.getFontSize() * 2);
        }

        blankTextView = new BlankTextView(getContext());
        blankTextView.setBlankWidth(blankWidth);
        blankTextView.setLayoutParams(wrapWrapLp);
        blankTextView.setup(mBlankSelectQuestion.getBlankItems(), mBlankSelectQuestion.getFontSize());
        blankTextView.setClickable(true);
        blankTextView.setFocusable(true);
        blankTextView.setFocusableInTouchMode(true);
        blankTextView.setOnTagDisSelectListener(onTagDisSelectListener);
        mainLayout.addView(blankTextView);

        View separateView = new View(getContext());
        separateView.setLayoutParams(params);
        mainLayout.addView(separateView, params);

        int padding = Util.dip2px(15);
        answerTextLayout = new FrameLayout(getContext());
        answerTextLayout.setPadding(0, 0, padding, padding);
        FrameLayout.LayoutParams wrapWrapLp1 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        answerTextView = new AnswerTextView(getContext());
        answerTextLayout.setBackgroundResource(R.drawable.bg_blank_select_answertext);
        wrapWrapLp1.setMargins(padding / 3, padding / 3, padding, padding);
        answerTextView.setLayoutParams(wrapWrapLp1);
        answerTextView.setTextSize(mBlankSelectQuestion.getFontSize());
        // Both views hold each other and this view, so a tag tapped in the word list can fill a
        // blank and a blank can give its word back.
        answerTextView.setmBlankTextView(blankTextView);
        answerTextView.setBlankSelectCompoentView(this);
        answerTextView.setOnTagClickListener(onTagClickListener);
        answerTextView.setTags(mBlankSelectQuestion.getBlankAnswers());
        answerTextLayout.addView(answerTextView, wrapWrapLp1);

        mainLayout.addView(answerTextLayout, wrapWrapLp);

        blankTextView.setBlankSelectCompoentView(this);
        blankTextView.setAnswerTextView(answerTextView);

        // Inflated with no parent, so the root's own layout params are lost; they are set by hand
        // below.
        View bottom = LayoutInflater.from(getContext()).inflate(R.layout.layout_blank_select_bottom, null);

        help = (Button) bottom.findViewById(R.id.help);
        commit = (Button) bottom.findViewById(R.id.commit);

        help.setVisibility(GONE);//一开始隐藏答案按钮
        // setOnClickListener makes a View clickable, so setClickable(false) has to come after it
        // to keep commit off until every blank is filled.
        commit.setOnClickListener(this);
        help.setOnClickListener(this);

        commit.setClickable(false);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        layoutParams.topMargin = Util.dip2px(30);
        layoutParams.gravity = Gravity.CENTER;
        bottom.setLayoutParams(layoutParams);
        mainLayout.addView(bottom, layoutParams);
        addView(mainLayout);

        // Must run last, because replaying answers talks to answerTextView, blankTextView and the
        // buttons, all of which are created above.
        parseMyAnswer();

    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        // Commit stores the answer before setFinished, since setFinished grades from what is
        // stored on the checkpoint page; the other order would grade a missing answer as wrong.
        if (v.getId() == R.id.commit) {
            postTheAnswer();
            setFinished();
            if (onQuestionGroupItemFinishListener != null) {
                onQuestionGroupItemFinishListener.onQuestionFinish(mBlankSelectQuestion.getQuestionId());
            }

        } else if (v.getId() == R.id.help) {
            // The cast means this view must live in an Activity context; the feed screen gets the
            // question JSON as a string and is started with request code 0.
            Intent blankSelectFeedIntent = new Intent(context, BlankSelectFeedActivity.class);
            blankSelectFeedIntent.putExtra("json", jsonObject.toString());
            blankSelectFeedIntent.putExtra("isMainPage", isMainPage);
            ((Activity) context).startActivityForResult(blankSelectFeedIntent, 0);
            ((Activity) context).overridePendingTransition(R.anim.fade_out_translate, R.anim.fade_out_translate);
        }
        // Runs for both buttons, recording the click with the Sensors Data analytics SDK.
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Skipped when mode is 3 or the page is not finished. Stored word i goes into blank i and
     * takes the first candidate with the same text that is still unselected, so a word stored
     * twice uses two separate tags. A word with no free match, or beyond the blank count, leaves
     * its blank empty.
     */
    private void parseMyAnswer() {
        if (mode != 3) {
            if (checkpointPage != null && checkpointPage.isFinished()) {
                Course.Answer answer = checkpointPage.getAnswers().get(mBlankSelectQuestion.getQuestionId() + "");
                if (answer != null && answer.blankAnswer != null) {
                    for (int i = 0; i < answer.blankAnswer.length; i++) {
                        String item = answer.blankAnswer[i];
                        if (i < mBlankSelectQuestion.getQuestionBlankItems().size()) {
                            BlankItem blankItem = mBlankSelectQuestion.getQuestionBlankItems().get(i);
                            for (int j = 0; j < mBlankSelectQuestion.getBlankAnswers().size(); j++) {
                                BlankAnswer blankAnswer = mBlankSelectQuestion.getBlankAnswers().get(j);
                                if (blankAnswer.getContent().equals(item) && blankAnswer.getState() == AnswerState.unselect) {
                                    blankItem.content = item;
                                    blankItem.answer = blankAnswer;
                                    blankItem.state = BlankState.selected;
                                    blankAnswer.setState(AnswerState.selected);
                                    answerTextView.notifyDateChanged(blankAnswer);
                                    blankTextView.onDateUpdate();
                                    break;
                                }
                            }
                        }
                    }
                    // Any stored answer, even a partly matched one, locks the question and shows
                    // its verdict.
                    setFinished();
                }
            }
        }
    }

    @Override
    public void onAnswerSelectChanged() {
        // Null blank items are skipped; with no blank items at all the answer counts as full and
        // commit is turned on.
        boolean isAnswerFull = true;
        for (BlankItem blankItem : mBlankSelectQuestion.getQuestionBlankItems()) {
            if (blankItem != null && blankItem.state == BlankState.unselect) {
                //说明有空白空缺
                isAnswerFull = false;
            }
        }
        if (isAnswerFull) {
            commit.setBackgroundResource(R.drawable.button);
            commit.setClickable(true);
            commit.setOnClickListener(this);
        } else {
            commit.setBackgroundResource(R.drawable.button_hl);
            commit.setClickable(false);
        }

    }

    /**
     * A missing checkpointPage, stored answer or stored words count as no words given.
     */
    private void setFinished() {
        // Locks both views (the blank view switches to mode 1) and clears the commit background so
        // the button only shows the verdict text.
        finished = true;
        blankTextView.setMode(1);
        answerTextView.setFinished(true);

        commit.setBackgroundResource(0);
        commit.setClickable(false);

        Course.Answer answer;
        answer = checkpointPage == null ? null : checkpointPage.getAnswers().get(mBlankSelectQuestion.getQuestionId() + "");

        String[] result = (answer == null || answer.blankAnswer == null) ? new String[0] : answer.blankAnswer;
        // Stored words are checked against each blank's rightAnswer in order. With right answers
        // "a","b" and stored ["a"], blank 0 matches, blank 1 has no stored word, so the question
        // is wrong and the loop stops. Extra stored words past the last blank are ignored.
        int size = mBlankSelectQuestion.getQuestionBlankItems().size();

        for (int i = 0; i < size; i++) {
            if (i < result.length) {
                if (!mBlankSelectQuestion.getQuestionBlankItems().get(i).rightAnswer.equals(result[i])) {
                    this.result = false;
                }
            } else {
                this.result = false;
                break;
            }
        }
        if (this.result) {
            //回答正确
            commit.setText(getResources().getString(R.string.right_answer));
            commit.setTextColor(getResources().getColor(R.color.right));
            help.setVisibility(GONE);
        } else {
            commit.setText(getResources().getString(R.string.wrong_answer));//告诉用户回答错误
            commit.setTextColor(getResources().getColor(R.color.wrong));
            // Only a wrong answer shows the help button, which opens the feed screen.
            help.setVisibility(VISIBLE);
            help.setBackgroundResource(R.drawable.button);
            help.setText("答案");//显示查看答案按钮
        }
    }

    /**
     * setFinished runs first, so the shown verdict comes from whatever answer was stored before;
     * that answer is then replaced by one marked wrong with type 1 and no words.
     */
    public void onLimitEnd() {
        setFinished();
        if (checkpointPage != null) {
            Course.Answer answer = new Course.Answer();
            answer.isRight = false;
            answer.questionId = mBlankSelectQuestion.getQuestionId();
            answer.type = 1;
            checkpointPage.putAnswer(mBlankSelectQuestion.getQuestionId(), answer);
        }
    }

    /**
     * 提交回答
     */
    private void postTheAnswer() {
        // A blank is right only when its content equals its rightAnswer, so an empty blank with
        // null content counts as wrong. Any wrong blank clears the shared result, which fills both
        // status (1 or 0) and isRight.
        int num = blankTextView.getBlankItems().size();
        Course.Answer answer = new Course.Answer();
        String[] blackFillWords = new String[num];
        boolean[] blankResult = new boolean[num];
        for (int i = 0; i < num; i++) {
            BlankItem blankItem = blankTextView.getBlankItems().get(i);
            blankResult[i] = (blankItem.rightAnswer.equals(blankItem.content));
            blackFillWords[i] = blankItem.content;
            if (!blankResult[i]) {
                this.result = false;
            }
        }
        answer.blankAnswer = blackFillWords;
        answer.blankAnswersIsRight = blankResult;
        answer.questionId = mBlankSelectQuestion.getQuestionId();
        answer.status = result ? 1 : 0;
        answer.isRight = this.result;
        answer.type = 2;
        // Replaces any answer already stored for this question id; setFinished then reads back
        // this record.
        checkpointPage.putAnswer(mBlankSelectQuestion.getQuestionId(), answer);
    }

    public BlankSelectQuestion getmBlankSelectQuestion() {
        return mBlankSelectQuestion;
    }

    public void setIsMainPage(boolean isMainPage) {
        this.isMainPage = isMainPage;
    }
}
