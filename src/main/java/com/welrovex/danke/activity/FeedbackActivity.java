/*
 * Collects a feedback message, an optional contact phone and up to 9 pictures, then posts them
 * through RequestApi.sendFeedback as a paid-order ("PAY") or general ("COMMON") report. If
 * pictures were chosen, the submit button first runs UploadTask. UploadTask fetches one upload
 * token per picture, compresses each local file with Luban and uploads it one at a time with the
 * Qiniu UploadManager. It records each result in uploadedUrls. Background callbacks report back
 * only through the handler's message codes, and handleMessage reacts to them on the activity. Code
 * 0 there triggers submitFeedback, which reads picturePaths and uploadedUrls to build the request.
 */
package com.welrovex.danke.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.AddImageAdapter;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.base.BaseRecyclerAdapter;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.ClockData;
import com.welrovex.danke.net.data.GetUploadTokenData;
import com.welrovex.danke.net.data.PayFeedbackData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.danke.util.LogUtils;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.danke.widget.FixRecyclerView;
import com.welrovex.danke.widget.GridSpacingDecoration;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import top.zibin.luban.CompressionPredicate;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;
import top.zibin.luban.OnRenameListener;

/**
 * 反馈页面
 */
public class FeedbackActivity extends BaseActivity implements MessageHandlerCallback {

    // handler
    private HandlerHolder.WeakHandler handler = new HandlerHolder.WeakHandler(this);

    // view
    private EditText descriptionEdit;
    private EditText phoneEdit;
    private TextView commitButton;

    //  付费课程信息
    private String orderId;  //课程订单id
    private String orderTitle;  //课程标题
    private String price;  //课程金额

    //  反馈类型：0 付费反馈，1 普通反馈
    private int feedType;


    //  数据
    private UploadTask uploadTask;
    /**
     * Local paths or remote URLs in the order they were picked. The same list object is handed to
     * the adapter and to UploadTask, so removals and additions here are what both of them see.
     */
    private ArrayList<String> picturePaths = new ArrayList<>();         // 已选择的图片
    /**
     * Keyed by the entry in picturePaths, not by the compressed file. Each value is a URL with a
     * "?WIDTHxHEIGHT" suffix, or the path itself for entries starting with "http".
     */
    private HashMap<String, String> uploadedUrls = new HashMap<>();     // 本地路径与上传后地址的对应关系
    /**
     * Only read when feedType is not 0, and only sent when non-empty.
     */
    private String source;  // 反馈来源页面
    private AddImageAdapter adapter;
    private FixRecyclerView recyclerView;


