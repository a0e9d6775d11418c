/*
 * Implements a compact audio player view with a play/pause icon, a seek bar, a duration label and
 * a text line that shows either a description or download progress. setUrl picks the source: an
 * already cached course file, streaming from the URL when cache-only mode is on, or a download to
 * a temporary file on a background thread that reports back through mHander. Clicks toggle play
 * and pause through changeState, while the shared CompoentMediaManager singleton plays the audio
 * and calls back into this view with progress, start and stop events. While the user drags the
 * seek bar, a popup shows the target time, and the manager's tracking flag blocks click toggling
 * and stop handling. setGetCache has to be called before setUrl for cache-only mode to change
 * which branch setUrl takes.
 */
package com.welrovex.jdxkcompoents.compoentview;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welrovex.jdxkcompoents.CompoentMediaManager;
import com.welrovex.jdxkcompoents.CompoentsConfig;
import com.welrovex.jdxkcompoents.R;
import com.welrovex.jdxkcompoents.listener.PermissonObserver;
import com.welrovex.jdxkcompoents.utils.FileUtils;
import com.welrovex.jdxkcompoents.utils.HttpConnectionUtil;
import com.welrovex.jdxkcompoents.utils.T;
import com.welrovex.jdxkcompoents.utils.Util;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 音频播放器
 *
 */
public class MediaCompoentView extends LinearLayout implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener, CompoentMediaManager.OnProgressUpdataListener, PermissonObserver {
    /**
     * Play/pause icon; its drawable is swapped between voice and voice_pause whenever state
     * changes.
     */
    private ImageView button;
    /**
     * Scaled to 0..1000 in the constructor, so its progress is in thousandths of the track.
     */
    private SeekBar seekBar;
    /** 时间 */
    private TextView time;
    /** 进度提醒 */
    private TextView progress;
    /** 是否准备好播放 */
    private boolean prepare = false;
    /** 文件路径 */
    private String filePath;
    /** 下载链接 */
    private String url;
    /** 描述 */
    private String description = "";
    /**
     * The two values state can take; state starts at 110, the same value as PAUSE, so the first
     * toggle calls play.
     */
    private final static int PLAYING=911,PAUSE=110;
    private int state=110;
    private Context mContext;

    /**
     * Popup that shows the seek target time while dragging; created lazily by initTimeWindow on
     * the first user seek.
     */
    private PopupWindow mTimeWind;
    private View popupView;
    private TextView popupTime;
    /**
     * Popup size and gap above the seek bar, converted from dp once in the constructor and reused
     * for every popup placement.
     */
    private int popupWidth,popupHeight,popupBottomPadding;

    /** 是否正在下载URL对应的音频文件  */
    private boolean isLoading=false;

    /** 是否只读缓存 */
    private boolean getCache=false;
    /** 音频时长（秒） */
    private int length = 0;

    /**
     * Kept with url so that play and onPermissonResult can call setUrl again with the same course.
     */
    private long courseId;

    /**
     * Shared singleton that performs playback; this view passes itself as the listener on each
     * start call.
     */
    private CompoentMediaManager mMediaManager;

