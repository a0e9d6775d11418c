/*
 * Lists the lessons of a course being edited and forwards clicks to EditCourseActivity. Three
 * flags decide how each row looks and acts, and every bind re-applies them. dragable swaps the
 * more icon for a drag handle with no click action. courseType TEXT hides the play icon and
 * duration and makes the row open editing, while other types show duration and play and make the
 * row start playback. showEditText reveals an edit link only for non-text types while not
 * dragging. setDragable and setShowEditText refresh the list, but setCourses and setCourseType do
 * not, so the caller must notify after them.
 */
package com.welrovex.danke.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.EditCourseActivity;
import com.welrovex.danke.net.data.CreateCourseData;
import com.welrovex.danke.util.DateUtils;

import java.util.ArrayList;

public class EditCourseAdapter extends RecyclerView.Adapter<EditCourseAdapter.CourseViewHolder> {
    private EditCourseActivity activity;
    /**
     * This field is public, so assigning it directly skips the refresh that setDragable performs.
     */
    public boolean dragable = false;
    /**
     * Types are compared ignoring case, and a null type takes the non-text branch.
     */
    public String courseType = "TEXT";
    private boolean showEditText = false;

    public EditCourseAdapter(EditCourseActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return courses.size();
    }

    @NonNull
    @Override
    public CourseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album_course_recycler, parent, false);
        return new CourseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CourseViewHolder holder, int position) {
        CreateCourseData.CourseBean course = courses.get(position);
        holder.course = course;
        holder.position = position;

        holder.titleView.setText(course.title);
        if (dragable) {
            holder.moreView.setImageResource(R.drawable.icon_dragable);
            // Clearing the listener keeps a press on the drag handle from opening the item menu.
            holder.moreView.setOnClickListener(null);
        } else {
            holder.moreView.setImageResource(R.drawable.more_black_icon);
            holder.moreView.setOnClickListener(holder.moreClickListener);
        }

        if ("TEXT".equalsIgnoreCase(courseType)) {
            holder.playView.setVisibility(View.GONE);
            holder.subtitleLayout.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(holder.editClickListener);
        } else {
            holder.playView.setVisibility(View.VISIBLE);
            holder.subtitleLayout.setVisibility(View.VISIBLE);
            // The duration is multiplied from seconds to milliseconds before formatting, so 90
            // becomes 90000L.
            holder.subtitleView.setText("时长" + DateUtils.formatDurationShort(course.duration * 1000L));

            // The edit link is hidden while dragging even if showEditText is on.
            if (showEditText && !dragable) {
                holder.editTextView.setVisibility(View.VISIBLE);
                holder.editTextView.setOnClickListener(holder.editClickListener);
            } else {
                holder.editTextView.setVisibility(View.GONE);
            }

            // The row listener is reassigned on every bind because a recycled holder may have been
            // set up for the other course type.
            holder.itemView.setOnClickListener(holder.playClickListener);
        }
    }

    public class CourseViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView subtitleView;
        private ImageView moreView;
        private FrameLayout subtitleLayout;
        private TextView editTextView;
        private ImageView playView;

        private CreateCourseData.CourseBean course;
        private int position;
        /**
         * The listeners read position and course when clicked, so they follow whatever
         * onBindViewHolder last stored. Each one does nothing if the activity is null.
         */
        private View.OnClickListener moreClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity != null) {
                    activity.onItemMoreClick(position, course);
                }
            }
        };
        private View.OnClickListener editClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity != null) {
                    activity.onEditTextClickListener(position, course);
                }
            }
        };
        private View.OnClickListener playClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity != null) {
                    activity.onPlayClick(position, course);
                }
            }
        };

        public CourseViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.iacr_tv_title);
            subtitleView = (TextView) itemView.findViewById(R.id.iacr_tv_subtitle);
            moreView = (ImageView) itemView.findViewById(R.id.iacr_iv_more);
            subtitleLayout = (FrameLayout) itemView.findViewById(R.id.iacr_fl_subtitle);
            editTextView = (TextView) itemView.findViewById(R.id.iacr_tv_edit_text);
            playView = (ImageView) itemView.findViewById(R.id.iacr_iv_play);

            // The edit link gets its listener here as well, so it works even before a bind sets it
            // again.
            editTextView.setOnClickListener(editClickListener);
        }
    }

    public ArrayList<CreateCourseData.CourseBean> courses = new ArrayList<>();

    /**
     * The list is copied but no refresh is issued, so the caller must notify the adapter itself.
     */
    public void setCourses(ArrayList<CreateCourseData.CourseBean> courses) {
        this.courses.clear();
        this.courses.addAll(courses);
    }

    public void setDragable(boolean dragable) {
        this.dragable = dragable;
        notifyDataSetChanged();
    }

    public boolean isDragable() {
        return dragable;
    }

    public void setCourseType(String courseType) {
        // No refresh happens here, so the new type only shows on rows bound afterwards.
        this.courseType = courseType;
    }

    public void setShowEditText(boolean showEditText) {
        this.showEditText = showEditText;
        notifyDataSetChanged();
    }
}
