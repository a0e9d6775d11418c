/*
 * Builds a spoken-evaluation card made of a bold title header, a body of text fragments from the
 * given JSON array with spacers between them, a start button and a report button. At construction,
 * the buttons' state is set by whether the course's learn status already holds an answer for this
 * card's id. Later, onDialogDismiss can move an unfinished card to the finished state when the
 * dialog reports a change. The finished flag makes that switch one-way, so the finished styling is
 * applied at most once.
 */
package com.welrovex.jdxkcompoents.compoentview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxkcompoents.R;
import com.welrovex.jdxkcompoents.bean.BaseQuestion;
import com.welrovex.jdxkcompoents.bean.Course;
import com.welrovex.jdxkcompoents.bean.SpokenVoice;
import com.welrovex.jdxkcompoents.listener.OnQuestionGroupDialogDismissListener;
import com.welrovex.jdxkcompoents.utils.CompoentViewUtils;
import com.welrovex.jdxkcompoents.utils.Util;
import com.support.errors.runtime.handling.internal.util.ErrorLogger;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpokenEvaluationCompoentView extends LinearLayout  implements View.OnClickListener, OnQuestionGroupDialogDismissListener {
	private String title;
	private long id;
	private JSONArray jsonArray;
	private ArrayList<SpokenVoice> voices;
	private int type;
	TextView btnText;
	/**
	 * Set to true once an answer exists for this card. onDialogDismiss checks it so that it
	 * restyles the buttons only from the unfinished state.
	 */
	private boolean finished=false;
	TextView checkReportText;
	private Course course;
	/**
	 * Each card gets its own new, empty BaseQuestion, which getBaseQuestion returns as-is.
	 */
	private BaseQuestion baseQuestion=new BaseQuestion();
	public SpokenEvaluationCompoentView(Context context, String title,long id, JSONArray jsonArray, ArrayList<SpokenVoice> voices, int type, Course course) {
		this(context, null, title,id,jsonArray,voices,type,course);
	}
	public SpokenEvaluationCompoentView(Context context, AttributeSet attrs,String title,long id, JSONArray jsonArray, ArrayList<SpokenVoice> voices, int type, Course course) {
		this(context, attrs, 0, title,id,jsonArray,voices,type,course);
	}
	public SpokenEvaluationCompoentView(Context context, AttributeSet attrs,int defStyle,String title,long id, JSONArray jsonArray, ArrayList<SpokenVoice> voices, int type, Course course) {
		super(context, attrs, defStyle);
		this.course=course;
		this.id=id;
		this.title=title;
		this.jsonArray=jsonArray;
		this.voices=voices;
		this.type=type;
		// initView reads every field assigned above, so those assignments must come before this
		// call.
		initView();
	}
	private void initView(){
		setOrientation(VERTICAL);
		setBackgroundResource(R.drawable.bg_checkpoint_item_page);
		TextView titleTextView=new TextView(getContext());
		titleTextView.setTextColor(0Xffffffff);
		titleTextView.setText(title);
		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
		titleTextView.setPadding(Util.dip2px(10), Util.dip2px(38), Util.dip2px(10), Util.dip2px(38));
		titleTextView.setGravity(Gravity.CENTER);
		titleTextView.getPaint().setFakeBoldText(true);
		titleTextView.setBackgroundResource(R.drawable.bg_compoent_checkpoint_top);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		titleTextView.setLayoutParams(params);
		addView(titleTextView, params);

		
		// The body is built inside a try block, so a null or malformed JSON array is logged and
		// the card still gets its buttons. Because the container is added only after the loop, a
		// failure partway through drops the whole body.
		try {
			LinearLayout linearLayout = new LinearLayout(getContext());
			linearLayout.setOrientation(VERTICAL);
			// The 150dp minimum keeps the body from collapsing when no fragment produces a view.
			linearLayout.setMinimumHeight(Util.dip2px(150));
			JSONObject jsonObject;
			for (int i = 0; i < jsonArray.length(); i++) {
				jsonObject=jsonArray.getJSONObject(i);
				TextCompoentView textCompoentView= CompoentViewUtils.getTextView(getContext(), jsonObject);
				if(textCompoentView!=null){
					LinearLayout.LayoutParams params_tag_textview = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					params_tag_textview.leftMargin=Util.dip2px(30);
					params_tag_textview.rightMargin=Util.dip2px(30);
					// Only the first fragment gets the 20dp top margin and only the last gets the
					// 20dp bottom margin, so a single fragment gets both.
					if(i==0){
						params_tag_textview.topMargin=Util.dip2px(20);
					}
					if(i==jsonArray.length()-1){
						params_tag_textview.bottomMargin=Util.dip2px(20);
					}
					textCompoentView.setLayoutParams(params_tag_textview);
					linearLayout.addView(textCompoentView, params_tag_textview);
					if(i!=jsonArray.length()-1){
						// spacer height follows the average font size of this and the next fragment
						float currentFontSize=CompoentViewUtils.getTextFragmentFontsize(jsonArray.getJSONObject(i+1));
						// Spacer height is 0.8 times the average of the next fragment's font size
						// and this view's text size. For example, sizes 30 and 50 give v=40 and a
						// 32px spacer. A fragment that yields no view adds no spacer either.
						float v=currentFontSize>0?(currentFontSize+textCompoentView.getMultiplier())/2:textCompoentView.getMultiplier();
						View lineView=new View(getContext());
						LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int)(0.8f*v));
						lineView.setLayoutParams(layoutParams);
						linearLayout.addView(lineView,layoutParams);
					}
				}
			}
			ViewGroup.LayoutParams layoutParams_2=new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			linearLayout.setLayoutParams(layoutParams_2);
			addView(linearLayout, layoutParams_2);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		// The default text and colors set here are applied again or replaced by the state check at
		// the end of initView.
		btnText=new TextView(getContext());
		btnText.setText("开始");
		btnText.getPaint().setFakeBoldText(true);
		btnText.setTextColor(0Xffffffff);
		btnText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		btnText.setPadding(0, Util.dip2px(16), 0, Util.dip2px(16));
		LinearLayout.LayoutParams params_2=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		params_2.leftMargin=Util.dip2px(20);
		params_2.rightMargin=Util.dip2px(20);
		params_2.bottomMargin=Util.dip2px(25);
		btnText.setLayoutParams(params_2);
		btnText.setGravity(Gravity.CENTER);
		btnText.setBackgroundResource(R.drawable.login_button_bg);
		btnText.setOnClickListener(this);
		addView(btnText,params_2);


		checkReportText=new TextView(getContext());
		checkReportText.setText("查看报告");
		checkReportText.getPaint().setFakeBoldText(true);
		checkReportText.setTextColor(0Xffffffff);
		checkReportText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		checkReportText.setPadding(0, Util.dip2px(16), 0, Util.dip2px(16));
		LinearLayout.LayoutParams params_3=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		params_3.leftMargin=Util.dip2px(20);
		params_3.rightMargin=Util.dip2px(20);
		params_3.bottomMargin=Util.dip2px(25);
		checkReportText.setLayoutParams(params_2);
		checkReportText.setGravity(Gravity.CENTER);
		checkReportText.setBackgroundResource(R.drawable.login_button_bg);
		checkReportText.setOnClickListener(this);
		addView(checkReportText,params_3);

		// The answer is looked up using the id as a decimal string. A null course always gives the
		// unfinished state, with the report button hidden.
		if(course!=null&&course.getLearnStatus().getAnswer(""+id)!=null){
			btnText.setText("再次练习");
			btnText.setTextColor(0Xff000000);
			btnText.setBackgroundResource(R.drawable.bg_question_group_btn_check_report);
			// params_2 is the start button's own layout params object, and the view has not been
			// laid out yet. So lowering its bottom margin here narrows the gap above the report
			// button, which is now visible.
			params_2.bottomMargin=Util.dip2px(10);
			checkReportText.setVisibility(VISIBLE);
			checkReportText.setText("查看报告");
			checkReportText.setTextColor(0Xff000000);
			checkReportText.setBackgroundResource(R.drawable.bg_question_group_btn_check_report);
			checkReportText.setVisibility(VISIBLE);
			finished=true;
		}else{
			btnText.setText("开始");
			btnText.setTextColor(0Xffffffff);
			btnText.setBackgroundResource(R.drawable.login_button_bg);
			finished=false;
			checkReportText.setVisibility(GONE);
		}
	}
	@Override
	@SensorsDataInstrumented
	public void onClick(View v) {
		SensorsDataAutoTrackHelper.trackViewOnClick(v);
	}
	public BaseQuestion getBaseQuestion(){
		return baseQuestion;
	}
	@Override
	public void onDialogDismiss(boolean changed,HashMap<String, Course.Answer> answersMap,boolean viewWillChangeOnDismiss) {
		if(!finished&&changed){
			finished=true;
			btnText.setText("再次练习");
			btnText.setTextColor(0Xff000000);
			btnText.setBackgroundResource(R.drawable.bg_question_group_btn_check_report);
			finished=true;
			checkReportText.setText("查看报告");
			checkReportText.setTextColor(0Xff000000);
			checkReportText.setBackgroundResource(R.drawable.bg_question_group_btn_check_report);
			checkReportText.setVisibility(VISIBLE);
		}
	}
}
