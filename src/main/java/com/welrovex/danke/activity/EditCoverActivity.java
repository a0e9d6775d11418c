/*
 * Lets the user edit a course's cover by choosing a preset background and typing cover text over
 * it, then uploads the rendered cover and saves it to the server. The launchers pass a serialized
 * course response and, optionally, a background URL. initData uses them to fill the preview, the
 * two-column grid and the title field. Tapping finish snapshots coverLayout and runs UploadTask:
 * JPEG in the cache, upload token, Luban compression, Qiniu upload. saveCover then sends the
 * course id, cover text, background URL and uploaded image URL through modifyCourseCover. The
 * activity returns RESULT_OK with no data once the server reports success.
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
import android.text.TextUtils;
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
import com.welrovex.danke.net.data.CreateCourseData;
import com.welrovex.danke.net.data.GetUploadTokenData;
import com.welrovex.danke.net.data.ModiryCourseCoverData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.bumptech.glide.Glide;
import com.qiniu.android.http.ResponseInfo;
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

import top.zibin.luban.CompressionPredicate;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;
import top.zibin.luban.OnRenameListener;

public class EditCoverActivity extends BaseActivity implements MessageHandlerCallback {

    private ImageView                        closeButton;
    private ImageView                        backgroundImage;
    private FrameLayout                      coverLayout;
    private TextView                         finishView;
    private TextView                         titleView;
    private EditText                         titleEdit;
    private RecyclerView                     recyclerView;
    /**
     * Created with this activity. Upload failures are sent to it as message -1, and the save step
     * and finish are posted through it.
     */
    private HandlerHolder.WeakHandler handler = new HandlerHolder.WeakHandler(this);
    /**
     * Course read from the "data" extra. initData and saveCover both use its fields, including its
     * id.
     */
    private CreateCourseData.CreateCourseResponse courseResponse;
    /**
     * Background currently chosen. It is sent as coverBackgroundUrl when the cover is saved.
     */
    private String                           coverUrl;

    /**
     * "data" must be set, because initData reads fields of it without a null check.
     */
    public static void actionToEditTopCoverActivity(Activity activity, CreateCourseData.CreateCourseResponse data, int requestCode) {
        Intent intent = new Intent();
        intent.setClass(activity, EditCoverActivity.class);
        intent.putExtra("data", data);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The extra "url", when non-empty, replaces the course's own background as the starting choice
     * in initData.
     */
    public static void actionToEditTopCoverActivity(Activity activity, CreateCourseData.CreateCourseResponse data, int requestCode, String url) {
        Intent intent = new Intent();
        intent.setClass(activity, EditCoverActivity.class);
        intent.putExtra("data", data);
        intent.putExtra("url", url);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_top_cover);
        initView();
        // Must run after initView, because it fills the views bound there.
        initData();
    }

    private void initView() {
        closeButton = (ImageView) findViewById(R.id.aetc_iv_close);
        backgroundImage = (ImageView) findViewById(R.id.aetc_iv_background);
        coverLayout = (FrameLayout) findViewById(R.id.aetc_fl_cover);
        finishView = (TextView) findViewById(R.id.aetc_tv_finish);
        titleView = (TextView) findViewById(R.id.aetc_tv_title);
        titleEdit = (EditText) findViewById(R.id.aetc_et_title);
        recyclerView = (RecyclerView) findViewById(R.id.aetc_recycler);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Closing here sets no result, so the caller sees RESULT_CANCELED.
                finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        finishView.setOnClickListener(new View.OnClickListener() {

            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // The snapshot is taken at tap time with the current background and title. Each
                // tap starts a new UploadTask.
                new UploadTask(viewConversionBitmap(coverLayout)).execute();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        // cover keeps a 375:211 aspect ratio at full screen width
        coverLayout.getLayoutParams().height = CommonUtils.getScreenSize()[0] * 211 / 375;

        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the preview title in step with the edit so the snapshot shows the typed
                // text.
                titleView.setText(titleEdit.getText().toString());
            }
        });
    }

    /**
     * Spacing for the two-column grid. Even positions (0, 2, 4…) are in the left column and get
     * 20dp left and 15dp right. Odd positions, such as 3, get 0 left and 20dp right. Every item
     * gets 15dp below.
     */
    private class SpacingDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(@NonNull Rect rect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            super.getItemOffsets(rect, view, parent, state);
            if (parent.getChildAdapterPosition(view) % 2 == 0) {
                rect.left = CommonUtils.dpToPx(20f);
                rect.right = CommonUtils.dpToPx(15f);
            } else {
                rect.left = 0;
                rect.right = CommonUtils.dpToPx(20f);
            }
            rect.bottom = CommonUtils.dpToPx(15f);
        }
    }

    /**
     * Turns one snapshot into an uploaded image URL in the order save, token, compress, upload,
     * and then hands that URL to saveCover. Several failure branches send -1 to the handler
     * instead of going on.
     */
    private class UploadTask extends com.common.async.task.BackgroundTask {

        private Bitmap                           bitmap;
        private ArrayList<GetUploadTokenData.UploadTokenData.ListBean> uploadTokenList;
        private GetUploadTokenData               tokenRequest;
        private UploadManager                    uploadManager;
        private String                           uploadedUrl;

        public UploadTask(Bitmap bitmap) {
            this.bitmap = bitmap;
            // A freshly built task has null fields, so each task builds its own upload manager and
            // token request.
            if (uploadManager == null) {
                uploadManager = new UploadManager(com.welrovex.danke.global.UserSessionManager.uploadConfiguration());
            }

            if (tokenRequest == null) {
                tokenRequest = new GetUploadTokenData();
                // One IMAGE token is requested, enough for the single snapshot.
                tokenRequest.type = "IMAGE";
                tokenRequest.total = 1;
            }
        }

        @Override
        protected Void doInBackground() {
            uploadBitmap();
            return null;
        }

        private void uploadBitmap() {
            // A task cancelled before it runs does nothing.
            if (isCancelled()) {
                return;
            }
            // The file name is "temp-<current millis>.jpg", so each tap writes a new file.
            final String path = saveBitmapToFile("temp-" + System.currentTimeMillis() + ".jpg", bitmap);
            if (EmptyUtils.isEmpty(path)) {
                return;
            }
            // Only the first token is used. A list this task already holds is reused; otherwise
            // one is requested and the upload continues in the callback.
            if (EmptyUtils.isNotEmpty(uploadTokenList)) {
                compressAndUpload(uploadTokenList.get(0), path);
            } else {
                RequestApi.getInstance().getResToken(tokenRequest, new BaseRequest.BaseResponseListener<GetUploadTokenData.UploadTokenData>() {
                    @Override
                    public void onResponse(BaseRequestData baseRequest, int state, String msg, BaseResponse<GetUploadTokenData.UploadTokenData> response) {
                        // State 0 means the token arrived. Any other state sends -1, and nothing
                        // is compressed or uploaded.
                        if (state == 0) {
                            uploadTokenList = response.data.list;
                            compressAndUpload(uploadTokenList.get(0), path);
                        } else {
                            handler.sendEmptyMessage(-1);
                        }
                    }
                });
            }
        }

        private String saveBitmapToFile(String fileName, Bitmap bitmap) {
            // Creates the external cache directory if needed before writing.
            File dir = new File(FileStorage.getExternalCachePath());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, fileName);
            try {
                FileOutputStream fos = new FileOutputStream(file);
                // Quality 80 JPEG, which keeps no alpha, so the snapshot is stored opaque.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.flush();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Write exceptions are printed, and the path is returned regardless.
            return file.getAbsolutePath();

        }

        private void compressAndUpload(final GetUploadTokenData.UploadTokenData.ListBean bean, final String path) {
            new com.common.async.task.BackgroundTask() {
                @Override
                protected Void doInBackground() {
                    // Only local paths go through compression and upload. A path beginning with
                    // "http" ends the task without calling the handler.
                    if (!path.startsWith("http")) {
                        try {
                            File file = new File(path);
                            if (!EmptyUtils.isNotEmpty(file) || !file.exists()) {
                                handler.sendEmptyMessage(-1);
                                return null;
                            }
                            // Luban leaves files of 100 KB or less as they are (ignoreBy is in KB)
                            // and writes compressed copies to the compress directory.
                            Luban.with(EditCoverActivity.this).load(path).ignoreBy(100).setTargetDir(FileStorage.getCompressDir().getAbsolutePath()).setFocusAlpha(false)
                                    .filter(new CompressionPredicate() {
                                        // GIF files are not compressed
                                        @Override
                                        public boolean apply(String filePath) {
                                            return !EmptyUtils.isEmpty(filePath) && !filePath.toLowerCase().endsWith(".gif");
                                        }
                                    }).setRenameListener(new OnRenameListener() {
                                @Override
                                public String rename(String filePath) {
                                    // Output is named by the MD5 of the input path, with an empty
                                    // name if the MD5 is empty.
                                    String s = CommonUtils.md5(filePath);
                                    return EmptyUtils.isEmpty(s) ? "" : s;
                                }
                            }).setCompressListener(new OnCompressListener() {
                                @Override
                                public void onSuccess(File file) {
                                    // The compressed copy is uploaded. The original path is passed
                                    // along too.
                                    uploadToQiniu(file.getAbsolutePath(), bean, path);
                                }

                                // on failure the uncompressed file is uploaded
                                @Override
                                public void onError(Throwable e) {
                                    uploadToQiniu(path, bean, path);
                                }

                                @Override
                                public void onStart() {

                                }
                            }).launch();
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(-1);
                        }
                    }
                    return null;
                }
            }.execute();
        }

        /**
         * Uploads path with the token and no key, so the stored key comes from the server's
         * response. Progress reports go to an empty handler.
         */
        private void uploadToQiniu(final String path, GetUploadTokenData.UploadTokenData.ListBean bean, String originalPath) {
            File file = new File(path);
            UploadOptions uploadOptions = new UploadOptions(null, null, false, new UpProgressHandler() {
                @Override
                public void progress(String key, double percent) {

                }
            }, null);
            // Decoded from the file actually uploaded, so the size in the URL matches that file,
            // compressed or not.
            final Bitmap bitmap = BitmapFactory.decodeFile(path);
            uploadManager.put(file, null, bean.token, new UpCompletionHandler() {
                @Override
                public void complete(String key, ResponseInfo info, JSONObject response) {
                    if (info.isOK()) {
                        try {
                            String url = "https://img3.images.example/" + response.getString("key");
                            // the image size is appended to the URL
                            uploadedUrl = url + "?" + bitmap.getWidth() + "x" + bitmap.getHeight();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The server is told about the cover only after the image
                                    // upload succeeded.
                                    saveCover(uploadedUrl);
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(-1);
                        }
                    } else {
                        handler.sendEmptyMessage(-1);
                    }
                }
            }, uploadOptions);
        }
    }

    public Bitmap viewConversionBitmap(View v) {
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        v.draw(canvas);
        return bitmap;
    }

    private void initData() {
        // The cast requires "data" to hold a CreateCourseResponse.
        courseResponse = (CreateCourseData.CreateCourseResponse) getIntent().getSerializableExtra("data");
        coverUrl = courseResponse.coverBackgroundUrl;
        // A non-empty "url" extra takes precedence over the course's stored background.
        if (!TextUtils.isEmpty(getIntent().getStringExtra("url"))) {
            coverUrl = getIntent().getStringExtra("url");
        }
        Glide.with(this).load(coverUrl).into(backgroundImage);
        titleView.setText(courseResponse.title);
        // This setText is overwritten further down: the field and, through the watcher, the
        // preview end up showing coverText.
        titleEdit.setText(courseResponse.title);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.addItemDecoration(new SpacingDecoration());
        // The course's preset backgrounds fill the grid. Choosing one updates coverUrl and the
        // preview image.
        recyclerView.setAdapter(new CoverAdapter(courseResponse.presetBackgroundUrls, new CoverAdapter.OnCoverSelectedListener() {
            @Override
            public void onCoverSelected(String url) {
                coverUrl = url;
                Glide.with(EditCoverActivity.this).load(coverUrl).into(backgroundImage);
            }
        }, courseResponse.coverBackgroundUrl));

        // Fires the watcher, so titleView also shows coverText, which becomes the starting cover
        // text.
        titleEdit.setText(courseResponse.coverText);
    }

    /**
     * url is the uploaded snapshot. The background and cover text are read from the current state
     * at call time, not from when the snapshot was taken.
     */
    private void saveCover(String url) {
        ModiryCourseCoverData request = new ModiryCourseCoverData();
        request.id = courseResponse.id;
        request.coverText = titleEdit.getText().toString();
        request.coverBackgroundUrl = coverUrl;
        request.coverUrl = url;
        // toParams runs after all fields are set, so it takes the finished values.
        request.toParams();
        RequestApi.getInstance().modifyCourseCover(request, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData baseRequest, int state, String msg, BaseResponse<BaseResponseData> response) {
                // Only state 0 sets RESULT_OK and finishes. Any other state leaves the screen open
                // with no result set.
                if (state == 0) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void handleMessage(Message msg) {
    }
}