    public MediaCompoentView(Context context,AttributeSet attrs){
        super(context,attrs);
        mContext=context;
        // Converts 52x24 dp and a 3 dp padding to pixels once, for use in initTimeWindow and
        // onProgressChanged.
        popupWidth=Util.dip2px(52);
        popupHeight=Util.dip2px(24);
        popupBottomPadding=Util.dip2px(3);

        LayoutInflater inflater = LayoutInflater.from(context);
        View inflate = inflater.inflate(R.layout.compoent_voice_view,this,true);
        button = (ImageView) inflate.findViewById(R.id.voice_btn);
        seekBar = (SeekBar) inflate.findViewById(R.id.seekbar);
        // With a maximum of 1000, onProgressChanged can place the popup at progress/1000 of the
        // bar width.
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(this);
        // The touch listener only adjusts parent interception; the change listener handles seeking
        // and the popup.
        seekBar.setOnTouchListener(this);
        time = (TextView) inflate.findViewById(R.id.time);
        progress = (TextView) inflate.findViewById(R.id.text_progress);

        mMediaManager = CompoentMediaManager.getInstance();

        button.setOnClickListener(new OnClickListener() {

            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // A click that lands while the seek bar is being dragged is ignored so dragging
                // does not toggle playback.
                if(!mMediaManager.isTrackingTouch()){
                    changeState();
                }
                // Records the click with the Sensors Analytics auto-track helper after the view's
                // own handling.
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        // Unlike the icon and the root view, the time label toggles without checking the tracking
        // flag.
        time.setOnClickListener(new OnClickListener() {

            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                changeState();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        inflate.setOnClickListener(new OnClickListener() {

            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                if(!mMediaManager.isTrackingTouch()){
                    changeState();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
    }

    public MediaCompoentView(Context context) {
        this(context,null);
    }

    /**
     * Stores the text as well as showing it, because onStop and the download handler restore it
     * after progress text has replaced it.
     */
    public void setDescription(String text){
        progress.setText(text);
        description=text;
    }

    /**
     * 设置音频播放路径
     * @param courseId 课程id
     * @param duration 音频时长（毫秒）
     */
    public synchronized void setUrl(String url, long courseId, long duration){
        // Stored before any branch so that play and the permission callback can retry with the
        // same values.
        this.url = url;
        this.courseId = courseId;
        // A local file for this course and URL decides the first branch; when it exists no network
        // access happens.
        File file = FileUtils.getCourseVoicePath(courseId, url);
        if (file.exists()) {
            this.filePath = file.getAbsolutePath();
            this.prepare = true;
            // Reads the duration from the local file and shows it in the time label.
            setMediaTime();
            // The progress text becomes clickable only once a source is usable, here and in the
            // cache-only branch and after a download finishes.
            progress.setOnClickListener(new OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    if(!mMediaManager.isTrackingTouch()){
                        changeState();
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
            return;
        } else if (getCache) {
            if (duration != 0) {
                time.setText(Util.getSecondFormat(duration / 1000, false));
            }
            progress.setOnClickListener(new OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    if(!mMediaManager.isTrackingTouch()){
                        changeState();
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
            return;
        }
        // Without storage permission the method returns silently; onPermissonResult calls setUrl
        // again once permission is granted.
        if (ContextCompat.checkSelfPermission(CompoentsConfig.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        //下载音频到本地
        final File tmpFile =new File(file.getAbsolutePath()+".cache");
        // Set before the thread starts so that a repeated play click sees isLoading and does not
        // start a second download.
        isLoading = true;
        seekBar.setVisibility(View.INVISIBLE);
        progress.setVisibility(View.VISIBLE);
        // Network and file work run off the calling thread; every result goes back through
        // mHander.
        new Thread(new Runnable() {

            @Override
            public void run() {
                OutputStream os = null;
                try {
                    URL downloadUrl = new URL(url);
                    HttpConnectionUtil.supportHttps();
                    HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
                    InputStream is = connection.getInputStream();
                    int total = connection.getContentLength();
                    int temp = 0;
                    // The temporary file gets the .cache suffix so a partial download is never
                    // taken for the real file by the exists check above.
                    if (tmpFile.exists())
                        tmpFile.delete();
                    os = new FileOutputStream(tmpFile);
                    byte[] buffer = new byte[1024];
                    int size = 0;
                    while ((temp = is.read(buffer)) != -1) {
                        size += temp;
                        os.write(buffer, 0, temp);

                        Message msg = mHander.obtainMessage();
                        msg.what = 1;
                        // Percent of the content length read so far; for example 51200 of 102400
                        // bytes gives arg1 = 50.
                        msg.arg1 = (int) (size * 1.0 / total * 100);
                        mHander.sendMessage(msg);
                    }
                    os.flush();
                    isLoading = false;
                    // The finished temporary file is renamed to the real path, which the exists
                    // check in setUrl finds on later calls.
                    tmpFile.renameTo(file);
                    tmpFile.delete();
                    filePath =file.getAbsolutePath();
                    prepare = true;
                    // Message 0 makes the handler show the description, enable clicks, start
                    // playback if state is PLAYING and read the duration.
                    mHander.sendEmptyMessage(0);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure, including a bad URL or an I/O error, is reported as message -1
                    // with no text, so the handler shows its default network error.
                    mHander.sendEmptyMessage(-1);
                } finally {
                    if (os != null) {
                        try {
                            os.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();

    }

    @Override
    public void onSucess() {

    }

    @Override
    public void onCompletion() {

    }

    @Override
    public void onError() {

    }

    /**
     * Chooses by the stored state rather than by asking the manager whether it is playing.
     */
    private void changeState(){
        if (state == PAUSE){
            play();
        }else{
            pause();
        }
    }
    private void play(){
        // The same storage permission check as in setUrl; without it the click does nothing.
        if (ContextCompat.checkSelfPermission(CompoentsConfig.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Playback is refused while the shared manager is recording, with a toast asking to finish
        // recording first.
        if (CompoentMediaManager.getInstance().isRecording()) {
            T.showShort(CompoentsConfig.getContext(), "正在录音，请先完成录音。");
            return;
        }
        if (prepare){
            state=PLAYING;
            button.setImageDrawable(ContextCompat.getDrawable(CompoentsConfig.getContext(),R.drawable.voice_pause));
            // Mode 0 plays the local file path; the cache-only branch below passes the URL with
            // mode 1.
            mMediaManager.start(filePath,MediaCompoentView.this,0);
            seekBar.setVisibility(View.VISIBLE);
            progress.setVisibility(View.INVISIBLE);
        }else if (getCache){
            state=PLAYING;
            button.setImageDrawable(ContextCompat.getDrawable(CompoentsConfig.getContext(),R.drawable.voice_pause));
            mMediaManager.start(MediaCompoentView.this.url,MediaCompoentView.this,1);
            seekBar.setVisibility(View.VISIBLE);
            progress.setVisibility(View.INVISIBLE);
        }else {
            // With neither a local file nor cache-only mode, a click starts the download again
            // through setUrl unless one is already running.
            if(isLoading) return;
            else if(url!=null){ //如果本地文件不存在
                setUrl(url, courseId, 0);
            }
        }
    }
    private void pause(){
        state=PAUSE;
        button.setImageDrawable(ContextCompat.getDrawable(CompoentsConfig.getContext(),R.drawable.voice));
        // Only calls the manager when a source was available; otherwise just the state and icon
        // change.
        if(prepare || this.getCache){
            mMediaManager.pause();
        }
    }

    @Override
    public void onProgressUpdate(int current, long duration) {
        // current is written straight to the seek bar, so it is expected in the same 0..1000
        // scale.
        seekBar.setProgress(current);
        if(duration>length){
            // The duration arrives in milliseconds and is stored in seconds; 125400 ms becomes 125
            // and is shown formatted.
            length=(int) duration/1000;
            time.setText(Util.getSecondFormat(length, false));
        }

    }

    @Override
    public void onStop(){
        // A stop reported while the user drags the bar is ignored so the bar does not jump back to
        // zero mid-drag.
        if(mMediaManager.isTrackingTouch()) return;
        seekBar.setProgress(0);
        state=PAUSE;
        button.setImageDrawable(ContextCompat.getDrawable(CompoentsConfig.getContext(),R.drawable.voice));
        // Returns the view to its idle look: description text visible, seek bar hidden and the
        // play icon shown.
        progress.setText(description);
        seekBar.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart() {
        state=PLAYING;
        button.setImageDrawable(ContextCompat.getDrawable(CompoentsConfig.getContext(),R.drawable.voice_pause));
        seekBar.setVisibility(View.VISIBLE);
        progress.setVisibility(View.INVISIBLE);
    }

    /**
     * 读取音频时长并显示
     */
    private void setMediaTime() {
        // Duration metadata is a millisecond string; "125400" gives a length of 125 seconds. Empty
        // or missing metadata, or any exception, leaves the time label unchanged.
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(filePath);
            String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration == null || duration.equals("")) {
                return;
            }
            length = Integer.parseInt(duration) / 1000;
            time.setText(Util.getSecondFormat(length, false));
        } catch (Exception e) {
        } finally {
            try {
                // Release runs in finally so the retriever is freed whether or not the metadata
                // was read.
                mmr.release();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user seek; changes from onProgressUpdate have fromUser false and are
        // ignored here.
        if(fromUser){
            int[] result = new int[2];
            seekBar.getLocationInWindow(result);
            // The manager returns the target position in milliseconds; the popup is shown only
            // when that value is positive.
            int seekTo = mMediaManager.seekTo(progress);
            if(seekTo>0){
                if(mTimeWind==null) initTimeWindow();
                else if(!mTimeWind.isShowing()) mTimeWind.showAtLocation(popupView, Gravity.TOP, result[0],0);
                popupTime.setText(Util.getSecondFormat(seekTo/1000, false));
                // Places the popup horizontally in proportion to progress; with a 1000 px bar, a
                // 156 px popup and progress 500, x is (1000-78)*500/1000-500 = -39. The y value
                // places it above the bar, offset by its height, a third of this view's height and
                // the padding.
                mTimeWind.update((seekBar.getWidth()-popupWidth/2)*progress/1000-seekBar.getWidth()/2, result[1]-popupHeight-this.getHeight()/3-popupBottomPadding, popupWidth, popupHeight);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Setting the tracking flag makes the click listeners and onStop skip their work until the
        // drag ends.
        mMediaManager.setIsTrackingTouch(true);
        state=PAUSE;
        button.setImageDrawable(ContextCompat.getDrawable(CompoentsConfig.getContext(),R.drawable.voice));
    }

    @Override
    @SensorsDataInstrumented
    public void onStopTrackingTouch(SeekBar seekBar) {
        mMediaManager.setIsTrackingTouch(false);
        try {
            // The popup may never have been created if no positive seek happened, so any exception
            // from dismiss is swallowed.
            mTimeWind.dismiss();
        } catch (Exception e) {
        }
        // Ending a drag always shows the playing state and icon.
        state = PLAYING;
        button.setImageDrawable(ContextCompat.getDrawable(CompoentsConfig.getContext(), R.drawable.voice_pause));
        SensorsDataAutoTrackHelper.trackViewOnClick(seekBar);
    }

    private void initTimeWindow(){
        popupView = LayoutInflater.from(mContext).inflate(R.layout.popup_media_time, null);
        // Created focusable, sized by the dimensions computed in the constructor.
        mTimeWind = new PopupWindow(popupView,popupWidth,popupHeight,true);
        popupTime = (TextView) popupView.findViewById(R.id.popup_time);
        mTimeWind.setOutsideTouchable(true);
        // A background drawable is set together with outside-touchable so a touch outside the
        // popup can dismiss it.
        mTimeWind.setBackgroundDrawable(new BitmapDrawable());
        int[] result = new int[2];
        seekBar.getLocationInWindow(result);
        // The first display happens here; later drags reshow it in onProgressChanged if it was
        // dismissed.
        mTimeWind.showAtLocation(this, Gravity.TOP, result[0], 0);
        mTimeWind.update();
    }

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that created
     * the view; the download thread posts 0 for done, -1 for failure and 1 for percent progress.
     */
    private final Handler mHander = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    progress.setText(description);
                    progress.setOnClickListener(new OnClickListener() {

                        @Override
                        @SensorsDataInstrumented
                        public void onClick(View v) {
                            if(!mMediaManager.isTrackingTouch()){
                                changeState();
                            }
                            SensorsDataAutoTrackHelper.trackViewOnClick(v);
                        }
                    });
                    // Playback starts right after the download only if the user had already put
                    // the view into the playing state.
                    if(state==PLAYING){
                        mMediaManager.start(filePath, MediaCompoentView.this, 0);
                        button.setImageDrawable(ContextCompat.getDrawable(CompoentsConfig.getContext(), R.drawable.voice_pause));
                    }
                    setMediaTime();
                    break;
                // Clears isLoading so the next play click can retry the download through setUrl.
                case -1:
                    isLoading=false;
                    seekBar.setVisibility(View.INVISIBLE);
                    progress.setVisibility(View.VISIBLE);
                    progress.setText(description);
                    String error=null;
                    if(msg.obj!=null) error=(String) msg.obj;
                    // The message text is optional: onPermissonResult supplies one, while download
                    // failures fall back to the default network error text.
                    if(error==null ||error.length()<=0) error="网络连接失败";
                    T.showShort(mContext,error);
                    break;
                case 1:
                    int progress = msg.arg1;
                    // The local int hides the progress field, so the TextView is reached through
                    // the outer instance.
                    MediaCompoentView.this.progress.setText(progress + "%");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Enables cache-only mode; it affects setUrl, play and pause, so it needs to be set before
     * setUrl runs.
     */
    public void setGetCache(boolean getCache){
        this.getCache=getCache;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // While the finger is down the parent is asked not to intercept, so a scrolling
                // parent does not take over a horizontal drag; up and cancel give interception
                // back.
                Util.requestParentDisInterceptTE(v);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                Util.requestParentInterceptTE(v);
                break;
            default:
                break;
        }
        // Returning false lets the SeekBar still receive and process the event itself.
        return false;
    }

    /** 处理存储权限申请结果 */
    @Override
    public void onPermissonResult(final int result, final String permission) {
        // A grant for storage permission retries setUrl, which now passes its permission check and
        // starts the download.
        if(result==PackageManager.PERMISSION_GRANTED && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)){
            if(this.url!=null){
                setUrl(this.url, this.courseId, 0);
            }
        }else if(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)){
            // A denial of storage permission reuses the -1 failure path with its own message,
            // resetting the loading state and showing a toast.
            Message msg = mHander.obtainMessage();
            msg.what = -1;
            msg.obj = "获取存储权限失败";
            mHander.sendMessage(msg);
        }
    }
}
