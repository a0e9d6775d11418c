/*
 * Renders a fill-in-the-blank question as a LinearLayout of tappable blanks, one per expected
 * answer, laid out one per row or, for the "double" shape, two per row. Tapping a blank asks the
 * InputBlandListener to show an input view. That view's OnInputChangeLIstener callback writes the
 * text back into the blank and re-checks whether every blank is filled before enabling commit. A
 * commit, a stored answer from the course's learn status, or mode 1 each lead to setFinished,
 * which sets the flag that freezes input, grades each blank after punctuation normalization and
 * colors it. After a commit the answer is saved into the learn status and posted to the server
 * unless mode is 2 or 3, and a feedback activity opens unless the answer is right and has no
 * correct-answer feedback.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxkcompoents.R;
import com.welrovex.jdxkcompoents.activity.FeedDialogActivity;
import com.welrovex.jdxkcompoents.activity.HelpDialogActivity;
import com.welrovex.jdxkcompoents.bean.BlankQuestion;
import com.welrovex.jdxkcompoents.bean.Course;
import com.welrovex.jdxkcompoents.listener.InputBlandListener;
import com.welrovex.jdxkcompoents.listener.OnInputChangeLIstener;
import com.welrovex.jdxkcompoents.net.BaseRequest;
import com.welrovex.jdxkcompoents.net.BaseRequestData;
import com.welrovex.jdxkcompoents.net.BaseResponse;
import com.welrovex.jdxkcompoents.net.BaseResponseData;
import com.welrovex.jdxkcompoents.net.RequestManager;
import com.welrovex.jdxkcompoents.net.data.PostAnswerQuestionData;
import com.support.errors.runtime.handling.internal.util.ErrorLogger;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import org.json.JSONArray;

/**
 * Handles clicks for both the help and commit buttons; the hosting Context must be an Activity,
 * because both paths cast it to start activities.
 */
public class BlankQuestionCompoentView extends LinearLayout implements View.OnClickListener {

    /**
     * Set by setFinished and never cleared; every input, focus and click callback checks it, so a
     * graded question can no longer be edited.
     */
    private boolean finished = false;
    /**
     * Starts true and is only cleared during grading, when a blank is wrong or cannot be read; its
     * value means something only after setFinished.
     */
    private boolean result = true;
    private boolean isNote = false;
    private BlankQuestion question;
    private LinearLayout choiceLayout;
    private Context context;
    /**
     * Compared against 1 (finish at once), 2 (store in the learn status without posting) and 3
     * (skip both restoring and saving).
     */
    private int mode;
    private long courseId;
    private InputBlandListener listener;
    private Course course;
    /**
     * Null when no course was given; then nothing is restored and nothing is stored locally.
     */
    private Course.LearnStatus status;
    /**
     * Expected answer for each blank; its length is the number of blanks and bounds every loop in
     * this class.
     */
    private String answers[];
    private Button help;
    private Button commit;
    /**
     * Text per blank, either restored from the learn status or filled in from the views during
     * grading; null until one of those happens.
     */
    private String[] blankAnswers;
    /**
     * Starts empty and is reallocated with one flag per blank on each grading pass.
     */
    private boolean[] blankAnswersIsRight = new boolean[0];
    private boolean isMainPage = true;



    public BlankQuestionCompoentView(Context context, BlankQuestion question, int mode, long courseId, InputBlandListener listener, Course course) {
        this(context,null,question,mode,courseId,listener,course);
    }

