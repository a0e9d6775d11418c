/*
 * Shows a paged list of comments or check-ins for an album lesson, a course or a recommendation,
 * chosen by the "type" extra (0, 1 or 2), and lets a logged-in user post, like, unlike and remove
 * entries. Startup and every refresh first fetch the leave-message settings, whose commentLabel
 * picks the title, the empty-state type and the bottom control, and only then load a comment page
 * from inside that callback. Network callbacks do not touch views; they post codes to mHandler,
 * and handleMessage or the load hooks update the adapter. Posting can first run an UploadTask that
 * compresses and uploads each selected photo before submitComment sends the text and picture list,
 * and a broadcast keeps the label state in step across open instances for the same album and
 * course.
 */
package com.welrovex.danke.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.PunchAdapter;
import com.welrovex.danke.base.BaseLoadListActivity;
import com.welrovex.danke.callback.PunchListener;
import com.welrovex.danke.global.MyApplication;
import com.welrovex.danke.global.NetStorageDialog2;
import com.welrovex.danke.global.SubmitDialog;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseJsonRequest;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.ClockData;
import com.welrovex.danke.net.data.GetAlbumCommentData;
import com.welrovex.danke.net.data.GetCoursesCommentData;
import com.welrovex.danke.net.data.GetLeaveMessageData;
import com.welrovex.danke.net.data.GetRecCommentData;
import com.welrovex.danke.net.data.GetUploadTokenData;
import com.welrovex.danke.net.data.PostCommentLikeData;
import com.welrovex.danke.net.data.PostCommentRemoveData;
import com.welrovex.danke.util.AnalyticsTracker;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.danke.util.LogUtils;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.JSONHelper;
import com.welrovex.jdxkcompoents.utils.T;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener for the back button, the write bar and the punch button, and
 * PunchListener so the adapter can report like taps and removal requests back to this activity.
 */
public class PunchActivity extends BaseLoadListActivity implements View.OnClickListener, PunchListener {

    /**
     * 0 is album-lesson comments (albumId plus index), 1 is course comments (courseId), 2 is
     * recommendation comments (albumId is sent as recId); it also picks the rec or course
     * endpoints for posting, liking and removal.
     */
    private int pageType;
    private long albumId;
    private long courseId;
    /**
     * Lesson position inside the album; sent with album comment requests and passed to the study
     * screen when a push-opened page is left.
     */
    private int index;
    private PunchAdapter commentAdapter;
    private EmptyView emptyView;
    private GetCoursesCommentData coursesCommentRequest;
    private GetRecCommentData recCommentRequest;
    private GetAlbumCommentData albumCommentRequest;
    /**
     * Latest comment page from whichever of the three comment endpoints ran, all typed
     * AlbumCommentData; written in the response callback and read by onLoadSuccess.
     */
    private GetAlbumCommentData.AlbumCommentData albumComments;
    private TextView titleText;
    private LinearLayout titleLeft;
    private LinearLayout writeLiuyanRoot;
    private LinearLayout writeLiuyanInner;
    private LinearLayout dakaYesRoot;
    private FrameLayout dakaRootShadow;
    private ImageView dakaYesIcon;
    private TextView punchText;
    /**
     * -1 when the activity was not started from a push; only the value 1 changes what
     * onBackPressed does.
     */
    private int pushType;
    private String eventType;
    private GetLeaveMessageData leaveMessageRequest;
    /**
     * Settings from the leave-message request; commentLabel (0, 1 or 2) and hasCommented drive the
     * bottom controls, and the click, submit, toast and remove paths all read commentLabel from
     * it.
     */
    private GetLeaveMessageData.LeaveMessageData leaveMessage;
    private String courseName;
    private String albumName;
    private boolean scrollToTop;//提交成功后刷新并滑动到头部展示新的内容
    private BroadcastReceiver labelReceiver;
    /**
     * Set after a successful removal so that the next applyCommentLabel broadcasts the reloaded
     * settings to other screens; cleared right after that broadcast.
     */
    private boolean labelRefreshPending;

    /**
     * Opens course-comment mode (type 1); courseId selects the list, while albumId takes part in
     * the broadcast id match and the names go to analytics.
     */
    public static void startPunchActivityDefault(Context context, long albumId, String albumName, String courseName, long courseId) {
        Intent intent = new Intent(context, PunchActivity.class);
        intent.putExtra("albumId", albumId);
        intent.putExtra("type", 1);
        intent.putExtra("courseId", courseId);
        intent.putExtra("albumName", albumName);
        intent.putExtra("courseName", courseName);
        context.startActivity(intent);
    }

    /**
     * Opens recommendation mode (type 2); albumId carries the recommendation id, and with no
     * courseId extra onCreate reads courseId as 0.
     */
    public static void startPunchActivityRecommend(Context context, long albumId, String albumName, String courseName) {
        Intent intent = new Intent(context, PunchActivity.class);
        intent.putExtra("albumId", albumId);
        intent.putExtra("type", 2);
        intent.putExtra("albumName", albumName);
        intent.putExtra("courseName", courseName);
        context.startActivity(intent);
    }

    /**
     * Opens album-lesson mode (type 0) for the lesson at index within albumId.
     */
    public static void startPunchActivityXunLianYing(Context context, long albumId, int index, String albumName, String courseName) {
        Intent intent = new Intent(context, PunchActivity.class);
        intent.putExtra("albumId", albumId);
        intent.putExtra("type", 0);
        intent.putExtra("index", index);
        intent.putExtra("albumName", albumName);
        intent.putExtra("courseName", courseName);
        context.startActivity(intent);
    }

