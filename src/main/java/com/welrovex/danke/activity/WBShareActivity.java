/*
 * Shares an image with text to Weibo through the Weibo SDK and then closes. onCreate reads the
 * share fields from the launch intent and registers with the SDK. After 200 ms it either decodes a
 * local image file for type 8, or downloads the remote image on a background task whose compressed
 * bytes return through the weak handler to handleMessage. Both paths end in shareImageWithText.
 * The SDK result passes through onActivityResult to onComplete, onCancel or onError, and each of
 * these finishes the activity.
 */
package com.welrovex.danke.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.global.ShareHelper;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.jdxkcompoents.utils.BitmapUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.support.errors.runtime.handling.internal.util.ErrorLogger;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.common.async.task.BackgroundTask;

public class WBShareActivity extends BaseActivity implements MessageHandlerCallback, com.sina.weibo.sdk.share.WbShareCallback {
    /**
     * Passed to AuthInfo when the app is registered with the SDK in onCreate.
     */
    private static final String APP_KEY = "YOUR_WEIBO_APP_KEY";
    public static final String REDIRECT_URL = "https://api.weibo.com/";
    public static final String SCOPE = "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write";
    private com.sina.weibo.sdk.openapi.IWBAPI shareApi;
    private String actionUrl;
    private String imageUrl;
    private String imageText;
    private String title;
    private String desc;
    /**
     * Read from the "type" extra, defaulting to -1. Type 8 treats imageUrl as a local file path
     * and imageText as the share text; any other type downloads imageUrl and builds the text in
     * handleMessage.
     */
    private int shareType;
    private final Handler handler = new HandlerHolder.WeakHandler(this);

    @Override
    public void handleMessage(Message msg) {
        // Receives the compressed image from loadShareImage. The text becomes "#title#desc
        // 点击学习 actionUrl", for example "#A#B 点击学习 u".
        byte[] bytes = (byte[]) msg.obj;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        shareImageWithText(bitmap, "#" + title + "#" + desc + " 点击学习 " + actionUrl);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = getIntent();
        actionUrl = intent.getStringExtra("action_url");
        imageUrl = intent.getStringExtra("img_url");
        imageText = intent.getStringExtra("img_text");
        title = intent.getStringExtra("title");
        desc = intent.getStringExtra("desc");
        shareType = intent.getIntExtra("type", -1);

        AuthInfo authInfo = new AuthInfo(this, APP_KEY, REDIRECT_URL, SCOPE);
        shareApi = com.sina.weibo.sdk.openapi.WBAPIFactory.createWBAPI(this);
        shareApi.registerApp(this, authInfo);
        shareApi.setLoggerEnable(true);

        // When isWBAppInstalled() reports false, a toast asks for the Weibo client and the activity closes
        // without sharing.
        if (!shareApi.isWBAppInstalled()) {
            T.showShort(this, "请安装微博客户端");
            finish();
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showLoading();
                    // Type 8 skips the download and shares the decoded file directly with the
                    // caller's text.
                    if (shareType == 8) {
                        shareImageWithText(BitmapFactory.decodeFile(imageUrl), imageText);
                    } else {
                        loadShareImage();
                    }
                }
            }, 200);
        }
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onComplete() {
        ShareHelper.sendShareSuccessBroadcast();
        T.showShort(this, "分享成功");
        finish();
    }

    @Override
    public void onError(com.sina.weibo.sdk.common.UiError uiError) {
        // Stored Weibo SDK preferences are cleared before failure is reported.
        SharedPrefsStore.clearWeiboSdkPrefs(this);
        T.showShort(this, "分享失败");
        finish();
    }

    /********************************* share action **************************************/
    private void shareImageWithText(Bitmap bitmap, String text) {
        // Builds one multi-message that carries both the text and the image and hands it to the
        // SDK with this activity as the launching context.
        com.sina.weibo.sdk.api.WeiboMultiMessage message = new com.sina.weibo.sdk.api.WeiboMultiMessage();
        TextObject textObject = new TextObject();
        textObject.text = text;
        message.textObject = textObject;
        ImageObject imageObject = new ImageObject();
        imageObject.setImageData(bitmap);
        message.imageObject = imageObject;
        shareApi.shareMessage(this, message, true);
    }

    /**
     * The image is loaded and compressed on a BackgroundTask, and the bytes go back to
     * handleMessage. On failure the exception is logged, failure is reported and the activity finishes.
     */
    private void loadShareImage() {
        new BackgroundTask() {
            @Override
            protected Object doInBackground() {
                return loadImage();
            }

            protected Void loadImage() {
                try {
                    Message msg = handler.obtainMessage();

                    // Glide's get() blocks this background thread until the image is loaded at a
                    // 300 by 300 target size; any load or conversion exception goes to the catch
                    // block.
                    Bitmap bitmap = (Bitmap) com.bumptech.glide.Glide.with(WBShareActivity.this).asBitmap().load(imageUrl).submit(300, 300).get();
                    byte[] bytes = BitmapUtils.bmpToByteArray(bitmap, true, 32768L);

                    msg.obj = bytes;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    // The toast and finish are posted to the handler so they run on its thread
                    // rather than the background one.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            T.showShort(WBShareActivity.this, "分享失败");
                            finish();
                        }
                    });
                }
                return null;
            }
        }.execute();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result intent is passed to the SDK, which reports back through onComplete, onCancel
        // or onError on this activity.
        shareApi.doResultIntent(data, this);
    }

    public void showLoading() {
        commonPopUp.showLoading();
    }
}
