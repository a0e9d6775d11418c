/*
 * Runs a real-name verification screen. It loads the user's current verification record and lets
 * the user enter a name and identity number and pick a front and back identity card image from the
 * gallery or the camera. When the record says no phone is bound, it first binds one with an SMS
 * code and a password. Submission is a chain of mHandler message codes: 2 after the phone binds,
 * then an upload task that fetches tokens and compresses and uploads each image in turn, 0 once
 * every image has a URL, and 1 after the verification request succeeds. Each side's chosen image
 * travels as a view tag on its RoundedImageView, which both validation and upload read. A rejected
 * record is shown prefilled, and the commit button then waits for the user's first edit.
 */
package com.welrovex.danke.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseLoadListActivity;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.danke.util.KeyboardUtils;
import com.welrovex.danke.util.LogUtils;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.danke.global.SelectIdCardImageDialog;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.BindPhoneData;
import com.welrovex.danke.net.data.DoLoginData;
import com.welrovex.danke.net.data.DoSendSMSData;
import com.welrovex.danke.net.data.GetRealNameData;
import com.welrovex.danke.net.data.GetUploadTokenData;
import com.welrovex.danke.net.data.VerifiedData;
import com.welrovex.danke.other.PermissionRationale;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.danke.widget.selectRound.RoundedImageView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.welrovex.jdxkcompoents.widget.GeneralEditText;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadOptions;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses mHandler, commonPopUp, addRequest and addJsonRequest from BaseLoadListActivity. Network
 * callbacks report back mostly by posting message codes to mHandler, which handleMessage
 * dispatches.
 */
public class VerifiedActivity extends BaseLoadListActivity implements View.OnClickListener {

    /**
     * Fixed camera output files, one per side, in the external cache directory. Each capture for a
     * side overwrites the previous photo in that file.
     */
    private final File leftImageFile = new File(FileStorage.getExternalCachePath(), "imageLeft.png");
    private final File rightImageFile = new File(FileStorage.getExternalCachePath(), "imageRight.png");

    /**
     * Recreated on each successful SMS send. Message 3 cancels the old timer first, so two
     * countdowns never write the button text at once.
     */
    private SendCodeTimer sendCodeTimer;
    private TextView failReasonText;
    private TextView commitButton;
    private TextView agreementLink;
    private TextView sendMessageButton;
    private GeneralEditText phoneEdit;
    private GeneralEditText passwordEdit;
    private CheckBox passwordCheck;
    private GeneralEditText messageCodeEdit;
    private CheckBox agreementCheck;
    private LinearLayout bindPhoneLayout;
    private GeneralEditText identityNumberEdit;
    private GeneralEditText realNameEdit;
    private RoundedImageView leftImage;
    private FrameLayout leftSelectLayout;
    private RoundedImageView rightImage;
    private FrameLayout rightSelectLayout;
    /**
     * Holds "select_left" or "select_right", set by the two select clicks before the picker opens.
     * onActivityResult and openCamera read it to tell which side a result belongs to, and
     * onActivityResult ignores a result when it holds neither value.
     */
    private String selectSide;
    private LinearLayout failTipLayout;

    /**
     * Holds each side's image source in submit order, index 0 for the left and index 1 for the
     * right. The same list object is handed to IdCardUploadTask, so it is cleared and refilled
     * only at the start of an upload.
     */
    private final ArrayList<String> imagePaths = new ArrayList<>();
    /**
     * Maps each source path to its uploaded URL. submitVerified looks it up by the paths in
     * imagePaths, in order, to tell the left picture from the right.
     */
    private final LinkedHashMap<String, String> uploadedUrls = new LinkedHashMap<>();
    /**
     * One request object, reused for every loadRealName call, including retries from the empty
     * view.
     */
    private GetRealNameData realNameRequest;
    /**
     * Set from a successful load. onLoadSuccess and updateCommitButton read its status, and
     * REJECTED switches the screen into the prefilled resubmit mode.
     */
    private GetRealNameData.RealNameDataResponse realNameResponse;
    /**
     * The current upload run. A new submit cancels a run that is still going before it starts
     * another.
     */
    private IdCardUploadTask uploadTask;
    /**
     * Becomes true on the first text change to the name or identity number in REJECTED mode; the
     * watcher then removes itself.
     */
    private boolean hasEdited;
    private EmptyView emptyView;
    private TextWatcher textWatcher;

