/*
 * Binds downloaded audio entries to list rows, reusing each row's holder through the view tag so
 * child views are looked up once per inflated row. Each bind fills the title, album title and
 * short-form file size. It then picks one of two looks from editMode: a checkbox whose state and
 * background follow the item's checked flag, or the default icon with a pressable background.
 */
package com.welrovex.danke.adapter;

import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.ItemListAdapter;
import com.welrovex.danke.bean.VideoDownloadInfo;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.FileStorage;

public class AudioDownloadedAdapter extends ItemListAdapter<VideoDownloadInfo> {

    /**
     * Read on every bind, so a change shows only in rows bound after it; while true, rows show
     * checkboxes in place of the default icon.
     */
    public boolean editMode;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final AudioItemHolder holder;
        // A recycled row already carries its holder in the tag; only new rows are inflated and
        // given one.
        if (convertView != null) {
            holder = (AudioItemHolder) convertView.getTag();
        } else {
            convertView = View.inflate(parent.getContext(), R.layout.audio_downloaded_item, null);
            holder = new AudioItemHolder(convertView);
            convertView.setTag(holder);

        }
        VideoDownloadInfo item = getItem(position);
        holder.nameView.setText(item.getTitle());
        holder.albumView.setText(item.getAlbumTitle());
        holder.sizeView.setText(FileStorage.formatSizeShort(item.getFileSize()));
        if (editMode) {
            holder.nameView.setTextColor(Color.parseColor("#333333"));
            holder.toggleView.setVisibility(View.GONE);
            holder.defaultIcon.setVisibility(View.GONE);
            holder.studyIcon.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(item.isChecked());
            // A checked row keeps the flat pressed shade. An unchecked row gets a drawable that
            // shows that same shade only while pressed, over white.
            if (item.isChecked()) {
                holder.rootLayout.setBackgroundColor(Color.parseColor("#F8F8F9"));
            } else {
                StateListDrawable drawable = CommonUtils.createPressedStateDrawable(CommonUtils.createCornerDrawable("#F8F8F9", 0.0f), CommonUtils.createCornerDrawable("#FFFFFF", 0.0f));
                holder.rootLayout.setBackgroundDrawable(drawable);
            }
        } else {
            // Both branches set every view that edit mode changes, so a row recycled from either
            // mode is fully reset. studyIcon is left alone here and stays hidden, because the
            // holder constructor hides it.
            StateListDrawable drawable = CommonUtils.createPressedStateDrawable(CommonUtils.createCornerDrawable("#F8F8F9", 0.0f), CommonUtils.createCornerDrawable("#FFFFFF", 0.0f));
            holder.rootLayout.setBackgroundDrawable(drawable);
            holder.checkBox.setVisibility(View.GONE);
            holder.nameView.setTextColor(Color.parseColor("#333333"));
            holder.toggleView.setVisibility(View.GONE);
            holder.defaultIcon.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Caches the row's child views so each bind skips repeated findViewById calls; one instance
     * lives in each inflated row's tag.
     */
    private static class AudioItemHolder {

        public CheckBox checkBox;
        public ImageView studyIcon;
        public ImageView defaultIcon;
        public ImageView toggleView;
        public TextView nameView;
        public TextView albumView;
        public TextView sizeView;
        public LinearLayout rootLayout;

        public AudioItemHolder(View view) {
            toggleView = (ImageView) view.findViewById(R.id.adi_iv_toggle);
            defaultIcon = (ImageView) view.findViewById(R.id.adi_iv_default);
            checkBox = (CheckBox) view.findViewById(R.id.adi_cb_check);
            nameView = (TextView) view.findViewById(R.id.adi_tv_name);
            albumView = (TextView) view.findViewById(R.id.adi_tv_album_name);
            studyIcon = (ImageView) view.findViewById(R.id.adi_iv_gostudy);
            sizeView = (TextView) view.findViewById(R.id.adi_tv_audio_size);
            rootLayout = (LinearLayout) view.findViewById(R.id.adi_ll_root);
            studyIcon.setVisibility(View.GONE);
        }

    }
}
