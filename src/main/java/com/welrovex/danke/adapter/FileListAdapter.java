/*
 * Renders a list of drive entries as rows, each with a type icon and a name. Row views are reused
 * through a holder stored in the view's tag.
 */
package com.welrovex.danke.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.ItemListAdapter;
import com.welrovex.danke.net.data.GetPanAllFileData;

public class FileListAdapter extends ItemListAdapter<GetPanAllFileData.PanAllFileDataResponse.PanListBean> {

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileViewHolder holder;
        // A recycled view already carries its holder in the tag, so the child views are looked up
        // only once per inflated row.
        if (convertView != null) {
            holder = (FileViewHolder) convertView.getTag();
        } else {
            convertView = View.inflate(parent.getContext(), R.layout.item_pan_move_list, null);
            holder = new FileViewHolder(convertView);
            convertView.setTag(holder);
        }

        GetPanAllFileData.PanAllFileDataResponse.PanListBean item = getItem(position);

        // The order of checks matters: a "DIR" type wins over any fileType. A fileType that
        // matches none of the four values leaves the icon view as it was.
        if ("DIR".equalsIgnoreCase(item.type)) {
            holder.typeIcon.setImageResource(R.drawable.dir_file_icon);
        } else if ("IMAGE".equalsIgnoreCase(item.fileType)) {
            holder.typeIcon.setImageResource(R.drawable.image_file_icon);
        } else if ("AUDIO".equalsIgnoreCase(item.fileType)) {
            holder.typeIcon.setImageResource(R.drawable.audio_file_icon);
        } else if ("VIDEO".equalsIgnoreCase(item.fileType)) {
            holder.typeIcon.setImageResource(R.drawable.video_file_icon);
        } else if ("UNKNOWN".equalsIgnoreCase(item.fileType)) {
            holder.typeIcon.setImageResource(R.drawable.other_file_icon);
        }

        holder.nameView.setText(item.name);
        return convertView;
    }


    public static class FileViewHolder {
        public ImageView typeIcon;
        public TextView nameView;

        public FileViewHolder(View root) {
            typeIcon = root.findViewById(R.id.icpl_file_type);
            nameView = root.findViewById(R.id.icpl_file_name);
        }
    }
}