    /**
     * Passes no extras, because the screen loads everything it shows from getRealName.
     */
    public static void startVerifiedActivity(Context context)
    {
        Intent i = new Intent(context,VerifiedActivity.class);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verified);

        ((TextView)findViewById(R.id.title_text)).setText("实名认证");
        findViewById(R.id.title_left).setOnClickListener(this);

        failTipLayout = (LinearLayout) findViewById(R.id.av_verified_fail_tip);

        realNameEdit = (GeneralEditText) findViewById(R.id.av_actual_name);
        identityNumberEdit = (GeneralEditText) findViewById(R.id.av_identity_number);
        leftImage = (RoundedImageView) findViewById(R.id.av_img_idcard_left);
        leftSelectLayout = (FrameLayout)findViewById(R.id.av_idcard_select_left);
        leftSelectLayout.setOnClickListener(this);
        rightImage = (RoundedImageView) findViewById(R.id.av_img_idcard_right);
        rightSelectLayout = (FrameLayout)findViewById(R.id.av_idcard_select_right);
        rightSelectLayout.setOnClickListener(this);

        bindPhoneLayout = (LinearLayout) findViewById(R.id.av_bind_phone_root);
        phoneEdit = (GeneralEditText) findViewById(R.id.av_bind_phone_number);
        passwordEdit = (GeneralEditText) findViewById(R.id.av_bind_phone_password);
        passwordCheck = (CheckBox) findViewById(R.id.av_bind_phone_pwd_check);
        passwordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @SensorsDataInstrumented
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // When checked, the password is shown as plain text; when unchecked, it is masked.
                // The cursor is then put back at the end of the text.
                if (isChecked) {
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }

                passwordEdit.setSelection(passwordEdit.length());

