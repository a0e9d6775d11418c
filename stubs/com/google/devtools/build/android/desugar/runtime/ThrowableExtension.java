// Stand-in for the desugar runtime's ThrowableExtension (not served by a registry):
// own code, written from the project's callers.
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {
    private ThrowableExtension() {
    }

    public static void printStackTrace(Throwable throwable) {
        if (throwable != null) {
            throwable.printStackTrace();
        }
    }

    public static void printStackTrace(Throwable throwable, java.io.PrintWriter writer) {
        if (throwable != null) {
            throwable.printStackTrace(writer);
        }
    }
}
