/*
 * Shows an editable student profile for one album, prefilled from the server and saved back to it.
 * onCreate starts two requests side by side: one for the profile, and one for the option lists
 * (subject, grade, years) that feed the wheel picker. Their callbacks store the data and post
 * message codes to handler, which routes them to handleMessage for all view updates. dictRequest
 * and infoRequest stay non-null while a request is pending, and handleMessage uses them together
 * with the loaded data to choose the empty view's state. The commit button turns active only when
 * all six fields are filled, and a successful save returns userCompleted to the caller.
 */
package com.welrovex.danke.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.bean.StudentInfo;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.GetStudentDictData;
import com.welrovex.danke.net.data.BaseJsonRequestData;
import com.welrovex.danke.net.data.GetStudentInfoData;
import com.welrovex.danke.widget.CustomWheelPicker;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.welrovex.jdxkcompoents.utils.Util;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import org.json.JSONObject;

public class StudentInfoActivity extends BaseActivity implements MessageHandlerCallback {

    private TextView numText;
    private EditText nickInput;
    private EditText agencyInput;
    private TextView subjectText, gradeText, yearsText;

    private TextView commitText;  // 提交按钮

    private ImageView backIcon;  // 返回按钮

    private FrameLayout dialogLayout;  // 弹窗布局
    private LinearLayout pickerLayout;
    private TextView dialogTitle;
    private TextView dialogConfirm;  // 确定按钮
    private ImageView dialogCloseIcon;  // 关闭弹窗
    private CustomWheelPicker wheelPicker;

    private FrameLayout dialogCloseLayout;
    private ImageView dialogCloseIcon2;
    private TextView dialogGiveUp;
    private TextView dialogContinue;

    /**
     * Null until the profile request succeeds, and the refresh handler reloads the profile only
     * while it is still null; a successful save also replaces it with the server's reply.
     */
    private StudentInfo studentInfo;  // 获取到的学生信息
    /**
     * Holds the subject, grade and years lists; showPicker feeds one of them to the wheel and
     * dialogConfirm reads the chosen entry back from that same list by position.
     */
    private GetStudentDictData.StudentDictResponse dictResponse;
    private EmptyView emptyView;

    /**
     * Which field the open picker edits: 0 subject, 1 grade, 2 years; set by showPicker and read
     * by dialogConfirm.
     */
    private int pickerType;
    /**
     * Sent as itemId, with itemType ALBUM, in both the load request and the save request.
     */
    private long albumId;

    /**
     * Each stays non-null from the moment its load starts until handleMessage receives that load's
     * result, so null means the request has finished, whether it succeeded or failed.
     */
    private BaseRequest dictRequest;
    private BaseRequest infoRequest;

    /**
     * Carries result codes from the request callbacks to handleMessage: 1001/1002 profile loaded
     * or failed, 1003/1004 lists loaded or failed, 1005/1006 save succeeded or failed.
     */
    private Handler handler = new HandlerHolder.WeakHandler(this);

