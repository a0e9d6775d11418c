/*
 * Lists learners' comments or check-ins for a lesson in a ListView. Each row shows an avatar,
 * text, time, like state, images and an optional teacher reply. listType sets the header: 0 hides
 * the title and draws a divider above every row except the first, and 1 shows a ranking title on
 * the first row only. Like and remove taps go to a PunchListener, and image taps open
 * ImagePagerActivity. Without a listener, like and remove taps do nothing.
 */
package com.welrovex.danke.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.ImagePagerActivity;
import com.welrovex.danke.base.ItemListAdapter;
import com.welrovex.danke.bean.PhotoInfo;
import com.welrovex.danke.callback.PunchListener;
import com.welrovex.danke.net.data.GetAlbumCommentData;
import com.welrovex.danke.util.DateUtils;
import com.welrovex.danke.widget.MultiImageView;
import com.welrovex.danke.widget.selectRound.CircleImageView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.List;

public class PunchAdapter extends ItemListAdapter<GetAlbumCommentData.AlbumCommentData.DataBean> {

    private PunchListener punchListener;
    /**
     * contentMode chooses the title wording: 1 is for comments, and 0 or 2 is for check-ins.
     */
    private int listType = 0, contentMode;
    private boolean editable;

    public PunchAdapter(int type, boolean editable) {
        this.listType = type;
        this.editable = editable;
    }

