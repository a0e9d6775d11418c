/*
 * Lets the user pick a background from a grid of image URLs and type a title over it, then renders
 * that preview to an image, uploads it, and returns the result to the caller. The static launcher
 * packs the current background, the choices and the title into the intent. onCreate binds the
 * views and then initData fills them from those extras. Tapping finish snapshots coverLayout into
 * a bitmap and runs UploadTask, which saves it as a JPEG, gets an upload token, compresses it with
 * Luban and uploads it with Qiniu. The result intent carries the chosen background URL, the title
 * and the uploaded image URL.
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
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.CoverBackgroundAdapter;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetUploadTokenData;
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

public class EditAlbumIconActivity extends BaseActivity implements MessageHandlerCallback {

    private ImageView           closeButton;
    private ImageView           backgroundImage;
    private FrameLayout         coverLayout;
    private TextView            finishView;
    private TextView            titleView;
    private EditText            titleEdit;
    private RecyclerView        recyclerView;
    /**
     * Created with this activity. The upload steps send failures to it as message -1, and the
     * final result step is posted through it.
     */
    private HandlerHolder.WeakHandler handler          = new HandlerHolder.WeakHandler(this);
    /**
     * Currently selected background URL. It starts from the "url" extra, is replaced on each grid
     * selection, and is returned as "backgroundUrl".
     */
    private String              url;
    /**
     * Title typed by the user. It is seeded from the "text" extra, kept in sync by the text
     * watcher, and returned as "text".
     */
    private String              text;
    /**
     * Background choices for the grid. getStringArrayExtra gives null when the caller put no
     * "urls" extra.
     */
    private String[]            urls;

    /**
     * The extra keys "urls", "url" and "text" must match the ones read in initData. The
     * result comes back to the caller's onActivityResult under requestCode.
     */
    public static void actionToEditTopCoverActivity(Activity activity, int requestCode, String coverUrl, String[] coverUrls, String coverTitle) {
        Intent intent = new Intent();
        intent.setClass(activity, EditAlbumIconActivity.class);
        intent.putExtra("urls", coverUrls);
        intent.putExtra("url", coverUrl);
        intent.putExtra("text", coverTitle);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_album_icon);
        initView();
        // Must run after initView, because it writes into the views bound there.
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
        ((LinearLayout.LayoutParams) recyclerView.getLayoutParams()).leftMargin = CommonUtils.dpToPx(15f);
        ((LinearLayout.LayoutParams) recyclerView.getLayoutParams()).rightMargin = CommonUtils.dpToPx(20f);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Leaving here sets no result, so the caller's onActivityResult sees
                // RESULT_CANCELED.
                finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        finishView.setOnClickListener(new View.OnClickListener() {

            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // The snapshot is taken at tap time, so it holds the background and title exactly
                // as shown then. Each tap starts a new, independent UploadTask.
                new UploadTask(viewConversionBitmap(coverLayout)).execute();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Copies the edit into the preview title so the snapshot contains it, and into
                // text so it goes into the result intent.
                titleView.setText(titleEdit.getText().toString());
                text = titleEdit.getText().toString();
            }
        });
    }

    /**
     * Every grid item gets 5dp on its left and bottom regardless of position; the position is only
     * logged.
     */
    private class SpacingDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(@NonNull Rect rect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            super.getItemOffsets(rect, view, parent, state);
            Log.e("tag", parent.getChildAdapterPosition(view) + "---------");
            rect.left = CommonUtils.dpToPx(5f);
            rect.bottom = CommonUtils.dpToPx(5f);
        }
    }

    /**
     * Carries one snapshot through save, token fetch, compression and upload, in that order.
     * Several failure branches send -1 to the handler instead of going on. The branches that reach
     * the end finish the activity with a result.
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
            // token request here.
            if (uploadManager == null) {
                uploadManager = new UploadManager(com.welrovex.danke.global.UserSessionManager.uploadConfiguration());
            }

            if (tokenRequest == null) {
                tokenRequest = new GetUploadTokenData();
                // Asks for a single IMAGE token, matching the one file this task uploads.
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
            // A task cancelled before it starts does nothing, not even write the temp file.
            if (isCancelled()) {
                return;
            }
            // Names the file "temp-<current millis>.jpg", so successive taps do not overwrite each
            // other's snapshot.
            final String path = saveBitmapToFile("temp-" + System.currentTimeMillis() + ".jpg", bitmap);
            if (EmptyUtils.isEmpty(path)) {
                return;
            }
            // Only the first token in the list is used. A list this task already holds is reused;
            // otherwise one is requested, and the upload continues in the response callback.
            if (EmptyUtils.isNotEmpty(uploadTokenList)) {
                compressAndUpload(uploadTokenList.get(0), path);
            } else {
                RequestApi.getInstance().getResToken(tokenRequest, new BaseRequest.BaseResponseListener<GetUploadTokenData.UploadTokenData>() {
                    @Override
                    public void onResponse(BaseRequestData baseRequest, int state, String msg, BaseResponse<GetUploadTokenData.UploadTokenData> response) {
                        // State 0 means the token request succeeded. Any other state stops the
                        // upload with message -1, before compression.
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
            // Creates the external cache directory if it is missing, so the FileOutputStream below
            // has somewhere to write.
            File dir = new File(FileStorage.getExternalCachePath());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, fileName);
            try {
                FileOutputStream fos = new FileOutputStream(file);
                // JPEG at quality 80 keeps no alpha channel, so the ARGB snapshot is stored
                // opaque.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.flush();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Exceptions while writing are only printed; the absolute path is returned either way.
            return file.getAbsolutePath();

        }

        private void compressAndUpload(final GetUploadTokenData.UploadTokenData.ListBean bean, final String path) {
            new com.common.async.task.BackgroundTask() {
                @Override
                protected Void doInBackground() {
                    // Only local paths are compressed and uploaded. A path starting with "http"
                    // ends the task without calling the handler.
                    if (!path.startsWith("http")) {
                        try {
                            File file = new File(path);
                            if (!EmptyUtils.isNotEmpty(file) || !file.exists()) {
                                handler.sendEmptyMessage(-1);
                                return null;
                            }
                            // Files up to 100 KB are left uncompressed (ignoreBy is in KB).
                            // Compressed output goes to the compress directory, and Luban reports
                            // through the listener below.
                            Luban.with(EditAlbumIconActivity.this).load(path).ignoreBy(100).setTargetDir(FileStorage.getCompressDir().getAbsolutePath()).setFocusAlpha(false)
                                    .filter(new CompressionPredicate() {
                                        // GIF files are not compressed
                                        @Override
                                        public boolean apply(String filePath) {
                                            return !EmptyUtils.isEmpty(filePath) && !filePath.toLowerCase().endsWith(".gif");
                                        }
                                    }).setRenameListener(new OnRenameListener() {
                                @Override
                                public String rename(String filePath) {
                                    // The output is named after the MD5 of the input path, so the
                                    // same source path always maps to the same output name. It
                                    // falls back to an empty name if the MD5 is empty.
                                    String s = CommonUtils.md5(filePath);
                                    return EmptyUtils.isEmpty(s) ? "" : s;
                                }
                            }).setCompressListener(new OnCompressListener() {
                                @Override
                                public void onSuccess(File file) {
                                    // The compressed file is uploaded. The original path is passed
                                    // along as well.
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
         * Uploads the file at path with the token and no key, so the stored key is read back from
         * the server's response. Progress reports go to an empty handler.
         */
        private void uploadToQiniu(final String path, GetUploadTokenData.UploadTokenData.ListBean bean, String originalPath) {
            File file = new File(path);
            UploadOptions uploadOptions = new UploadOptions(null, null, false, new UpProgressHandler() {
                @Override
                public void progress(String key, double percent) {

                }
            }, null);
            // Decoded before the upload so its width and height can be added to the URL. It
            // decodes whichever file is uploaded, compressed or original.
            final Bitmap bitmap = BitmapFactory.decodeFile(path);
            uploadManager.put(file, null, bean.token, new UpCompletionHandler() {
                @Override
                public void complete(String key, ResponseInfo info, JSONObject response) {
                    if (info.isOK()) {
                        try {
                            String url = "https://img3.images.example/" + response.getString("key");
                            // the image size is appended to the URL
                            uploadedUrl = url + "?" + bitmap.getWidth() + "x" + bitmap.getHeight();
                            // setResult and finish are posted through the handler rather than
                            // called directly from the upload completion callback.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent();
                                    // "backgroundUrl" is the selected background alone, while
                                    // "url" is the uploaded snapshot with the title drawn in.
                                    intent.putExtra("backgroundUrl", EditAlbumIconActivity.this.url);
                                    intent.putExtra("text", text);
                                    intent.putExtra("url", uploadedUrl);
                                    setResult(RESULT_OK, intent);
                                    finish();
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

    /**
     * Renders v at its current size into a new ARGB_8888 bitmap of 4 bytes per pixel, so 1080x607
     * takes 2,622,240 bytes. v must already be laid out, because createBitmap rejects a width or
     * height of 0.
     */
    public Bitmap viewConversionBitmap(View v) {
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        v.draw(canvas);
        return bitmap;
    }

    private void initData() {
        // Reads the keys written by actionToEditTopCoverActivity. Missing extras come back as
        // null.
        urls = getIntent().getStringArrayExtra("urls");
        url = getIntent().getStringExtra("url");
        text = getIntent().getStringExtra("text");
        Glide.with(this).load(url).into(backgroundImage);
        titleView.setText(text);
        // Four background choices per row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        recyclerView.addItemDecoration(new SpacingDecoration());
        recyclerView.setAdapter(new CoverBackgroundAdapter(urls, new CoverBackgroundAdapter.OnCoverSelectedListener() {
            @Override
            public void onCoverSelected(String url) {
                // The selection replaces url, so the result's "backgroundUrl" and the next
                // snapshot both follow the latest tap.
                EditAlbumIconActivity.this.url = url;
                Glide.with(EditAlbumIconActivity.this).load(EditAlbumIconActivity.this.url).into(backgroundImage);
            }
        }, url));

        // setText fires the watcher added in initView, which copies the title into titleView and
        // text.
        titleEdit.setText(text);
    }

    @Override
    public void handleMessage(Message msg) {
    }
}
