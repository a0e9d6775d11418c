/*
 * Shows a bottom sheet where the user writes text and attaches up to nine images before submitting
 * a message or punch-in. The hosting activity owns the draft: every text edit is pushed to it
 * through setSubmitContent, and submit hands control back through its submitAction. Only
 * PunchActivity, BrowseActivity and RecommendActivity are wired, matched by exact class. The
 * activity feeds picked images back through setImages, which refreshes the grid and the submit
 * button while the dialog is showing. The AlertDialog is static, so a new show() closes any
 * earlier submit dialog.
 */
package com.welrovex.danke.global;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.BigClockImageActivity;
import com.welrovex.danke.activity.BrowseActivity;
import com.welrovex.danke.activity.PhotoPickerActivity;
import com.welrovex.danke.activity.PunchActivity;
import com.welrovex.danke.activity.RecommendActivity;
import com.welrovex.danke.adapter.AddImageAdapter;
import com.welrovex.danke.base.BaseRecyclerAdapter;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.KeyboardUtils;
import com.welrovex.danke.widget.FixRecyclerView;
import com.welrovex.danke.widget.GridSpacingDecoration;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.widget.GeneralEditText;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;

public class SubmitDialog {

    private final Activity activity;
    private final ArrayList<String> images;
    private final String content;
    /**
     * 1 means a message; 2 and other values mean a punch-in. Only type 2 keeps the submit button
     * enabled with no text and no images.
     */
    private final int type;
    private TextView submitButton;

    private AddImageAdapter imageAdapter;
    private GeneralEditText contentEdit;

    private static AlertDialog dialog;

    public SubmitDialog(Activity activity, ArrayList<String> images, String content,int type){
        this.activity = activity;
        this.images = images;
        this.content = content;
        this.type = type;
    }

    public static void dismiss(){
        if(EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()){
            dialog.dismiss();
        }
        dialog = null;
    }

    /**
     * Ignored unless the dialog is showing and show() has built the adapter, so lists passed
     * outside that window are dropped. The constructor's list is the one shown first.
     */
    public void setImages(ArrayList<String> images) {
        if(EmptyUtils.isNotEmpty(dialog) && dialog.isShowing() && EmptyUtils.isNotEmpty(imageAdapter)){
            imageAdapter.replaceImages(images);
            updateSubmitState();
        }
    }

