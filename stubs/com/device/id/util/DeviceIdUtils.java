// Stand-in for com.device.id.util.DeviceIdUtils (not served by a registry):
// own code, written from the project's caller. Gives an id for this install,
// made once and kept in the app's private preferences.
package com.device.id.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class DeviceIdUtils {
    private static final String PREFS = "device_id_store";
    private static final String KEY = "install_id";

    private DeviceIdUtils() {
    }

    public static synchronized String getDeviceId(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY, id).apply();
        }
        return id;
    }
}
