/*
 * Lets the user edit an album's top cover by picking a preset background and typing a title, then
 * uploads a snapshot of the composed cover. The launch extras fill both the editable fields and an
 * unchanged copy. The finish button compares the two and either just closes or starts
 * UploadCoverTask. That task saves the rendered cover as a JPEG, gets an upload token if it holds
 * none, compresses the file with Luban and uploads it with the Qiniu UploadManager. It then posts
 * modifyTopCover to the handler, which saves the cover on the server and returns the new values to
 * the caller as an OK result.
 */
package com.welrovex.danke.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.CoverAdapter;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.GetUploadTokenData;
import com.welrovex.danke.net.data.ModifyCourseTopCoverData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.bumptech.glide.Glide;
import com.common.async.task.BackgroundTask;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import top.zibin.luban.OnRenameListener;

public class EditTopCoverActivity extends BaseActivity implements MessageHandlerCallback {

    private ImageView closeView;
    private ImageView backgroundView;
    private TextView finishView;
    private TextView titleView;
    private EditText titleInput;
    private RecyclerView presetList;
    /**
     * Weak handler shared by the upload callbacks and modifyTopCover; results that arrive on other
     * threads are posted through it, and failures are sent to it as message -1.
     */
    private HandlerHolder.WeakHandler handler = new HandlerHolder.WeakHandler(this);
    private FrameLayout coverLayout;

    /**
     * Currently chosen background URL; it starts as the launch value and is replaced whenever a
     * preset is picked.
     */
    private String backgroundUrl;
    private String topText;
    private String[] presetBackgroundUrls;
    private long albumId;
    /**
     * Launch-time values kept unchanged so the finish button can tell whether anything was edited.
     */
    private String originalBackgroundUrl;
    private String originalTopText;

    /**
     * Starts the editor for a result; these extras keys must match the ones read in initData. On
     * success the result carries topText, topUrl (the uploaded composite image) and
     * topBackgroundUrl.
     */
    public static void actionToEditTopCoverActivity(Activity activity, String topText, String topUrl, String[] topUrls, long albumId, int requestCode) {
        Intent intent = new Intent(activity, EditTopCoverActivity.class);
        intent.putExtra("topText", topText);
        intent.putExtra("topBackgroundUrl", topUrl);
        intent.putExtra("presetBackgroundUrls", topUrls);
        intent.putExtra("albumId", albumId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_edit_top_cover);

        initView();
        initData();
    }

