/*
 * Renders each downloaded album as a list row from a DownLoadManagerBean, reusing inflated rows
 * through a holder kept in the view tag. getView fills the cover, title, cache count and formatted
 * size, then sets the width of the checkbox column and the row background from the public
 * selectMode flag. Checked state is read from each bean's isChecked field, so selection is kept in
 * the data items and survives row recycling.
 */
package com.welrovex.danke.adapter;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.ItemListAdapter;
import com.welrovex.danke.bean.DownLoadManagerBean;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.danke.widget.selectRound.RoundedImageView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.bumptech.glide.Glide;

public class DownloadedAlbumAdapter extends ItemListAdapter<DownLoadManagerBean> {

    /**
     * When true, rows widen the checkbox column to wrap its content and mirror each bean's
     * isChecked; when false the column is held at 20dp. It is read only inside getView, so the
     * list must be redrawn after it changes.
     */
    public boolean selectMode;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DownloadedAlbumHolder holder;
        if(convertView != null) {
            holder = (DownloadedAlbumHolder) convertView.getTag();
        } else {
            convertView = View.inflate(parent.getContext(), R.layout.downloaded_manager_item, null);
            holder = new DownloadedAlbumHolder(convertView);
            // The rounded light-grey background is set once per inflated row, so recycled rows
            // keep it and any loaded cover is drawn over it.
            GradientDrawable backGroundDrawable = CommonUtils.createCornerDrawable("#F5F5F5", 4);
            holder.coverView.setBackgroundDrawable(backGroundDrawable);
            convertView.setTag(holder);
        }

        DownLoadManagerBean downLoadManagerBean = getItem(position);

        holder.audioSizeView.setText(FileStorage.formatSizeShort(downLoadManagerBean.size));
        holder.nameView.setText(downLoadManagerBean.albumTitle);
        holder.cacheCountView.setText(downLoadManagerBean.cacheCount);
        // Glide is asked to load only when a cover URL is present; a null or empty cover issues no
        // load.
        if(EmptyUtils.isNotEmpty(downLoadManagerBean.albumCover)){
            Glide.with(parent.getContext()).load(downLoadManagerBean.albumCover).into(holder.coverView);
        }
        // The cast requires checkRoot to sit inside a LinearLayout; width is the only parameter
        // changed, and it is reassigned in both branches so a recycled row never keeps the other
        // mode's width.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.checkRoot.getLayoutParams();
        if(selectMode){
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.checkRoot.setLayoutParams(lp);
            holder.checkBox.setChecked(downLoadManagerBean.isChecked);
            // A checked row gets a flat grey color, while an unchecked row gets a pressed-state
            // drawable that still gives touch feedback.
            if (downLoadManagerBean.isChecked) {
                holder.rootLayout.setBackgroundColor(Color.parseColor("#F8F8F9"));
            } else {
                android.graphics.drawable.StateListDrawable drawable = CommonUtils.createPressedStateDrawable(CommonUtils.createCornerDrawable("#F8F8F9", 0), CommonUtils.createCornerDrawable("#FFFFFF", 0));
                holder.rootLayout.setBackgroundDrawable(drawable);
            }
        } else {
            // Outside select mode the row background is always the pressed-state drawable, which
            // replaces any flat color left from a row that was checked before recycling.
            lp.width = CommonUtils.dpToPx(20);
            holder.checkRoot.setLayoutParams(lp);
            holder.checkRoot.setLayoutParams(lp);
            android.graphics.drawable.StateListDrawable drawable = CommonUtils.createPressedStateDrawable(CommonUtils.createCornerDrawable("#F8F8F9", 0), CommonUtils.createCornerDrawable("#FFFFFF", 0));
            holder.rootLayout.setBackgroundDrawable(drawable);
        }
        return convertView;
    }

    /**
     * Caches the child views found once at inflation so binding a recycled row needs no further
     * findViewById calls.
     */
    private static class DownloadedAlbumHolder {
        public LinearLayout rootLayout;//整体
        public LinearLayout checkRoot;//选择框view
        public CheckBox checkBox;
        public RoundedImageView coverView;//专辑封面图
        public TextView nameView;//专辑的名字
        public TextView cacheCountView;//专辑的缓存数量
        public TextView audioSizeView;//专辑的音频大小
        public DownloadedAlbumHolder(View convertView) {
            checkBox = (CheckBox) convertView.findViewById(R.id.adi_cb_check);
            nameView =  convertView.findViewById(R.id.adi_tv_name);
            coverView = convertView.findViewById(R.id.adi_album_cover);
            cacheCountView = convertView.findViewById(R.id.adi_tv_cache_count);
            audioSizeView = convertView.findViewById(R.id.adi_tv_audio_size);
            rootLayout = convertView.findViewById(R.id.adi_ll_root);
            checkRoot = convertView.findViewById(R.id.adi_check_root);
        }
    }
}
