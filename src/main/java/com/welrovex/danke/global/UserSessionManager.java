/*
 * Holds a process-wide singleton for user session work. It keeps the logged-in user's data in
 * SharedPrefsStore under the "last_login" group, checks for app updates, uploads gathered study
 * time and sends records without reading their replies. It also holds static configuration strings
 * that other code reads. Network calls go through RequestApi with callbacks; results that need UI
 * become handler messages 0, 1 or 2, which handleMessage turns into dialogs on the current
 * BaseActivity. Login state is taken from the stored uid and token, so saveLoginData must run
 * before the request methods that check isLoggedIn send anything, and clearLoginData stops them
 * again.
 */
package com.welrovex.danke.global;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.callback.PageLifecycleListener;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.DoCheckNewVersionData;
import com.welrovex.danke.net.data.DoLoginData;
import com.welrovex.danke.net.data.GetBookMarkData;
import com.welrovex.danke.net.data.GetLaoYuMixedMarkData;
import com.welrovex.danke.net.data.GetMessageCountData;
import com.welrovex.danke.net.data.GetRecommendMarkData;
import com.welrovex.danke.net.data.GetStudyRecordUploadData;
import com.welrovex.danke.net.data.GetTextAudioMarkData;
import com.welrovex.danke.net.data.PostBootData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class UserSessionManager implements MessageHandlerCallback {
    /**
     * Created lazily by getInstance; the private constructor stops other code from making a second
     * one.
     */
    private static UserSessionManager instance;
    /**
     * The creation time in milliseconds, as text. It stays fixed for the life of the singleton and
     * is what getSessionId returns.
     */
    private final String              sessionId = System
                                                    .currentTimeMillis() + "";
    /**
     * Built with this manager as its callback. It carries messages 0, 1 and 2 to handleMessage and
     * runs the listener callbacks that uploadStudyTime posts.
     */
    private final Handler             handler   = new HandlerHolder.WeakHandler(this);
    public static int sessionState = 1;
    public static int activeRequestCount;
    public static boolean             hasActiveRequests         = activeRequestCount != 0;
    public static int pendingCount;

    public static String              cachedRegion              = "";
    public static boolean             autoCheckEnabled          = true;
    // The API base is a setting, read here, before RequestApi builds its URLs from it: the
    // system property danke.api.base (and danke.pan.base for the cloud-drive paths, which
    // defaults to the same base).
    public static String              referrer = System.getProperty("danke.api.base", "");
    public static String              sourceTag = System.getProperty("danke.pan.base", referrer);
    // Qiniu uploads go to the host (host:port, a path may follow) that danke.upload.base names,
    // over http; without it, to Qiniu's own hosts.
    public static String              uploadHost = System.getProperty("danke.upload.base", "");

    public static String shareTitle = "";
    public static String shareUrl = "";
    public static String shareContent = "";
    public static String imageUrl = "";
    public static String courseName = "";

    public static String playerUrl = "https://m.learning.example/egg/free/player?type="                        ;
    public static String videoUrl = "";
    public static String albumUrl = "https://m.learning.example/egg/albums/audio/video/"                        ;
    public static String audioUrl = "";
    public static String bookUrl = "";
    // Bases of web pages, settings read as the API base is: danke.recommend.url (a lesson's page,
    // + its id) and danke.avatar.url (the group-buy and book intro pages, + a path).
    public static String recommendUrl = System.getProperty("danke.recommend.url", "");
    public static String mixedUrl = "";
    public static String avatarUrl = System.getProperty("danke.avatar.url", "");
    public static String invitationRecordsUrl = "https://m.learning.example/egg/invitation/records"                        ;
    public static String detailUrl = "https://m.learning.example/app/detail/native/"                        ;


    private UserSessionManager() {
    }

    /**
     * synchronized so that two threads calling at the same moment cannot each create an instance.
     */
    public synchronized static UserSessionManager getInstance() {
        if (instance == null) {
            instance = new UserSessionManager();
        }
        return instance;
    }

    /** The configuration every Qiniu UploadManager of the app is made with. */
    public static Configuration uploadConfiguration() {
        // Each call builds a fresh Configuration, so a change to uploadHost affects the
        // UploadManagers created after it. A non-empty host becomes the only host of a FixedZone,
        // with HTTPS turned off.
        Configuration.Builder builder = new Configuration.Builder();
        if (!TextUtils.isEmpty(uploadHost)) {
            builder.zone(new FixedZone(new String[] {uploadHost})).useHttps(false);
        }
        return builder.build();
    }

    /**
     * 本地保存了 uid 和 token 即视为已登录
     * @return
     */
    public static boolean isLoggedIn(){
        long uid = SharedPrefsStore.getInstance().getLong(
                "last_login" , "uid",-1L);

        String token = SharedPrefsStore.getInstance().getString(
                "last_login" , "token","");

        // -1 is both the default when nothing is stored and the value clearLoginData writes, so
        // either way it means logged out. An empty or null token also counts as logged out, even
        // when a uid is present.
        if (uid == -1 || token == null || token.length() == 0){
            return false;
        }else{
            return true;
        }
    }

    public String getSessionId() {
        return sessionId;
    }


    /**
     * A null or empty object writes nothing. Otherwise the call time is stored as
     * refresh_token_time, and the uid is stored twice: as uid, which logout clears, and as
     * last_uid, which clearLoginData keeps.
     */
    public void saveLoginData(DoLoginData.LoginData object) {
        if ( EmptyUtils.isEmpty(object)){
            return;
        }

        long loginTime = System.currentTimeMillis();
        SharedPrefsStore.getInstance().putLong(
                "last_login" , "refresh_token_time",loginTime);
        SharedPrefsStore.getInstance().putString(
                "last_login" , "token",object.token);
        SharedPrefsStore.getInstance().putString(
                "last_login" , "phone",object.phoneNumber);
        SharedPrefsStore.getInstance().putLong(
                "last_login" , "uid",object.uid);
        SharedPrefsStore.getInstance().putLong(
                "last_login" , "last_uid",object.uid);

        // A missing unionId is written as an empty string, so a value from an earlier login does
        // not remain.
        String newUno = object.unionId;
        if (EmptyUtils.isEmpty(newUno)){
            newUno = "";
        }

        SharedPrefsStore.getInstance().putString(
                "last_login" , "" , newUno );

        int userGender = 1;
        // Only a case-insensitive "MALE" gives 1. Any other value, including null, gives 2, so the
        // stored gender is never 0.
        if ( "MALE".equalsIgnoreCase(object.gender) ){
            userGender = 1;
        }else{
            userGender = 2;
        }


        // 1男 2女
        SharedPrefsStore.getInstance().putString(
                "last_login" , "avatar" , object.avatar );
        SharedPrefsStore.getInstance().putString(
                "last_login" , "name" , object.nick );


        // uno is written only when it is non-empty, so a response without it keeps the stored one.
        if ( !TextUtils.isEmpty(object.uno) ){
            SharedPrefsStore.getInstance().putString(
                    "last_login" , "" , object.uno );
        }

        // The latest study time only moves forward. With "500" stored, 400 leaves it as is and 600
        // replaces it. A stored value that cannot be parsed counts as 0, so any positive time
        // replaces it.
        if ( object.latestStudyTime > 0 ) {
            String storeLatestStudyTime = SharedPrefsStore.getInstance().getString(
                    "last_login" , "latest_study_time" , "0" );


            long prevLatestStudyTime = 0;
            try{
                prevLatestStudyTime = Long.parseLong(storeLatestStudyTime);
            }catch (Exception e){
            }
            if ( object.latestStudyTime > prevLatestStudyTime ){
                SharedPrefsStore.getInstance().putString(
                        "last_login" , "latest_study_time" , object.latestStudyTime + "" );
            }
        }


        // userGender is always 1 or 2 at this point, so this write always happens.
        if ( userGender > 0 ) {
            SharedPrefsStore.getInstance().putInt(
                    "last_login" , "" , userGender );
        }

        // Written only when positive, so a zero in the response keeps the earlier total.
        if ( object.totalStudyHours > 0 ) {
            SharedPrefsStore.getInstance().putString(
                    "last_login" , "total_study_hour" , (object.totalStudyHours +""));
        }

    }

    // 检查新版本，需要提示时通过 handler 弹出升级对话框
    public void checkNewVersion(){
        DoCheckNewVersionData requestData = new DoCheckNewVersionData();
        requestData.currentVersion = CommonUtils.getVersionName();
        RequestApi.getInstance().checkNewVersion(
                requestData,
                new BaseRequest.BaseResponseListener<DoCheckNewVersionData.CheckVersionData>() {
                    @Override
                    public void onResponse(BaseRequestData requestData, int status, String msg, BaseResponse<DoCheckNewVersionData.CheckVersionData> object) {
                        // Only a status 0 response that has data and a latestVersion does
                        // anything. A non-empty downloadUrl is saved for the dialog's sure button
                        // and for openNewVersionUrl.
                        if ( status == 0 ){
                            if ( object != null && object.data != null ){

                                // A null latestVersion returns before the download URL is saved.
                                String newVersion = object.data.latestVersion;
                                if ( newVersion == null ){
                                    return;
                                }

                                if ( EmptyUtils.isNotEmpty(object.data.downloadUrl)) {
                                    SharedPrefsStore.getInstance().putString(
                                            "last_login" , "new_version_url" , object.data.downloadUrl );
                                }

                                // "0" means no newer version has been recorded; any other value is
                                // the version last announced.
                                String showedVersionStr = SharedPrefsStore.getInstance().getString(
                                        "last_login" , "new_version_name" , "0" );

                                int versionCompare = CommonUtils.compareVersion(CommonUtils.getVersionName()  , newVersion);
                                int currentVersionCompare;
                                int storeVersionCompare;

                                // With nothing recorded, the current version is compared with the
                                // latest. If the two differ, the record is reset; if the
                                // comparison is also negative (current below latest), the latest
                                // is recorded and message 1 is sent. For example, current 1.2.0
                                // against latest 1.3.0, if compareVersion puts 1.2.0 lower,
                                // records 1.3.0 and shows the dialog.
                                if ( "0".equalsIgnoreCase(showedVersionStr) ){
                                    // 之前与当前版本
                                    currentVersionCompare = versionCompare;
                                    storeVersionCompare = 0;
                                }else{
                                    // 与当前最新版本
                                    storeVersionCompare = CommonUtils.compareVersion(showedVersionStr  , newVersion);
                                    currentVersionCompare = 0;
                                }

                                // With a version recorded, a negative comparison against the
                                // latest means a newer one has appeared, so it is recorded and
                                // announced with message 1. When the latest has already been
                                // announced, only a forceUpgrade response for a current version
                                // below the latest sends message 0. Recording before sending keeps
                                // later checks from repeating the same announcement.
                                if ( storeVersionCompare < 0 ){
                                    // 当前版本已经获取过新版本，现在有比这个版本还更新的版本出来了
                                    SharedPrefsStore.getInstance().putString(
                                            "last_login" , "new_version_name" , newVersion );
                                    handler.sendEmptyMessage( 1 );
                                } else{
                                    if ( currentVersionCompare == 0 ){
                                        if ( object.data.forceUpgrade ){
                                            if ( versionCompare < 0 ){
                                                SharedPrefsStore.getInstance().putString(
                                                        "last_login" , "new_version_name" , newVersion );
                                                handler.sendEmptyMessage( 0 );
                                            }
                                        }
                                    }else{
                                        SharedPrefsStore.getInstance().putString(
                                                "last_login" , "new_version_name" , "0" );
                                        SharedPrefsStore.getInstance().getString(
                                                "last_login" , "last_show_version" , "0" );
                                        if ( versionCompare < 0 ){
                                            SharedPrefsStore.getInstance().putString(
                                                    "last_login" , "new_version_name" , newVersion );
                                            handler.sendEmptyMessage( 1 );
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
        );
    }


    /**
     * Builds the upgrade dialog on the current BaseActivity, or does nothing if that activity is
     * no longer alive. The dialog cannot be cancelled, so only its two buttons close it.
     */
    public void showNewVersionDialog(){

        BaseActivity curActivity = BaseActivity.getCurActivity();
        if ( ! CommonUtils.isActivityAlive(curActivity) ){
            return;
        }

        View detailView = LayoutInflater.from(curActivity).inflate(R.layout.dialog_new_version , null);
        final AlertDialog alertDialog = new AlertDialog.Builder(curActivity).create();
        alertDialog.setCancelable(false);
        // Shown before setContentView so that the inflated layout replaces the AlertDialog's own
        // content.
        alertDialog.show();
        detailView.findViewById(R.id.cancle).setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v){
                        alertDialog.dismiss();
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                }
        );
        detailView.findViewById(R.id.sure).setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v){
                        alertDialog.dismiss();
                        try{
                            String newVressionUrl = SharedPrefsStore.getInstance().getString(
                                    "last_login" , "new_version_url" , "" );

                            // An empty stored URL only closes the dialog. Otherwise a chooser
                            // opens the URL in a browsable app, and any failure to start it is
                            // printed rather than thrown out of the click.
                            if (!TextUtils.isEmpty(newVressionUrl)){
                                Uri uri = Uri.parse(newVressionUrl);
                                Intent intent = new Intent();
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(uri);
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                curActivity.startActivity(Intent.createChooser(intent ,""));
                            }
                        } catch ( Exception e){
                            ThrowableExtension.printStackTrace(e);
                        }
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                        // 确定升级
                    }
                }
        );
        alertDialog.setContentView(detailView);

        TextView messageTvView = (TextView) detailView.findViewById(R.id.message);
        // The text begins with new_version_name, which checkNewVersion records just before it
        // sends the message that leads here.
        messageTvView.setText("" + SharedPrefsStore.getInstance().getString(
                "last_login" , "new_version_name" , "0") + "可升级，建议升级到最新版本，功能越来越多，体验越来越好。");

        Window window = alertDialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        // Width comes from the dialog_width dimension. The transparent background set below lets
        // the layout's own background show.
        wl.width = (int) curActivity.getResources().getDimension(R.dimen.dialog_width);
        window.setAttributes(wl);

        window.setBackgroundDrawable(new ColorDrawable(0));
    }

    /**
     * Sends message 2 so that handleMessage builds the dialog on the handler's looper rather than
     * in the caller's code.
     */
    public void requestOldVersionDialog(){
        if ( EmptyUtils.isNotEmpty(handler) ) {
            handler.sendEmptyMessage(2);
        }
    }

    /**
     * Same layout and buttons as the upgrade dialog, but the version title is hidden. The text
     * says the current version is too old to show this content and asks for an upgrade.
     */
    private void showOldVersionDialog(){
        BaseActivity curActivity = BaseActivity.getCurActivity();
        if ( ! CommonUtils.isActivityAlive(curActivity) ){
            return;
        }

        View detailView = LayoutInflater.from(curActivity).inflate(R.layout.dialog_new_version , null);
        final AlertDialog alertDialog = new AlertDialog.Builder(curActivity).create();
        alertDialog.setCancelable(false);
        alertDialog.show();
        detailView.findViewById(R.id.cancle).setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v){
                        alertDialog.dismiss();
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                }
        );
        detailView.findViewById(R.id.sure).setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v){
                        alertDialog.dismiss();
                        try{
                            String newVressionUrl = SharedPrefsStore.getInstance().getString(
                                    "last_login" , "new_version_url" , "" );

                            if (!TextUtils.isEmpty(newVressionUrl)){
                                Uri uri = Uri.parse(newVressionUrl);
                                Intent intent = new Intent();
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(uri);
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                curActivity.startActivity(Intent.createChooser(intent ,""));
                            }
                        } catch ( Exception e){
                            ThrowableExtension.printStackTrace(e);
                        }
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                        // 确定升级
                    }
                }
        );
        alertDialog.setContentView(detailView);

        TextView messageTvView = (TextView) detailView.findViewById(R.id.message);
        detailView.findViewById(R.id.version_title).setVisibility(View.GONE);

        messageTvView.setText("当前版本过低，此内容无法显示，请升级APP");

        Window window = alertDialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.width = (int) curActivity.getResources().getDimension(R.dimen.dialog_width);
        window.setAttributes(wl);

        window.setBackgroundDrawable(new ColorDrawable(0));
    }

    @Override
    public void handleMessage(Message message){
        // 0 (the forceUpgrade case) and 1 (a newer version) both show the upgrade dialog and
        // broadcast com.welrovex.danke.hasnewversion. 2 shows the too-old dialog, and any other
        // value is ignored.
        switch ( message.what ){
            case 0:
            case 1:
                showNewVersionDialog();
                sendNewVersionBroadcast();
                break;
            case 2:
                showOldVersionDialog();
                break;
        }
    }

    /**
     * Sent through the application, so it does not depend on any activity being alive.
     */
    private void sendNewVersionBroadcast( ){
        Intent intent = new Intent();
        intent.setAction("com.welrovex.danke.hasnewversion");
        MyApplication.getInstance().sendBroadcast(intent);
    }

    /**
     * Setting uid to -1 and the token to empty is what makes isLoggedIn return false. The study
     * timers and unread count are zeroed as well. latest_study_time becomes empty, which
     * saveLoginData reads as 0, so the next login's time is always taken. phone, last_uid,
     * refresh_token_time, total_study_hour and the version keys are left unchanged.
     */
    public void clearLoginData() {
        SharedPrefsStore.getInstance().putString(
                "last_login" , "token",""  );
        SharedPrefsStore.getInstance().putLong(
                "last_login" , "uid"  ,-1L);
        SharedPrefsStore.getInstance().putString(
                "last_login" , "avatar","" );
        SharedPrefsStore.getInstance().putString(
                "last_login" , "name","" );
        SharedPrefsStore.getInstance().putString(
                "last_login" , "latest_study_time","" );
        SharedPrefsStore.getInstance().putInt(
                "last_login" , ""  ,0);
        SharedPrefsStore.getInstance().putString(
                "last_login" , ""  ,"");
        SharedPrefsStore.getInstance().putString(
                "last_login" , ""  ,"");


        SharedPrefsStore.getInstance().putLong(
                "last_login" , "total_time"  ,0L);
        SharedPrefsStore.getInstance().putLong(
                "last_login" , "loast_time"  ,0L);
        SharedPrefsStore.getInstance().putLong(
                "last_login" , "start_time"  ,0L);
        SharedPrefsStore.getInstance().putLong(
                "last_login" , "stop_time"  ,0L);

        SharedPrefsStore.getInstance().putInt(
                "last_login" , "message_count"  ,0);
    }

    /**
     * Handles the URL the same way as the dialogs' sure button, but a failed start is not caught
     * here.
     */
    public void openNewVersionUrl(Activity mContext){
        if (!TextUtils.isEmpty(SharedPrefsStore.getInstance().getString(
                "last_login" , "new_version_url" , "" ))){
            Uri uri = Uri.parse(SharedPrefsStore.getInstance().getString(
                    "last_login" , "new_version_url" , "" ));
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            mContext.startActivity(Intent.createChooser(intent ,""));
        }
    }

    /**
     * loast_time holds time left over from a failed upload, and total_time holds the time gathered
     * since then. Their sum is what uploadStudyTime sends; for example, 2000 + 3000 = 5000 ms.
     */
    public long getStudyTimeMillis(){
        long waitingUpload = SharedPrefsStore.getInstance().getLong(
                "last_login" , "loast_time"  ,0L);
        long halfFinished = SharedPrefsStore.getInstance().getLong(
                "last_login" , "total_time"  ,0L);
        return waitingUpload + halfFinished;
    }

    /**
     * The study time added up so far (BaseActivity adds each visit's duration when the app stops).
     */
    public long getTotalTime(){
        return SharedPrefsStore.getInstance().getLong(
                "last_login" , "total_time"  ,0L);
    }

    /**
     * Back in the foreground: the study time gathered while away is uploaded.
     */
    public void onAppForeground(){
        uploadStudyTime(null);
    }

    public void uploadStudyTime(final PageLifecycleListener listener){
        long studyTime = getStudyTimeMillis();
        // Needs more than 1000 ms and a logged-in user. Exactly 1000 ms stays stored for a later
        // call. Otherwise nothing is sent and only onStart is posted.
        if ( !(studyTime > 1000 && isLoggedIn() ) ){
            if (EmptyUtils.isNotEmpty(listener)){
                // Posted rather than called directly, so the listener runs on the handler's looper
                // whether or not a request was made.
                handler.post(new Runnable(){
                    @Override
                    public void run(){
                        listener.onStart();
                    }
                });
            }

        }else {
            // Copied into a final local so the response callback can store it back if the upload
            // fails.
            final long tmpStudyTime = studyTime;
            PostBootData requestData = new PostBootData();
            // Only whole seconds are sent: 5999 ms goes out as 5, and on success both counters are
            // reset to 0.
            requestData.latestStudySeconds = studyTime / 1000;


            requestData.toParams();
            RequestApi.getInstance().postBoot(
                    requestData,
                    new BaseRequest.BaseResponseListener<BaseResponseData>() {
                        @Override
                        public void onResponse(BaseRequestData requestData, int status, String msg, BaseResponse<BaseResponseData> object) {
                            // On success both counters are cleared and onStart is posted. On
                            // failure the whole amount that was sent moves into loast_time and
                            // total_time is cleared, so the next call sends it again together with
                            // whatever has gathered since.
                            if ( status == 0 ){
                                SharedPrefsStore.getInstance().putLong(
                                        "last_login" , "total_time"  ,0L);
                                SharedPrefsStore.getInstance().putLong(
                                        "last_login" , "loast_time"  ,0L);
                                if (EmptyUtils.isNotEmpty(listener)){
                                    handler.post(new Runnable(){
                                        @Override
                                        public void run(){
                                            listener.onStart();
                                        }
                                    });

                                }
                            }else{
                                SharedPrefsStore.getInstance().putLong(
                                        "last_login" , "total_time"  ,0L);
                                SharedPrefsStore.getInstance().putLong(
                                        "last_login" , "loast_time"  ,tmpStudyTime);
                                if (EmptyUtils.isNotEmpty(listener)){
                                    handler.post(new Runnable(){
                                        @Override
                                        public void run(){
                                            listener.onStop();
                                        }
                                    });

                                }
                            }
                        }
                    }
            );
        }
    }


    /**
     * Does nothing when logged out. The response is ignored, so a failed request is neither
     * retried nor reported; the other mark methods below work the same way.
     */
    public void postTextAudioMark(long courseId , String type){
        if ( !isLoggedIn() ){
            return;
        }

        GetTextAudioMarkData requestData = new GetTextAudioMarkData();
        requestData.courseId = courseId;
        requestData.type = type;
        requestData.toParams();

        RequestApi.getInstance().postAudioMark(
                requestData,
                new BaseRequest.BaseResponseListener<BaseResponseData>() {
                    @Override
                    public void onResponse(BaseRequestData requestData, int status, String msg, BaseResponse<BaseResponseData> object) {

                    }
                }
        );
    }

    public void postBookMark(long courseId , String type){
        if ( !isLoggedIn() ){
            return;
        }
        GetBookMarkData requestData = new GetBookMarkData();
        requestData.courseId = courseId;
        requestData.type = type;
        requestData.toParams();

        RequestApi.getInstance().markBook(
                requestData,
                new BaseRequest.BaseResponseListener<BaseResponseData>() {
                    @Override
                    public void onResponse(BaseRequestData requestData, int status, String msg, BaseResponse<BaseResponseData> object) {

                    }
                }
        );
    }

    public void postRecommendMark( long recId){
        if ( !isLoggedIn() ){
            return;
        }
        GetRecommendMarkData requestData = new GetRecommendMarkData();
        requestData.recId = recId;
        requestData.toParams();

        RequestApi.getInstance().postRecommendMark(
                requestData,
                new BaseRequest.BaseResponseListener<BaseResponseData>() {
                    @Override
                    public void onResponse(BaseRequestData requestData, int status, String msg, BaseResponse<BaseResponseData> object) {

                    }
                }
        );
    }

    public void postLaoYuMixedMark(long courseId , String type){
        if ( !isLoggedIn() ){
            return;
        }
        GetLaoYuMixedMarkData requestData = new GetLaoYuMixedMarkData();
        requestData.courseId = courseId;
        requestData.type = type;
        requestData.toParams();

        RequestApi.getInstance().postAudioMixedMark(
                requestData,
                new BaseRequest.BaseResponseListener<BaseResponseData>() {
                    @Override
                    public void onResponse(BaseRequestData requestData, int status, String msg, BaseResponse<BaseResponseData> object) {

                    }
                }
        );

    }

    /**
     * The unread count is cached in message_count. com.welrovex.danke.meeeagecountchange is
     * broadcast only when the new count differs from the cached one, so polling with the same
     * count broadcasts nothing. Nothing is sent when logged out.
     */
    public void fetchMessageCount(){
        if ( !isLoggedIn() ){
            return;
        }

        GetMessageCountData requestData = new GetMessageCountData();

        RequestApi.getInstance().getMessageCount(
                requestData,
                new BaseRequest.BaseResponseListener<GetMessageCountData.MessageCountData>() {
                    @Override
                    public void onResponse(BaseRequestData requestData, int status, String msg, BaseResponse<GetMessageCountData.MessageCountData> object) {
                        if ( status == 0 ){
                            int messageCount = object.data.unreadCount;
                            int cachedMessageCount = SharedPrefsStore.getInstance().getInt(
                                    "last_login" , "message_count"  ,0);
                            if ( cachedMessageCount != messageCount ){
                                SharedPrefsStore.getInstance().putInt(
                                        "last_login" , "message_count"  ,messageCount);
                                Intent intent = new Intent();
                                intent.setAction("com.welrovex.danke.meeeagecountchange");
                                MyApplication.getInstance().sendBroadcast(intent);
                            }

                        }
                    }
                }
        );
    }

    /**
     * toParams runs on the caller's object only after the login check. When logged out, the data
     * is left unchanged and nothing is sent.
     */
    public void uploadStudyRecord(GetStudyRecordUploadData requestData){
        if ( !isLoggedIn() ){
            return;
        }
        requestData.toParams();
        RequestApi.getInstance().postStudyRecord(
                requestData,
                new BaseRequest.BaseResponseListener<BaseResponseData>() {
                    @Override
                    public void onResponse(BaseRequestData requestData, int status, String msg, BaseResponse<BaseResponseData> object) {

                    }
                }
        );
    }

}