    /**
     * Entry from a push: eventType is matched case-insensitively, COURSE_COMMENT giving type 0,
     * AUDIO_COMMENT type 1 and REC_COMMENT type 2. Any other eventType puts no type extra, so
     * onCreate falls back to 0. pushType and eventType are kept for onBackPressed.
     */
    public static void startPunchActivityPushUse(Context context, long courseId, long albumId, int index, int pushType, String eventType) {
        Intent intent = new Intent(context, PunchActivity.class);
        intent.putExtra("courseId", courseId);
        intent.putExtra("albumId", albumId);
        intent.putExtra("index", index);
        intent.putExtra("pushType", pushType);
        intent.putExtra("eventType", eventType);
        if ("COURSE_COMMENT".equalsIgnoreCase(eventType)) {
            intent.putExtra("type", 0);
        } else if ("AUDIO_COMMENT".equalsIgnoreCase(eventType)) {
            intent.putExtra("type", 1);
        } else if ("REC_COMMENT".equalsIgnoreCase(eventType)) {
            intent.putExtra("type", 2);
        }
        context.startActivity(intent);
    }

    /**
     * Builds a short, centered toast from a custom layout on a rounded translucent dark
     * background; withImg only shows or hides the icon next to the text.
     */
    public static void showSubmitToast(Context context, String text, boolean withImg) {
        View toastLayout = LayoutInflater.from(context).inflate(R.layout.comment_toast, null);
        LinearLayout toastLayoutRoot = (LinearLayout) toastLayout.findViewById(R.id.ct_ll_root);
        GradientDrawable solidDrawable = CommonUtils.createCornerDrawable("#CC000000", 10f);
        toastLayoutRoot.setBackgroundDrawable(solidDrawable);
        TextView toastTxt = (TextView) toastLayout.findViewById(R.id.loading_text);
        ImageView toastIcon = (ImageView) toastLayout.findViewById(R.id.loading_iv);
        if (withImg) {
            toastIcon.setVisibility(View.VISIBLE);
        } else {
            toastIcon.setVisibility(View.GONE);
        }
        toastTxt.setText(text);
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(toastLayout);
        toast.show();
    }

