/*
 * Lists an album's PDF files with each name and a short size text. Tapping the save icon hands the
 * file URL to the system with ACTION_VIEW, so another app can open or fetch it.
 */
package com.welrovex.danke.adapter;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.ItemListAdapter;
import com.welrovex.danke.net.data.GetAlbumPDFListData;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.support.errors.runtime.handling.internal.util.ErrorLogger;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class PdfListAdapter extends ItemListAdapter<GetAlbumPDFListData.GetAlbumPDFListMode.PDFBean> {


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PdfViewHolder holder;
        if (convertView != null) {
            holder = (PdfViewHolder) convertView.getTag();
        } else {
            convertView = View.inflate(parent.getContext(), R.layout.pdf_list_item, null);
            holder = new PdfViewHolder(convertView);
            convertView.setTag(holder);
        }

        // The final local lets the click listener below capture this row's PDF.
        final GetAlbumPDFListData.GetAlbumPDFListMode.PDFBean pdf = getItem(position);
        holder.nameView.setText(pdf.name);
        holder.sizeView.setText(FileStorage.formatSizeShort(pdf.size));
        // The listener is set again on every bind, because a recycled row now stands for a
        // different file.
        holder.saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                try {
                    // An empty URL does nothing. Any exception from parsing or starting the
                    // activity, such as no app handling the URI, is logged rather than thrown.
                    if (EmptyUtils.isNotEmpty(pdf.url)) {
                        Uri pdfUri = Uri.parse(pdf.url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, pdfUri);
                        parent.getContext().startActivity(intent);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
                // The click is tracked whether or not the view intent was started.
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        return convertView;
    }

    private static class PdfViewHolder {
        public TextView nameView;
        public TextView sizeView;
        public ImageView saveView;

        public PdfViewHolder(View root) {
            nameView = root.findViewById(R.id.pdf_name);
            sizeView = root.findViewById(R.id.pdf_size);
            saveView = root.findViewById(R.id.pdf_save);
        }
    }
}
