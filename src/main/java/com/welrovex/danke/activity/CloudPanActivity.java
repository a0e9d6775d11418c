/*
 * Shows a cloud drive's folders and files. When started with mode 1 through
 * startCloudPanSelectMode, it lets the caller pick media files and returns them as the 'selects'
 * extra. The root listing lives in this activity's own ListView and adapter: it is loaded through
 * RequestApi into panResponse and applied in onDataDone. Each opened subfolder is a
 * CloudPanFragment stacked on top, so the fragment count is the current depth and the last
 * fragment is the current folder. Create, rename and delete requests, socket messages, upload
 * callbacks and a refresh broadcast all end by reloading listings, and the static instance lets
 * gotoForeground and gotoBackground reach the live screen.
 */
package com.welrovex.danke.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.CloudFileAdapter;
import com.welrovex.danke.base.BaseLoadListActivity;
import com.welrovex.danke.bean.UploadInfo;
import com.welrovex.danke.bean.VideoPlayerSettingBean;
import com.welrovex.danke.fragment.CloudPanFragment;
import com.welrovex.danke.global.PanMoreDialog;
import com.welrovex.danke.global.UploadDialog;
import com.welrovex.danke.global.CloudPanSortPopup;
import com.welrovex.danke.global.VideoDownloadStorageDialog;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.manager.StompManager;
import com.welrovex.danke.manager.UploadManager;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.CreateDirData;
import com.welrovex.danke.net.data.DeleteFileData;
import com.welrovex.danke.net.data.GetPanAllFileData;
import com.welrovex.danke.net.data.GetVideoDetailData;
import com.welrovex.danke.net.data.GetVideoPlayAuthRequest;
import com.welrovex.danke.net.data.RenameFileData;
import com.welrovex.danke.other.SocketEventListener;
import com.welrovex.danke.receiver.SupportBroadcastReceiver;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.danke.util.LogUtils;
import com.welrovex.danke.widget.AliDetailVideoPlayer;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.danke.widget.alivideo.AliDemandVideoPlayer;
import com.welrovex.danke.widget.alivideo.FullscreenDetailController;
import com.welrovex.danke.widget.alivideo.NoOpVideoListener;
import com.welrovex.danke.widget.alivideo.helper.AliVideoHelper;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

public class CloudPanActivity extends BaseLoadListActivity implements UploadManager.UploadListener,SupportBroadcastReceiver.ReceiverCallback {

    /**
     * Publishes this activity through the static instance each time it becomes visible, so
     * gotoForeground and gotoBackground act on it; onDestroy clears it again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        instance=this;
    }

    // 允许单独入口开启用多选模式
    public static final int CLOUDPAN_PICKER_CODE = 1002;
    /**
     * Request code for a file picker whose single returned Uri onActivityResult queues for upload.
     */
    public static final int FILE_PICKER_CODE=1001;
    /**
     * The four type values below are matched against selectType case-insensitively in
     * updateTopTitle; any other value, or null, leaves the picker title empty.
     */
    public static final String CLOUDPAN_PICKER_ALL = "ALL";
    public static final String CLOUDPAN_PICKER_IMAGE = "IMAGE";
    public static final String CLOUDPAN_PICKER_VIDEO = "VIDEO";
    public static final String CLOUDPAN_PICK_AUDIO = "AUDIO";

    /**
     * 1 means picker mode, read from the "mode" extra with default 0; every other value is normal
     * browsing, where tapping a file opens it instead of toggling its selection.
     */
    public int mode;
    public String selectType;
    /**
     * Upper bound on resultMap's size in picker mode; 0 or a negative value means no limit, since
     * itemSelectModeClickLogic checks maxSelectNum>0 before comparing.
     */
    public int maxSelectNum;

    /**
     * Holds the stack of folder fragments above the root list. The code casts every fragment it
     * finds here to CloudPanFragment, so adding any other fragment type to this manager would
     * throw ClassCastException in sorting, reloading, breadcrumbs and uploads.
     */
    private final FragmentManager fragmentManager = getSupportFragmentManager();
    private CloudFileAdapter adapter;
    private SupportBroadcastReceiver refreshReceiver;
    /**
     * Static handle to the live activity so the static gotoForeground and gotoBackground can reach
     * it; null before the first onStart and after onDestroy.
     */
    public static CloudPanActivity instance;
    private AliDetailVideoPlayer videoPlayer;
    private FrameLayout backPreviousLayout;
    private TextView backText, sortText,titleText;
    // 2 -> 按字母进行排序 其他 -> 按时间进行排序
    public int sortMode = 1;
    /**
     * Kept in a field so onDestroy can remove exactly the listener that onCreate registered with
     * StompManager.
     */
    private SocketEventListener callback;
    private TextView uploadCountText;
    /**
     * One request object reused by every loadRootFiles call; nothing here changes its fields after
     * construction, so each call asks for the same root listing.
     */
    private GetPanAllFileData panRequest;
    /**
     * Latest successful root response, written in the request callback and read by onDataDone to
     * fill the adapter.
     */
    private GetPanAllFileData.PanAllFileDataResponse panResponse;
    /**
     * Synthetic entry for the root folder; only its name is set here, and submitCreateDirAction
     * uses its id as the parent when no subfolder is open.
     */
    private GetPanAllFileData.PanAllFileDataResponse.PanListBean rootBean;
    private LinearLayout sortLayout;
    private FrameLayout sortRoot;
    private FrameLayout recycleLayout;
    private RelativeLayout selectModeRoot;
    private FrameLayout uploadRoot;
    private TextView selectModeText;
    /**
     * Picked files keyed by id. LinkedHashMap keeps the order in which they were picked, and that
     * is the order of the returned 'selects' list; unpicking removes the key, so one id never
     * appears twice.
     */
    public LinkedHashMap<Long, GetPanAllFileData.PanAllFileDataResponse.PanListBean> resultMap = new LinkedHashMap<>();
    private EmptyView emptyView;
    private AliVideoHelper aliVideoHelper;