    public BlankQuestionCompoentView(Context context, AttributeSet attrs, BlankQuestion question, int mode, long courseId, InputBlandListener listener, Course course) {
        super(context, attrs);
        this.question = question;
        this.context = context;
        this.mode = mode;
        this.courseId = courseId;
        this.listener = listener;
        this.course = course;
        // Without a course, status stays null, so parseMyAnswer returns early and postTheAnswer
        // skips the local store.
        if(course!=null){
            status = course.getLearnStatus();
        }
        answers = question.getAnswers();
        View v = LayoutInflater.from(context).inflate(R.layout.compoent_blank_question_view, this, true);
        choiceLayout = (LinearLayout) v.findViewById(R.id.choice_layout);
        // The same shape test is repeated in onBlankInputChanged and setFinished, so the row
        // lookup always matches the layout built here.
        if("double".equals(question.getShape())){
            initHorizontalChoices();
        }else{
            initVerticalChoices();
        }
        help = (Button) v.findViewById(R.id.help);
        help.setOnClickListener(this);
        commit = (Button) v.findViewById(R.id.commit);
        commit.setOnClickListener(this);
        // Must follow setOnClickListener, which makes the view clickable; commit stays disabled
        // until onBlankInputChanged sees every blank filled.
        commit.setClickable(false);
        // With empty help text the help button is hidden before answering; setFinished can show it
        // again as a tips button.
        if(question.getHelp().length() <= 0){
            setHelp(false);
        }
        // Runs before the mode check, so a stored answer finishes and grades the view even when
        // mode is not 1.
        parseMyAnswer();
        if (mode == 1) {
            setFinished();
        }
    }
    /**
     * Adds one row per expected answer in answer order, so child i of choiceLayout holds blank i;
     * checkVerticalCommitable and updateVerticalChoices depend on that index match.
     */
    private void initVerticalChoices() {
        for(int i=0; i<answers.length; i++){
            View button = LayoutInflater.from(context).inflate(R.layout.compoent_blank_item_vertica, null);
            final TextView title = (TextView) button.findViewById(R.id.blank_item_title);
            final TextView mContentView = (TextView) button.findViewById(R.id.blank_item_content);
            // i+1 is added before concatenation with the empty string, so blank 0 shows "1".
            title.setText(i+1+"");
            // A single blank shows an unnumbered icon instead of the number 1.
            if(answers.length<=1){
                title.setBackgroundDrawable(ContextCompat.getDrawable(context,R.drawable.blank_one_title_icon));
                title.setText("");
            }else{
                title.setBackgroundDrawable(ContextCompat.getDrawable(context,R.drawable.blank_choice_title));
            }
            // Passed to the host through onShowInputView; the host calls it back with typed text
            // and focus changes for this one blank.
            final OnInputChangeLIstener inputListener = new OnInputChangeLIstener() {
                @Override
                public void onInputChange(String text) {
                    if(text!=null && !finished) {
                        mContentView.setText(text);
                        onBlankInputChanged();
                    }
                }
                @Override
                public void onFocusChange(boolean hasFocus) {
                    if(finished){
                        return ;
                    }
                    // A focused blank gets the focus drawable; on losing focus, a filled blank
                    // gets a flat light background and an empty one the empty-input drawable.
                    if(hasFocus){
                        mContentView.setBackgroundDrawable(ContextCompat.getDrawable(context,R.drawable.blank_has_focus));
                    }else{
                        if(mContentView.getText()!=null && mContentView.getText().length()>0){
                            mContentView.setBackgroundColor(Color.parseColor("#FAFAFA"));
                        }else{
                            mContentView.setBackgroundDrawable(ContextCompat.getDrawable(context,R.drawable.blank_empty_input_bg));
                        }
                    }
                }
            };
            // Opens the host's input view prefilled with this blank's current text; does nothing
            // when no listener was given or the question is finished.
            mContentView.setOnClickListener(new OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    if(listener!=null){
                        if(!finished){
                            String content = "";
                            if(mContentView.getText() !=null && mContentView.getText().toString().length()>=1){
                                content = mContentView.getText().toString();
                            }
                            listener.onShowInputView(inputListener,content);
                        }
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
            choiceLayout.addView(button);
        }
    }

    //双空水平布局
    private void initHorizontalChoices() {
        // Pairs blanks two to a row: row r holds blanks 2r and 2r+1, and i steps by two, or by one
        // for a lone last blank. For 3 answers, row 0 holds blanks 1 and 2, and row 1 holds blank
        // 3 with its second half hidden.
        for(int i=0; i<answers.length; ){
            View button = LayoutInflater.from(context).inflate(R.layout.compoent_blank_item_horizontal, null);
            final TextView title1 = (TextView) button.findViewById(R.id.blank_item_title1);
            final TextView content1 = (TextView) button.findViewById(R.id.blank_item_content1);
            title1.setText(i+1+"");
            OnInputChangeLIstener listener1 = new OnInputChangeLIstener() {
                @Override
                public void onInputChange(String text) {
                    if(text!=null && !finished){
                        content1.setText(text);
                        onBlankInputChanged();
                    }
                }
                @Override
                public void onFocusChange(boolean hasFocus) {
                    if(finished){
                        return ;
                    }
                    if(hasFocus){
                        content1.setBackgroundDrawable(ContextCompat.getDrawable(context,R.drawable.blank_has_focus));
                    }else{
                        if(content1.getText()!=null && content1.getText().length()>0){
                            content1.setBackgroundColor(Color.parseColor("#FAFAFA"));
                        }else{
                            content1.setBackgroundDrawable(ContextCompat.getDrawable(context,R.drawable.blank_empty_input_bg));
                        }
                    }
                }
            };
            final OnInputChangeLIstener listener1Temp = listener1;
            content1.setOnClickListener(new OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    if(listener1Temp!=null){
                        if(!finished){
                            String content = "";
                            if(content1.getText() !=null && content1.getText().toString().length()>=1){
                                content = content1.getText().toString();
                            }
                            if(listener!=null){
                                listener.onShowInputView(listener1Temp,content);
                            }
                        }
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
            boolean hasSecond = false;
            TextView title2 = (TextView) button.findViewById(R.id.blank_item_title2);
            TextView content2 = (TextView) button.findViewById(R.id.blank_item_content2);
            LinearLayout layout2 = (LinearLayout) button.findViewById(R.id.blank_layout2);
            // With an odd count, the last row's second half is INVISIBLE rather than GONE, so it
            // still takes up its space in the row.
            if(i+1>=answers.length){
                layout2.setVisibility(View.INVISIBLE);
            }else{
                hasSecond = true;
                layout2.setVisibility(View.VISIBLE);
                title2.setText(i+2+"");
                OnInputChangeLIstener listener2 = new OnInputChangeLIstener() {
                    @Override
                    public void onInputChange(String text) {
                        if(text!=null && !finished){
                            content2.setText(text);
                            onBlankInputChanged();
                        }
                    }
                    @Override
                    public void onFocusChange(boolean hasFocus) {
                        if(finished){
                            return ;
                        }
                        if(hasFocus){
                            content2.setBackgroundDrawable(ContextCompat.getDrawable(context,R.drawable.blank_has_focus));
                        }else{
                            if(content2.getText()!=null && content2.getText().length()>0){
                                content2.setBackgroundColor(Color.parseColor("#FAFAFA"));
                            }else{
                                content2.setBackgroundDrawable(ContextCompat.getDrawable(context,R.drawable.blank_empty_input_bg));
                            }
                        }
                    }
                };
                final OnInputChangeLIstener listener2Temp = listener2;
                content2.setOnClickListener(new OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v) {
                        if(listener2Temp!=null){
                            if(!finished){
                                String content = "";
                                if(content2.getText() !=null && content2.getText().toString().length()>=1){
                                    content = content2.getText().toString();
                                }
                                if(listener!=null){
                                    listener.onShowInputView(listener2Temp ,content);
                                }
                            }
                        }
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
            }
            // hasSecond records whether this row used one answer or two, which keeps i aligned
            // with the next row's first blank.
            i++;
            if(hasSecond){
                i++;
            }
            choiceLayout.addView(button);
        }
    }

    /**
     * Switches between VISIBLE and GONE, so a hidden help button takes no space.
     */
    public void setHelp(boolean show){
        if(show){
            help.setVisibility(View.VISIBLE);
        }else{
            help.setVisibility(View.GONE);
        }
    }

    /**
     * Called after every accepted input; switches commit between the enabled drawable and the
     * button_hl drawable, along with its clickability.
     */
    private void onBlankInputChanged(){
        boolean isCommitable = false;
        if("double".equals(question.getShape())){
            isCommitable = checkoutHorizontalCommitable();
        }else{
            isCommitable = checkVerticalCommitable();
        }
        if(isCommitable){
            commit.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button));
            commit.setClickable(true);
        }else{
            commit.setBackgroundDrawable(ContextCompat.getDrawable(getContext(),R.drawable.button_hl));
            commit.setClickable(false);
        }
    }

    /**
     * A blank counts as filled only if it has a non-whitespace character, so input made only of
     * spaces keeps commit disabled.
     */
    private boolean checkVerticalCommitable(){
        for(int i=0; i<answers.length; i++){
            View button = choiceLayout.getChildAt(i);
            TextView mContentView = (TextView) button.findViewById(R.id.blank_item_content);
            if(mContentView.getText() == null){
                return false;
            }
            if(mContentView.getText().toString().trim().length() < 1){
                return false;
            }
        }
        return true;
    }

    private boolean checkoutHorizontalCommitable(){
        for(int i=0; i<answers.length;){
            // i is even at the top of every pass, because it advances by two or the loop ends, so
            // index is i/2; for example, i=4 reads row 2.
            int index = i%2==0 ? i/2 : 1;
            View button = choiceLayout.getChildAt(index);
            TextView content1 = (TextView) button.findViewById(R.id.blank_item_content1);
            if(content1.getText() == null){
                return false;
            }
            if(content1.getText().toString().trim().length() < 1){
                return false;
            }
            i++;
            // The second blank is checked only when it exists, which matches the hidden half of an
            // odd last row.
            if(i<answers.length){
                TextView content2 = (TextView) button.findViewById(R.id.blank_item_content2);
                if(content2.getText() == null){
                    return false;
                }
                if(content2.getText().toString().trim().length() < 1){
                    return false;
                }
                i++;
            }
        }
        return true;
    }

    /**
     * Clears commit's background and clickability so it acts as a result label, grades every
     * blank, then reads result to choose the label and the help button state.
     */
    private void setFinished(){
        finished = true;
        commit.setBackgroundDrawable(null);
        commit.setClickable(false);
        if("double".equals(question.getShape())){
            updateHorizontalChoices();
        }else{
            updateVerticalChoices();
        }
        // result is read only after the update pass, the one place that can set it to false.
        if (result) {
            commit.setText(getResources().getString(R.string.right_answer));
            commit.setTextColor(getResources().getColor(R.color.right));
            // A right answer with no correct feedback hides help; a wrong answer always shows it
            // as tips, and a help tap then leads to the error feedback.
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
            help.setVisibility(VISIBLE);
            help.setBackgroundResource(R.drawable.button);
            help.setText(getResources().getString(R.string.tips));
        }
    }

    /**
     * Restores an earlier answer from the learn status, keyed by the question id as a string, and
     * finishes the view with it.
     */
    private void parseMyAnswer() {
        if (mode == 3 || status == null) {
            return;
        }
        Course.Answer answer = status.getAnswer(question.getQuestionId()+"");
        if (answer != null && answer.blankAnswer!=null) {
            // A stored array longer than the blank count is ignored. A shorter one is accepted,
            // and each missing position is graded wrong when reading it throws during the update
            // pass.
            if(answer.blankAnswer.length<=answers.length){
                blankAnswers = answer.blankAnswer;
                setFinished();
            }
        }
    }

    /**
     * Text typed into a view takes precedence over a stored value for the same blank; when the
     * view is empty, the stored value is graded and written back into the view.
     */
    private void updateVerticalChoices() {
        blankAnswersIsRight = new boolean[answers.length];
        for(int i=0; i<answers.length; i++){
            View button = choiceLayout.getChildAt(i);
            TextView mContentView = (TextView) button.findViewById(R.id.blank_item_content);
            if(mContentView.getText()!=null && mContentView.getText().length()>0){
                if(blankAnswers==null){
                    blankAnswers = new String[answers.length];
                }
                blankAnswers[i] = mContentView.getText().toString();
            }
            // Reading blankAnswers[i] throws when the array is still null (nothing typed or
            // stored) or the stored array is too short; the catch marks the blank wrong and leaves
            // its flag at the default false.
            try {
                String text = blankAnswers[i];
                boolean isRight = isBlankRight(answers[i],text);
                if(isRight){
                    mContentView.setBackgroundColor(getResources().getColor(R.color.blank_answer_right));
                    mContentView.setTextColor(getResources().getColor(R.color.white));
                    blankAnswersIsRight[i] = true;
                }else{
                    blankAnswersIsRight[i] = false;
                    result = false;
                    mContentView.setBackgroundColor(getResources().getColor(R.color.gray));
                    mContentView.setTextColor(getResources().getColor(R.color.text_black));
                }
                if(text!=null){
                    mContentView.setText(text);
                }else{
                    mContentView.setText("");
                }
            }catch (Exception e){
                ErrorLogger.log(e);
                result = false;
                mContentView.setBackgroundColor(getResources().getColor(R.color.gray));
                mContentView.setTextColor(getResources().getColor(R.color.text_black));
                mContentView.setText("");
            }
        }
    }

    /**
     * Walks the rows in the same pair order as initHorizontalChoices, grading the first blank and
     * then the second if it exists, with the same precedence and catch rules as the vertical pass.
     */
    private void updateHorizontalChoices() {
        blankAnswersIsRight = new boolean[answers.length];
        for(int i=0; i<answers.length; ){
            // Same even-i row lookup as checkoutHorizontalCommitable.
            int index = i%2==0 ? i/2 : 1;
            View button = choiceLayout.getChildAt(index);
            TextView content1 = (TextView) button.findViewById(R.id.blank_item_content1);
            try {
                if(content1.getText()!=null && content1.getText().length()>0){
                    if(blankAnswers==null){
                        blankAnswers = new String[answers.length];
                    }
                    blankAnswers[i] = content1.getText().toString();
                }
                String text1 = blankAnswers[i];
                boolean isRight = isBlankRight(answers[i],text1);
                if(isRight){
                    content1.setBackgroundColor(getResources().getColor(R.color.blank_answer_right));
                    content1.setTextColor(getResources().getColor(R.color.white));
                    blankAnswersIsRight[i] = true;
                }else{
                    blankAnswersIsRight[i] = false;
                    result = false;
                    content1.setBackgroundColor(getResources().getColor(R.color.gray));
                    content1.setTextColor(getResources().getColor(R.color.text_black));
                }
                if(text1!=null){
                    content1.setText(text1);
                }else{
                    content1.setText("");
                }
            }catch (Exception e){
                ErrorLogger.log(e);
                result = false;
                content1.setBackgroundColor(getResources().getColor(R.color.gray));
                content1.setTextColor(getResources().getColor(R.color.text_black));
                content1.setText("");
            }
            i++;

            if(i < answers.length) {
                TextView content2 = (TextView) button.findViewById(R.id.blank_item_content2);
                try {
                    if(content2.getText()!=null && content2.getText().length()>0){
                        if(blankAnswers==null){
                            blankAnswers = new String[answers.length];
                        }
                        blankAnswers[i] = content2.getText().toString();
                    }
                    String text2 = blankAnswers[i];
                    boolean isRight = isBlankRight(answers[i],text2);
                    if(isRight){
                        blankAnswersIsRight[i] = true;
                        content2.setBackgroundColor(getResources().getColor(R.color.blank_answer_right));
                        content2.setTextColor(getResources().getColor(R.color.white));
                    }else{
                        blankAnswersIsRight[i] = false;
                        result = false;
                        content2.setBackgroundColor(getResources().getColor(R.color.gray));
                        content2.setTextColor(getResources().getColor(R.color.text_black));
                    }
                    if(text2!=null){
                        content2.setText(text2);
                    }else{
                        content2.setText("");
                    }
                }catch (Exception e){
                    ErrorLogger.log(e);
                    result = false;
                    content2.setBackgroundColor(getResources().getColor(R.color.gray));
                    content2.setTextColor(getResources().getColor(R.color.text_black));
                    content2.setText("");
                }
            }
        }
    }
    /**
     * Null on either side is treated as an empty string; both sides are then normalized and must
     * match exactly, so letter case still counts. For example, "（a，b）" and "(a,b)" both normalize
     * to "(a,b)" and match.
     */
    private boolean isBlankRight(String answer, String myAnswer){
        if(myAnswer == null){
            myAnswer = "";
        }
        if(answer == null){
            answer = "";
        }
        answer = getFormatString(answer);
        myAnswer = getFormatString(myAnswer);
        return myAnswer.equals(answer);
    }

    // Maps full-width punctuation (first half) to its ASCII counterpart (second half)
    private String getFormatString(String s){
        // replaceAll treats each search entry as a regex, but none of the full-width entries
        // contains a regex metacharacter, and no replacement contains $ or a backslash, so every
        // pair is replaced literally.
        String[] src = {"！","，","。","；","？","\u3000","／","＋","－","＝","×","％","（","）","｜","!",",",".",";","?"," ","/","+","-","=","*","%","(",")","|"};
        for(int i=0; i<src.length/2; i++){
            s = s.replaceAll(src[i],src[src.length/2+i]);
        }
        // Trimming runs after the mapping, so an ideographic space at either end, already turned
        // into an ASCII space, is removed too; inner spaces stay and still count in the
        // comparison.
        s = s.trim();
        return s;
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        // Before finishing, help opens the question's help text; afterwards it opens the feedback
        // for the graded result, adding the expected answers when wrong.
        if (v.getId() == R.id.help) {
            if (finished) {
                Intent intent = new Intent(context, FeedDialogActivity.class);
                if (result) {
                    intent.putExtra("array", question.getCorrectFeedback().toString());
                    intent.putExtra("mode", "right");
                } else {
                    intent.putExtra("array", question.getErrorFeedback().toString());
                    intent.putExtra("mode", "wrong");
                    intent.putExtra("answers",question.getAnswers());
                }
                intent.putExtra("isNote",isNote);
                intent.putExtra("courseId",courseId);
                intent.putExtra("isMainPage",isMainPage);
                ((Activity) context).startActivityForResult(intent, 0);
                ((Activity)context).overridePendingTransition(R.anim.fade_out_translate, R.anim.fade_out_translate);
            } else {
                Intent intent = new Intent(context, HelpDialogActivity.class);
                intent.putExtra("array", question.getHelp().toString());
                intent.putExtra("courseId",courseId);
                context.startActivity(intent);
                ((Activity)context).overridePendingTransition(R.anim.fade_out_translate, R.anim.fade_out_translate);
            }
        } else if (v.getId() == R.id.commit) {
            // The input view is hidden first; grading, saving and the feedback dialog run 200 ms
            // later on the UI thread through postDelayed.
            if(listener!=null){
                listener.onHideInputView();
            }
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    setFinished();
                    // In mode 3 nothing is saved or posted; only the grading and the dialog
                    // remain.
                    if (mode != 3) {
                        postTheAnswer();
                    }
                    Intent intent = new Intent(context, FeedDialogActivity.class);
                    intent.putExtra("isMainPage",isMainPage);
                    if (result) {
                        intent.putExtra("array", question.getCorrectFeedback().toString());
                        intent.putExtra("mode", "right");
                        // A right answer with no correct feedback returns here and opens no
                        // dialog; the answer was already saved above.
                        if (question.getCorrectFeedback().length() <= 0) {
                            return;
                        }
                    } else {
                        intent.putExtra("array", question.getErrorFeedback().toString());
                        intent.putExtra("mode", "wrong");
                        intent.putExtra("answers",question.getAnswers());
                    }
                    intent.putExtra("isNote",isNote);
                    intent.putExtra("courseId",courseId);
                    ((Activity)context).startActivityForResult(intent, 0);
                    ((Activity)context).overridePendingTransition(R.anim.fade_out_translate, R.anim.fade_out_translate);
                }
            },200);

        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Builds the local answer record first, so parseMyAnswer can restore it for the same question
     * id; status 1 or 0 mirrors result, and type 2 is used in both the local and the posted
     * record.
     */
    private void postTheAnswer() {
        Course.Answer answer = new Course.Answer();
        answer.blankAnswer = blankAnswers;
        answer.blankAnswersIsRight = blankAnswersIsRight;
        answer.questionId = question.getQuestionId();
        if (result) {
            answer.status = 1;
        } else {
            answer.status = 0;
        }
        answer.isRight = result;
        answer.type = 2;
        if(status!=null){
            status.putAnswer(question.getQuestionId()+"",answer);
        }
        // In mode 2 the answer is kept only in the learn status.
        if (mode == 2) {
            return;
        }
        PostAnswerQuestionData postAnswerQuestionData = new PostAnswerQuestionData();
        JSONArray blankAnswers1 = new JSONArray();
        // On the commit path every blank has text before commit becomes clickable, so the grading
        // pass has already allocated blankAnswers with one entry per blank.
        for(int i=0;i<blankAnswers.length;i++){
            blankAnswers1.put(blankAnswers[i]);
        }
        postAnswerQuestionData.blankAnswers = blankAnswers1;
        postAnswerQuestionData.questionId = question.getQuestionId();
        postAnswerQuestionData.courseId = courseId;
        JSONArray blankAnswersIsRight1 = new JSONArray();
        for(int i=0;i<blankAnswersIsRight.length;i++){
            blankAnswersIsRight1.put(blankAnswersIsRight[i]);
        }
        postAnswerQuestionData.blankAnswersIsRight = blankAnswersIsRight1;
        postAnswerQuestionData.type = 2;
        // answer is sent as 0; the blank texts and per-blank flags carry the result.
        postAnswerQuestionData.answer = 0;
        postAnswerQuestionData.isRight = result;
        // The response callback is empty, so the request's outcome has no effect on this view.
        RequestManager.getInstance().postAnswerQuestion(postAnswerQuestionData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData baseRequestData, int cid, String msg, BaseResponse<BaseResponseData> response) {

            }
        });
    }

    public BlankQuestion getQuestion(){
        return question;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    /**
     * Sent to FeedDialogActivity as the isNote extra, so it must be set before the user opens
     * feedback.
     */
    public void setIsNote(boolean isNote){
        this.isNote = isNote;
    }

    /**
     * Sent to FeedDialogActivity as the isMainPage extra from both the help and commit paths.
     */
    public void setIsMainPage(boolean isMainPage){
        this.isMainPage = isMainPage;
    }

}
