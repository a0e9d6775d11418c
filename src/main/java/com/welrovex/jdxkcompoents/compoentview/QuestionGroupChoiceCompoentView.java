/*
 * Renders one question of a question group as tappable options, tracks the user's picks and turns
 * them into a graded, stored answer. Options are built as a vertical list or as rows of four,
 * chosen by the question's shape, and each tap toggles a bit in a shared BitSet indexed by option
 * position. A question with one correct option finishes on the first pick; otherwise the commit
 * button submits. Finishing by tap, commit, restored answer, setAnswer or onLimitEnd goes through
 * setFinished, which locks input, shows a right or wrong label and redraws the options with
 * correct marks and the user's picks. Answers are bit masks where option i adds 2^i, saved into
 * the CheckpointPage with type 5.
 */
package com.welrovex.jdxkcompoents.compoentview;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxkcompoents.CompoentsConfig;
import com.welrovex.jdxkcompoents.R;
import com.welrovex.jdxkcompoents.bean.CheckpointPage;
import com.welrovex.jdxkcompoents.bean.Course;
import com.welrovex.jdxkcompoents.bean.Question;
import com.welrovex.jdxkcompoents.listener.OnQuestionGroupItemFinishListener;
import com.welrovex.jdxkcompoents.utils.Util;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.BitSet;

/**
 * Serves as click listener for the commit and help buttons; option taps use their own listeners
 * created in the init methods.
 */
public class QuestionGroupChoiceCompoentView extends LinearLayout implements View.OnClickListener {

    private TextView tvQuestion;
    private LinearLayout choiceLayout;
    private Button commit;
    private Button help;
    // 选项下标从左往右、从上往下排列
    private int[] correctAnswer;// 正确答案
    /**
     * -1 means no answer was computed or restored; 0 means no option among indices 0 to 7 is
     * picked; any other value is the pick mask, e.g. options 0 and 2 give 1 + 4 = 5.
     */
    private int myAnswer = -1;// 本人的答案

    /**
     * Decided once in the constructor; single-choice questions hide the commit button until
     * finished and finish on the first pick.
     */
    private boolean isSingleChoice = true;// 是单选还是多选

    /**
     * Once true, option taps are ignored; nothing in this class sets it back to false.
     */
    private boolean finished = false;

    /* 横排选项textview id */
    private int[] texts = {R.id.text1, R.id.text2, R.id.text3, R.id.text4};

    /* 横排正确答案图标 id */
    private int[] images = {R.id.image1, R.id.image2, R.id.image3, R.id.image4};

    /**
     * Read in the constructor and parseMyAnswer: 1 finishes the view at once, 3 skips restoring a
     * saved answer.
     */
    private int mode;

    private Context context;

    private OnQuestionGroupItemFinishListener onQuestionGroupItemFinishListener;
    private String[] choices;

    private Question question;

    /**
     * Bit i is set while option i is picked; getMyAnswer, hasDoChoose and the update methods read
     * the same bits.
     */
    private BitSet bitSet;

    /**
     * May be null; then answers are neither restored nor stored, but the listener is still called
     * on finish.
     */
    private CheckpointPage checkpointPage;

    private long courseId;// 课程id

    private boolean isNote = false;

    private boolean isMainPage = true;

    public boolean isSingleChoice() {
        return isSingleChoice;
    }

    /**
     * @param context
     * @param question               题目
     * @param mode                   模式
     * @param courseId
     * @param checkpointPage
     * @param course
     * @param onQuestionFinishListener 题目完成回调接口
     */
    public QuestionGroupChoiceCompoentView(Context context, Question question, int mode, long courseId,
                                           CheckpointPage checkpointPage, Course course, OnQuestionGroupItemFinishListener onQuestionFinishListener) {
        this(context, null, question, mode, courseId, checkpointPage, course, onQuestionFinishListener);
    }

