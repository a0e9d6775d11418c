/*
 * Fills a ListView with album course rows from an array of GetAlbumDetailData.AlbumDetailResponse,
 * drawing each row as a node on a vertical timeline with an index, a title, a status area and an
 * action button. getView inflates a row once, caches its views in an AlbumDetailHolder stored as
 * the view tag, and on every bind rewrites all state-dependent views because rows are recycled.
 * The row's state comes from isOffline, hasStarted and hasBought. For unbought courses, the mode
 * set through setMode also picks the button and a corner tag. Click listeners live on the holder
 * and read its current response plus the adapter's sourceType and sourceId when tapped, so those
 * two setters take effect on the next click without a refresh.
 */
package com.welrovex.danke.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.CourseDetailActivity;
import com.welrovex.danke.activity.StudyActivity;
import com.welrovex.danke.net.data.GetAlbumDetailData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.text.SimpleDateFormat;

public class AlbumDetailAdapter extends BaseAdapter{
    /**
     * Used to inflate rows, read dimensions and colours, and as the launch context for the
     * activities opened on click.
     */
    private Context context;

    /**
     * Starts as an empty array so getCount is 0 before setItems is called, and setItems never
     * stores null.
     */
    private GetAlbumDetailData.AlbumDetailResponse[] items;

    /**
     * Formats startDate as year-month-day for the offline and waiting states; one instance is
     * shared by all rows.
     */
    private SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Defaults to 0, and getView tests it only for unbought courses. 1 enables the free-study
     * button and tag for unexpired courses, and 2 shows the expired tag for expired ones.
     */
    private int mode = 0;

    /**
     * Forwarded unchanged to CourseDetailActivity on click together with sourceId; neither value
     * affects the layout.
     */
    private long sourceType;
    private long sourceId;

    Drawable accentDrawable;

    public AlbumDetailAdapter(Context context){
        this.context=context;
        items = new GetAlbumDetailData.AlbumDetailResponse[0];
        accentDrawable=new ColorDrawable(Color.parseColor("#FFAF0A"));
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        // position is used directly as an index into items and is not range checked here.
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id does not follow its item when setItems replaces
        // the array.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AlbumDetailHolder holder;

        // Only a freshly inflated row does the view lookups and gets the fixed backgrounds; a
        // recycled row takes everything from its tag.
        if (convertView == null) {
            holder = new AlbumDetailHolder();

            convertView = LayoutInflater.from(context).inflate(R.layout.item_special_column_list, null);

            holder.currentIndexText = (TextView) convertView.findViewById(R.id.tv_special_current_index);
            holder.totalCountText = (TextView) convertView.findViewById(R.id.tv_special_total_count);

            holder.topIndicator = convertView.findViewById(R.id.indicator_line_top);
            holder.bottomIndicator = convertView.findViewById(R.id.indicator_line_bottom);

            holder.titleText = (TextView) convertView.findViewById(R.id.tv_special_column_title);
            holder.courseInfoText = (TextView) convertView.findViewById(R.id.tv_special_column_course_info);
            holder.descText = (TextView) convertView.findViewById(R.id.tv_special_column_desc);
            holder.actionButton = (TextView) convertView.findViewById(R.id.tv_special_item_btn);

            holder.finishedText = (TextView) convertView.findViewById(R.id.tv_finished);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress_finished);
            holder.priceText = (TextView) convertView.findViewById(R.id.tv_column_price);
            holder.studentCountText = (TextView) convertView.findViewById(R.id.tv_student_count);

            holder.rootLayout = (LinearLayout) convertView.findViewById(R.id.root);
            holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.linear_content_bg);

            holder.superFreeIcon=(ImageView)convertView.findViewById(R.id.iv_specail_column_superfree);

