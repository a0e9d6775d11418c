/*
 * Shows one classwork answer per list row: the author's avatar, name, answer version, submit time,
 * text, like state and count, an excellent badge and an optional correction block with text and
 * pictures. getView reuses rows through a holder kept in the view's tag and rebinds every shown
 * field on each call. Each bind creates fresh click listeners that capture that row's position and
 * answer. Like taps are only forwarded to the AnswerLikeListener given to setListener, and the
 * view-all link uses the courseId given to setCourseId, so both setters should run before rows
 * appear.
 */
package com.welrovex.danke.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.ClassworkDetailActivity;
import com.welrovex.danke.activity.ImagePagerActivity;
import com.welrovex.danke.base.ItemListAdapter;
import com.welrovex.danke.bean.ClassworkAnswerBean;
import com.welrovex.danke.bean.PhotoInfo;
import com.welrovex.danke.callback.AnswerLikeListener;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.MultiImageView;
import com.welrovex.danke.widget.selectRound.CircleImageView;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ClassworkAnswerAdapter extends ItemListAdapter<ClassworkAnswerBean> {
    /**
     * Used for both the submit time and the correction time; the pattern has month, day, hour and
     * minute but no year.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日 HH:mm");
    /**
     * Null until setListener is called; like taps then do nothing but the tracking call.
     */
    private AnswerLikeListener listener;
    /**
     * Zero until setCourseId is called; it is read when the link is tapped, so a later call also
     * affects rows already shown.
     */
    private long courseId;

    /**
     * A non-null convertView already carries its holder as tag, so only new rows inflate the
     * layout and look up child views. Every visible field is set on each call, or in both branches
     * of a check, so a recycled row keeps nothing from the answer it showed before.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ClassworkAnswerViewHolder holder;
        if (convertView != null) {
            holder = (ClassworkAnswerViewHolder) convertView.getTag();
        } else {
            convertView = View.inflate(parent.getContext(), R.layout.classwork_answer_item, null);
            holder = new ClassworkAnswerViewHolder(convertView);
            convertView.setTag(holder);
        }
        final ClassworkAnswerBean answer = getItem(position);
        ((com.bumptech.glide.RequestBuilder) com.bumptech.glide.Glide.with(parent.getContext()).load(answer.avatar).dontAnimate()).into(holder.avatarView);
        holder.nameText.setText(answer.nick);
        holder.versionText.setText("第" + answer.version + "版作答");
        // submitTime is taken as epoch milliseconds by the Date constructor.
        holder.submitTimeText.setText("提交时间：" + dateFormat.format(new Date(answer.submitTime)));
        holder.contentText.setText(answer.contentText);
        // A new listener is made on each bind so it captures this row's answer; a listener left
        // from a recycled row would open the previous answer.
        holder.viewAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                ClassworkDetailActivity.actionToClassworkDetailActivity(parent.getContext(), courseId, answer.userId, answer.id, answer.nick);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        // The flag sent to the listener is the state the tap asks for: a liked answer sends false
        // and an unliked one sends true, together with the row position and answer id. The icon
        // and the count text get the same action, so either can be tapped.
        if (answer.hasLiked) {
            holder.likeIcon.setImageResource(R.drawable.icon_answer_like);
            holder.likeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAnswerLikeSelect(false, position, answer.id);
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
            holder.likeCountText.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAnswerLikeSelect(false, position, answer.id);
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        } else {
            holder.likeIcon.setImageResource(R.drawable.icon_answer_unlike);
            holder.likeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAnswerLikeSelect(true, position, answer.id);
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
            holder.likeCountText.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAnswerLikeSelect(true, position, answer.id);
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        }
        holder.likeCountText.setText(answer.likeCount + "赞");
        if (answer.isExcellent) {
            holder.excellentIcon.setVisibility(View.VISIBLE);
        } else {
            holder.excellentIcon.setVisibility(View.GONE);
        }

        // The correction block is hidden when there is no correction, or when it has neither
        // pictures nor text. A correction with only one of the two shows the block and hides the
        // missing part below.
        if (answer.correction == null
                || (answer.correction.getPicturesInfo().size() <= 0 && TextUtils.isEmpty(answer.correction.text))) {
            //没有批改内容
            holder.correctLayout.setVisibility(View.GONE);
        } else {
            holder.correctLayout.setVisibility(View.VISIBLE);
            holder.correctTimeText.setText("批改时间: " + dateFormat.format(new Date(answer.correctTime)));

            if (answer.correction.getPicturesInfo().size() <= 0) {
                holder.imagesView.setVisibility(View.GONE);
            } else {
                holder.imagesView.setVisibility(View.VISIBLE);
                final List<PhotoInfo> infoList = answer.correction.getPicturesInfo();
                holder.imagesView.setVisibility(View.VISIBLE);
                holder.imagesView.setList(infoList);
                // The holder is copied into a final local so the anonymous callback can pass the
                // grid view to the pager.
                final ClassworkAnswerViewHolder capturedHolder = holder;
                holder.imagesView.setOnItemClickListener(new MultiImageView.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Here position is the tapped picture's index in the grid and shadows the
                        // row position; the pager opens at that picture within the correction's
                        // URL list.
                        ImagePagerActivity.startImagePagerActivity(view.getContext(), answer.correction.getPicUrl(), position, capturedHolder.imagesView);
                    }
                });
            }
            if (TextUtils.isEmpty(answer.correction.text)) {
                holder.correctContentText.setVisibility(View.GONE);
            } else {
                holder.correctContentText.setVisibility(View.VISIBLE);
                holder.correctContentText.setText(answer.correction.text);
            }
        }
        return convertView;
    }

    /**
     * Can be set at any time, because the click handlers read the field when tapped, not when
     * bound.
     */
    public void setListener(AnswerLikeListener listener) {
        this.listener = listener;
    }

    public void setCourseId(long courseId) {
        this.courseId = courseId;
    }

    /**
     * Holds a row's child views, looked up once per inflated row, so binding avoids repeated
     * findViewById calls.
     */
    private static class ClassworkAnswerViewHolder {
        private final CircleImageView avatarView;
        private final TextView nameText;
        private final TextView versionText;
        private final TextView submitTimeText;
        private final TextView contentText;
        private final TextView viewAllText;

        private final TextView likeCountText;
        private final TextView correctTimeText;
        private final TextView correctContentText;
        private final LinearLayout correctLayout;

        private final ImageView likeIcon;
        private final ImageView excellentIcon;

        private final MultiImageView imagesView;

        public ClassworkAnswerViewHolder(View convertView) {
            avatarView = (CircleImageView) convertView.findViewById(R.id.cai_iv_avatar);
            nameText = (TextView) convertView.findViewById(R.id.cai_tv_name);
            versionText = (TextView) convertView.findViewById(R.id.cai_tv_version);
            submitTimeText = (TextView) convertView.findViewById(R.id.cai_tv_submit_time);
            contentText = (TextView) convertView.findViewById(R.id.cai_tv_content);
            viewAllText = (TextView) convertView.findViewById(R.id.cai_tv_view_all);

            likeCountText = (TextView) convertView.findViewById(R.id.cai_tv_like_count);
            correctTimeText = (TextView) convertView.findViewById(R.id.cai_tv_correct_time);
            correctContentText = (TextView) convertView.findViewById(R.id.cai_tv_correct_content);
            correctLayout = (LinearLayout) convertView.findViewById(R.id.cai_ll_correct);
            // The rounded correction background does not depend on the answer, so it is built once
            // per inflated row here rather than on every bind.
            RoundCornerDrawable drawable = new RoundCornerDrawable(Color.parseColor("#F5F5F5"));
            drawable.setType(0);
            drawable.setCorner(CommonUtils.dpToPx(8));
            correctLayout.setBackground(drawable);

            likeIcon = (ImageView) convertView.findViewById(R.id.cai_iv_like);
            excellentIcon = (ImageView) convertView.findViewById(R.id.cai_iv_excellent);

            imagesView = (MultiImageView) convertView.findViewById(R.id.multiImagView);
            // setMaxWidth is called through the class rather than on imagesView; it gets the
            // screen width from CommonUtils minus 111 dp, recomputed each time a holder is built.
            MultiImageView.setMaxWidth(CommonUtils.getScreenSize()[0] - CommonUtils.dpToPx(111));
            imagesView.setPxImagePadding(CommonUtils.dpToPx(2));
        }
    }
}