    /**
     * Disables and greys the button only when all three hold: no images, empty text, and a type
     * other than 2. For example, type 1 with one image enables it, and type 2 with nothing entered
     * also enables it. show() must already have set the adapter, edit field and button.
     */
    private void updateSubmitState(){
        if(imageAdapter.getDataCount() <= 0 && EmptyUtils.isEmpty(contentEdit.getText().toString()) && type != 2){
            submitButton.setEnabled(false);
            submitButton.setTextColor(Color.parseColor("#999999"));
        }else{
            submitButton.setEnabled(true);
            submitButton.setTextColor(Color.parseColor("#FFAF0A"));
        }
    }
    public void show(){

        dismiss();

        View view = View.inflate(activity, R.layout.dialog_submit_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        view.findViewById(R.id.dsbc_dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                KeyboardUtils.hideKeyboard(contentEdit);
                dismiss();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        View viewRoot = view.findViewById(R.id.dsbc_dialog_root);
        GradientDrawable drawable = CommonUtils.createCornerDrawable("#FFFFFF",0);
        // The array holds x/y radius pairs clockwise from top-left, so only the two top corners
        // are rounded by 12dp.
        drawable.setCornerRadii(new float[]{CommonUtils.dpToPx(12),CommonUtils.dpToPx(12),
                CommonUtils.dpToPx(12),CommonUtils.dpToPx(12),0,0,0,0});
        viewRoot.setBackgroundDrawable(drawable);

        TextView textTitle = (TextView)view.findViewById(R.id.dsbc_submit_title);
        contentEdit = (GeneralEditText) view.findViewById(R.id.clock_content);
        if(type == 1){
            textTitle.setText("写留言");
            contentEdit.setHint("添加学习心得体会，分享你的想法");
        }else if(type == 2){
            textTitle.setText("课程打卡");
            contentEdit.setHint("添加学习心得体会，分享你的想法(选填)");
        }else{
            textTitle.setText("课程打卡");
            contentEdit.setHint("添加学习心得体会，分享你的想法(选填)");
        }

        submitButton = (TextView) view.findViewById(R.id.dsbc_submit_icon);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                KeyboardUtils.hideKeyboard(contentEdit);
                dismiss();
                // Hides the keyboard and dismisses before handing off. The exact-class comparison
                // means a subclass of these activities gets no submit call.
                if (activity.getClass() == PunchActivity.class) {
                    ((PunchActivity) activity).submitAction();
                }else if (activity.getClass() == BrowseActivity.class){
                    ((BrowseActivity)activity).submitAction();
                }else if (activity.getClass() == RecommendActivity.class){
                    ((RecommendActivity)activity).submitAction();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });


        // Restores an existing draft before the watcher is attached, so the restore is not pushed
        // back to the activity. The cursor goes to the end of the text.
        if(EmptyUtils.isNotEmpty(content)){
            contentEdit.setText(content);
            contentEdit.setSelection(content.length());
        }

        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(activity.getClass() == PunchActivity.class){
                    ((PunchActivity)activity).setSubmitContent(s.toString());
                }else if(activity.getClass() == BrowseActivity.class){
                    ((BrowseActivity)activity).setSubmitContent(s.toString());
                }else if(activity.getClass() == RecommendActivity.class){
                    ((RecommendActivity)activity).setSubmitContent(s.toString());
                }
                // Runs on every edit, so the button follows the text as the user types or clears
                // it.
                updateSubmitState();
            }
        });

        // At this point the dialog has not been created yet. Delaying 200ms lets show() below put
        // the edit field on screen before the keyboard is requested.
        contentEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.showKeyboard(contentEdit);
            }
        },200);

        imageAdapter = new AddImageAdapter(0);
        FixRecyclerView gv = (FixRecyclerView) view.findViewById(R.id.clock_gridview);
        GridLayoutManager manager = new GridLayoutManager(activity, 4, GridLayoutManager.VERTICAL, false);
        gv.setLayoutManager(manager);
        gv.addItemDecoration(new GridSpacingDecoration(manager.getSpanCount(), CommonUtils.dpToPx(5), false));
        gv.setAdapter(imageAdapter);
        imageAdapter.replaceImages(images);
        imageAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, long l) {
                if (position < 0 || position > imageAdapter.getItemCount() - 1) {
                    return;
                }
                int dataCount = imageAdapter.getDataCount();
                KeyboardUtils.hideKeyboard(contentEdit);
                // The item count can exceed the data count. A position equal to the data count is
                // the slot after the last image, and it opens the picker only while fewer than 9
                // images are attached. Any lower position opens that image full size with request
                // code 1001. For example, with 3 images, position 3 picks more and position 1
                // previews the second image.
                if (position == dataCount) {
                    if (dataCount < 9) {
                        PhotoPickerActivity.actionToStartPhotoPickerActivity(activity, false, true, 9, 1, false,
                                2001, dataCount, 0, false);
                    }
                } else {
                    Intent intent = new Intent(activity, BigClockImageActivity.class);
                    intent.putExtra("url", (String) imageAdapter.getItem(position));
                    intent.putExtra("position", position);
                    activity.startActivityForResult(intent, 1001);
                }
            }
        });

        updateSubmitState();

        dialog = builder.create();
        dialog.setCancelable(true);
        // Back cancels the dialog but taps outside do not, so a stray touch does not lose a
        // half-written draft.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        // Clearing these flags and asking for always-visible soft input let the edit field, added
        // through setContentView after creation, take focus and raise the keyboard.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        window.setWindowAnimations(R.style.dialogTran);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }
}
