/*
 * Lets the author finish the settings of a course album (its cover, author, lesson count, free or
 * paid sale, price, trial lessons and contact) and sends them to the server. The course arrives as
 * a serialized CreateCourseResponse; initView binds views and listeners, then initData fills them,
 * and input watchers keep the fields totalCount and price current. Saving either sends the config
 * at once or, when no cover image URL exists yet, renders the cover frame to a bitmap, uploads it
 * to Qiniu and then saves. Cover images picked from the gallery or cloud drive go through the crop
 * screen and PathUploadTask, which only updates the cover. A verified real-name status, loaded
 * last and asynchronously, unlocks the paid option and hides the verification tip.
 */
package com.welrovex.danke.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.global.CountPickerDialog;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.global.SelectImageUploadTypeDialog;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.ConfigAlbumData;
import com.welrovex.danke.net.data.CreateCourseData;
import com.welrovex.danke.net.data.GetPanAllFileData;
import com.welrovex.danke.net.data.GetRealNameData;
import com.welrovex.danke.net.data.GetUploadTokenData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.common.async.task.BackgroundTask;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import top.zibin.luban.OnRenameListener;

/**
 * 专辑总设置
 */
public class CourseSettingActivity extends BaseActivity implements MessageHandlerCallback {

    /**
     * Preset cover backgrounds from the intent; element 0 is the default background when the
     * config names none, so initData needs at least one entry, and the whole array goes to the
     * cover editor.
     */
    private String[] presetIconUrls;

    private ImageView coverImage;

    private TextView titleText;

    private TextView coverChangeText;

    private TextView coverUploadText;

    private TextView saveText;

    private TextView freeText;

    private TextView chargeText;

    private EditText authorEdit;

    private EditText countEdit;

    private EditText priceEdit;

    private TextView authTipText;
    private View authDivider;
    private TextView tryTitleText;
    private TextView tryText;
    private View tryDivider;
    private TextView contactText;
    private EditText contactEdit;
    private View contactDivider;

    private View priceDivider;
    private LinearLayout priceLayout;
    private LinearLayout tryLayout;


    /**
     * Number of lessons open as a free trial, chosen in CountPickerDialog; it is sent only for
     * paid albums.
     */
    private int freeCount;
    /**
     * Server id of the album, copied from the intent and sent back as the id of the config
     * request.
     */
    private long courseId;
    /**
     * Price in yuan parsed from priceEdit; -1.0 marks a price that is missing or not a number, and
     * the save check rejects any value at or below zero for paid albums.
     */
    private double price = -1.0;

    /**
     * Address of an uploaded cover image; while it is empty the cover is drawn from
     * iconBackgroundUrl with iconText laid over it, and saving must first upload that rendered
     * cover.
     */
    private String iconUrl;
    private String iconText;
    /**
     * Background image used for the composed cover and sent with the config.
     */
    private String iconBackgroundUrl;
    /**
     * Set only when the server reports the real-name status PASSED; while it is null the paid
     * option cannot be selected.
     */
    private GetRealNameData.RealNameDataResponse realNameResponse;
    /**
     * Handler tied to this activity; network callbacks post their UI work and status messages
     * through it.
     */
    private final HandlerHolder.WeakHandler uiHandler = new HandlerHolder.WeakHandler(this);

    /**
     * Lesson count parsed from countEdit, -1 while the field is empty; the save check and the
     * trial picker both need a value above zero.
     */
    private int totalCount = -1;

