/*
 * Renders a multiple-choice question as tappable options, lets the user toggle options into a
 * BitSet, and on commit packs the selection into an integer mask (option i worth 2^i) that is
 * graded by exact equality with the question's answer. The constructor builds the option views
 * first and then restores a saved answer from the course's learn status. setFinished freezes
 * input, shows the right or wrong result on the commit button and redraws every option. onClick
 * drives the flow: commit grades, saves and posts the answer and opens the feedback dialog, while
 * help opens either the hint text or the result feedback. The mode argument decides whether a
 * saved answer is read and whether answers are stored or sent.
 */
package com.welrovex.jdxkcompoents.compoentview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import com.welrovex.jdxkcompoents.R;
import com.welrovex.jdxkcompoents.activity.FeedDialogActivity;
import com.welrovex.jdxkcompoents.activity.HelpDialogActivity;
import com.welrovex.jdxkcompoents.bean.Course;
import com.welrovex.jdxkcompoents.bean.Question;
import com.welrovex.jdxkcompoents.net.BaseRequest;
import com.welrovex.jdxkcompoents.net.BaseRequestData;
import com.welrovex.jdxkcompoents.net.BaseResponse;
import com.welrovex.jdxkcompoents.net.BaseResponseData;
import com.welrovex.jdxkcompoents.net.RequestManager;
import com.welrovex.jdxkcompoents.net.data.PostAnswerQuestionData;
import com.welrovex.jdxkcompoents.utils.Util;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.BitSet;

/**
 * 选择题
 * 题型:1
 * 题干:question
 * 选项:options
 * 答案:answer
 * 反馈:feedbacks
 *
 */
public class ChoiceCompoentView extends LinearLayout implements View.OnClickListener {
    /**
     * Used both to inflate views and, cast to Activity, to launch the dialogs, so it must be an
     * Activity by the time help or commit is tapped.
     */
    private Context context;
    private Question question;
    private String[] choices;
    private Button commit;
    private Button help;
    private LinearLayout choiceLayout;
    /**
     * Chosen options as a bitmask, where bit i set means option i is chosen; 0 means nothing is
     * chosen or nothing was saved, and commit treats 0 as no answer.
     */
    private int myAnswer;
    /**
     * Zero-based option indexes that isCorrectAnswer matches against view positions; they only
     * decide how options are marked after finishing, while grading uses question.getAnswer().
     */
    private int[] correctAnswer;
    private TextView tvQuestion;
    private int mode;
    /**
     * Per-option selection, toggled by taps and filled from a saved mask; getMyAnswer and both
     * finished-drawing methods read from it.
     */
    private BitSet bitSet;
    /**
     * Once true, option taps no longer toggle and help switches from hint to feedback; nothing
     * sets it back to false.
     */
    private boolean finished = false;
    private long courseId;
    private boolean isNote = false;
    private boolean isMainPage = true;

    private Course course;
    /**
     * Null when no course is given; then parseMyAnswer reads nothing and postTheAnswer keeps no
     * local record.
     */
    private Course.LearnStatus status;

    /**
     * Child ids for the four columns of a horizontal row, indexed by column 0..3, which is why a
     * row never holds more than four options.
     */
    private int[] texts = {R.id.text1, R.id.text2, R.id.text3, R.id.text4};
    private int[] images = {R.id.image1, R.id.image2, R.id.image3, R.id.image4};