            //内容区域使用白色圆角背景
            RoundCornerDrawable drawable1=new RoundCornerDrawable(Color.WHITE);
            drawable1.setCorner(CommonUtils.dpToPx(6));
            drawable1.setType(0);
            drawable1.setShaderWidth(CommonUtils.dpToPx(3));
            // Set once per inflated row rather than per bind, since the card background does not
            // depend on the item.
            holder.contentLayout.setBackgroundDrawable(drawable1);
            //指示点使用主题色圆角图形
            ImageView iv_indicator = (ImageView) convertView.findViewById(R.id.indicator_special_item);
            RoundCornerDrawable r_drawable=new RoundCornerDrawable(Color.parseColor("#FFAF0A"));
            iv_indicator.setImageDrawable(r_drawable);
            // The holder must be tagged here, because the recycled path casts getTag straight to
            // AlbumDetailHolder.
            convertView.setTag(holder);
        }else {
            holder = (AlbumDetailHolder)convertView.getTag();
        }

        GetAlbumDetailData.AlbumDetailResponse course = items[position];
        // Stored on the holder so its click listeners open the course this row currently shows,
        // not the one it was first inflated for.
        holder.response=course;
        // Shown one-based over the array length; for position 2 of 5 items this reads "3" and
        // "/5".
        holder.currentIndexText.setText("" + (position + 1));
        holder.totalCountText.setText("/" + items.length);
        holder.titleText.setText(course.title);
        holder.courseInfoText.setText(course.subtitle);
        holder.descText.setText(course.desc);

        //首项隐藏上方连线，末项隐藏下方连线

        if (position == 0) {
            holder.topIndicator.setVisibility(View.INVISIBLE);
        } else {
            holder.topIndicator.setVisibility(View.VISIBLE);
        }

        // With a single item both checks match position 0, so both connector lines are hidden.
        if (position == items.length - 1) {
            holder.bottomIndicator.setVisibility(View.INVISIBLE);
        } else {
            holder.bottomIndicator.setVisibility(View.VISIBLE);
        }

        // The four branches cover every course. An offline course takes the first branch whatever
        // else is set. Otherwise a bought course takes the second or third branch depending on
        // hasStarted, and an unbought course takes the last. Each branch sets the visibility of
        // all five status views itself, so a recycled row cannot keep a previous state.
        if (course.isOffline) {//未上线：显示预计上线时间
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.finishedText.setVisibility(View.VISIBLE);
            holder.studentCountText.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.GONE);
            holder.priceText.setVisibility(View.GONE);

            holder.finishedText.setText("预计上线时间:");
            holder.finishedText.setTextColor(Color.parseColor("#CCCCCC"));
            // The text size is set again here because the unbought branch sets the same view to
            // 12sp.
            holder.studentCountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.size_14sp));
            holder.studentCountText.setText(dateFormat.format(course.startDate));//预计上线时间
            holder.studentCountText.setTextColor(Color.parseColor("#999999"));

            holder.actionButton.setText("课程未上线");
            holder.actionButton.setTextColor(Color.parseColor("#CCCCCC"));

            RoundCornerDrawable drawable=new RoundCornerDrawable(Color.WHITE);
            drawable.setStrokeWidth(CommonUtils.dpToPx(1));
            drawable.setStrokeColor(Color.parseColor("#CCCCCC"));
            holder.actionButton.setBackgroundDrawable(drawable);
            // In this state only the row gets a listener; the button gets a grey outline and no
            // listener of its own.
            holder.rootLayout.setOnClickListener(holder.courseDetailClickListener);

            holder.superFreeIcon.setVisibility(View.GONE);

        }else if(!course.hasStarted&&course.hasBought){//已购买但未开课：显示开课时间

            holder.actionButton.setVisibility(View.VISIBLE);
            holder.finishedText.setVisibility(View.VISIBLE);
            holder.studentCountText.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.GONE);
            holder.priceText.setVisibility(View.GONE);

            holder.finishedText.setText("开课时间:");
            holder.finishedText.setTextColor(Color.parseColor("#CCCCCC"));
            holder.studentCountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.size_14sp));
            holder.studentCountText.setText(dateFormat.format(course.startDate));//开课时间
            // Unlike the offline state, the date is drawn in the accent colour.
            holder.studentCountText.setTextColor(Color.parseColor("#FFAF0A"));

            holder.actionButton.setText("等待开课");
            holder.actionButton.setTextColor(Color.parseColor("#CCCCCC"));

            RoundCornerDrawable drawable = new RoundCornerDrawable(Color.WHITE);
            drawable.setStrokeWidth(CommonUtils.dpToPx(1));
            drawable.setStrokeColor(Color.parseColor("#CCCCCC"));
            holder.actionButton.setBackgroundDrawable(drawable);
            holder.rootLayout.setOnClickListener(holder.courseDetailClickListener);

            holder.superFreeIcon.setVisibility(View.GONE);

        }else if (course.hasStarted && course.hasBought){//已购买且已开课：显示学习进度
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.finishedText.setVisibility(View.VISIBLE);
            holder.studentCountText.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.priceText.setVisibility(View.GONE);

            // Shows lessons done against the total; for example, index 3 and length 10 give
            // "当前进度3/10" with the bar at 3 of a maximum of 10.
            holder.finishedText.setText("当前进度" + course.index + "/" + course.length);
            holder.progressBar.setMax(course.length);
            holder.progressBar.setProgress(course.index);
            holder.actionButton.setText("进入学习");
            holder.actionButton.setTextColor(context.getResources().getColorStateList(R.color.textcolor_white_seletor));
            holder.actionButton.setBackground(context.getResources().getDrawable(R.drawable.common_white_selector));

            holder.superFreeIcon.setVisibility(View.GONE);
            holder.rootLayout.setOnClickListener(holder.courseDetailClickListener);
            // Both the row and the button open course detail, so tapping either one works.
            holder.actionButton.setOnClickListener(holder.courseDetailClickListener);

        }else if (!course.hasBought) {//未购买：显示价格和报名人数
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.finishedText.setVisibility(View.GONE);
            holder.studentCountText.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.GONE);
            holder.priceText.setVisibility(View.VISIBLE);

            // Zero or negative prices show as free; any other value goes through
            // CommonUtils.formatCentsToYuan behind "¥ ".
            if (course.originalPrice <= 0) {
                holder.priceText.setText("免费");
            } else {
                holder.priceText.setText("¥ "+CommonUtils.formatCentsToYuan(course.originalPrice));
            }

            holder.studentCountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.size_12sp));
            holder.studentCountText.setText("已有" + course.boughtCount + "位学员报名");
            holder.studentCountText.setTextColor(Color.parseColor("#CCCCCC"));


            // hasExpired is a nullable Boolean, so it is null-checked before unboxing; a null
            // value falls through to the "查看详情" button.
            if (mode == 1 && course.hasStarted && course.hasExpired != null && !course.hasExpired) {//已开课且未过期
                holder.actionButton.setText("免费学习");
                holder.actionButton.setTextColor(context.getResources().getColorStateList(R.color.textcolor_white_seletor));
                holder.actionButton.setBackground(context.getResources().getDrawable(R.drawable.common_white_selector));
                holder.rootLayout.setOnClickListener(holder.courseDetailClickListener);
                holder.actionButton.setOnClickListener(holder.courseDetailClickListener);

            } else if (mode == 1 && course.hasExpired != null && !course.hasExpired) {//未开课
                holder.actionButton.setText("等待开课");
                holder.actionButton.setTextColor(Color.parseColor("#CCCCCC"));

                RoundCornerDrawable drawable = new RoundCornerDrawable(Color.WHITE);
                drawable.setStrokeWidth(CommonUtils.dpToPx(1));
                drawable.setStrokeColor(Color.parseColor("#CCCCCC"));
                holder.actionButton.setBackgroundDrawable(drawable);
                holder.rootLayout.setOnClickListener(holder.courseDetailClickListener);
            } else {
                holder.actionButton.setText("查看详情");
                holder.actionButton.setTextColor(context.getResources().getColorStateList(R.color.textcolor_white_seletor));
                holder.actionButton.setBackground(context.getResources().getDrawable(R.drawable.common_white_selector));
                holder.rootLayout.setOnClickListener(holder.courseDetailClickListener);
                holder.actionButton.setOnClickListener(holder.courseDetailClickListener);
            }

            // Mode 2 with an expired course shows the expired tag, mode 1 with an unexpired course
            // shows the free tag, and every other case hides the icon, including a null
            // hasExpired.
            if (mode ==2 && course.hasExpired != null && course.hasExpired) {
                holder.superFreeIcon.setVisibility(View.VISIBLE);
                holder.superFreeIcon.setImageDrawable(ContextCompat.getDrawable(parent.getContext(), R.drawable.icon_superfree_expired_tag));
            } else if (mode ==1 && course.hasExpired!=null&&!course.hasExpired) {
                holder.superFreeIcon.setVisibility(View.VISIBLE);
                holder.superFreeIcon.setImageDrawable(ContextCompat.getDrawable(parent.getContext(), R.drawable.icon_superfree_tag));
            }else{
                holder.superFreeIcon.setVisibility(View.GONE);
            }

        }
        return convertView;
    }
    /**
     * Caches a row's views and the bound response. It is an inner class so its listeners can reach
     * the adapter's context, sourceType and sourceId.
     */
    public class AlbumDetailHolder {
        GetAlbumDetailData.AlbumDetailResponse response;

        TextView currentIndexText;
        TextView totalCountText;

        View topIndicator;
        View bottomIndicator;

        TextView titleText;
        TextView courseInfoText;
        TextView descText;
        TextView actionButton;

        TextView finishedText;
        ProgressBar progressBar;
        TextView priceText;
        TextView studentCountText;

        public LinearLayout rootLayout;
        public LinearLayout contentLayout;

        ImageView superFreeIcon;

        /**
         * Opens StudyActivity for the bound response id, passing -1 and false as the other
         * arguments, then reports the click to the Sensors Data tracker.
         */
        View.OnClickListener studyClickListener =new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                StudyActivity.startStudyActivity(context, -1, response.id,false);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        };

        /**
         * Opens course detail for the bound response id together with the adapter's sourceType and
         * sourceId, then reports the click to the Sensors Data tracker.
         */
        View.OnClickListener courseDetailClickListener = new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                CourseDetailActivity.startCourseDetailActivityUseSensors(context,response.id,sourceType,sourceId);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        };
    }

    /**
     * A null array is ignored and the current list is kept; any other array replaces the list by
     * reference and triggers a refresh.
     */
    public void setItems(GetAlbumDetailData.AlbumDetailResponse[] items) {
        if (items != null) {
            this.items = items;
            notifyDataSetChanged();
        }
    }

    /**
     * Refreshes the list because mode changes the button text, listeners and tags of unbought
     * rows.
     */
    public void setMode(int mode){
        this.mode=mode;
        notifyDataSetChanged();

    }

    /**
     * 记录上级页面的sourcetype和sourceid
     * @param id
     */
    public void setSourceId(long id){
        // No refresh follows, since the value is only read when a row is clicked.
        this.sourceId=id;
    }
    /**
     * Like sourceId, read only at click time, so no refresh is needed.
     */
    public void setSourceType(long type) {
        this.sourceType=type;
    }
}
