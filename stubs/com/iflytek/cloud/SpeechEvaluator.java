// Stand-in for the iFlytek speech SDK's evaluator (com.iflytek.cloud, not served by a registry): own
// code, written from the project's callers. No evaluator is available: evaluating reports an error.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class SpeechEvaluator {
    /** The code reported when evaluating is asked for: no evaluation engine in this build. */
    public static final int ERROR_NO_EVALUATOR = 21001;

    private final Map<String, String> parameters = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private SpeechEvaluator() {
    }

    public static SpeechEvaluator createEvaluator(Context context, InitListener listener) {
        // The context and listener go unused: onInit is never called here, whereas the iFlytek SDK
        // reports its start-up through it.
        return new SpeechEvaluator();
    }

    public boolean setParameter(String key, String value) {
        parameters.put(key, value);
        return true;
    }

    /** Reports ERROR_NO_EVALUATOR to the listener on the main thread and returns that code. */
    public int startEvaluating(String text, String params, final EvaluatorListener listener) {
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new SpeechError(ERROR_NO_EVALUATOR, "no speech evaluator available"));
                }
            });
        }
        return ERROR_NO_EVALUATOR;
    }

    public void stopEvaluating() {
    }
}
