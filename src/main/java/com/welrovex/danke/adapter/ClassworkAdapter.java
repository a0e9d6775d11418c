/*
 * Renders one row per classwork in five looks: not yet open, open with no answer, or an answer
 * whose status is SAVED, SUBMITTED or CORRECTED. Each getView first resets visibilities and the
 * info margin to defaults, and the matching branch then sets texts, colors and the action button.
 * Times are epoch milliseconds formatted as month, day and time. Row views are reused through a
 * holder kept in the view tag.
 */
package com.welrovex.danke.adapter;

import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.ItemListAdapter;
import com.welrovex.danke.bean.ClassworkBean;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ClassworkAdapter extends ItemListAdapter<ClassworkBean> {

    /**
     * One formatter is shared by the adapter and used only from getView. Its pattern has no year,
     * so dates with the same month and day in different years look identical.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日 HH:mm");

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ClassworkHolder holder;
        // A recycled row carries its holder in the tag, so child views are not looked up again.
        if (convertView != null) {
            holder = (ClassworkHolder) convertView.getTag();
        } else {
            convertView = View.inflate(parent.getContext(), R.layout.item_classwork_list, null);
            holder = new ClassworkHolder(convertView);
            convertView.setTag(holder);
        }
        ClassworkBean classwork = getItem(position);
        // These defaults are reset because a recycled row may still show the lock, the hidden
        // button or the excellent badge of the previous item.
        holder.excellentIcon.setVisibility(View.GONE);
        holder.actionButton.setVisibility(View.VISIBLE);
        holder.descText.setVisibility(View.VISIBLE);
        holder.lockIcon.setVisibility(View.GONE);
        ConstraintLayout.LayoutParams infoParams = (ConstraintLayout.LayoutParams) holder.infoText.getLayoutParams();
        // Restores the top margin captured at inflation, undoing the 12dp margin that the
        // not-started branch applies.
        infoParams.topMargin = holder.infoTopMargin;
        holder.titleText.setText(classwork.title);
        // Not yet open: shows the opening time, hides the action button and description, and shows
        // the lock.
        if (!classwork.hasStarted) {
            holder.infoText.setText(dateFormat.format(new Date(classwork.startTime)) + " 开放作答");
            ConstraintLayout.LayoutParams titleParams = (ConstraintLayout.LayoutParams) holder.infoText.getLayoutParams();
            titleParams.topMargin = CommonUtils.dpToPx(12.0F);
            holder.actionButton.setVisibility(View.GONE);
            holder.descText.setVisibility(View.GONE);
            holder.lockIcon.setVisibility(View.VISIBLE);
        } else if (classwork.answer == null) {
            holder.infoText.setText("批改截止时间：" + dateFormat.format(new Date(classwork.correctLimitTime)));
            holder.descText.setText("尽早提交老师才有充足时间批改");
            RoundCornerDrawable drawable = new RoundCornerDrawable(Color.parseColor("#ffaf0a"));
            holder.actionButton.setTextColor(Color.WHITE);
            holder.actionButton.setBackground(drawable);
            holder.actionButton.setText("开始作答");
        } else if ("SAVED".equalsIgnoreCase(classwork.answer.status)) {
            // Version 1 or lower gets the generic label; version 3, for example, shows 第3版作答.
            if (classwork.answer.version > 1) {
                holder.infoText.setText("第" + classwork.answer.version + "版作答");
            } else {
                holder.infoText.setText("我的作答");
            }
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(classwork.answer.statusText + " | ");
            // The index marks where the colored suffix begins, so only the state word after the
            // separator is tinted. A 4-character statusText makes the prefix 7 characters long, so
            // the span covers indexes 7 to 10.
            int index = builder.length();
            builder.append("未提交");
            // SPAN_EXCLUSIVE_EXCLUSIVE stops the color from extending to text later inserted at
            // either edge.
            builder.setSpan(new ForegroundColorSpan(Color.parseColor("#ff5a32")), index, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.descText.setText(builder);
            RoundCornerDrawable drawable = new RoundCornerDrawable(Color.parseColor("#f5f5f5"));
            holder.actionButton.setTextColor(Color.parseColor("#ffaf0a"));
            holder.actionButton.setBackground(drawable);
            holder.actionButton.setText("提交作答");
        } else if ("SUBMITTED".equalsIgnoreCase(classwork.answer.status)) {
            if (classwork.answer.version > 1) {
                holder.infoText.setText("第" + classwork.answer.version + "版作答");
            } else {
                holder.infoText.setText("我的作答");
            }
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(classwork.answer.statusText + " | ");
            int index = builder.length();
            builder.append("待批改");
            builder.setSpan(new ForegroundColorSpan(Color.parseColor("#ff5a32")), index, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.descText.setText(builder);
            RoundCornerDrawable drawable = new RoundCornerDrawable(Color.parseColor("#f5f5f5"));
            holder.actionButton.setTextColor(Color.parseColor("#ffaf0a"));
            holder.actionButton.setBackground(drawable);
            holder.actionButton.setText("修改作答");
        } else if ("CORRECTED".equalsIgnoreCase(classwork.answer.status)) {
            if (classwork.answer.version > 1) {
                holder.infoText.setText("第" + classwork.answer.version + "版作答");
            } else {
                holder.infoText.setText("我的作答");
            }
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(classwork.answer.statusText + " | ");
            int index = builder.length();
            builder.append("已批改");
            builder.setSpan(new ForegroundColorSpan(Color.parseColor("#00cc33")), index, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.descText.setText(builder);
            RoundCornerDrawable drawable = new RoundCornerDrawable(Color.parseColor("#f5f5f5"));
            holder.actionButton.setTextColor(Color.parseColor("#ffaf0a"));
            holder.actionButton.setBackground(drawable);
            holder.actionButton.setText("查看点评");
            if (classwork.answer.isExcellent) {
                holder.excellentIcon.setVisibility(View.VISIBLE);
            } else {
                holder.excellentIcon.setVisibility(View.GONE);
            }
        }
        return convertView;
    }


    /**
     * Caches the child views of one row, plus the info text's top margin as declared in the
     * layout.
     */
    public static class ClassworkHolder {
        public TextView titleText;
        public TextView infoText;
        public TextView descText;
        public TextView actionButton;
        public ImageView lockIcon;
        public ImageView excellentIcon;
        public int infoTopMargin;

        public ClassworkHolder(View itemView) {
            titleText = (TextView) itemView.findViewById(R.id.icl_tv_title);
            infoText = (TextView) itemView.findViewById(R.id.icl_tv_info);
            // Read at construction, before any bind changes it, so getView can restore the
            // layout's original value.
            infoTopMargin = ((ViewGroup.MarginLayoutParams) infoText.getLayoutParams()).topMargin;
            descText = (TextView) itemView.findViewById(R.id.icl_tv_desc);
            actionButton = (TextView) itemView.findViewById(R.id.icl_tv_button);
            lockIcon = (ImageView) itemView.findViewById(R.id.icl_iv_lock);
            excellentIcon = (ImageView) itemView.findViewById(R.id.icl_iv_excellent);
        }
    }
}