    /**
     * Broadcasts the given settings app-wide. Every PunchActivity's LabelRefreshReceiver gets it,
     * the sender included, and applies it only when both albumId and courseId equal its own.
     */
    public static void refreshCommentLabel(long albumId, long courseId, GetLeaveMessageData.LeaveMessageData leaveMessageData) {
        Intent i = new Intent("com.welrovex.danke.commentlabelrefresh");
        i.putExtra("courseId", courseId);
        i.putExtra("albumId", albumId);
        i.putExtra("leaveMessageData", leaveMessageData);
        MyApplication.getInstance().sendBroadcast(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_punch);
        Intent intent = getIntent();
        // Missing extras fall back to type 0, ids 0, index 0 and pushType -1.
        pageType = intent.getIntExtra("type", 0);
        albumId = intent.getLongExtra("albumId", 0);
        index = intent.getIntExtra("index", 0);
        pushType = intent.getIntExtra("pushType", -1);
        eventType = intent.getStringExtra("eventType");
        albumName = intent.getStringExtra("albumName");
        courseName = intent.getStringExtra("courseName");
        courseId = intent.getLongExtra("courseId", 0);
        titleText = (TextView) findViewById(R.id.title_text);
        titleLeft = (LinearLayout) findViewById(R.id.title_left);
        titleLeft.setOnClickListener(this);
        initListView();
        setLoadingView();
        addFooter();
        // The second argument is true for course and recommendation pages and false for
        // album-lesson pages; the content mode is set later by applyCommentLabel once the settings
        // arrive.
        commentAdapter = new PunchAdapter(0, pageType != 0);
        commentAdapter.setPunchListener(this);
        listView.setAdapter(commentAdapter);
        // The item click listener only feeds the analytics auto-tracker; like and removal taps
        // reach this activity through PunchListener instead.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
            }
        });

        writeLiuyanRoot = (LinearLayout) findViewById(R.id.write_liuyan_root);
        writeLiuyanInner = (LinearLayout) findViewById(R.id.write_liuyan_inner);
        // Rounded light-grey pill with a 0.5dp border as the write bar's background.
        GradientDrawable solidDrawable = CommonUtils.createCornerDrawable("#F5F5F5", 21f);
        solidDrawable.setStroke(CommonUtils.dpToPx(0.5f), Color.parseColor("#EEEEEE"));
        writeLiuyanInner.setBackgroundDrawable(solidDrawable);
        writeLiuyanRoot.setOnClickListener(this);
        dakaYesRoot = (LinearLayout) findViewById(R.id.daka_yes_root);
        dakaRootShadow = (FrameLayout) findViewById(R.id.daka_root_shadow);
        dakaRootShadow.setOnClickListener(this);
        dakaYesIcon = (ImageView) findViewById(R.id.daka_yes_iv);
        punchText = (TextView) findViewById(R.id.daka_text_desc);
        emptyView = new EmptyView(this);
        emptyView.wrapView(findViewById(R.id.ad_fl_empty));
        // Builds only the request objects for this page type and leaves the others null, which is
        // why every later switch on pageType uses the same cases. Each comment request starts at
        // curPage, and the leave-message request gets the same id and a type code equal to
        // pageType.
        switch (pageType) {
            case 0:
                albumCommentRequest = new GetAlbumCommentData();
                albumCommentRequest.albumId = albumId;
                albumCommentRequest.index = index;
                albumCommentRequest.pageNo = curPage;
                leaveMessageRequest = new GetLeaveMessageData();
                leaveMessageRequest.albumId = albumId;
                leaveMessageRequest.type = 0;
                break;
            case 1:
                coursesCommentRequest = new GetCoursesCommentData();
                coursesCommentRequest.courseId = courseId;
                coursesCommentRequest.pageNo = curPage;
                leaveMessageRequest = new GetLeaveMessageData();
                leaveMessageRequest.courseId = courseId;
                leaveMessageRequest.type = 1;
                break;
            case 2:
                recCommentRequest = new GetRecCommentData();
                recCommentRequest.recId = albumId;
                recCommentRequest.pageNo = curPage;
                leaveMessageRequest = new GetLeaveMessageData();
                leaveMessageRequest.recId = albumId;
                leaveMessageRequest.type = 2;
                break;
        }
        // Starts the first load: settings first, then the first comment page from inside that
        // callback, so the label is known by the time rows arrive.
        loadLeaveMessage(true);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // this activity.
        labelReceiver = new LabelRefreshReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welrovex.danke.commentlabelrefresh");
        registerReceiver(labelReceiver, intentFilter);
    }

    private View dixianFooter;

    /**
     * Adds an end-of-list footer that starts hidden; onDataDone shows it only once the list has
     * been measured as scrollable.
     */
    private void addFooter() {
        View footer = LayoutInflater.from(this).inflate(R.layout.bottom_dixian_footer, null);
        dixianFooter = footer.findViewById(R.id.saff_dixian_root);
        dixianFooter.setVisibility(View.GONE);
        listView.addFooterView(footer);
    }


    @Override
    public int[] getMinMargins() {
        return minMargins;
    }

    /**
     * getMinMargins returns this same array, and applyCommentLabel changes it in place. Index 1
     * is 46dp while the write bar is shown and 0 otherwise.
     */
    private int[] minMargins = new int[]{0, 0};

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from the login or photo screens is reported as
        // another visit.
        AnalyticsTracker.trackVisitLessonComment(albumName, courseName);
    }

    /**
     * Applies leaveMessage to the screen. Label 1 is message mode: empty type 9, a 46dp bottom
     * margin and, outside album pages, the write bar instead of the punch button. Label 2 is punch
     * mode: empty type 10, no margin and, outside album pages, the punch button, green with a tick
     * and 13sp text when hasCommented, orange with 17sp text otherwise. Label 0 sets the punch
     * title and empty type but leaves the bottom controls as they were; any other value only
     * changes the adapter mode. layoutPlayWindow runs last so it sees the new margin.
     */
    private void applyCommentLabel() {
        // The flag is cleared just after sending; the broadcast reaches this activity's own
        // receiver later, which calls this method again with the flag already false, so the
        // settings are not sent a second time.
        if (labelRefreshPending) {
            refreshCommentLabel(albumId, courseId, leaveMessage);
            labelRefreshPending = false;
        }
        int labelSta = leaveMessage.commentLabel;
        commentAdapter.setContentMode(labelSta);
        if (labelSta == 1) {
            emptyView.emptyType = 9;
            // getMinMargins returns this same array, so writing index 1 in place is enough for
            // later layout passes to see it.
            minMargins[1] = CommonUtils.dpToPx(46f);
            titleText.setText("全部留言");
            if (pageType != 0) {
                writeLiuyanRoot.setVisibility(View.VISIBLE);
                dakaRootShadow.setVisibility(View.GONE);
            }
        } else if (labelSta == 2) {
            emptyView.emptyType = 10;
            minMargins[1] = 0;
            titleText.setText("全部打卡");
            if (pageType != 0) {
                writeLiuyanRoot.setVisibility(View.GONE);
                dakaRootShadow.setVisibility(View.VISIBLE);
                if (leaveMessage.hasCommented) {
                    dakaRootShadow.setBackgroundResource(R.drawable.daka_green_shadow);
                    GradientDrawable solidDrawable = CommonUtils.createCornerDrawable("#00CC33", 50f);
                    dakaYesRoot.setBackgroundDrawable(solidDrawable);
                    dakaYesIcon.setVisibility(View.VISIBLE);
                    punchText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                    punchText.setText("已打卡");
                } else {
                    dakaRootShadow.setBackgroundResource(R.drawable.daka_blue_shadow);
                    GradientDrawable solidDrawable = CommonUtils.createCornerDrawable("#FFAF0A", 50f);
                    dakaYesRoot.setBackgroundDrawable(solidDrawable);
                    dakaYesIcon.setVisibility(View.GONE);
                    punchText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    punchText.setText("打卡");
                }
            }
        } else if (labelSta == 0) {
            emptyView.emptyType = 10;
            minMargins[1] = 0;
            titleText.setText("全部打卡");
        }
        layoutPlayWindow();
    }

    /**
     * Fetches one comment page with the request for this page type; the caller has already set its
     * pageNo. All three callbacks behave alike: an empty page posts 1005, a non-empty page
     * advances nextPage and posts 1001, and a failed request posts 1002. albumComments is written
     * before the post so the handler side sees the new page.
     */
    private void loadComments() {
        switch (pageType) {
            case 0:
                addRequest(RequestApi.getInstance().getAlbumComments(albumCommentRequest, new BaseRequest.BaseResponseListener<GetAlbumCommentData.AlbumCommentData>() {
                    @Override
                    public void onResponse(BaseRequestData baseRequestData, int errorCode, String errorDesc, BaseResponse<GetAlbumCommentData.AlbumCommentData> response) {
                        if (errorCode == 0) {
                            albumComments = response.data;
                            if (EmptyUtils.isEmpty(albumComments.data)) {
                                mHandler.sendEmptyMessage(1005);
                            } else {
                                nextPage++;
                                mHandler.sendEmptyMessage(1001);
                            }
                        } else {
                            mHandler.sendEmptyMessage(1002);
                        }
                    }
                }));
                break;
            case 1:
                addRequest(RequestApi.getInstance().getCoursesComments(coursesCommentRequest, new BaseRequest.BaseResponseListener<GetAlbumCommentData.AlbumCommentData>() {
                    @Override
                    public void onResponse(BaseRequestData baseRequestData, int errorCode, String errorDesc, BaseResponse<GetAlbumCommentData.AlbumCommentData> response) {
                        if (errorCode == 0) {
                            albumComments = response.data;
                            if (EmptyUtils.isEmpty(albumComments.data)) {
                                mHandler.sendEmptyMessage(1005);
                            } else {
                                nextPage++;
                                mHandler.sendEmptyMessage(1001);
                            }
                        } else {
                            mHandler.sendEmptyMessage(1002);
                        }
                    }
                }));
                break;
            case 2:
                addRequest(RequestApi.getInstance().getRecComments(recCommentRequest, new BaseRequest.BaseResponseListener<GetAlbumCommentData.AlbumCommentData>() {
                    @Override
                    public void onResponse(BaseRequestData baseRequestData, int errorCode, String errorDesc, BaseResponse<GetAlbumCommentData.AlbumCommentData> response) {
                        if (errorCode == 0) {
                            albumComments = response.data;
                            if (EmptyUtils.isEmpty(albumComments.data)) {
                                mHandler.sendEmptyMessage(1005);
                            } else {
                                nextPage++;
                                mHandler.sendEmptyMessage(1001);
                            }
                        } else {
                            mHandler.sendEmptyMessage(1002);
                        }
                    }
                }));
                break;
        }
    }

    /**
     * Fetches the settings from the rec endpoint on recommendation pages and the general endpoint
     * otherwise. On success it optionally starts the comment load (true on first load and refresh,
     * false after a removal, where only the label needs updating) and posts 205 to apply the
     * label; a failure posts 1002, the same code as a failed comment page.
     */
    private void loadLeaveMessage(final boolean loadcomments) {
        if (pageType == 2) {
            addRequest(RequestApi.getInstance().getRecLeaveMessages(leaveMessageRequest, new BaseRequest.BaseResponseListener<GetLeaveMessageData.LeaveMessageData>() {
                @Override
                public void onResponse(BaseRequestData baseRequestData, int errorCode, String errorDesc, BaseResponse<GetLeaveMessageData.LeaveMessageData> response) {
                    if (errorCode == 0) {
                        if (loadcomments) {
                            loadComments();
                        }
                        // Assigned before 205 is posted, because 205 runs applyCommentLabel,
                        // which reads it.
                        leaveMessage = response.data;
                        mHandler.sendEmptyMessage(205);
                    } else {
                        mHandler.sendEmptyMessage(1002);
                    }
                }
            }));
        } else {
            addRequest(RequestApi.getInstance().getLeaveMessages(leaveMessageRequest, new BaseRequest.BaseResponseListener<GetLeaveMessageData.LeaveMessageData>() {
                @Override
                public void onResponse(BaseRequestData baseRequestData, int errorCode, String errorDesc, BaseResponse<GetLeaveMessageData.LeaveMessageData> response) {
                    if (errorCode == 0) {
                        if (loadcomments) {
                            loadComments();
                        }
                        leaveMessage = response.data;
                        mHandler.sendEmptyMessage(205);
                    } else {
                        mHandler.sendEmptyMessage(1002);
                    }
                }
            }));
        }

    }

    @Override
    public void onLoadSuccess(Message msg) {
        super.onLoadSuccess(msg);
        if (isReFresh) {
            commentAdapter.clearItems();
        }
        commentAdapter.addItems(albumComments.data);
        if (scrollToTop) {
            refreshCommentLabel(albumId, courseId, leaveMessage);
            listView.setSelection(0);
            scrollToTop = false;
        }
        // canScrollDown is measured only while still null; posting to the list defers the check
        // until the new rows have been laid out.
        if (EmptyUtils.isEmpty(canScrollDown)) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    canScrollDown = listView.canScrollVertically(1);
                }
            });
        }
    }

    /**
     * Null until measured; a boxed Boolean keeps "not measured yet" apart from false.
     */
    private Boolean canScrollDown;

    @Override
    public void onDataDone(Message msg) {
        if (isReFresh) {
            commentAdapter.clearItems();
        }
        super.onDataDone(msg);
        updateEmptyState();

        if (EmptyUtils.isNotEmpty(canScrollDown)) {
            if (canScrollDown) {
                dixianFooter.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * State 5 when the adapter holds no items, 2 otherwise; which empty content appears also
     * depends on the emptyType set in applyCommentLabel.
     */
    private void updateEmptyState() {
        if (EmptyUtils.isEmpty(commentAdapter.getItems())) {
            emptyView.setState(5);
        } else {
            emptyView.setState(2);
        }
    }

    @Override
    protected void refreshData() {
        super.refreshData();
        switch (pageType) {
            case 0:
                albumCommentRequest.pageNo = curPage;
                loadLeaveMessage(true);
                break;
            case 1:
                coursesCommentRequest.pageNo = curPage;
                loadLeaveMessage(true);
                break;
            case 2:
                recCommentRequest.pageNo = curPage;
                loadLeaveMessage(true);
                break;
        }
    }

    /**
     * Request code for the photo edit screen; its result names one photo position to delete.
     */
    public static final int EDIT_PHOTOS = 0x0003E9;

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        switch (pageType) {
            case 0:
                albumCommentRequest.pageNo = curPage;
                loadComments();
                break;
            case 1:
                coursesCommentRequest.pageNo = curPage;
                loadComments();
                break;
            case 2:
                recCommentRequest.pageNo = curPage;
                loadComments();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2001 && resultCode == RESULT_OK) {
            if (data != null && data.getStringArrayListExtra("selects") != null) {
                ArrayList<String> pics = data.getStringArrayListExtra("selects");
                selectedPhotos.addAll(pics);
                if (EmptyUtils.isNotEmpty(photoPicker)) {
                    photoPicker.setImages(selectedPhotos);
                }
            }

        } else if (requestCode == EDIT_PHOTOS && resultCode == RESULT_OK) {
            int position = data.getIntExtra("position", -1);
            if (position >= 0 && position < selectedPhotos.size()) {
                selectedPhotos.remove(position);
                if (EmptyUtils.isNotEmpty(photoPicker)) {
                    photoPicker.setImages(selectedPhotos);
                }
            }
        }
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        // The write bar and the punch button open the same SubmitDialog; commentLabel is passed so
        // it knows the mode, and selectedPhotos and submitContent carry any draft that was not yet
        // posted. Logged-out users are sent to the login screen instead.
        switch (v.getId()) {
            case R.id.title_left:
                onBackPressed();
                break;
            case R.id.write_liuyan_root:
            case R.id.daka_root_shadow:
                UserSessionManager.getInstance();
                if (UserSessionManager.isLoggedIn()) {
                    photoPicker = new SubmitDialog(this, selectedPhotos, submitContent, leaveMessage.commentLabel);
                    photoPicker.show();
                } else {
                    startActivity(new Intent(this, LoginFirstActivity.class));
                }
                break;
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Text typed for the post, set through setSubmitContent; reset to empty after a successful
     * post.
     */
    private String submitContent;

    public void setSubmitContent(String submitContent) {
        this.submitContent = submitContent;
    }

    /**
     * Starts a post: shows a loading text for the label (posting a message for 1, punching in for
     * 0 and 2), clears earlier upload results, then either uploads photos first or goes straight
     * to submitComment. With photos, submitComment runs only when UploadTask posts 0 after the
     * last upload.
     */
    public void submitAction() {
        if (leaveMessage.commentLabel == 1) {
            commonPopUp.showLoadingText("正在留言...");
        } else if (leaveMessage.commentLabel == 2) {
            commonPopUp.showLoadingText("正在打卡...");
        } else if (leaveMessage.commentLabel == 0) {
            commonPopUp.showLoadingText("正在打卡...");
        }
        uploadedUrls.clear();
        if (selectedPhotos.size() > 0) {
            uploadPhotos();
        } else {
            submitComment();
        }
    }

    @Override
    public void onBackPressed() {
        if (pushType == 1) {
            if ("COURSE_COMMENT".equalsIgnoreCase(eventType)) {
                StudyActivity.startStudyActivity(this, index, albumId, false);
            } else if ("AUDIO_COMMENT".equalsIgnoreCase(eventType)) {
                StudyAudioActivity.startStudyAudioActivity(this, albumId);
            }
        }
        super.onBackPressed();
    }

    /**
     * The SubmitDialog from the latest click, replaced on each open; onActivityResult feeds photo
     * changes into it.
     */
    private SubmitDialog photoPicker;

    /**
     * A still-running task is cancelled before the new one starts over the whole selectedPhotos
     * list; the old task's next uploadNext then returns without going on.
     */
    private void uploadPhotos() {
        if (!EmptyUtils.isEmpty(uploadTask) && !uploadTask.isCancelled()) {
            uploadTask.cancel(true);
            uploadTask = null;
        }
        uploadTask = new UploadTask(selectedPhotos);
        uploadTask.execute();
    }

    /**
     * Local file paths or already-remote http URLs in the user's order; the picture list in
     * submitComment follows this order.
     */
    private ArrayList<String> selectedPhotos = new ArrayList<>();
    private HashMap<String, String> uploadedUrls = new HashMap<>();//原图路径/网络路径
    private UploadTask uploadTask;

    /**
     * Uploads the photos one after another through a chain of callbacks rather than a loop:
     * uploadNext picks the entry at uploadIndex, startUpload compresses off the main thread, and
     * uploadToQiniu uploads and on success advances uploadIndex and calls uploadNext again. Past
     * the last entry it posts 0, which starts submitComment; any failure posts -1 and the chain
     * stops there.
     */
    private class UploadTask extends com.common.async.task.BackgroundTask {
        /**
         * The same index picks both the photo in photoPaths and its token in uploadTokens.
         */
        private int uploadIndex = 0;
        private UploadManager qiniuUploader;
        private ArrayList<String> photoPaths;
        private ArrayList<GetUploadTokenData.UploadTokenData.ListBean> uploadTokens;
        private GetUploadTokenData tokenRequest;

        @Override
        protected Object doInBackground() {
            return runUploads();
        }

        public UploadTask(ArrayList<String> photoPaths) {
            this.photoPaths = photoPaths;
            if (qiniuUploader == null) {
                qiniuUploader = new UploadManager(UserSessionManager.uploadConfiguration());
            }
            // total counts every entry, including empty ones uploadNext later skips, so the token
            // at each index belongs to the photo at the same index.
            if (tokenRequest == null) {
                tokenRequest = new GetUploadTokenData();
                tokenRequest.type = "IMAGE";
                tokenRequest.total = this.photoPaths.size();
            }
        }

        /**
         * Returns at once if the task was cancelled, and skips empty paths by recursing. Tokens
         * are requested on the first real photo only; later photos reuse uploadTokens. Example:
         * with paths [a, "", c], a uses token 0, the empty entry is skipped, and c uses token 2.
         */
        private void uploadNext() {
            if (isCancelled()) {
                return;
            }
            if (uploadIndex >= photoPaths.size()) {//上传完了
                mHandler.sendEmptyMessage(0);
                return;
            }
            String last = photoPaths.get(uploadIndex);
            if (EmptyUtils.isEmpty(last)) {
                uploadIndex++;
                uploadNext();
            } else {
                if (EmptyUtils.isNotEmpty(uploadTokens)) {
                    startUpload(uploadTokens.get(uploadIndex), last);
                } else {
                    RequestApi.getInstance().getResToken(tokenRequest, new BaseRequest.BaseResponseListener<GetUploadTokenData.UploadTokenData>() {
                        @Override
                        public void onResponse(BaseRequestData baseRequestData, int errorCode, String errorDesc, BaseResponse<GetUploadTokenData.UploadTokenData> response) {
                            if (errorCode == 0) {
                                uploadTokens = response.data.list;
                                startUpload(uploadTokens.get(uploadIndex), last);
                            } else {
                                mHandler.sendEmptyMessage(-1);
                            }
                        }
                    });
                }
            }
        }

        /**
         * Compression runs in its own background task. A path starting with http counts as already
         * uploaded: it maps to itself in uploadedUrls and the chain moves on without using the
         * token. A local path whose file does not exist posts -1.
         */
        private void startUpload(final GetUploadTokenData.UploadTokenData.ListBean bean, final String originalLocalImg) {
            new com.common.async.task.BackgroundTask() {
                @Override
                protected Object doInBackground() {
                    return compressImage();
                }

                protected Void compressImage() {
                    if (!originalLocalImg.startsWith("http")) {
                        try {
                            final File imgFile = new File(originalLocalImg);
                            if (!EmptyUtils.isNotEmpty(imgFile) || !imgFile.exists()) {
                                mHandler.sendEmptyMessage(-1);
                                return null;
                            }
                            // Compresses into the compress directory with 100 passed to ignoreBy;
                            // the filter leaves empty paths and GIF files uncompressed, and output
                            // files are named by the MD5 of the source path, or an empty name if
                            // hashing yields nothing.
                            top.zibin.luban.Luban.with(PunchActivity.this).load(originalLocalImg).ignoreBy(100).setTargetDir(FileStorage.getCompressDir().getAbsolutePath()).setFocusAlpha(false).filter(new top.zibin.luban.CompressionPredicate() {
                                @Override
                                public boolean apply(String path) {
                                    if (EmptyUtils.isEmpty(path)) {
                                        return false;
                                    }
                                    if (path.toLowerCase().endsWith(".gif")) {
                                        return false;
                                    }
                                    return true;
                                }
                            }).setRenameListener(new top.zibin.luban.OnRenameListener() {
                                @Override
                                public String rename(String filePath) {
                                    String newFileName = CommonUtils.md5(filePath);
                                    if (EmptyUtils.isEmpty(newFileName)) {
                                        newFileName = "";
                                    }
                                    return newFileName;
                                }
                            }).setCompressListener(new top.zibin.luban.OnCompressListener() {

                                @Override
                                public void onSuccess(File file) {
                                    // Uploads the compressed copy but keys the result by the
                                    // original path, because submitComment looks pictures up by
                                    // the entries of selectedPhotos.
                                    uploadToQiniu(file.getAbsolutePath(), bean, originalLocalImg);
                                }

                                @Override
                                public void onError(Throwable e) {
                                    // A compression error falls back to uploading the original
                                    // file, so the post goes on uncompressed rather than failing.
                                    uploadToQiniu(originalLocalImg, bean, originalLocalImg);
                                }

                                @Override
                                public void onStart() {

                                }
                            }).launch();
                        } catch (Exception e) {
                            ThrowableExtension.printStackTrace(e);
                            mHandler.sendEmptyMessage(-1);
                        }
                    } else {
                        uploadedUrls.put(originalLocalImg, originalLocalImg);
                        uploadIndex++;
                        uploadNext();
                    }
                    return null;
                }

            }.execute();
        }

        /**
         * Decodes the file to a Bitmap only to read its width and height; the progress handler
         * does nothing. The uploaded name is read back from the response's key field.
         */
        private void uploadToQiniu(String filePath, GetUploadTokenData.UploadTokenData.ListBean bean, final String originalLocalImg) {
            File face = new File(filePath);
            UploadOptions uploadOption = new UploadOptions(null, null, false,
                    new com.qiniu.android.storage.UpProgressHandler() {
                        @Override
                        public void progress(String key, double percent) {

                        }
                    }, null);
            final Bitmap bitmap = BitmapFactory.decodeFile(filePath);

            qiniuUploader.put(face, null, bean.token, new UpCompletionHandler() {
                @Override
                public void complete(String key, com.qiniu.android.http.ResponseInfo info, JSONObject response) {
                    // Success needs both an OK response and a decodable image; otherwise, or when
                    // the response has no key field, -1 ends the chain.
                    if (info.isOK() && bitmap != null) {
                        try {
                            String path = "https://img3.images.example/" + response.getString("key");
                            // 地址后附带图片宽高
                            path = path + "?" + bitmap.getWidth() + "x" + bitmap.getHeight();
                            // Example: a 640 by 480 image stores "<base>/<key>?640x480" under the
                            // original path; submitComment later splits the suffix back into width
                            // and height.
                            uploadedUrls.put(originalLocalImg, path);
                            uploadIndex++;
                            uploadNext();
                        } catch (JSONException e) {
                            ThrowableExtension.printStackTrace(e);
                            mHandler.sendEmptyMessage(-1);
                        }
                    } else {
                        mHandler.sendEmptyMessage(-1);
                    }
                }
            }, uploadOption);
        }

        /**
         * Only starts the chain; the remaining steps run in callbacks, so doInBackground returns
         * before the uploads finish.
         */
        protected Void runUploads() {
            uploadNext();
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(labelReceiver);
        SubmitDialog.dismiss();
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 0:
                submitComment();
                break;
            case 1:
                // The draft is cleared, the popup closed and a full refresh started; scrollToTop
                // makes onLoadSuccess jump to the new entry and broadcast the reloaded settings.
                // The toast is chosen from commentLabel as it stands before the refresh returns.
                scrollToTop = true;
                selectedPhotos.clear();
                submitContent = "";
                commonPopUp.dismiss();
                refreshData();
                if (leaveMessage.commentLabel == 1) {
                    showSubmitToast(this, "留言提交成功", true);
                } else if (leaveMessage.commentLabel == 2) {
                    showSubmitToast(this, "打卡成功", true);
                } else if (leaveMessage.commentLabel == 0) {
                    showSubmitToast(this, "打卡成功", true);
                }
                break;
            case -1:
                commonPopUp.dismiss();
                T.showShort(this, "上传图片失败");
                break;
            case -2:
            case -3:
                commonPopUp.dismiss();
                T.showShort(this, (String) msg.obj);
                break;
            case 201:
                Bundle bundle = msg.getData();
                // Keeps the optimistic liked flag and takes likeCount from the server for the row
                // at the position stored when the request was made.
                int likePosition = bundle.getInt("position");
                int likeCount = bundle.getInt("likecount");
                GetAlbumCommentData.AlbumCommentData.DataBean item = commentAdapter.getItem(likePosition);
                item.hasLiked = true;
                item.likeCount = likeCount;
                commentAdapter.replaceItem(likePosition, item);
                break;
            case 202:
            case 204:
                T.showShort(this, (String) msg.obj);
                break;
            case 203:
                bundle = msg.getData();
                likePosition = bundle.getInt("position");
                likeCount = bundle.getInt("likecount");
                item = commentAdapter.getItem(likePosition);
                item.hasLiked = false;
                item.likeCount = likeCount;
                commentAdapter.replaceItem(likePosition, item);
                break;
            case 205:
                applyCommentLabel();
                break;
            case 206:
                // After a removal only the settings are reloaded, since the row was already
                // removed locally; the pending flag makes the following applyCommentLabel
                // broadcast them.
                labelRefreshPending = true;
                loadLeaveMessage(false);
                break;
        }
    }

    /**
     * Builds the post body: recId on recommendation pages, courseId otherwise. content is JSON
     * with optional text and, when anything was uploaded, a pictures array; each URL's "?WxH"
     * suffix is split into width and height. Example: "u?640x480" gives width 640, height 480, url
     * "u". A URL with nothing after "?", or a size that does not parse as two integers, adds no
     * entry. The JSON is then converted to ClockDataBean for the request.
     */
    private void submitComment() {
        ClockData clockRequst = new ClockData();
        if (pageType == 2) {
            clockRequst.recId = albumId;
        } else {
            clockRequst.courseId = courseId;
        }
        JSONObject clockContent = new JSONObject();
        try {
            if (EmptyUtils.isNotEmpty(submitContent)) {
                clockContent.put("text", submitContent);
            }
            if (uploadedUrls.size() > 0) {
                JSONArray pictures = new JSONArray();
                // Walking selectedPhotos rather than the map keeps pictures in the user's order,
                // since HashMap iteration order is not defined.
                for (int i = 0; i < selectedPhotos.size(); i++) {
                    if (uploadedUrls.get(selectedPhotos.get(i)) != null && uploadedUrls.get(selectedPhotos.get(i)).length() > 0) {
                        String path = uploadedUrls.get(selectedPhotos.get(i));
                        int index = path.lastIndexOf("?");
                        // Requires at least one character after "?"; an index of -1 means there is
                        // no suffix at all.
                        if (index >= 0 && index < path.length() - 1) {
                            String param = path.substring(index + 1);
                            LogUtils.log(path);
                            path = path.substring(0, index);
                            String[] ss = param.split("x");
                            LogUtils.log(path + " " + param);
                            if (ss.length >= 2) {
                                try {
                                    int width = Integer.parseInt(ss[0]);
                                    int height = Integer.parseInt(ss[1]);
                                    JSONObject p = new JSONObject();
                                    p.put("width", width);
                                    p.put("height", height);
                                    p.put("url", path);
                                    pictures.put(p);
                                } catch (Exception e) {
                                    ThrowableExtension.printStackTrace(e);
                                }
                            }
                        }
                    }
                }
                clockContent.put("pictures", pictures);
            }

        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        LogUtils.log(clockContent.toString());
        clockRequst.content = JSONHelper.parseObject(clockContent.toString(), ClockData.ClockDataBean.class);
        clockRequst.toParams();

        // Response codes: 0 posts 1, 3 posts -2 with the server text as given, and any other code
        // posts -3 with the server text or a default failure text when that is empty.
        if (pageType == 2) {
            addJsonRequest(RequestApi.getInstance().postRecComment(clockRequst, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                @Override
                public void onResponse(BaseRequestData baseRequestData, int errorCode, String errorDesc, BaseResponse<BaseResponseData> response) {
                    if (errorCode == 0) {
                        mHandler.sendEmptyMessage(1);
                    } else if (errorCode == 3) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = -2;
                        msg.obj = errorDesc;
                        mHandler.sendMessage(msg);
                    } else {
                        Message msg = mHandler.obtainMessage();
                        msg.what = -3;
                        msg.obj = errorDesc == null || errorDesc.length() <= 0 ? "打卡失败" : errorDesc;
                        mHandler.sendMessage(msg);
                    }
                }
            }));
        } else {
            addJsonRequest(RequestApi.getInstance().postCourseComment(clockRequst, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                @Override
                public void onResponse(BaseRequestData baseRequestData, int errorCode, String errorDesc, BaseResponse<BaseResponseData> response) {
                    if (errorCode == 0) {
                        mHandler.sendEmptyMessage(1);
                    } else if (errorCode == 3) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = -2;
                        msg.obj = errorDesc;
                        mHandler.sendMessage(msg);
                    } else {
                        Message msg = mHandler.obtainMessage();
                        msg.what = -3;
                        msg.obj = errorDesc == null || errorDesc.length() <= 0 ? "打卡失败" : errorDesc;
                        mHandler.sendMessage(msg);
                    }
                }
            }));
        }

    }

    /**
     * Takes the settings broadcast only when both ids match this page and data is present, then
     * reapplies the label; a punch made on another screen for the same lesson thereby switches
     * this screen's button to its done style.
     */
    private class LabelRefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welrovex.danke.commentlabelrefresh".equals(action)) {
                GetLeaveMessageData.LeaveMessageData tempMessageData = (GetLeaveMessageData.LeaveMessageData) intent.getSerializableExtra("leaveMessageData");
                long tempalbumId = intent.getLongExtra("albumId", -1);
                long tempcourseId = intent.getLongExtra("courseId", -1);
                if (tempalbumId == albumId && tempcourseId == courseId && EmptyUtils.isNotEmpty(tempMessageData)) {
                    leaveMessage = tempMessageData;
                    applyCommentLabel();
                }
            }
        }
    }

    /**
     * 点赞
     */
    private BaseJsonRequest<BaseResponseData> likeRequest;

    /**
     * 取消点赞
     */
    private BaseJsonRequest<BaseResponseData> cancelLikeRequest;

    /**
     * 删除留言
     */
    private BaseJsonRequest<BaseResponseData> removeRequest;


    @Override
    public void onPunchLikeSelect(boolean like, int position, long id) {
        UserSessionManager.getInstance();
        if (UserSessionManager.isLoggedIn()) {
            if (like) {
                GetAlbumCommentData.AlbumCommentData.DataBean item = commentAdapter.getItem(position);
                item.hasLiked = true;
                commentAdapter.replaceItem(position, item);
                likeComment(position, id);
            } else {
                GetAlbumCommentData.AlbumCommentData.DataBean item = commentAdapter.getItem(position);
                item.hasLiked = false;
                commentAdapter.replaceItem(position, item);
                cancelLike(position, id);
            }
        } else {
            startActivity(new Intent(this, LoginFirstActivity.class));
        }
    }


    /**
     * Calls destory on the previous unlike request, if any, before replacing it, and picks the rec
     * or course endpoint by page type. Success posts 203 with position and the new likeCount;
     * failure posts 204 with the server text or a default.
     */
    private void cancelLike(final int position, long commentId) {
        PostCommentLikeData data = new PostCommentLikeData();
        data.commentId = commentId;
        data.toParams();
        if (EmptyUtils.isNotEmpty(cancelLikeRequest)) {
            cancelLikeRequest.destory();
        }
        if (pageType == 2) {
            cancelLikeRequest = RequestApi.getInstance().unlikeRecComment(data, new BaseRequest.BaseResponseListener<PostCommentLikeData.CommentLikeData>() {
                @Override
                public void onResponse(BaseRequestData baseRequestData, int errorCode, String errorDesc, BaseResponse<PostCommentLikeData.CommentLikeData> response) {
                    Message msg = mHandler.obtainMessage();
                    if (errorCode == 0) {
                        PostCommentLikeData.CommentLikeData likeData = response.data;
                        msg.what = 203;
                        Bundle bundle = new Bundle();
                        bundle.putInt("position", position);
                        bundle.putInt("likecount", likeData.likeCount);
                        msg.setData(bundle);
                    } else {
                        msg.what = 204;
                        msg.obj = errorDesc == null || errorDesc.length() <= 0 ? "取消点赞失败" : errorDesc;
                    }
                    mHandler.sendMessage(msg);
                }
            });
        } else {
            cancelLikeRequest = RequestApi.getInstance().unlikeCourseComment(data, new BaseRequest.BaseResponseListener<PostCommentLikeData.CommentLikeData>() {
                @Override
                public void onResponse(BaseRequestData baseRequestData, int errorCode, String errorDesc, BaseResponse<PostCommentLikeData.CommentLikeData> response) {
                    Message msg = mHandler.obtainMessage();
                    if (errorCode == 0) {
                        PostCommentLikeData.CommentLikeData likeData = response.data;
                        msg.what = 203;
                        Bundle bundle = new Bundle();
                        bundle.putInt("position", position);
                        bundle.putInt("likecount", likeData.likeCount);
                        msg.setData(bundle);
                    } else {
                        msg.what = 204;
                        msg.obj = errorDesc == null || errorDesc.length() <= 0 ? "取消点赞失败" : errorDesc;
                    }
                    mHandler.sendMessage(msg);
                }
            });
        }
    }

    /**
     * Same shape as cancelLike but with its own request field, so a like and an unlike can be
     * pending together; success posts 201 and failure 202.
     */
    private void likeComment(final int position, long commentId) {
        PostCommentLikeData data = new PostCommentLikeData();
        data.commentId = commentId;
        data.toParams();
        if (EmptyUtils.isNotEmpty(likeRequest)) {
            likeRequest.destory();
        }
        if (pageType == 2) {
            likeRequest = RequestApi.getInstance().likeRecComment(data, new BaseRequest.BaseResponseListener<PostCommentLikeData.CommentLikeData>() {
                @Override
                public void onResponse(BaseRequestData baseRequestData, int errorCode, String errorDesc, BaseResponse<PostCommentLikeData.CommentLikeData> response) {
                    Message msg = mHandler.obtainMessage();
                    if (errorCode == 0) {
                        PostCommentLikeData.CommentLikeData likeData = response.data;
                        msg.what = 201;
                        Bundle bundle = new Bundle();
                        bundle.putInt("position", position);
                        bundle.putInt("likecount", likeData.likeCount);
                        msg.setData(bundle);
                    } else {
                        msg.what = 202;
                        msg.obj = errorDesc == null || errorDesc.length() <= 0 ? "点赞失败" : errorDesc;
                    }
                    mHandler.sendMessage(msg);
                }
            });
        } else {
            likeRequest = RequestApi.getInstance().likeCourseComment(data, new BaseRequest.BaseResponseListener<PostCommentLikeData.CommentLikeData>() {
                @Override
                public void onResponse(BaseRequestData baseRequestData, int errorCode, String errorDesc, BaseResponse<PostCommentLikeData.CommentLikeData> response) {
                    Message msg = mHandler.obtainMessage();
                    if (errorCode == 0) {
                        PostCommentLikeData.CommentLikeData likeData = response.data;
                        msg.what = 201;
                        Bundle bundle = new Bundle();
                        bundle.putInt("position", position);
                        bundle.putInt("likecount", likeData.likeCount);
                        msg.setData(bundle);
                    } else {
                        msg.what = 202;
                        msg.obj = errorDesc == null || errorDesc.length() <= 0 ? "点赞失败" : errorDesc;
                    }
                    mHandler.sendMessage(msg);
                }
            });
        }
    }

    /**
     * Success posts 206, which reloads the settings; failure posts 202 with the server text or a
     * default text.
     */
    private void removeComment(final int position, long commentId) {
        PostCommentRemoveData data = new PostCommentRemoveData();
        data.commentId = commentId;
        data.toParams();
        if (EmptyUtils.isNotEmpty(removeRequest)) {
            removeRequest.destory();
        }
        if (pageType == 2) {
            removeRequest = RequestApi.getInstance().removeRecComment(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                @Override
                public void onResponse(BaseRequestData baseRequestData, int errorCode, String errorDesc, BaseResponse<BaseResponseData> response) {
                    Message msg = mHandler.obtainMessage();
                    if (errorCode == 0) {
                        msg.what = 206;
                    } else {
                        msg.what = 202;
                        msg.obj = errorDesc == null || errorDesc.length() <= 0 ? "删除失败" : errorDesc;
                    }
                    mHandler.sendMessage(msg);
                }
            });
        } else {
            removeRequest = RequestApi.getInstance().removeCourseComment(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                @Override
                public void onResponse(BaseRequestData baseRequestData, int errorCode, String errorDesc, BaseResponse<BaseResponseData> response) {
                    Message msg = mHandler.obtainMessage();
                    if (errorCode == 0) {
                        msg.what = 206;
                    } else {
                        msg.what = 202;
                        msg.obj = errorDesc == null || errorDesc.length() <= 0 ? "删除失败" : errorDesc;
                    }
                    mHandler.sendMessage(msg);
                }
            });
        }
    }

    @Override
    public void onPunchRemove(final int position, final GetAlbumCommentData.AlbumCommentData.DataBean item) {
        NetStorageDialog2 finishDialog = new NetStorageDialog2(this, leaveMessage.commentLabel);
        finishDialog.setListener(new NetStorageDialog2.Listener() {
            @Override
            public void onConfirm() {
                commentAdapter.removeItem(item);
                updateEmptyState();
                removeComment(position, item.id);
            }

            @Override
            public void onCancel() {

            }
        });
        finishDialog.show();
    }
}
