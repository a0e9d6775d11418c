/*
 * Builds a quiz-group card with four parts: a title banner, a column of text fragments built from
 * a JSON array, a practice button and a report button. Tapping either button opens a
 * CheckpointsDialog over the shared checkpoint pages and registers this view as its dismiss
 * listener. onDialogDismiss then records the answers on the Course and switches the card to its
 * finished state. The finished flag is set at construction from the course's stored answer for
 * questionId, and later by onDialogDismiss. It decides whether the practice button replays every
 * page or only the unanswered ones, which the static random helper can reshuffle.
 */
package com.welrovex.jdxkcompoents.compoentview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxkcompoents.CheckpointsDialog;
import com.welrovex.jdxkcompoents.R;
import com.welrovex.jdxkcompoents.bean.BaseQuestion;
import com.welrovex.jdxkcompoents.bean.CheckpointPage;
import com.welrovex.jdxkcompoents.bean.Course;
import com.welrovex.jdxkcompoents.listener.OnQuestionGroupDialogDismissListener;
import com.welrovex.jdxkcompoents.utils.CompoentViewUtils;
import com.welrovex.jdxkcompoents.utils.Util;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Description:    课次试题组件
 */

public class QuestionGroupCompoentView extends LinearLayout implements  View.OnClickListener,OnQuestionGroupDialogDismissListener{

    /**
     * Only its questionId is filled in, from the constructor; getBaseQuestion hands out this same
     * instance.
     */
    private BaseQuestion baseQuestion=new BaseQuestion();

    /**
     * This array is shared with the dialogs. The report dialog receives the array itself, while a
     * finished replay receives a new array of per-page unanswered copies.
     */
    private CheckpointPage [] checkpointPage;
    private String title;
    private long questionId;
    private JSONArray jsonArray;
    private boolean random;
    private Course course;
    /**
     * Becomes true when the course already holds an answer for questionId, or on the first
     * dismissal that reports completion. Nothing sets it back to false after construction.
     */
    private boolean finished=false;
    private int mode;

    TextView btnText;
    TextView checkReportText;

    public QuestionGroupCompoentView(Context context,String title,boolean random,CheckpointPage [] checkpointPage,Course course,long questionId,int mode,JSONArray jsonArray) {
        this(context,null,title,random,checkpointPage,course,questionId,mode,jsonArray);
    }

    public QuestionGroupCompoentView(Context context, AttributeSet attrs,String title,boolean random,CheckpointPage [] checkpointPage,Course course,long questionId,int mode,JSONArray jsonArray) {
        this(context, attrs, 0,title,random,checkpointPage,course,questionId,mode,jsonArray);
    }

    /**
     * All fields are assigned before initView, because initView reads title, jsonArray, course and
     * questionId to build the children.
     */
    public QuestionGroupCompoentView(Context context, AttributeSet attrs, int defStyleAttr,String title,boolean random,CheckpointPage [] checkpointPage,Course course,long questionId,int mode,JSONArray jsonArray) {
        super(context, attrs, defStyleAttr);
        baseQuestion.setQuestionId(questionId);
        this.checkpointPage=checkpointPage;
        this.mode=mode;
        this.questionId=questionId;
        this.course=course;
        this.title=title;
        this.random=random;
        this.jsonArray=jsonArray;
        initView();
    }