    /**
     * Message codes: 1 means the feedback post succeeded, 2 means it failed (obj may hold the
     * server message), 0 means every picture finished uploading, and -1 means an upload step
     * failed. commonPopUp is dismissed first in every case so the loading text never stays up.
     */
    @Override
    public void handleMessage(Message msg) {
        commonPopUp.dismiss();
        // 提交成功
        if (msg.what == 1) {
            T.showShort(this, "\u53cd\u9988\u6210\u529f");
            // Closes the page 500 ms after a successful post, leaving the toast visible.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();

                }
            }, 500);

            if (feedType == 0) {
                //  延时退出
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 200);
            }
        } else if (msg.what == 2) {
            // 提交失败
            String error = (String) msg.obj;
            // Falls back to the built-in text when the server message is null or empty.
            T.showShort(this, error == null || error.length() <= 0 ? "\u53cd\u9988\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5" : error);
        } else if (msg.what == 0) {
            //  上传完成，提交表单
            commonPopUp.dismiss();
            // Upload chain finished: uploadedUrls is now filled, so the form can be posted with
            // picture entries.
            submitFeedback();
        } else if (msg.what == -1) {
            //  上传出错
            commonPopUp.dismiss();
            T.showShort(this, "\u4e0a\u4f20\u56fe\u7247\u5931\u8d25");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        initViews();
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // With pictures selected, submission is deferred until UploadTask sends message 0;
                // otherwise the form is posted straight away.
                if (picturePaths.size() > 0) {
                    uploadPictures();
                } else {
                    submitFeedback();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        // Must run after initViews, because it writes into descriptionEdit and updateCommitButton
        // needs commitButton to be assigned.
        initData();
    }


    /**
     * 内容
     */
    private void initViews() {
        // 反馈文字描述
        String content = getResources().getString(R.string.feedback_desc);
        TextView textContent = (TextView) findViewById(R.id.text_desc);
        textContent.setText(Html.fromHtml(content));
        descriptionEdit = (EditText) findViewById(R.id.question_description);
        descriptionEdit.requestFocus();
        descriptionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recolours the submit button after every edit, so clearing the text turns it gray
                // again unless pictures are selected.
                updateCommitButton();
            }
        });
        // 反馈手机
        phoneEdit = (EditText) findViewById(R.id.phone);
        // Prefills the contact field from the "phone" key of the "last_login" store; an empty or
        // missing value leaves the field blank.
        String phone = SharedPrefsStore.getInstance().getString("last_login", "phone", "");
        if (phone != null && phone.length() > 0) {
            phoneEdit.setText(phone);
        }
        commitButton = (TextView) findViewById(R.id.commit);

        //  标题栏
        ((TextView) findViewById(R.id.title_text)).setText("\u8054\u7cfb\u6211\u4eec");
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        // 意见反馈热线电话
        findViewById(R.id.contact_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                dialIntent.setData(Uri.parse("tel:000-00000000"));
                // Only starts the dialer when some activity can handle ACTION_DIAL, which avoids
                // ActivityNotFoundException on devices without one.
                if (dialIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(dialIntent);
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        //  加载图片的控件
        recyclerView = (FixRecyclerView) findViewById(R.id.af_gridview);
        adapter = new AddImageAdapter(0);
        // Four columns, vertical orientation (1), not reversed.
        GridLayoutManager layoutManager = new GridLayoutManager(FeedbackActivity.this, 4, 1, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new GridSpacingDecoration(layoutManager.getSpanCount(),
                CommonUtils.dpToPx(5.0F), false));
        recyclerView.setAdapter(adapter);
        // The adapter is given the activity's own list, and every later change calls replaceImages
        // again.
        adapter.replaceImages(picturePaths);
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(int position, long id) {

                // Ignores clicks outside the adapter's item range.
                if (position < 0 || position > adapter.getItemCount() - 1) {
                    return;
                }

                // count is the number of pictures. The cell at position count is the extra "add"
                // cell after them, so with 3 pictures, position 3 opens the picker.
                int count = adapter.getDataCount();
                //  添加图片
                if (position == count) {

                    // Hard limit of 9 pictures, matching the maximum passed to the picker below.
                    if (count >= 9) {
                        T.showShort(FeedbackActivity.this, "\u6700\u591a\u53ef\u90099\u5f20\u7167\u7247");
                        return;
                    }

                    // Result comes back in onActivityResult under request code 2001. The current
                    // count is passed along with the 9-picture maximum.
                    PhotoPickerActivity.actionToStartPhotoPickerActivity(
                            FeedbackActivity.this,
                            false,
                            true,
                            9,
                            1,
                            false,
                            2001,
                            count, 0,
                            false);
                    return;
                }
                //  查看图片
                Intent intent = new Intent(FeedbackActivity.this, BigClockImageActivity.class);
                // Opens the viewer for an existing picture. Its result under request code 0x270F
                // carries the position to delete.
                intent.putExtra("url", (String) adapter.getItem(position));
                intent.putExtra("position", position);
                startActivityForResult(intent, 0x270F);
            }
        });

    }

    /**
     * 页面数据
     */
    private void initData() {

        //  获取页面数据
        Intent intent = getIntent();

        //  反馈类型
        feedType = intent.getIntExtra("feedtype", 1);

        // feedtype defaults to 1, so only an explicit 0 enters the paid-order path and reads the
        // order extras.
        if (feedType == 0) {
            orderId = intent.getStringExtra("orderId");
            orderTitle = intent.getStringExtra("title");
            price = intent.getStringExtra("price");
            intent.getStringExtra("payType");

            //  描述内容
            StringBuilder description = new StringBuilder();
            description.append("\u8ba2\u5355\u53f7: ").append(orderId);
            if (orderTitle != null) {
                description.append("\r\n").append("\u8ba2\u5355\u8be6\u60c5: ").append(orderTitle);
            }
            // For order "A1", title "T" and price "9.9", this yields three lines joined by CRLF:
            // the order number, the title and the price. The title line is dropped when the title
            // is null.
            description.append("\r\n").append("\u4ef7\u683c: \uffe5" + price);

            descriptionEdit.setText(description);
            // Moves the cursor to the end of the prefilled text so the user appends to it.
            descriptionEdit.setSelection(descriptionEdit.getText().length());
        } else {
            source = intent.getStringExtra("source");
        }

        // For paid feedback the prefilled text already makes the button blue here.
        updateCommitButton();
    }


    /**
     * 根据内容更新提交按钮背景
     */
    private void updateCommitButton() {
        // Blue when there is text, uploaded pictures or selected pictures; gray otherwise. Only
        // the background changes, and clicks are handled the same either way.
        if (descriptionEdit.getText() != null && !TextUtils.isEmpty(descriptionEdit.getText().toString()) || uploadedUrls.size() > 0 || picturePaths.size() > 0) {
            commitButton.setBackgroundResource(R.drawable.common_blue_selector);
        } else {
            commitButton.setBackgroundResource(R.drawable.common_dark_gray_selector);
        }
    }

    /**
     * 提交反馈
     */
    private void submitFeedback() {
        //  如果有内容
        if ((descriptionEdit.getText() != null && descriptionEdit.getText().toString().length() > 0) || uploadedUrls.size() > 0) {

            //  请求参数
            PayFeedbackData postData = new PayFeedbackData();

            // An empty contact field is sent as an empty string rather than left unset.
            if (phoneEdit.getText() != null && phoneEdit.getText().toString().length() > 0) {
                postData.contact = phoneEdit.getText().toString();
            } else {
                postData.contact = "";
            }

            // This loading text is dismissed by handleMessage once the response message arrives.
            commonPopUp.showLoadingText("\u6b63\u5728\u53d1\u9001\u53cd\u9988...");

            // 反馈描述
            if (descriptionEdit.getText() != null && !TextUtils.isEmpty(descriptionEdit.getText().toString())) {
                postData.msg = descriptionEdit.getText().toString();
            }

            // 反馈相关图片
            if (uploadedUrls.size() > 0) {
                // Walks picturePaths rather than the map, so pictures are sent in selection order.
                // Paths with no uploaded URL are skipped.
                ArrayList<ClockData.ClockDataBean.PicturesBean> urlList = new ArrayList<>();
                for (int i = 0; i < picturePaths.size(); i++) {
                    if (uploadedUrls.get(picturePaths.get(i)) != null && uploadedUrls.get(picturePaths.get(i)).length() > 0) {
                        String url_desc = uploadedUrls.get(picturePaths.get(i));
                        // Splits the stored value at its last "?". For example, ".../abc?1080x720"
                        // gives url ".../abc" and the size text "1080x720". Values with no "?", or
                        // ending in it, add no entry.
                        int index = url_desc.lastIndexOf("?");
                        if (index >= 0 && index < url_desc.length() - 1) {
                            String desc = url_desc.substring(index + 1);
                            LogUtils.log(url_desc);
                            String url = url_desc.substring(0, index);
                            String widthAndHeight = desc;
                            String[] data = widthAndHeight.split("x");
                            LogUtils.log(url + " " + widthAndHeight);
                            // The size text split on "x" must give two integers, such as 1080 and
                            // 720. Otherwise the parse exception is printed and the picture is
                            // left out.
                            if (data.length >= 2) {
                                try {
                                    int width = Integer.parseInt(data[0]);
                                    int height = Integer.parseInt(data[1]);
                                    ClockData.ClockDataBean.PicturesBean image = new ClockData.ClockDataBean.PicturesBean();
                                    image.url = url;
                                    image.width = width;
                                    image.height = height;
                                    urlList.add(image);
                                } catch (Exception e) {
                                    com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);

                                }
                            }
                        }
                    }

                }
                postData.pictures = urlList;
            }

            //  反馈类型
            if (feedType == 0) {
                postData.objId = orderId;
            } else {
                if (!TextUtils.isEmpty(source)) {
                    postData.source = source;
                }
            }

            // Maps 0 to "PAY" and 1 to "COMMON"; any other feedType leaves type unset.
            switch (feedType) {
                case 0:
                    postData.type = "PAY";
                    break;
                case 1:
                    postData.type = "COMMON";
                    break;
                default:
                    break;
            }
            postData.toParams();

            // The result is posted to the handler as message 1 (status 0) or 2 with the server
            // message, so the UI work happens in handleMessage.
            addJsonRequest(RequestApi.getInstance().sendFeedback(postData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                @Override
                public void onResponse(BaseRequestData request, int status, String msg, BaseResponse<BaseResponseData> response) {

                    //  提示信息
                    Message message = handler.obtainMessage();
                    if (status == 0) {
                        message.what = 1;
                        handler.sendMessage(message);
                    } else {
                        message.what = 2;
                        message.obj = msg;
                        handler.sendMessage(message);
                    }
                }
            }));

        } else {
            // Reached when the text is empty and nothing has been uploaded yet.
            T.showShort(this, "\u8bf7\u8f93\u5165\u95ee\u9898\u63cf\u8ff0");
        }
    }

    /**
     * 上传图片
     */
    private void uploadPictures() {

        // Cancels a still-running earlier upload so two tasks never advance the chain together.
        if (!EmptyUtils.isEmpty(uploadTask) && !uploadTask.isCancelled()) {
            uploadTask.cancel(true);
            uploadTask = null;
        }

        commonPopUp.showLoadingText("\u6b63\u5728\u4e0a\u4f20\u56fe\u7247...");
        // uploadedUrls is not cleared, so pictures uploaded on an earlier attempt are overwritten
        // by the new results for the same path.
        uploadTask = new UploadTask(picturePaths);
        uploadTask.execute();

    }

    @Override
    public int[] getMinMargins() {
        // Supplies the base class with margins of 0 and 72 dp converted to pixels.
        return new int[]{0, CommonUtils.dpToPx(72.0F)};
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2001 && resultCode == RESULT_OK) {
            // Appends the newly picked paths after the existing ones, then refreshes the grid.
            if (data != null && data.getStringArrayListExtra("selects") != null) {
                ArrayList<String> selectedPhotos = data.getStringArrayListExtra("selects");
                picturePaths.addAll(selectedPhotos);
                adapter.replaceImages(picturePaths);
            }
        } else if (requestCode == 0x270F && resultCode == RESULT_OK) {
            // The viewer returns the index to delete. Out-of-range or missing (-1) positions are
            // ignored.
            int position = data.getIntExtra("position", -1);
            if (position >= 0 && position < picturePaths.size()) {
                picturePaths.remove(position);
                adapter.replaceImages(picturePaths);
            }
        }
        // Runs for every result, so the button colour tracks picture additions and removals.
        updateCommitButton();
    }

    /**
     * Uploads the pictures strictly one after another. currentIndex is the shared cursor that each
     * completion advances before calling uploadNext again.
     */
    private class UploadTask extends com.common.async.task.BackgroundTask {

        private int currentIndex = 0;
        private ArrayList<String> pictures;
        private GetUploadTokenData tokenData;
        private ArrayList<GetUploadTokenData.UploadTokenData.ListBean> tokenList;
        private UploadManager uploadManager;

        public UploadTask(ArrayList<String> pictures) {

            this.pictures = pictures;
            if (uploadManager == null) {
                uploadManager = new UploadManager(com.welrovex.danke.global.UserSessionManager.uploadConfiguration());
            }
            if (tokenData == null) {
                tokenData = new GetUploadTokenData();
                tokenData.type = "IMAGE";
                // Requests one token per picture. The returned list is indexed by currentIndex, so
                // 3 pictures need tokens 0 to 2.
                tokenData.total = this.pictures.size();
            }
        }


        /**
         * Each step either finishes (message 0), skips an empty path, or uploads the picture at
         * currentIndex. It fetches the token list first if it has not been fetched yet.
         */
        private void uploadNext() {
            if (isCancelled()) {
                return;
            }
            // All pictures done; handleMessage(0) then posts the form.
            if (currentIndex >= pictures.size()) {
                handler.sendEmptyMessage(0);
                return;
            }

            final String path = pictures.get(currentIndex);
            // Empty entries are skipped without consuming an upload.
            if (EmptyUtils.isEmpty(path)) {
                currentIndex++;
                uploadNext();
            } else {

                // 已经有token
                if (EmptyUtils.isNotEmpty(tokenList)) {
                    // Tokens are fetched once and reused by index for the remaining pictures.
                    uploadImage(tokenList.get(currentIndex), path);

                } else {
                    //  获取token
                    RequestApi.getInstance().getResToken(tokenData, new BaseRequest.BaseResponseListener<GetUploadTokenData.UploadTokenData>() {
                        @Override
                        public void onResponse(BaseRequestData request, int status, String msg, BaseResponse<GetUploadTokenData.UploadTokenData> response) {
                            if (status == 0) {
                                // Stores the whole list so later steps skip the token request.
                                tokenList = response.data.list;
                                uploadImage(tokenList.get(currentIndex), path);

                            } else {
                                // A failed token request stops the chain and reports an upload
                                // error.
                                handler.sendEmptyMessage(-1);
                            }
                        }
                    });
                }
            }
        }


        /**
         * 上传图片，本地图片先压缩
         */
        private void uploadImage(final GetUploadTokenData.UploadTokenData.ListBean bean, final String path) {
            new com.common.async.task.BackgroundTask() {
                @Override
                protected Object doInBackground() {
                    return uploadInBackground();
                }

                protected Void uploadInBackground() {
                    // Entries that are already remote URLs are recorded unchanged and not uploaded
                    // again.
                    if (path.startsWith("http")) {
                        uploadedUrls.put(path, path);
                        currentIndex++;
                        uploadNext();
                        return null;
                    }

                    try {
                        File file = new File(path);
                        if (EmptyUtils.isNotEmpty(file) && file.exists()) {
                            // Luban compresses the file into the compress directory. Files at or
                            // under 100 KB are left as they are, as are files the filter rejects.
                            Luban.with(FeedbackActivity.this).load(path)
                                    .ignoreBy(100)
                                    .setTargetDir(FileStorage.getCompressDir().getAbsolutePath())
                                    .setFocusAlpha(false)
                                    .filter(new CompressionPredicate() {
                                        @Override
                                        public boolean apply(String s) {
                                            if (EmptyUtils.isEmpty(s)) {
                                                return false;
                                            }
                                            // GIFs are never compressed, so any animation is kept.
                                            if (s.toLowerCase().endsWith(".gif")) {
                                                return false;
                                            }
                                            return true;
                                        }
                                    }).setRenameListener(new OnRenameListener() {
                                @Override
                                public String rename(String s) {
                                    // Names the compressed file by the MD5 of the given name. An
                                    // empty hash gives an empty name.
                                    String path = CommonUtils.md5(s);
                                    if (EmptyUtils.isEmpty(path)) {
                                        return "";
                                    }
                                    return path;
                                }
                            }).setCompressListener(new OnCompressListener() {
                                @Override
                                public void onStart() {
                                }

                                @Override
                                public void onSuccess(File file) {
                                    // Uploads the compressed copy but keys the result by the
                                    // original path, so submitFeedback can find it.
                                    uploadToQiniu(file.getAbsolutePath(), bean, path);
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    // Compression failure is not fatal; the original file is
                                    // uploaded instead.
                                    uploadToQiniu(path, bean, path);
                                }
                            }).launch();
                        } else {
                            handler.sendEmptyMessage(-1);
                        }
                    } catch (Exception e) {
                        com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                        handler.sendEmptyMessage(-1);
                    }
                    return null;
                }
            }.execute();
        }

        /**
         * 上传到七牛
         */
        private void uploadToQiniu(String path, final GetUploadTokenData.UploadTokenData.ListBean bean, final String originPath) {
            File file = new File(path);
            UploadOptions options = new UploadOptions
                    (
                            null, null, false,
                            new UpProgressHandler() {
                                @Override
                                public void progress(String s, double v) {

                                }
                            },
                            null);

            // Decoded only to read the width and height of the file actually uploaded. For a
            // compressed copy these are the compressed dimensions.
            final Bitmap bitmap = BitmapFactory.decodeFile(path);
            uploadManager.put(file, null, bean.token, new UpCompletionHandler() {
                @Override
                public void complete(String s, ResponseInfo e, JSONObject jsonObject) {
                    if (e.isOK() && bitmap != null) {
                        try {
                            // The URL is built from the CDN prefix, the returned object key and
                            // "?WIDTHxHEIGHT", the format submitFeedback parses back apart.
                            String key = jsonObject.getString("key");
                            String url = "https://img3.cdn.example/" + key;
                            url += "?" + bitmap.getWidth() + "x" + bitmap.getHeight();
                            uploadedUrls.put(originPath, url);
                            currentIndex++;
                            uploadNext();

                        } catch (JSONException e1) {
                            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e1);
                            handler.sendEmptyMessage(-1);
                        }

                    } else {

                        // A failed upload, or an image that could not be decoded, stops the chain
                        // with message -1. Pictures after it are not uploaded.
                        handler.sendEmptyMessage(-1);
                    }

                }
            }, options);
        }

        @Override
        protected Object doInBackground() {
            // Entry point of the task: it starts the chain at currentIndex 0.
            return startUploading();
        }

        protected Void startUploading() {
            uploadNext();
            return null;
        }
    }

}
