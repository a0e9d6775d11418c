/*
 * Renders a mixed list of GetReadingData.ReadingItem entries with two row layouts: items of type 0
 * become group headers and every other type becomes a course card on a vertical timeline. Each
 * layout stores its holder under its own tag key, so a recycled view is reused only when it
 * carries the holder for the needed layout. Course cards choose texts, colors and button style
 * from the item type, ownedMode, the item's hasBought flag and its price. pendingLineCount and
 * boughtLineCount, set by the caller before rendering, decide whether the timeline dot is shown,
 * and the types of neighbouring items decide the connecting line segments.
 */
package com.welrovex.danke.adapter;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.ItemListAdapter;
import com.welrovex.danke.net.data.GetReadingData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.selectRound.RoundedImageView;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReadingCourseAdapter extends ItemListAdapter<GetReadingData.ReadingItem> {

    /**
     * When true, every card whose type is not 2 uses the owned style, whatever its hasBought flag
     * says.
     */
    private boolean ownedMode;//是否是已拥有模式

    /**
     * Controls the timeline dot on type-2 cards only: the dot shows when this is greater than 1.
     */
    private int pendingLineCount;

    /**
     * Controls the timeline dot on every card whose type is not 2, in both owned and unowned
     * styles: the dot shows when this is greater than 1.
     */
    private int boughtLineCount;

    /**
     * Both formatters use the default locale and time zone and are reused for every row;
     * SimpleDateFormat is not thread-safe, so they should only be used from the thread that runs
     * getView.
     */
    private SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyy年MM月dd日");
    private SimpleDateFormat shortDateFormat = new SimpleDateFormat("MM月dd日");

    public void setPendingLineCount(int pendingLineCount) {
        this.pendingLineCount = pendingLineCount;
    }

    public void setBoughtLineCount(int boughtLineCount) {
        this.boughtLineCount = boughtLineCount;
    }

    /**
     * Maps type 0 to view type 0 and any other type to 1, matching the two view types declared
     * below so the list recycles headers and cards separately.
     */
    @Override
    public int getItemViewType(int position) {
        if(getItem(position).getType() == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        final GetReadingData.ReadingItem readingItem = getItem(position);
        if(type == 0) {
            ReadingGroupHolder holder;
            // Resource ids serve as tag keys, as setTag(int, Object) requires; a view whose tag
            // under this key is null is of the other layout, so a new header is inflated instead.
            if(convertView != null && convertView.getTag(R.drawable.ic_launcher_background) != null) {
                holder = (ReadingGroupHolder) convertView.getTag(R.drawable.ic_launcher_background);
            } else {
                // Inflating with a null parent means attributes on the layout's root are not
                // applied as layout parameters.
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_danke_reading_course_group, null);
                holder = new ReadingGroupHolder();
                holder.titleView = convertView.findViewById(R.id.idrcg_tv_title);
                holder.subtitleView = convertView.findViewById(R.id.idrcg_tv_subtitle);
                holder.rootLayout = convertView.findViewById(R.id.idrcg_fl_root);
                convertView.setTag(R.drawable.ic_launcher_background,holder);
            }
            holder.titleView.setText(readingItem.title);
            holder.subtitleView.setText("共" + readingItem.length +"期");
            // The first header gets 20dp of top padding and later headers 40dp, which spaces them
            // from the card above.
            if (position == 0) {
                holder.rootLayout.setPadding(0,CommonUtils.dpToPx(20),0,0);
            } else {
                holder.rootLayout.setPadding(0,CommonUtils.dpToPx(40),0,0);
            }
        } else if (type == 1){
            ReadingCourseHolder readingCourseHolder;
            // Cards use a separate tag key, so a recycled header never passes this check and a new
            // card is inflated.
            if (convertView != null && convertView.getTag(R.drawable.ic_launcher_foreground) != null) {
                readingCourseHolder = (ReadingCourseHolder) convertView.getTag(R.drawable.ic_launcher_foreground);
            } else {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_danke_reading_courses,null);
                readingCourseHolder = new ReadingCourseHolder();
                readingCourseHolder.lineTop = convertView.findViewById(R.id.idrc_line_top);
                readingCourseHolder.lineBottom = convertView.findViewById(R.id.idrc_line_bottom);
                readingCourseHolder.point = convertView.findViewById(R.id.idrc_point);
                // The timeline dot is built once per inflated card: grey fill with a 2dp white
                // stroke.
                RoundCornerDrawable pd = new RoundCornerDrawable(Color.parseColor("#FFC7CAD0"));
                pd.setStrokeWidth(CommonUtils.dpToPx(2));
                pd.setStrokeColor(Color.WHITE);
                readingCourseHolder.point.setImageDrawable(pd);

                readingCourseHolder.startDateView = convertView.findViewById(R.id.idrc_tv_start_date);
                readingCourseHolder.contentLayout = convertView.findViewById(R.id.idrc_ll_content);
                // The content area gets a white background with 8dp corners, also built only at
                // inflation.
                RoundCornerDrawable rd = new RoundCornerDrawable(Color.WHITE);
                rd.setType(0);
                rd.setCorner(CommonUtils.dpToPx(8));
                readingCourseHolder.contentLayout.setBackground(rd);
                readingCourseHolder.coverView = convertView.findViewById(R.id.idrc_iv_cover);
                readingCourseHolder.titleView = convertView.findViewById(R.id.idrc_tv_title);
                readingCourseHolder.descView = convertView.findViewById(R.id.idrc_tv_desc);
                readingCourseHolder.authorView = convertView.findViewById(R.id.idrc_tv_author);
                readingCourseHolder.countView = convertView.findViewById(R.id.idrc_tv_count);
                readingCourseHolder.buttonView = convertView.findViewById(R.id.idrc_tv_btn);
                convertView.setTag(R.drawable.ic_launcher_foreground, readingCourseHolder);
            }
            // The top segment shows only when the previous item has the same type, joining this
            // card to the card above. Example with types [0, 1, 1, 2]: position 1 follows a header
            // and hides it, position 2 shows it, position 3 follows type 1 and hides it.
            if (readingItem.getType() == getItem(position - 1).getType()) {
                readingCourseHolder.lineTop.setVisibility(View.VISIBLE);
            } else {
                readingCourseHolder.lineTop.setVisibility(View.GONE);
            }
            // The last-position check prevents reading past the end of the list. Continuing the
            // example [0, 1, 1, 2]: position 1 shows the bottom segment, position 2 hides it
            // because type 2 follows, and position 3 is last and hides it.
            if (position != getCount() - 1 && readingItem.getType() == getItem(position + 1).getType()) {
                readingCourseHolder.lineBottom.setVisibility(View.VISIBLE);
            } else {
                readingCourseHolder.lineBottom.setVisibility(View.GONE);
            }

            // The cover is loaded on every bind, so a recycled card is given the current item's
            // image.
            Glide.with(parent.getContext()).load(readingItem.coverUrl).into(readingCourseHolder.coverView);
            readingCourseHolder.titleView.setText(readingItem.title);
            // Type 2 cards show the expected start date, a waiting label instead of the author,
            // and no button.
            if (readingItem.getType() == 2) {
                // startDate is passed to new Date(long), which takes milliseconds since the epoch.
                readingCourseHolder.startDateView.setText("预计开课时间: " + fullDateFormat.format(new Date(readingItem.startDate)));
                readingCourseHolder.authorView.setText("等待上新内容");
                readingCourseHolder.countView.setTextColor(Color.parseColor("#999999"));
                readingCourseHolder.countView.setText("预计开课时间: " + shortDateFormat.format(new Date(readingItem.startDate)));
                // Every branch sets the count text's color and size, because a recycled card keeps
                // the styling of the item it showed before.
                readingCourseHolder.countView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                readingCourseHolder.buttonView.setVisibility(View.GONE);
                if (pendingLineCount > 1) {
                    readingCourseHolder.point.setVisibility(View.VISIBLE);
                } else {
                    readingCourseHolder.point.setVisibility(View.GONE);
                }
            } else {
                // Cards in ownedMode or already bought get progress text and an outlined button;
                // the others get price text and a filled button.
                if(ownedMode || readingItem.hasBought) {
                    //已拥有
                    readingCourseHolder.startDateView.setText("开课时间: " + fullDateFormat.format(new Date(readingItem.startDate)));
                    readingCourseHolder.authorView.setText(readingItem.author);
                    readingCourseHolder.countView.setTextColor(Color.parseColor("#999999"));
                    readingCourseHolder.countView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);

                    // Builds "更新" + current + "/" + length + "节", coloring only the current number
                    // orange. Example: current 3 and length 10 give "更新3/10节" with only "3"
                    // colored. SPAN_EXCLUSIVE_EXCLUSIVE keeps the "/" appended right after from
                    // taking the color.
                    SpannableStringBuilder builder = new SpannableStringBuilder();
                    builder.append("更新");
                    int start = builder.length();
                    builder.append("" + readingItem.current);
                    builder.setSpan(new ForegroundColorSpan(Color.parseColor("#ffaf0a")),start,builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.append("/");
                    builder.append(readingItem.length + "节");
                    readingCourseHolder.countView.setText(builder);

                    // The owned button has a white fill with a 1dp orange stroke and orange text,
                    // in contrast to the solid orange button with white text for unowned cards.
                    RoundCornerDrawable rcd = new RoundCornerDrawable(Color.WHITE);
                    rcd.setStrokeWidth(CommonUtils.dpToPx(1));
                    rcd.setStrokeColor(Color.parseColor("#ffaf0a"));
                    readingCourseHolder.buttonView.setVisibility(View.VISIBLE);
                    readingCourseHolder.buttonView.setBackground(rcd);
                    readingCourseHolder.buttonView.setTextColor(Color.parseColor("#ffaf0a"));
                    readingCourseHolder.buttonView.setText("立即学习");

                    if (boughtLineCount > 1) {
                        readingCourseHolder.point.setVisibility(View.VISIBLE);
                    } else {
                        readingCourseHolder.point.setVisibility(View.GONE);
                    }
                } else {
                    //未拥有
                    readingCourseHolder.startDateView.setText("开课时间: " + fullDateFormat.format(new Date(readingItem.startDate)));
                    readingCourseHolder.authorView.setText(readingItem.author);
                    readingCourseHolder.countView.setTextColor(Color.parseColor("#ff5a32"));
                    readingCourseHolder.countView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    // A price of exactly 0 shows as free; any other value is converted by
                    // formatCentsToYuan and followed by the currency unit and the lesson count.
                    if (readingItem.price == 0) {
                        readingCourseHolder.countView.setText("免费 | 共" + readingItem.length + "节课");
                    } else {
                        readingCourseHolder.countView.setText(CommonUtils.formatCentsToYuan(readingItem.price) + "元 | 共" + readingItem.length + "节课");
                    }

                    RoundCornerDrawable rcd = new RoundCornerDrawable(Color.parseColor("#ffaf0a"));
                    readingCourseHolder.buttonView.setVisibility(View.VISIBLE);
                    readingCourseHolder.buttonView.setBackground(rcd);
                    readingCourseHolder.buttonView.setTextColor(Color.WHITE);
                    readingCourseHolder.buttonView.setText("查看详情");

                    // Unowned cards also use boughtLineCount rather than pendingLineCount to
                    // decide the dot.
                    if (boughtLineCount > 1) {
                        readingCourseHolder.point.setVisibility(View.VISIBLE);
                    } else {
                        readingCourseHolder.point.setVisibility(View.GONE);
                    }
                }
            }
        }

        return convertView;
    }

    /**
     * Takes effect only when the rows are bound again, so callers should refresh the list after
     * changing it.
     */
    public void setOwnedMode(boolean ownedMode) {
        this.ownedMode = ownedMode;
    }

    /**
     * Holds the card's child views and its two prebuilt background drawables' targets, found once
     * at inflation.
     */
    private static class ReadingCourseHolder {
        public RelativeLayout contentLayout;//整块区域

        public ImageView lineTop;//上线
        public ImageView lineBottom;//下线
        public ImageView point;//时间轴的点

        public TextView startDateView;//开课时间

        public RoundedImageView coverView;//封面
        public TextView titleView;//标题
        public TextView descView;//介绍
        public TextView authorView;//作者
        public TextView countView;//已拥有模式是更新 当前课程/总课程, 待开课模式是开课时间, 未拥有模式是价格和课程数
        public TextView buttonView;//按钮
    }

    /**
     * Holds the header's views; rootLayout's top padding is reset on every bind by position.
     */
    private static class ReadingGroupHolder {
        public TextView titleView;//标题
        public TextView subtitleView;//副标题
        public FrameLayout rootLayout;//整个布局
    }



}