    /**
     * Builds the children in a fixed order: title, content, practice button, then report button.
     * Only after that does it read the course state to style the buttons, because that branch
     * changes both buttons.
     */
    private void initView(){
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundResource(R.drawable.bg_checkpoint_item_page);
        TextView titleText=new TextView(getContext());
        titleText.setTextColor(Color.WHITE);
        titleText.setText(title);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
        titleText.setPadding(Util.dip2px(10),Util.dip2px(38),Util.dip2px(10),Util.dip2px(38));
        titleText.setGravity(Gravity.CENTER);
        titleText.getPaint().setFakeBoldText(true);

        titleText.setBackgroundResource(R.drawable.bg_compoent_checkpoint_top);
        LayoutParams params=new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        titleText.setLayoutParams(params);
        addView(titleText,params);

        // Any exception while reading the JSON, such as a non-object element, stops the content
        // column and leaves it unattached. The buttons below are still created.
        try{
            LinearLayout contentLayout=new LinearLayout(getContext());
            contentLayout.setOrientation(VERTICAL);
            contentLayout.setMinimumHeight(Util.dip2px(150));
            for(int i=0;i<jsonArray.length();i++){
                JSONObject jsonObject=jsonArray.getJSONObject(i);

                TextCompoentView textCompoentView= CompoentViewUtils.getTextView(getContext(),jsonObject);
                // An entry for which getTextView returns null is skipped entirely: it gets no
                // margins and no spacer.
                if(textCompoentView!=null){
                    LayoutParams layoutParams=new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.leftMargin= Util.dip2px(30);
                    layoutParams.rightMargin= Util.dip2px(30);
                    // Margins are chosen by array position, so the 20dp top and bottom pads go to
                    // the first and last JSON entries.
                    if(i==0){
                        layoutParams.topMargin= Util.dip2px(20);
                    }

                    if(i==jsonArray.length()-1){
                        layoutParams.bottomMargin= Util.dip2px(20);
                    }
                    textCompoentView.setLayoutParams(layoutParams);
                    contentLayout.addView(textCompoentView,layoutParams);
                    // A spacer follows every fragment except the last. Its pixel height is 0.8
                    // times the average of this fragment's multiplier and the next fragment's font
                    // size, or 0.8 times this multiplier alone when the next size is not positive.
                    // Example: multiplier 16 and next size 20 give (20+16)/2 = 18, and 18*0.8 =
                    // 14.4, truncated to 14 px.
                    if(i!=jsonArray.length()-1){
                        float nextFontSize=CompoentViewUtils.getTextFragmentFontsize(jsonArray.getJSONObject(i+1));
                        float fontSize;
                        if(nextFontSize>0){
                            fontSize=(nextFontSize+textCompoentView.getMultiplier())/2;
                        }else{
                            fontSize=textCompoentView.getMultiplier();
                        }
                        View lineView=new View(getContext());
                        LinearLayout.LayoutParams lineLayoutParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int)(fontSize*0.8f));
                        lineView.setLayoutParams(lineLayoutParams);
                        contentLayout.addView(lineView,lineLayoutParams);
                    }
                }
            }

