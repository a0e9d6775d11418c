/*
 * Lists the courses the user has created, each row showing a type label, the title, a subtitle
 * with lesson count and price, and a coloured publish status. setResponses copies a new list into
 * the adapter and refreshes it. Each holder keeps the response and position from its last bind,
 * and its listeners use them. Tapping a row opens EditCourseActivity with the course id and
 * published flag, and tapping the more icon hands the position and course to the owning fragment's
 * showCourseOptions.
 */
package com.welrovex.danke.adapter;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.EditCourseActivity;
import com.welrovex.danke.fragment.CourseCreateFragment;
import com.welrovex.danke.net.data.CreateCourseData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CreatedCourseAdapter extends RecyclerView.Adapter<CreatedCourseAdapter.CreatedCourseViewHolder> {
    /**
     * The more-icon click calls showCourseOptions on this fragment.
     */
    public CourseCreateFragment fragment = null;
    /**
     * Formats startDate for the published status line, for example 2024/03/05.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

    public CreatedCourseAdapter(CourseCreateFragment fragment) {
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public CreatedCourseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_created_course_recycler, parent, false);
        return new CreatedCourseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CreatedCourseViewHolder holder, int position) {
        CreateCourseData.CreateCourseResponse response = responses.get(position);
        // The response and position are stored on the holder so the listeners built once in the
        // constructor act on the item currently bound.
        holder.response = response;
        holder.position = position;

        holder.titleView.setText(response.title);
        // A price of zero or less counts as free. The lesson count is left out when size is zero
        // or less, so price 0 with size 0 shows just "免费课". A positive price with size 12 shows
        // "共12节课 | 收费课：", then the price converted by formatCentsToYuan, then "元".
        if(response.price <= 0){
            if(response.size <= 0){
                holder.subtitleView.setText("免费课");
            } else {
                holder.subtitleView.setText("共" + response.size + "节课 | 免费课");
            }
        } else {
            if(response.size <= 0){
                holder.subtitleView.setText("收费课：" + CommonUtils.formatCentsToYuan(response.price) + "元");
            } else {
                holder.subtitleView.setText("共"+response.size+"节课 | 收费课：" + CommonUtils.formatCentsToYuan(response.price) + "元");
            }
        }

        // Being offline takes precedence over having unpublished edits. Only a published, online,
        // unmodified course shows its start date, which is read as epoch milliseconds by new
        // Date(long).
        if (response.hasPublished) {
            if (response.hasOffline) {
                holder.statusView.setText("已发布 | 当前已停售");
                holder.statusView.setTextColor(Color.parseColor("#999999"));
            } else if (response.hasModified) {
                holder.statusView.setText("已发布 | 更新内容未发布");
                holder.statusView.setTextColor(Color.parseColor("#FFAF0A"));
            } else {
                holder.statusView.setText("已发布 | " + dateFormat.format(new Date(response.startDate)) + "开课");
                holder.statusView.setTextColor(Color.parseColor("#0EC500"));
            }
        } else {
            holder.statusView.setText("未发布");
            holder.statusView.setTextColor(Color.parseColor("#FF5A32"));
        }

        // The type is matched ignoring case. Any other value, including null, sets no text, so the
        // label keeps what it last showed.
        if ("VIDEO".equalsIgnoreCase(response.type)) {
            holder.typeView.setText("视频课");
        } else if ("AUDIO".equalsIgnoreCase(response.type)) {
            holder.typeView.setText("音频课");
        } else if ("TEXT".equalsIgnoreCase(response.type)) {
            holder.typeView.setText("图文课");
        }
    }

    @Override
    public int getItemCount() {
        return responses.size();
    }

    public class CreatedCourseViewHolder extends RecyclerView.ViewHolder {
        public TextView typeView;
        public TextView statusView;
        public TextView titleView;
        public TextView subtitleView;
        public ImageView moreView;

        private CreateCourseData.CreateCourseResponse response;
        private int position;

        public CreatedCourseViewHolder(View itemView) {
            super(itemView);
            typeView = (TextView) itemView.findViewById(R.id.iccr_tv_type);
            statusView = (TextView) itemView.findViewById(R.id.iccr_tv_status);
            titleView = (TextView) itemView.findViewById(R.id.iccr_tv_title);

            // The rounded grey background is built once per inflated view rather than on every
            // bind.
            RoundCornerDrawable roundCornerDrawable = new RoundCornerDrawable(Color.parseColor("#f5f5f5"));
            roundCornerDrawable.setType(0);
            roundCornerDrawable.setCorner(CommonUtils.dpToPx(4.0F));
            typeView.setBackground(roundCornerDrawable);

            subtitleView = (TextView) itemView.findViewById(R.id.iccr_tv_subtitle);
            moreView = (ImageView) itemView.findViewById(R.id.iccr_iv_more);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditCourseActivity.actionToEditCourseActivity(v.getContext(), response.id, response.hasPublished);
                }
            });
            moreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.showCourseOptions(position, response);
                }
            });
        }
    }

    private ArrayList<CreateCourseData.CreateCourseResponse> responses = new ArrayList<>();

    public void setResponses(ArrayList<CreateCourseData.CreateCourseResponse> responses) {
        // The rows are copied into the adapter's own list, so later changes to the caller's list
        // do not show until the next setResponses.
        this.responses.clear();
        this.responses.addAll(responses);

        notifyDataSetChanged();
    }
}
