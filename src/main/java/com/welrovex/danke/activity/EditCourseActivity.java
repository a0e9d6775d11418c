/*
 * Lets the author of a course album edit it: the cover, the title, the lesson list and its order,
 * the editable flag, and the steps that lead to publishing. The album either arrives as a
 * serialized CreateCourseResponse or is fetched by id in loadCourse. Most edits are RequestApi
 * calls whose success reloads the album and broadcasts a refresh. The courseResponse field is the
 * shared state: bindCourse renders it, click handlers and dialogs read it, and drag swaps reorder
 * its lesson list in place. A cover image goes through a chain of background steps (upload token,
 * Luban compression, Qiniu upload, updateCourseCover), and child screens report back through
 * onActivityResult by request code.
 */
package com.welrovex.danke.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.EditCourseAdapter;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.bean.VideoPlayerSettingBean;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.global.CourseDeleteDialog;
import com.welrovex.danke.global.CourseMoreDialog;
import com.welrovex.danke.global.CourseNameDialog;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.global.SelectImageUploadTypeDialog;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.AddCourseData;
import com.welrovex.danke.net.data.CourseChangeFileData;
import com.welrovex.danke.net.data.CourseEditableData;
import com.welrovex.danke.net.data.CreateCourseData;
import com.welrovex.danke.net.data.DeleteCourseData;
import com.welrovex.danke.net.data.GetCreatedCourseData;
import com.welrovex.danke.net.data.GetPanAllFileData;
import com.welrovex.danke.net.data.GetUploadTokenData;
import com.welrovex.danke.net.data.GetVideoDetailData;
import com.welrovex.danke.net.data.GetVideoPlayAuthRequest;
import com.welrovex.danke.net.data.ModiryCourseCoverData;
import com.welrovex.danke.net.data.RenameAlbumData;
import com.welrovex.danke.net.data.RenameCourseData;
import com.welrovex.danke.net.data.ReorderCoursesData;
import com.welrovex.danke.other.KeyboardHelper;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.danke.widget.AliDetailVideoPlayer;
import com.welrovex.danke.widget.DragSwipeCallback;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.danke.widget.ItemActionHelper;
import com.welrovex.danke.widget.ItemActionListener;
import com.welrovex.danke.widget.alivideo.AliDemandVideoPlayer;
import com.welrovex.danke.widget.alivideo.FullscreenDetailController;
import com.welrovex.danke.widget.alivideo.NoOpVideoListener;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.bumptech.glide.Glide;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The three interfaces feed this screen from outside. Messages sent to mainHandler arrive in
 * handleMessage, keyboard show and hide events toggle the bottom bar and commit a title edit, and
 * item actions from the drag helper and adapter land in onItemSwapped, onItemDeleted and
 * onItemDone.
 */
public class EditCourseActivity extends BaseActivity implements MessageHandlerCallback, KeyboardHelper.KeyboardListener, ItemActionListener {

    private FrameLayout coverLayout;
    private ImageView coverImage;
    private TextView selectCoverText;
    private TextView uploadCoverText;
    private EditText nameEdit;
    private RecyclerView coursesRecycler;
    private TextView panText;
    private TextView previewText;
    private TextView settingText;
    private TextView introduceText;
    private TextView posterText;
    private TextView sortText;

    private LinearLayout addLayout;
    private TextView coverTitleText;
    private TextView addText;
    private ImageView editableIcon;
    private TextView editableText;
    private LinearLayout coursesLayout;
    private LinearLayout bottomBar;
    private TextView rightTitleText;

    private EmptyView emptyView;
    private KeyboardHelper keyboardHelper;
    private EditCourseAdapter courseAdapter;
    private DragSwipeCallback touchCallback;

    private CourseChangeReceiver courseChangeReceiver;

    private AliDetailVideoPlayer videoPlayer;

    /**
     * Shared album state. It is null until initData receives it or loadCourse fills it, and
     * loadCourse replaces the whole object on each successful load. Click handlers dereference it
     * directly, so they rely on a load having succeeded before the user taps.
     */
    private CreateCourseData.CreateCourseResponse courseResponse;

    /**
     * Album id used by loadCourse and setCourseEditable. initData takes it from courseResponse.id
     * or from the albumId extra. When neither extra is present it keeps the field default of 0.
     */
    private long albumId;
    /**
     * Gates the preview and poster buttons. It is read from the launch extra and set to true by
     * CourseChangeReceiver when a refresh names this album.
     */
    private boolean published = false;

    /**
     * Lesson whose media file is being replaced. When the cloud-pan pick returns, a non-null value
     * means change that lesson's file, and null means add a new lesson. The add button clears it
     * before picking, the more-dialog's change action sets it, and a cancelled pick clears it
     * again.
     */
    private CreateCourseData.CourseBean selectedCourse;

    /**
     * Network and upload callbacks use this to reach the UI. They call post for one-off Runnables
     * and sendEmptyMessage for the codes that handleMessage understands.
     */
    private final HandlerHolder.WeakHandler mainHandler = new HandlerHolder.WeakHandler(this);

    /**
     * Opens the editor with an album that is already loaded, so initData binds it at once without
     * a request. The published extra is not set, so published starts false.
     */
    public static void actionToEditCourseActivity(Context context, CreateCourseData.CreateCourseResponse courseResponse) {
        Intent intent = new Intent(context, EditCourseActivity.class);
        intent.putExtra("data", courseResponse);
        context.startActivity(intent);
    }

    /**
     * Opens the editor by album id. loadCourse then fetches the album, and published decides
     * whether preview and poster are offered.
     */
    public static void actionToEditCourseActivity(Context context, long id, boolean published) {
        Intent intent = new Intent(context, EditCourseActivity.class);
        intent.putExtra("albumId", id);
        intent.putExtra("published", published);
        context.startActivity(intent);
    }