    /**
     * 题目总入口
     *
     * @param context
     * @param attrs
     * @param mode     1:直接显示为已完成 2:不提交到服务器 3:不读取也不提交答案
     * @param courseId 提交答案请求所用的courseId
     */
    public ChoiceCompoentView(Context context, AttributeSet attrs, Question question, int mode, long courseId, Course course) {
        super(context, attrs);
        this.question = question;
        this.context = context;
        this.mode = mode;
        this.courseId = courseId;
        this.course = course;
        if (course != null) {
            status = course.getLearnStatus();
        }
        correctAnswer = question.getCorrcetAnswer();
        choices = question.getOptions();
        bitSet = new BitSet();
        View layout = LayoutInflater.from(context).inflate(R.layout.compoent_choice_view, this, true);
        tvQuestion = layout.findViewById(R.id.question);
        tvQuestion.setText(question.getQuestion());

        // Empty question text removes the title view entirely instead of leaving a blank line.
        if (question.getQuestion().length() <= 0) {
            tvQuestion.setVisibility(GONE);
        }

        // Options are built before parseMyAnswer and setFinished run, because both redraw by
        // walking choiceLayout's children.
        choiceLayout = layout.findViewById(R.id.choice_layout);
        if ("horizontal".equals(question.getShape())) {
            initHorizontalChoices();
        } else {
            initVerticalChoices();
        }
        // help and commit must be looked up before setHelp, parseMyAnswer or setFinished touch
        // them.
        help = layout.findViewById(R.id.help);
        help.setOnClickListener(this);
        commit = layout.findViewById(R.id.commit);
        commit.setOnClickListener(this);

        if (question.getHelp().length() <= 0) {
            setHelp(false);
        }
        // Restores and grades a previous answer unless mode is 3 or there is no learn status.
        parseMyAnswer();


        // Mode 1 forces the finished view; if no answer was restored, myAnswer is still 0, so the
        // result is graded against 0.
        if (mode == 1) {
            setFinished();
        }
    }

    public ChoiceCompoentView(Context c, Question question, int mode, long courseId, Course course) {
        // For views built in code, with no XML attributes.
        this(c, null, question, mode, courseId, course);
    }

