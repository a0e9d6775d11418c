/*
 * Lists the users bound through a book share, showing each user's avatar, nickname, creation date
 * and invitation status, or a single placeholder row when empty mode is on. Empty mode steers
 * getCount, getItemViewType and getView together: while it is set the list reports exactly one row
 * of type 1 and inflates the empty layout, otherwise every row is type 0 and is bound from the
 * adapter's item. Holders are cached on each row view under a tag key that depends on the view
 * type, so a recycled view is reused only for the type it was built for.
 */
package com.welrovex.danke.adapter;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.ItemListAdapter;
import com.welrovex.danke.net.data.GetBookShareData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.DateUtils;
import com.welrovex.danke.widget.selectRound.CircleImageView;

public class BindUsersAdapter extends ItemListAdapter<GetBookShareData.GetBookShareResponse.BindUsersBean> {

    /**
     * When true the adapter ignores its items and shows only the one placeholder row.
     */
    private boolean emptyMode;

    public void setEmptyMode(boolean emptyMode) {
        this.emptyMode = emptyMode;
        // Refreshing here makes the list re-read the count and view types under the new mode.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // 空状态始终显示一条
        if (emptyMode) {
            return 1;
        }
        return super.getCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        ItemViewHolder holder;
        // the holder is stored under a tag key per view type
        if (convertView != null && convertView.getTag(type + 2131427328) != null) {
            holder = (ItemViewHolder) convertView.getTag(type + 2131427328);
        } else {
            // Reached for a null convertView or one built for the other type; the freshly inflated
            // view replaces the one passed in and is what gets returned.
            holder = null;
            if (type == 0) {
                convertView = View.inflate(parent.getContext(), R.layout.share_read_book_item, null);
                holder = new ItemViewHolder(convertView);
            } else if (type == 1) {
                convertView = View.inflate(parent.getContext(), R.layout.share_read_book_empty, null);
                holder = new ItemViewHolder(convertView);
            }
            convertView.setTag(type + 2131427328, holder);
        }

        if (type == 0) {
            // Only type 0 rows read an item, so the placeholder row never calls getItem even when
            // the backing list is empty.
            GetBookShareData.GetBookShareResponse.BindUsersBean item = getItem(position);

            // The light grey circle shows behind the avatar while Glide is still loading it.
            GradientDrawable drawable = CommonUtils.createCornerDrawable("#F5F5F5", 50.0F);
            ViewCompat.setBackground(holder.avatarView, drawable);
            com.bumptech.glide.Glide.with(parent.getContext()).load(item.avatar).dontAnimate().into(holder.avatarView);
            holder.nameView.setText(item.nick);
            holder.timeView.setText(DateUtils.formatDate(item.createTime, "yyyy-MM-dd"));
            // Status is matched ignoring case; any other value leaves the status text and colour
            // as they were on the reused view.
            if ("UNACTIVATED".equalsIgnoreCase(item.status)) {
                holder.statusView.setTextColor(Color.parseColor("#ff5a32"));
                holder.statusView.setText("等待好友登录APP");
            } else if ("ACTIVATED".equalsIgnoreCase(item.status)) {
                holder.statusView.setTextColor(Color.parseColor("#333333"));
                holder.statusView.setText("已成功邀请");
            }
        }

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        if (emptyMode) {
            return 1;
        }
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Two types, 0 for a user row and 1 for the placeholder, so the list keeps a separate
        // recycle pool for each layout.
        return 2;
    }

    /**
     * Holds the four views of a user row; for the placeholder layout these lookups are made but
     * the fields are never read.
     */
    private static class ItemViewHolder {
        public CircleImageView avatarView;
        public TextView nameView;
        public TextView timeView;
        public TextView statusView;

        public ItemViewHolder(View itemView) {
            avatarView = (CircleImageView) itemView.findViewById(R.id.srbi_avatar);
            nameView = (TextView) itemView.findViewById(R.id.srbi_name);
            timeView = (TextView) itemView.findViewById(R.id.srbi_time);
            statusView = (TextView) itemView.findViewById(R.id.srbi_status);
        }
    }

}