    private void initView() {
        closeView = (ImageView) findViewById(R.id.aetc_iv_close);
        backgroundView = (ImageView) findViewById(R.id.aetc_iv_background);
        coverLayout = (FrameLayout) findViewById(R.id.aetc_fl_cover);
        finishView = (TextView) findViewById(R.id.aetc_tv_finish);
        titleView = (TextView) findViewById(R.id.aetc_tv_title);
        titleInput = (EditText) findViewById(R.id.aetc_et_title);
        presetList = (RecyclerView) findViewById(R.id.aetc_recycler);

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Closes without setting a result, so the caller receives RESULT_CANCELED.
                finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        finishView.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Only upload a new cover when the background or the title changed
                if (backgroundUrl.equalsIgnoreCase(originalBackgroundUrl) && titleInput.getText().toString().equalsIgnoreCase(originalTopText)) {
                    // The comparison ignores case, so changing only letter case, for example
                    // "Hello" to "hello", closes without uploading.
                    finish();
                } else {
                    // The snapshot is taken here on the main thread from the laid-out cover view,
                    // before the background task starts.
                    new UploadCoverTask(viewConversionBitmap(coverLayout)).execute();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        // Keeps the cover at a 375:211 ratio of the first value from getScreenSize; for 1080 px
        // the height is 1080 * 211 / 375 = 607 px after integer division.
        coverLayout.getLayoutParams().height = CommonUtils.getScreenSize()[0] * 211 / 375;

        // Mirrors every edit into the title drawn on the cover, so the snapshot taken on finish
        // includes the typed text. The watcher is attached before initData sets the initial text,
        // so that text also passes through it.
        titleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //Do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                titleView.setText(titleInput.getText().toString());
            }
        });
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap of its current size. The view must already be
     * measured, because Bitmap.createBitmap throws on a zero width or height. The bitmap holds
     * both the background image and the title overlay exactly as they are drawn at that moment.
     */
    public Bitmap viewConversionBitmap(View v) {
        int w = v.getWidth();
        int h = v.getHeight();

        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);

        v.draw(c);

        return bmp;
    }

    private void initData() {
        backgroundUrl = getIntent().getStringExtra("topBackgroundUrl");
        topText = getIntent().getStringExtra("topText");
        presetBackgroundUrls = getIntent().getStringArrayExtra("presetBackgroundUrls");
        // Defaults to -1 when the extra is absent; the value is sent unchanged as the album id in
        // modifyTopCover.
        albumId = getIntent().getLongExtra("albumId", -1);

        originalBackgroundUrl = backgroundUrl;
        originalTopText = topText;

        Glide.with(this).load(backgroundUrl).into(backgroundView);
        titleView.setText(topText);
        presetList.setLayoutManager(new GridLayoutManager(this, 2));
        presetList.addItemDecoration(new GridSpacingDecoration());
        // The adapter also receives the current URL. Choosing a preset only updates backgroundUrl
        // and the preview; nothing is uploaded until finish is pressed.
        presetList.setAdapter(new CoverAdapter(presetBackgroundUrls, new CoverAdapter.OnCoverSelectedListener() {
            @Override
            public void onCoverSelected(String url) {
                backgroundUrl = url;
                Glide.with(EditTopCoverActivity.this).load(backgroundUrl).into(backgroundView);
            }
        }, backgroundUrl));
        titleInput.setText(topText);
    }

    @Override
    public void handleMessage(Message message) {

    }

    /**
     * Spaces the two-column preset grid by adapter position parity. Even positions, such as 0, get
     * 20 dp on the left and 15 dp on the right. Odd positions, such as 1, get no left space and 20
     * dp on the right. Every cell gets 15 dp below, which leaves 20 dp at both outer edges and 15
     * dp between the columns.
     */
    private class GridSpacingDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            int column = parent.getChildAdapterPosition(view);
            if (column%2 == 0) {
                outRect.left = CommonUtils.dpToPx(20);
                outRect.right = CommonUtils.dpToPx(15);
            } else {
                outRect.left = 0;
                outRect.right = CommonUtils.dpToPx(20);
            }
            outRect.bottom = CommonUtils.dpToPx(15);
        }
    }

    /**
     * Runs the upload chain for one bitmap. Each step calls the next from its own callback instead
     * of returning a value, so doInBackground returns null as soon as the chain has been started.
     */
    private class UploadCoverTask extends BackgroundTask {
        private UploadManager uploadManager;
        private GetUploadTokenData tokenRequest;
        /**
         * Tokens from the last token response; when this task already holds some, the first one is
         * reused instead of requesting again.
         */
        private ArrayList<GetUploadTokenData.UploadTokenData.ListBean> uploadTokens;

        private Bitmap bitmap;

        private String uploadedUrl;

        public UploadCoverTask(Bitmap bitmap) {
            this.bitmap = bitmap;
            if (uploadManager == null) {
                uploadManager = new UploadManager(com.welrovex.danke.global.UserSessionManager.uploadConfiguration());
            }
            if (tokenRequest == null) {
                // Requests a single IMAGE token, matching the one file each task uploads.
                tokenRequest = new GetUploadTokenData();
                tokenRequest.type = "IMAGE";
                tokenRequest.total = 1;
            }
        }

        /**
         * Stops if cancelled, writes the bitmap to temp-<current millis>.jpg, then passes the
         * first token and the path to compressAndUpload, fetching tokens first when none are held.
         * A non-zero token status sends -1.
         */
        private void uploadBitmap() {
            if (isCancelled()) {
                return;
            }
            final String filePath = saveBitmapToFile("temp-" + System.currentTimeMillis() + ".jpg", bitmap);
            if (!EmptyUtils.isEmpty(filePath)) {
                if ((EmptyUtils.isNotEmpty(uploadTokens))) {
                    compressAndUpload(uploadTokens.get(0), filePath);
                } else {
                    RequestApi.getInstance()
                            .getResToken(tokenRequest, new BaseRequest.BaseResponseListener<GetUploadTokenData.UploadTokenData>() {
                                @Override
                                public void onResponse(BaseRequestData baseRequestData, int status, String info, BaseResponse<GetUploadTokenData.UploadTokenData> baseResponse) {
                                    if (status == 0) {
                                        uploadTokens = baseResponse.data.list;
                                        compressAndUpload(uploadTokens.get(0), filePath);
                                    } else {
                                        handler.sendEmptyMessage(-1);
                                    }
                                }
                            });
                }
            }
        }

        /**
         * Writes the bitmap as a JPEG at quality 80 into the external cache folder, creating the
         * folder first if needed. The absolute path is returned whether or not the write
         * succeeded; the exists check in compressAndUpload catches a file that was never created.
         */
        private String saveBitmapToFile(String fileName, Bitmap bitmap) {
            String imagePath = FileStorage.getExternalCachePath();
            File folder = new File(imagePath);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            File file = new File(folder, fileName);
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
            return file.getAbsolutePath();
        }

        /**
         * Compression runs in a separate background task. Paths beginning with http are skipped
         * entirely. Luban leaves files under its 100 KB ignoreBy threshold uncompressed and writes
         * its output to the compress directory. A missing file or any exception sends -1.
         */
        private void compressAndUpload(final GetUploadTokenData.UploadTokenData.ListBean tokenBean, final String path) {
            new BackgroundTask() {
                @Override
                protected Object doInBackground() {
                    if (!path.startsWith("http")) {
                        try {
                            File file = new File(path);
                            if (EmptyUtils.isNotEmpty(file) && file.exists()) {
                                top.zibin.luban.Luban.with(EditTopCoverActivity.this)
                                        .load(path)
                                        .ignoreBy(100)
                                        .setTargetDir(FileStorage.getCompressDir().getAbsolutePath())
                                        .setFocusAlpha(false)
                                        .filter(new top.zibin.luban.CompressionPredicate() {
                                            @Override
                                            public boolean apply(String s) {
                                                // Lets Luban compress only non-empty paths that do
                                                // not end in .gif; the check is made in lower case,
                                                // so .GIF is excluded too.
                                                return !EmptyUtils.isEmpty(s) && !s.toLowerCase().endsWith(".gif");
                                            }
                                        }/*过滤*/)
                                        .setRenameListener(new OnRenameListener() {
                                            @Override
                                            public String rename(String s) {
                                                // Names the compressed file by the MD5 of the given
                                                // name, falling back to an empty string when the
                                                // hash is empty.
                                                String compressFileName = CommonUtils.md5(s);
                                                return EmptyUtils.isEmpty(compressFileName) ? "" : compressFileName;
                                            }
                                        })// 压缩后文件命名
                                        .setCompressListener(new top.zibin.luban.OnCompressListener() {
                                            @Override
                                            public void onSuccess(File file) {
                                                uploadToQiniu(file.getAbsolutePath(), tokenBean, path);
                                            }

                                            @Override
                                            public void onError(Throwable throwable) {
                                                // On a compression error the original JPEG is
                                                // uploaded instead, so the upload still goes ahead.
                                                uploadToQiniu(path, tokenBean, path);
                                            }

                                            @Override
                                            public void onStart() {
                                                //Do nothing
                                            }
                                        })
                                        .launch();
                            } else {
                                handler.sendEmptyMessage(-1);
                            }
                        } catch (Exception e) {
                            ThrowableExtension.printStackTrace(e);
                            handler.sendEmptyMessage(-1);
                        }
                    }
                    return null;
                }
            }.execute();
        }

        /**
         * Uploads with the token and a null key, so the stored key is read from the response JSON.
         * The URL is the fixed prefix, then the key, then "?WxH" of the uploaded image; for key k
         * and a 750x422 image it ends in k?750x422. The size is decoded here before the upload, so
         * it describes the compressed file whenever compression succeeded.
         */
        private void uploadToQiniu(String path, GetUploadTokenData.UploadTokenData.ListBean bean, String localPath) {
            File file = new File(path);
            UploadOptions uploadOptions = new UploadOptions(null, null, false, new UpProgressHandler() {
                @Override
                public void progress(String s, double v) {
                    //Do nothing
                }
            }, null);

            final Bitmap localBitmap = BitmapFactory.decodeFile(path);

            uploadManager.put(file, null, bean.token, new UpCompletionHandler() {
                @Override
                public void complete(String s, com.qiniu.android.http.ResponseInfo responseInfo, JSONObject jsonBean) {
                    if (responseInfo.isOK()) {
                        try {
                            String imageUrl = "https://cdn.example/" + jsonBean.getString("key");
                            uploadedUrl = imageUrl + "?" + localBitmap.getWidth() + "x" + localBitmap.getHeight();
                            // Posting through the handler runs the server update on the handler's
                            // thread, because modifyTopCover reads the title input.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    modifyTopCover(uploadedUrl);
                                }
                            });
                        } catch (JSONException e) {
                            ThrowableExtension.printStackTrace(e);
                            handler.sendEmptyMessage(-1);
                        }
                    } else {
                        handler.sendEmptyMessage(-1);
                    }
                }
            }, uploadOptions);
        }

        protected Void runUpload() {
            uploadBitmap();
            return null;
        }

        @Override
        protected Object doInBackground() {
            return runUpload();
        }
    }

    /**
     * Sends the album id, the current title, the chosen background URL and the uploaded composite
     * URL. Only status 0 continues. In that case it broadcasts the cover-changed action, returns
     * the same three values as an OK result and closes. Any other status leaves the editor open.
     */
    private void modifyTopCover(final String topUrl) {
        ModifyCourseTopCoverData data = new ModifyCourseTopCoverData();
        data.id = albumId;
        data.topText = titleInput.getText().toString();
        data.topBackgroundUrl = backgroundUrl;
        data.topUrl = topUrl;
        data.toParams();

        RequestApi.getInstance()
                .modifyCourseTopCover(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                    @Override
                    public void onResponse(BaseRequestData baseRequestData, final int status, final String info, BaseResponse<BaseResponseData> baseResponse) {
                        if(status == 0) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent();
                                    intent.setAction("com.welrovex.danke.changealbumtopcoveraction");
                                    sendBroadcast(intent);

                                    Intent data = new Intent();
                                    data.putExtra("topText", titleInput.getText().toString());
                                    data.putExtra("topUrl", topUrl);
                                    data.putExtra("topBackgroundUrl", EditTopCoverActivity.this.backgroundUrl);
                                    setResult(RESULT_OK, data);
                                    finish();
                                }
                            });
                        }
                    }
                });
    }
}
