package com.welrovex.danke.widget.alivideo.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welrovex.danke.global.MyApplication;

/**
 * Watches the network through the connectivity broadcast and tells its listener when the
 * connection comes (back), is lost, or moves between Wi-Fi and mobile data.
 */
public class AliVideoHelper {

    public interface AliVideoHelperListener {
        // isReconnect: the network was lost before this connection
        void onNetworkReconnected(boolean isReconnect);

        void onWifiToMobile();

        void onMobileToWifi();

        void onNetworkDisconnected();
    }

    private AliVideoHelperListener listener;
    private boolean watching;
    private boolean disconnected;
    private int lastType = -1;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                disconnected = true;
                lastType = -1;
                if (listener != null) {
                    listener.onNetworkDisconnected();
                }
                return;
            }
            int type = info.getType();
            if (listener != null) {
                if (lastType == ConnectivityManager.TYPE_WIFI && type == ConnectivityManager.TYPE_MOBILE) {
                    listener.onWifiToMobile();
                } else if (lastType == ConnectivityManager.TYPE_MOBILE && type == ConnectivityManager.TYPE_WIFI) {
                    listener.onMobileToWifi();
                }
                listener.onNetworkReconnected(disconnected);
            }
            disconnected = false;
            lastType = type;
        }
    };

    public void setListener(AliVideoHelperListener listener) {
        this.listener = listener;
    }

    public void startWatch() {
        if (watching) {
            return;
        }
        watching = true;
        MyApplication.getInstance().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void stopWatch() {
        if (!watching) {
            return;
        }
        watching = false;
        MyApplication.getInstance().unregisterReceiver(receiver);
    }
}
