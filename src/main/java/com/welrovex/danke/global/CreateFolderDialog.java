/*
 * Shows a full-window bottom sheet where the user types a folder name. The static dialog field
 * keeps one sheet at a time: show() first dismisses any earlier one, and dismissDialog() can be
 * called from anywhere. An input filter rejects path characters as they are typed, and submit is
 * enabled only for non-blank text. On submit the name goes to
 * CloudPanActivity.submitCreateDirAction, and a true result closes the sheet.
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.CloudPanActivity;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.KeyboardUtils;

import java.util.regex.Pattern;

/**
 * Bottom sheet that asks for the name of a new cloud folder; the cloud drive page makes it.
 * It shares its layout and its name rules with RenameDialog.
 */
public class CreateFolderDialog {
    /**
     * Static, so it holds the last shown dialog whichever instance showed it; it is set back to
     * null on every dismiss.
     */
    private static AlertDialog dialog;
    private final Activity activity;
    private EditText contentEdit;
    private TextView submitView;

    public CreateFolderDialog(Activity activity) {
        this.activity = activity;
    }

    public static void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so the next show() starts from nothing.
        dialog = null;
    }

    private void close() {
        KeyboardUtils.hideKeyboard(contentEdit);
        dismissDialog();
    }

    public void show() {
        dismissDialog();
        View inflate = View.inflate(activity, R.layout.dialog_create_rename, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        };
        inflate.findViewById(R.id.dcr_dialog_close).setOnClickListener(closeListener);
        // Tapping the blank space also closes the sheet; outside touches never happen, because the
        // window fills the screen and setCanceledOnTouchOutside is off.
        inflate.findViewById(R.id.dcr_space).setOnClickListener(closeListener);
        GradientDrawable drawable = CommonUtils.createCornerDrawable("#FFFFFF", 0);
        // Eight values, an x and y radius per corner in the order top-left, top-right,
        // bottom-right, bottom-left: only the two top corners are rounded, by 16dp.
        drawable.setCornerRadii(new float[]{CommonUtils.dpToPx(16), CommonUtils.dpToPx(16), CommonUtils.dpToPx(16), CommonUtils.dpToPx(16), 0, 0, 0, 0});
        inflate.findViewById(R.id.dcr_dialog_root).setBackgroundDrawable(drawable);
        ((TextView) inflate.findViewById(R.id.title_name)).setText("新建文件夹");
        contentEdit = inflate.findViewById(R.id.filename_content);
        contentEdit.setBackground(CommonUtils.createCornerDrawable("#F5F5F5", 8));
        submitView = (TextView) inflate.findViewById(R.id.dcr_submit_icon);
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean result = true;
                // An exact class match: for a subclass of CloudPanActivity, or any other activity,
                // nothing is submitted, result stays true and the sheet just closes.
                if (activity.getClass() == CloudPanActivity.class) {
                    result = ((CloudPanActivity) activity).submitCreateDirAction(contentEdit.getText().toString());
                }
                if (result) {
                    close();
                }
            }
        });
        // Matches / : * ? < > | " and backslash; the backslashes are doubled once for Java and
        // once for the regex.
        final Pattern forbidden = Pattern.compile("[/:*?<>|\"\\\\]");
        contentEdit.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // source.toString() is the whole inserted text, so a paste with one forbidden
                // character is dropped entirely, not just that character.
                if (forbidden.matcher(CommonUtils.toHalfWidth(source.toString())).find()) {
                    Toast.makeText(activity, "文件名不能包含下列任何字符: \\ / : * ? \"<>|", Toast.LENGTH_SHORT).show();
                    return "";
                }
                // Returning null keeps the insertion as it is, as InputFilter defines.
                return null;
            }
        }});
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A name of only spaces keeps submit disabled, but the text goes to
                // submitCreateDirAction untrimmed.
                submitView.setEnabled(s.toString().trim().length() > 0);
            }
        });
        // Starts disabled because the field starts empty and afterTextChanged has not run yet.
        submitView.setEnabled(false);
        // The 200 ms delay runs after this method returns, so by then dialog.show() below has run
        // and the field can take focus.
        contentEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.showKeyboard(contentEdit);
            }
        }, 200);
        dialog = builder.create();
        dialog.setCancelable(true);
        // Back still cancels the sheet; touches outside it do not.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Called after show(), because AlertDialog puts in its own layout when first shown, which
        // would replace a view set earlier.
        dialog.setContentView(inflate);
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        // With these flags cleared, the EditText inside an AlertDialog can bring up the soft
        // keyboard.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // The window shrinks above the keyboard, so the sheet, laid out at the bottom, stays
        // visible.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.setWindowAnimations(R.style.dialogTran);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // The window covers the whole screen and its background is made transparent below, so only
        // the inflated layout is seen.
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
