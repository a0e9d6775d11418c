/*
 * Application entry point that passes startup to MyApplicationLike, named as a string and loaded
 * through TinkerLoader.
 */
package com.welrovex.danke.tinker;

import com.tencent.tinker.loader.app.TinkerApplication;

public class MyTinkerApplication extends TinkerApplication {
    public MyTinkerApplication() {
        super(7, "com.welrovex.danke.tinker.MyApplicationLike",
                "com.tencent.tinker.loader.TinkerLoader", false);
    }
}
