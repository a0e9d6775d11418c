/*
 * Lists an album's PDF files in a sheet at the bottom of the screen and opens the tapped one in
 * PdfReaderActivity. The constructor keeps the list, and showPdfList loads it into a
 * PdfListAdapter. A tap maps the ListView position to an adapter index, starts the reader with
 * that item's url and name, and closes the sheet. The dialog is a static field shared by all
 * instances, so a new list closes any sheet already showing.
 */
package com.welrovex.danke.global;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.PdfReaderActivity;
import com.welrovex.danke.adapter.PdfListAdapter;
import com.welrovex.danke.net.data.GetAlbumPDFListData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.List;

public class PdfListDialog {

    private Activity activity;
    private static AlertDialog dialog;
    /**
     * Only the reference is stored. It is read when showPdfList fills the adapter, so the list's
     * contents at that moment are what appear.
     */
    private List<GetAlbumPDFListData.GetAlbumPDFListMode.PDFBean> pdfList;

    public static void dismissDialog() {
        if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    public PdfListDialog(Activity activity, List<GetAlbumPDFListData.GetAlbumPDFListMode.PDFBean> pdfList) {
        this.activity = activity;
        this.pdfList = pdfList;
    }

    public void showPdfList() {
        dismissDialog();
        View root = View.inflate(activity, R.layout.dialog_pdf_list, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        root.findViewById(R.id.ll_close).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        View dapl_root = root.findViewById(R.id.dapl_root);
        GradientDrawable drawable = CommonUtils.createCornerDrawable("#FFFFFF", 0);
        // Radii come as x,y pairs for top-left, top-right, bottom-right and bottom-left. Only the
        // two top corners are rounded by 12 dp, and the bottom edge sits square against the
        // screen.
        drawable.setCornerRadii(new float[]{CommonUtils.dpToPx(12), CommonUtils.dpToPx(12),
                CommonUtils.dpToPx(12), CommonUtils.dpToPx(12), 0, 0, 0, 0});
        dapl_root.setBackgroundDrawable(drawable);

        final ListView listView = (ListView) root.findViewById(R.id.dapl_lv_playinglist);
        final PdfListAdapter adapter = new PdfListAdapter();

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows shift positions. With one header, position 1 is adapter item 0, and
                // a tap on the header gives -1, which the range check ignores.
                int index = position - listView.getHeaderViewsCount();
                if (index >= 0 && index <= adapter.getCount() - 1) {
                    GetAlbumPDFListData.GetAlbumPDFListMode.PDFBean pdf = (GetAlbumPDFListData.GetAlbumPDFListMode.PDFBean) adapter.getItem(index);
                    PdfReaderActivity.startPdfReaderActivity(activity, pdf.url, pdf.name);
                    // A tap in range both starts the reader and closes the sheet. Taps outside the
                    // range are only tracked.
                    dismissDialog();
                    SensorsDataAutoTrackHelper.trackListView(parent, view, position);
                    return;
                }
                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
            }
        });

        adapter.replaceAllItems(pdfList);

        dialog = builder.create();
        // Unlike the centred tip cards, this sheet is cancelable, so back or a tap outside also
        // closes it.
        dialog.setCancelable(true);
        dialog.show();
        // The content is set after show so it replaces the layout AlertDialog installs when first
        // shown.
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        window.setWindowAnimations(R.style.dialogTran);
        WindowManager.LayoutParams params = window.getAttributes();
        // The sheet spans the full width, is pinned to the bottom and uses the dialogTran
        // animation. The transparent background lets the rounded top corners show.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
        window.setBackgroundDrawable(new ColorDrawable(0));
    }
}