    /**
     * 打开学生资料页面
     *
     * @param activity 当前 Activity
     */
    public static void actionToStudentInfoActivity(Activity activity, int requestCode, long albumId) {
        // The album id travels as an extra and is read back in onCreate; after a successful save
        // the caller receives RESULT_OK with userCompleted set to true under this requestCode.
        Intent intent = new Intent(activity, StudentInfoActivity.class);
        intent.putExtra("albumId", albumId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void handleMessage(Message msg) {
        // Only non-empty server values overwrite the views, so a blank field from the server
        // leaves whatever the view already shows.
        if (msg.what == 1001) {
            if (EmptyUtils.isNotEmpty(studentInfo.no)) {
                numText.setText(studentInfo.no);
            }
            if (EmptyUtils.isNotEmpty(studentInfo.nick)) {
                nickInput.setText(studentInfo.nick);
            }
            if (EmptyUtils.isNotEmpty(studentInfo.agency)) {
                agencyInput.setText(studentInfo.agency);
            }
            if (EmptyUtils.isNotEmpty(studentInfo.grade)) {
                gradeText.setText(studentInfo.grade);
            }
            if (EmptyUtils.isNotEmpty(studentInfo.years)) {
                yearsText.setText(studentInfo.years);
            }
            if (EmptyUtils.isNotEmpty(studentInfo.subject)) {
                subjectText.setText(studentInfo.subject);
            }
            // Subject, grade and years have no text watcher, so the button state must be refreshed
            // by hand after filling them.
            updateCommitButton();

            // Sets state 2 when the lists have also loaded, and state 4 if the lists request
            // already finished without data; if the lists are still pending, the state is left for
            // their own message to settle.
            infoRequest = null;
            if (dictResponse != null) {
                emptyView.setState(2);
            } else if (dictRequest == null) {
                emptyView.setState(4);
            }
        } else if (msg.what == 1005) {
            T.showShort(this, "更新成功");
            Intent intent = new Intent();
            intent.putExtra("userCompleted", true);
            setResult(RESULT_OK, intent);
            finish();
        } else if (msg.what == 1006) {
            T.showShort(this, "更新失败");
        } else if (msg.what == 1003) {
            dictRequest = null;
            if (studentInfo != null) {
                emptyView.setState(2);
            } else if (infoRequest == null) {
                emptyView.setState(4);
            }
        } else if (msg.what == 1004) {
            dictRequest = null;
            if (infoRequest == null) {
                emptyView.setState(4);
            }
        } else if (msg.what == 1002) {
            infoRequest = null;
            if (dictRequest == null) {
                emptyView.setState(4);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_info);
        // -1 is used when the extra is missing.
        albumId = getIntent().getLongExtra("albumId", -1);
        // The views and the empty view must exist before the loads start, because handleMessage
        // writes into them.
        initViews();

        // Both requests run at the same time, and their results may arrive in either order.
        loadStudentInfo();
        loadStudentDict();
    }

    private void initViews() {
        numText = (TextView) findViewById(R.id.asi_tv_num);
        nickInput = (EditText) findViewById(R.id.asi_et_nick);
        agencyInput = (EditText) findViewById(R.id.asi_et_organization_name);
        subjectText = (TextView) findViewById(R.id.asi_tv_subject);
        gradeText = (TextView) findViewById(R.id.asi_tv_study_stage);
        yearsText = (TextView) findViewById(R.id.asi_tv_teach_age);

        commitText = (TextView) findViewById(R.id.asi_tv_commit);

        backIcon = (ImageView) findViewById(R.id.asi_iv_back);

        dialogLayout = (FrameLayout) findViewById(R.id.asi_fl_dialog);

        pickerLayout = (LinearLayout) findViewById(R.id.asi_ll_dialog_picker);
        dialogTitle = (TextView) findViewById(R.id.asi_tv_dialog_title);
        dialogConfirm = (TextView) findViewById(R.id.asi_tv_dialog_confirm);
        dialogCloseIcon = (ImageView) findViewById(R.id.asi_iv_dialog_close);
        wheelPicker = (CustomWheelPicker) findViewById(R.id.asi_wp_dialog_picker);

        wheelPicker.setAtmospheric(true);// 设置大气效果
        wheelPicker.setCurved(true); // 设置为圆弧
        wheelPicker.setIndicator(true); // 设置显示边
        wheelPicker.setIndicatorColor(Color.parseColor("#eeeeee")); // 设置选择栏上下两条边颜色
        wheelPicker.setIndicatorSize(Util.dip2px(1)); // 设置边的大小
        wheelPicker.setSelectedItemTextColor(Color.parseColor("#333333"));
        wheelPicker.setItemTextSize(Util.sp2px(this, 21));

        dialogCloseLayout = (FrameLayout) findViewById(R.id.asi_fl_dialog_close);
        dialogCloseIcon2 = (ImageView) findViewById(R.id.asi_iv_dialog_close2);
        dialogGiveUp = (TextView) findViewById(R.id.asi_tv_dialog_giveup);
        dialogContinue = (TextView) findViewById(R.id.asi_tv_dialog_continue);

        RoundCornerDrawable dialogCloseDrawable = new RoundCornerDrawable(Color.WHITE);
        dialogCloseDrawable.setType(0);
        dialogCloseDrawable.setCorner(Util.dip2px(12));
        dialogCloseLayout.setBackground(dialogCloseDrawable);

        RoundCornerDrawable giveUpDrawable = new RoundCornerDrawable(Color.WHITE);
        giveUpDrawable.setStrokeWidth(Util.dip2px(1));
        giveUpDrawable.setStrokeColor(Color.parseColor("#ffaf0a"));
        dialogGiveUp.setBackground(giveUpDrawable);

        RoundCornerDrawable continueDrawable = new RoundCornerDrawable(Color.parseColor("#ffaf0a"));
        dialogContinue.setBackground(continueDrawable);

        // The back icon opens the shared dialog layer with the leave-confirmation panel instead of
        // the picker; showPicker uses the same layer with the opposite panel visibility.
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dialogLayout.setVisibility(View.VISIBLE);
                pickerLayout.setVisibility(View.GONE);
                dialogCloseLayout.setVisibility(View.VISIBLE);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        subjectText.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                showPicker(0);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        gradeText.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                showPicker(1);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        yearsText.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                showPicker(2);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        // The button stays clickable while grey, so completeness is checked again here, and an
        // incomplete form does nothing.
        commitText.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                if (isInputComplete()) {
                    // 允许提交
                    submitStudentInfo();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        // Writes the entry at the wheel's current position from the list that showPicker loaded
        // for pickerType, then closes the layer. Example: pickerType 1 at position 2 puts the
        // third grade entry into gradeText.
        dialogConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                if (pickerType == 0) {
                    subjectText.setText(dictResponse.subject.get(wheelPicker.getCurrentItemPosition()));
                } else if (pickerType == 1) {
                    gradeText.setText(dictResponse.grade.get(wheelPicker.getCurrentItemPosition()));
                } else if (pickerType == 2) {
                    yearsText.setText(dictResponse.years.get(wheelPicker.getCurrentItemPosition()));
                }
                dialogLayout.setVisibility(View.GONE);
                updateCommitButton();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        // Leaves without saving; no result is set, so the caller receives RESULT_CANCELED.
        dialogGiveUp.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        dialogContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dialogLayout.setVisibility(View.GONE);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        dialogCloseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dialogLayout.setVisibility(View.GONE);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        dialogCloseIcon2.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dialogLayout.setVisibility(View.GONE);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        // Only the three typed fields are watched, and every text change, including setText from
        // handleMessage, recolours the commit button.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateCommitButton();
            }
        };

        numText.addTextChangedListener(textWatcher);
        nickInput.addTextChangedListener(textWatcher);
        agencyInput.addTextChangedListener(textWatcher);

        // Wraps the root layout; state 3 is set here and again on each refresh, before any result
        // arrives.
        emptyView = new EmptyView(this);
        emptyView.wrapView(findViewById(R.id.asi_fl_root));
        emptyView.setState(3);
        emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {
            @Override
            public void onEmptyClick(View view) {
                // Only the refresh area triggers a reload, and only data still missing is
                // requested, so an already loaded profile or list is kept rather than fetched
                // again.
                if (view.getId() == R.id.empty_ll_refresh_layout) {
                    emptyView.setState(3);
                    if (dictResponse == null) {
                        loadStudentDict();
                    }
                    if (studentInfo == null) {
                        loadStudentInfo();
                    }
                }
            }
        });
    }

    /**
     * Starts the lists request and keeps it in dictRequest as the pending marker until
     * handleMessage receives 1003 or 1004.
     */
    private void loadStudentDict() {
        GetStudentDictData getStudentDictData = new GetStudentDictData();
        dictRequest = RequestApi.getInstance().getStudentDict(getStudentDictData, new BaseRequest.BaseResponseListener<GetStudentDictData.StudentDictResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int errCode, String errMsg, BaseResponse<GetStudentDictData.StudentDictResponse> response) {
                // Success needs both errCode 0 and non-null data; anything else is reported as
                // 1004.
                if (errCode == 0 && response.data != null) {
                    dictResponse = response.data;
                    handler.sendEmptyMessage(1003);
                } else {
                    handler.sendEmptyMessage(1004);
                }
            }
        });
        addRequest(dictRequest);
    }

    /**
     * Asks for the profile tied to this album and keeps the request in infoRequest until
     * handleMessage receives 1001 or 1002.
     */
    private void loadStudentInfo() {
        GetStudentInfoData infoData = new GetStudentInfoData();
        infoData.itemType = "ALBUM";
        infoData.itemId = albumId;
        infoRequest = RequestApi.getInstance().getStudentInfo(infoData, new BaseRequest.BaseResponseListener<StudentInfo>() {
            @Override
            public void onResponse(BaseRequestData requestData, int errCode, String errMsg, BaseResponse<StudentInfo> response) {
                if (errCode == 0 && response.data != null) {
                    studentInfo = response.data;
                    handler.sendEmptyMessage(1001);
                } else {
                    handler.sendEmptyMessage(1002);
                }
            }
        });
        addRequest(infoRequest);
    }

    /**
     * Sends the current form as JSON with the same ALBUM item keys as the load; the reply becomes
     * the new studentInfo before 1005 is posted.
     */
    private void submitStudentInfo() {
        BaseJsonRequestData updateStudentInfoRequest = new BaseJsonRequestData() {
            @Override
            public Class<?> getResponseDataClass() {
                return StudentInfo.class;
            }
        };
        try {
            JSONObject json = new JSONObject();
            json.put("agency", agencyInput.getText().toString());
            json.put("grade", gradeText.getText());
            json.put("nick", nickInput.getText().toString());
            json.put("no", numText.getText().toString());
            json.put("subject", subjectText.getText());
            json.put("years", yearsText.getText());
            json.put("itemType", "ALBUM");
            json.put("itemId", albumId);
            updateStudentInfoRequest.jsonObject = json;
            RequestApi.getInstance().postStudentInfo(updateStudentInfoRequest, new BaseRequest.BaseResponseListener<StudentInfo>() {
                @Override
                public void onResponse(BaseRequestData requestData, int errCode, String errMsg, BaseResponse<StudentInfo> response) {
                    if (errCode == 0 && response.data != null) {
                        studentInfo = response.data;
                        handler.sendEmptyMessage(1005);
                    } else {
                        handler.sendEmptyMessage(1006);
                    }
                }
            });
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Reads its options from dictResponse, so it depends on the lists having loaded; it shows the
     * picker panel, hides the leave-confirmation panel and records type for dialogConfirm.
     */
    private void showPicker(int type) {
        pickerType = type;
        dialogLayout.setVisibility(View.VISIBLE);
        pickerLayout.setVisibility(View.VISIBLE);
        dialogCloseLayout.setVisibility(View.GONE);

        if (type == 0) {
            dialogTitle.setText("选择学科");
            wheelPicker.setUpStrs(dictResponse.subject);
            // Preselects the current value when the field is filled, so reopening the picker
            // starts at the previous choice; an empty field leaves the wheel where setUpStrs put
            // it.
            if (EmptyUtils.isNotEmpty(subjectText.getText())) {
                wheelPicker.setCurrentStr(subjectText.getText().toString());
            }
        } else if (type == 1) {
            dialogTitle.setText("选择所授学阶");
            wheelPicker.setUpStrs(dictResponse.grade);
            if (EmptyUtils.isNotEmpty(gradeText.getText())) {
                wheelPicker.setCurrentStr(gradeText.getText().toString());
            }
        } else if (type == 2) {
            dialogTitle.setText("选择教龄");
            wheelPicker.setUpStrs(dictResponse.years);
            if (EmptyUtils.isNotEmpty(yearsText.getText())) {
                wheelPicker.setCurrentStr(yearsText.getText().toString());
            }
        }
    }


    /**
     * 根据内容是否填写完整切换提交按钮的背景色
     */
    private void updateCommitButton() {
        // Only changes the background: orange when complete, grey otherwise; the click handler
        // performs its own check.
        if (isInputComplete()) {
            RoundCornerDrawable commitDrawable = new RoundCornerDrawable(Color.parseColor("#ffaf0a"));
            commitText.setBackground(commitDrawable);
        } else {
            RoundCornerDrawable commitDrawable = new RoundCornerDrawable(Color.parseColor("#cccccc"));
            commitText.setBackground(commitDrawable);
        }
    }

    /**
     * 所有内容不为空才可以提交
     */
    private boolean isInputComplete() {
        // Checks the three typed fields and the three picked ones; any empty one returns false, so
        // the order of the checks does not change the result.
        if (EmptyUtils.isEmpty(numText.getText())) {
            return false;
        }
        if (EmptyUtils.isEmpty(nickInput.getText())) {
            return false;
        }
        if (EmptyUtils.isEmpty(agencyInput.getText())) {
            return false;
        }
        if (EmptyUtils.isEmpty(subjectText.getText())) {
            return false;
        }
        if (EmptyUtils.isEmpty(yearsText.getText())) {
            return false;
        }
        if (EmptyUtils.isEmpty(gradeText.getText())) {
            return false;
        }
        return true;
    }
}
