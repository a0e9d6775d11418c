/*
 * Binds a list of HomePageBean rows to views, picking the layout from each bean's itemType. Type 7
 * rows show a free-class header: a cover image loaded with Glide, a title, an introduction and a
 * link that opens StudyAudioActivity for the album. Type 8 rows hand the whole bean to a
 * HomeFreeClassView. One holder class carries the view lookups for both layouts, and getView
 * stores it on the row view under a tag key that depends on the type, so a recycled view is reused
 * only for rows of its own type.
 */
package com.welrovex.danke.adapter;

import android.graphics.drawable.GradientDrawable;
import android.os.CountDownTimer;
import android.support.v4.view.ViewCompat;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.StudyAudioActivity;
import com.welrovex.danke.base.ItemListAdapter;
import com.welrovex.danke.bean.HomePageBean;
import com.welrovex.danke.net.data.GetFreeClassListData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.HomeFreeClassView;
import com.welrovex.danke.widget.HomePageBookView;
import com.welrovex.danke.widget.selectRound.CircleImageView;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class HomePageAdapter extends ItemListAdapter<HomePageBean> {
    private final SparseArray<CountDownTimer> countDownTimers = new SparseArray<>();
    private final SparseArray<HomePageBookView> bookViews = new SparseArray<>();
    private final String sourceName;

    public HomePageAdapter(String sourceName){
        this.sourceName = sourceName;
    }

    @Override
    public int getViewTypeCount() {
        // ListView requires every value returned by getItemViewType to lie between 0 and this
        // count minus one, so each bean's itemType must stay within 0 to 8.
        return 9;
    }

    @Override
    public int getItemViewType(int position) {
        // The row type comes straight from the bean, so the data source decides which layout each
        // position gets.
        HomePageBean entity = (HomePageBean) getItem(position);
        return entity.itemType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        HomePageHolder holder = null;
        // holders are cached per view type under a tag key offset by the type
        if (convertView == null || convertView.getTag(2131427328 + type) == null) {
            if (type == 7) {
                convertView = View.inflate(parent.getContext(), R.layout.home_page_item8_title, null);
                holder = new HomePageHolder(convertView);
            } else if (type == 8) {
                convertView = View.inflate(parent.getContext(), R.layout.home_page_item8_item, null);
                holder = new HomePageHolder(convertView);
            }
            convertView.setTag(2131427328 + type, holder);
        } else {
            holder = (HomePageHolder) convertView.getTag(2131427328 + type);
        }

        final HomePageBean entity = (HomePageBean) getItem(position);

        if (type == 7) {
            final GetFreeClassListData.FreeClassListData.FreeClassDataBean freeClass = (GetFreeClassListData.FreeClassListData.FreeClassDataBean) entity.object;
            // The light gray rounded background sits behind the avatar and shows while Glide loads
            // the picture.
            GradientDrawable gradientDrawable = CommonUtils.createCornerDrawable("#F5F5F5", 50);
            ViewCompat.setBackground(holder.h8Avatar, gradientDrawable);

            ((com.bumptech.glide.RequestBuilder) com.bumptech.glide.Glide.with(parent.getContext())
                    .load(freeClass.pic)
                    .dontAnimate()).into(holder.h8Avatar);

            holder.h8AlbumTitle.setText(freeClass.title);
            holder.h8Desc.setText(freeClass.introduction);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.h8FreeClassRoot.getLayoutParams();
            // Only the first header row gets a 20dp top gap. The margins are set in both branches
            // because the row view and its layout params may come from another position.
            if (entity.isFirstItem) {
                layoutParams.setMargins(CommonUtils.dpToPx(20), CommonUtils.dpToPx(20), CommonUtils.dpToPx(20), 0);
            } else {
                layoutParams.setMargins(CommonUtils.dpToPx(20), 0, CommonUtils.dpToPx(20), 0);
            }
            holder.h8FreeClassRoot.setLayoutParams(layoutParams);

            // A new listener is set on each bind, so the click opens the album of the row now
            // shown and not the album of the row the recycled view held before. The click is then
            // reported to the analytics helper.
            holder.h8LookAll.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    StudyAudioActivity.startFreeStudyAudioActivity(parent.getContext(), freeClass.albumId);
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        } else if (type == 8) {
            // Type 8 rows pass the entire bean, not just its object field, to the custom view,
            // which does its own binding.
            holder.h8FreeClassView.setDataBean(entity);
        }
        return convertView;
    }

    /**
     * Holds the lookups for every row layout in one class, so the same holder type fits whichever
     * layout was inflated. getView reads the h8t-backed fields for type 7 rows and h8FreeClassView
     * for type 8 rows.
     */
    private static class HomePageHolder {
        public LinearLayout openClassRoot;
        public TextView h7Tag;
        public TextView h7AlbumTitle;
        public TextView h7CourseTitle;
        public TextView h7TimeDesc;

        public CircleImageView h8Avatar;
        public LinearLayout h8FreeClassRoot;
        public TextView h8AlbumTitle;
        public TextView h8Desc;
        public TextView h8LookAll;

        public HomeFreeClassView h8FreeClassView;

        public HomePageHolder(View view) {
            openClassRoot = (LinearLayout) view.findViewById(R.id.h7_open_class_root);
            h7Tag = (TextView) view.findViewById(R.id.h7_tag);
            h7AlbumTitle = (TextView) view.findViewById(R.id.h7_album_title);
            h7CourseTitle = (TextView) view.findViewById(R.id.h7_course_title);
            h7TimeDesc = (TextView) view.findViewById(R.id.h7_time_desc);

            h8Avatar = (CircleImageView) view.findViewById(R.id.h8t_avatar);
            h8FreeClassRoot = (LinearLayout) view.findViewById(R.id.h8t_free_class_root);
            h8AlbumTitle = (TextView) view.findViewById(R.id.h8t_album_title);
            h8Desc = (TextView) view.findViewById(R.id.h8t_desc);
            h8LookAll = (TextView) view.findViewById(R.id.h8t_look_all);

            h8FreeClassView = (HomeFreeClassView) view.findViewById(R.id.h8i_freeclassview);
        }
    }
}
