/*
 * Lets the user view and edit their profile, reading name, sex, user number and avatar from the
 * "last_login" preferences each time the screen resumes. The nickname and sex rows open a change
 * screen for result. The avatar row offers either gallery picking (request 0x401) or a camera shot
 * into avatarFile (request 2); either result goes to the crop screen (request 0x402), whose saved
 * path starts an UploadTask. The task gets an upload token, uploads the file through the Qiniu
 * UploadManager and posts what=3 to the handler, after which handleMessage sends the new avatar
 * URL as a profile update that ends in what=7 (stored and reloaded) or what=8 (error toast). The
 * loading popup shown at upload start is dismissed when the handler receives a failure or the
 * saved-profile message.
 */
package com.welrovex.danke.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.global.SelectIdCardImageDialog;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.DoLoginData;
import com.welrovex.danke.net.data.GetUploadTokenData;
import com.welrovex.danke.net.data.GetUploadTokenData.UploadTokenData;
import com.welrovex.danke.net.data.GetUploadTokenData.UploadTokenData.ListBean;
import com.welrovex.danke.net.data.PostStudentProfile;
import com.welrovex.danke.other.PermissionRationale;
import com.welrovex.danke.other.cropimage.CropImage;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.danke.widget.selectRound.CircleImageView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener, MessageHandlerCallback {

    private RelativeLayout  avatarLayout;
    private RelativeLayout  nicknameLayout;
    private RelativeLayout  sexLayout;
    private CircleImageView avatarImage;
    private TextView        nicknameText;
    private TextView        sexText;
    private TextView unoText;
    private File            avatarFile;
    /**
     * Network and upload callbacks never touch views themselves; they post what=3, 7 or 8 here,
     * and handleMessage does the UI work.
     */
    private final Handler   handler                     = new HandlerHolder.WeakHandler(this);
    private UploadTask      uploadTask;
    /**
     * Request codes for startActivityForResult; the picker and crop screens use the literal codes
     * 0x401 and 0x402, so any new code must avoid those values as well as 2, 4 and 5.
     */
    public static final int REQUEST_CODE_TAKE_PICTURE   = 2;
    public static final int REQUEST_CODE_CHANGE_NAME    = 4;
    public static final int REQUEST_CODE_CHANGE_SEX     = 5;

    @Override
    public void handleMessage(Message msg) {
        // what=3 comes from UploadTask: arg1 is 0 with the image URL in obj on success, or -1 on
        // any token or upload failure.
        if (msg.what == 3) {
            int rtn = msg.arg1;
            String url = (String) msg.obj;
            // Only a successful, non-empty URL moves on to the profile request, and the popup
            // stays up until that request answers with 7 or 8.
            if (rtn == 0 && url != null && url.length() > 0) {
                PostStudentProfile profile = new PostStudentProfile();
                profile.avatar = url;
                profile.toParams();
                setUserInfo(profile);
            } else {
                commonPopUp.dismiss();
                T.showShort(this,"上传头像失败");
            }
        } else if (msg.what == 7) {
            String imgUrl  = SharedPrefsStore.getInstance().getString("last_login","avatar","");
            ((RequestBuilder) Glide.with(this)
                    .load(imgUrl)
                    .dontAnimate())

                    .into(avatarImage);
            commonPopUp.dismiss();
        } else if (msg.what == 8) {
            commonPopUp.dismiss();
            T.showShort(this, (String) msg.obj);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews binds the views that initListeners attaches listeners to, so
        // it must run first.
        setContentView(R.layout.activity_user_info);
        initViews();
        initListeners();
    }

    /**
     * Values are re-read on every resume, so anything saved to preferences while another screen
     * was on top shows up on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        showUserInfo();
    }

    private void initViews() {
        avatarLayout = (RelativeLayout) findViewById(R.id.layout_avatar);
        nicknameLayout = (RelativeLayout) findViewById(R.id.layout_nickname);
        sexLayout = (RelativeLayout) findViewById(R.id.layout_sex);
        avatarImage = (CircleImageView) findViewById(R.id.iamge_avatar);
        nicknameText = (TextView) findViewById(R.id.text_nickname);
        sexText = (TextView) findViewById(R.id.text_sex);

        unoText = (TextView) findViewById(R.id.text_uno);

        ((TextView) findViewById(R.id.title_text)).setText("个人信息");

        // One fixed file under the external cache is the camera output, and each new capture
        // overwrites it.
        avatarFile = new File(FileStorage.getExternalCachePath(), "avatar.png");
    }

    private void initListeners() {
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {

            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        avatarLayout.setOnClickListener(this);
        nicknameLayout.setOnClickListener(this);
        sexLayout.setOnClickListener(this);

    }

    private void showUserInfo() {
        String name = SharedPrefsStore.getInstance().getString("last_login", "name", "");
        nicknameText.setText(name);
        // A missing value defaults to 1 and shows "男"; values other than 1 or 2 leave the text as
        // it was.
        int sex = SharedPrefsStore.getInstance().getInt("last_login", "sex", 1);
        if (sex == 1) {
            sexText.setText("男");
        } else if (sex == 2) {
            sexText.setText("女");
        }

        unoText.setText(SharedPrefsStore.getInstance().getString("last_login", "uno", ""));

        String imgUrl = SharedPrefsStore.getInstance().getString("last_login","avatar","");
        ((RequestBuilder) Glide.with(this)
                .load(imgUrl)
                .dontAnimate())

                .into(avatarImage);
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_avatar:

                new SelectIdCardImageDialog(UserInfoActivity.this, new SelectIdCardImageDialog.PickerListener() {
                    @Override
                    public void onPhotos() {
                        // 0x401 is the request code onActivityResult checks to send the picked
                        // image on to cropping.
                        PhotoPickerActivity.actionToStartPhotoPickerActivity(UserInfoActivity.this, false, false, 1, 1, false, 0x401, 0, 0,false);
                    }

                    @Override
                    public void onCamera() {
                        takePhoto();
                    }
                }).show();
                break;
            case R.id.layout_nickname:
                // The nickname row passes 0 and the sex row passes 1 as the second argument, each
                // with its own request code.
                ChangeUserInfoActivity.actionToChangeUserInfoActivity(UserInfoActivity.this, 0, REQUEST_CODE_CHANGE_NAME);
                break;
            case R.id.layout_sex:
                ChangeUserInfoActivity.actionToChangeUserInfoActivity(UserInfoActivity.this, 1, REQUEST_CODE_CHANGE_SEX);
                break;
            default:
                break;
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    private void startUpload(String path) {
        showLoading();
        // A still-running earlier task is cancelled first; its uploadFile checks isCancelled and
        // returns without uploading if the cancel lands before its token arrives, so it posts no
        // result.
        if (EmptyUtils.isNotEmpty(uploadTask) && !uploadTask.isCancelled()) {
            uploadTask.cancel(true);
            uploadTask = null;
        }
        uploadTask = new UploadTask(path);
        uploadTask.execute();
    }

    /**
     * Posts the profile, and on success stores only the avatar field in preferences, so this path
     * serves avatar updates.
     */
    public void setUserInfo(final PostStudentProfile userInfoData) {
        addJsonRequest(RequestApi.getInstance().postProfile(userInfoData, new BaseRequest.BaseResponseListener<DoLoginData.LoginData>() {

            @Override
            public void onResponse(BaseRequestData request, int rtn, String error, BaseResponse<DoLoginData.LoginData> response) {
                if (rtn == 0) {
                    // Must happen before sending 7, since the handler reloads the image from this
                    // stored value.
                    SharedPrefsStore.getInstance().putString("last_login", "avatar", userInfoData.avatar);
                    handler.sendEmptyMessage(7);
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = 8;
                    // A null or empty error falls back to a generic failure text.
                    msg.obj = (error == null || error.length() <= 0) ? "修改用户信息失败" : error;
                    handler.sendMessage(msg);
                }
            }
        }));
    }

    /**
     * Asks for the camera group; when granted, mayScheduleHide opens the camera, and a permanent
     * denial offers the settings dialog while a one-time denial does nothing.
     */
    public void takePhoto() {

        AndPermission.with(this)
                .runtime()
                .permission(com.yanzhenjie.permission.runtime.Permission.Group.CAMERA)
                .rationale(new PermissionRationale())
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        mayScheduleHide();
                    }
                })
                .onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        if (AndPermission.hasAlwaysDeniedPermission(UserInfoActivity.this, permissions)) {
                            showSettingDialog(permissions);
                        }
                    }
                })
                .start();
    }


    /**
     * After the settings screen, the capture is retried; mayScheduleHide checks the permission
     * again, so nothing opens if it is still missing.
     */
    @Override
    public void permissionSettingAction() {
        super.permissionSettingAction();
        mayScheduleHide();
    }

    /**
     * Launches the camera only when the permission is held, directing the photo into avatarFile;
     * any launch exception is only logged, so no result comes back and the flow stops there.
     */
    private void mayScheduleHide() {
        if (AndPermission.hasPermissions(this, com.yanzhenjie.permission.runtime.Permission.Group.CAMERA)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            try {
                Uri mImageCaptureUri;

                mImageCaptureUri = AndPermission.getFileUri(UserInfoActivity.this, avatarFile);
                // The camera app needs this grant to use the file URI it writes to.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                intent.putExtra("return-data", true);
                startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
            } catch (ActivityNotFoundException e) {
                Log.d("UserInfo", "cannot take picture", e);
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Crops to a 1:1 square; the crop screen answers under 0x402 with the output file in
     * "save-path".
     */
    private void cropImage(String path) {
        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra("image-path", path);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        startActivityForResult(intent, 0x402);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are dropped for every request code, so nothing is cropped or
        // uploaded.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 0x401:
                // Only the first selected path is used.
                if (data != null && data.getStringArrayListExtra("selects") != null) {
                    ArrayList<String> list = data.getStringArrayListExtra("selects");
                    cropImage(list.get(0));
                }
                break;
            case 0x402:
                Intent intent = new Intent();
                String path = data.getStringExtra("save-path");
                startUpload(path);
                break;
            // The camera result carries no path; the photo is already in avatarFile, which goes to
            // cropping.
            case REQUEST_CODE_TAKE_PICTURE :
                cropImage(avatarFile.getAbsolutePath());
                break;
            default:
                break;
        }
    }

    // Requests an upload token, then uploads the cropped image and reports the result to the handler.
    private class UploadTask extends com.common.async.task.BackgroundTask {
        private final String                 path;
        /**
         * Filled from the token response; only its first entry is used.
         */
        private ArrayList<ListBean> tokenList;
        private UploadManager         uploadManager;
        private GetUploadTokenData                    tokenData;
        /**
         * Created in the token callback with what=3 and filled in by whichever callback ends the
         * flow, so at most one result message is sent per task.
         */
        private Message msg;

        public UploadTask(String path) {
            this.path = path;
            if (uploadManager == null) {
                uploadManager = new UploadManager(com.welrovex.danke.global.UserSessionManager.uploadConfiguration());
            }
            // Asks for a single IMAGE token (total 1), matching the one file and the
            // tokenList.get(0) read.
            if (tokenData == null) {
                tokenData = new GetUploadTokenData();
                tokenData.type = "IMAGE";
                tokenData.total = 1;
            }
        }

        @Override
        protected Object doInBackground() {
            return requestUploadToken();
        }

        /**
         * Returns null right after giving the listener to getResToken; the upload carries on from
         * that listener's onResponse.
         */
        protected Void requestUploadToken() {
            RequestApi.getInstance().getResToken(tokenData, new BaseRequest.BaseResponseListener<GetUploadTokenData.UploadTokenData>() {

                @Override
                public void onResponse(BaseRequestData request, int rtn, String error, BaseResponse<UploadTokenData> response) {
                    msg = handler.obtainMessage();
                    msg.what = 3;
                    // On success the upload starts straight from this callback; on failure the
                    // message goes out at once with arg1 -1.
                    if (rtn == 0) {
                        tokenList = response.data.list;
                        uploadFile(tokenList.get(0));
                    } else {
                        msg.arg1 = -1;
                        handler.sendMessage(msg);
                    }
                }
            });
            return null;
        }

        private void uploadFile(ListBean tokenBean) {
            if (isCancelled()) {
                return;
            }
            // Progress is taken but ignored, so no percentage is shown.
            UploadOptions options = new UploadOptions(null, null, false, new UpProgressHandler() {
                @Override
                public void progress(String key, double percent) {
                }
            }, null);
            // The key is passed as null, and the key the file was stored under is read back from
            // the response's "key" field.
            uploadManager.put(path, null, tokenBean.token, new UpCompletionHandler() {
                @Override
                public void complete(String key, ResponseInfo info, JSONObject resp) {
                    if (info.isOK()) {
                        try {
                            // The public URL is a fixed prefix followed by the returned key; a
                            // response without "key" throws and is reported as failure (-1).
                            String url = "https://img3.example/" + resp.getString("key");
                            msg.arg1 = 0;
                            msg.obj = url;
                            handler.sendMessage(msg);
                        } catch (JSONException e) {
                            msg.arg1 = -1;
                            handler.sendMessage(msg);
                        }
                    } else {
                        msg.arg1 = -1;
                        handler.sendMessage(msg);
                    }
                }

            }, options);
        }
    }

    /**
     * The popup belongs to the base activity and is dismissed in handleMessage.
     */
    public void showLoading(){
        commonPopUp.showLoading();
    }
}