    /**
     * 专辑销售类型 0 = 免费 ； 1 = 收费
     */
    private int saleType;
    /**
     * The response goes under the key "data" that initData reads back; the caller receives
     * RESULT_OK under requestCode once a save succeeds.
     */
    public static void actionToCourseSettingActivity(Activity activity, CreateCourseData.CreateCourseResponse response, int requestCode) {
        Intent intent = new Intent(activity, CourseSettingActivity.class);
        intent.putExtra("data", response);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void handleMessage(Message msg) {
        // What 0 is sent by loadRealNameStatus after a passed verification, so the tip asking for
        // verification is hidden; any other what value, including the -1 sent by the upload tasks,
        // changes nothing here.
        if (msg.what == 0) {
            authTipText.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_setting);
        initView();

        // Must run after initView, which binds the views this method fills.
        initData();
    }

    /**
     * Binds every view field and wires all listeners; it must run before initData, whose setText
     * calls fire the text watchers added here.
     */
    private void initView() {
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CourseSettingActivity.this.finish();
            }
        });

        coverImage = findViewById(R.id.acs_iv_cover);
        titleText = findViewById(R.id.acs_tv_title);
        coverChangeText = findViewById(R.id.acs_tv_cover_change);
        coverUploadText = findViewById(R.id.acs_tv_cover_upload);
        saveText = findViewById(R.id.acs_tv_save);
        authorEdit = findViewById(R.id.acs_et_author);
        countEdit = findViewById(R.id.acs_et_count);
        freeText = findViewById(R.id.acs_tv_free);
        chargeText = findViewById(R.id.acs_tv_charge);

        priceLayout = findViewById(R.id.acs_ll_price);
        priceEdit = findViewById(R.id.acs_et_price);
        priceDivider = findViewById(R.id.acs_divider_price);


        authTipText = findViewById(R.id.acs_tv_auth_tip);
        authDivider = findViewById(R.id.acs_divider_auth);
        authDivider.setVisibility(View.VISIBLE);
        tryTitleText = findViewById(R.id.acs_tv_try_title);
        tryText = findViewById(R.id.acs_tv_try);
        tryDivider = findViewById(R.id.acs_divider_try);
        tryLayout = findViewById(R.id.acs_ll_try);

        contactText = findViewById(R.id.acs_tv_contact);
        contactEdit = findViewById(R.id.acs_et_contact);
        contactDivider = findViewById(R.id.acs_divider_contact);

        // Builds the verification tip with only its trailing link text clickable: start is taken
        // after the first append, so the span covers just the second string.
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append("收费课程需实名认证，");
        int start = spannableStringBuilder.length();
        spannableStringBuilder.append("去认证");
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                VerifiedActivity.startVerifiedActivity(CourseSettingActivity.this);
            }
        }, start, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        authTipText.setText(spannableStringBuilder);
        // A ClickableSpan receives taps only when the TextView uses LinkMovementMethod; the
        // transparent highlight stops the link from being tinted when pressed.
        authTipText.setMovementMethod(LinkMovementMethod.getInstance());
        authTipText.setHighlightColor(Color.TRANSPARENT);

        coverChangeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1024 brings back text, url and backgroundUrl, which
                // onActivityResult stores before redrawing the cover.
                EditAlbumIconActivity.actionToEditTopCoverActivity(CourseSettingActivity.this, 1024, iconBackgroundUrl, presetIconUrls, iconText);
            }
        });

        coverUploadText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gallery picks return under 1025 with one image allowed; cloud-drive picks are
                // handled under 1002. Both lead to the crop screen before any upload.
                new SelectImageUploadTypeDialog(CourseSettingActivity.this, new SelectImageUploadTypeDialog.UploadTypeListener() {
                    @Override
                    public void onPhotos() {
                        PhotoPickerActivity.actionToStartPhotoPickerActivity(CourseSettingActivity.this,
                                false, false, 1, 1, false, 1025, 0, 0, false);
                    }

                    @Override
                    public void onPan() {
                        CloudPanActivity.startCloudPanSelectMode(CourseSettingActivity.this, "IMAGE", 1);
                    }
                }).show();
            }
        });

        authorEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSaveButton();
            }
        });

        freeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchSaleType(0);
            }
        });
        chargeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching to paid is ignored until the real-name status has loaded as passed;
                // switching to free has no such condition.
                if(realNameResponse!=null){
                    switchSaleType(1);
                }
            }
        });


        countEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Caps the lesson count at three digits by dropping the last typed character, e.g.
                // typing "1000" leaves "100" with the cursor at 3; the setText call fires this
                // watcher again, and "100" passes unchanged.
                if (!TextUtils.isEmpty(countEdit.getText().toString()) && Integer.parseInt(s.toString()) > 999) {
                    String substring = countEdit.getText().toString();
                    countEdit.setText(substring.substring(0, substring.length() - 1));
                    countEdit.setSelection(substring.length() - 1);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Mirrors the text into totalCount on every change so the save check and trial
                // picker read a number, e.g. "12" gives 12 and an empty field gives -1.
                if (!TextUtils.isEmpty(countEdit.getText().toString())) {
                    totalCount = Integer.parseInt(countEdit.getText().toString());
                } else {
                    totalCount = -1;
                }
                updateSaveButton();
            }
        });

        priceEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the price a decimal with at most two places; each setText re-enters this
                // watcher with the corrected text before price is parsed.
                if (s.toString().contains(".")) {
                    // More than two digits after the point are cut, e.g. "12.345": the point is at
                    // index 2, 6 - 1 - 2 = 3 > 2, so the text becomes the first 5 characters,
                    // "12.34".
                    if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                        s = s.toString().subSequence(0, s.toString().indexOf(".") + 3);
                        priceEdit.setText(s);
                        priceEdit.setSelection(s.length());
                    } else if (s.toString().trim().equals(".")) {
                        s = "0" + s;
                        priceEdit.setText(s);
                        priceEdit.setSelection(2);
                    } else if (s.toString().startsWith("0") && s.toString().trim().length() > 1 && !s.toString().startsWith(".", 1)) {
                        s = s.subSequence(0, 1);
                        priceEdit.setText(s);
                        priceEdit.setSelection(1);
                    }
                    // When parsing fails here price keeps its previous value, while the branch
                    // without a point resets it to -1.0, e.g. an emptied field.
                    try {
                        price = Double.parseDouble(priceEdit.getText().toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        price = Double.parseDouble(priceEdit.getText().toString());
                    } catch (Exception e) {
                        price = -1.0;
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateSaveButton();
            }
        });

        tryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker needs a lesson count to choose from, so it opens only after a count
                // above zero is entered; its choice is stored and shown through updateTryText.
                if (totalCount > 0) {
                    new CountPickerDialog(CourseSettingActivity.this, totalCount, new CountPickerDialog.OnCountSelectedListener() {
                        @Override
                        public void onCountSelected(int count) {
                            freeCount = count;
                            updateTryText();
                        }
                    }).show();
                }
            }
        });

        contactEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateSaveButton();
            }
        });

        saveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every failed check shows the same prompt to complete all fields and stops; the
                // price and contact checks apply only when saleType is 1.
                if (TextUtils.isEmpty(authorEdit.getText().toString())) {
                    T.showShort(CourseSettingActivity.this, "请完成所有信息后保存");
                    return;
                }
                if (totalCount <= 0) {
                    T.showShort(CourseSettingActivity.this, "请完成所有信息后保存");
                    return;
                }
                if (saleType == 1 && price<=0) {//收费的时候，判断价格，和联系方式
                    T.showShort(CourseSettingActivity.this, "请完成所有信息后保存");
                    return;
                }
                if (saleType == 1 && (contactEdit.getText() == null || contactEdit.getText().toString().length() <= 0)) {//收费的时候，判断价格，和联系方式
                    T.showShort(CourseSettingActivity.this, "请完成所有信息后保存");
                    return;
                }

                // Without an uploaded cover, the composed cover frame is drawn to a bitmap and
                // uploaded, and that task calls saveAlbumConfig once the upload succeeds;
                // otherwise the config is sent at once.
                if (TextUtils.isEmpty(iconUrl)) {
                    new BitmapUploadTask(viewConversionBitmap(findViewById(R.id.acs_fl_cover))).execute();
                } else {
                    saveAlbumConfig();
                }
            }
        });
    }

    /**
     * 将view转换成图片
     */
    public Bitmap viewConversionBitmap(View v) {
        // Bitmap.createBitmap throws IllegalArgumentException for a zero width or height, so the
        // view must already be laid out, as it is once the user can tap save.
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        v.draw(canvas);
        return bitmap;
    }

    /**
     * Collects the current fields into a ConfigAlbumData and sends it; the screen finishes with
     * RESULT_OK only when the server answers code 0, and any other code leaves it open.
     */
    private void saveAlbumConfig() {
        ConfigAlbumData data = new ConfigAlbumData();
        data.author = authorEdit.getText().toString();
        data.iconBackgroundUrl = iconBackgroundUrl;
        data.iconText = iconText;
        data.iconUrl = iconUrl;
        data.totalCount = totalCount;
        data.id = courseId;
        // Price, trial count and contact are set only for paid albums, so a free album sends none
        // of them.
        if (saleType == 1) {
            // Converts yuan to integer cents with rounding, e.g. 12.34 * 100 may come out as
            // 1233.999..., which Math.round brings to 1234.
            data.price = (int) Math.round(price * 100);
            data.freeCount = freeCount;
            data.contact = contactEdit.getText().toString();
        }
        data.toParams();
        RequestApi.getInstance().configAlbum(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData data, int code, String tip, BaseResponse<BaseResponseData> response) {
                // setResult and finish are posted through uiHandler rather than run inside the
                // network callback.
                if (code == 0) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            CourseSettingActivity.this.setResult(RESULT_OK);
                            CourseSettingActivity.this.finish();
                        }
                    });
                }
            }
        });

    }

    /**
     * 获取课程数据进行初始化
     */
    private void initData() {
        // Reads the response put under "data" by actionToCourseSettingActivity.
        CreateCourseData.CreateCourseResponse response = (CreateCourseData.CreateCourseResponse) getIntent().getSerializableExtra("data");
        presetIconUrls = response.presetIconUrls;
        courseId = response.id;
        // A null config means the album has never been configured, so only the title and default
        // background are shown; a present config fills every field, falling back to the title and
        // the first preset background where its cover values are empty.
        if (response.config != null) {
            if (TextUtils.isEmpty(response.config.iconText)) {
                iconText = response.title;
            } else {
                iconText = response.config.iconText;
            }
            if (TextUtils.isEmpty(response.config.iconBackgroundUrl)) {
                // Same fallback as the unconfigured branch: the first preset background.
                iconBackgroundUrl = presetIconUrls[0];
            } else {
                iconBackgroundUrl = response.config.iconBackgroundUrl;
            }
            authorEdit.setText(response.config.author);
            countEdit.setText("" + response.config.totalCount);
            totalCount = response.config.totalCount;
            // A positive stored price marks a paid album, so the paid fields are filled and the
            // paid layout is shown; switchSaleType is called directly here, without the real-name
            // check the charge button makes.
            if (response.config.price > 0) {//有价格，表示是收费课程
                // Stored cents back to yuan text, e.g. 1234 gives "12.34" and 1500 gives "15.0";
                // the price watcher then parses it into price.
                priceEdit.setText("" + (double) response.config.price / 100.0);
                freeCount = response.config.freeCount;
                updateTryText();
                contactEdit.setText(response.config.contact);

                switchSaleType(1);
            }
        } else {
            iconText = response.title;
            iconBackgroundUrl = presetIconUrls[0];
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(response.title);
        }
        // Draws the cover, refreshes the save button and then starts the asynchronous real-name
        // lookup, whose answer arrives later through uiHandler.
        showCover();
        updateSaveButton();
        loadRealNameStatus();
    }

    private void updateTryText() {
        // Zero shows the no-trial text; any other count n shows the first-n-lessons text, e.g. 3
        // gives "前3节课".
        if (freeCount == 0) {
            tryText.setText("无试学");
        } else {
            tryText.setText("前" + freeCount + "节课");
        }
    }

    /**
     * 底部按钮判断逻辑
     */
    private void updateSaveButton() {
        if (saleType == 0) {
            if ((authorEdit.getText() != null && authorEdit.getText().toString().length() > 0)
                    && totalCount > 0) {
            }
        } else {
            if ((authorEdit.getText() != null && authorEdit.getText().toString().length() > 0)
                    && (price > 0) && (totalCount > 0) && (contactEdit.getText() != null && contactEdit.getText().toString().length() > 0)) {
            }
        }
        saveText.setBackgroundResource(R.drawable.common_blue_selector);
    }

    private void showCover() {
        if (TextUtils.isEmpty(iconUrl)) {
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(iconText);

            com.bumptech.glide.Glide.with(this).load(iconBackgroundUrl).into(coverImage);
        } else {
            titleText.setVisibility(View.GONE);
            com.bumptech.glide.Glide.with(this).load(iconUrl).into(coverImage);
        }
    }

    /**
     * Type 0 hides the price, trial and contact rows and shows the verification tip only while the
     * user is not verified; type 1 shows those rows and hides the tip. The chosen button gets the
     * selected colour and background, the other the unselected ones.
     */
    private void switchSaleType(int type) {
        saleType = type;
        if (type == 0) {
            if (realNameResponse != null) {
                authTipText.setVisibility(View.GONE);
            } else {
                authTipText.setVisibility(View.VISIBLE);
            }
            authDivider.setVisibility(View.VISIBLE);
            priceLayout.setVisibility(View.GONE);
            tryTitleText.setVisibility(View.GONE);
            tryLayout.setVisibility(View.GONE);
            tryDivider.setVisibility(View.GONE);
            contactText.setVisibility(View.GONE);
            contactEdit.setVisibility(View.GONE);
            contactDivider.setVisibility(View.GONE);

            freeText.setTextColor(Color.parseColor("#ffaf0a"));
            freeText.setBackgroundResource(R.drawable.bg_sail_type_select);

            chargeText.setTextColor(Color.parseColor("#999999"));
            chargeText.setBackgroundResource(R.drawable.bg_sail_type_unselect);
        } else if (type == 1) {
            authTipText.setVisibility(View.GONE);
            authDivider.setVisibility(View.GONE);
            priceLayout.setVisibility(View.VISIBLE);
            tryTitleText.setVisibility(View.VISIBLE);
            tryLayout.setVisibility(View.VISIBLE);
            tryDivider.setVisibility(View.VISIBLE);
            contactText.setVisibility(View.VISIBLE);
            contactEdit.setVisibility(View.VISIBLE);
            contactDivider.setVisibility(View.VISIBLE);


            chargeText.setTextColor(Color.parseColor("#ffaf0a"));
            chargeText.setBackgroundResource(R.drawable.bg_sail_type_select);

            freeText.setTextColor(Color.parseColor("#999999"));
            freeText.setBackgroundResource(R.drawable.bg_sail_type_unselect);
        }
        // Refreshed after each switch because the required fields differ between free and paid.
        updateSaveButton();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Edited cover: the editor returns text, url and backgroundUrl, and a non-empty url makes
        // showCover display that image instead of the composed cover.
        if (requestCode == 1024 && resultCode == RESULT_OK) {
            // 编辑封面返回
            iconText = data.getStringExtra("text");
            iconUrl = data.getStringExtra("url");
            iconBackgroundUrl = data.getStringExtra("backgroundUrl");
            showCover();
        } else if (requestCode == 1025) {
            // 本地图片
            if (data == null || data.getStringArrayListExtra("selects") == null) {
                return;
            }
            // Only the first selected local image is cropped; the crop screen returns under 1026.
            ArrayList<String> images = data.getStringArrayListExtra("selects");
            String localFile = images.get(0);
            startClipImage(localFile);
        } else if (requestCode == 1026) {
            // 截图完成
            String imagePath = data == null ? null : data.getStringExtra("image-path");
            // A missing path means the crop was left without a result, so nothing is uploaded.
            if (imagePath == null) {
                return;
            }
            // Uploading the cropped file only changes the cover shown here; the config is saved
            // later by the save button.
            new PathUploadTask(imagePath).execute();
        } else if (requestCode == 1002 && resultCode == RESULT_OK) {
            // 云盘
            ArrayList<GetPanAllFileData.PanAllFileDataResponse.PanListBean> selects = (ArrayList<GetPanAllFileData.PanAllFileDataResponse.PanListBean>) data.getSerializableExtra("selects");
            // Only the first cloud-drive item is used; it is loaded by Glide, written to the
            // gallery to get a local path and then cropped like a local image.
            GetPanAllFileData.PanAllFileDataResponse.PanListBean bean = selects.get(0);
            com.bumptech.glide.Glide.with(this).asBitmap().load(bean.media.mediaUrl).into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                    try {
                        String imagePath = CommonUtils.saveBitmapToGallery(resource, CourseSettingActivity.this);
                        startClipImage(imagePath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }
            });
        }
    }

    private void startClipImage(String localFile) {
        int maxWidth = 1;
        int maxHeight = 1;
        // The crop screen answers under 1026, where onActivityResult starts the upload of the
        // cropped file.
        ClipImageActivity.startClipImageActivity(this, maxWidth, maxHeight, localFile, 1026);
    }

    /**
     * Uploads a local image file and makes it the cover. The work runs as a chain: token lookup,
     * then a separate background task for compression, then the Qiniu put, whose success posts the
     * new iconUrl to the UI thread.
     */
    private class PathUploadTask extends BackgroundTask<Void> {

        private final String imagePath;
        private ArrayList<GetUploadTokenData.UploadTokenData.ListBean> tokenList;
        private GetUploadTokenData tokenRequest;
        private String remoteUrl;

        private UploadManager qiniuManager;

        @Override
        protected Void doInBackground() {
            uploadPath();
            return null;
        }

        public PathUploadTask(String imagePath) {
            this.imagePath = imagePath;
            // Each task builds its own UploadManager and a token request for one image.
            if (qiniuManager == null) {
                qiniuManager = new UploadManager(com.welrovex.danke.global.UserSessionManager.uploadConfiguration());
            }
            if (tokenRequest == null) {
                tokenRequest = new GetUploadTokenData();
                tokenRequest.type = "IMAGE";
                tokenRequest.total = 1;
            }
        }

        /**
         * Uses a token already held by this task if there is one, otherwise requests one; a failed
         * token request sends -1 to uiHandler and stops.
         */
        private void uploadPath() {
            if (isCancelled()) {
                return;
            }
            final String path = imagePath;
            if (EmptyUtils.isEmpty(path)) {
                return;
            }
            if (EmptyUtils.isNotEmpty(tokenList)) {
                uploadCompressed(tokenList.get(0), path);
            } else {
                RequestApi.getInstance().getResToken(tokenRequest, new BaseRequest.BaseResponseListener<GetUploadTokenData.UploadTokenData>() {
                    @Override
                    public void onResponse(BaseRequestData data, int code, String tip, BaseResponse<GetUploadTokenData.UploadTokenData> response) {
                        if (code == 0) {
                            tokenList = response.data.list;
                            uploadCompressed(tokenList.get(0), path);
                        } else {
                            uiHandler.sendEmptyMessage(-1);
                        }
                    }
                });
            }
        }

        /**
         * 压缩上传
         */
        private void uploadCompressed(final GetUploadTokenData.UploadTokenData.ListBean token, final String path) {
            // Compression runs in a task of its own because the token callback may not be on a
            // background thread.
            new BackgroundTask<Void>() {
                @Override
                protected Void doInBackground() {
                    // Paths that start with "http" are not local files and are skipped without
                    // uploading.
                    if (!path.startsWith("http")) {
                        try {
                            File file = new File(path);
                            if (EmptyUtils.isNotEmpty(file) && file.exists()) {
                                // Luban leaves files under 100 KB as they are, never compresses
                                // GIFs because of the filter, names output files by the MD5 of
                                // their path and writes them to the compress directory.
                                top.zibin.luban.Luban.with(CourseSettingActivity.this)
                                        .load(path)
                                        .ignoreBy(100)
                                        .setTargetDir(FileStorage.getCompressDir().getAbsolutePath())
                                        .setFocusAlpha(false)
                                        .filter(new top.zibin.luban.CompressionPredicate() {
                                            @Override
                                            public boolean apply(String path) {
                                                return !EmptyUtils.isEmpty(path) && !path.toLowerCase().endsWith(".gif");
                                            }
                                        })
                                        .setRenameListener(new OnRenameListener() {
                                            @Override
                                            public String rename(String filePath) {
                                                String s = CommonUtils.md5(filePath);
                                                return EmptyUtils.isEmpty(s) ? "" : s;
                                            }
                                        })
                                        .setCompressListener(new top.zibin.luban.OnCompressListener() {
                                            @Override
                                            public void onStart() {

                                            }

                                            @Override
                                            public void onSuccess(File file) {
                                                // Uploads the compressed file; the source path is
                                                // passed along as originFile.
                                                uploadToQiniu(file.getAbsolutePath(), token, path);
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                // When compression fails the source file is uploaded
                                                // instead, so a compression error alone does not
                                                // stop the upload.
                                                uploadToQiniu(path, token, path);
                                            }
                                        }).launch();
                            } else {
                                uiHandler.sendEmptyMessage(-1);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            uiHandler.sendEmptyMessage(-1);
                        }
                    }
                    return null;
                }
            }.execute();
        }

        /**
         * Puts the file to Qiniu with the token and no key, so the server response supplies the
         * stored key; the decoded bitmap is used only to read its size.
         */
        private void uploadToQiniu(String localFile, final GetUploadTokenData.UploadTokenData.ListBean token, String originFile) {
            File file = new File(localFile);
            UploadOptions uploadOptions = new UploadOptions(null, null, false, new UpProgressHandler() {
                @Override
                public void progress(String s, double v) {

                }
            }, null);
            // The image is decoded before the put so its dimensions can be added to the final URL.
            final Bitmap image = BitmapFactory.decodeFile(localFile);
            qiniuManager.put(file, null, token.token, new UpCompletionHandler() {
                @Override
                public void complete(String key, com.qiniu.android.http.ResponseInfo info, JSONObject response) {
                    // Success needs both an OK response and a decodable image; otherwise, and on a
                    // response without "key", -1 is sent to uiHandler.
                    if (info.isOK() && image != null) {
                        try {
                            String fileKey = response.getString("key");
                            remoteUrl = "https://img.example/" + fileKey;
                            // The remote URL is a fixed prefix, the returned key and a size
                            // suffix, e.g. an 800 by 600 image gets "?800x600".
                            remoteUrl += "?" + image.getWidth() + "x" + image.getHeight();
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs on the handler so the cover can be redrawn with the new
                                    // URL, which also hides the title overlay.
                                    iconUrl = remoteUrl;
                                    showCover();
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                            uiHandler.sendEmptyMessage(-1);
                        }
                    } else {
                        uiHandler.sendEmptyMessage(-1);
                    }
                }
            }, uploadOptions);
        }

    }

    /**
     * Uploads the rendered cover bitmap and then saves the album config, the same token,
     * compression and Qiniu chain as PathUploadTask but starting from a bitmap written to a
     * temporary JPEG.
     */
    private class BitmapUploadTask extends BackgroundTask<Void> {
        private final Bitmap bitmap;
        private ArrayList<GetUploadTokenData.UploadTokenData.ListBean> tokenList;
        private GetUploadTokenData tokenRequest;
        private String remoteUrl;

        private UploadManager qiniuManager;

        @Override
        protected Void doInBackground() {
            uploadBitmap();
            return null;
        }

        public BitmapUploadTask(Bitmap bitmap) {
            this.bitmap = bitmap;
            if (qiniuManager == null) {
                qiniuManager = new UploadManager(com.welrovex.danke.global.UserSessionManager.uploadConfiguration());
            }
            if (tokenRequest == null) {
                tokenRequest = new GetUploadTokenData();
                tokenRequest.type = "IMAGE";
                tokenRequest.total = 1;
            }
        }

        /**
         * The bitmap is first written to a timestamped file name in the external cache, so
         * repeated saves do not overwrite each other, and that path is then uploaded.
         */
        private void uploadBitmap() {
            if (isCancelled()) {
                return;
            }
            final String path = saveBitmap("temp-" + System.currentTimeMillis() + ".jpg", bitmap);
            if (EmptyUtils.isEmpty(path)) {
                return;
            }
            if (EmptyUtils.isNotEmpty(tokenList)) {
                uploadCompressed(tokenList.get(0), path);
            } else {
                RequestApi.getInstance().getResToken(tokenRequest, new BaseRequest.BaseResponseListener<GetUploadTokenData.UploadTokenData>() {
                    @Override
                    public void onResponse(BaseRequestData data, int code, String tip, BaseResponse<GetUploadTokenData.UploadTokenData> response) {
                        if (code == 0) {
                            tokenList = response.data.list;
                            uploadCompressed(tokenList.get(0), path);
                        } else {
                            uiHandler.sendEmptyMessage(-1);
                        }
                    }
                });
            }
        }

        /**
         * Creates the cache directory when needed and writes the bitmap as JPEG at quality 80,
         * returning the absolute path of the output file.
         */
        private String saveBitmap(String fileName, Bitmap image) {
            File dir = new File(FileStorage.getExternalCachePath());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File outputFile = new File(dir, fileName);
            try {
                FileOutputStream fos = new FileOutputStream(outputFile);
                image.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.flush();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return outputFile.getAbsolutePath();
        }

        /**
         * 压缩上传
         */
        private void uploadCompressed(final GetUploadTokenData.UploadTokenData.ListBean token, final String path) {
            // Same compression step as PathUploadTask: small files and GIFs are uploaded unchanged
            // and a compression error falls back to the source file.
            new BackgroundTask<Void>() {
                @Override
                protected Void doInBackground() {
                    if (!path.startsWith("http")) {
                        try {
                            File file = new File(path);
                            if (EmptyUtils.isNotEmpty(file) && file.exists()) {
                                top.zibin.luban.Luban.with(CourseSettingActivity.this)
                                        .load(path)
                                        .ignoreBy(100)
                                        .setTargetDir(FileStorage.getCompressDir().getAbsolutePath())
                                        .setFocusAlpha(false)
                                        .filter(new top.zibin.luban.CompressionPredicate() {
                                            @Override
                                            public boolean apply(String path) {
                                                return !EmptyUtils.isEmpty(path) && !path.toLowerCase().endsWith(".gif");
                                            }
                                        })
                                        .setRenameListener(new OnRenameListener() {
                                            @Override
                                            public String rename(String filePath) {
                                                String s = CommonUtils.md5(filePath);
                                                return EmptyUtils.isEmpty(s) ? "" : s;
                                            }
                                        })
                                        .setCompressListener(new top.zibin.luban.OnCompressListener() {
                                            @Override
                                            public void onStart() {

                                            }

                                            @Override
                                            public void onSuccess(File file) {
                                                // The compressed file is uploaded; the temporary
                                                // JPEG path is passed along as originFile.
                                                uploadToQiniu(file.getAbsolutePath(), token, path);
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                uploadToQiniu(path, token, path);
                                            }
                                        }).launch();
                            } else {
                                uiHandler.sendEmptyMessage(-1);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            uiHandler.sendEmptyMessage(-1);
                        }
                    }
                    return null;
                }
            }.execute();
        }

        /**
         * Same Qiniu put as PathUploadTask; here success leads to saving the album config instead
         * of only redrawing the cover.
         */
        private void uploadToQiniu(String localFile, final GetUploadTokenData.UploadTokenData.ListBean token, String originFile) {
            File file = new File(localFile);
            UploadOptions uploadOptions = new UploadOptions(null, null, false, new UpProgressHandler() {
                @Override
                public void progress(String s, double v) {

                }
            }, null);
            // The bitmap is decoded before the put so its width and height can be appended to the
            // URL.
            final Bitmap image = BitmapFactory.decodeFile(localFile);
            qiniuManager.put(file, null, token.token, new UpCompletionHandler() {
                @Override
                public void complete(String key, com.qiniu.android.http.ResponseInfo info, JSONObject response) {
                    if (info.isOK()) {
                        try {
                            String fileKey = response.getString("key");
                            remoteUrl = "https://img.example/" + fileKey;
                            remoteUrl += "?" + image.getWidth() + "x" + image.getHeight();
                            // iconUrl must be set before saveAlbumConfig runs, because the config
                            // request reads it.
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    iconUrl = remoteUrl;
                                    Intent data = new Intent();
                                    data.putExtra("backgroundUrl", iconBackgroundUrl);
                                    data.putExtra("text", iconText);
                                    data.putExtra("url", remoteUrl);
                                    // The save request carries the freshly uploaded cover, and its
                                    // success finishes the screen with RESULT_OK.
                                    saveAlbumConfig();
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                            uiHandler.sendEmptyMessage(-1);
                        }
                    } else {
                        uiHandler.sendEmptyMessage(-1);
                    }
                }
            }, uploadOptions);
        }

    }

    /**
     * 获取实名认证状态
     */
    private void loadRealNameStatus() {
        // Asks the server for the real-name status; only code 0 with the status PASSED, in any
        // letter case, stores the answer and sends what 0, which hides the verification tip. Any
        // other status or code leaves realNameResponse null, so the paid option stays locked.
        GetRealNameData realNameData = new GetRealNameData();
        addRequest(RequestApi.getInstance().getRealName(realNameData, new BaseRequest.BaseResponseListener<GetRealNameData.RealNameDataResponse>() {
            @Override
            public void onResponse(BaseRequestData data, int code, String tip, BaseResponse<GetRealNameData.RealNameDataResponse> response) {
                if (code == 0) {
                    if ("PASSED".equalsIgnoreCase(response.data.status)) {
                        realNameResponse = response.data;
                        uiHandler.sendEmptyMessage(0);
                    }
                }
            }
        }));
    }
}
