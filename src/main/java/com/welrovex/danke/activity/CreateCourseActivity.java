/*
 * Lets the user pick a course type (video, audio or text) and enter a name, then creates the
 * course on the server. courseType holds the chosen type, and stays empty until a tab is tapped.
 * Each tab click sets it and calls updateTypeTabs, which restyles the three tabs and then calls
 * updateCreateButton; that method also runs on every name edit. The create button sends a request
 * only when the type and the trimmed name are both non-empty. On success the response goes into
 * createdCourse and message 0 is sent to the weak handler. handleMessage then opens the edit
 * screen, broadcasts a refresh action and closes this screen.
 */
package com.welrovex.danke.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.CreateCourseData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class CreateCourseActivity extends BaseActivity implements MessageHandlerCallback{

    private ImageView closeButton;
    private TextView videoTab,audioTab,textTab,createButton;
    private EditText nameInput;
    /**
     * The same two drawable instances serve as backgrounds for all three tabs.
     */
    private RoundCornerDrawable normalBackground,selectedBackground;

    /**
     * Empty means no type has been chosen yet; the tab listeners set VIDEO, AUDIO or TEXT.
     */
    private String courseType="";

    /**
     * Written in the network callback before message 0 is sent, so handleMessage sees the new
     * course.
     */
    private CreateCourseData.CreateCourseResponse createdCourse;

    private HandlerHolder.WeakHandler handler=new HandlerHolder.WeakHandler(this);

    @Override
    public void handleMessage(Message msg) {
        // Only what 0 has a case. The failure message 1 matches nothing, so the screen stays open
        // without feedback.
        switch (msg.what){
            case 0:
                // The edit screen opens with the created course first, then the refresh broadcast
                // goes out, and finish removes this screen last.
                EditCourseActivity.actionToEditCourseActivity(CreateCourseActivity.this,createdCourse);
                Intent intent=new Intent();
                intent.setAction("com.welrovex.danke.refreshcreatedcourseaction");
                sendBroadcast(intent);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_course);
        closeButton=(ImageView)findViewById(R.id.acc_iv_close);
        videoTab=(TextView)findViewById(R.id.acc_tv_video);
        audioTab=(TextView)findViewById(R.id.acc_tv_audio);
        textTab=(TextView)findViewById(R.id.acc_tv_text);
        nameInput=(EditText)findViewById(R.id.acc_et_name);
        createButton=(TextView)findViewById(R.id.acc_tv_create);

        // Both drawables use 8dp corners and a 1dp stroke; they differ only in fill and stroke
        // colour.
        normalBackground=new RoundCornerDrawable(Color.WHITE);
        normalBackground.setType(0);
        normalBackground.setCorner(CommonUtils.dpToPx(8));
        normalBackground.setStrokeWidth(CommonUtils.dpToPx(1));
        normalBackground.setStrokeColor(Color.parseColor("#eeeeee"));
        selectedBackground=new RoundCornerDrawable(Color.parseColor("#fff7e7"));
        selectedBackground.setType(0);
        selectedBackground.setCorner(CommonUtils.dpToPx(8));
        selectedBackground.setStrokeWidth(CommonUtils.dpToPx(1));
        selectedBackground.setStrokeColor(Color.parseColor("#ffaf0a"));

        // All tabs start unselected, to match the empty courseType.
        audioTab.setBackground(normalBackground);
        videoTab.setBackground(normalBackground);
        textTab.setBackground(normalBackground);


        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        audioTab.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                courseType= "AUDIO";
                updateTypeTabs();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        videoTab.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                courseType= "VIDEO";
                updateTypeTabs();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        textTab.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                courseType= "TEXT";
                updateTypeTabs();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-checked on every text change so the button style follows the input as it is
                // typed.
                updateCreateButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Repeats the updateCreateButton check, because the gray style only looks disabled
                // and does not block clicks. A name of only spaces trims to empty and sends
                // nothing.
                if(!TextUtils.isEmpty(courseType)&&!TextUtils.isEmpty(nameInput.getText().toString().trim())){
                    createCourse();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
    }
    private void updateTypeTabs() {

        // The constant is the receiver, so a null courseType would also fall through to the last
        // branch.
        if("VIDEO".equalsIgnoreCase(courseType)){
            videoTab.setBackground(selectedBackground);
            videoTab.setTextColor(Color.parseColor("#ffaf0a"));
            audioTab.setBackground(normalBackground);
            audioTab.setTextColor(Color.parseColor("#666666"));
            textTab.setBackground(normalBackground);
            textTab.setTextColor(Color.parseColor("#666666"));
        }else if("AUDIO".equalsIgnoreCase(courseType)){
            videoTab.setBackground(normalBackground);
            videoTab.setTextColor(Color.parseColor("#666666"));
            audioTab.setBackground(selectedBackground);
            audioTab.setTextColor(Color.parseColor("#ffaf0a"));
            textTab.setBackground(normalBackground);
            textTab.setTextColor(Color.parseColor("#666666"));
        }else if("TEXT".equalsIgnoreCase(courseType)){
            videoTab.setBackground(normalBackground);
            videoTab.setTextColor(Color.parseColor("#666666"));
            audioTab.setBackground(normalBackground);
            audioTab.setTextColor(Color.parseColor("#666666"));
            textTab.setBackground(selectedBackground);
            textTab.setTextColor(Color.parseColor("#ffaf0a"));
        }else{
            videoTab.setBackground(normalBackground);
            videoTab.setTextColor(Color.parseColor("#666666"));
            audioTab.setBackground(normalBackground);
            audioTab.setTextColor(Color.parseColor("#666666"));
            textTab.setBackground(normalBackground);
            textTab.setTextColor(Color.parseColor("#666666"));
        }
        // A type change can make the form complete, so the button style is re-evaluated here.
        updateCreateButton();
    }

    private void updateCreateButton(){
        // The blue selector marks a complete form, and dark gray marks a missing type or name.
        if(!TextUtils.isEmpty(courseType)&&!TextUtils.isEmpty(nameInput.getText().toString().trim())){
            createButton.setBackgroundResource(R.drawable.common_blue_selector);
        }else{
            createButton.setBackgroundResource(R.drawable.common_dark_gray_selector);
        }
    }
    private void createCourse(){
        CreateCourseData createCourseData=new CreateCourseData();
        // Sends the same trimmed name that the click handler checked.
        createCourseData.title=nameInput.getText().toString().trim();
        createCourseData.type=courseType;
        // toParams runs after title and type are assigned and before the request is built from
        // this object.
        createCourseData.toParams();
        addJsonRequest(RequestApi.getInstance().postCreateCourse(createCourseData, new BaseRequest.BaseResponseListener<CreateCourseData.CreateCourseResponse>() {
            @Override
            public void onResponse(BaseRequestData originParams, int code, String msg, BaseResponse<CreateCourseData.CreateCourseResponse> response) {
                if(code==0){
                    createdCourse=response.data;
                    // The callback only records the result; the screen change happens later in
                    // handleMessage.
                    handler.sendEmptyMessage(0);
                }else{
                    handler.sendEmptyMessage(1);
                }
            }
        }));
    }
}
