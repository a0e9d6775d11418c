/*
 * Lets the user pick photos from on-device folders, take one with the camera, or review picks on a
 * large preview screen, then returns the chosen paths through setResult. On create it reads the
 * intent extras, finds the views, and starts a background task that loads a folder map; when the
 * task finishes, the grid is built over the shared PhotoManager photos list. The folder panel
 * refills that same list and resets the adapter to switch folders. Grid events arrive through a
 * numeric rule code that chooses camera, preview or a button refresh. Every exit path sets the
 * selects list and the liveSyn checkbox state before finishing.
 */
package com.welrovex.danke.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.PhotoFolderAdapter;
import com.welrovex.danke.adapter.PhotoGridAdapter;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.bean.PhotoFloder;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.global.LiveManagerCancelDialog;
import com.welrovex.danke.manager.PhotoManager;
import com.welrovex.danke.other.PermissionRationale;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.Permission;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 图片选择器
 */

public class PhotoPickerActivity extends BaseActivity implements MessageHandlerCallback {
    /**
     * Intent extra keys read back in parseExtras; the caller-side helper
     * actionToStartPhotoPickerActivity writes all of them.
     */
    public static final String SELECT_NUM = "select_num";
    public static final String EXTRA_SHOW_CAMERA = "is_show_camera";
    public static final String EXTRA_MAX_NUN = "max_num";
    public static final String EXTRA_SELECT_MODE = "select_mode";
    public static final String EXTRA_SHOW_TEXT = "is_show_text";
    public static final String EXTRA_UPLOAD = "upload";

    private static final String[] PROJECTION = {"_id", "_data"};

    private RelativeLayout bottomTabBar;

    private ListView floderListView;
    private TextView finishView;
    private TextView checkTextView;
    private TextView floderNameView;
    private CheckBox liveSynCheckBox;
    private LinearLayout floderLayout, pageTypeOneLayout;

    private GridView gridView;
    private PhotoGridAdapter photoAdapter;

    private File cameraFile;

    /**
     * Filled by the background task and keyed by folder name; initPhotoGrid needs it to contain an
     * entry named 所有图片.
     */
    private Map<String, PhotoFloder> floderMap;

    /**
     * Not used for the grid itself; it is only passed on to the preview screen.
     */
    private boolean upload = false;
    // 单选或多选模式
    private int selectMode = 0;
    private boolean showText = false;
    private boolean showCamera = false;
    /**
     * Defaults to DEFAULT_NUM (9) when the caller gives none, and is passed to both the grid
     * adapter and the preview screen.
     */
    private int maxNum;
    /**
     * Passed to the adapter as its existing count and forwarded to the preview screen; defaults to
     * 0.
     */
    private int selectNum;
    /**
     * A value of 1 shows the sync row and labels the finish button 发送 instead of 完成.
     */
    private int pageType;

    /**
     * Collects the urls handed back from the preview screen; handler message 0 and a finished
     * preview return this list.
     */
    private ArrayList<String> selectedList;
    private HashMap<String, String> selectedPathMap;
    private Handler handler = new HandlerHolder.WeakHandler(this);

    public static final int MODE_SINGLE = 0;
    public static final int MODE_MULTI = 1;

    public static final int DEFAULT_NUM = 9;
    public static final int PICK_PHOTO = 2001;
    /**
     * Request code for the camera intent; code 1 is used for the preview screen.
     */
    public static final int REQUEST_CAMERA = 2002;
    /**
     * Tracks whether the folder panel is shown, so toggleFloderList knows which way to animate.
     */
    boolean floderVisible = false;

    /**
     * Entry point for callers: packs every option into extras and starts the picker for a result,
     * so the caller's onActivityResult receives the selects list and the liveSyn flag under
     * requestCode.
     */
    public static void actionToStartPhotoPickerActivity(Activity activity, boolean isShowText, boolean showCamera, int maxNum, int selectMode,
                                                        boolean upload, int requestCode, int selectNum, int pageType, boolean liveSyn) {
        Intent photoIntent = new Intent(activity, PhotoPickerActivity.class);
        photoIntent.putExtra(EXTRA_SHOW_CAMERA, showCamera);
        photoIntent.putExtra(EXTRA_SHOW_TEXT, isShowText);
        photoIntent.putExtra(EXTRA_MAX_NUN, maxNum);
        photoIntent.putExtra(EXTRA_SELECT_MODE, selectMode);
        photoIntent.putExtra(EXTRA_UPLOAD, upload);
        photoIntent.putExtra(SELECT_NUM, selectNum);
        // These two keys are literal strings and must match the reads in parseExtras
        // and initView.
        photoIntent.putExtra("pageType", pageType);
        photoIntent.putExtra("liveSyn", liveSyn);
        activity.startActivityForResult(photoIntent, requestCode);
    }

