/*
 * Lists cloud-drive entries (folders and files) inside CloudPanActivity, whose fields drive each
 * row's look. Selection comes from the activity's resultMap and is stored in each bean's
 * isChecked. In mode 1, file rows show a checkbox and are enabled only when their fileType fits
 * activity.selectType. All other rows show a more button that calls back into the activity.
 * Preview and play icons send taps to the activity's itemClickLogic.
 */
package com.welrovex.danke.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.CloudPanActivity;
import com.welrovex.danke.base.ItemListAdapter;
import com.welrovex.danke.net.data.GetPanAllFileData;
import com.welrovex.danke.util.DateUtils;
import com.welrovex.danke.util.FileStorage;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class CloudFileAdapter extends ItemListAdapter<GetPanAllFileData.PanAllFileDataResponse.PanListBean> {
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        CloudFileHolder holder;
        if (convertView != null) {
            holder = (CloudFileHolder) convertView.getTag();
        } else {
            convertView = View.inflate(parent.getContext(), R.layout.item_cloud_pan_list, null);
            holder = new CloudFileHolder(convertView);
            // Rows start disabled; getView enables only selectable files.
            holder.rootLayout.setEnabled(false);
            convertView.setTag(holder);
        }
        // The cast requires the list to be hosted directly by a CloudPanActivity; any other
        // context throws ClassCastException.
        final CloudPanActivity activity = (CloudPanActivity) parent.getContext();
        final GetPanAllFileData.PanAllFileDataResponse.PanListBean panBean = getItem(position);
        // Entries already in the activity's resultMap are shown as checked. Here the flag is only
        // ever raised, never cleared.
        if (activity.resultMap.containsKey(panBean.id) && !panBean.isChecked) {
            panBean.isChecked = true;
        }
        // Folders show their update time. Files show their formatted size, a separator and the
        // upload time.
        if ("DIR".equalsIgnoreCase(panBean.type)) {
            holder.fileTypeIcon.setImageResource(R.drawable.dir_file_icon);
            holder.descText.setText(DateUtils.formatDate(panBean.uploadedTime, "yyyy/MM/dd HH:mm") + " 更新");
        } else {
            // File type names are compared ignoring case.
            if ("IMAGE".equalsIgnoreCase(panBean.fileType)) {
                holder.fileTypeIcon.setImageResource(R.drawable.image_file_icon);
            } else if ("AUDIO".equalsIgnoreCase(panBean.fileType)) {
                holder.fileTypeIcon.setImageResource(R.drawable.audio_file_icon);
            } else if ("VIDEO".equalsIgnoreCase(panBean.fileType)) {
                holder.fileTypeIcon.setImageResource(R.drawable.video_file_icon);
            } else if ("UNKNOWN".equalsIgnoreCase(panBean.fileType)) {
                holder.fileTypeIcon.setImageResource(R.drawable.other_file_icon);
            }
            holder.descText.setText(FileStorage.formatSizeShort(panBean.size) + "・" + DateUtils.formatDate(panBean.uploadedTime, "yyyy/MM/dd HH:mm") + " 上传");
        }
        // A new listener is set on every bind so it captures this row's bean rather than a
        // previously bound one.
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                activity.moreButtonClick(panBean);
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        holder.nameText.setText(panBean.name);
        // selection mode: only files matching the requested type can be picked
        if (activity.mode == 1 && "FILE".equalsIgnoreCase(panBean.type)) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.moreButton.setVisibility(View.GONE);
            // ALL accepts every file type except UNKNOWN; any other selectType must equal the file
            // type, ignoring case. With selectType "IMAGE" only image files are enabled, while
            // "ALL" enables IMAGE, AUDIO and VIDEO but not UNKNOWN.
            if (("ALL".equalsIgnoreCase(activity.selectType) && !"UNKNOWN".equalsIgnoreCase(panBean.fileType))
                    || (activity.selectType.equalsIgnoreCase(panBean.fileType))) {
                holder.rootLayout.setEnabled(true);
                holder.checkBox.setEnabled(true);
                holder.fileTypeIcon.setAlpha(1f);
                holder.nameText.setTextColor(Color.parseColor("#333333"));
                holder.descText.setTextColor(Color.parseColor("#999999"));
                // Images get a preview icon and audio or video gets a play icon. Each icon opens
                // the item through itemClickLogic instead of toggling selection.
                if ("IMAGE".equalsIgnoreCase(panBean.fileType)) {
                    holder.previewIcon.setVisibility(View.VISIBLE);
                    holder.previewIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @SensorsDataInstrumented
                        public void onClick(View v) {
                            activity.itemClickLogic(panBean);
                            SensorsDataAutoTrackHelper.trackViewOnClick(v);
                        }
                    });
                    holder.playIcon.setVisibility(View.GONE);
                } else if ("VIDEO".equalsIgnoreCase(panBean.fileType) || "AUDIO".equalsIgnoreCase(panBean.fileType)) {
                    holder.playIcon.setVisibility(View.VISIBLE);
                    holder.playIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @SensorsDataInstrumented
                        public void onClick(View v) {
                            activity.itemClickLogic(panBean);
                            SensorsDataAutoTrackHelper.trackViewOnClick(v);
                        }
                    });
                    holder.previewIcon.setVisibility(View.GONE);
                }
                // The checkbox and the tinted background mirror isChecked on every bind, since a
                // recycled row may hold another item's state.
                holder.checkBox.setChecked(panBean.isChecked);
                if (panBean.isChecked) {
                    holder.rootLayout.setBackgroundColor(Color.parseColor("#0DFFAF0A"));
                } else {
                    holder.rootLayout.setBackgroundColor(Color.WHITE);
                }
            } else {
                // A non-matching file is greyed out: white background, half-transparent icon, grey
                // text, and a disabled row and checkbox.
                holder.rootLayout.setBackgroundColor(Color.WHITE);
                holder.rootLayout.setEnabled(false);
                holder.checkBox.setEnabled(false);
                holder.fileTypeIcon.setAlpha(0.5f);
                holder.nameText.setTextColor(Color.parseColor("#999999"));
                holder.descText.setTextColor(Color.parseColor("#999999"));
                holder.previewIcon.setVisibility(View.GONE);
                holder.playIcon.setVisibility(View.GONE);
            }
        } else {
            // Outside selection mode, and for folders in any mode, the row takes the browse look:
            // more button visible, no checkbox, full opacity.
            holder.checkBox.setVisibility(View.GONE);
            holder.moreButton.setVisibility(View.VISIBLE);
            holder.rootLayout.setBackgroundColor(Color.WHITE);
            holder.rootLayout.setEnabled(false);
            holder.fileTypeIcon.setAlpha(1f);
            holder.nameText.setTextColor(Color.parseColor("#333333"));
            holder.descText.setTextColor(Color.parseColor("#999999"));
            holder.previewIcon.setVisibility(View.GONE);
            holder.playIcon.setVisibility(View.GONE);
        }
        return convertView;
    }

    public static class CloudFileHolder {
        public ImageView fileTypeIcon;
        public ImageView moreButton;
        public TextView nameText;
        public TextView descText;
        public FrameLayout rootLayout;
        public CheckBox checkBox;
        public ImageView playIcon;
        public ImageView previewIcon;

        public CloudFileHolder(View itemView) {
            fileTypeIcon = (ImageView) itemView.findViewById(R.id.icpl_file_type);
            moreButton = (ImageView) itemView.findViewById(R.id.right_more_black);
            nameText = (TextView) itemView.findViewById(R.id.icpl_file_name);
            descText = (TextView) itemView.findViewById(R.id.icpl_file_desc);
            rootLayout = (FrameLayout) itemView.findViewById(R.id.icpl_root);
            checkBox = (CheckBox) itemView.findViewById(R.id.icpl_check);
            playIcon = (ImageView) itemView.findViewById(R.id.icpl_play_icon);
            previewIcon = (ImageView) itemView.findViewById(R.id.icpl_preview_icon);
        }
    }
}