    /**
     * Opens the drive in normal browsing mode; no extras are set, so mode stays 0.
     */
    public static void startCloudPanActivity(Context context) {
        Intent intent = new Intent(context, CloudPanActivity.class);
        context.startActivity(intent);
    }

    /**
     * Starts the activity in picker mode for a result under CLOUDPAN_PICKER_CODE, so the result
     * comes back to the given activity or fragment; an object of any other kind starts nothing.
     */
    public static void startCloudPanSelectMode(Object o,String selectType,int maxSelectNum){
        if(o instanceof AppCompatActivity){
            AppCompatActivity context= (AppCompatActivity) o;
            Intent intent=new Intent(context,CloudPanActivity.class);
            intent.putExtra("mode",1);
            intent.putExtra("selectType",selectType);
            intent.putExtra("maxSelectNum",maxSelectNum);
            context.startActivityForResult(intent,CLOUDPAN_PICKER_CODE);
        }else if(o instanceof Fragment){
            Fragment fragment= (Fragment) o;
            Intent intent=new Intent(fragment.getActivity(),CloudPanActivity.class);
            intent.putExtra("mode",1);
            intent.putExtra("selectType",selectType);
            intent.putExtra("maxSelectNum",maxSelectNum);
            fragment.startActivityForResult(intent,CLOUDPAN_PICKER_CODE);
        }
    }

    /**
     * In browsing mode shows the given folder name; in picker mode ignores the argument and shows
     * a fixed prompt chosen by selectType.
     */
    public void updateTopTitle(String title){
        if(mode!=1){
            titleText.setText(title);
        }else{
            String topName="";
            if(CLOUDPAN_PICK_AUDIO.equalsIgnoreCase(selectType)){
                topName="选择音频文件";
            }else if(CLOUDPAN_PICKER_VIDEO.equalsIgnoreCase(selectType)){
                topName="选择视频文件";
            }else if(CLOUDPAN_PICKER_IMAGE.equalsIgnoreCase(selectType)){
                topName="选择图片文件";
            }else if(CLOUDPAN_PICKER_ALL.equalsIgnoreCase(selectType)){
                topName="选择文件";
            }
            titleText.setText(topName);
        }
    }