    public QuestionGroupChoiceCompoentView(Context context, AttributeSet attrs, final Question question, int mode, long courseId,
                                           CheckpointPage checkpointPage, Course course, OnQuestionGroupItemFinishListener onQuestionFinishListener) {
        // Order matters: choices must be read before option views are built, and commit and help
        // must be bound before parseMyAnswer, because parseMyAnswer and setFinished change both
        // buttons.
        super(context, attrs);
        this.onQuestionGroupItemFinishListener = onQuestionFinishListener;
        this.checkpointPage = checkpointPage;
        this.question = question;
        this.context = context;
        this.mode = mode;
        this.courseId = courseId;
        correctAnswer = question.getCorrcetAnswer();
        choices = question.getOptions();
        bitSet = new BitSet();
        final View view = LayoutInflater.from(context).inflate(R.layout.compoent_choice_view, this, true);
        tvQuestion = (TextView) view.findViewById(R.id.question);
        tvQuestion.setText(question.getQuestion());
        // The stem view is hidden for empty text; getQuestion() must not be null or length()
        // throws.
        if (question.getQuestion().length() <= 0) {
            tvQuestion.setVisibility(GONE);
        }
        choiceLayout = (LinearLayout) view.findViewById(R.id.choice_layout);
        // Any shape other than exactly "horizontal", including null, gives the vertical list.
        if ("horizontal".equals(question.getShape())) {
            initHorizontalChoices();
        } else {
            initVerticalChoices();
        }

        help = (Button) view.findViewById(R.id.help);
        help.setOnClickListener(this);
        // Stays hidden until setFinished finds feedback text to offer.
        help.setVisibility(GONE);

        commit = (Button) view.findViewById(R.id.commit);
        commit.setOnClickListener(this);
        // Multiple choice when more than one correct index exists or the answer mask is 0; for
        // mask 0 any choice counts as submitted, so the commit button starts with its active look.
        if ((question.getCorrcetAnswer() != null && question.getCorrcetAnswer().length > 1) || question.getAnswer() == 0) {
            isSingleChoice = false;
            commit.setVisibility(VISIBLE);
            // 其他答案，不管选择啥都提交=已提交
            if (question.getAnswer() == 0) {
                commit.setBackgroundDrawable(ContextCompat.getDrawable(CompoentsConfig.getContext(), R.drawable.button));
                commit.setClickable(true);
            }
        } else {
            isSingleChoice = true;
            commit.setVisibility(GONE);
        }
        // Restores a saved answer when the page is finished; this may call setFinished, and mode 1
        // calls it again below, which redraws the same state.
        parseMyAnswer();
        if (mode == 1) {// 回顾此课
            setFinished();
        }

    }

