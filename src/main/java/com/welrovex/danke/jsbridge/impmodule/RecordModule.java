/*
 * Records audio for JavaScript under the module name "record", either as plain recording or with
 * speech evaluation. startRecord stores the text, the mode flag and both callbacks in fields, then
 * asks the hosting BrowseActivity for permission, passing this module. start works entirely from
 * that shared state, so it must run after startRecord. In evaluation mode a SpeechEvaluator writes
 * to a timestamped file, and its final XML result is parsed, scaled and returned as JSON.
 * Otherwise AudioRecorderManager records with the same callbacks. stopRecord picks its stopping
 * path from the same flag.
 */
package com.welrovex.danke.jsbridge.impmodule;

import android.os.Bundle;

import com.welrovex.danke.activity.BrowseActivity;
import com.welrovex.danke.global.MyApplication;
import com.welrovex.danke.jsbridge.module.JBCallback;
import com.welrovex.danke.jsbridge.module.JSBridgeMethod;
import com.welrovex.danke.jsbridge.module.JsModule;
import com.welrovex.danke.manager.AudioRecorderManager;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.danke.util.LogUtils;
import com.welrovex.jdxkcompoents.CompoentMediaManager;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.JSONHelper;
import com.welrovex.jdxkcompoents.utils.iflytek.XmlResultParser;
import com.welrovex.jdxkcompoents.utils.iflytek.bean.Result;
import com.iflytek.cloud.EvaluatorListener;
import com.iflytek.cloud.EvaluatorResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechEvaluator;

import java.io.File;

public class RecordModule extends JsModule {
    /**
     * Set afresh by each start and reported back as the result path.
     */
    private String voicePath;
    /**
     * Reused across starts, cleared by stopRecord in evaluation mode.
     */
    private SpeechEvaluator mIse;
    private String content;
    private JBCallback success;
    private JBCallback fail;
    /**
     * Written by startRecord and read by start and stopRecord, so both follow the most recent
     * startRecord call.
     */
    private boolean shouldEvaluate;//是否需要语音评测

    @Override
    public String getModuleName() {
        return "record";
    }

    /**
     * 开始录音
     *
     * @param shouldEvaluate  是否需要进行语音评测
     * @param content 用于语音评测,shouldEvaluate为true时使用
     */
    @JSBridgeMethod
    public void startRecord(String content, Boolean shouldEvaluate, JBCallback success, JBCallback fail) {
        this.content = content;
        // The Boolean is unboxed here, so a null value throws NullPointerException before anything
        // is stored.
        this.shouldEvaluate = shouldEvaluate;
        this.success = success;
        this.fail = fail;
        // For any other context nothing is recorded and neither callback fires.
        if(mContext instanceof BrowseActivity){
            ((BrowseActivity) mContext).requestPermiss(this);
        }
    }

    /**
     * 停止录音
     */
    @JSBridgeMethod
    public void stopRecord() {
        if(shouldEvaluate){
            // Returns silently when no evaluator exists, for example on a second stop in a row.
            if (mIse == null) {
                return;
            }
            mIse.stopEvaluating();
            // Dropping the evaluator makes the next start create a fresh one.
            mIse = null;
        }else {
            AudioRecorderManager.getInstance().stopRecording();
        }
    }

    /**
     * 播放录音
     */
    @JSBridgeMethod
    public void playAudio(String path, final JBCallback success,final JBCallback fail) {
        // Only completion and error are reported: success on completion, and fail with code -1 and
        // a message on error.
        CompoentMediaManager.getInstance().start(path, new CompoentMediaManager.OnProgressUpdataListener() {
            @Override
            public void onProgressUpdate(int progress, long duration) {

            }

            @Override
            public void onCompletion() {
                success.apply();
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onStop() {

            }

            @Override
            public void onError() {
                fail.apply(-1,"播放错误");
            }

            @Override
            public void onSucess() {

            }
        },0);

    }

    @JSBridgeMethod
    public void stopPlayAudio(JBCallback callback) {
        // The callback is not applied.
        CompoentMediaManager.getInstance().stop();
    }

    public void start() {
        // The file name is the current time in milliseconds with no extension, so two starts in
        // the same millisecond share one file.
        voicePath = new File(FileStorage.getSpeechDir(), String.valueOf(System.currentTimeMillis())).getAbsolutePath();
        // In evaluation mode an evaluator is created only when none is kept from an earlier start.
        if(shouldEvaluate){
            //语音评测
            if (EmptyUtils.isEmpty(mIse)) {
                // 直接创建语音评测
                mIse = SpeechEvaluator.createEvaluator(MyApplication.getInstance(), null);
            }
            mIse.setParameter("language", "en_us");
            mIse.setParameter("category", "read_sentence");
            mIse.setParameter("text_encoding", "utf-8");
            mIse.setParameter("vad_bos", "5000");
            mIse.setParameter("vad_eos", "1800");
            mIse.setParameter("speech_timeout", "-1");
            mIse.setParameter("result_level", "complete");
            mIse.setParameter("audio_format", "wav");
            // The evaluator saves its recording to voicePath, and the parsed result later reports
            // that same path.
            mIse.setParameter("ise_audio_path", voicePath);
            mIse.startEvaluating(content, null, new EvaluatorListener() {
                @Override
                public void onResult(EvaluatorResult result, boolean isLast) {
                    // Intermediate results are ignored; only the last one is parsed and sent.
                    if (isLast) {
                        // The duration is read from the recorded file at voicePath.
                        int size = CommonUtils.getMediaDuration(voicePath);
                        // Concatenating with an empty string turns a null result string into the
                        // text "null" rather than a null reference.
                        String resultString = "" + result.getResultString();
                        Result resultData = new XmlResultParser().parse(resultString);
                        // Scores are multiplied by 20, so a parsed total of 4 becomes 80.
                        resultData.total_score *= 20;
                        resultData.path = voicePath;
                        resultData.duration = size;
                        // Sentence scores are scaled the same way, and a null or empty sentence
                        // list is skipped.
                        if (EmptyUtils.isNotEmpty(resultData.sentences)) {
                            for (int i = 0; i < resultData.sentences.size(); i++) {
                                resultData.sentences.get(i).total_score *= 20;
                            }
                        }
                        String data = JSONHelper.toJSON(resultData);
                        LogUtils.log("语音评测=" + data);
                        success.apply(data);
                    }
                }

                @Override
                public void onError(SpeechError speechError) {
                    LogUtils.log("recoedModuleonError===" + speechError.getErrorCode() + "====" + speechError.getErrorDescription()+"==="+content+"===="+voicePath);
                    // fail receives the SDK's error code and description, after the text and path
                    // have been logged.
                    fail.apply(speechError.getErrorCode(),speechError.getErrorDescription());
                }

                @Override
                public void onBeginOfSpeech() {

                }

                @Override
                public void onEndOfSpeech() {

                }

                @Override
                public void onEvent(int i, int i1, int i2, Bundle bundle) {

                }

                @Override
                public void onVolumeChanged(int i, byte[] bytes) {

                }
            });

        } else {
            //普通录音
            AudioRecorderManager.getInstance().setCallbacks(success, fail);
            // The callbacks are registered just before recording begins, so the manager can report
            // through them.
            AudioRecorderManager.getInstance().startRecording(voicePath);
        }
    }
}
