/*
 * Shows a full-screen, bottom-anchored dialog for renaming one cloud file, prefilled with its
 * current name. Typing passes through an input filter that rejects reserved file-name characters,
 * and a text watcher enables submit only while the trimmed text is non-empty. Submit hands the raw
 * text to CloudPanActivity.submitRenameFileAction, and the dialog closes only when that returns
 * true. As in the other dialogs here, a static field holds the single open dialog, and show()
 * closes the previous one first.
 */
package com.welrovex.danke.global;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.CloudPanActivity;
import com.welrovex.danke.net.data.GetPanAllFileData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.KeyboardUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.welrovex.jdxkcompoents.widget.GeneralEditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RenameDialog {
    private static AlertDialog dialog;
    private final Activity activity;
    private final GetPanAllFileData.PanAllFileDataResponse.PanListBean panListBean;
    private GeneralEditText contentEdit;
    private TextView submitView;

    public RenameDialog(Activity activity, GetPanAllFileData.PanAllFileDataResponse.PanListBean panListBean) {
        this.activity = activity;
        this.panListBean = panListBean;
    }

    public static void dismissDialog() {
        if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    /**
     * Trims before the emptiness check, so an entry of only spaces such as "   " keeps submit
     * disabled.
     */
    private void updateSubmitState() {
        submitView.setEnabled(!EmptyUtils.isEmpty(contentEdit.getText().toString().trim()));
    }

    public void show() {
        dismissDialog();
        View inflate = android.view.View.inflate(activity, R.layout.dialog_create_rename, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Hides the keyboard before dismissing, because the edit text leaves the screen along with
        // the dialog.
        inflate.findViewById(R.id.dcr_dialog_close).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideKeyboard(contentEdit);
                dismissDialog();
            }
        });
        inflate.findViewById(R.id.dcr_space).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideKeyboard(contentEdit);
                dismissDialog();
            }
        });
        final View dcr_dialog_root = inflate.findViewById(R.id.dcr_dialog_root);
        final GradientDrawable drawable = CommonUtils.createCornerDrawable("#FFFFFF", 0);
        // GradientDrawable reads radii as x/y pairs for top-left, top-right, bottom-right and
        // bottom-left, so this rounds only the top two corners by 16dp.
        drawable.setCornerRadii(new float[]{CommonUtils.dpToPx(16), CommonUtils.dpToPx(16), CommonUtils.dpToPx(16), CommonUtils.dpToPx(16), 0, 0, 0, 0});
        dcr_dialog_root.setBackgroundDrawable(drawable);
        TextView createTitleTv = inflate.findViewById(R.id.title_name);
        createTitleTv.setText("重命名");
        contentEdit = inflate.findViewById(R.id.filename_content);
        GradientDrawable pushStyle = CommonUtils.createCornerDrawable("#F5F5F5", 8);
        contentEdit.setBackground(pushStyle);
        submitView = (TextView) inflate.findViewById(R.id.dcr_submit_icon);
        submitView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Defaults to true, so a host that is not exactly CloudPanActivity just closes the
                // dialog; a false result from the activity keeps the dialog open with the typed
                // text for correction. The text is passed untrimmed.
                boolean result = true;
                if (activity.getClass() == CloudPanActivity.class) {
                    result = ((CloudPanActivity) activity).submitRenameFileAction(contentEdit.getText().toString(), panListBean);
                }
                if (result) {
                    KeyboardUtils.hideKeyboard(contentEdit);
                    dismissDialog();
                }
            }
        });
        // Tests the whole inserted source after CommonUtils.toHalfWidth, not only the start..end
        // range. Returning "" drops the entire insertion and returning null accepts it unchanged,
        // so pasting "a/b" rejects all three characters, not just the slash.
        InputFilter blockEmojiInputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String test = source.toString();
                test = CommonUtils.toHalfWidth(test);
                Pattern pattern = Pattern.compile("[/:*?<>|\"\\\\]");
                Matcher matcher = pattern.matcher(test);
                boolean result = matcher.find();
                if (result) {
                    T.showShort(activity, "文件名不能包含下列任何字符: \\ / : * ? \"<>|");
                    return "";
                }
                return null;
            }
        };
        // setFilters replaces the edit text's whole filter array, so this becomes its only filter.
        contentEdit.setFilters(new InputFilter[]{blockEmojiInputFilter});
        // The filter is already installed, so setText runs the existing name through it too; a
        // stored name containing any listed character is rejected whole, leaving the field empty
        // and showing the toast.
        if (EmptyUtils.isNotEmpty(panListBean.name)) {
            contentEdit.setText(panListBean.name);
            contentEdit.setSelection(panListBean.name.length());
        }
        // Added after the prefill, so that setText does not reach updateSubmitState; the explicit
        // call below sets the initial state instead.
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitState();
            }
        });
        // Runs 200 ms later, after the show() call further down has displayed the dialog.
        contentEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.showKeyboard(contentEdit);
            }
        }, 200);
        updateSubmitState();
        dialog = builder.create();
        dialog.setCancelable(true);
        // Back still cancels, but touches outside are ignored; closing by tapping elsewhere is
        // handled by the dcr_space listener instead.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        dialog.setContentView(inflate);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        dialogWindow.getDecorView().setPaddingRelative(0, 0, 0, 0);
        // AlertDialog may set these flags when its own content has no text field; clearing them
        // lets the soft keyboard appear for contentEdit.
        dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Resizes the window when the keyboard opens, so the bottom-anchored panel moves up above
        // it.
        dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialogWindow.setWindowAnimations(R.style.dialogTran);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = android.widget.RelativeLayout.LayoutParams.MATCH_PARENT;
        lp.height = android.widget.RelativeLayout.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.BOTTOM;
        dialogWindow.setAttributes(lp);
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