            ViewGroup.LayoutParams contentParams=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            contentLayout.setLayoutParams(contentParams);
            addView(contentLayout,contentParams);
        }catch (Exception e){
            e.printStackTrace();
        }

        btnText=new TextView(getContext());
        btnText.setText("开始答题");
        btnText.getPaint().setFakeBoldText(true);
        btnText.setTextColor(Color.WHITE);
        btnText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
        btnText.setPadding(0, Util.dip2px(16),0, Util.dip2px(16));
        LinearLayout.LayoutParams btnParams=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        btnParams.leftMargin=Util.dip2px(20);
        btnParams.rightMargin=Util.dip2px(20);
        btnParams.bottomMargin=Util.dip2px(25);
        btnText.setLayoutParams(btnParams);
        btnText.setOnClickListener(this);
        btnText.setGravity(Gravity.CENTER);
        btnText.setBackgroundResource(R.drawable.login_button_bg);
        btnText.setOnClickListener(new OnClickListener(){
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Stays disabled until onDialogDismiss re-enables it, so a second tap cannot open
                // a second dialog.
                btnText.setClickable(false);
                CheckpointPage [] checkpointPages;
                // After a finished attempt only the unanswered pages are replayed, and shuffling
                // applies only in that case. A first attempt uses the original array in its
                // original order.
                if(finished){
                    checkpointPages=new CheckpointPage[checkpointPage.length];
                    for(int i=0;i<checkpointPage.length;i++){
                        checkpointPages[i]=checkpointPage[i].getUnAnsweredPage();
                    }
                    if(random){
                        checkpointPages=random(checkpointPages);
                    }

                }else{
                    checkpointPages=checkpointPage;
                }
                // The third argument is false here, while the report button passes finished. The
                // last argument is true for this practice entry and false for the report entry.
                CheckpointsDialog checkpointsDialog=new CheckpointsDialog(getContext(),checkpointPages,false,mode,random,questionId,course,true);
                checkpointsDialog.setOnQuestionGroupDialogDismissListener(QuestionGroupCompoentView.this);
                checkpointsDialog.show();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        addView(btnText,btnParams);
        //查看报告
        checkReportText=new TextView(getContext());
        checkReportText.setText("查看报告");
        checkReportText.getPaint().setFakeBoldText(true);
        checkReportText.setTextColor(Color.WHITE);
        checkReportText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
        checkReportText.setPadding(0,Util.dip2px(16),0, Util.dip2px(16));
        LinearLayout.LayoutParams checkReportParams=new LayoutParams(LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        checkReportParams.leftMargin= Util.dip2px(20);
        checkReportParams.rightMargin= Util.dip2px(20);
        checkReportParams.bottomMargin=Util.dip2px(25);
        checkReportText.setLayoutParams(btnParams);
        checkReportText.setGravity(Gravity.CENTER);
        checkReportText.setBackgroundResource(R.drawable.login_button_bg);
        checkReportText.setOnClickListener(new OnClickListener(){
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Locks the practice button, not this report button, while the dialog is open;
                // dismissal re-enables it.
                btnText.setClickable(false);
                CheckpointsDialog checkpointsDialog = new CheckpointsDialog(getContext(), checkpointPage, finished,mode,random,questionId,course,false);
                checkpointsDialog.setOnQuestionGroupDialogDismissListener(QuestionGroupCompoentView.this);
                checkpointsDialog.show();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        addView(checkReportText,checkReportParams);

        // Course answers are keyed by questionId as a decimal string. With no course, or no stored
        // answer, the card starts unfinished and the report button is hidden.
        if(course==null||course.getLearnStatus().getAnswer(questionId+"")==null){
            btnText.setText("开始答题");
            btnText.setTextColor(Color.WHITE);
            btnText.setBackgroundResource(R.drawable.login_button_bg);
            finished=false;
            checkReportText.setVisibility(GONE);
        }else{
            btnText.setText("再次练习");
            btnText.setTextColor(Color.BLACK);
            btnText.setBackgroundResource(R.drawable.bg_question_group_btn_check_report);
            // btnParams is the same object already passed to addView for btnText. Narrowing its
            // bottom margin to 10dp therefore takes effect on the next layout and tightens the gap
            // above the report button.
            btnParams.bottomMargin= Util.dip2px(10);
            checkReportText.setVisibility(VISIBLE);
            checkReportText.setText("查看报告");
            checkReportText.setTextColor(Color.BLACK);
            checkReportText.setBackgroundResource(R.drawable.bg_question_group_btn_check_report);
            checkReportText.setVisibility(VISIBLE);
            finished=true;

        }
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Returns the shared instance rather than a copy.
     */
    public BaseQuestion getBaseQuestion() {
        return baseQuestion;
    }

    @Override
    public void onDialogDismiss(boolean finished,HashMap<String,Course.Answer> answers,boolean isRight) {
        if(!this.finished&&finished){
            this.finished=true;

            if(course!=null){
                course.getLearnStatus().putQuestionGroupAnswers(answers);

                Course.Answer answer = new Course.Answer();
                answer.questionId = questionId;
                answer.type =5;
                answer.isRight = isRight;
                course.getLearnStatus().putAnswer(questionId + "", answer);
            }

            btnText.setText("再次练习");
            btnText.setTextColor(Color.BLACK);
            btnText.setBackgroundResource(R.drawable.bg_question_group_btn_check_report);
            this.finished=true;
            checkReportText.setText("查看报告");
            checkReportText.setTextColor(Color.BLACK);
            checkReportText.setBackgroundResource(R.drawable.bg_question_group_btn_check_report);
            checkReportText.setVisibility(VISIBLE);
        }
        // Runs on every dismissal, releasing the lock taken by either button's click.
        btnText.setClickable(true);
    }

    /**
     * Draws pages without replacement. Each pass picks an index among the undrawn prefix, copies
     * that page out, and moves the last undrawn page into the gap, so the input array's contents
     * are overwritten. For [A,B,C] with picks 1, 0, 0: B is drawn and the input becomes [A,C,C];
     * then A, leaving [C,C,C]; then C, giving [B,A,C]. An empty array throws
     * IllegalArgumentException from nextInt(0), because the do-while body runs before the length
     * test.
     */
    public static CheckpointPage [] random(CheckpointPage [] checkpointPage){
        CheckpointPage [] result=new CheckpointPage[checkpointPage.length];

        int i=0;
        int totalLen=checkpointPage.length;
        int resultLen=0;
        do{
            Random random=new Random();
            int index=random.nextInt(totalLen-resultLen);
            result[i++]=checkpointPage[index];
            resultLen++;
            checkpointPage[index]=checkpointPage[totalLen-resultLen];
        }while(resultLen<totalLen);

        return result;
    }
}
