/*
 * Logs any throwable at error level under one tag, using its toString as the message, or "null"
 * when given null.
 */
package com.support.errors.runtime.handling.internal.util;

import android.util.Log;

/**
 * Writes a caught throwable, with its stack trace, to the log.
 */
public final class ErrorLogger {

    private static final String TAG = "ErrorLogger";

    private ErrorLogger() {
    }

    public static void log(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }
}