                SensorsDataAutoTrackHelper.trackViewOnClick(compoundButton);
            }
        });
        messageCodeEdit = (GeneralEditText) findViewById(R.id.av_bind_message_code);
        sendMessageButton = (TextView) findViewById(R.id.av_send_message);
        sendMessageButton.setOnClickListener(this);

        agreementCheck = (CheckBox) findViewById(R.id.av_sale_agreement_check);
        agreementCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @SensorsDataInstrumented
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean selected) {
                // Re-evaluates the commit button, including when onLoadSuccess checks the box
                // itself.
                updateCommitButton();

                SensorsDataAutoTrackHelper.trackViewOnClick(compoundButton);
            }
        });
        agreementLink = (TextView) findViewById(R.id.av_sale_agreement_web);
        agreementLink.setOnClickListener(this);

        commitButton = (TextView) findViewById(R.id.av_commit_renzheng);
        commitButton.setOnClickListener(this);
        failReasonText = (TextView) findViewById(R.id.av_verified_fail_tv);

        emptyView = new EmptyView(this);
        emptyView.wrapView(findViewById(android.R.id.content));
        emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {
            @Override
            public void onEmptyClick(View view) {
                if (view.getId() == R.id.empty_ll_refresh_layout) {
                    loadRealName(true);
                }
            }
        });
        realNameRequest = new GetRealNameData();
        loadRealName(true);
    }

    /**
     * In REJECTED mode the button needs both the agreement and a prior edit, so unchanged data
     * cannot be resubmitted; otherwise the agreement alone decides. Example: after onLoadSuccess
     * checks the agreement for a rejected record, hasEdited is still false, so the button stays
     * disabled until the first keystroke.
     */
    private void updateCommitButton()
    {
        boolean checked = agreementCheck.isChecked();
        if ("REJECTED".equalsIgnoreCase(realNameResponse.status)) {
            commitButton.setEnabled(checked && hasEdited);
        } else {
            commitButton.setEnabled(checked);
        }
    }

    @Override
    public void onBackPressed() {
        // Hides the soft keyboard on realNameEdit before the default back handling finishes the
        // screen.
        KeyboardUtils.hideKeyboard(realNameEdit);
        super.onBackPressed();
    }

    @SensorsDataInstrumented
    @Override
    public void onClick(View view) {
        // The base class sees the click first, then the switch dispatches by view id. The tracking
        // call at the end runs for every click.
        super.onClick(view);
        switch (view.getId())
        {
            case R.id.title_left:
                onBackPressed();
                break;
            case R.id.av_commit_renzheng:
                // A failed validation has not opened the loading popup yet, so there is nothing to
                // dismiss.
                if (!validateInput()) {
                    break;
                }

                commonPopUp.showLoadingText("正在提交...");
                // While the bind-phone section is visible, the phone must be bound before the
                // images upload; the upload then starts from message 2.
                if (bindPhoneLayout.isShown()) {
                    bindPhoneNumber();
                } else {
                    uploadIdCardImages();
                }
                break;
            case R.id.av_idcard_select_left:
                // The side is remembered before the picker opens, because the result arrives later
                // in onActivityResult.
                selectSide = "select_left";
                showPhotoPicker();
                break;
            case R.id.av_idcard_select_right:
                selectSide = "select_right";
                showPhotoPicker();
                break;
            case R.id.av_sale_agreement_web:
                KeyboardUtils.hideKeyboard(realNameEdit);
                CommonBrowseActivity.startCommonBrowseActivity(
                        VerifiedActivity.this,
                        "http://touch.courses.example/egg/agreement/sale",
                        "《课程制作与售卖协议》");
                break;
            case R.id.av_send_message:
                sendSmsCode();
                break;
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    /**
     * Requests a sign-up SMS code for the trimmed phone number; an empty number only shows a
     * toast. Success posts 3, which disables the send button and starts the countdown. Failure
     * posts -4 with the server message in obj.
     */
    private void sendSmsCode()
    {
        if (EmptyUtils.isEmpty(phoneEdit.getText().toString().trim())) {
            T.showShort(VerifiedActivity.this, "请输入手机号获取验证码");
            return;
        }
        final String phone = phoneEdit.getText().toString().trim();
        MobclickAgent.onEvent(this, "Register_code");
        DoSendSMSData data = new DoSendSMSData();
        data.phone = phone;
        data.type = "SIGN_UP";
        data.toParams();
        RequestApi.getInstance().sendSms(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData reqData, int result, String msg, BaseResponse<BaseResponseData> data) {
                if (result == 0) {
                    mHandler.sendEmptyMessage(3);
                } else {
                    Message message = mHandler.obtainMessage();
                    message.what = -4;
                    message.obj = msg;
                    mHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Binds the phone with the code and password. The password must be non-empty and at least 6
     * characters after trimming; otherwise the loading popup opened by onClick is dismissed and a
     * toast is shown.
     */
    private void bindPhoneNumber()
    {
        final String phone = phoneEdit.getText().toString().trim();
        final String messageCode = messageCodeEdit.getText().toString().trim();
        final String password = passwordEdit.getText().toString().trim();

        if (!EmptyUtils.isEmpty(password) && password.length() >= 6) {
            BindPhoneData data = new BindPhoneData();
            data.phone = phone;
            data.password = password;
            data.code = messageCode;
            data.toParams();
            addJsonRequest(RequestApi.getInstance().bindPhone(data, new BaseRequest.BaseResponseListener<DoLoginData.LoginData>() {

                @Override
                public void onResponse(BaseRequestData reqData, int result, String msg, BaseResponse<DoLoginData.LoginData> data) {
                    if (result == 0) {
                        // Stores the bound phone in the shared prefs store under "last_login",
                        // then posts message 2 to continue the submit with the image upload.
                        SharedPrefsStore.getInstance().putString("last_login", "phone", phone);

                        mHandler.sendEmptyMessage(2);
                    } else {
                        Message message = Message.obtain();
                        message.what = -2;
                        // Without a connection, the generic network error string replaces the
                        // server message in the -2 toast.
                        if (!CommonUtils.isNetworkAvailable(VerifiedActivity.this)) {
                            message.obj = getResources().getString(R.string.net_work_error);
                        } else {
                            message.obj = msg;
                        }
                        mHandler.sendMessage(message);
                    }
                }
            }));
        } else {
            commonPopUp.dismiss();
            T.showShort(VerifiedActivity.this, "请输入密码大于6位");
        }
    }

    /**
     * Rebuilds imagePaths from the two image tags, left first, and clears the previous run's URLs
     * so stale results cannot reach submitVerified. A task that is still running is cancelled
     * before the new one starts; its uploadNext checks isCancelled and stops at its next step.
     */
    private void uploadIdCardImages()
    {
        uploadedUrls.clear();
        imagePaths.clear();

        imagePaths.add((String)leftImage.getTag(R.id.id_card_target));
        imagePaths.add((String)rightImage.getTag(R.id.id_card_target));

        if (!EmptyUtils.isEmpty(uploadTask) && !uploadTask.isCancelled()) {
            uploadTask.cancel(true);
            uploadTask = null;
        }
        uploadTask = new IdCardUploadTask(imagePaths);
        uploadTask.execute();
    }

    /**
     * Requires the name, the identity number and both image tags. The phone, password and code are
     * required only while the bind section is shown. Returns false after a single toast that does
     * not say which field is missing.
     */
    private boolean validateInput()
    {
        if (EmptyUtils.isEmpty(realNameEdit.getText().toString().trim()) ||
                EmptyUtils.isEmpty(identityNumberEdit.getText().toString().trim()) ||
                EmptyUtils.isEmpty(leftImage.getTag(R.id.id_card_target)) ||
                EmptyUtils.isEmpty(rightImage.getTag(R.id.id_card_target)) ||
                (bindPhoneLayout.isShown() && (EmptyUtils.isEmpty(phoneEdit.getText().toString().trim()) ||
                EmptyUtils.isEmpty(passwordEdit.getText().toString().trim()) ||
                EmptyUtils.isEmpty(messageCodeEdit.getText().toString().trim()))))
        {
            T.showShort(VerifiedActivity.this, "请完善所有信息后提交。");
            return false;
        }

        LogUtils.log("---" + leftImage.getTag(R.id.id_card_target));
        LogUtils.log("---" + rightImage.getTag(R.id.id_card_target));
        return true;
    }

    /**
     * Request 1024 is the gallery picker, which returns its choice in the "selects" string list;
     * only the first entry is used. Request 1025 is the camera, whose photo is already in the
     * side's fixed file. Any result that is not RESULT_OK is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1024) {
                if (data == null) return;
                if (data.getStringArrayListExtra("selects") == null) return;

                ArrayList<String> selects = data.getStringArrayListExtra("selects");
                if (EmptyUtils.isEmpty(selects) || EmptyUtils.isEmpty(selects.get(0))) return;

                final String selectPath = selects.get(0);
                if ("select_left".equalsIgnoreCase(selectSide)) {
                    // Validation and upload read the tag, not the displayed bitmap, so the tag
                    // must be set together with loading the preview.
                    leftImage.setTag(R.id.id_card_target, selectPath);
                    com.bumptech.glide.Glide.with(this)
                            .load(new File(selectPath))
                            .into(leftImage);
                } else if ("select_right".equalsIgnoreCase(selectSide)) {
                    rightImage.setTag(R.id.id_card_target, selectPath);
                    com.bumptech.glide.Glide.with(this)
                            .load(new File(selectPath))
                            .into(rightImage);
                }
            } else if (requestCode == 1025) {
                if ("select_left".equalsIgnoreCase(selectSide)) {
                    leftImage.setTag(R.id.id_card_target, leftImageFile.getAbsolutePath());
                    // Memory and disk caches are skipped because the camera always writes to the
                    // same file name. A cached entry for that path would otherwise show the
                    // earlier photo.
                    com.bumptech.glide.Glide.with(this)
                            .load(leftImageFile)
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(leftImage);
                } else if ("select_right".equalsIgnoreCase(selectSide)) {
                    rightImage.setTag(R.id.id_card_target, rightImageFile.getAbsolutePath());
                    com.bumptech.glide.Glide.with(this)
                            .load(rightImageFile)
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(rightImage);
                }
            }
        }
    }

    private void showPhotoPicker()
    {
        // Offers the gallery or the camera for the side already stored in selectSide. The gallery
        // is opened under request code 1024 so onActivityResult can match its result.
        KeyboardUtils.hideKeyboard(realNameEdit);
        SelectIdCardImageDialog dialog = new SelectIdCardImageDialog(VerifiedActivity.this, new SelectIdCardImageDialog.PickerListener() {
            @Override
            public void onPhotos() {
                PhotoPickerActivity.actionToStartPhotoPickerActivity(
                        VerifiedActivity.this, false, false,
                        1, 1,
                        false, 1024,
                        0, 0, false);
            }

            @Override
            public void onCamera() {
                takePhoto();
            }
        });
        dialog.show();
    }

    /**
     * Requests the camera permission group and runs openCamera once it is granted. A denial leads
     * to the settings dialog only when the permission is always denied.
     */
    public void takePhoto()
    {
        com.yanzhenjie.permission.AndPermission.with(this).runtime().permission(com.yanzhenjie.permission.runtime.Permission.Group.CAMERA).rationale(new PermissionRationale())
                .onGranted(new com.yanzhenjie.permission.Action<List<String>>() {
            @Override
            public void onAction(List<String> list) {
                openCamera();
            }
        }).onDenied(new com.yanzhenjie.permission.Action<List<String>>() {
            @Override
            public void onAction(List<String> data) {
                if (com.yanzhenjie.permission.AndPermission.hasAlwaysDeniedPermission(VerifiedActivity.this, data)) {
                    showSettingDialog(data);
                }
            }
        }).start();
    }

    @Override
    public void permissionSettingAction() {
        // Runs after the settings flow. openCamera checks the permission again, so the camera
        // opens only if it was actually granted there.
        super.permissionSettingAction();
        openCamera();
    }

    /**
     * Launches the system camera under request code 1025, with EXTRA_OUTPUT pointing at the side's
     * fixed file through a URI from AndPermission. The read grant flag lets the camera app use
     * that URI. A missing camera app or a security error is only logged, and the user sees no
     * message.
     */
    private void openCamera()
    {
        if (com.yanzhenjie.permission.AndPermission.hasPermissions(this, com.yanzhenjie.permission.runtime.Permission.Group.CAMERA)) {
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            try {
                Uri fileUri = null;
                if ("select_left".equalsIgnoreCase(selectSide)) {
                    fileUri = com.yanzhenjie.permission.AndPermission.getFileUri(VerifiedActivity.this, leftImageFile);
                } else if ("select_right".equalsIgnoreCase(selectSide)) {
                    fileUri = com.yanzhenjie.permission.AndPermission.getFileUri(VerifiedActivity.this, rightImageFile);
                }
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                i.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                i.putExtra("return-data", true);
                startActivityForResult(i, 1025);
            } catch (ActivityNotFoundException ex) {
                Log.d("UserInfo", "cannot take picture", ex);
            } catch (SecurityException e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            } catch (Exception e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * Fetches the current verification record and sets empty-view state 3 only when asked. The
     * result goes to mHandler as 1001 or 1002. These codes are not in this class's switch, so
     * handing them on is left to the base class.
     */
    private void loadRealName(boolean showLoadingView) {
        if (showLoadingView) {
            emptyView.setState(3);
        }
        addRequest(RequestApi.getInstance().getRealName(realNameRequest, new BaseRequest.BaseResponseListener<GetRealNameData.RealNameDataResponse>() {

            @Override
            public void onResponse(BaseRequestData reqData, int result, String msg, BaseResponse<GetRealNameData.RealNameDataResponse> data) {
                if (result == 0) {
                    realNameResponse = data.data;
                    mHandler.sendEmptyMessage(1001);
                } else {
                    mHandler.sendEmptyMessage(1002);
                }
            }
        }));
    }

    @Override
    public void onLoadSuccess(Message message) {
        super.onLoadSuccess(message);
        // The record's hasBound flag decides whether the bind section is visible, and that
        // visibility later decides whether submit binds a phone first.
        bindPhoneLayout.setVisibility(realNameResponse.hasBound ? View.GONE : View.VISIBLE);

        // For a rejected record, shows the reason, prefills the name, number and both images from
        // identityPics (index 0 left, index 1 right) and checks the agreement. Otherwise it hides
        // the reason and opens the keyboard on the name field.
        if ("REJECTED".equalsIgnoreCase(realNameResponse.status)) {
            failReasonText.setText(realNameResponse.notPassReason);
            failTipLayout.setVisibility(View.VISIBLE);

            realNameEdit.setText(realNameResponse.realname);
            identityNumberEdit.setText(realNameResponse.identityNumber);

            String leftPicUrl = realNameResponse.identityPics.get(0);
            String rightPicUrl = realNameResponse.identityPics.get(1);

            com.bumptech.glide.Glide.with(this).load(leftPicUrl).into(leftImage);
            com.bumptech.glide.Glide.with(this).load(rightPicUrl).into(rightImage);

            // Setting the tags to the stored URLs lets an unchanged image pass validation and skip
            // a new upload, since compressThenUpload maps any http path to itself.
            leftImage.setTag(R.id.id_card_target, leftPicUrl);
            rightImage.setTag(R.id.id_card_target, rightPicUrl);

            // Checking the box here fires the agreement listener while hasEdited is still false,
            // so the button stays disabled.
            agreementCheck.setChecked(true);

            // The first real change sets hasEdited, removes the watcher from both fields and
            // re-evaluates the button, so later keystrokes cost nothing.
            textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    hasEdited = true;
                    realNameEdit.removeTextChangedListener(textWatcher);
                    identityNumberEdit.removeTextChangedListener(textWatcher);
                    updateCommitButton();
                }
            };
            // The watcher is added only after the fields are prefilled, so the setText calls above
            // do not count as an edit.
            realNameEdit.addTextChangedListener(textWatcher);
            identityNumberEdit.addTextChangedListener(textWatcher);
        } else {
            failTipLayout.setVisibility(View.GONE);
            realNameEdit.postDelayed(new Runnable() {
                @Override
                public void run() {
                    KeyboardUtils.showKeyboard(realNameEdit);
                }
            }, 200);
        }

        // State 2 is set after the form is filled, in both branches.
        emptyView.setState(2);
    }

    @Override
    public void onLoadFailed(Message message) {
        super.onLoadFailed(message);
        // Puts the empty view in state 4; a click on its refresh area then retries through
        // loadRealName(true).
        emptyView.setState(4);
    }

    @Override
    public void handleMessage(Message message) {
        super.handleMessage(message);
        switch (message.what) {
            case -1:
                commonPopUp.dismiss();
                T.showShort(this, "上传图片失败");
                break;
            case 0:
                submitVerified();
                break;
            case 1:
                commonPopUp.dismiss();
                // After a success, sends a broadcast with the verifiedsubmitaction action to any
                // registered receiver, then leaves the screen.
                PunchActivity.showSubmitToast(this, "提交成功", true);
                Intent intent = new Intent();
                intent.setAction("com.welrovex.danke.verifiedsubmitaction");
                sendBroadcast(intent);
                onBackPressed();
                break;
            case 3:
                sendMessageButton.setEnabled(false);
                if (sendCodeTimer != null) {
                    sendCodeTimer.cancel();
                }
                sendCodeTimer = new SendCodeTimer();
                sendCodeTimer.start();
                break;
            case -4:
            case -3:
            case -2:
                commonPopUp.dismiss();
                String string = (String) message.obj;
                T.showShort(this, string);
                break;
            case 2:
                uploadIdCardImages();
                break;
        }
    }

    /**
     * Builds the request from the uploaded URLs, the name and the identity number. Posts 1 on
     * success, or -3 with the server message, using a fixed failure text when that message is null
     * or empty.
     */
    private void submitVerified()
    {
        ArrayList<String> uploadIds = new ArrayList<>();
        if (EmptyUtils.isNotEmpty(uploadedUrls)) {
            for (String p : imagePaths) {
                uploadIds.add(uploadedUrls.get(p));
            }
        }

        // The values are read in the order of imagePaths, so index 0 is the left image and index 1
        // the right, even when both sides hold the same path. The tags are switched
        // to the uploaded URLs so that a later retry sees "http" paths and reuses them instead of
        // uploading the same files again.
        leftImage.setTag(R.id.id_card_target, uploadIds.get(0));
        rightImage.setTag(R.id.id_card_target, uploadIds.get(1));

        VerifiedData data = new VerifiedData();
        data.identityPics = uploadIds;
        data.identityNumber = identityNumberEdit.getText().toString().trim();
        data.realname = realNameEdit.getText().toString().trim();
        data.toParams();

        addJsonRequest(RequestApi.getInstance().verifyRealName(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData reqData, int result, String msg, BaseResponse<BaseResponseData> data) {
                if (result == 0) {
                    mHandler.sendEmptyMessage(1);
                } else {
                    Message message = mHandler.obtainMessage();
                    message.what = -3;
                    if (msg == null || msg.length() <= 0) {
                        msg = "提交失败";
                    }
                    message.obj = msg;
                    mHandler.sendMessage(message);
                }
            }
        }));
    }

    @Override
    public boolean playerNeedShow() {
        return false;
    }

    /**
     * Counts down 60 seconds in 500 ms ticks. The label shows whole seconds left: for example,
     * 59500 ms gives (int) 59500 / 1000 = 59. onFinish re-enables the button with the resend text.
     */
    class SendCodeTimer extends CountDownTimer {
        public boolean running = false;
        public SendCodeTimer() {
            super(60000, 500);
            running = true;
        }

        @Override
        public void onFinish() {
            running = false;
            sendMessageButton.setText("重新发送");
            sendMessageButton.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            sendMessageButton.setText(getResources().getString(R.string.recend) + "(" + (int) millisUntilFinished /1000+ ")");
        }
    }

    /**
     * up load id card image
     */
    private class IdCardUploadTask extends com.common.async.task.BackgroundTask
    {
        /**
         * Index into imagePaths of the image being processed. It also indexes tokenList, so tokens
         * are matched to images by position.
         */
        private int currentIndex = 0;
        private final ArrayList<String> imagePaths;
        private com.qiniu.android.storage.UploadManager uploadManager;
        private GetUploadTokenData tokenRequest;
        /**
         * Fetched once per task, at the first non-empty path, and reused for later images.
         */
        private ArrayList<GetUploadTokenData.UploadTokenData.ListBean> tokenList;

        @Override
        protected Object doInBackground() {
            return startUpload();
        }

        /**
         * Keeps the caller's list by reference and asks for as many tokens as there are paths, for
         * example 2 for left and right.
         */
        public IdCardUploadTask(ArrayList<String> imagePaths)
        {
            this.imagePaths = imagePaths;

            if (uploadManager == null) {
                uploadManager = new com.qiniu.android.storage.UploadManager(com.welrovex.danke.global.UserSessionManager.uploadConfiguration());
            }

            if (tokenRequest == null) {
                tokenRequest = new GetUploadTokenData();
                tokenRequest.type = "IMAGE";
                tokenRequest.total = this.imagePaths.size();
            }
        }

        /**
         * Processes imagePaths one index at a time. Each successful step increments currentIndex
         * and calls uploadNext again, and reaching the end posts 0 so submitVerified runs. A
         * failure posts -1 and ends the chain, leaving the remaining indexes unprocessed.
         */
        private void uploadNext()
        {
            if (isCancelled()) {
                return;
            }
            if (currentIndex >= imagePaths.size()) {
                mHandler.sendEmptyMessage(0);
            } else {
                final String path = imagePaths.get(currentIndex);
                // An empty path is skipped without a token or an upload. validateInput
                // rejects empty tags before this task starts, so both entries are normally
                // present.
                if (EmptyUtils.isEmpty(path)) {
                    currentIndex++;
                    uploadNext();
                    return;
                }

                // Trace for [left, right]: the first call fetches the tokens and uses entry 0; the
                // second finds tokenList filled and uses entry 1 without another request.
                if (EmptyUtils.isNotEmpty(tokenList)) {
                    compressThenUpload(tokenList.get(currentIndex), path);
                } else {
                    RequestApi.getInstance().getResToken(tokenRequest, new BaseRequest.BaseResponseListener<GetUploadTokenData.UploadTokenData>() {
                        @Override
                        public void onResponse(BaseRequestData reqData, int result, String msg, BaseResponse<GetUploadTokenData.UploadTokenData> data) {
                            if (result == 0) {
                                tokenList = data.data.list;
                                compressThenUpload(tokenList.get(currentIndex), path);
                            } else {
                                mHandler.sendEmptyMessage(-1);
                            }
                        }
                    });
                }
            }
        }

        /**
         * Runs in its own background task. A path starting with "http", such as a URL restored in
         * onLoadSuccess or set by submitVerified, is recorded as already uploaded and the chain
         * moves on. A local file is compressed with Luban and then uploaded; a missing file or an
         * exception posts -1.
         */
        private void compressThenUpload(final GetUploadTokenData.UploadTokenData.ListBean tokenData, final String path)
        {
            new com.common.async.task.BackgroundTask() {
                @Override
                protected Object doInBackground() {
                    return runCompress();
                }

                protected Void runCompress() {
                    if (path.startsWith("http") || path.startsWith("https")) {
                        uploadedUrls.put(path, path);
                        currentIndex++;
                        uploadNext();
                    } else {
                        try {
                            File imageFile = new File(path);
                            if (EmptyUtils.isNotEmpty(imageFile) && imageFile.exists()) {
                                // ignoreBy(100) leaves files of 100 KB or less uncompressed.
                                // Output goes to the compress directory, with alpha handling off.
                                top.zibin.luban.Luban.with(VerifiedActivity.this)
                                        .load(path)
                                        .ignoreBy(100)
                                        .setTargetDir(FileStorage.getCompressDir().getAbsolutePath()) // 设置压缩后文件存储位置
                                        .setFocusAlpha(false)
                                        .filter(new top.zibin.luban.CompressionPredicate() {
                                            @Override
                                            public boolean apply(String path) {
                                                // Compression is skipped for GIF files and for empty
                                                // paths.
                                                return !EmptyUtils.isEmpty(path) && !path.toLowerCase().endsWith(".gif");
                                            }
                                        })
                                        .setRenameListener(new top.zibin.luban.OnRenameListener() {
                                            @Override
                                            public String rename(String filePath) {
                                                // Names the output after the MD5 of the source path,
                                                // or an empty string if the hash comes back empty.
                                                String result = CommonUtils.md5(filePath);
                                                result = EmptyUtils.isEmpty(result) ? "" : result;
                                                return result;
                                            }
                                        })
                                        .setCompressListener(new top.zibin.luban.OnCompressListener() {

                                            @Override
                                            public void onSuccess(File img) {
                                                // The compressed copy is uploaded, but the original
                                                // path stays the key for uploadedUrls.
                                                uploadToQiniu(img.getAbsolutePath(), tokenData, path);
                                            }

                                            @Override
                                            public void onError(Throwable throwable) {
                                                // A compression failure is not fatal: the original
                                                // file is uploaded instead.
                                                uploadToQiniu(path, tokenData, path);
                                            }

                                            @Override
                                            public void onStart() {

                                            }
                                        }).launch();
                            } else {
                                mHandler.sendEmptyMessage(-1);
                            }
                        } catch (Exception e) {
                            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                            mHandler.sendEmptyMessage(-1);
                        }
                    }
                    return null;
                }
            }.execute();
        }

        /**
         * Uploads filePath with the token and a null key, so the stored key is read from the
         * server response. The URL is recorded under sourcePath, the entry in imagePaths, so the
         * lookup in submitVerified works even when a compressed copy was sent.
         */
        private void uploadToQiniu(final String filePath, GetUploadTokenData.UploadTokenData.ListBean tokenData, final String sourcePath)
        {
            final File file = new File(filePath);

            // The options carry no extra params or mime type, CRC checking off, an empty progress
            // handler and no cancellation signal.
            UploadOptions uploadOptions = new UploadOptions(
                    null,
                    null,
                    false,
                    new com.qiniu.android.storage.UpProgressHandler() {
                        @Override
                        public void progress(String key, double percent) {

                        }
                    }, null);

            // The bitmap is decoded before the upload only to read its width and height for the
            // URL. If it cannot be decoded, complete treats even a successful upload as a failure
            // and posts -1.
            final Bitmap decodeFile = BitmapFactory.decodeFile(filePath);
            uploadManager.put(file, null, tokenData.token, new UpCompletionHandler() {

                @Override
                public void complete(String key, com.qiniu.android.http.ResponseInfo info, JSONObject response) {
                    if (info.isOK() && decodeFile != null) {
                        try {
                            // Example: a key "abc" and a 1080 by 720 bitmap give the host prefix
                            // plus "abc?1080x720".
                            String imageUrl = "https://img3.courses.example/" + response.getString("key");
                            // the image size is appended to the url
                            String imageUrlWithSize = imageUrl + "?" + decodeFile.getWidth() + "x" + decodeFile.getHeight();

                            uploadedUrls.put(sourcePath, imageUrlWithSize);

                            // Only after the URL is stored does the chain move to the next index.
                            currentIndex++;
                            uploadNext();
                        } catch (JSONException e) {
                            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                            mHandler.sendEmptyMessage(-1);
                        }
                    } else {
                        mHandler.sendEmptyMessage(-1);
                    }
                }
            }, uploadOptions);
        }

        /**
         * Starts the chain and returns null at once; results travel through mHandler.
         */
        protected Void startUpload()
        {
            uploadNext();
            return null;
        }
    }

}
