/*
 * Lets the user pick one item from a SuperFreeResponse list in a bottom sheet, sends a request to
 * use it, and on success shows a centered confirmation dialog. Control runs from a row tap, which
 * sets selectedIndex and restyles the rows, to the confirm button; useSuperFree() then issues the
 * request through RequestApi, and its callback posts a message to handler. handleMessage()
 * finishes the flow by closing the loading indicator, broadcasting, dismissing the sheet and
 * opening the confirmation. When the list is empty the same button instead opens the response's
 * url in a browser screen, if a url is given. The sheet lives in a static field shared by every
 * instance, while the confirmation dialog is a local one.
 */
package com.welrovex.danke.global;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.CommonBrowseActivity;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.SuperFreeData;
import com.welrovex.danke.net.data.UseSuperfreeData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class SuperFreeDialog implements MessageHandlerCallback {

    /**
     * Shared across instances; show() replaces any sheet still open, and dismissDialog() closes
     * the current one without needing an instance.
     */
    private static AlertDialog dialog;
    private Activity activity;
    private SuperFreeData.SuperFreeResponse superFreeResponse;
    /**
     * Carries request results back to handleMessage(), with this dialog registered as its
     * callback.
     */
    private HandlerHolder.WeakHandler handler = new HandlerHolder.WeakHandler(this);
    private ListView listView;
    private TextView confirmButton;
    private FrameLayout bottomLayout;
    /**
     * -1 means nothing is chosen: confirm does nothing, and every row keeps the highlighted style
     * until a row is tapped.
     */
    private int selectedIndex = -1;
    /**
     * Created on the first use request and reused for later ones; handleMessage() relies on it
     * existing because messages are only sent after useSuperFree() has run.
     */
    private LoadingDialog loadingDialog;
    /**
     * Filled by the success callback before message 0 is sent, so showExchangeSuccess() can read
     * it.
     */
    private UseSuperfreeData.UseSuperfreeResponse useResponse;

    public SuperFreeDialog(Activity activity, SuperFreeData.SuperFreeResponse superFreeResponse) {
        this.activity = activity;
        this.superFreeResponse = superFreeResponse;
    }

    public static void dismissDialog() {
        if (EmptyUtils.isNotEmpty(dialog)) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        dialog = null;
    }

    public void show() {
        // The content is inflated and wired before the dialog exists, then set only after show(),
        // because AlertDialog installs its own layout when first shown.
        dismissDialog();
        View contentView = View.inflate(activity, R.layout.dialog_superfree_select, null);
        GradientDrawable gDrawable = CommonUtils.createCornerDrawable("#FFFFFF", 12.0F);
        contentView.findViewById(R.id.dss_bg).setBackgroundDrawable(gDrawable);

        initView(contentView);
        dialog = new AlertDialog.Builder(activity, R.style.full_screen_dialog).create();
        dialog.setCancelable(true);
        dialog.show();
        dialog.setContentView(contentView);
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        window.setWindowAnimations(R.style.dialogTran);
        WindowManager.LayoutParams lp = window.getAttributes();
        // Full width, as tall as its content, pinned to the bottom of the screen.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void useSuperFree() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(activity);
        }
        loadingDialog.showLoading();
        UseSuperfreeData useSuperfreeData = new UseSuperfreeData();
        // A failure while building the JSON is only printed; the request below is still sent.
        try {
            JSONObject jsonObject = new JSONObject();
            // selectedIndex is at least 0 here because the confirm listener calls this only after
            // a row has been chosen.
            jsonObject.put("superFreeId", superFreeResponse.items[selectedIndex].id);
            useSuperfreeData.jsonObject = jsonObject;
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        RequestApi.getInstance().useSuperFree(useSuperfreeData, new BaseRequest.BaseResponseListener<UseSuperfreeData.UseSuperfreeResponse>() {
            // A result of 0 is success: the data is kept in useResponse and message 0 tells
            // handleMessage() to finish. Any other result sends message -1 carrying the text to
            // show.
            @Override
            public void onResponse(BaseRequestData request, int result, String msg, BaseResponse<UseSuperfreeData.UseSuperfreeResponse> response) {
                if (result == 0) {
                    useResponse = response.data;
                    handler.sendEmptyMessage(0);
                } else {
                    // An empty server message is replaced by a fixed fallback text, so the toast
                    // is never blank.
                    if (TextUtils.isEmpty(msg)) {
                        msg = "使用畅学券失败";
                    }
                    Message message = handler.obtainMessage();
                    message.what = -1;
                    message.obj = msg;
                    handler.sendMessage(message);
                }
            }
        });
    }

    private void initView(View contentView) {
        // The close icon only dismisses the sheet.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        };
        contentView.findViewById(R.id.iv_close).setOnClickListener(clickListener);

        listView = (ListView) contentView.findViewById(R.id.dss_listview);
        View empty = contentView.findViewById(R.id.dss_empty);
        SuperFreeAdapter adapter = new SuperFreeAdapter();
        listView.setAdapter(adapter);
        confirmButton = (TextView) contentView.findViewById(R.id.dss_tv_btn);
        bottomLayout = (FrameLayout) contentView.findViewById(R.id.dss_ll_btn);
        // Ignores taps until a row is selected; in the empty-list branch below, this listener is
        // replaced.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                if (selectedIndex >= 0) {
                    useSuperFree();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        // With items, an 80dp blank footer is added after the rows and the button area is shown.
        // The button starts on a gray background that the first row tap swaps for the blue
        // selector.
        if (superFreeResponse != null && superFreeResponse.items != null && superFreeResponse.items.length > 0) {
            View view = new View(activity);
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    CommonUtils.dpToPx(80.0F));
            view.setLayoutParams(layoutParams);
            listView.addFooterView(view);
            bottomLayout.setVisibility(View.VISIBLE);
            RoundCornerDrawable drawable = new RoundCornerDrawable(Color.parseColor("#CCCCCC"));
            confirmButton.setBackground(drawable);
        } else {
            // Without items, the list is hidden in favour of the empty view, and the button area
            // depends on whether the response carries a url.
            empty.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            // No response or no url: there is no button at all, and the empty view drops its
            // bottom padding.
            if (superFreeResponse == null || TextUtils.isEmpty(superFreeResponse.url)) {
                bottomLayout.setVisibility(View.GONE);
                empty.setPadding(0, 0, 0, 0);
            } else {
                // With a url, the empty view gets 80dp of bottom padding and the button gets new
                // text. Tapping it opens the url in CommonBrowseActivity and then closes the
                // sheet.
                empty.setPadding(0, 0, 0, CommonUtils.dpToPx(80.0F));
                View view = new View(activity);
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        CommonUtils.dpToPx(80.0F));
                view.setLayoutParams(layoutParams);
                listView.addFooterView(view);
                bottomLayout.setVisibility(View.VISIBLE);
                confirmButton.setText("参与活动，立即获取");
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v) {
                        CommonBrowseActivity.startCommonBrowseActivity(activity, superFreeResponse.url, "");
                        dismissDialog();
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
            }
        }
    }

    /**
     * Binds superFreeResponse.items to rows and keeps the selection in the outer selectedIndex, so
     * a tap redraws the rows through notifyDataSetChanged().
     */
    private class SuperFreeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null response or item array gives zero rows.
            if (superFreeResponse == null || superFreeResponse.items == null) {
                return 0;
            }
            return superFreeResponse.items.length;
        }

        @Override
        public Object getItem(int position) {
            return superFreeResponse.items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            SuperFreeViewHolder holder;
            // A recycled row reuses the holder stored in its tag, so the view lookups run only
            // when a row is first inflated.
            if (convertView == null) {
                holder = new SuperFreeViewHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_dss_list, null);
                holder.selectIcon = (ImageView) convertView.findViewById(R.id.dssi_iv_select);
                holder.titleView = (TextView) convertView.findViewById(R.id.dssi_tv_title);
                holder.dateView = (TextView) convertView.findViewById(R.id.dssi_tv_date);
                holder.bgView = (ImageView) convertView.findViewById(R.id.dssi_iv_bg);
                holder.rootView = convertView.findViewById(R.id.root);
                convertView.setTag(holder);
            } else {
                holder = (SuperFreeViewHolder) convertView.getTag();
            }

            SuperFreeData.SuperFreeResponse.SuperFreeItem item = superFreeResponse.items[position];
            holder.titleView.setText(item.title);
            holder.dateView.setText(item.desc);
            // The check icon marks only the selected row.
            if (selectedIndex == position) {
                holder.selectIcon.setImageDrawable(ContextCompat.getDrawable(parent.getContext(), R
                        .drawable.pay_dialog_check_true));
            } else {
                holder.selectIcon.setImageDrawable(ContextCompat.getDrawable(parent.getContext(), R
                        .drawable.pay_dialog_check_false));
            }

            // The dimmed background and colours apply only after a choice is made, and only to the
            // rows not chosen; with selectedIndex at -1 every row uses the highlighted look. For
            // example, with three rows and row 1 tapped, rows 0 and 2 are dimmed and row 1 stays
            // highlighted.
            if (selectedIndex >= 0 && selectedIndex != position) {
                holder.bgView.setImageDrawable(ContextCompat.getDrawable(parent.getContext(), R
                        .drawable.bg_superfree_unselect));
                holder.titleView.setTextColor(Color.parseColor("#F4E3C3"));
                holder.dateView.setTextColor(Color.parseColor("#CCCFD5"));
            } else {
                holder.bgView.setImageDrawable(ContextCompat.getDrawable(parent.getContext(), R
                        .drawable.bg_superfree_select));
                holder.titleView.setTextColor(Color.parseColor("#FFD176"));
                holder.dateView.setTextColor(Color.parseColor("#999999"));
            }

            // The listener is set on every bind because a recycled row may now show a different
            // position.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    // Tapping the already selected row changes nothing; a new choice switches the
                    // button background and rebinds the visible rows.
                    if (selectedIndex != position) {
                        selectedIndex = position;
                        confirmButton.setBackground(ContextCompat.getDrawable(parent.getContext(), R
                                .drawable.common_blue_selector));
                        notifyDataSetChanged();
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });

            return convertView;
        }

        class SuperFreeViewHolder {
            private View rootView;
            private ImageView selectIcon;
            private TextView titleView;
            private TextView dateView;
            private ImageView bgView;
        }
    }

    /**
     * Builds a separate centered dialog from useResponse. It is held in a local variable, so the
     * static dismissDialog() does not touch it; its button or a cancel closes it.
     */
    private void showExchangeSuccess() {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_superfree_exchange_success, null);
        TextView titleView = (TextView) view.findViewById(R.id.dses_tv_title);
        TextView dateView = (TextView) view.findViewById(R.id.dses_tv_date);
        TextView descView = (TextView) view.findViewById(R.id.dses_tv_desc);
        final TextView confirmView = (TextView) view.findViewById(R.id.dses_tv_btn);
        LinearLayout dateLayout = (LinearLayout) view.findViewById(R.id.dses_ll_date);

        RoundCornerDrawable drawable = new RoundCornerDrawable(Color.parseColor("#FFF4E0"));
        drawable.setType(0);
        drawable.setCorner(CommonUtils.dpToPx(4.0F));
        dateLayout.setBackground(drawable);

        titleView.setText("已成功使用畅学券");
        // The expiry value is passed to Date, which reads it as milliseconds since the epoch, and
        // is shown as year-month-day followed by a fixed suffix.
        dateView.setText(new SimpleDateFormat("yyyy-MM-dd").format(new Date(useResponse.expireDate)) + " 到期");
        descView.setText(useResponse.desc);

        final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.full_screen_dialog).create();
        dialog.setCancelable(true);
        dialog.show();
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dialog.dismiss();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        window.setWindowAnimations(R.style.dialogScale);
        WindowManager.LayoutParams lp = window.getAttributes();
        // The width is the screen width minus 100dp; for example, a 1080px screen where 100dp
        // converts to 300px gives 780px.
        lp.width = CommonUtils.getScreenSize()[0] - CommonUtils.dpToPx(100.0F);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Handles the messages posted by useSuperFree(): 0 after success, and -1 after failure with
     * the text in obj.
     */
    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0) {
            loadingDialog.dismiss();

            Intent intent = new Intent();
            // Announces the successful use as a broadcast with this action before the sheet
            // closes.
            intent.setAction("com.welrovex.danke.usenewsuperfree");
            activity.sendBroadcast(intent);

            dismissDialog();

            // The confirmation reads useResponse, so a success without data only closes the sheet.
            if (useResponse != null) {
                showExchangeSuccess();
            }
        } else if (msg.what == -1) {
            loadingDialog.dismiss();
            T.showShort(activity, (String) msg.obj);
        }
    }

}
