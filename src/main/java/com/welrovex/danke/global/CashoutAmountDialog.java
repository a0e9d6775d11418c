/*
 * Shows a bottom-sheet AlertDialog where the user types a cash-out amount, and hands the typed
 * text to an OnAmountSubmitListener when submit is pressed. show() inflates the layout and wires
 * the close, backdrop and submit clicks. It also adds a TextWatcher that calls updateSubmitState()
 * after every edit, so the button is enabled only for amounts from 100 to 5000 with at most two
 * decimals. The dialog lives in a static field, so show() first closes any earlier one, and
 * dismissDialog() both closes it and clears the field.
 */
package com.welrovex.danke.global;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.KeyboardUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.widget.GeneralEditText;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class CashoutAmountDialog {
  /**
   * Shared by all instances; dismissDialog() sets it back to null even when the dialog was already
   * hidden.
   */
  private static AlertDialog dialog;
  private final Activity activity;
  private final OnAmountSubmitListener listener;
  private final SpannableStringBuilder notice;
  private TextView notifyText;
  private ImageView closeIcon;
  private final String initialAmount;
  private GeneralEditText amountInput;
  private TextView submitButton;

  public interface OnAmountSubmitListener {
    void onSubmit(String amount);
  }

  public static void dismissDialog() {
    if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) dialog.dismiss();
    dialog = null;
  }

  public CashoutAmountDialog(Activity activity, OnAmountSubmitListener listener, SpannableStringBuilder notice, String initialAmount) {
    this.activity = activity;
    this.listener = listener;
    this.notice = notice;
    this.initialAmount = initialAmount;
  }

  /**
   * Enables submit only when the text parses to a number from 100 to 5000 inclusive, with at most
   * two characters after the first dot. For example, "123.45" has its dot at index 3 and length 6,
   * so 6 - 3 = 3 passes the digit check and it parses to 123.45. "123.456" gives 7 - 3 = 4 and
   * fails. Empty or non-numeric text throws in parseDouble and is caught as invalid.
   */
  private void updateSubmitState() {
    boolean isValid = true;
    try {
      String text = amountInput.getText().toString();
      if (text.contains(".") && text.length() - text.indexOf(".") > 3) {
        isValid = false;
      } else {
        double amount = Double.parseDouble(text);
        if (amount < 100 || amount > 5000 ) isValid = false;
      }
    } catch (Exception e) {
      isValid = false;
      e.printStackTrace();
    }
    submitButton.setEnabled(isValid);
  }

  public void show() {
    // Closes any dialog from an earlier show() before the static field is overwritten below.
    dismissDialog();
    View view = View.inflate(activity, R.layout.dialog_input_cashout_amount, null);
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    // Tapping the dica_space view hides the keyboard before the dialog is closed.
    view.findViewById(R.id.dica_space).setOnClickListener(new View.OnClickListener() {
      @Override
      @SensorsDataInstrumented
      public void onClick(View v) {
        KeyboardUtils.hideKeyboard(amountInput);
        dismissDialog();
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
      }
    });

    View rootView = view.findViewById(R.id.dica_dialog_root);
    GradientDrawable background = CommonUtils.createCornerDrawable("#FFFFFF", 0);
    // The eight values are x/y radius pairs for top-left, top-right, bottom-right and bottom-left,
    // so only the top two corners are rounded by 16dp.
    background.setCornerRadii(
        new float[]{CommonUtils.dpToPx(16), CommonUtils.dpToPx(16), CommonUtils.dpToPx(16), CommonUtils.dpToPx(16), 0, 0, 0, 0});
    rootView.setBackgroundDrawable(background);

    amountInput = (GeneralEditText) view.findViewById(R.id.dica_et_amount);
    GradientDrawable amountInputBackground = CommonUtils.createCornerDrawable("#F5F5F5", 8);
    view.findViewById(R.id.dica_ll_amount).setBackground(amountInputBackground);
    // Set before the TextWatcher is added, so it does not trigger updateSubmitState(); the
    // explicit call further down covers the initial value.
    amountInput.setText(initialAmount);
    amountInput.requestFocus();
    amountInput.setFocusableInTouchMode(true);

    submitButton = (TextView) view.findViewById(R.id.dica_tv_submit);

    closeIcon = (ImageView) view.findViewById(R.id.dica_iv_close);
    closeIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      @SensorsDataInstrumented
      public void onClick(View v) {
        dismissDialog();
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
      }
    });
    notifyText = (TextView) view.findViewById(R.id.dica_tv_notify);
    notifyText.setText(notice);

    submitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      @SensorsDataInstrumented
      public void onClick(View v) {
        // The listener gets the raw text, which updateSubmitState() judged valid when it last
        // enabled the button.
        if (listener != null) listener.onSubmit(amountInput.getText().toString());
        dismissDialog();
        KeyboardUtils.hideKeyboard(amountInput);
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
      }
    });
    amountInput.addTextChangedListener(new TextWatcher() {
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

    // Delayed so the keyboard request runs after the dialog below has been shown and the field
    // holds focus.
    amountInput.postDelayed(new Runnable() {
      @Override
      public void run() {
        KeyboardUtils.showKeyboard(amountInput);
      }
    }, 200);

    // Must run after amountInput and submitButton are assigned; it sets the button state for
    // initialAmount.
    updateSubmitState();
    dialog = builder.create();
    dialog.setCancelable(true);
    dialog.show();
    // Comes after show() because AlertDialog installs its own content layout when first shown,
    // which would replace a view set earlier.
    dialog.setContentView(view);
    Window window = dialog.getWindow();
    window.getDecorView().setPadding(0, 0, 0, 0);
    window.getDecorView().setPaddingRelative(0, 0, 0, 0);
    // Clears the flags that keep the window from taking input focus, so the soft keyboard can open
    // for the amount field.
    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    window.setWindowAnimations(R.style.dialogTran);
    WindowManager.LayoutParams wl = window.getAttributes();
    // The window fills the screen with a transparent background, so taps around the sheet land on
    // the layout's own views, such as dica_space.
    wl.width = WindowManager.LayoutParams.MATCH_PARENT;
    wl.height = WindowManager.LayoutParams.MATCH_PARENT;
    wl.gravity = Gravity.BOTTOM;
    window.setAttributes(wl);
    window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
  }
}
