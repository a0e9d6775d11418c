/*
 * Shows a bottom-sheet AlertDialog with a caller-given title where the user enters a name, and
 * passes the entered text to an OnNameSubmitListener on submit. An InputFilter rejects any
 * insertion that contains / : * ? < > | " or a backslash and shows a toast. A TextWatcher keeps
 * submit disabled while the trimmed text is empty. The AlertDialog sits in a static field, so
 * show() first closes any earlier one, and dismissDialog() closes it and clears the field.
 */
package com.welrovex.danke.global;

import android.app.Activity;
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
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.KeyboardUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.welrovex.jdxkcompoents.widget.GeneralEditText;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CourseNameDialog {
  /**
   * Static and shared by all instances; it is reset to null by dismissDialog().
   */
  private static AlertDialog dialog;
  private final Activity activity;
  private GeneralEditText nameInput;
  private final OnNameSubmitListener listener;
  private final String initialName;
  private final String title;
  private TextView submitButton;

  public interface OnNameSubmitListener {
    void onSubmit(String name);
  }

  public static void dismissDialog() {
    if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) dialog.dismiss();
    dialog = null;
  }

  public CourseNameDialog(Activity activity, String initialName, OnNameSubmitListener listener, String title) {
    this.activity = activity;
    this.initialName = initialName;
    this.listener = listener;
    this.title = title;
  }

  /**
   * Whitespace-only text counts as empty, so "   " leaves the button disabled.
   */
  private void updateSubmitState() {
    boolean isValid = !EmptyUtils.isEmpty(nameInput.getText().toString().trim());
    submitButton.setEnabled(isValid);
  }

  public void show() {
    dismissDialog();
    View view = View.inflate(activity, R.layout.dialog_input_course_name, null);
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    view.findViewById(R.id.dcr_space).setOnClickListener(new View.OnClickListener() {
      @Override
      @SensorsDataInstrumented
      public void onClick(View v) {
        KeyboardUtils.hideKeyboard(nameInput);
        dismissDialog();
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
      }
    });

    View rootView = view.findViewById(R.id.dcr_dialog_root);
    GradientDrawable background = CommonUtils.createCornerDrawable("#FFFFFF", 0);
    background.setCornerRadii(
        new float[]{CommonUtils.dpToPx(16), CommonUtils.dpToPx(16), CommonUtils.dpToPx(16), CommonUtils.dpToPx(16), 0, 0, 0, 0});
    rootView.setBackgroundDrawable(background);

    ((TextView) view.findViewById(R.id.title_name)).setText(title);

    nameInput = (GeneralEditText) view.findViewById(R.id.filename_content);
    GradientDrawable amountInputBackground = CommonUtils.createCornerDrawable("#F5F5F5", 8);
    nameInput.setBackground(amountInputBackground);

    submitButton = (TextView) view.findViewById(R.id.dcr_submit_icon);

    submitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      @SensorsDataInstrumented
      public void onClick(View v) {
        // The keyboard is hidden before the listener runs and the dialog closes afterwards; the
        // listener gets the text untrimmed.
        KeyboardUtils.hideKeyboard(nameInput);
        if (listener != null) listener.onSubmit(nameInput.getText().toString());
        dismissDialog();
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
      }
    });

    // Returning "" drops the whole inserted chunk and null keeps it as typed, so pasting "a/b"
    // inserts nothing rather than "ab". The chunk goes through CommonUtils.toHalfWidth before
    // matching.
    InputFilter filter = new InputFilter() {
      @Override
      public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        Pattern pattern = Pattern.compile("[/:*?<>|\"\\\\]"); // 定义正则表达式，匹配不允许的特殊字符
        Matcher matcher = pattern.matcher(CommonUtils.toHalfWidth(source.toString()));
        if (matcher.find()) {
          T.showShort(activity, "文件名不能包含下列任何字符: \\ / : * ? \"<>|");
          return "";
        }
        return null;
      }
    };
    // Installed before setText, so the prefilled name passes through the same filter.
    nameInput.setFilters(new InputFilter[] { filter});
    if (EmptyUtils.isNotEmpty(initialName)) {
      nameInput.setText(initialName);
      // Places the cursor after the prefilled name.
      nameInput.setSelection(initialName.length());
    }

    // Added after the prefill, so updateSubmitState() is called explicitly below for the initial
    // text.
    nameInput.addTextChangedListener(new TextWatcher() {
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

    // Delayed so the keyboard request runs after the dialog is shown and the field holds focus.
    nameInput.postDelayed(new Runnable() {
      @Override
      public void run() {
        KeyboardUtils.showKeyboard(nameInput);
      }
    }, 200);

    updateSubmitState();
    dialog = builder.create();
    dialog.setCancelable(true);
    // Touches outside do not cancel, but back still does because the dialog is cancelable; the
    // dcr_space view acts as the tap-to-close area.
    dialog.setCanceledOnTouchOutside(false);
    dialog.show();
    // Comes after show() because AlertDialog installs its own content layout when first shown and
    // would replace an earlier view.
    dialog.setContentView(view);
    Window window = dialog.getWindow();
    window.getDecorView().setPadding(0, 0, 0, 0);
    window.getDecorView().setPaddingRelative(0, 0, 0, 0);
    // Clears the flags that keep the window from taking input focus, so the keyboard can open for
    // the name field.
    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    window.setWindowAnimations(R.style.dialogTran);
    WindowManager.LayoutParams wl = window.getAttributes();
    wl.width = WindowManager.LayoutParams.MATCH_PARENT;
    wl.height = WindowManager.LayoutParams.MATCH_PARENT;
    wl.gravity = Gravity.BOTTOM;
    window.setAttributes(wl);
    window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
  }
}