    /**
     * Stores the new mode, then re-sorts the root list and every open folder, so all levels share
     * one order when the user walks back up.
     */
    public void changeSortMode(int mode) {
        sortMode = mode;
        sortCollection(adapter);
        int count = fragmentManager.getFragments().size();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                CloudPanFragment fragment = (CloudPanFragment) fragmentManager.getFragments().get(i);
                fragment.sortAdapter();
            }
        }
    }

    /**
     * Reloads the root listing and then every stacked folder, bottom to top; used after changes
     * that may affect folders other than the visible one.
     */
    private void reloadAllDirs() {
        refreshLogic();
        int count = fragmentManager.getFragments().size();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                CloudPanFragment fragment = (CloudPanFragment) fragmentManager.getFragments().get(i);
                fragment.reloadFiles();
            }
        }
    }

    /**
     * Sorts the adapter's backing list in place and then notifies it. With no adapter or no items
     * it returns before touching sortText, so the label keeps its previous text.
     */
    public void sortCollection(final CloudFileAdapter adapter) {
        if (EmptyUtils.isEmpty(adapter) || adapter.getCount() == 0) {
            return;
        }
        if (sortMode == 2) {
            sortText.setText("按字母排序");
        } else {
            sortText.setText("按时间排序");
        }
        // 对数据进行排序工作，然后调整保证DIR->FILE
        Collections.sort(adapter.getItems(), new Comparator<GetPanAllFileData.PanAllFileDataResponse.PanListBean>() {
            @Override
            public int compare(GetPanAllFileData.PanAllFileDataResponse.PanListBean o1, GetPanAllFileData.PanAllFileDataResponse.PanListBean o2) {
                // Folders always come before files whatever the sort mode: a file uploaded just
                // now still sorts after a folder uploaded long ago. Items whose type is neither
                // value fall through to the mode comparison.
                if ("DIR".equalsIgnoreCase(o1.type) && "FILE".equalsIgnoreCase(o2.type)) {
                    return -1;
                }
                if ("DIR".equalsIgnoreCase(o2.type) && "FILE".equalsIgnoreCase(o1.type)) {
                    return 1;
                }
                // 同一类型之间比较
                if (sortMode == 2) {
                    // Case-sensitive String.compareTo, so "Zoo" sorts before "apple" because
                    // uppercase letters have lower char values.
                    return o1.name.compareTo(o2.name);
                }
                // Time mode sorts newest first: uploadedTime 200 against 100 returns -1, so the
                // 200 item comes first; equal times return 0 and keep their relative order because
                // Collections.sort is stable.
                if (o2.uploadedTime < o1.uploadedTime) {
                    return -1;
                } else if (o2.uploadedTime == o1.uploadedTime) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });
        adapter.notifyDataSetChanged();
    }

    /**
     * Pushes a fragment for the folder on top of the container without addToBackStack;
     * commitAllowingStateLoss does not throw if the activity state has already been saved.
     */
    public void gotoChildDir(GetPanAllFileData.PanAllFileDataResponse.PanListBean item) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.acp_fragment_container, CloudPanFragment.newInstance(item));
        transaction.commitAllowingStateLoss();
    }

    /**
     * Refreshes only the visible level: the root list when no folder is open, otherwise only the
     * topmost fragment, leaving folders beneath it as they were.
     */
    @Override
    protected void refreshData() {
        int count = fragmentManager.getFragments().size();
        if (count == 0) {
            refreshLogic();
        } else {
            CloudPanFragment fragment = (CloudPanFragment) fragmentManager.getFragments().get(count - 1);
            fragment.reloadFiles();
        }
    }

    /**
     * Runs the base class refresh before requesting the root list again; reloadAllDirs and
     * root-level refreshes go through here.
     */
    public void refreshLogic(){
        super.refreshData();
        loadRootFiles();
    }

    /**
     * The argument is the time the refresh started, in milliseconds, and the spinner is kept for
     * at least one second in total: started 300 ms ago gives finishRefresh(700), started 1500 ms
     * ago gives 0.
     */
    public void ptrFinishRefresh(long delay) {
        if (EmptyUtils.isNotEmpty(mPtrFrame)) {
            mPtrFrame.finishRefresh(Math.max(1000 - (int) (System.currentTimeMillis() - delay), 0));
        }
    }

    public GetPanAllFileData.PanAllFileDataResponse.PanListBean getCurrentPanListBean() {
        return rootBean;
    }

    /**
     * Drops the socket connection while the app is in the background; does nothing when no screen
     * instance exists.
     */
    public static void gotoBackground() {
        if (EmptyUtils.isEmpty(instance)) {
            return;
        }
        StompManager.getInstance().disconnect();
    }


    /**
     * Brings the screen up to date after returning: reloads every level, re-subscribes the socket
     * and asks UploadManager to re-check waiting uploads. The network helper in onCreate also
     * calls it when it reports foreground.
     */
    public static void gotoForeground() {
        if (EmptyUtils.isEmpty(instance)) {
            return;
        }
        instance.reloadAllDirs();
        StompManager.getInstance().subscribe();
        UploadManager.getInstance().queryWaitingStatus();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_pan);

        // 读取入口数据
        Intent intent=getIntent();
        // Plain starts leave this at 0; startCloudPanSelectMode sets 1, together with selectType
        // and maxSelectNum.
        mode=intent.getIntExtra("mode",0);
        selectType=intent.getStringExtra("selectType");
        maxSelectNum=intent.getIntExtra("maxSelectNum",0);

        // rootBean must exist before updateTopTitle below and before any breadcrumb falls back to
        // its name.
        rootBean=new GetPanAllFileData.PanAllFileDataResponse.PanListBean();
        rootBean.name="我的云盘";

        titleText = (TextView) findViewById(R.id.acp_title);
        updateTopTitle(rootBean.name);

        // The player is only shown through startFullscreen in gotoAudio and gotoVideo; onResume
        // and onPause reach it through getCurrentPlayer.
        videoPlayer = new AliDetailVideoPlayer(this);
        findViewById(R.id.acp_close).setOnClickListener(this);
        recycleLayout= (FrameLayout) findViewById(R.id.acp_huishou);
        recycleLayout.setOnClickListener(this);
        findViewById(R.id.acp_upload_list).setOnClickListener(this);

        // initListView has to run first because addSpaceFooter and the item click listener below
        // use the listView it sets up.
        initListView();
        setLoadingView();
        addSpaceFooter(listView);
        LinearLayout uploadAdd = (LinearLayout) findViewById(R.id.acp_upload_add);
        uploadAdd.setBackgroundDrawable(CommonUtils.createCornerDrawable("#FFAF0A", 50f));
        uploadAdd.setOnClickListener(this);
        backPreviousLayout = (FrameLayout) findViewById(R.id.acp_back_previous);
        backPreviousLayout.setOnClickListener(this);
        sortLayout = (LinearLayout) findViewById(R.id.acp_select_sort);
        sortLayout.setOnClickListener(this);
        sortRoot= (FrameLayout) findViewById(R.id.acp_sort_root);
        sortText = (TextView) findViewById(R.id.acp_sort_text);
        backText = (TextView) findViewById(R.id.acp_back_previous_text);
        uploadCountText = (TextView) findViewById(R.id.acp_upload_count);
        // Fills the upload badge once at start; later changes arrive through onUploadStateChange.
        updateUploadCount();
        selectModeRoot= (RelativeLayout) findViewById(R.id.acp_select_mode_root);
        selectModeText= (TextView) findViewById(R.id.acp_select_mode);
        selectModeText.setOnClickListener(this);
        uploadRoot= (FrameLayout) findViewById(R.id.acp_upload_root);

        // 选择模式下调整界面
        initSelectMode();

        adapter = new CloudFileAdapter();
        panRequest = new GetPanAllFileData();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions count header views too, so subtracting them gives the adapter
                // index. A tap on the spacing footer yields an index equal to getCount() and is
                // dropped here, though it is still tracked.
                int newPosition=position-listView.getHeaderViewsCount();
                if(newPosition<0||newPosition>adapter.getCount()-1){
                    SensorsDataAutoTrackHelper.trackListView(parent, view, position);
                    return;
                }
                final GetPanAllFileData.PanAllFileDataResponse.PanListBean item= (GetPanAllFileData.PanAllFileDataResponse.PanListBean) adapter.getItem(newPosition);
                if(mode!=1){
                    itemClickLogic(item);
                }else{
                    // view.isEnabled() is passed as the enable flag, so rows the adapter disabled
                    // cannot be picked.
                    itemSelectModeClickLogic(item,adapter,view.isEnabled());
                }
                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
            }
        });
        emptyView = new EmptyView(this);
        emptyView.emptyType = 13;
        emptyView.wrapView(findViewById(R.id.acp_empty));
        loadRootFiles();
        // Connect, add the listener, then subscribe; onDestroy undoes this by removing the
        // listener and releasing StompManager.
        StompManager.getInstance().connect();
        callback = new SocketEventListener() {
            @Override
            public void onMessage(String msg) {
                super.onMessage(msg);
                // Every socket message, whatever its content, reloads every level before the
                // payload is read.
                reloadAllDirs();
                try {
                    JSONObject object = new JSONObject(msg);
                    // Only messages with code 0 change upload state, and the body's ossObject
                    // string names the upload to mark finished or failed. A message without a body
                    // object makes optJSONObject return null; the resulting exception lands in the
                    // catch below, after the reload has already run.
                    if (object.optInt("code") == 0 && "UPLOADED_SUCCESS".equalsIgnoreCase(object.optString("type"))) {
                        String url = object.optJSONObject("body").optString("ossObject");
                        if (!TextUtils.isEmpty(url)) {
                            UploadManager.getInstance().markFinished(url);
                        }
                    } else if (object.optInt("code") == 0 && "UPLOADED_FAIL".equalsIgnoreCase(object.optString("type"))) {
                        String url = object.optJSONObject("body").optString("ossObject");
                        if (!TextUtils.isEmpty(url)) {
                            UploadManager.getInstance().markFailed(url);
                        }
                    }
                } catch (Exception e) {
                    com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                }
            }
        };
        StompManager.getInstance().addListener(callback);
        StompManager.getInstance().subscribe();
        UploadManager.getInstance().queryWaitingStatus();
        // A broadcast with the refresh action reaches onReceive, which reloads every level; the
        // receiver is unregistered in onDestroy.
        refreshReceiver = new SupportBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welrovex.danke.pan.refresh.all");
        registerReceiver(refreshReceiver, filter);
        refreshReceiver.setCallback(this);
        // Registers for upload callbacks that update the badge and reload listings; removed again
        // in onDestroy.
        UploadManager.getInstance().addListener(this);
        aliVideoHelper = new AliVideoHelper();
        // Only onNetworkChanged with foreground true does anything; the other network events are
        // ignored.
        aliVideoHelper.setListener(new AliVideoHelper.AliVideoHelperListener() {
            @Override
            public void onNetworkChanged(boolean foreground) {
                if (foreground) {
                    gotoForeground();
                }
            }

            @Override
            public void onMobileToWifi() {

            }

            @Override
            public void onNetworkDisconnected() {

            }

            @Override
            public void onWifiToMobile() {
            }
        });
        aliVideoHelper.register();
    }

    /**
     * Picker mode shows the confirm bar, hides the recycle-bin entry, raises the upload area to 73
     * dp from the bottom, and sets confirm to disabled while nothing is picked.
     */
    private void initSelectMode(){
        if(mode==1){
            selectModeRoot.setVisibility(View.VISIBLE);
            // 回收站隐藏
            recycleLayout.setVisibility(View.GONE);
            FrameLayout.LayoutParams params= (FrameLayout.LayoutParams) uploadRoot.getLayoutParams();
            params.bottomMargin=CommonUtils.dpToPx(73f);
            uploadRoot.setLayoutParams(params);
            updateConfirmEnabled();
        }
    }

    /**
     * Confirm is enabled exactly when at least one file is picked.
     */
    private void updateConfirmEnabled(){
        selectModeText.setEnabled(EmptyUtils.isNotEmpty(resultMap));
    }

    /**
     * Folders open even in picker mode. UNKNOWN files, disabled rows and files without media never
     * change the selection. Turning a file on when maxSelectNum is positive and already reached
     * reverts the flag and shows a toast: with maxSelectNum 3 and three picked, a fourth tap
     * leaves resultMap at three entries.
     */
    public void itemSelectModeClickLogic(GetPanAllFileData.PanAllFileDataResponse.PanListBean item,CloudFileAdapter adapter,boolean enable){
        if ("DIR".equalsIgnoreCase(item.type)) {
            gotoChildDir(item);
        } else {
            if ("UNKNOWN".equalsIgnoreCase(item.fileType)) {
                return;
            }
            if(!enable){
                return;
            }
            if (EmptyUtils.isNotEmpty(item.media)) {
                item.isChecked=!item.isChecked;
                if(item.isChecked){
                    if(maxSelectNum>0&&resultMap.size()>=maxSelectNum){
                        item.isChecked=false;
                        T.showShort(this,"最多可选"+maxSelectNum+"个文件");
                        return;
                    }
                    resultMap.put(item.id,item);
                }else{
                    resultMap.remove(item.id);
                }
                updateConfirmEnabled();
                // 更新选中的列表
                adapter.notifyDataSetChanged();
            } else {
                T.showShort(CloudPanActivity.this, "该文件转码失败，不可插入课程");
            }
        }
    }

    /**
     * Browsing mode: folders open as a new level, and files with media open by fileType in the
     * image viewer, audio player or video player. UNKNOWN files are ignored silently, files
     * without media show a toast, and other fileType values do nothing.
     */
    public void itemClickLogic(GetPanAllFileData.PanAllFileDataResponse.PanListBean item) {
        if ("DIR".equalsIgnoreCase(item.type)) {
            gotoChildDir(item);
        } else {
            if ("UNKNOWN".equalsIgnoreCase(item.fileType)) {
                return;
            }
            if (EmptyUtils.isNotEmpty(item.media)) {
                if ("IMAGE".equalsIgnoreCase(item.fileType)) {
                    gotoImage(item);
                } else if ("AUDIO".equalsIgnoreCase(item.fileType)) {
                    gotoAudio(item);
                } else if ("VIDEO".equalsIgnoreCase(item.fileType)) {
                    gotoVideo(item);
                }
            } else {
                T.showShort(CloudPanActivity.this, "该文件转码失败，不可播放");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the fullscreen player only if one is showing, matching the pause in onPause.
        if (FullscreenDetailController.isFullscreenShowing(this)) {
            AliDemandVideoPlayer player = (AliDemandVideoPlayer) videoPlayer.getCurrentPlayer();
            player.resumeVideo();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (FullscreenDetailController.isFullscreenShowing(this)) {
            AliDemandVideoPlayer player = (AliDemandVideoPlayer) videoPlayer.getCurrentPlayer();
            player.pauseVideo(false);
        }
    }

    /**
     * Opens the image viewer on the media URL; item.media must be non-null, which itemClickLogic
     * checks first.
     */
    public void gotoImage(GetPanAllFileData.PanAllFileDataResponse.PanListBean item) {
        ImagePagerActivity.startImagePagerActivity(this, item.media.mediaUrl);
    }

    /**
     * Plays audio straight from the media URL, with no network request, in fullscreen audio mode;
     * nothing happens if the player wrapper has no current player.
     */
    public void gotoAudio(GetPanAllFileData.PanAllFileDataResponse.PanListBean item) {
        final GetVideoDetailData.VideoDetail.ListBean videoData = new GetVideoDetailData.VideoDetail.ListBean();
        videoData.targetUrl = item.media.mediaUrl;
        final AliDetailVideoPlayer player = (AliDetailVideoPlayer) videoPlayer.getCurrentPlayer();
        if (EmptyUtils.isNotEmpty(player)) {
            VideoPlayerSettingBean bean = new VideoPlayerSettingBean();
            bean.isTouchWigetFull = true;
            CommonUtils.applyPlayerSetting(player, bean);
            player.setNeedLogin(false);
            player.setAudioMode(true, false);
            player.setVideoData(videoData, true);
            // Leaving fullscreen clears the player's fullscreenShowing flag and releases
            // FullscreenDetailController.
            player.setVideoAllCallBack(new NoOpVideoListener() {
                @Override
                public void onQuitFullscreen(GetVideoDetailData.VideoDetail.ListBean listbean, Object... datas) {
                    super.onQuitFullscreen(listbean, datas);
                    player.fullscreenShowing = false;
                    FullscreenDetailController.release();
                }
            });
            player.setSmallScreen(false);
            if (!player.isInFullscreen()) {
                player.startFullscreen(this, true, true, true);
            }
        }
    }

    /**
     * Video needs a play auth first. The request is sent with the item id, and only on errorCode 0
     * is the player set up with the media id and that auth; any error leaves the screen unchanged
     * and shows nothing.
     */
    public void gotoVideo(final GetPanAllFileData.PanAllFileDataResponse.PanListBean item) {
        GetVideoPlayAuthRequest request = new GetVideoPlayAuthRequest();
        request.id = item.id;
        addRequest(RequestApi.getInstance().getPanFilePlayAuth(request, new BaseRequest.BaseResponseListener<GetVideoPlayAuthRequest.GetVideoPlayAuthResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int errorCode, String errorMessage, final BaseResponse<GetVideoPlayAuthRequest.GetVideoPlayAuthResponse> response) {
                if (errorCode == 0) {
                    final String playAuth = response.data.playAuth;
                    // The player setup is posted to mHandler instead of running inside the
                    // response callback.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            final GetVideoDetailData.VideoDetail.ListBean videoData = new GetVideoDetailData.VideoDetail.ListBean();
                            videoData.videoId = item.media.mediaId;
                            videoData.playAuth = playAuth;
                            final AliDetailVideoPlayer player = (AliDetailVideoPlayer) videoPlayer.getCurrentPlayer();
                            if (EmptyUtils.isNotEmpty(player)) {
                                VideoPlayerSettingBean bean = new VideoPlayerSettingBean();
                                bean.isTouchWigetFull = true;
                                CommonUtils.applyPlayerSetting(player, bean);
                                player.setNeedLogin(false);
                                player.setVideoData(videoData, true);
                                player.setVideoAllCallBack(new NoOpVideoListener() {
                                    @Override
                                    public void onQuitFullscreen(GetVideoDetailData.VideoDetail.ListBean listbean, Object... datas) {
                                        super.onQuitFullscreen(listbean, datas);
                                        player.fullscreenShowing = false;
                                        FullscreenDetailController.release();
                                    }
                                });
                                player.setSmallScreen(false);
                                if (!player.isInFullscreen()) {
                                    player.startFullscreen(CloudPanActivity.this, true, true, true);
                                }
                            }
                        }
                    });
                }
            }
        }));
    }

    /**
     * A back press first leaves fullscreen playback if it is showing, and only otherwise runs the
     * default handling. Folder fragments are added without the back stack, so going up a level
     * uses the breadcrumb's back button.
     */
    @Override
    public void onBackPressed() {
        if (FullscreenDetailController.exitFullscreenIfShowing(this)) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Appends an empty footer 88 dp tall to the list; taps on it fall past the adapter's last
     * index and are dropped by the item click listener.
     */
    public void addSpaceFooter(ListView listView) {
        View view = View.inflate(this, R.layout.study_audio_fragment_space_footer, null);
        View footer = view.findViewById(R.id.foot_space);
        ViewGroup.LayoutParams params = footer.getLayoutParams();
        params.height = CommonUtils.dpToPx(88f);
        footer.setLayoutParams(params);
        listView.addFooterView(view);
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        // The base onClick runs first; the tracking call at the end runs for every view, including
        // ids not handled below.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.acp_close:
                onBackPressed();
                break;
            case R.id.acp_upload_list:
                // 上传中的列表
                UploadListActivity.startUploadListActivity(CloudPanActivity.this);
                break;
            case R.id.acp_upload_add:
                new UploadDialog(this).show();
                break;
            case R.id.acp_huishou:
                CloudRecycleActivity.startRecycleListActivity(CloudPanActivity.this);
                break;
            // Removes the topmost folder fragment, going up one level; at root, with count 0, it
            // does nothing.
            case R.id.acp_back_previous:
                int count = fragmentManager.getFragments().size();
                if (count > 0) {
                    Fragment fragment = fragmentManager.getFragments().get(count - 1);
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.remove(fragment);
                    transaction.commitAllowingStateLoss();
                }
                break;
            case R.id.acp_select_sort:
                CloudPanSortPopup sortPopup = new CloudPanSortPopup(this, sortLayout);
                sortPopup.show();
                break;
            case R.id.acp_select_mode:
                // Copies the picked items in pick order into an ArrayList and returns it as
                // 'selects' with RESULT_OK; the button is disabled while nothing is picked.
                Intent intent=new Intent();
                ArrayList<GetPanAllFileData.PanAllFileDataResponse.PanListBean> selects=new ArrayList<>();
                if(EmptyUtils.isNotEmpty(resultMap)){
                    Iterator<GetPanAllFileData.PanAllFileDataResponse.PanListBean> result=resultMap.values().iterator();
                    while (result.hasNext()){
                        selects.add(result.next());
                    }
                }
                intent.putExtra("selects",selects);
                setResult(RESULT_OK,intent);
                finish();
                break;
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Rebuilds the breadcrumb and title from the fragment stack. With one or two open folders the
     * full path shows, e.g. 我的云盘/A/B; with three or more only the last three follow an ellipsis,
     * so A, B, C, D shows 我的云盘/.../B/C/D. At root the bar is hidden and the root name becomes the
     * title.
     */
    public void updateInCreateOrDestory() {
        int count = fragmentManager.getFragments().size();
        if (count == 0) {
            backPreviousLayout.setVisibility(View.GONE);
            updateTopTitle(getCurrentPanListBean().name);
        } else {
            if (count >= 3) {
                StringBuilder builder = new StringBuilder();
                builder.append("我的云盘/.../");
                for (int i = count - 3; i < count; i++) {
                    builder.append(((CloudPanFragment) fragmentManager.getFragments().get(i)).getPanListBean().name);
                    if(i!=count-1){
                        builder.append("/");
                    }
                }
                backText.setText(builder.toString());
            } else {
                StringBuilder builder = new StringBuilder();
                builder.append("我的云盘/");
                for (int i = 0; i < count; i++) {
                    builder.append(((CloudPanFragment) fragmentManager.getFragments().get(i)).getPanListBean().name);
                    if(i!=count-1){
                        builder.append("/");
                    }
                }
                backText.setText(builder.toString());
            }
            backPreviousLayout.setVisibility(View.VISIBLE);
            updateTopTitle(((CloudPanFragment) fragmentManager.getFragments().get(count - 1)).getPanListBean().name);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 2001 returns local file paths as the string list 'selects'. Each path becomes an
        // upload into the folder on top of the stack, or under parent 0 at root, and then the
        // upload list opens.
        if (requestCode == 2001&&resultCode==RESULT_OK) {
            if (data == null || data.getStringArrayListExtra("selects") == null) {
                return;
            }
            ArrayList<String> results = data.getStringArrayListExtra("selects");
            LogUtils.log("??===="+results.toString());
            for (String temp : results) {
                if (fragmentManager.getFragments().size() > 0) {
                    UploadManager.getInstance().addFile(new File(temp), ((CloudPanFragment) fragmentManager.getFragments().get(fragmentManager.getFragments().size() - 1)).getPanId());
                } else {
                    UploadManager.getInstance().addFile(new File(temp), 0L);
                }
            }
            UploadListActivity.startUploadListActivity(this);
        }else if(requestCode == FILE_PICKER_CODE &&resultCode==RESULT_OK){
            // The file picker returns one content Uri, which FileStorage resolves to a File for
            // the upload.
            Uri uri = data.getData();
            LogUtils.log("--------"+FileStorage.getFileFromUri(uri).getAbsolutePath());
            if(FileStorage.getFileSize(FileStorage.getFileFromUri(uri))>1024*1024*1024){
                T.showShort(this,"文件大小超过5G，不支持上传");
            }else {
                if (fragmentManager.getFragments().size() > 0) {
                    UploadManager.getInstance().addFile(FileStorage.getFileFromUri(uri), ((CloudPanFragment) fragmentManager.getFragments().get(fragmentManager.getFragments().size() - 1)).getPanId());
                } else {
                    UploadManager.getInstance().addFile(FileStorage.getFileFromUri(uri), 0L);
                }
                UploadListActivity.startUploadListActivity(this);
            }
        }
    }

    @Override
    public void onDataDone(Message msg) {
        super.onDataDone(msg);
        // Replaces the root list with the latest response. An empty result sets empty state 5
        // without sorting; otherwise the sort bar appears, the items are sorted by the current
        // mode and the empty view goes to state 2.
        adapter.replaceAllItems(panResponse.list);
        if (adapter.getCount() == 0) {
            emptyView.setState(5);
        } else {
            sortRoot.setVisibility(View.VISIBLE);
            sortCollection(adapter);
            emptyView.setState(2);
        }
    }

    /**
     * Opens the per-item action dialog for the given entry.
     */
    public void moreButtonClick(final GetPanAllFileData.PanAllFileDataResponse.PanListBean item) {
        PanMoreDialog dialog = new PanMoreDialog(this, item);
        dialog.show();
    }

    /**
     * Fetches the root listing with the shared request. On failure it posts message 1002 carrying
     * the server's error text, or a fallback text when that is null or empty.
     */
    private void loadRootFiles() {
        addRequest(RequestApi.getInstance().getPanAllFiles(panRequest, new BaseRequest.BaseResponseListener<GetPanAllFileData.PanAllFileDataResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int errorCode, String errorMessage, BaseResponse<GetPanAllFileData.PanAllFileDataResponse> response) {
                if (errorCode == 0) {
                    // panResponse is assigned before message 1005 is sent, so the data is in place
                    // when the message is handled.
                    panResponse = response.data;
                    Message msg = mHandler.obtainMessage();
                    msg.what = 1005;
                    mHandler.sendMessage(msg);
                } else {
                    Message msg = mHandler.obtainMessage();
                    msg.what = 1002;
                    if (errorMessage != null && errorMessage.length() > 0) {
                        msg.obj = errorMessage;
                    } else {
                        msg.obj = "加载失败";
                    }
                    mHandler.sendMessage(msg);
                }
            }
        }));
    }

    @Override
    public void onLoadFailed(Message msg) {
        super.onLoadFailed(msg);
        emptyView.setState(2);
    }

    /**
     * Shows a loading popup and sends the create request for name under parent id. On success it
     * reloads every level. The popup is dismissed after both success and failure, through
     * mHandler.
     */
    private void createDir(final long id, String name) {
        commonPopUp.showLoadingText("新建中");
        CreateDirData request = new CreateDirData();
        request.dirId = id;
        request.name = name;
        request.toParams();
        addJsonRequest(RequestApi.getInstance().createPanDir(request, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int errorCode, String errorMessage, BaseResponse<BaseResponseData> response) {
                if (errorCode == 0) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            reloadAllDirs();
                        }
                    });
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        commonPopUp.dismiss();
                    }
                });
            }
        }));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.welrovex.danke.pan.refresh.all".equals(intent.getAction())) {
            reloadAllDirs();
        }
    }

    /**
     * Same flow as createDir: type is sent along with the id and new name, success reloads every
     * level, and the popup is always dismissed.
     */
    private void renameFile(long id, String name, String type) {
        commonPopUp.showLoadingText("修改中");
        RenameFileData request = new RenameFileData();
        request.id = id;
        request.name = name;
        request.type = type;
        request.toParams();
        addJsonRequest(RequestApi.getInstance().renamePanFile(request, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int errorCode, String errorMessage, BaseResponse<BaseResponseData> response) {
                if (errorCode == 0) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            reloadAllDirs();
                        }
                    });
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        commonPopUp.dismiss();
                    }
                });
            }
        }));
    }

    /**
     * Moves an item to the recycle bin. Unlike create and rename, success refreshes only the
     * visible level through refreshData, not every open folder.
     */
    private void moveToRecycle(long id, String type) {
        commonPopUp.showLoadingText("移入回收站");
        DeleteFileData request = new DeleteFileData();
        request.id = id;
        request.type = type;
        request.toParams();
        addJsonRequest(RequestApi.getInstance().deletePanFile(request, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int errorCode, String errorMessage, BaseResponse<BaseResponseData> response) {
                if (errorCode == 0) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshData();
                        }
                    });
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        commonPopUp.dismiss();
                    }
                });
            }
        }));
    }

    /**
     * Returns true, after showing a toast, when another folder in the adapter already has exactly
     * this name; files with the same name do not count. The entry whose id equals the given id is
     * skipped, so renaming a folder to its own name passes, and callers pass -100L when no entry
     * should be skipped.
     */
    public boolean isSameDirName(String name, CloudFileAdapter adapter, long id) {
        if (adapter.getCount() > 0) {
            List<GetPanAllFileData.PanAllFileDataResponse.PanListBean> listBeans = adapter.getItems();
            for (int i = 0; i < listBeans.size(); i++) {
                GetPanAllFileData.PanAllFileDataResponse.PanListBean item = listBeans.get(i);
                if ("DIR".equalsIgnoreCase(item.type) && name.equals(item.name) && item.id != id) {
                    T.showShort(CloudPanActivity.this, "⽂件夹已存在");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks for a duplicate folder name in the current level, which is the root adapter or the
     * top fragment. It creates the folder under that level's id only when the name is free and
     * returns whether the request was sent.
     */
    public boolean submitCreateDirAction(String name) {
        int count = fragmentManager.getFragments().size();
        boolean validate = false;
        long id = 0;
        if (count == 0) {
            validate = !isSameDirName(name, adapter, -100L);
            id = getCurrentPanListBean().id;
        } else {
            CloudPanFragment fragment = (CloudPanFragment) fragmentManager.getFragments().get(count - 1);
            validate = !fragment.isSameDirName(name, -100L);
            id = fragment.getPanListBean().id;
        }
        if (validate) {
            createDir(id, name);
        }
        return validate;
    }

    /**
     * Only folder renames are checked for duplicate names; files are renamed whatever the name.
     * Returns whether the rename request was sent.
     */
    public boolean submitRenameFileAction(String name, GetPanAllFileData.PanAllFileDataResponse.PanListBean origin) {
        int count = fragmentManager.getFragments().size();
        boolean validate = true;
        if (count == 0) {
            if ("DIR".equalsIgnoreCase(origin.type)) {
                validate = !isSameDirName(name, adapter, origin.id);
            }
        } else {
            if ("DIR".equalsIgnoreCase(origin.type)) {
                validate = !((CloudPanFragment) fragmentManager.getFragments().get(count - 1)).isSameDirName(name, origin.id);
            }
        }
        if (validate) {
            renameFile(origin.id, name, origin.type);
        }
        return validate;
    }

    /**
     * Asks for confirmation before moving the item to the recycle bin; cancelling does nothing.
     */
    public void submitDeleteFileAction(final GetPanAllFileData.PanAllFileDataResponse.PanListBean bean) {
        VideoDownloadStorageDialog dialog = new VideoDownloadStorageDialog(this);
        dialog.setListener(new VideoDownloadStorageDialog.DialogActionListener() {
            @Override
            public void onConfirm() {
                moveToRecycle(bean.id, bean.type);
            }

            @Override
            public void onCancel() {
            }
        });
        dialog.showStorageDialog();
    }

    @Override
    protected void onDestroy() {
        // Undoes what onCreate registered: the receiver, the socket listener and connection, the
        // upload listener and the network helper; it then clears instance so the static hooks stop
        // reaching this screen.
        super.onDestroy();
        unregisterReceiver(refreshReceiver);
        StompManager.getInstance().removeListener(callback);
        StompManager.getInstance().release();
        UploadManager.getInstance().removeListener(this);
        if (aliVideoHelper != null) {
            aliVideoHelper.unregister();
            aliVideoHelper = null;
        }
        instance=null;
    }

    /**
     * Shows UploadManager's total count as a badge, hidden when the count is 0 or less.
     */
    private void updateUploadCount() {
        int count=UploadManager.getInstance().getTotalCount();
        if(count>0){
            uploadCountText.setText(String.valueOf(count));
            uploadCountText.setVisibility(View.VISIBLE);
        }else{
            uploadCountText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onUploadStateChange() {
        updateUploadCount();
    }

    @Override
    public void onUploadSuccess() {
        reloadAllDirs();
    }

    @Override
    public void onUploadProgressChange(UploadInfo info) {

    }

    /**
     * Drops the given ids from the picked set and updates the confirm button; null or empty input
     * returns early and ids not present are ignored. The items' isChecked flags are left
     * unchanged.
     */
    public void updateSelectList(ArrayList<Long> selectIds) {
        if(EmptyUtils.isEmpty(selectIds)){
            return;
        }
        for(int i=0;i<selectIds.size();i++){
            resultMap.remove(selectIds.get(i));
        }
        updateConfirmEnabled();
    }

}
