/*
 * Feeds a list that mixes package header rows (VocabularySeriesActivity.PackageItem) and course
 * rows (AlbumDetailResponse), which getItemViewType tells apart. replaceItems swaps the whole
 * list, and setPurchaseMode changes how unbought courses are offered; both trigger a rebind. Each
 * course row shows its place in the series, timeline connectors, and a status block with an action
 * button, chosen from the offline, started and bought flags and the purchase mode. Clicks go
 * through three listeners owned by each view holder. They read the holder's current course or
 * package at tap time, so one listener instance serves whatever row a recycled view is showing.
 */
package com.welrovex.danke.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.CourseDetailActivity;
import com.welrovex.danke.activity.LoginFirstActivity;
import com.welrovex.danke.activity.StudyActivity;
import com.welrovex.danke.activity.VocabularySeriesActivity;
import com.welrovex.danke.global.PurchaseDialog;
import com.welrovex.danke.net.data.GetAlbumDetailData;
import com.welrovex.danke.net.data.GetAlbumDetailData.AlbumDetailResponse;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class VocabularySeriesAdapter extends BaseAdapter {
    /**
     * Formats course start dates as year-month-day for the offline and bought-but-not-started
     * rows.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private Activity activity;
    /**
     * Must hold only AlbumDetailResponse and PackageItem objects: anything that is not an
     * AlbumDetailResponse is cast to PackageItem when bound.
     */
    private ArrayList items;
    /**
     * Stays 0 until setPurchaseMode is called. The branches below react only to 1 and 2, so any
     * other value gives unbought courses the plain view-details button and no tag.
     */
    private int purchaseMode = 0;
    /**
     * Passed to the course detail screen on taps; setting it needs no rebind because it is read at
     * click time.
     */
    private long sourceId;

    public VocabularySeriesAdapter(Activity activity) {
        this.activity = activity;
        items = new ArrayList();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Course rows are type 0; every other item, the package header, is type 1.
     */
    @Override
    public int getItemViewType(int position) {
        Object obj = getItem(position);
        if (obj instanceof GetAlbumDetailData.AlbumDetailResponse) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Inflates a layout and fills a holder when there is no reusable view for this type, then
     * binds the item. The type decides which holder fields are filled, so a course row's holder
     * leaves the header fields null and a header row's holder leaves the course fields null.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        int type = getItemViewType(position);
        VocabularySeriesViewHolder viewHolder;
        // Holders are stored under a tag key offset by the type (item_tag_list_holder + 0 or + 1).
        // A view built for the other type therefore has no tag at this key, and a fresh layout is
        // inflated instead of binding it with the wrong holder.
        if (convertView != null && convertView.getTag(R.id.item_tag_list_holder + type) != null) {
            viewHolder = (VocabularySeriesViewHolder) convertView.getTag(R.id.item_tag_list_holder + type);
        } else {
            viewHolder = new VocabularySeriesViewHolder();
            if (type == 0) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_vocabulary_series_list, null);
                viewHolder.currentIndexText = (TextView) convertView.findViewById(R.id.tv_special_current_index);
                viewHolder.totalCountText = (TextView) convertView.findViewById(R.id.tv_special_total_count);
                viewHolder.topLine = convertView.findViewById(R.id.indicator_line_top);
                viewHolder.bottomLine = convertView.findViewById(R.id.indicator_line_bottom);
                viewHolder.columnTitle = (TextView) convertView.findViewById(R.id.tv_special_column_title);
                viewHolder.courseInfoText = (TextView) convertView.findViewById(R.id.tv_special_column_course_info);
                viewHolder.columnDescText = (TextView) convertView.findViewById(R.id.tv_special_column_desc);
                viewHolder.itemButton = (TextView) convertView.findViewById(R.id.tv_special_item_btn);
                viewHolder.finishedText = (TextView) convertView.findViewById(R.id.tv_finished);
                viewHolder.finishedProgress = (ProgressBar) convertView.findViewById(R.id.progress_finished);
                viewHolder.priceText = (TextView) convertView.findViewById(R.id.tv_column_price);
                viewHolder.studentCountText = (TextView) convertView.findViewById(R.id.tv_student_count);
                viewHolder.itemRoot = (RelativeLayout) convertView.findViewById(R.id.root);
                viewHolder.superFreeIcon = (ImageView) convertView.findViewById(R.id.iv_specail_column_superfree);
                // The card background and the indicator never depend on the item, so they are set
                // up only when the view is inflated: a white rounded background with a 3 dp shader
                // width and a filled indicator shape.
                ImageView backgoundImage = (ImageView) convertView.findViewById(R.id.image_special_content_bg);
                RoundCornerDrawable drawable = new RoundCornerDrawable(Color.WHITE);
                drawable.setCorner(CommonUtils.dpToPx(6));
                drawable.setType(0);
                drawable.setShaderWidth(CommonUtils.dpToPx(3));
                backgoundImage.setBackgroundDrawable(drawable);
                ImageView indicator = (ImageView) convertView.findViewById(R.id.indicator_special_item);
                RoundCornerDrawable indicatorShape = new RoundCornerDrawable(Color.parseColor("#FFAF0A"));
                indicator.setImageDrawable(indicatorShape);
            } else if (type == 1) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_header_vocabulary_series, null);
                viewHolder.headerTitleText = (TextView) convertView.findViewById(R.id.tv_header_title);
                viewHolder.headerDescText = (TextView) convertView.findViewById(R.id.tv_header_title_desc);
                viewHolder.headerBuyLayout = (LinearLayout) convertView.findViewById(R.id.ll_header_buy);
                viewHolder.headerBuyText = (TextView) convertView.findViewById(R.id.tv_header_buy);
                viewHolder.headerSaveText = (TextView) convertView.findViewById(R.id.tv_header_price_save);
            }
            // Stored under the type-specific key checked above.
            convertView.setTag(R.id.item_tag_list_holder + type, viewHolder);
        }

        if (type == 0) {
            // Kept on the holder so detailClickListener and studyClickListener use this row's
            // course when tapped.
            AlbumDetailResponse response = (AlbumDetailResponse) items.get(position);
            viewHolder.albumDetail = response;
            // Concatenation turns the value into a CharSequence, so setText shows the number
            // instead of taking it as a string resource id.
            viewHolder.currentIndexText.setText("" + response.getPosition());
            viewHolder.totalCountText.setText("/" + response.getTotal());
            viewHolder.columnTitle.setText(response.title);
            viewHolder.courseInfoText.setText(response.subtitle);
            viewHolder.columnDescText.setText(response.desc);

            // Timeline connectors: the first course (position 1) hides the line above and the last
            // (position equal to total) hides the line below. INVISIBLE keeps their space so the
            // layout does not shift, and a series with a total of 1 hides both.
            if (response.getPosition() == 1) {
                viewHolder.topLine.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.topLine.setVisibility(View.VISIBLE);
            }
            if (response.getPosition() == response.getTotal()) {
                viewHolder.bottomLine.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.bottomLine.setVisibility(View.VISIBLE);
            }
            // The status checks run in order: offline comes before everything else, then bought
            // and started, then not bought, and the final else means bought but not started. A
            // course that is offline and bought still gets the offline layout.
            if (response.isOffline) {
                //下线
                viewHolder.itemButton.setVisibility(View.VISIBLE);
                viewHolder.finishedText.setVisibility(View.VISIBLE);
                viewHolder.studentCountText.setVisibility(View.VISIBLE);
                viewHolder.finishedProgress.setVisibility(View.GONE);
                viewHolder.priceText.setVisibility(View.GONE);
                viewHolder.finishedText.setText("预计上线时间:");
                // getDimension returns pixels, so the size is applied in PX units and is not
                // scaled a second time.
                viewHolder.studentCountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.size_14sp));
                viewHolder.finishedText.setTextColor(Color.parseColor("#CCCCCC"));
                viewHolder.studentCountText.setText(dateFormat.format(response.startDate));
                viewHolder.studentCountText.setTextColor(Color.parseColor("#999999"));
                viewHolder.itemButton.setText("课程未上线");
                viewHolder.itemButton.setTextColor(Color.parseColor("#CCCCCC"));
                // The offline and waiting states build a new white drawable with a 1 dp stroke in
                // the same color as the text on every bind. It replaces whatever selector
                // background a recycled button still had.
                RoundCornerDrawable drawable = new RoundCornerDrawable(Color.WHITE);
                drawable.setStrokeWidth(CommonUtils.dpToPx(1));
                drawable.setStrokeColor(Color.parseColor("#CCCCCC"));
                viewHolder.itemButton.setBackgroundDrawable(drawable);
                viewHolder.itemRoot.setOnClickListener(viewHolder.detailClickListener);
                viewHolder.itemButton.setOnClickListener(viewHolder.detailClickListener);
                viewHolder.superFreeIcon.setVisibility(View.GONE);
            } else if (response.hasStarted && response.hasBought) {
                //已购买已开课
                viewHolder.itemButton.setVisibility(View.VISIBLE);
                viewHolder.finishedText.setVisibility(View.VISIBLE);
                viewHolder.studentCountText.setVisibility(View.GONE);
                viewHolder.finishedProgress.setVisibility(View.VISIBLE);
                viewHolder.priceText.setVisibility(View.GONE);
                viewHolder.finishedText.setText("当前进度" + response.index + "/" + response.length);
                // Max is set before progress because ProgressBar clamps progress to the current
                // max. For example, index 5 of length 10 on a view recycled from a row with max 3
                // would show 3 if the order were reversed.
                viewHolder.finishedProgress.setMax(response.length);
                viewHolder.finishedProgress.setProgress(response.index);
                viewHolder.itemButton.setClickable(true);
                viewHolder.itemButton.setFocusable(true);
                viewHolder.itemButton.setFocusableInTouchMode(true);
                viewHolder.itemButton.setText("进入学习");
                viewHolder.itemButton.setTextColor(activity.getResources().getColorStateList(R.color.textcolor_white_seletor));
                viewHolder.itemButton.setBackground(activity.getResources().getDrawable(R.drawable.common_white_selector));
                viewHolder.itemRoot.setOnClickListener(viewHolder.detailClickListener);
                // Only this state sends the button to StudyActivity; tapping the row itself still
                // opens the detail page.
                viewHolder.itemButton.setOnClickListener(viewHolder.studyClickListener);
                viewHolder.superFreeIcon.setVisibility(View.GONE);
            } else if (!response.hasBought) {
                //未购买
                viewHolder.itemButton.setVisibility(View.VISIBLE);
                viewHolder.finishedText.setVisibility(View.GONE);
                viewHolder.studentCountText.setVisibility(View.VISIBLE);
                viewHolder.finishedProgress.setVisibility(View.GONE);
                viewHolder.priceText.setVisibility(View.VISIBLE);
                // An original price of zero or less shows the free label; otherwise the value goes
                // through CommonUtils.formatCentsToYuan after a yuan sign.
                if (response.originalPrice <= 0) {
                    viewHolder.priceText.setText("免费");
                } else {
                    viewHolder.priceText.setText("¥ " + CommonUtils.formatCentsToYuan(response.originalPrice));
                }
                viewHolder.studentCountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.size_12sp));
                viewHolder.studentCountText.setText("已有" + response.boughtCount + "位学员报名");
                viewHolder.studentCountText.setTextColor(Color.parseColor("#CCCCCC"));
                // hasExpired is a nullable Boolean, so each check tests for null first, and null
                // counts as neither expired nor unexpired. In mode 1 with an unexpired course, a
                // started course gets the free-study label and an unstarted one gets a greyed
                // waiting label. Every other case falls to view details, and all three open the
                // detail page.
                if (purchaseMode == 1 && response.hasStarted && response.hasExpired != null && !response.hasExpired) {
                    viewHolder.itemButton.setText("免费学习");
                    viewHolder.itemButton.setTextColor(activity.getResources().getColorStateList(R.color.textcolor_white_seletor));
                    viewHolder.itemButton.setBackground(activity.getResources().getDrawable(R.drawable.common_white_selector));
                    viewHolder.itemRoot.setOnClickListener(viewHolder.detailClickListener);
                    viewHolder.itemButton.setOnClickListener(viewHolder.detailClickListener);
                } else if (purchaseMode == 1 && response.hasExpired != null && !response.hasExpired) {
                    //没开课
                    viewHolder.itemButton.setText("等待开课");
                    viewHolder.itemButton.setTextColor(Color.parseColor("#CCCCCC"));
                    RoundCornerDrawable drawable = new RoundCornerDrawable(Color.WHITE);
                    drawable.setStrokeWidth(CommonUtils.dpToPx(1));
                    drawable.setStrokeColor(Color.parseColor("#CCCCCC"));
                    viewHolder.itemButton.setBackgroundDrawable(drawable);
                    viewHolder.itemRoot.setOnClickListener(viewHolder.detailClickListener);
                    viewHolder.itemButton.setOnClickListener(viewHolder.detailClickListener);
                } else {
                    //查看详情
                    viewHolder.itemButton.setText("查看详情");
                    viewHolder.itemButton.setTextColor(activity.getResources().getColorStateList(R.color.textcolor_white_seletor));
                    viewHolder.itemButton.setBackground(activity.getResources().getDrawable(R.drawable.common_white_selector));
                    viewHolder.itemRoot.setOnClickListener(viewHolder.detailClickListener);
                    viewHolder.itemButton.setOnClickListener(viewHolder.detailClickListener);
                }
                // The tag is chosen apart from the button: mode 2 with hasExpired true shows the
                // expired tag, mode 1 with hasExpired false shows the active tag, and anything
                // else hides it. For example, mode 2 with hasExpired false shows no tag and the
                // view-details button.
                if (purchaseMode == 2
                        && response.hasExpired != null && response.hasExpired) {
                    //superFree已过期
                    viewHolder.superFreeIcon.setVisibility(View.VISIBLE);
                    viewHolder.superFreeIcon.setImageDrawable(ContextCompat.getDrawable(parent.getContext(), R.drawable.icon_superfree_expired_tag));
                } else if (purchaseMode == 1
                        && response.hasExpired != null && !response.hasExpired) {
                    //有superfree
                    viewHolder.superFreeIcon.setVisibility(View.VISIBLE);
                    viewHolder.superFreeIcon.setImageDrawable(ContextCompat.getDrawable(parent.getContext(), R.drawable.icon_superfree_tag));
                } else {
                    viewHolder.superFreeIcon.setVisibility(View.GONE);
                }
            } else {
                //已购买,未开课
                viewHolder.itemButton.setVisibility(View.VISIBLE);
                viewHolder.finishedText.setVisibility(View.VISIBLE);
                viewHolder.studentCountText.setVisibility(View.VISIBLE);
                viewHolder.finishedProgress.setVisibility(View.GONE);
                viewHolder.priceText.setVisibility(View.GONE);
                viewHolder.finishedText.setText("开课时间:");
                viewHolder.finishedText.setTextColor(Color.parseColor("#CCCCCC"));
                viewHolder.studentCountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.size_14sp));
                viewHolder.studentCountText.setText(dateFormat.format(response.startDate));
                viewHolder.studentCountText.setTextColor(Color.parseColor("#FFAF0A"));
                viewHolder.itemButton.setText("等待开课");
                viewHolder.itemButton.setTextColor(Color.parseColor("#CCCCCC"));
                RoundCornerDrawable drawable = new RoundCornerDrawable(Color.WHITE);
                drawable.setStrokeWidth(CommonUtils.dpToPx(1));
                drawable.setStrokeColor(Color.parseColor("#CCCCCC"));
                viewHolder.itemButton.setBackgroundDrawable(drawable);
                viewHolder.itemRoot.setOnClickListener(viewHolder.detailClickListener);
                viewHolder.itemButton.setOnClickListener(viewHolder.detailClickListener);
                viewHolder.superFreeIcon.setVisibility(View.GONE);
            }
        } else if (type == 1) {
            // The header's package item is kept on the holder so buyClickListener opens the
            // purchase dialog for this package.
            final VocabularySeriesActivity.PackageItem series = (VocabularySeriesActivity.PackageItem) items.get(position);
            viewHolder.headerTitleText.setText(series.packageData.title);
            viewHolder.headerDescText.setText(series.packageData.desc);
            viewHolder.series = series;
            viewHolder.headerBuyLayout.setOnClickListener(viewHolder.buyClickListener);
            // A bought package hides the buy area with INVISIBLE, so its space stays.
            if (series.packageData.hasBought) {
                viewHolder.headerBuyLayout.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.headerBuyLayout.setVisibility(View.VISIBLE);
                viewHolder.headerBuyLayout.setOnClickListener(viewHolder.buyClickListener);
                viewHolder.headerBuyText.setText("一键购买");
                // The saving is computed in float math and then truncated to an int, and the
                // originalPrice > 0 check keeps the division defined. Example: price 6900 against
                // 9900 gives 100 − 69.69 = 30.30, shown as 30%; price 995 against 1000 gives 0.5,
                // which truncates to 0, so the label is hidden.
                if (series.packageData.originalPrice > series.packageData.price && series.packageData.originalPrice > 0) {
                    int percent = (int) (100.0F - series.packageData.price * 100.0F / series.packageData.originalPrice);
                    if (percent > 0) {
                        viewHolder.headerSaveText.setVisibility(View.VISIBLE);
                        viewHolder.headerSaveText.setText("节省" + percent + "%");
                    } else {
                        viewHolder.headerSaveText.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.headerSaveText.setVisibility(View.GONE);
                }
            }
        }
        return convertView;
    }

    /**
     * Copies the elements into the adapter's own list, so later changes to newItems are not seen,
     * then asks the list to rebind.
     */
    public void replaceItems(ArrayList newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    /**
     * 设置购买模式
     */
    public void setPurchaseMode(int purchaseMode) {
        // Rebinds because the mode decides the button labels and tags of unbought course rows.
        this.purchaseMode = purchaseMode;
        notifyDataSetChanged();
    }

    /**
     * No rebind is needed, since sourceId is read only when a detail click happens.
     */
    public void setSourceId(long sourceId) {
        this.sourceId = sourceId;
    }

    /**
     * A non-static inner class, so its listeners can reach the adapter's activity and sourceId.
     * There is one holder per inflated view; albumDetail and series are overwritten on each bind
     * and read when a click fires.
     */
    private class VocabularySeriesViewHolder {
        TextView currentIndexText;
        TextView totalCountText;
        View topLine;
        View bottomLine;
        TextView columnTitle;
        TextView courseInfoText;
        TextView columnDescText;
        TextView itemButton;
        TextView finishedText;
        ProgressBar finishedProgress;
        TextView priceText;
        TextView studentCountText;
        ImageView superFreeIcon;
        RelativeLayout itemRoot;
        AlbumDetailResponse albumDetail;
        VocabularySeriesActivity.PackageItem series;

        TextView headerTitleText;
        TextView headerDescText;
        LinearLayout headerBuyLayout;
        TextView headerBuyText;
        TextView headerSaveText;

        View.OnClickListener buyClickListener = new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // The stored login token (store "last_login", key "token") decides the path: a
                // null or empty token sends the user to log in first, otherwise the purchase
                // dialog opens for the holder's package.
                String accessToken = SharedPrefsStore.getInstance().getString("last_login", "token", "");
                if (accessToken == null || accessToken.length() <= 0) {
                    Intent intent = new Intent(activity, LoginFirstActivity.class);
                    activity.startActivity(intent);
                } else {
                    PurchaseDialog dialog = new PurchaseDialog(activity, series.packageData);
                    dialog.show();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        };

        //进入学习
        View.OnClickListener studyClickListener = new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Opens StudyActivity for the holder's current course; the -1 and false arguments
                // are passed as they stand.
                StudyActivity.startStudyActivity(activity, -1, albumDetail.id, false);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        };

        //进入详情页
        View.OnClickListener detailClickListener = new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Opens course detail with the course id, its package id and the adapter's
                // sourceId, all read at tap time.
                CourseDetailActivity.startCourseDetailActivityUseSensors(activity, albumDetail.id, albumDetail.getPackageId(), sourceId);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        };
    }
}
