/*
 * Keeps the ApplicationLike in a static field and installs Tinker at most once per process through
 * a static flag. setup and install are separate: install uses its own argument, not the stored
 * field.
 */
package com.welrovex.danke.tinker;

import com.tencent.tinker.entry.ApplicationLike;
import com.tencent.tinker.lib.tinker.TinkerInstaller;

/**
 * Holds the ApplicationLike that Tinker loaded and installs Tinker on it once, with the library's
 * default reporters, listener and result service.
 */
public class TinkerHelper {

    private static ApplicationLike applicationLike;
    private static boolean installed = false;

    public static void setup(ApplicationLike appLike) {
        applicationLike = appLike;
    }

    public static ApplicationLike getApplicationLike() {
        return applicationLike;
    }

    public static void install(ApplicationLike appLike) {
        if (installed) {
            return;
        }
        TinkerInstaller.install(appLike);
        // The flag is set only after install returns, so if it throws, the next call tries again.
        installed = true;
    }
}
