/*
 * Binds an album's course list into a RecyclerView through BaseRecyclerAdapter, which receives the
 * showMore value and supplies getItem, getItems and getItemCount. Each row is a step on a vertical
 * line: the first and last rows hide their outer connector, a finished course shows a done icon in
 * place of its number, and a locked course shows a grey lock instead of an arrow.
 */
package com.welrovex.danke.adapter;

import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseRecyclerAdapter;
import com.welrovex.danke.net.data.GetAlbumContentData;
import com.welrovex.danke.util.CommonUtils;

public class StudyCourseAdapter extends BaseRecyclerAdapter<GetAlbumContentData.AlbumContentData.CoursesBean> {
    public StudyCourseAdapter(int showMore) {
        super(showMore);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(parent.getContext(), R.layout.study_item, null);
        StudyCourseHolder holder = new StudyCourseHolder(view);
        return holder;
    }

    @Override
    protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        StudyCourseHolder courseHolder = (StudyCourseHolder) holder;

        // The first row adds top spacing and hides the line above it. For example, with three
        // rows, row 0 hides its top line and row 2 hides its bottom line.
        if (position == 0) {
            courseHolder.topSpace.setVisibility(View.VISIBLE);
            courseHolder.topLine.setVisibility(View.INVISIBLE);
        } else {
            courseHolder.topSpace.setVisibility(View.GONE);
            courseHolder.topLine.setVisibility(View.VISIBLE);
        }

        // The last row is found with getItemCount from the base class and loses its bottom spacing
        // and line.
        if (position == getItemCount() - 1) {
            courseHolder.bottomSpace.setVisibility(View.GONE);
            courseHolder.bottomLine.setVisibility(View.INVISIBLE);
        } else {
            courseHolder.bottomSpace.setVisibility(View.VISIBLE);
            courseHolder.bottomLine.setVisibility(View.VISIBLE);
        }

        // With exactly one course, both lines are shown again, overriding the first-row and
        // last-row rules above.
        if(getItems().size()==1){
            courseHolder.topLine.setVisibility(View.VISIBLE);
            courseHolder.bottomLine.setVisibility(View.VISIBLE);
        }


        GetAlbumContentData.AlbumContentData.CoursesBean item = getItem(position);
        courseHolder.nameText.setText(item.title);

        // A finished course clears the number so only the icon background shows. Otherwise the
        // one-based position is drawn on a grey rounded background, for example "3" for position
        // 2.
        if (item.hasFinished) {
            courseHolder.finishText.setText("");
            courseHolder.finishText.setBackgroundResource(R.drawable.has_finish_icon);
        } else {
            courseHolder.finishText.setText("" + (position + 1));
            GradientDrawable drawable = CommonUtils.createCornerDrawable("#DDDDDD", 90);
            courseHolder.finishText.setBackgroundDrawable(drawable);
        }
        if(item.isLocked){
            courseHolder.lockIcon.setImageResource(R.drawable.icon_lock_gray);
        }else {
            courseHolder.lockIcon.setImageResource(R.drawable.settting_right_icon);
        }
    }

    /**
     * Caches a row's views on creation so onBindItemViewHolder only sets their content.
     */
    private static class StudyCourseHolder extends RecyclerView.ViewHolder {
        public View topSpace;
        public View topLine;
        public View bottomLine;
        public View bottomSpace;
        public TextView nameText;
        public TextView finishText;
        public ImageView lockIcon;

        public StudyCourseHolder(View root) {
            super(root);
            topSpace=root.findViewById(R.id.si_space_top);
            topLine = root.findViewById(R.id.si_line_top);
            bottomLine = root.findViewById(R.id.si_line_bottom);
            nameText = (TextView) root.findViewById(R.id.si_tv_name);
            finishText = (TextView) root.findViewById(R.id.si_tv_finish);
            bottomSpace=root.findViewById(R.id.si_space_bottom);
            lockIcon=(ImageView)root.findViewById(R.id.si_lock_stat);
        }
    }
}