    /**
     * 返回数据
     *
     * @param list
     */
    private void returnSelects(ArrayList<String> list) {
        // Only sets the result and does not close the screen, so every caller follows it with
        // finish().
        Intent intent = new Intent();
        intent.putStringArrayListExtra("selects", list);
        intent.putExtra("liveSyn", liveSynCheckBox.isChecked());
        this.setResult(RESULT_OK, intent);
    }

    @Override
    public void handleMessage(Message msg) {
        // Message 0 returns the collected urls and closes; message -1 dismisses the loading popup
        // opened by showLoading and reports a failed upload.
        switch (msg.what) {
            case 0:
                returnSelects(selectedList);
                finish();
                break;
            case -1:
                commonPopUp.dismiss();
                T.showShort(this, "上传图片失败");
                break;
        }
    }

    /**
     * An AsyncTask instance can run only once, which matches the single execute in onCreate.
     * doInBackground fills floderMap off the main thread, and onPostExecute builds the grid on the
     * main thread after the map exists.
     */
    private AsyncTask loadFloderTask = new AsyncTask() {

        @Override
        protected void onPreExecute() {//主线程

        }

        @Override
        protected Object doInBackground(Object[] params) {//分线程
            floderMap = PhotoManager.getInstance().getPhotoFolders();

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {//主线程
            initPhotoGrid();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both collections exist before super.onCreate, so nothing reached during base creation
        // can find them null.
        selectedList = new ArrayList<String>();
        selectedPathMap = new HashMap<String, String>();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_picker);
        // Order matters here. The extras must be read before initView checks pageType,
        // and the views must be found before initListener attaches listeners to finishView
        // and pageTypeOneLayout.
        parseExtras();
        initView();
        initListener();
        loadFloderTask.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initView() {
        TextView title = (TextView) findViewById(R.id.title_right);
        title.setText("取消");
        gridView = (GridView) findViewById(R.id.gridview);
        floderNameView = (TextView) findViewById(R.id.floder_name);
        bottomTabBar = (RelativeLayout) findViewById(R.id.bottom_tab_bar);
        finishView = (TextView) findViewById(R.id.finish);
        floderLayout = (LinearLayout) findViewById(R.id.layout);
        pageTypeOneLayout = (LinearLayout) findViewById(R.id.app_pagetype_one);
        liveSynCheckBox = (CheckBox) findViewById(R.id.app_check);
        checkTextView = (TextView) findViewById(R.id.app_check_tv);
        // When pageType is 1 the sync row starts in the state given by the liveSyn extra;
        // otherwise the row is hidden and its checkbox keeps its layout default.
        if (pageType == 1) {
            pageTypeOneLayout.setVisibility(View.VISIBLE);
            boolean liveSyn = getIntent().getBooleanExtra("liveSyn", false);
            setLiveSyn(liveSyn);
        } else {
            pageTypeOneLayout.setVisibility(View.GONE);
        }
        // The button starts disabled because nothing is selected yet.
        updateFinishButton(0);
    }

    /**
     * 更新完成按钮
     *
     * @param number
     */
    private void updateFinishButton(int number) {
        // Zero or fewer selections gives a grey, disabled button; with 3 selected it is enabled
        // and reads 完成(3), or 发送(3) when pageType is 1.
        if (number <= 0) {
            GradientDrawable draw = CommonUtils.createCornerDrawable("#DDDDDD", 36);
            finishView.setBackgroundDrawable(draw);
            finishView.setEnabled(false);

            if (pageType == 1) {
                finishView.setText("发送");
            } else {
                finishView.setText("完成");
            }
        } else {
            GradientDrawable draw = CommonUtils.createCornerDrawable("#FFAF0A", 36);
            finishView.setBackgroundDrawable(draw);
            finishView.setEnabled(true);

            if (pageType == 1) {
                finishView.setText("发送(" + number + ")");
            } else {
                finishView.setText("完成(" + number + ")");
            }
        }
    }

    private void initListener() {
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        findViewById(R.id.title_right).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        finishView.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // The adapter is null until the background load finishes, so an empty list is
                // returned if the button fires before the grid exists.
                final ArrayList<String> selectedList = photoAdapter == null ? new ArrayList<String>() : photoAdapter.getSelectedPaths();
                returnSelects(selectedList);
                finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        pageTypeOneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Tapping the row flips the checkbox; turning sync off also opens the cancel
                // dialog.
                boolean liveSyn = !liveSynCheckBox.isChecked();
                setLiveSyn(liveSyn);

                if (!liveSyn) {
                    LiveManagerCancelDialog liveManagerCancelDialog = new LiveManagerCancelDialog(PhotoPickerActivity.this);
                    liveManagerCancelDialog.showCancelDialog();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
    }

    /**
     * Keeps the checkbox and its label color in step, so every change of the sync state goes
     * through here.
     */
    private void setLiveSyn(boolean liveSyn) {
        liveSynCheckBox.setChecked(liveSyn);

        if (liveSyn) {
            checkTextView.setTextColor(Color.parseColor("#FFFFAF0A"));
        } else {
            checkTextView.setTextColor(Color.parseColor("#FF999999"));
        }
    }

    /**
     * 参数解析
     */
    private void parseExtras() {
        showText = getIntent().getBooleanExtra(EXTRA_SHOW_TEXT, false);
        // Without extras the camera cell is shown, selection is single and the limit is 9.
        showCamera = getIntent().getBooleanExtra(EXTRA_SHOW_CAMERA, true);
        selectMode = getIntent().getIntExtra(EXTRA_SELECT_MODE, MODE_SINGLE);
        maxNum = getIntent().getIntExtra(EXTRA_MAX_NUN, DEFAULT_NUM);
        upload = getIntent().getBooleanExtra(EXTRA_UPLOAD, false);
        selectNum = getIntent().getIntExtra(SELECT_NUM, 0);
        pageType = getIntent().getIntExtra("pageType", 0);
    }

    private void initPhotoGrid() {
        // photos is the singleton list the grid adapter is built over. Switching folders
        // therefore clears and refills it in place instead of building a new adapter.
        PhotoManager.getInstance().photos.clear();
        // This relies on getPhotoFolders returning an entry keyed 所有图片, and the grid starts with that
        // folder's photos.
        PhotoManager.getInstance().photos.addAll(floderMap.get("所有图片").getPhotoList());
        // 所有图片的adapter
        photoAdapter = new PhotoGridAdapter(this, PhotoManager.getInstance().photos);
        // Configuring the adapter before setAdapter means the first draw already uses these
        // options.
        photoAdapter.setExistingCount(selectNum);
        photoAdapter.setShowCamera(showCamera);
        photoAdapter.setShowText(showText);
        photoAdapter.setMode(selectMode);
        photoAdapter.setMaxCount(maxNum);

        gridView.setAdapter(photoAdapter);
        // 图片文件夹列表，所有图片排在首位
        final List<PhotoFloder> floders = new ArrayList<>();
        // 所有图片 is inserted at index 0 and marked selected; the other folders follow in the map's
        // key iteration order.
        Set<String> keys = floderMap.keySet();
        for (String key : keys) {
            if ("所有图片".equals(key)) {
                PhotoFloder floder = floderMap.get(key);
                floder.setIsSelected(true);
                floders.add(0, floder);
            } else {
                floders.add(floderMap.get(key));
            }
        }
        // 初始化文件文件夹列表
        floderListView = (ListView) findViewById(R.id.listview_floder);

        final PhotoFolderAdapter folderAdapter = new PhotoFolderAdapter(this, floders);
        floderListView.setAdapter(folderAdapter);
        floderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a folder closes the panel, moves the selected flag to the tapped entry,
                // refills the shared photos list with that folder's photos, and sets the same
                // adapter again so the grid redraws with the new contents.
                if (floders.size() > 0) {
                    toggleFloderList();
                    for (PhotoFloder floder : floders) {
                        floder.setIsSelected(false);
                    }
                    PhotoFloder floder = floders.get(position);
                    floder.setIsSelected(true);
                    folderAdapter.notifyDataSetChanged();
                    PhotoManager.getInstance().photos.clear();
                    PhotoManager.getInstance().photos.addAll(floder.getPhotoList());
                    gridView.setAdapter(photoAdapter);
                    floderNameView.setText(floder.getName());
                }
                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
            }
        });
        floderNameView.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                toggleFloderList();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        photoAdapter.setOnPhotoSelectListener(new PhotoGridAdapter.OnPhotoSelectListener() {

            @Override
            public void onSelectChanged(int select, int rule, int position) {
                // Rule codes from the grid: 0 is ignored, 1 is the camera cell, 2 opens the large
                // preview, and 3 only refreshes the finish button with the new count.
                if (rule == 0) {
                    ignoreSelectChange();
                } else if (rule == 1) {
                    // Camera permission is requested first; a grant opens the camera, and a denial
                    // shows the settings dialog only when the permission is permanently denied.
                    AndPermission.with(PhotoPickerActivity.this).runtime().permission(Permission.Group.CAMERA).rationale(new PermissionRationale()).onGranted(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> list) {
                            openCameraIfGranted();
                        }
                    }).onDenied(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> list) {
                            if (AndPermission.hasAlwaysDeniedPermission(PhotoPickerActivity.this, list)) {
                                showSettingDialog(list);
                            }
                        }
                    }).start();
                } else if (rule == 2) {
                    updateFinishButton(select);
                    // The preview gets the current picks, the tapped position and all limits, and
                    // its answer comes back in onActivityResult under request code 1.
                    Intent intent = new Intent(PhotoPickerActivity.this, BigPickPhotoActivity.class);
                    intent.putExtra("selects", photoAdapter.getSelectedPaths());
                    intent.putExtra("upload", upload);
                    intent.putExtra("position", position);
                    intent.putExtra("selectNum", selectNum);
                    intent.putExtra("maxNum", maxNum);
                    intent.putExtra("pageType", pageType);
                    intent.putExtra("liveSyn", liveSynCheckBox.isChecked());
                    startActivityForResult(intent, 1);
                } else if (rule == 3) {
                    updateFinishButton(select);
                }
            }
        });
    }

    @Override
    public void permissionSettingAction() {
        // This base-class hook also checks the camera permission again and opens the camera only
        // if it is now granted.
        super.permissionSettingAction();
        openCameraIfGranted();
    }

    private void openCameraIfGranted() {
        if (AndPermission.hasPermissions(PhotoPickerActivity.this, Permission.Group.CAMERA)) {
            openCamera();
        }
    }

    /**
     * 打开相机
     */
    private void openCamera() {
        // The camera writes to a new temp file through the EXTRA_OUTPUT uri, and the file is kept
        // in cameraFile so onActivityResult can return it or delete it. The resolveActivity check
        // avoids starting an intent that no app can handle.
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null) {
            cameraFile = CommonUtils.createTempImageFile(getApplicationContext());
            final Uri uri = AndPermission.getFileUri(PhotoPickerActivity.this, cameraFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(intent, REQUEST_CAMERA);
        } else {
            T.showShort(this, "打开相机出错");
        }

    }

    @Override
    public int[] getMinMargins() {
        // Returns a pair of margins: 0 and 55 dp converted to pixels.
        return new int[]{0, CommonUtils.dpToPx(55)};
    }

    private void ignoreSelectChange() {
    }

    private synchronized void toggleFloderList() {
        // The panel slides between the bottom bar's height and maxTop. For example, on a 1920 px
        // screen where 45dip is 135 px, maxTop is 1920 - 270 = 1650.
        int top = bottomTabBar.getHeight();
        // 屏幕高度减去两倍的45dip
        int maxTop = CommonUtils.getScreenSize()[1] - (int) getResources().getDimension(R.dimen.size_45dip) * 2;
        // Hiding slides the panel down to maxTop and marks it gone; showing slides it up from
        // maxTop and marks it visible.
        if (floderVisible) {
            TranslateAnimation ta = new TranslateAnimation(0, 0, top, maxTop);
            ta.setDuration(300);
            floderLayout.startAnimation(ta);
            floderLayout.setVisibility(View.GONE);
            floderVisible = false;
        } else {
            TranslateAnimation ta = new TranslateAnimation(0, 0, maxTop, top);
            ta.setDuration(300);
            floderLayout.startAnimation(ta);
            floderVisible = true;
            floderLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CAMERA:
                // -1 is RESULT_OK: the photo just taken becomes the only result. On any other
                // result the unused temp file is deleted.
                if (resultCode == -1) {
                    if (cameraFile != null) {
                        ArrayList<String> list = new ArrayList<>();
                        list.add(cameraFile.getAbsolutePath());
                        returnSelects(list);
                        finish();
                    }
                } else {
                    if (cameraFile != null && cameraFile.exists()) {
                        cameraFile.delete();
                    }
                }
                break;
            case 1:
                // 从大图浏览页返回的数据
                if (resultCode == RESULT_OK) {
                    if (photoAdapter == null) {
                        return;
                    }
                    ArrayList<String> selects = (ArrayList<String>) data.getSerializableExtra("selects");
                    if (selects != null) {
                        photoAdapter.setSelectedPaths(selects);
                        updateFinishButton(selects.size());
                    }
                    boolean liveSyn = data.getBooleanExtra("liveSyn", false);
                    setLiveSyn(liveSyn);
                    ArrayList<String> urls = (ArrayList<String>) data.getSerializableExtra("urls");
                    boolean finished = data.getBooleanExtra("finished", false);
                    // Uploaded urls are appended to selectedList and returned only when the
                    // preview reports finished; without urls, a finished preview with at least one
                    // pick returns the adapter's paths instead.
                    if (urls != null) {
                        selectedList.addAll(urls);
                        if (finished) {
                            returnSelects(selectedList);
                            finish();
                        }
                    } else if (finished && selects.size() > 0) {
                        returnSelects(photoAdapter.getSelectedPaths());
                        finish();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the loading popup that handler message -1 dismisses.
     */
    public void showLoading() {
        commonPopUp.showLoadingText("正在上传...");
    }
}