    /**
     * Adds one row per option in choices order, so choiceLayout child i is option i, which
     * updateVerticalChoices relies on.
     */
    private void initVerticalChoices() {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = Util.dip2px(8);
        for (int i = 0; i < choices.length; i++) {
            final int position = i;
            View item = LayoutInflater.from(context).inflate(R.layout.compoent_checkpoint_choice_item_vertica, null);
            final ImageView rightIcon = (ImageView) item.findViewById(R.id.choice_item_right);
            final TextView textView = (TextView) item.findViewById(R.id.choice_item_content);
            textView.setText(choices[i]);
            textView.setLineSpacing(10.0F, 1.1F);
            item.setOnClickListener(new OnClickListener() {

                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    if (!finished) {
                        // A second tap on a picked option unpicks it and restores the plain look.
                        if (bitSet.get(position)) {
                            bitSet.set(position, false);
                            item.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_checkpoint_choice));
                            textView.setTextColor(getResources().getColor(R.color.text_black));
                        }
                        else {
                            item.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_checkpoint_choice_select));
                            bitSet.set(position, true);
                            textView.setTextColor(Color.WHITE);
                        }

                        // Single choice finishes on any pick: tapping option 1 gives mask 2,
                        // graded right only if question.getAnswer() is 2.
                        if (isSingleChoice) {
                            if (hasDoChoose()) {// 当有选择答案
                                getMyAnswer();
                                // Leaves the view open when no bit among 0 to 7 is set.
                                if (myAnswer == 0) {
                                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                                    return;
                                }
                                // The view is locked before the page and listener see the result.
                                setFinished();

                                if (checkpointPage != null) {
                                    Course.Answer answer = new Course.Answer();
                                    answer.answer = myAnswer;
                                    answer.isRight = (myAnswer == question.getAnswer()) ? true : false;
                                    answer.questionId = question.getQuestionId();
                                    // Every answer this view stores uses type 5.
                                    answer.type = 5;
                                    checkpointPage.putAnswer(question.getQuestionId(), answer);
                                }
                                if (onQuestionGroupItemFinishListener != null) {
                                    onQuestionGroupItemFinishListener.onQuestionFinish(question.getQuestionId());
                                }

                            }
                        } else {
                            // Multi choice only restyles commit: button while something is picked,
                            // button_hl once all picks are cleared; submitting waits for commit.
                            if (hasDoChoose()) {// 当有选择答案
                                commit.setBackgroundDrawable(ContextCompat.getDrawable(CompoentsConfig.getContext(), R.drawable.button));
                            } else {
                                commit.setBackgroundDrawable(ContextCompat.getDrawable(CompoentsConfig.getContext(), R.drawable.button_hl));
                            }
                        }
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
            item.setLayoutParams(params);
            choiceLayout.addView(item, params);
        }
    }

    /**
     * Inflates one row per group of four; option number i + j sits in column j, the same index
     * that updateHorizontalChoices recomputes as row * 4 + column.
     */
    private void initHorizontalChoices() {
        for (int i = 0; i < choices.length; i += 4) {
            View view = LayoutInflater.from(context).inflate(R.layout.compoent_choice_item_horizontal, null);
            for (int j = 0; j < 4; j++) {
                final int number = i + j;
                LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout);
                // Empty columns in the first row are GONE, so 3 options show 3 columns; in later
                // rows they are INVISIBLE and keep their space, so with 6 options the second row's
                // two options stay under the first two columns.
                if (choices.length <= number) {
                    if (i >= 4) {
                        layout.getChildAt(j).setVisibility(View.INVISIBLE);
                    } else {
                        layout.getChildAt(j).setVisibility(View.GONE);
                    }
                } else {
                    RelativeLayout relativeLayout = (RelativeLayout) layout.getChildAt(j);
                    // texts[j] and images[j] are the ids inside column j; the check mark stays
                    // hidden until setFinished.
                    final TextView textView = (TextView) relativeLayout.findViewById(texts[j]);
                    ImageView cha = (ImageView) relativeLayout.findViewById(images[j]);
                    cha.setVisibility(View.INVISIBLE);
                    textView.setText(choices[number]);
                    // Only the text view takes the tap here, while the vertical list listens on
                    // the whole row.
                    textView.setOnClickListener(new OnClickListener() {

                        @Override
                        @SensorsDataInstrumented
                        public void onClick(View v) {
                            if (!finished) {
                                if (bitSet.get(number)) {
                                    bitSet.set(number, false);
                                    textView.setBackgroundDrawable(ContextCompat.getDrawable(CompoentsConfig.getContext(),
                                            R.drawable.choice_horizontal_disselect));
                                    textView.setTextColor(getResources().getColor(R.color.black));
                                } else {
                                    bitSet.set(number, true);
                                    textView.setBackgroundDrawable(ContextCompat.getDrawable(CompoentsConfig.getContext(),
                                            R.drawable.choice_horizontal_select));
                                    textView.setTextColor(getResources().getColor(R.color.white));
                                }

                                if (isSingleChoice) {
                                    if (hasDoChoose()) {// 当有选择答案
                                        getMyAnswer();
                                        if (myAnswer == 0) {
                                            SensorsDataAutoTrackHelper.trackViewOnClick(v);
                                            return;
                                        }
                                        setFinished();
                                        if (checkpointPage != null) {
                                            Course.Answer answer = new Course.Answer();
                                            answer.answer = myAnswer;
                                            answer.isRight = (myAnswer == question.getAnswer()) ? true : false;
                                            answer.questionId = question.getQuestionId();
                                            answer.type = 5;
                                            checkpointPage.putAnswer(question.getQuestionId(), answer);
                                        }
                                        if (onQuestionGroupItemFinishListener != null) {
                                            onQuestionGroupItemFinishListener.onQuestionFinish(question.getQuestionId());
                                        }
                                    }
                                } else {
                                    if (hasDoChoose()) {// 当有选择答案
                                        commit.setBackgroundDrawable(ContextCompat.getDrawable(CompoentsConfig.getContext(), R.drawable.button));
                                    } else {
                                        commit.setBackgroundDrawable(ContextCompat.getDrawable(CompoentsConfig.getContext(), R.drawable.button_hl));
                                    }
                                }
                            }
                            SensorsDataAutoTrackHelper.trackViewOnClick(v);
                        }
                    });
                }
            }
            choiceLayout.addView(view);
        }
    }

    /**
     * setFinished sets help visibility again from the feedback text, overriding an earlier call.
     */
    public void setHelp(boolean have) {
        if (have) {
            help.setVisibility(View.VISIBLE);
        }
        else {
            help.setVisibility(View.GONE);
        }
    }

    /**
     * 题目已答完
     */
    private void setFinished() {
        // Set first so later option taps are ignored; commit then turns into a plain,
        // non-clickable result label.
        finished = true;
        commit.setBackgroundDrawable(null);
        commit.setClickable(false);
        commit.setVisibility(View.VISIBLE);
        // Grading compares whole masks: with answer mask 5, picking options 0 and 2 is right,
        // picking only option 0 (mask 1) is wrong.
        if (myAnswer == question.getAnswer()) {
            commit.setText(getResources().getString(R.string.right_answer));
            commit.setTextColor(getResources().getColor(R.color.right));
            // Help appears only when the matching feedback text is non-empty, labelled with the
            // tips string.
            if (question.getCorrectFeedback().length() <= 0) {
                help.setVisibility(View.GONE);
            } else {
                help.setVisibility(View.VISIBLE);
                help.setBackgroundResource(R.drawable.button);
                help.setText(getResources().getString(R.string.tips));
            }
        } else {
            commit.setText(getResources().getString(R.string.wrong_answer));
            commit.setTextColor(getResources().getColor(R.color.wrong));
            if (question.getErrorFeedback().length() <= 0) {
                help.setVisibility(View.GONE);
            } else {
                help.setVisibility(View.VISIBLE);
                help.setBackgroundResource(R.drawable.button);
                help.setText(getResources().getString(R.string.tips));
            }
        }
        // For mask 0 the right or wrong label is replaced by the submitted label, whatever was
        // picked.
        if (question.getAnswer() == 0) {
            commit.setText("已提交");
            commit.setTextColor(getResources().getColor(R.color.right));
        }
        if ("horizontal".equals(question.getShape())) {
            updateHorizontalChoices();
        } else {
            updateVerticalChoices();
        }
    }

    /**
     * Shows the icon on each correct option and gives every picked option the wrong background,
     * correct or not; unpicked options get the plain background.
     */
    private void updateVerticalChoices() {
        for (int i = 0; i < choices.length; i++) {
            View childAt = choiceLayout.getChildAt(i);
            ImageView rightIcon = (ImageView) childAt.findViewById(R.id.choice_item_right);
            TextView textView = (TextView) childAt.findViewById(R.id.choice_item_content);
            textView.setText(choices[i]);
            if (isCorrectAnswer(i)) {
                rightIcon.setVisibility(View.VISIBLE);
            } else {
                rightIcon.setVisibility(View.INVISIBLE);
            }
            if (bitSet.get(i)) {
                childAt.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bg_checkpoint_choice_wrong));
            }
            else{
                childAt.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bg_checkpoint_choice));
            }
        }
    }

    /**
     * Walks every row in choiceLayout and skips empty columns; it assumes choiceLayout holds only
     * rows built by initHorizontalChoices.
     */
    private void updateHorizontalChoices() {
        for (int i = 0; i < choiceLayout.getChildCount(); i++) {
            LinearLayout layout = (LinearLayout) choiceLayout.getChildAt(i).findViewById(R.id.layout);
            for (int j = 0; j < 4; j++) {
                int number = i * 4 + j;
                if (number < choices.length) {
                    RelativeLayout relativeLayout = (RelativeLayout) layout.getChildAt(j);
                    TextView textView = (TextView) relativeLayout.findViewById(texts[j]);
                    textView.setText(choices[number]);
                    ImageView rightIcon = (ImageView) relativeLayout.findViewById(images[j]);
                    if (isCorrectAnswer(number)) {
                        rightIcon.setVisibility(View.VISIBLE);
                    } else {
                        rightIcon.setVisibility(View.INVISIBLE);
                    }

                    // 区分是否是用户所选答案
                    if (bitSet.get(number)) {
                        // Picked options get grey text and the wrong background whether they were
                        // correct or not.
                        textView.setBackgroundDrawable(ContextCompat.getDrawable(CompoentsConfig.getContext(),
                                R.drawable.choice_horizontal_wrong));
                        textView.setTextColor(Color.parseColor("#999999"));
                    }
                    else {
                        textView.setBackgroundDrawable(ContextCompat.getDrawable(CompoentsConfig.getContext(),
                                R.drawable.choice_horizontal_disselect));
                        textView.setTextColor(getResources().getColor(R.color.black));
                    }
                }
            }
        }
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        // Only the commit id is handled; other clicks, including help, only reach the tracking
        // helper.
        if (v.getId() == R.id.commit) {// 当提交答案
            getMyAnswer();
            // Refuses an empty pick unless the answer mask is 0, where even mask 0 is submitted.
            if (myAnswer == 0 && question.getAnswer() != 0) {// 答案选择有问题
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                return;
            }
            setFinished();

            if (checkpointPage != null) {
                Course.Answer answer = new Course.Answer();
                answer.answer = myAnswer;
                answer.isRight = (myAnswer == question.getAnswer()) ? true : false;
                // For mask 0 every submission counts as right.
                if (question.getAnswer() == 0) {
                    answer.isRight = true;// 其他答案，默认都是正确的
                }
                answer.questionId = question.getQuestionId();
                answer.type = 5;
                checkpointPage.putAnswer(question.getQuestionId(), answer);
            }
            if (onQuestionGroupItemFinishListener != null) {
                onQuestionGroupItemFinishListener.onQuestionFinish(question.getQuestionId());
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * correctAnswer must be non-null once setFinished redraws the options.
     */
    private boolean isCorrectAnswer(int answer) {
        for (int i = 0; i < correctAnswer.length; i++) {
            if (correctAnswer[i] == answer) {
                return true;
            }
        }
        return false;
    }

    /**
     * 解析自己的答案
     */
    private void parseMyAnswer() {
        // Restores only when mode is not 3 and the page exists and is finished; otherwise state is
        // untouched.
        if (mode == 3) {
            return;
        }
        if (checkpointPage == null) {
            return;
        }
        if (!checkpointPage.isFinished()) {
            return;
        }
        // Looks the answer up by the question id turned into a string.
        Course.Answer answer = (Course.Answer) checkpointPage.getAnswers().get(question.getQuestionId() + "");
        if (answer != null) {
            myAnswer = answer.answer;
            int answer10 = answer.answer;
            for (int i = 0; i < choices.length; i++) {
                // Decodes the mask: bit i is set when 2^i is present, so stored 6 sets options 1
                // and 2; only indices below choices.length are restored.
                int number = (int) Math.pow(2, i);
                if (answer10 >= number && (number & answer10) != 0) {
                    bitSet.set(i, true);
                }
            }
        }
        // Finishes even without a stored answer; myAnswer then stays -1 and is graded against
        // question.getAnswer().
        setFinished();
    }

    /**
     * 解析是否有选择答案
     */
    private boolean hasDoChoose() {
        // Mask 0 always counts as chosen, so commit keeps its active look with nothing picked.
        if (question.getAnswer() == 0) {
            return true;
        }
        // Checks only bits 7 down to 0, so a pick at index 8 or above is not seen.
        for (int i = 7; i >= 0; i--) {
            if (bitSet.get(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 解析获取答案
     */
    private void getMyAnswer() {
        // Builds a base-2 string from bits 7 down to 0, one digit per bit via Util.getBitTo10, and
        // parses it, so bit i weighs 2^i: picks at 0 and 2 give 5, and the result stays within 0
        // to 255.
        StringBuffer sb = new StringBuffer();
        for (int i = 7; i >= 0; i--) {
            sb.append(Util.getBitTo10(bitSet.get(i)));
        }

        myAnswer = Integer.parseInt(sb.toString(), 2);
    }

    public Question getQuestion() {
        return question;
    }

    /**
     * Only swaps the reference: choices, correctAnswer and the built views keep the constructor's
     * question, while grading and storing read the new one.
     */
    public void setQuestion(Question question) {
        this.question = question;
    }

    /**
     * Applies an outside mask, e.g. 3 picks options 0 and 1, then finishes; earlier bits are not
     * cleared, and nothing is stored or reported to the listener.
     */
    public void setAnswer(int answer) {
        this.myAnswer = answer;
        for (int i = 0; i < choices.length; i++) {
            int number = (int) Math.pow(2, i);
            if (myAnswer >= number && (number & myAnswer) != 0) {
                bitSet.set(i, true);
            }
        }
        setFinished();
    }

    public void onLimitEnd() {// 时间到时结束答题
        // Recomputes only for a still open view with something picked; a finished view keeps the
        // answer it already had.
        if (!finished && !bitSet.isEmpty()) {
            getMyAnswer();
        }
        // Runs even on a finished view, which just redraws the same state.
        setFinished();

        // Writes the answer under the same id even if a tap or commit already stored one.
        if (checkpointPage != null) {
            Course.Answer answer = new Course.Answer();
            // Records the current selection if the view was still open. It is -1 if nothing was
            // selected, computed or restored. The listener is not notified on this path.
            answer.answer = myAnswer;
            answer.isRight = (myAnswer == question.getAnswer()) ? true : false;
            if (question.getAnswer() == 0) {
                answer.isRight = true;// 其他答案，默认都是正确的
            }
            answer.questionId = question.getQuestionId();
            answer.type = 5;
            checkpointPage.putAnswer(question.getQuestionId(), answer);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    public void setIsNote(boolean is) {
        isNote = is;
    }

    public void setIsMainPage(boolean isMain) {
        this.isMainPage = isMain;
    }

}
