// Stand-in for the Getui push SDK (com.igexin.sdk, not served by a registry): own code, written from
// the project's callers. No push service runs, so no client id is issued and no message arrives.
package com.igexin.sdk;

import android.content.Context;

public final class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    private PushManager() {
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    /** @return null: not registered with a push service */
    public String getClientid(Context context) {
        return null;
    }
}