    //横向选项布局
    private void initHorizontalChoices() {
        View rowChoiceItem;
        LinearLayout layout;
        // Each pass inflates one row for options i..i+3; for example, 6 options give a row for 0–3
        // and a row for 4–7, in which slots 6 and 7 are empty.
        for (int i = 0; i < choices.length; i = i + 4) {
            rowChoiceItem = LayoutInflater.from(context).inflate(R.layout.compoent_choice_item_horizontal, null);

            //每行四个，填充
            for (int j = 0; j < 4; j++) {
                // The option index this slot shows; it is final so each click listener keeps its
                // own value.
                final int number = j + i;
                layout = (LinearLayout) rowChoiceItem.findViewById(R.id.layout);

                //若是有效选项
                if (choices.length > number) {
                    final RelativeLayout relativeLayout = (RelativeLayout) layout.getChildAt(j);
                    final TextView textView = (TextView) relativeLayout.findViewById(texts[j]);
                    ImageView imageView = relativeLayout.findViewById(images[j]);
                    imageView.setVisibility(View.INVISIBLE);
                    textView.setText(choices[number]);

                    // A tap flips this option's bit and its selected look, and is ignored once the
                    // question is finished.
                    textView.setOnClickListener(new OnClickListener() {
                        @Override
                        @SensorsDataInstrumented
                        public void onClick(View v) {
                            if (!finished) {
                                if (bitSet.get(number)) {
                                    bitSet.set(number, false);
                                    textView.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.choice_horizontal_disselect));
                                    textView.setTextColor(getResources().getColor(R.color.black));
                                } else {
                                    bitSet.set(number, true);
                                    textView.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.choice_horizontal_select));
                                    textView.setTextColor(getResources().getColor(R.color.white));
                                }
                                // The commit background tracks whether any of the first eight
                                // options is chosen.
                                if (hasDoChoose()) {
                                    commit.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button));
                                } else {
                                    commit.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_hl));
                                }
                            }
                            SensorsDataAutoTrackHelper.trackViewOnClick(v);
                        }
                    });
                } else {
                    // Empty slots in later rows stay INVISIBLE so they keep their width and the
                    // columns line up with the row above; in the first row, which then is the only
                    // row, they are GONE and take no space.
                    if (i >= 4) {
                        layout.getChildAt(j).setVisibility(INVISIBLE);
                    } else {
                        layout.getChildAt(j).setVisibility(GONE);
                    }
                }
            }

            choiceLayout.addView(rowChoiceItem);
        }
    }

    //纵向选项布局
    private void initVerticalChoices() {
        View choiceItem;
        // One inflated item per option in order, so child i of choiceLayout is option i;
        // updateVerticalChoices relies on that.
        for (int i = 0; i < choices.length; i++) {
            final int position = i;
            choiceItem = LayoutInflater.from(context)
                    .inflate(R.layout.compoent_choice_item_vertica, null);
            final ImageView imageView = (ImageView) choiceItem.findViewById(R.id.choice_item_title);
            final TextView textView = (TextView) choiceItem.findViewById(R.id.choice_item_content);
            textView.setText(choices[i]);
            textView.setLineSpacing(10, 1.1f);
            // Unlike the horizontal layout, the whole item takes the tap, and the chosen state is
            // shown only through the icon.
            choiceItem.setOnClickListener(new OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    if (!finished) {
                        if (bitSet.get(position)) {
                            bitSet.set(position, false);
                            imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.choice_light_disselect));
                        } else {
                            bitSet.set(position, true);
                            imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.choice_light_select));
                        }
                        if (hasDoChoose()) {
                            commit.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button));
                        } else {
                            commit.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_hl));
                        }
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
            choiceLayout.addView(choiceItem);
        }
    }


    //外部可调用内部隐藏
    public void setHelp(boolean isVisity) {
        // Only changes visibility; setFinished later sets it again from the feedback text.
        if (isVisity) {
            help.setVisibility(VISIBLE);
        } else {
            help.setVisibility(GONE);
        }
    }

    //已经答完题
    private void setFinished() {
        // Can run from the constructor, parseMyAnswer, setAnswer and commit, and each time it
        // recomputes the result from myAnswer and bitSet.
        finished = true;
        //commit button init
        commit.setBackgroundDrawable(null);
        commit.setClickable(false);
        //result
        if (myAnswer == question.getAnswer()) {
            commit.setText(getResources().getString(R.string.right_answer));
            commit.setTextColor(getResources().getColor(R.color.right));
            // Help becomes the way back to the feedback dialog, so it is shown only when this
            // result has feedback text.
            if (question.getCorrectFeedback().length() <= 0) {
                help.setVisibility(GONE);
            } else {
                help.setVisibility(VISIBLE);
                help.setBackgroundResource(R.drawable.button);
                help.setText(getResources().getString(R.string.tips));
            }
        } else {
            commit.setText(getResources().getString(R.string.wrong_answer));
            commit.setTextColor(getResources().getColor(R.color.wrong));
            if (question.getErrorFeedback().length() <= 0) {
                help.setVisibility(GONE);
            } else {
                help.setVisibility(VISIBLE);
                help.setBackgroundResource(R.drawable.button);
                help.setText(getResources().getString(R.string.tips));
            }
        }

        //更新图片状态
        if ("horizontal".equals(question.getShape())) {
            updateHorizontalChoices();
        } else {
            updateVerticalChoices();
        }
    }

    //更新horizontal选项视图
    private void updateHorizontalChoices() {
        //l3是行标，l4是列标
        for (int l3 = 0; l3 < choiceLayout.getChildCount(); l3++) {
            RelativeLayout relativeLayout;
            LinearLayout layout = (LinearLayout) choiceLayout.getChildAt(l3).findViewById(R.id.layout);
            for (int l4 = 0; l4 < 4; l4++) {
                int position = l3 * 4 + l4;
                //有效选项，绘制
                if (position < choices.length) {
                    relativeLayout = (RelativeLayout) layout.getChildAt(l4);
                    TextView textView = (TextView) relativeLayout.findViewById(texts[l4]);
                    textView.setText(choices[position]);
                    ImageView imageView = relativeLayout.findViewById(images[l4]);
                    // The image marks correct options and the background marks what was chosen, so
                    // a chosen correct option shows both.
                    if (isCorrectAnswer(position)) {
                        imageView.setVisibility(VISIBLE);
                    } else {
                        imageView.setVisibility(INVISIBLE);
                    }
                    //已选择
                    if (bitSet.get(position)) {
                        textView.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.choice_horizontal_wrong));
                        textView.setTextColor(Color.parseColor("#999999"));
                    } else {
                        textView.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.choice_horizontal_disselect));
                        textView.setTextColor(getResources().getColor(R.color.black));
                    }
                }
            }
        }
    }

    //更新vertica选项视图
    private void updateVerticalChoices() {
        // Relies on child i being option i, as initVerticalChoices builds them.
        for (int i = 0; i < choices.length; i++) {
            View choiceViewl3 = choiceLayout.getChildAt(i);

            ImageView imageView = (ImageView) choiceViewl3.findViewById(R.id.choice_item_title);
            TextView textView = (TextView) choiceViewl3.findViewById(R.id.choice_item_content);
            textView.setText(choices[i]);

            //判断正确选项
            if (isCorrectAnswer(i)) {
                textView.setBackgroundColor(getResources().getColor(R.color.right));
                textView.setTextColor(getResources().getColor(R.color.white));
            }
            //图片选择
            if (bitSet.get(i)) {
                imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.choice_gray_select));
            } else {
                imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.choice_gray_disselect));
            }
        }
    }


    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        // Once the question is finished, help reopens the feedback for the result. Before that,
        // it opens the help text.
        if (v.getId() == R.id.help) {
            if (finished) {
                // The feedback Intent carries the result's feedback under "array" and "right" or
                // "wrong" under "mode", and is started with request code 0 so the host Activity
                // can receive its result.
                Intent intent = new Intent(context, FeedDialogActivity.class);
                if (question.getAnswer() == myAnswer) {
                    intent.putExtra("array", question.getCorrectFeedback().toString());
                    intent.putExtra("mode", "right");
                } else {
                    intent.putExtra("array", question.getErrorFeedback().toString());
                    intent.putExtra("mode", "wrong");
                }
                intent.putExtra("isNote", isNote);
                intent.putExtra("courseId", courseId);
                intent.putExtra("isMainPage", isMainPage);
                ((Activity) context).startActivityForResult(intent, 0);
                ((Activity) context).overridePendingTransition(R.anim.fade_out_translate, R.anim.fade_out_translate);
            } else {
                // The hint dialog is started plainly, with no result expected.
                Intent intent = new Intent(context, HelpDialogActivity.class);
                intent.putExtra("array", question.getHelp().toString());
                intent.putExtra("courseId", courseId);
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.fade_out_translate, R.anim.fade_out_translate);
            }
        } else if (v.getId() == R.id.commit) {
            // Rebuilds myAnswer from the current bits; a mask of 0 means nothing is chosen, so the
            // tap is only tracked and the question stays open.
            getMyAnswer();
            if (myAnswer == 0) {
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                return;
            }
            // The view is finished before posting, so the answer and visuals are fixed even when
            // the feedback dialog is skipped below.
            setFinished();
            // Mode 3 neither saves nor sends the answer; mode 2 only saves it locally (see
            // postTheAnswer).
            if (mode != 3) {
                postTheAnswer();
            }
            Intent intent = new Intent(context, FeedDialogActivity.class);
            intent.putExtra("isMainPage", isMainPage);
            if (question.getAnswer() == myAnswer) {
                intent.putExtra("array", question.getCorrectFeedback().toString());
                intent.putExtra("mode", "right");
                // With empty feedback for this result no dialog opens, and the finished view alone
                // shows the result.
                if (question.getCorrectFeedback().length() <= 0) {
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    return;
                }
            } else {
                intent.putExtra("array", question.getErrorFeedback().toString());
                intent.putExtra("mode", "wrong");
                if (question.getErrorFeedback().length() <= 0) {
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    return;
                }
            }
            intent.putExtra("isNote", isNote);
            intent.putExtra("courseId", courseId);
            ((Activity) context).startActivityForResult(intent, 0);
            ((Activity) context).overridePendingTransition(R.anim.fade_out_translate, R.anim.fade_out_translate);
        }
        // Each exit path calls trackViewOnClick exactly once, which is why the early returns call
        // it themselves.
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    private boolean isCorrectAnswer(int position) {
        // Linear scan over the correct indexes; an empty array marks no option as correct.
        for (int i = 0; i < correctAnswer.length; i++) {
            if (correctAnswer[i] == position) {
                return true;
            }
        }
        return false;
    }

    //对于答过单题的处理
    private void parseMyAnswer() {
        // Mode 3 ignores history, and without a learn status there is nothing to read.
        if (mode == 3 || status == null) {
            return;
        }
        // Saved answers are keyed by the question id as a string, the same key postTheAnswer
        // writes.
        Course.Answer lastAnswer = status.getAnswer(question.getQuestionId() + "");

        //1.如果该用户没有做过题
        if (lastAnswer == null || lastAnswer.answer == 0) {
            return;
        }

        //2.该用户做题了
        myAnswer = lastAnswer.answer;
        int pAnswer = myAnswer;
        //恢复历史记录
        for (int j = 0; j < choices.length; j++) {
            int powIndex = (int) Math.pow(2, j);
            if (pAnswer >= powIndex && powIndex == (pAnswer & powIndex)) {
                bitSet.set(j, true);
            }
        }
        setFinished();
    }

    private boolean hasDoChoose() {
        // Checks only bits 0–7, the same range getMyAnswer packs.
        for (int i = 7; i >= 0; i--) {
            if (bitSet.get(i))
                return true;
        }
        return false;
    }

    //获取我的答案
    private void getMyAnswer() {
        myAnswer = 0;
        StringBuffer sb = new StringBuffer();
        //按8位二进制拼出答案
        for (int i = 7; i >= 0; i--) {
            sb.append(Util.getBitTo10(bitSet.get(i)));
        }
        int answer = Integer.parseInt(sb.toString(), 2);
        myAnswer = answer;
    }

    //提交记录
    private void postTheAnswer() {
        // status and isRight both come from the same exact mask comparison, and type 1 marks this
        // question kind.
        Course.Answer answer = new Course.Answer();
        answer.answer = myAnswer;
        answer.questionId = question.getQuestionId();
        answer.status = myAnswer == question.getAnswer() ? 1 : 0;
        answer.isRight = myAnswer == question.getAnswer();
        answer.type = 1;

        //保存做题的状态
        if (status != null) {
            status.putAnswer(question.getQuestionId() + "", answer);
        }

        // Mode 2 stops after the local save.
        if (mode == 2) {
            return;
        }

        if (mode != 2 && mode != 3) {
            PostAnswerQuestionData requestBean = new PostAnswerQuestionData();
            requestBean.answer = myAnswer;
            requestBean.questionId = question.getQuestionId();
            requestBean.courseId = courseId;
            requestBean.type = 1;
            requestBean.isRight = myAnswer == question.getAnswer();
            // The callback is empty, so the outcome of the post never changes the view or the
            // local record.
            RequestManager.getInstance().postAnswerQuestion(requestBean, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                @Override
                public void onResponse(BaseRequestData request, int error, String message, BaseResponse<BaseResponseData> response) {
                }
            });
        }
    }

    public Question getQuestion() {
        return question;
    }

    public void setQuestion(Question question) {
        // Only replaces the field; the options, views and correctAnswer built from the old
        // question stay as they are.
        this.question = question;
    }

    //设置答案,要求后需要状态恢复
    public void setAnswer(int answer) {
        // Uses the same mask decoding as parseMyAnswer and then shows the result; it only adds
        // bits, so bits already set stay set.
        myAnswer = answer;
        //恢复历史记录
        for (int j = 0; j < choices.length; j++) {
            int powIndex = (int) Math.pow(2, j);
            if (myAnswer >= powIndex && powIndex == (myAnswer & powIndex)) {
                bitSet.set(j, true);
            }
        }
        setFinished();
    }

    //事件传递
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }


    public void setIsNote(boolean isNote) {
        // Passed to the feedback dialog as the isNote extra.
        this.isNote = isNote;
    }

    public void setIsMainPage(boolean isMainPage) {
        // Passed to the feedback dialog as the isMainPage extra.
        this.isMainPage = isMainPage;
    }
}
