/*
 * Renders a user's message rows, each with the sender nick, a relative time and the content. An
 * optional quoted reply block is shown when the referenced message has content, and the
 * original-post block is hidden when the target type is "NONE". Each row gets a rounded, stroked
 * background that changes colour while pressed, and the last row gets extra bottom margin.
 */
package com.welrovex.danke.adapter;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.ItemListAdapter;
import com.welrovex.danke.net.data.GetMyMessage;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.DateUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;

public class MyMessageAdapter extends ItemListAdapter<GetMyMessage.GetMyMessageData.DataBean> {

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyMessageViewHolder holder;
        if (convertView != null) {
            holder = (MyMessageViewHolder) convertView.getTag();
        } else {
            convertView = View.inflate(parent.getContext(), R.layout.item_my_message_list, null);
            holder = new MyMessageViewHolder(convertView);
            convertView.setTag(holder);
        }

        // These drawables are built on every bind and pair a grey normal state with a white
        // pressed state. Both use the same corner radius and stroke, so only the fill changes when
        // the row is touched.
        GradientDrawable normalDrawable = CommonUtils.createCornerDrawable(
                "#F8F8F9", 5f);
        normalDrawable.setStroke(1, Color.parseColor("#DDDDDD"));
        GradientDrawable pressDrawable = CommonUtils.createCornerDrawable(
                "#FFFFFF", 5f);
        pressDrawable.setStroke(1, Color.parseColor("#DDDDDD"));
        StateListDrawable colorStateBg = CommonUtils
                .createPressedStateDrawable(normalDrawable, pressDrawable);
        holder.rootLayout.setBackgroundDrawable(colorStateBg);

        // The cast requires the root layout's parent in the row layout to be a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.rootLayout.getLayoutParams();
        // The margin is set in both branches because rows are recycled. For example, with 10
        // messages only position 9 gets the 15 dp bottom margin.
        if (position == getCount() - 1) {
            params.bottomMargin = CommonUtils.dpToPx(15);
        } else {
            params.bottomMargin = 0;
        }
        holder.rootLayout.setLayoutParams(params);

        GetMyMessage.GetMyMessageData.DataBean item = getItem(position);

        holder.nameView.setText(item.nick);
        holder.timeView.setText(DateUtils.formatTimeAgo(item.createTime));
        holder.contentView.setText(item.content);

        // The reply block needs both the ref object and its content to be non-empty. Otherwise it
        // is hidden, so a recycled row does not keep showing an old reply.
        if (!EmptyUtils.isEmpty(item.ref) && !EmptyUtils.isEmpty(item.ref.content)) {
            holder.dateView.setText(DateUtils.formatTimeAgo(item.ref.createTime));
            holder.replyContentView.setText(item.ref.content);
            holder.replyRootLayout.setVisibility(View.VISIBLE);
        } else {
            holder.replyRootLayout.setVisibility(View.GONE);
        }

        // The match is case-insensitive. A null or any other targetType shows the detail block.
        if ("NONE".equalsIgnoreCase(item.targetType)) {
            holder.detailRootLayout.setVisibility(View.GONE);
        } else {
            holder.detailRootLayout.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    public static class MyMessageViewHolder {
        public LinearLayout rootLayout;//根布局
        public LinearLayout replyRootLayout;//回复布局
        public LinearLayout detailRootLayout;//原文布局
        public TextView nameView;//名字
        public TextView timeView;//时间
        public TextView contentView;//评论内容
        public TextView replyContentView;//回复内容
        public TextView dateView;//回复时间
        public MyMessageViewHolder(View root) {
            rootLayout = root.findViewById(R.id.imml_ll_root);
            replyRootLayout = root.findViewById(R.id.imml_ll_replay_root);
            detailRootLayout = root.findViewById(R.id.imml_ll_detail_root);
            nameView = root.findViewById(R.id.name);
            timeView = root.findViewById(R.id.tv_time_format);
            contentView = root.findViewById(R.id.tv_content);
            dateView = root.findViewById(R.id.tv_date);
            replyContentView = root.findViewById(R.id.tv_replay_content);
        }
    }
}
