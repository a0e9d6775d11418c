/*
 * Records microphone audio into an MPEG-4/AAC file through one shared MediaRecorder and reports
 * the outcome to bridge callbacks. Callers register callbacks with setCallbacks and then call
 * startRecording, which discards any existing recorder and builds and starts a fresh one.
 * stopRecording tears the recorder down and sends the file path and its measured duration as JSON
 * to the success callback. Both start and stop go through releaseRecorder. A failure in prepare or
 * start, or an error the recorder reports, goes to the error callback with code -1.
 */
package com.welrovex.danke.manager;

import android.media.MediaRecorder;

import com.welrovex.danke.jsbridge.module.JBCallback;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.LogUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.JSONHelper;
import com.welrovex.jdxkcompoents.utils.iflytek.bean.Result;
import com.support.errors.runtime.handling.internal.util.ErrorLogger;

public class AudioRecorderManager {

    /**
     * Non-null only between startRecording and the next releaseRecorder, which sets it back to
     * null.
     */
    private MediaRecorder recorder;

    /**
     * Kept after the recorder is released so stopRecording can read the duration of the file just
     * written.
     */
    private String outputPath;

    private JBCallback successCallback;

    private JBCallback errorCallback;

    private static AudioRecorderManager instance;

    private AudioRecorderManager() {

    }

    public static synchronized AudioRecorderManager getInstance() {
        if (instance == null) {
            instance = new AudioRecorderManager();
        }
        return instance;
    }

    public void setCallbacks(JBCallback successCallback, JBCallback errorCallback) {
        this.successCallback = successCallback;
        this.errorCallback = errorCallback;
    }

    /**
     * Releasing first means a second call while recording stops the old recorder and starts a new
     * recording into the new path.
     */
    public void startRecording(String outputPath) {
        this.outputPath = outputPath;
        releaseRecorder();

        recorder = new MediaRecorder();
        // MediaRecorder needs source, format, encoder and output file set in this order before
        // prepare(); reordering these calls makes the setters or prepare throw.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(outputPath);

        recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder recorder, int what, int extra) {
                LogUtils.log("MediaRecorderonError==" + what + "======" + extra);
                if (EmptyUtils.isNotEmpty(errorCallback)) {
                    errorCallback.apply(-1, "录音错误");
                }
            }
        });

        recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder recorder, int what, int extra) {
                LogUtils.log("MediaRecorderonInfo==" + what + "======" + extra);
            }
        });
        // If prepare or start throws, the recorder stays assigned, and the next releaseRecorder
        // stops and releases it.
        try {
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            ErrorLogger.log(e);
            if (EmptyUtils.isNotEmpty(errorCallback)) {
                errorCallback.apply(-1, "录音异常");
            }
        }
    }

    /**
     * The recorder is released before the duration is read, so the file is finished when it is
     * measured; this runs whether or not a recording actually started.
     */
    public void stopRecording() {
        releaseRecorder();
        if (EmptyUtils.isNotEmpty(successCallback)) {
            int duration = CommonUtils.getMediaDuration(outputPath);
            Result result = new Result();
            result.path = outputPath;
            result.duration = duration;
            String resultStr = JSONHelper.toJSON(result);
            LogUtils.log("recordManager===" + resultStr);
            successCallback.apply(resultStr);
        }
    }

    /**
     * stop() throws IllegalStateException when the recorder is not recording, and a
     * RuntimeException when no data was captured. The exception is logged, and release() below
     * still runs on the same recorder.
     */
    private void releaseRecorder() {
        // With no recorder this does nothing, so repeated stops or a stop before any start are
        // harmless.
        if (EmptyUtils.isNotEmpty(recorder)) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                ErrorLogger.log(e);
            }
            recorder.release();
            //第一：释放MediaRecorder占用的系统资源，让其他MediaRecorder对象可以使用这些资源
            //第二：为了给予此MediaRecorder对象进行可以重新装配。在程序开发过程中，如果某个MediaRecorder对象在工作过程中不再使用，应尽快调用
            //MediaRecorder.release()来释放mr占用的资源，手动回收胜过虚拟机的垃圾回收机制
            recorder = null;
        }
    }
}
