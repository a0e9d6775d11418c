/*
 * Receives pass-through push messages from the push SDK's intent service and parses each payload
 * into a PushBean. If the message names a logo, that image is first loaded on a background task.
 * Message 1 is then sent to the handler, whose handleMessage builds and posts a notification that
 * opens MainActivity or IndexActivity. pushBean and logoBitmap are fields shared between receipt
 * and display, so display uses whatever the most recent message set.
 */
package com.welrovex.danke.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Message;

import com.common.async.task.BackgroundTask;
import com.welrovex.danke.R;
import com.welrovex.danke.activity.IndexActivity;
import com.welrovex.danke.activity.MainActivity;
import com.welrovex.danke.bean.PushBean;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.util.JsonUtils;
import com.welrovex.danke.util.LogUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.bumptech.glide.Glide;
import com.support.errors.runtime.handling.internal.util.ErrorLogger;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

public class PushIntentService extends GTIntentService implements MessageHandlerCallback {

    private      PushBean      pushBean;
    private      Bitmap        logoBitmap;
    /**
     * The handler delivers sent messages back to this service's handleMessage.
     */
    private final HandlerHolder.WeakHandler handler = new HandlerHolder.WeakHandler(this);

    @Override
    public void onReceiveOnlineState(Context context, boolean b) {

    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage gtTransmitMessage) {
        byte[] payload = gtTransmitMessage.getPayload();
        // An empty payload is dropped with no notification.
        if (EmptyUtils.isEmpty(payload)) {
            return;
        }
        // The bytes are decoded with the platform default charset.
        String json = new String(payload);
        LogUtils.log("receiver payload = " + json);
        // A payload that does not parse stops here.
        pushBean = JsonUtils.fromJson(json, PushBean.class);
        if (EmptyUtils.isEmpty(pushBean)) {
            LogUtils.log("pushBean为null");
            return;
        }
        // Cleared so a previous message's logo is not reused when this one has none or its load
        // fails.
        logoBitmap = null;
        if (EmptyUtils.isNotEmpty(pushBean.logo)) {
            // The logo is fetched with a blocking get off the main thread. The show message is
            // sent after the load; on an exception it is logged and the notification falls back
            // to the launcher icon.
            BackgroundTask task = new BackgroundTask() {
                @Override
                protected Object doInBackground() {
                    return loadLogo();
                }

                protected Void loadLogo() {
                    try {
                        // submit().get() blocks the background thread until the bitmap is loaded,
                        // so the message sent next sees logoBitmap set.
                        logoBitmap = (Bitmap) Glide.with(PushIntentService.this).asBitmap().load(pushBean.logo).submit().get();
                        handler.sendEmptyMessage(1);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                        // The notification is still shown on failure, using the launcher icon.
                        handler.sendEmptyMessage(1);
                    }
                    return null;
                }
            };
            task.execute();
        } else {
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onReceiveClientId(Context context, String clientId) {
        LogUtils.log("onReceiveClientId==" + clientId);
    }

    @Override
    public void onReceiveServicePid(Context context, int i) {

    }

    @Override
    public void onNotificationMessageClicked(Context context, GTNotificationMessage gtNotificationMessage) {

    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            showNotification();
        }
    }

    private void showNotification() {
        // The current time truncated to an int serves as both notification id and PendingIntent
        // request code. Each notification thus gets its own PendingIntent, and FLAG_UPDATE_CURRENT
        // does not overwrite the extras of an earlier one.
        int notifyId = (int) System.currentTimeMillis();
        Intent intent = new Intent();
        // Required because the activity is started from a service context rather than from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With no live MainActivity instance the tap goes to IndexActivity; both targets get the
        // same extras.
        if (EmptyUtils.isEmpty(MainActivity.getInstance())) {
            intent.setClass(this, IndexActivity.class);
            intent.putExtra("pushType", 1);
            intent.putExtra("eventType", pushBean.eventType);
            intent.putExtra("source", pushBean.source);
        } else {
            intent.setClass(this, MainActivity.class);
            intent.putExtra("pushType", 1);
            intent.putExtra("eventType", pushBean.eventType);
            intent.putExtra("source", pushBean.source);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notifyId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "jdxk_push";
        Notification.Builder builder;
        // From Android O a notification needs a channel; creating a channel that already exists is
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channelId, "运营活动消息", NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(mChannel);
            builder = new Notification.Builder(this, channelId);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setAutoCancel(true)
                .setContentTitle(pushBean.title)
                .setContentText(pushBean.content)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent);
        // A missing or failed logo falls back to the launcher icon.
        if (logoBitmap == null) {
            logoBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        }
        builder.setLargeIcon(logoBitmap);
        // From API 21 a dedicated small icon is used, and older versions reuse the launcher icon.
        if (Build.VERSION.SDK_INT >= 21) {
            builder.setSmallIcon(R.drawable.ic_notify);
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }
        // Enables the default sound, vibration and lights.
        builder.setDefaults(Notification.DEFAULT_ALL);
        manager.notify(notifyId, builder.build());
    }

    @Override
    public void onNotificationMessageArrived(Context context, GTNotificationMessage gtNotificationMessage) {

    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage gtCmdMessage) {

    }
}
