/*
 * Checks that RecordModule sends an evaluation with no speech evaluator available to the page's
 * failure callback and never to its success callback. startRecord is handed the text to read and
 * two JBCallbacks that collect their arguments. start() is then called as the browser screen would
 * call it, and the main looper is drained before either list is read.
 */
package com.welrovex.danke.jsbridge.impmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.iflytek.cloud.SpeechEvaluator;
import com.welrovex.danke.jsbridge.module.JBCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordModuleTest {

    @org.junit.BeforeClass
    public static void serve() throws Exception {
        // the app's URLs are built once a process, from this setting, whichever test loads them first
        System.setProperty("danke.api.base", com.welrovex.stub.server.ApiServer.shared().base());
    }

    @Test
    public void anEvaluationWithNoEvaluatorReachesThePageAsAFailure() {
        final List<Object> failed = new ArrayList<>();
        final List<Object> succeeded = new ArrayList<>();
        RecordModule record = new RecordModule();
        record.startRecord("good morning", true, new JBCallback() {
            @Override
            public void apply(Object... objects) {
                succeeded.addAll(Arrays.asList(objects));
            }
        }, new JBCallback() {
            @Override
            public void apply(Object... objects) {
                failed.addAll(Arrays.asList(objects));
            }
        });
        // what the browser screen runs once the microphone is allowed
        record.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(succeeded.isEmpty());
        // The first argument given to the failure callback is the evaluator error code
        // ERROR_NO_EVALUATOR.
        assertEquals(SpeechEvaluator.ERROR_NO_EVALUATOR, failed.get(0));
        // stopRecord is still called after the failed start, so it must cope with there being no
        // evaluator.
        record.stopRecord();
    }
}
