/*
 * Drives ShareHelper inside a real CashOutActivity under Robolectric, where neither the Weibo nor
 * the WeChat app is installed. It asks for a Weibo share (channel 10002) and a WeChat image share,
 * and checks that each reports its missing client in a toast. It then fires QQ's completion
 * callback through ShareUiListener and expects a success toast and a broadcast of the
 * share-success action. The receiver is registered only after the two failed shares, so it can
 * hear only what the completion path sends.
 */
package com.welrovex.danke.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.welrovex.danke.Served;
import com.welrovex.danke.activity.CashOutActivity;
import com.welrovex.danke.net.data.GetCashOutOverviewData;
import com.welrovex.danke.other.ShareUiListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Sharing with no WeChat or Weibo on the phone, and a finished share reaching the listening screens. */
@RunWith(RobolectricTestRunner.class)
public class ShareHelperTest {

    @org.junit.BeforeClass
    public static void serve() throws Exception {
        // the app's URLs are built once a process, from this setting, whichever test loads them first
        System.setProperty("danke.api.base", com.welrovex.stub.server.ApiServer.shared().base());
    }

    @Test
    public void missingClientsAreToldAndAFinishedShareIsBroadcast() throws Exception {
        Served.services();
        // The activity is given an empty CashOutOverviewData under the "data" extra, which is the
        // only extra this test supplies.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CashOutActivity.class)
                .putExtra("data", new GetCashOutOverviewData.CashOutOverviewData());
        CashOutActivity activity = Robolectric.buildActivity(CashOutActivity.class, intent).setup().get();
        ShareHelper share = new ShareHelper(activity, 1, null, "", 3, "desc", "src", "cam");

        // Channel 10002 takes the Weibo route, as the expected toast shows; with no Weibo app
        // present, the helper stops at its missing-client toast.
        share.shareToChannel(10002);
        assertEquals("微博客户端未安装", ShadowToast.getTextOfLatestToast());
        // The 4x4 bitmap only gives the call some content; the test checks nothing but the toast
        // that follows.
        share.shareImageToWeixin(SendMessageToWX.Req.WXSceneSession, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        assertEquals("微信客户端未安装", ShadowToast.getTextOfLatestToast());

        final List<String> heard = new ArrayList<>();
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent received) {
                heard.add(received.getAction());
            }
        }, new IntentFilter("com.welrovex.danke.sharesuccess"));
        // QQ reports a finished share
        new ShareUiListener(activity).onComplete(null);
        // Drains the main looper so that the queued toast and broadcast delivery reach the
        // receiver before the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        // The failure message prints every action heard, so a failed run shows what arrived
        // instead.
        assertTrue(heard.toString(), heard.contains("com.welrovex.danke.sharesuccess"));
    }
}
