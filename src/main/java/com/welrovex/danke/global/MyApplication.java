package com.welrovex.danke.global;

import com.liulishuo.filedownloader.FileDownloader;
import com.welrovex.danke.tinker.MyTinkerApplication;
import com.welrovex.jdxkcompoents.CompoentsConfig;

/**
 * The app's Application, named in the manifest. Tinker's loader runs first, through
 * MyTinkerApplication, which hands the lifecycle on to MyApplicationLike; getInstance() gives this
 * Application to the code that needs a Context outside an activity.
 */
public class MyApplication extends MyTinkerApplication {

    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();
        // FileDownloader.getImpl() needs the application context before its first call.
        FileDownloader.setup(this);
        // The course components read their Context from CompoentsConfig.getContext().
        CompoentsConfig.getInstance(this);
    }
}