    public void setContentMode(int contentMode) {
        // Stores the mode without redrawing, so rows already on screen keep their title until they
        // are bound again.
        if (this.contentMode == contentMode) return;
        this.contentMode = contentMode;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        PunchViewHolder holder;
        if (convertView != null) {
            // Reused rows carry their holder in the view tag, which is set when the row is first
            // inflated below.
            holder = (PunchViewHolder) convertView.getTag();
        } else {
            convertView = View.inflate(parent.getContext(), R.layout.punch_item, null);
            holder = new PunchViewHolder(convertView);
            convertView.setTag(holder);
        }
        switch (listType) {
            case 0:
                holder.titleLayout.setVisibility(View.GONE);
                // The first row drops its divider so the list starts without a line above it.
                if (position == 0) {
                    holder.topDivider.setVisibility(View.GONE);
                } else {
                    holder.topDivider.setVisibility(View.VISIBLE);
                }
                // The text is set even though the title layout is hidden in this list type. A mode
                // other than 0, 1 or 2 leaves a reused row's old text.
                if (contentMode == 1) holder.titleView.setText("本课学员留言");
                else if (contentMode == 2) holder.titleView.setText("本课学员打卡");
                else if (contentMode == 0) holder.titleView.setText("本课学员打卡");
                break;
            case 1:
                // Only the first row shows the ranking header, so it reads as one heading over the
                // whole list.
                if (position == 0) {
                    holder.titleLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.titleLayout.setVisibility(View.GONE);
                }
                if (contentMode == 1) holder.titleView.setText("优秀留言榜");
                else if (contentMode == 2) holder.titleView.setText("优秀打卡榜");
                else if (contentMode == 0) holder.titleView.setText("优秀打卡榜");
                break;
            default:
                break;
        }
        final GetAlbumCommentData.AlbumCommentData.DataBean item = getItem(position);
        ((com.bumptech.glide.RequestBuilder) com.bumptech.glide.Glide.with(parent.getContext())
                .load(item.avatar)
                .dontAnimate())
                .into(holder.avatarView);
        // Rows with empty text collapse the content view, so image-only posts leave no blank line.
        if (EmptyUtils.isEmpty(item.getContent())) {
            holder.contentView.setVisibility(View.GONE);
        } else {
            holder.contentView.setVisibility(View.VISIBLE);
            holder.contentView.setText(item.getContent());
        }
        holder.dateView.setText(DateUtils.formatPublishTime(item.createTime));
        // A liked row sends false to unlike it and an unliked row sends true, each with the
        // position and the item id. The adapter never changes hasLiked itself, so the icon changes
        // only after the data is updated and the rows are bound again.
        if (item.hasLiked) {
            holder.likeIcon.setImageResource(R.drawable.punch_like);
            holder.likeIcon.setOnClickListener(new View.OnClickListener() {
                @SensorsDataInstrumented
                @Override
                public void onClick(View v) {
                    if (punchListener != null) punchListener.onPunchLikeSelect(false, position, item.id);
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        } else {
            holder.likeIcon.setImageResource(R.drawable.punch_unlike);
            holder.likeIcon.setOnClickListener(new View.OnClickListener() {
                @SensorsDataInstrumented
                @Override
                public void onClick(View v) {
                    if (punchListener != null) punchListener.onPunchLikeSelect(true, position, item.id);
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        }
        // Remove shows only when the adapter was built as editable and the item itself is
        // editable.
        if (item.isEditable && editable) {
            holder.removeView.setVisibility(View.VISIBLE);
            holder.removeView.setOnClickListener(new View.OnClickListener() {
                @SensorsDataInstrumented
                @Override
                public void onClick(View v) {
                    if (punchListener != null) punchListener.onPunchRemove(position, item);
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        } else {
            holder.removeView.setVisibility(View.GONE);
        }
        if (item.isStar) {
            holder.startIcon.setVisibility(View.GONE);
        } else {
            holder.startIcon.setVisibility(View.GONE);
        }
        List<PhotoInfo> imageList = item.getPicturesInfo();
        if (EmptyUtils.isEmpty(imageList)) {
            holder.imagesView.setVisibility(View.GONE);
        } else {
            holder.imagesView.setVisibility(View.VISIBLE);
            holder.imagesView.setList(imageList);
            // A final copy of the holder for the inner listener, which passes the images view to
            // ImagePagerActivity.
            final PunchViewHolder holderCopy = holder;
            holder.imagesView.setOnItemClickListener(new MultiImageView.OnItemClickListener() {
                @Override
                public void onItemClick(View itemView, int position) {
                    ImagePagerActivity.startImagePagerActivity(itemView.getContext(), item.getPicUrl(), position, holderCopy.imagesView);
                }
            });
        }
        // The like count followed by the word for likes.
        holder.likeCountView.setText(item.likeCount + "赞");
        holder.nameView.setText(item.nick);
        // The reply container and its text are shown or hidden together, depending on whether a
        // reply exists.
        if (EmptyUtils.isEmpty(item.reply)) {
            holder.replyLayout.setVisibility(View.GONE);
            holder.teacherReplyView.setVisibility(View.GONE);
        } else {
            holder.replyLayout.setVisibility(View.VISIBLE);
            holder.teacherReplyView.setVisibility(View.VISIBLE);
            holder.teacherReplyView.setText(item.reply);
        }
        return convertView;
    }

    public void setPunchListener(PunchListener punchListener) {
        this.punchListener = punchListener;
    }

    /**
     * Static, so holders keep no reference to the adapter; fields are found once in the
     * constructor.
     */
    private static class PunchViewHolder {
        public LinearLayout titleLayout, replyLayout;
        public ImageView startIcon, likeIcon;
        public CircleImageView avatarView;
        public TextView likeCountView, nameView, titleView, removeView, contentView, dateView, teacherReplyView;
        public MultiImageView imagesView;
        public LinearLayout likeLayout;
        public View topDivider;

        public PunchViewHolder(View v) {
            titleLayout = (LinearLayout) v.findViewById(R.id.pi_ll_title);
            replyLayout = (LinearLayout) v.findViewById(R.id.pi_ll_replay);
            startIcon = (ImageView) v.findViewById(R.id.iv_start);
            avatarView = (CircleImageView) v.findViewById(R.id.pi_avatar);
            nameView = (TextView) v.findViewById(R.id.pi_tv_name);
            titleView = (TextView) v.findViewById(R.id.pi_tv_title);
            removeView = (TextView) v.findViewById(R.id.pi_tv_remove);
            contentView = (TextView) v.findViewById(R.id.pi_tv_content);
            dateView = (TextView) v.findViewById(R.id.pi_tv_date);
            likeIcon = (ImageView) v.findViewById(R.id.pi_iv_like_icon);
            likeCountView = (TextView) v.findViewById(R.id.pi_tv_like_text);
            teacherReplyView = (TextView) v.findViewById(R.id.pi_tv_teacher_replay);
            imagesView = (MultiImageView) v.findViewById(R.id.multiImagView);
            likeLayout = (LinearLayout) v.findViewById(R.id.pi_ll_likeroot);
            topDivider = v.findViewById(R.id.pi_top_divider);
        }
    }
}
