/*
 * Turns connectivity broadcasts into calls on a list of listeners. register records the current
 * network type as a baseline and then subscribes. The receiver compares each new type with the
 * last one and stays silent when it has not changed. Registration and listeners live on one helper
 * object, and the receiver is registered on the application context.
 */
package com.welrovex.danke.widget.alivideo.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welrovex.danke.global.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the network for the players, downloads and uploads: tells its listeners of every change
 * (and whether connected), and whether it went from Wi-Fi to mobile data or back, or was lost.
 */
public class AliVideoHelper {
    /**
     * Network kinds the receiver compares: none, Wi-Fi, or any other connected type.
     */
    private static final int NONE = 0;
    private static final int WIFI = 1;
    private static final int MOBILE = 2;

    private final List<AliVideoHelperListener> listeners = new ArrayList<>();
    /**
     * -1 until a type is first read; a broadcast that arrives while it is -1 only records the type
     * and notifies no one.
     */
    private int lastType = -1;
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = currentType(context);
            int last = lastType;
            lastType = type;
            // The broadcast sent on registration usually repeats the baseline, so it is skipped
            // here.
            if (last == -1 || last == type) {
                return;
            }
            // Iterates over a copy, so listeners may add or remove listeners while being called.
            for (AliVideoHelperListener listener : new ArrayList<>(listeners)) {
                listener.onNetworkChanged(type != NONE);
                if (type == NONE) {
                    listener.onNetworkDisconnected();
                } else if (last != NONE && type == MOBILE) {
                    listener.onWifiToMobile();
                } else if (last != NONE) {
                    listener.onMobileToWifi();
                }
            }
        }
    };

    private static int currentType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            return NONE;
        }
        // Every connected network that is not Wi-Fi counts as MOBILE.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? WIFI : MOBILE;
    }

    public void setListener(AliVideoHelperListener listener) {
        // Replaces every listener; passing null leaves the list empty.
        listeners.clear();
        addListener(listener);
    }

    public void addListener(AliVideoHelperListener listener) {
        // A listener already in the list (by equals) is not added twice.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Starts watching (registers for connectivity changes). */
    public void register() {
        // A repeated call does nothing, so register, startWatch and init can all be called without
        // double registration.
        if (registered) {
            return;
        }
        Context context = MyApplication.getInstance();
        // The baseline is read before subscribing, so the first broadcast is compared against it.
        lastType = currentType(context);
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registered = true;
    }

    public void startWatch() {
        register();
    }

    public void init() {
        register();
    }

    public void unregister() {
        // Does nothing when not registered, which avoids the exception unregisterReceiver throws
        // for an unknown receiver.
        if (!registered) {
            return;
        }
        MyApplication.getInstance().unregisterReceiver(receiver);
        registered = false;
    }

    public interface AliVideoHelperListener {
        /** The network changed; connected says whether there is one now. */
        void onNetworkChanged(boolean connected);

        void onWifiToMobile();

        void onMobileToWifi();

        void onNetworkDisconnected();
    }
}