    @Override
    public void handleMessage(Message msg) {
        // What 0 is sent by loadCourse once courseResponse has been replaced, so rendering always
        // runs on the handler's thread. What -1 is sent by both upload tasks on a token failure, a
        // missing file, an exception or a failed upload.
        if (msg.what == 0) {
            bindCourse();
        } else if (msg.what == -1) {
            T.showShort(EditCourseActivity.this, "上传图片失败");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. initView binds the views and builds the adapter,
        // emptyView and keyboardHelper, and initData may render straight into them
        // through bindCourse.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_course);
        initView();
        initData();
        // The player wrapper is created after the views are set up. The lifecycle and play
        // handlers fetch its current player each time they need it.
        videoPlayer = new AliDetailVideoPlayer(this);
        courseChangeReceiver = new CourseChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welrovex.danke.refreshcreatedcourseaction");
        filter.addAction("com.welrovex.danke.changealbumtopcoveraction");
        // The receiver listens for album refreshes and top-cover changes from other screens.
        // onDestroy unregisters it.
        registerReceiver(courseChangeReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The keyboard listener is attached again on every resume rather than once in initView.
        keyboardHelper.setKeyboardListener(this);
        // Playback is touched only while a fullscreen player is showing. Otherwise no player is
        // looked up, so the cast is not reached.
        if(FullscreenDetailController.isFullscreenShowing(this)){
            AliDemandVideoPlayer player = (AliDemandVideoPlayer) videoPlayer.getCurrentPlayer();
            player.resumePlayback();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(FullscreenDetailController.isFullscreenShowing(this)){
            AliDemandVideoPlayer player = (AliDemandVideoPlayer) videoPlayer.getCurrentPlayer();
            player.setPaused(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(courseChangeReceiver!=null){
            unregisterReceiver(courseChangeReceiver);
        }
    }

    /**
     * Renders courseResponse into the views after first filling in two defaults. It runs from
     * initData for a passed-in album and from handleMessage after every load, so it must tolerate
     * being called repeatedly on the same views.
     */
    private void bindCourse() {
        // EmptyView state 3 is set before each load and on retry, state 2 once the album is bound,
        // and state 1 when a load fails.
        emptyView.setState(2);
        // An empty background takes the first preset, and an empty coverText takes the title. Both
        // are written into courseResponse, so a later updateCourseCover sends them. Example: no
        // background with presets [p1, p2] gives p1.
        if(TextUtils.isEmpty(courseResponse.coverBackgroundUrl) && courseResponse.presetBackgroundUrls != null && courseResponse.presetBackgroundUrls.length > 0){
            courseResponse.coverBackgroundUrl = courseResponse.presetBackgroundUrls[0];
        }
        if(TextUtils.isEmpty(courseResponse.coverText)){
            courseResponse.coverText = courseResponse.title;
        }

        // The same icon and alpha pair, 1.0 on and 0.3 off, is set again in setCourseEditable
        // after a successful toggle.
        if(courseResponse.editable) {
            editableIcon.setImageResource(R.drawable.pay_check_true);
            editableIcon.setAlpha(1.0f);
        } else {
            editableIcon.setImageResource(R.drawable.pay_check_false);
            editableIcon.setAlpha(0.3f);
        }
        // The adapter receives the type, the edit-text flag and the list itself, then redraws the
        // whole list because anything may have changed since the last load.
        courseAdapter.setCourseType(courseResponse.type);
        courseAdapter.setShowEditText(courseResponse.editable);
        courseAdapter.setCourses(courseResponse.courses);
        courseAdapter.notifyDataSetChanged();

        // A null or empty lesson list hides both the section and the recycler.
        if(courseResponse.courses != null && courseResponse.courses.size() > 0){
            coursesLayout.setVisibility(View.VISIBLE);
            coursesRecycler.setVisibility(View.VISIBLE);
        } else {
            coursesLayout.setVisibility(View.GONE);
            coursesRecycler.setVisibility(View.GONE);
        }

        // A set coverUrl is shown alone with the title overlay hidden. Without it, the background
        // is shown with coverText over it, and that composed frame is what BitmapUploadTask
        // renders and uploads when publishing.
        if(!TextUtils.isEmpty(courseResponse.coverUrl)){
            Glide.with(this).load(courseResponse.coverUrl).into(coverImage);
            coverTitleText.setVisibility(View.GONE);
        } else {
            Glide.with(this).load(courseResponse.coverBackgroundUrl).into(coverImage);
            coverTitleText.setVisibility(View.VISIBLE);
            coverTitleText.setText(courseResponse.coverText);
        }
        nameEdit.setText(courseResponse.title);
        // Only VIDEO and AUDIO albums show the editable toggle, and TEXT hides it. A type matching
        // none of the three leaves the label and toggle as they were.
        if("VIDEO".equalsIgnoreCase(courseResponse.type)){
            addText.setText("添加一节视频课");
            editableIcon.setVisibility(View.VISIBLE);
            editableText.setVisibility(View.VISIBLE);
        } else if("AUDIO".equalsIgnoreCase(courseResponse.type)){
            addText.setText("添加一节音频课");
            editableIcon.setVisibility(View.VISIBLE);
            editableText.setVisibility(View.VISIBLE);
        } else if("TEXT".equalsIgnoreCase(courseResponse.type)){
            addText.setText("添加一节图文课");
            editableIcon.setVisibility(View.GONE);
            editableText.setVisibility(View.GONE);
        }

        rightTitleText.setBackgroundResource(R.drawable.common_blue_selector);
    }

    /**
     * The serialized response wins over the albumId extra. With only an id, courseResponse stays
     * null and loadCourse runs; with neither, albumId stays 0 and that id is requested.
     */
    private void initData() {
        if(getIntent().getSerializableExtra("data")!= null){
            courseResponse = (CreateCourseData.CreateCourseResponse) getIntent().getSerializableExtra("data");
            albumId = courseResponse.id;
        } else if(getIntent().getLongExtra("albumId", -1)!=-1){
            albumId = getIntent().getLongExtra("albumId", -1);
        }
        published = getIntent().getBooleanExtra("published", false);
        if(courseResponse == null) {
            loadCourse();
        } else {
            bindCourse();
        }
    }

    /**
     * Binds every view and wires the click handlers. No handler here runs until the user taps, and
     * almost all of them read courseResponse, which by then must be loaded.
     */
    private void initView() {
        rightTitleText = (TextView) findViewById(R.id.title_right_text);
        rightTitleText.setText("发布课程");
        rightTitleText.setTextColor(Color.WHITE);
        rightTitleText.setBackgroundResource(R.drawable.common_blue_selector);
        rightTitleText.setVisibility(View.VISIBLE);
        rightTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // The cast requires title_right_text to sit in a RelativeLayout; any other parent throws
        // ClassCastException here.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rightTitleText.getLayoutParams();
        params.topMargin = CommonUtils.dpToPx(8.0f);
        params.bottomMargin = CommonUtils.dpToPx(8.0f);
        params.rightMargin = CommonUtils.dpToPx(20.0f);
        rightTitleText.setOnClickListener((new View.OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View v) {
                // Publishing checks three things in turn: settings, then the introduction page,
                // then the cover. Without a coverUrl, the current cover frame is rendered and
                // uploaded, and publishing continues from updateCourseCover once the server
                // accepts it. The title and detail checks run only when a coverUrl already exists.
                if(courseResponse.config == null){
                    T.showShort(EditCourseActivity.this, "请先编辑课程设置");
                } else {
                    if(TextUtils.isEmpty(courseResponse.topUrl)){
                        T.showShort(EditCourseActivity.this, "请先编辑课程介绍页");
                    } else {
                        if(TextUtils.isEmpty(courseResponse.coverUrl)){
                            new BitmapUploadTask(viewConversionBitmap(coverLayout)).execute();
                        } else {
                            if(EmptyUtils.isEmpty(courseResponse.title)){
                                T.showShort(EditCourseActivity.this, "请编辑课程名");
                            } else if(EmptyUtils.isEmpty(courseResponse.detail)){
                                T.showShort(EditCourseActivity.this, "请完善课程介绍页后发布课程");
                            } else {
                                // Passes the lesson total from config and the current time.
                                // Request code 1028 comes back to onActivityResult, where an OK
                                // result closes this screen.
                                PublishAlbumActivity.startPublishAlbumActivity(EditCourseActivity.this, courseResponse.id, courseResponse.config.totalCount , System.currentTimeMillis(), 1028);
                            }
                        }
                    }
                }
                // Each click handler reports the tap to the SensorsData tracker after doing its
                // own work.
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        }));

        findViewById(R.id.title_left).setOnClickListener((new View.OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View v) {
                finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        }));

        coverLayout = (FrameLayout)findViewById(R.id.aec_fl_cover);
        // The cover height is the first element of getScreenSize() scaled by 211/375 with integer
        // division. Example: 1080 gives 1080 * 211 / 375 = 227880 / 375 = 607 px.
        coverLayout.getLayoutParams().height =  (CommonUtils.getScreenSize()[0]) * 211 / 375;
        coverImage = (ImageView) findViewById(R.id.aec_iv_cover);
        selectCoverText = (TextView)findViewById(R.id.aec_tv_selelct_cover);
        uploadCoverText = (TextView)findViewById(R.id.aec_tv_upload_cover);
        nameEdit = (EditText) findViewById(R.id.aec_et_name);
        coursesRecycler = (RecyclerView) findViewById(R.id.aec_recycler_courses);
        panText = (TextView) findViewById(R.id.aec_tv_pan);
        previewText = (TextView) findViewById(R.id.aec_tv_preview);
        settingText = (TextView) findViewById(R.id.aec_tv_setting);
        introduceText = (TextView) findViewById(R.id.aec_tv_introduce);
        posterText = (TextView) findViewById(R.id.aec_tv_poster);
        sortText = (TextView) findViewById(R.id.aec_tv_sort);

        addLayout = (LinearLayout) findViewById(R.id.aec_ll_add);
        // A light grey background with 8 dp rounded corners for the add-lesson row.
        RoundCornerDrawable addDrawable = new RoundCornerDrawable(Color.parseColor("#f5f5f5"));
        addDrawable.setType(0);
        addDrawable.setCorner(CommonUtils.dpToPx(8.0f));
        addLayout.setBackground(addDrawable);

        coverTitleText = (TextView) findViewById(R.id.aec_tv_title);
        addText = (TextView) findViewById(R.id.aec_tv_add);
        editableIcon = (ImageView) findViewById(R.id.aec_iv_editable);
        editableText = (TextView) findViewById(R.id.aec_tv_editable);
        coursesLayout = (LinearLayout) findViewById(R.id.aec_ll_courses);
        bottomBar = (LinearLayout)findViewById(R.id.aec_ll_bottom_bar);


        sortText.setOnClickListener(new View.OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View v) {
                // Sort mode is the adapter's drag flag flipped. Entering sort mode hides the
                // editable toggle so it cannot be tapped mid-sort.
                boolean isDragable = !courseAdapter.isDragable();
                if(isDragable){
                    sortText.setText("完成调序");
                    editableIcon.setVisibility(View.GONE);
                    editableText.setVisibility(View.GONE);
                } else {
                    if("VIDEO".equalsIgnoreCase(courseResponse.type) || "AUDIO".equalsIgnoreCase(courseResponse.type)){
                        editableIcon.setVisibility(View.VISIBLE);
                        editableText.setVisibility(View.VISIBLE);
                    }
                    sortText.setText("调整顺序");
                    reorderCourses();
                }
                // The callback and the adapter must change together. One enables long-press
                // dragging, and the other shows the list in drag state.
                touchCallback.setLongPressDragEnabled(isDragable);
                courseAdapter.setDragable(isDragable);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        addLayout.setOnClickListener(new View.OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View v) {
                // Media lessons start with a cloud-pan pick. Clearing selectedCourse makes the
                // returning result add a lesson rather than replace one. A text lesson only needs
                // a name, which goes straight to addCourse.
                if("VIDEO".equalsIgnoreCase(courseResponse.type)){
                    selectedCourse = null;
                    CloudPanActivity.startCloudPanSelectMode(EditCourseActivity.this, "VIDEO", 1);
                } else if("AUDIO".equalsIgnoreCase(courseResponse.type)){
                    selectedCourse = null;
                    CloudPanActivity.startCloudPanSelectMode(EditCourseActivity.this, "AUDIO", 1);
                } else if("TEXT".equalsIgnoreCase(courseResponse.type)){
                    new CourseNameDialog(EditCourseActivity.this, "", new CourseNameDialog.OnNameSubmitListener() {
                        @Override
                        public void onSubmit(String name) {
                            addCourse(name);
                        }
                    }, "请输入本节课名称").show();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        selectCoverText.setOnClickListener(new View.OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View v) {
                // The cover editor returns as 1026, which reloads the album and broadcasts a
                // refresh.
                EditCoverActivity.actionToEditTopCoverActivity(EditCourseActivity.this, courseResponse, 1026);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        uploadCoverText.setOnClickListener(new View.OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View v) {
                // Both choices end in the crop screen. Photos returns as 1024 with paths, while a
                // pan image comes back as 1002 and is downloaded and saved first. The crop result
                // 1025 then starts CoverUploadTask.
                new SelectImageUploadTypeDialog(EditCourseActivity.this, new SelectImageUploadTypeDialog.UploadTypeListener() {
                    @Override
                    public void onPhotos() {
                        // The picker's result comes back as 1024, with the chosen paths under
                        // "selects".
                        PhotoPickerActivity.actionToStartPhotoPickerActivity(EditCourseActivity.this, false, false, 1, 1, false, 1024, 0, 0, false);
                    }

                    @Override
                    public void onPan() {
                        CloudPanActivity.startCloudPanSelectMode(EditCourseActivity.this, "IMAGE", 1);
                    }
                }).show();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        panText.setOnClickListener((new View.OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View v) {
                CloudPanActivity.startCloudPanActivity(EditCourseActivity.this);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        }));
        previewText.setOnClickListener(new View.OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View v) {
                // Preview and poster depend only on the published flag, which is set at launch or
                // by the refresh receiver. They do not depend on anything in courseResponse.
                if(published){
                    CommonBrowseActivity.startCommonBrowseActivity(EditCourseActivity.this, courseResponse.previewUrl, "");
                } else {
                    T.showShort(EditCourseActivity.this, "请先发布课程后再预览");
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        settingText.setOnClickListener(new View.OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View v) {
                // The settings screen returns as 1027, which reloads the album so the new config,
                // needed for publishing, is bound.
                CourseSettingActivity.actionToCourseSettingActivity(EditCourseActivity.this, courseResponse, 1027);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        introduceText.setOnClickListener(new View.OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View v) {
                EditAlbumDetailActivity.startEditAlbumDetailActivity(EditCourseActivity.this, courseResponse);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        posterText.setOnClickListener(new View.OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View v) {
                if(published){
                    CoursePosterActivity.actionToCoursePosterActivity(EditCourseActivity.this, courseResponse.id);
                } else {
                    T.showShort(EditCourseActivity.this, "请先发布课程后再查看海报");
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        // The icon and its label share one listener. It sends the flipped value, and
        // courseResponse.editable and the icon change only after the server accepts the change.
        View.OnClickListener editableClickListener = new View.OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View v) {
                boolean newStatus = !courseResponse.editable;
                setCourseEditable(newStatus);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        };

        editableIcon.setOnClickListener(editableClickListener);
        editableText.setOnClickListener(editableClickListener);

        courseAdapter = new EditCourseAdapter(this);
        coursesRecycler.setLayoutManager(new LinearLayoutManager(this));
        coursesRecycler.setNestedScrollingEnabled(false);
        coursesRecycler.setAdapter(courseAdapter);
        // The touch helper is attached once. Sort mode later switches long-press dragging on the
        // callback on and off.
        touchCallback = new DragSwipeCallback(this, false, false);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(touchCallback);
        itemTouchHelper.attachToRecyclerView(coursesRecycler);

        // The empty view wraps the page root. Tapping it sets state 3 again and retries
        // loadCourse, which is the recovery path after a failed load.
        emptyView = new EmptyView(this);
        emptyView.wrapView(findViewById(R.id.aec_fl_root));
        emptyView.setState(3);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View v) {
                emptyView.setState(3);
                loadCourse();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        // Created here but given its listener in onResume.
        keyboardHelper = new KeyboardHelper(this);
    }

    @Override
    public void onKeyboardShown(int keyboardHeight) {
        Log.e("tag", "keyboardshow");
        // Hiding the bottom bar keeps it from riding above the keyboard while the title is edited.
        bottomBar.setVisibility(View.GONE);
    }

    @Override
    public void onKeyboardClosed() {
        Log.e("tag", "keyboardhide");
        bottomBar.setVisibility(View.VISIBLE);
        // A rename is sent only when the trimmed text is non-empty and differs from the title,
        // ignoring case. Example: title "Java" and text " java " compare equal after trim, so
        // nothing is sent.
        if(courseResponse == null || nameEdit.getText() == null || nameEdit.getText().toString().length() <=0 || nameEdit.getText().toString().trim().equalsIgnoreCase(courseResponse.title)){
            return;
        } else {
            renameAlbum();
        }
    }

    /**
     * The title is sent trimmed. courseResponse.title changes only on success, so the next
     * keyboard close compares against the new title. A failure keeps the old title and shows a
     * toast.
     */
    private void renameAlbum() {
        final String title = nameEdit.getText().toString().trim();
        RenameAlbumData renameAlbumData = new RenameAlbumData();
        renameAlbumData.id = courseResponse.id;
        renameAlbumData.title = title;
        renameAlbumData.toParams();
        RequestApi.getInstance().renameAlbum(renameAlbumData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int responseCode, String responseMessage, BaseResponse<BaseResponseData> response) {
                if (responseCode == 0) {
                    courseResponse.title = title;
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            T.showShort(EditCourseActivity.this, "课程重命名失败");
                        }
                    });
                }
            }
        });
    }

    /**
     * On success it swaps in the fetched album and sends message 0 so bindCourse runs on the
     * handler. On failure it sets the empty view to state 1, where a tap retries. It runs after
     * lesson, cover, settings and order changes, so the screen shows the server's copy rather than
     * local edits.
     */
    private void loadCourse() {
        GetCreatedCourseData getCreatedCourseData= new GetCreatedCourseData();
        getCreatedCourseData.albumId = albumId;
        RequestApi.getInstance().getCreatedCourse(getCreatedCourseData, new BaseRequest.BaseResponseListener<CreateCourseData.CreateCourseResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int responseCode, String responseMessage, BaseResponse<CreateCourseData.CreateCourseResponse> response) {
                if (responseCode == 0) {//请求成功
                    courseResponse = response.data;
                    mainHandler.sendEmptyMessage(0);
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            emptyView.setState(1);
                        }
                    });
                }
            }
        });
    }

    /**
     * Adds a named lesson without a file, which the text-lesson flow uses. On success it opens the
     * page editor for the new lesson id, reloads the album and broadcasts a refresh, all on the
     * handler's thread.
     */
    private void addCourse(final String title) {
        AddCourseData addCourseData = new AddCourseData();
        addCourseData.id = courseResponse.id;
        addCourseData.title = title;
        addCourseData.toParams();
        RequestApi.getInstance().addCourse(addCourseData, new BaseRequest.BaseResponseListener<AddCourseData.AddCourseResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int responseCode, String responseMessage, final BaseResponse<AddCourseData.AddCourseResponse> response) {
                if (responseCode == 0) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if("TEXT".equalsIgnoreCase(courseResponse.type)){
                                EditCoursePageActivity.startEditCourseDetailActivity(EditCourseActivity.this, response.data.id, title);
                            }
                            loadCourse();
                            sendRefreshBroadcast();
                        }
                    });
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            T.showShort(EditCourseActivity.this, "添加课节失败");
                        }
                    });
                }
            }
        });
    }

    /**
     * Adds a lesson tied to a picked cloud-pan file by its id. On success it reloads and
     * broadcasts a refresh, and on failure it shows a toast.
     */
    private void addCourseFile(String title, long fileId) {
        AddCourseData addCourseData = new AddCourseData();
        addCourseData.id = courseResponse.id;
        addCourseData.title = title;
        addCourseData.fileId = fileId;
        addCourseData.toParams();
        RequestApi.getInstance().addCourse(addCourseData, new BaseRequest.BaseResponseListener<AddCourseData.AddCourseResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int responseCode, String responseMessage, final BaseResponse<AddCourseData.AddCourseResponse> response) {
                if (responseCode == 0) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadCourse();
                            sendRefreshBroadcast();
                        }
                    });
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            T.showShort(EditCourseActivity.this, "添加课节失败");
                        }
                    });
                }
            }
        });
    }

    /**
     * Uses albumId, which equals courseResponse.id when the response was passed in, since
     * initData copies it.
     */
    private void setCourseEditable(final boolean editable){
        CourseEditableData courseEditableData = new CourseEditableData();
        courseEditableData.id = albumId;
        courseEditableData.editable = editable;
        courseEditableData.toParams();
        RequestApi.getInstance().setCourseEditable(courseEditableData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int responseCode, String responseMessage, final BaseResponse<BaseResponseData> response) {
                // The local flag, the adapter's edit text and the icon change only on success, so
                // a failure leaves the screen in its old state.
                if (responseCode == 0) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            courseResponse.editable = editable;
                            courseAdapter.setShowEditText(editable);
                            if(editable){
                                editableIcon.setImageResource(R.drawable.pay_check_true);
                                editableIcon.setAlpha(1.0f);
                            } else {
                                editableIcon.setImageResource(R.drawable.pay_check_false);
                                editableIcon.setAlpha(0.3f);
                            }
                        }
                    });
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            T.showShort(EditCourseActivity.this, "设置失败");
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends every lesson id in the current list order. Example: dragging the third of [a, b, c] to
     * the top gives [c, a, b], which is sent as is. A failure shows a toast, but the list stays in
     * its dragged order.
     */
    private void reorderCourses() {
        long[] ids = new long[courseResponse.courses.size()];
        for (int i = 0; i < courseResponse.courses.size(); i++){
            ids[i] = courseResponse.courses.get(i).id;
        }
        ReorderCoursesData reorderCoursesData = new ReorderCoursesData();
        reorderCoursesData.courseIds = ids;
        reorderCoursesData.id = courseResponse.id;
        reorderCoursesData.toParams();
        RequestApi.getInstance().reorderCourses(reorderCoursesData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int responseCode, String responseMessage, BaseResponse<BaseResponseData> response) {
                if (responseCode != 0) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            T.showShort(EditCourseActivity.this, "调整顺序失败");
                        }
                    });
                }
            }
        });
    }

    /**
     * Adapter callback that opens the page editor for the tapped lesson by its id and title.
     */
    public void onEditTextClickListener(int position, CreateCourseData.CourseBean course) {
        EditCoursePageActivity.startEditCourseDetailActivity(this, course.id, course.title);
    }

    /**
     * The album type chooses the player. A TEXT album plays nothing.
     */
    public void onPlayClick(int position, CreateCourseData.CourseBean course) {
        if("AUDIO".equalsIgnoreCase(courseResponse.type)){
            playAudio(course);
        } else if("VIDEO".equalsIgnoreCase(courseResponse.type)){
            playVideo(course);
        }
    }

    /**
     * Audio plays straight from the lesson's mediaUrl, with no authorization request beforehand.
     */
    private void playAudio(CreateCourseData.CourseBean course){
        GetVideoDetailData.VideoDetail.ListBean bean = new GetVideoDetailData.VideoDetail.ListBean();
        bean.targetUrl = course.mediaUrl;
        final AliDetailVideoPlayer player = (AliDetailVideoPlayer) videoPlayer.getCurrentPlayer();
        // Playback is set up only when the wrapper currently has a player.
        if(EmptyUtils.isNotEmpty(player)){
            VideoPlayerSettingBean settingBean = new VideoPlayerSettingBean();
            settingBean.isTouchWigetFull = true;
            CommonUtils.applyPlayerSetting(player, settingBean);

            player.setNeedLogin(false);
            // Audio mode is switched on here. The quit-fullscreen callback switches it off and
            // releases the fullscreen controller.
            player.setAudioMode(true, false);
            player.playVideoBean(bean, true);
            player.setVideoAllCallBack(new NoOpVideoListener(){
                @Override
                public void onQuitFullscreen(GetVideoDetailData.VideoDetail.ListBean bean, Object... objects) {
                    super.onQuitFullscreen(bean, objects);
                    player.audioMode = false;
                    FullscreenDetailController.release();
                }
            });
            player.onNeedLoginCheck(false);
            // playVideoBean has already set the source. startPlayback is called only if the player
            // is not yet ready.
            if(!player.isPlayerReady()){
                player.startPlayback(this, true, true, true);
            }
        }

    }

    /**
     * Video needs a play authorization fetched for the lesson's mediaId. The player is then set up
     * on the handler's thread with the videoId and playAuth; a non-zero response plays nothing.
     */
    private void playVideo(final CreateCourseData.CourseBean course){
        GetVideoPlayAuthRequest playAuthRequest = new GetVideoPlayAuthRequest();
        playAuthRequest.videoId = course.mediaId;
        addRequest(RequestApi.getInstance().getCoursePlayAuth(playAuthRequest, new BaseRequest.BaseResponseListener<GetVideoPlayAuthRequest.GetVideoPlayAuthResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int responseCode, String responseMessage, BaseResponse<GetVideoPlayAuthRequest.GetVideoPlayAuthResponse> response) {
                if(responseCode == 0){
                    final String playAuth = response.data.playAuth;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            GetVideoDetailData.VideoDetail.ListBean bean = new GetVideoDetailData.VideoDetail.ListBean();
                            bean.videoId = course.mediaId;
                            bean.playAuth = playAuth;
                            final AliDetailVideoPlayer player = (AliDetailVideoPlayer) videoPlayer.getCurrentPlayer();
                            if(EmptyUtils.isNotEmpty(player)){
                                VideoPlayerSettingBean settingBean = new VideoPlayerSettingBean();
                                settingBean.isTouchWigetFull = true;
                                CommonUtils.applyPlayerSetting(player, settingBean);

                                player.setNeedLogin(false);
                                player.playVideoBean(bean, true);
                                player.setVideoAllCallBack(new NoOpVideoListener(){
                                    @Override
                                    public void onQuitFullscreen(GetVideoDetailData.VideoDetail.ListBean bean, Object... objects) {
                                        super.onQuitFullscreen(bean, objects);
                                        player.audioMode = false;
                                        FullscreenDetailController.release();
                                    }
                                });
                                player.onNeedLoginCheck(false);
                                if(!player.isPlayerReady()){
                                    player.startPlayback(EditCourseActivity.this, true, true, true);
                                }
                            }
                        }
                    });
                }
            }
        }));
    }

    /**
     * Opens the per-lesson menu. Its rename and delete actions both reload and broadcast on
     * success, and its change action leads back through the cloud-pan pick.
     */
    public void onItemMoreClick(int position,final CreateCourseData.CourseBean course) {
        CourseMoreDialog dialog = new CourseMoreDialog(this, new CourseMoreDialog.CourseMoreListener() {
            @Override
            public void onRename() {
                new CourseNameDialog(EditCourseActivity.this, course.title, new CourseNameDialog.OnNameSubmitListener() {
                    @Override
                    public void onSubmit(String name) {
                        // The new name goes to the server, and the list shows it only after the
                        // reload.
                        RenameCourseData renameCourseData = new RenameCourseData();
                        renameCourseData.courseId = course.id;
                        renameCourseData.title = name;
                        renameCourseData.toParams();
                        RequestApi.getInstance().renameCourse(renameCourseData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                            @Override
                            public void onResponse(BaseRequestData requestData, int responseCode, String responseMessage, BaseResponse<BaseResponseData> response) {
                                if (responseCode == 0) {
                                    loadCourse();
                                    sendRefreshBroadcast();
                                } else {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            T.showShort(EditCourseActivity.this, "重命名失败");
                                        }
                                    });
                                }
                            }
                        });
                    }
                }, "重命名").show();

            }

            @Override
            public void onChange() {
                // Setting selectedCourse before the pick makes the 1002 result replace this
                // lesson's file. For TEXT albums no pick is started.
                selectedCourse = course;
                if("VIDEO".equalsIgnoreCase(courseResponse.type)){
                    CloudPanActivity.startCloudPanSelectMode(EditCourseActivity.this, "VIDEO", 1);
                } else if("AUDIO".equalsIgnoreCase(courseResponse.type)){
                    CloudPanActivity.startCloudPanSelectMode(EditCourseActivity.this, "AUDIO", 1);
                }
            }

            @Override
            public void onDelete() {
                CourseDeleteDialog courseDeleteDialog = new CourseDeleteDialog(EditCourseActivity.this);
                courseDeleteDialog.setListener(new CourseDeleteDialog.CourseDeleteListener() {
                    @Override
                    public void onConfirm() {
                        DeleteCourseData deleteCourseData = new DeleteCourseData();
                        deleteCourseData.courseId = course.id;
                        deleteCourseData.toParams();
                        RequestApi.getInstance().deleteCourse(deleteCourseData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                            @Override
                            public void onResponse(BaseRequestData requestData, int responseCode, String responseMessage, BaseResponse<BaseResponseData> response) {
                                if (responseCode == 0) {
                                    loadCourse();
                                    sendRefreshBroadcast();
                                } else {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            T.showShort(EditCourseActivity.this, "删除失败");
                                        }
                                    });
                                }
                            }
                        });
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                // Deletion waits for the confirm dialog, and cancelling it does nothing.
                courseDeleteDialog.showDeleteDialog();
            }
        }, courseResponse.type);
        dialog.showCourseMoreDialog();
    }

    @Override
    public void onItemSwapped(int fromPosition, int toPosition) {
        // The list is swapped in courseResponse.courses itself, so the order
        // reorderCourses sends when sorting ends matches what the user sees. Dragging one
        // row across three others arrives here as three adjacent swaps.
        Collections.swap(courseResponse.courses, fromPosition, toPosition);
        courseAdapter.setCourses(courseResponse.courses);
        courseAdapter.notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemDeleted(int position) {
        // Delete and done actions are passed on to ItemActionHelper with this screen.
        ItemActionHelper.notifyItemDeleted(this, position);
    }

    @Override
    public void onItemDone(int position) {
        ItemActionHelper.notifyItemDone(this, position);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 1024 photo picker, 1025 crop, 1026 cover editor, 1002 cloud-pan pick,
        // 1027 settings, 1028 publish. Only OK results are acted on, except that a cancelled 1002
        // clears selectedCourse.
        if(resultCode == RESULT_OK) {
            if (requestCode == 1024) {
                if (data != null && data.getStringArrayListExtra("selects") != null) {
                    // Only the first selected path is cropped.
                    startClipImage(data.getStringArrayListExtra("selects").get(0));
                }
            } else if (requestCode == 1025) {
                // The crop screen returns the cropped file under "image-path". Without one,
                // nothing is uploaded.
                String imagePath = data.getStringExtra("image-path");
                if (imagePath == null) {
                    return;
                }
                new CoverUploadTask(imagePath).execute();
            } else if(requestCode == 1026){
                loadCourse();
                sendRefreshBroadcast();
            } else if(requestCode == 1002){
                // Only the first picked file is used.
                final ArrayList<GetPanAllFileData.PanAllFileDataResponse.PanListBean> selects = (ArrayList<GetPanAllFileData.PanAllFileDataResponse.PanListBean>) data.getSerializableExtra("selects");
                // A pan image is a remote URL. It is loaded as a bitmap and saved to the gallery
                // so that the crop screen gets a local path. Any exception is only logged.
                if("IMAGE".equalsIgnoreCase(selects.get(0).fileType)){
                    Glide.with(EditCourseActivity.this).asBitmap().load(selects.get(0).media.mediaUrl).into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>() {

                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                            try {
                                String path = CommonUtils.saveBitmapToGallery(resource, EditCourseActivity.this);
                                startClipImage(path);
                            } catch (Exception e){
                                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                            }
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }
                    });
                } else {
                    // With no lesson selected, the pick becomes a new lesson whose name dialog
                    // starts with the file name. typeText says video for VIDEO albums and audio
                    // otherwise.
                    if(selectedCourse == null){
                        String typeText = "VIDEO".equalsIgnoreCase(courseResponse.type)? "视频":"音频";
                        new CourseNameDialog(EditCourseActivity.this, selects.get(0).name, new CourseNameDialog.OnNameSubmitListener() {
                            @Override
                            public void onSubmit(String name) {
                                addCourseFile(name, selects.get(0).id);
                            }
                        }, "请确认本节" + typeText + "课名称").show();
                    } else {
                        // With a lesson selected, its file is swapped for the picked one. Success
                        // reloads the album without a refresh broadcast, and failure shows a toast
                        // worded by type.
                        CourseChangeFileData courseChangeFileData = new CourseChangeFileData();
                        courseChangeFileData.courseId = selectedCourse.id;
                        courseChangeFileData.fileId = selects.get(0).id;
                        courseChangeFileData.toParams();
                        RequestApi.getInstance().changeCourseFile(courseChangeFileData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                            @Override
                            public void onResponse(BaseRequestData requestData, int responseCode, String responseMessage, BaseResponse<BaseResponseData> response) {
                                if (responseCode == 0) {
                                    loadCourse();
                                } else {
                                    if("AUDIO".equalsIgnoreCase(courseResponse.type)){
                                        T.showShort(EditCourseActivity.this, "更换音频文件失败");
                                    } else {
                                        T.showShort(EditCourseActivity.this, "更换视频文件失败");
                                    }
                                }
                            }
                        });
                    }
                }
            } else if(requestCode == 1027){
                loadCourse();
                sendRefreshBroadcast();
            } else if(requestCode == 1028){
                if(resultCode == RESULT_OK){
                    // An OK result from the publish screen closes the editor.
                    finish();
                }
            }
        } else {
            if(requestCode == 1002){
                // A cancelled pick must not leave a lesson selected, or the next add would replace
                // that lesson instead.
                selectedCourse = null;
            }
        }
    }

    private void startClipImage(String imagePath) {
        // The 16:9 crop matches the cover frame's height set in initView. The result
        // returns as 1025.
        ClipImageActivity.startClipImageActivity(this, 16, 9, imagePath,  1025);
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap of its current size, so the view must already be
     * laid out. A zero width or height makes createBitmap throw. Example: 1080 x 607 takes 1080 *
     * 607 * 4 = 2,622,240 bytes.
     */
    public Bitmap viewConversionBitmap(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.draw(c);
        return b;
    }

    /**
     * Sends the current cover text and background along with the uploaded URL. publishAfter is
     * true only from BitmapUploadTask. A failed request shows nothing.
     */
    private void updateCourseCover(final String coverUrl, final boolean publishAfter){
        ModiryCourseCoverData modiryCourseCoverData = new ModiryCourseCoverData();
        modiryCourseCoverData.id = courseResponse.id;
        modiryCourseCoverData.coverText = courseResponse.coverText;
        modiryCourseCoverData.coverBackgroundUrl = courseResponse.coverBackgroundUrl;
        modiryCourseCoverData.coverUrl = coverUrl;
        modiryCourseCoverData.toParams();
        RequestApi.getInstance().modifyCourseCover(modiryCourseCoverData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int responseCode, String responseMessage, BaseResponse<BaseResponseData> response) {
                // On success, publishing starts before the reload, so PublishAlbumActivity
                // receives config.totalCount from the courseResponse held now. A non-zero code
                // does nothing.
                if (responseCode == 0) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(publishAfter){
                                PublishAlbumActivity.startPublishAlbumActivity(EditCourseActivity.this, courseResponse.id, courseResponse.config.totalCount , System.currentTimeMillis(), 1028);
                            }
                            loadCourse();
                            sendRefreshBroadcast();
                        }
                    });
                }
            }
        });
    }

    /**
     * Uploads a cropped image file as the cover. The steps run in this order: doInBackground,
     * uploadImage, token fetch, compressAndUpload, uploadToQiniu, then updateCourseCover with
     * publishAfter false on the handler. Every failure along the way sends message -1.
     */
    private class CoverUploadTask extends com.common.async.task.BackgroundTask {

        private final String imagePath;
        private String uploadedUrl;
        private UploadManager qiniuUploadManager;
        private ArrayList<GetUploadTokenData.UploadTokenData.ListBean> uploadTokens;
        /**
         * Asks for one IMAGE upload token, and only the first token in the returned list is used.
         */
        private GetUploadTokenData uploadTokenRequest;

        @Override
        protected Object doInBackground() {
            return executeUpload();
        }

        /**
         * Only builds the uploader and the token request. Nothing is sent until the task runs
         * doInBackground.
         */
        public CoverUploadTask(String imagePath) {
            this.imagePath = imagePath;
            if (qiniuUploadManager == null) {
                qiniuUploadManager = new UploadManager(com.welrovex.danke.global.UserSessionManager.uploadConfiguration());
            }
            if (null == uploadTokenRequest) {
                uploadTokenRequest = new GetUploadTokenData();
                uploadTokenRequest.type = "IMAGE";
                uploadTokenRequest.total = 1;
            }
        }

        // 上传图片
        private void uploadImage() {
            if (this.isCancelled())
                return;
            final String path = imagePath;

            if (EmptyUtils.isEmpty(path)) {
                return;
            }
            // A token already held by this task is reused. Otherwise one is fetched, and a failed
            // fetch sends -1.
            if (EmptyUtils.isNotEmpty(uploadTokens)) {
                compressAndUpload(uploadTokens.get(0), path);
            } else {
                RequestApi.getInstance().getResToken(uploadTokenRequest, new BaseRequest.BaseResponseListener<GetUploadTokenData.UploadTokenData>() {
                    @Override
                    public void onResponse(BaseRequestData requestData, int responseCode, String responseMessage, BaseResponse<GetUploadTokenData.UploadTokenData> response) {
                        if (responseCode == 0) {//请求成功
                            uploadTokens = response.data.list;
                            compressAndUpload(uploadTokens.get(0), path);
                        } else {
                            mainHandler.sendEmptyMessage(-1);
                        }
                    }
                });
            }
        }

        /**
         * Compression runs in its own background task. Paths starting with "http" return with
         * nothing uploaded. A missing file or any exception sends -1.
         */
        private void compressAndUpload(final GetUploadTokenData.UploadTokenData.ListBean token, final String path) {
            new com.common.async.task.BackgroundTask() {
                @Override
                protected Object doInBackground() {
                    return compressImage();
                }

                protected Void compressImage() {
                    if (path.startsWith("http")) {
                        return null;
                    } else {
                        try {
                            File file = new File(path);
                            if (EmptyUtils.isNotEmpty(file) && file.exists()) {
                                // Luban writes its output into the app's compress directory, and
                                // the compress listener then starts the upload.
                                top.zibin.luban.Luban.with(EditCourseActivity.this)
                                        .load(path)
                                        .ignoreBy(100)
                                        .setTargetDir(FileStorage.getCompressDir().getAbsolutePath())
                                        .setFocusAlpha(false)
                                        .filter(new top.zibin.luban.CompressionPredicate(){
                                            @Override
                                            public boolean apply(String st) {
                                                // Compression is skipped for empty paths and for
                                                // .gif files in any letter case. Example: "a.GIF"
                                                // lowercases to "a.gif" and returns false.
                                                if(!EmptyUtils.isEmpty(st) && !st.toLowerCase().endsWith(".gif")){
                                                    return true;
                                                }
                                                return false;
                                            }
                                        })
                                        .setRenameListener(new top.zibin.luban.OnRenameListener() {
                                            @Override
                                            public String rename(String file) {
                                                // The output file is named by CommonUtils.md5 of the
                                                // input. Anything EmptyUtils treats as empty becomes
                                                // an empty name.
                                                String fileName = CommonUtils.md5(file);
                                                if(EmptyUtils.isEmpty(fileName)){
                                                    fileName = "";
                                                }
                                                return fileName;
                                            }
                                        })
                                        .setCompressListener(new top.zibin.luban.OnCompressListener() {
                                            @Override
                                            public void onError(Throwable throwable) {
                                                // If compression fails, the original file is
                                                // uploaded instead. On success, the compressed file
                                                // is uploaded.
                                                uploadToQiniu(path, token, path);
                                            }

                                            @Override
                                            public void onSuccess(File file) {
                                                uploadToQiniu(file.getAbsolutePath(), token, path);
                                            }

                                            @Override
                                            public void onStart() {
                                            }
                                        }).launch();
                            } else {
                                mainHandler.sendEmptyMessage(-1);
                            }
                        } catch (Exception e) {
                            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                            mainHandler.sendEmptyMessage(-1);

                        }
                    }
                    return null;
                }
            }.execute();
        }

        private void uploadToQiniu(final String uploadPath, final GetUploadTokenData.UploadTokenData.ListBean token, String originPath) {
            final File file = new File(uploadPath);
            // Upload options with a progress handler that ignores progress.
            final UploadOptions uploadOptions = new UploadOptions(null, null, false, new UpProgressHandler() {
                @Override
                public void progress(String s, double v) {
                }
            }, null);
            // The file is decoded only to read its size for the URL suffix. An undecodable file is
            // treated as a failed upload.
            final Bitmap imageBitmap = BitmapFactory.decodeFile(uploadPath);
            // With a null key passed in, the key the upload was stored under is read from the
            // response's "key" field.
            qiniuUploadManager.put(file, null, token.token, new UpCompletionHandler() {
                @Override
                public void complete(String key, ResponseInfo info, JSONObject res) {
                    // When info.isOK() is true and the file decoded, the returned key forms the
                    // URL. Otherwise message -1 is sent.
                    if (info.isOK() && imageBitmap != null) {
                        try {
                            String url = "https://images.cdn.example/" + res.getString("key");
                            // The URL is the base address plus the stored key, then "?" and the
                            // pixel size. Example: a 1280 by 720 image ends in "?1280x720".
                            uploadedUrl = url + "?" + imageBitmap.getWidth() + "x" + imageBitmap.getHeight();
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    updateCourseCover(uploadedUrl, false);
                                }
                            });
                        } catch (JSONException e) {
                            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                            mainHandler.sendEmptyMessage(-1);
                        }
                    } else {
                        mainHandler.sendEmptyMessage(-1);
                    }
                }
            }, uploadOptions);


        }

        /**
         * Runs the whole chain from uploadImage; the task's own result is always null.
         */
        protected Void executeUpload() {
            uploadImage();
            return null;
        }


    }

    /**
     * Same chain as CoverUploadTask, but its source is the rendered cover frame saved as a JPEG.
     * It ends in updateCourseCover with publishAfter true, which opens the publish screen.
     */
    private class BitmapUploadTask extends com.common.async.task.BackgroundTask {

        private final Bitmap bitmap;
        private String uploadedUrl;
        private UploadManager qiniuUploadManager;
        private ArrayList<GetUploadTokenData.UploadTokenData.ListBean> uploadTokens;
        private GetUploadTokenData uploadTokenRequest;

        @Override
        protected Object doInBackground() {
            return executeUpload();
        }

        public BitmapUploadTask(Bitmap bitmap) {
            this.bitmap = bitmap;
            if (qiniuUploadManager == null) {
                qiniuUploadManager = new UploadManager(com.welrovex.danke.global.UserSessionManager.uploadConfiguration());
            }
            if (null == uploadTokenRequest) {
                uploadTokenRequest = new GetUploadTokenData();
                uploadTokenRequest.type = "IMAGE";
                uploadTokenRequest.total = 1;
            }
        }

        // 上传图片
        private void uploadBitmap() {
            if (this.isCancelled())
                return;
            // The file is named "temp-" plus the current milliseconds plus ".jpg", so each publish
            // attempt writes a new file.
            final String path = saveBitmapToFile("temp-"+ System.currentTimeMillis() +".jpg", this.bitmap);

            if (EmptyUtils.isEmpty(path)) {
                return;
            }
            if (EmptyUtils.isNotEmpty(uploadTokens)) {
                compressAndUpload(uploadTokens.get(0), path);
            } else {
                RequestApi.getInstance().getResToken(uploadTokenRequest, new BaseRequest.BaseResponseListener<GetUploadTokenData.UploadTokenData>() {
                    @Override
                    public void onResponse(BaseRequestData requestData, int responseCode, String responseMessage, BaseResponse<GetUploadTokenData.UploadTokenData> response) {
                        if (responseCode == 0) {//请求成功
                            uploadTokens = response.data.list;
                            compressAndUpload(uploadTokens.get(0), path);
                        } else {
                            mainHandler.sendEmptyMessage(-1);
                        }
                    }
                });
            }
        }

        /**
         * Writes the bitmap as JPEG at quality 80 into the external cache directory, creating the
         * directory if needed. The path is returned whether or not the write succeeded, so the
         * exists check in compressImage is the next gate.
         */
        private String saveBitmapToFile(String name, Bitmap bitmap){
            File mFile1 = new File(FileStorage.getExternalCachePath());
            if (!mFile1.exists()) {
                mFile1.mkdirs();
            }
            File file = new File(mFile1, name);
            try {
                FileOutputStream out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.flush();
                out.close();
            } catch (Exception e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
            return file.getAbsolutePath();
        }

        /**
         * Same compression steps as CoverUploadTask: "http" paths are skipped, and a missing file
         * or exception sends -1.
         */
        private void compressAndUpload(final GetUploadTokenData.UploadTokenData.ListBean token, final String path) {
            new com.common.async.task.BackgroundTask() {
                @Override
                protected Object doInBackground() {
                    return compressImage();
                }

                protected Void compressImage() {
                    if (path.startsWith("http")) {
                        return null;
                    } else {
                        try {
                            File file = new File(path);
                            if (EmptyUtils.isNotEmpty(file) && file.exists()) {
                                top.zibin.luban.Luban.with(EditCourseActivity.this)
                                        .load(path)
                                        .ignoreBy(100)
                                        .setTargetDir(FileStorage.getCompressDir().getAbsolutePath())
                                        .setFocusAlpha(false)
                                        .filter(new top.zibin.luban.CompressionPredicate(){
                                            @Override
                                            public boolean apply(String st) {
                                                if(!EmptyUtils.isEmpty(st) && !st.toLowerCase().endsWith(".gif")){
                                                    return true;
                                                }
                                                return false;
                                            }
                                        })
                                        .setRenameListener(new top.zibin.luban.OnRenameListener() {
                                            @Override
                                            public String rename(String file) {
                                                String fileName = CommonUtils.md5(file);
                                                if(EmptyUtils.isEmpty(fileName)){
                                                    fileName = "";
                                                }
                                                return fileName;
                                            }
                                        })
                                        .setCompressListener(new top.zibin.luban.OnCompressListener() {
                                            @Override
                                            public void onError(Throwable throwable) {
                                                // If compression fails, the saved JPEG is uploaded
                                                // unchanged.
                                                uploadToQiniu(path, token, path);
                                            }

                                            @Override
                                            public void onSuccess(File file) {
                                                uploadToQiniu(file.getAbsolutePath(), token, path);
                                            }

                                            @Override
                                            public void onStart() {
                                            }
                                        }).launch();
                            } else {
                                mainHandler.sendEmptyMessage(-1);
                            }
                        } catch (Exception e) {
                            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                            mainHandler.sendEmptyMessage(-1);

                        }
                    }
                    return null;
                }
            }.execute();
        }

        private void uploadToQiniu(final String uploadPath, final GetUploadTokenData.UploadTokenData.ListBean token, String originPath) {
            final File file = new File(uploadPath);
            final UploadOptions uploadOptions = new UploadOptions(null, null, false, new UpProgressHandler() {
                @Override
                public void progress(String s, double v) {
                }
            }, null);
            // The size is taken from the file that is uploaded, compressed or not.
            final Bitmap imageBitmap = BitmapFactory.decodeFile(uploadPath);
            qiniuUploadManager.put(file, null, token.token, new UpCompletionHandler() {
                @Override
                public void complete(String key, ResponseInfo info, JSONObject res) {
                    // A successful upload posts updateCourseCover with publishAfter true, which
                    // continues to PublishAlbumActivity.
                    if (info.isOK()) {
                        try {
                            String url = "https://images.cdn.example/" + res.getString("key");
                            uploadedUrl = url + "?" + imageBitmap.getWidth() + "x" + imageBitmap.getHeight();
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    updateCourseCover(uploadedUrl, true);
                                }
                            });
                        } catch (JSONException e) {
                            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                            mainHandler.sendEmptyMessage(-1);
                        }
                    } else {
                        mainHandler.sendEmptyMessage(-1);
                    }
                }
            }, uploadOptions);


        }

        protected Void executeUpload() {
            uploadBitmap();
            return null;
        }


    }

    @Override
    public void onBackPressed() {
        // Back first leaves fullscreen playback if it is showing, and only closes the screen when
        // it is not.
        if (FullscreenDetailController.exitFullscreenIfShowing(this)) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * The broadcast carries no extras. This activity's own receiver gets it too and reads albumId
     * as -1.
     */
    private void sendRefreshBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.welrovex.danke.refreshcreatedcourseaction");
        sendBroadcast(intent);
    }

    /**
     * Registered in onCreate for two actions. It marks the album published or reloads it after a
     * cover change made on another screen.
     */
    private class CourseChangeReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.welrovex.danke.refreshcreatedcourseaction".equalsIgnoreCase(intent.getAction())) {
                long id = intent.getLongExtra("albumId", -1);
                // published becomes true only when the broadcast's albumId matches this album. A
                // broadcast without the extra reads -1.
                if(id == courseResponse.id) {
                    published = true;
                }
            } else if("com.welrovex.danke.changealbumtopcoveraction".equalsIgnoreCase(intent.getAction())){
                // A top-cover change reloads this album and passes the refresh on to other
                // listeners.
                loadCourse();
                sendRefreshBroadcast();
            }
        }
    }
}
