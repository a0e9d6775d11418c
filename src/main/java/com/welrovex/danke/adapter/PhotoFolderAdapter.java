/*
 * Lists photo folders, each with a name, its photo count, a thumbnail of its first photo, and a
 * mark when selected. getView reuses row views through a holder stored as the view tag. It reloads
 * the thumbnail only when the first photo's path differs from the one last loaded into that image
 * view.
 */
package com.welrovex.danke.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.bean.Photo;
import com.welrovex.danke.bean.PhotoFloder;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

public class PhotoFolderAdapter extends BaseAdapter {
    
    List<PhotoFloder> floders;
    Context context;
    int imageSize;
    
    public PhotoFolderAdapter(Context context, List<PhotoFloder> floders) {
        this.floders = floders;
        this.context = context;
        imageSize = (int) this.context.getResources().getDimension(R.dimen.size_60dip);
    }
    
    @Override
    public int getCount() {
        return floders.size();
    }
    
    @Override
    public Object getItem(int position) {
        return floders.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        // Ids are list positions.
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FolderViewHolder viewholder = null;
        // A fresh view gets its child views looked up once and kept in a holder under the view
        // tag; a recycled view hands back that holder.
        if (convertView == null) {
            viewholder = new FolderViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_floder_list, null);
            viewholder.image = (ImageView) convertView.findViewById(R.id.imageview_floder_img);
            viewholder.name = (TextView) convertView.findViewById(R.id.textview_floder_name);
            viewholder.photoCount = (TextView) convertView.findViewById(R.id.textview_photo_num);
            viewholder.selectedIcon = (ImageView) convertView.findViewById(R.id.imageview_floder_select);
            convertView.setTag(viewholder);
        } else {
            viewholder = (FolderViewHolder) convertView.getTag();
        }
        
        // Reset to hidden before the check, since a recycled view may still show the mark from
        // another folder.
        viewholder.selectedIcon.setVisibility(View.GONE);
        
        PhotoFloder floder = floders.get(position);
        
        if (floder.isSelected()) {
            viewholder.selectedIcon.setVisibility(View.VISIBLE);
        }
        
        viewholder.name.setText(floder.getName());
        viewholder.photoCount.setText(floder.getPhotoList().size() + "张");
        
        // The path last loaded into this image view is kept under the
        // R.drawable.photo_disselect_bg id, used only as a tag key. A recycled view that already
        // shows this folder's first photo therefore skips a new Glide request.
        String path = (String) viewholder.image.getTag(R.drawable.photo_disselect_bg);
        
        // Folders with no photos start no load.
        if (floder.getPhotoList().size() > 0) {
            String firstPhotoPath = ((Photo) floder.getPhotoList().get(0)).getPath();
            if (path == null || !path.equals(firstPhotoPath)) {
                viewholder.image.setTag(R.drawable.photo_disselect_bg, firstPhotoPath);
                // Loads from the local file path; dontAnimate sets the image without a fade.
                Glide.with(context)
                        .load(new File(firstPhotoPath))
                        .dontAnimate()
                        .into(viewholder.image);
            }
        }
        
        return convertView;
    }
    
    private class FolderViewHolder {
        private TextView name;
        private ImageView image;
        private TextView photoCount;
        private ImageView selectedIcon;
    }
    
}
