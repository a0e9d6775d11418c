/*
 * Binds a list of book albums' course groups into rows, one row per item, where the first course
 * is shown either as a large audio card or as a plain text row and every later course is appended
 * as a text sub-row. Each bind reads the membership state in vip, each item's free flag and the
 * shared audio service state (cached progress, current track, play state) to choose badges, point
 * labels and the play button's look. Click handlers read vip, albumId and the holder's isFree at
 * click time, so setVip and setAlbumId affect later clicks without a rebind. Playback uses the
 * ordered lists from getMusicList or getFreeMusicList together with the index that locateCourse
 * writes into the course.
 */
package com.welrovex.danke.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.BrowseActivity;
import com.welrovex.danke.bean.AudioDataPositionBean;
import com.welrovex.danke.bean.AudioNoSerBean;
import com.welrovex.danke.bean.AudioSerBean;
import com.welrovex.danke.bean.BookVerifyBean;
import com.welrovex.danke.bean.BookVip;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.global.BookVipExpiredDialog;
import com.welrovex.danke.net.data.GetHomePageData.HomePageData.BookBean.BookBeanItem;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.DateUtils;
import com.welrovex.danke.widget.audio.AudioServiceClient;
import com.welrovex.danke.widget.selectRound.RoundedImageView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;

/**
 * Adapter for a ListView-style container; the hosting code sets data through setBookItems,
 * setAlbumId and setVip, and refresh re-renders play state after audio changes.
 */
public class BookCourseAdapter extends BaseAdapter {
    /**
     * Adapter-owned list; setBookItems copies entries into it, so later changes to the caller's
     * list do not show up until it is passed in again.
     */
    private ArrayList<BookBeanItem>items = new ArrayList<>();
    /**
     * Five card backgrounds, picked by row position modulo 5 so neighbouring audio cards differ.
     */
    private int []itemBackgrounds = new int[]{
            R.drawable.bg_book_course_item1,
            R.drawable.bg_book_course_item2,
            R.drawable.bg_book_course_item3,
            R.drawable.bg_book_course_item4,
            R.drawable.bg_book_course_item5
    };
    /**
     * Null means no membership record; non-null with hasExpired set means an expired member, and
     * the two cases get different messages on a denied click.
     */
    private BookVip vip;
    /**
     * Passed through to the browse screen when a course is opened.
     */
    private String albumName;
    /**
     * Read only inside click handlers, so its value when the user taps is what gets sent.
     */
    private long albumId;

    @Override
    public int getCount() {
        // One row per book item, not per course.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        final ViewHolder h;
        View view;
        if (convertView == null) {
            // Inflated with no parent, so any layout params on the layout's root are not applied
            // from the parent here.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_book_courses_list, null);
            h = new ViewHolder();
            h.itemsLayout = (LinearLayout) view.findViewById(R.id.ibcl_ll_items);
            h.videoLayout = (LinearLayout) view.findViewById(R.id.ibcl_ll_video);
            // Minimum card height follows the screen width: the width minus two 20dp margins,
            // scaled by 106/280, plus two 5dp shadows. If the width were 1080 and dpToPx gave 60
            // and 15, this is (1080 - 120) * 106 / 280 + 30 = 363 + 30 = 393; multiplying before
            // dividing keeps integer precision.
            h.videoLayout.setMinimumHeight((CommonUtils.getScreenSize()[0] - CommonUtils.dpToPx(20.0F) * 2) * 106 / 280 + CommonUtils.dpToPx(5.0F) * 2);
            h.videoBg = (RoundedImageView) view.findViewById(R.id.ibcl_ll_video_bg);
            h.videoBg.setCornerRadius(CommonUtils.dpToPx(8.0F));

            // The card background with its soft shadow is built once per inflated view and kept
            // through recycling.
            RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.ibcl_ll_content);
            RoundCornerDrawable drawable = new RoundCornerDrawable(Color.WHITE);
            drawable.setType(0);
            drawable.setCorner(CommonUtils.dpToPx(8.0F));
            drawable.setShaderWidth(CommonUtils.dpToPx(5.0F));
            drawable.setShaderColors(Color.parseColor("#55EBEDEF"), parent.getContext().getResources().getColor(R.color.page_bg_color));
            rl.setBackgroundDrawable(drawable);

            h.titleView = (TextView) view.findViewById(R.id.ibcl_tv_title);
            h.timeView = (TextView) view.findViewById(R.id.ibcl_tv_time);
            h.pointView = (TextView) view.findViewById(R.id.ibcl_tv_point);
            h.playStateIcon = (ImageView) view.findViewById(R.id.ibcl_iv_play_state);
            h.playStateFrame = (LinearLayout) view.findViewById(R.id.ibcl_frame_play_state);
            h.playStateText = (TextView) view.findViewById(R.id.ibcl_tv_play_state);
            h.vipView = (TextView) view.findViewById(R.id.ibcl_tv_vip);
            h.descView = (TextView) view.findViewById(R.id.ibcl_tv_desc);
            h.lineTop = (ImageView) view.findViewById(R.id.ibcl_line_top);
            h.lineBottom = (ImageView) view.findViewById(R.id.ibcl_line_bottom);
            h.pointIcon = (ImageView) view.findViewById(R.id.ibcl_point);
            // Grey dot with a white 2dp ring used as the timeline marker.
            RoundCornerDrawable pointD = new RoundCornerDrawable(Color.parseColor("#FFC7CAD0"));
            pointD.setStrokeWidth(CommonUtils.dpToPx(2.0F));
            pointD.setStrokeColor(Color.WHITE);
            h.pointIcon.setImageDrawable(pointD);
            view.setTag(h);
        } else {
            view = convertView;
            h = (ViewHolder) convertView.getTag();
        }
        // A recycled row still holds the sub-rows of the position it showed before, so they are
        // cleared before new ones are added.
        h.itemsLayout.removeAllViews();

        // The last row hides its bottom connector so the timeline ends at the final item.
        if (position == getCount() - 1) {
            h.lineBottom.setVisibility(View.INVISIBLE);
        } else {
            h.lineBottom.setVisibility(View.VISIBLE);
        }
        final ArrayList<BookBeanItem.CourseBean> courses = items.get(position).courses;
        // An item counts as free only when its first course is free; an empty course list makes it
        // not free. The flag lives on the holder so click handlers see the value from the most
        // recent bind.
        h.isFree = courses.size() > 0 && courses.get(0).isFree;
        // A current member sees no badge; everyone else sees the free-trial badge or the
        // members-only badge.
        if (vip != null && !vip.hasExpired) {
            h.vipView.setVisibility(View.GONE);
        } else {
            h.vipView.setVisibility(View.VISIBLE);
            if (h.isFree) {
                h.vipView.setBackgroundDrawable(ContextCompat.getDrawable(parent.getContext(), R.drawable.bg_book_course_free));
                h.vipView.setText("免费试听");
            } else {
                h.vipView.setBackgroundDrawable(ContextCompat.getDrawable(parent.getContext(), R.drawable.bg_book_course_vip));
                h.vipView.setText("会员专享");
            }
        }
        // With no courses the audio card is hidden; otherwise the first course decides whether it
        // shows.
        if (courses.isEmpty()) {
            h.videoLayout.setVisibility(View.GONE);
        }
        for (int i = 0; i < courses.size(); i++) {
            final BookBeanItem.CourseBean course = courses.get(i);
            if (i == 0) {
                if (course.audio != null) {
                    // Example: position 7 gives index 2, the third background.
                    int size = position % 5;
                    h.videoBg.setImageDrawable(ContextCompat.getDrawable(parent.getContext(), itemBackgrounds[size]));
                    h.videoLayout.setVisibility(View.VISIBLE);
                    // The card click opens the audio browse screen with the full list for members
                    // or the free list for free items; otherwise an expired member gets the
                    // renewal dialog and a user with no membership record gets a toast.
                    h.videoLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @SensorsDataInstrumented
                        public void onClick(View v) {
                            if (vip != null && !vip.hasExpired) {
                                BrowseActivity.audioStartBrowseActivity(v.getContext(), course.id, albumId, albumName, course.title, BrowseActivity.genSensorsContentByAlbumType("BOOK"), BrowseActivity.genSensorsTypeByAlbumType("BOOK"), "BOOK", getMusicList(items));
                                Intent intent = new Intent();
                                // After opening the screen a start-study broadcast carries the
                                // album, course, type and, when present, the audio url.
                                intent.setAction("com.welrovex.danke.startstudy");
                                intent.putExtra("albumId", albumId);
                                intent.putExtra("courseId", course.id);
                                intent.putExtra("type", "BOOK");
                                if (course.audio != null) {
                                    intent.putExtra("url", course.audio.url);
                                }
                                v.getContext().sendBroadcast(intent);
                            } else if (h.isFree) {
                                BrowseActivity.audioStartBrowseActivity(v.getContext(), course.id, albumId, albumName, course.title, BrowseActivity.genSensorsContentByAlbumType("BOOK"), BrowseActivity.genSensorsTypeByAlbumType("BOOK"), "BOOK", getFreeMusicList(items));
                                Intent intent = new Intent();
                                intent.setAction("com.welrovex.danke.startstudy");
                                intent.putExtra("albumId", albumId);
                                intent.putExtra("courseId", course.id);
                                intent.putExtra("type", "BOOK");
                                if (course.audio != null) {
                                    intent.putExtra("url", course.audio.url);
                                }
                                v.getContext().sendBroadcast(intent);
                            } else {
                                if (vip != null) {
                                    BookVipExpiredDialog vipExpiredDialog = new BookVipExpiredDialog(parent.getContext(), vip);
                                    vipExpiredDialog.show();
                                } else {
                                    T.showShort(parent.getContext(), "会员资格已到期，请进入会员中心续期");
                                }
                            }
                            // The tracking call runs whichever branch was taken.
                            SensorsDataAutoTrackHelper.trackViewOnClick(v);
                        }
                    });

                    h.titleView.setText(course.title);
                    if (TextUtils.isEmpty(course.subtitle)) {
                        h.descView.setVisibility(View.GONE);
                    } else {
                        h.descView.setVisibility(View.VISIBLE);
                        h.descView.setText(course.subtitle);
                    }

                    // The duration is multiplied by 1000 before formatting, so 95 becomes 95000.
                    h.timeView.setText("时长: " + DateUtils.formatDurationPadded(course.audio.duration * 1000));

                    AudioSerBean audioSerBean = AudioServiceClient.getAudioSerBean();
                    // This branch runs only when the first course has audio, so locateCourse
                    // returns that same first course, now carrying indexList and freeIndexList for
                    // this position.
                    final BookBeanItem.CourseBean localCourse = locateCourse(position);
                    AudioNoSerBean audioNoSerBean = AudioServiceClient.getAudioNoSerBean();
                    BookVerifyBean bookVerify = null;
                    // A verification record is only looked up when the no-service audio bean is
                    // present.
                    if (EmptyUtils.isNotEmpty(audioNoSerBean)) {
                        bookVerify = audioNoSerBean.getBookVerify(localCourse.audio.courseId);
                    }
                    // The points pill shows if any of three counts is positive. The verification
                    // record's points win over the course's own pointsGot, which wins over
                    // pointsLeft; e.g. 0, 0 and 5 give the grey "can earn 5" style.
                    if ((bookVerify != null && bookVerify.pointsGot > 0) || localCourse.audio.pointsLeft > 0 || localCourse.audio.pointsGot > 0) {
                        h.pointView.setVisibility(View.VISIBLE);
                        if (bookVerify != null && bookVerify.pointsGot > 0) {
                            h.pointView.setText("已获得" + bookVerify.pointsGot + "积分");
                            h.pointView.setTextColor(Color.parseColor("#FFFFAF0A"));
                            RoundCornerDrawable pointBackgroud = new RoundCornerDrawable(Color.WHITE);
                            pointBackgroud.setType(0);
                            pointBackgroud.setCorner(CommonUtils.dpToPx(2.0F));
                            pointBackgroud.setStrokeWidth(CommonUtils.dpToPx(1.0F));
                            pointBackgroud.setStrokeColor(Color.parseColor("#FFFFAF0A"));
                            h.pointView.setBackgroundDrawable(pointBackgroud);
                        } else if (localCourse.audio.pointsGot > 0) {
                            h.pointView.setText("已获得" + localCourse.audio.pointsGot + "积分");
                            h.pointView.setTextColor(Color.parseColor("#FFFFAF0A"));
                            RoundCornerDrawable pointBackgroud = new RoundCornerDrawable(Color.WHITE);
                            pointBackgroud.setType(0);
                            pointBackgroud.setCorner(CommonUtils.dpToPx(2.0F));
                            pointBackgroud.setStrokeWidth(CommonUtils.dpToPx(1.0F));
                            pointBackgroud.setStrokeColor(Color.parseColor("#FFFFAF0A"));
                            h.pointView.setBackgroundDrawable(pointBackgroud);
                        } else {
                            h.pointView.setText("收听可得" + localCourse.audio.pointsLeft + "积分");
                            h.pointView.setTextColor(Color.parseColor("#BBBBBB"));
                            RoundCornerDrawable pointBackgroud = new RoundCornerDrawable(Color.WHITE);
                            pointBackgroud.setType(0);
                            pointBackgroud.setCorner(CommonUtils.dpToPx(2.0F));
                            pointBackgroud.setStrokeWidth(CommonUtils.dpToPx(1.0F));
                            pointBackgroud.setStrokeColor(Color.parseColor("#DDDDDD"));
                            h.pointView.setBackgroundDrawable(pointBackgroud);
                        }
                    } else {
                        h.pointView.setVisibility(View.GONE);
                    }

                    // The idle label is built from cached progress: no audio bean or no cache
                    // entry gives the play label, a completed entry gives the finished label, and
                    // otherwise a non-zero percent shows as e.g. 37%; 0% falls back to the play
                    // label.
                    SpannableStringBuilder ssb = new SpannableStringBuilder();
                    if (!EmptyUtils.isNotEmpty(audioSerBean) || !EmptyUtils.isNotEmpty(audioSerBean.getCachePos(localCourse.audio.url, localCourse.audio.courseId))) {
                        ssb.append("播放");
                    } else {
                        AudioDataPositionBean cachePos = audioSerBean.getCachePos(localCourse.audio.url, localCourse.audio.courseId);
                        if (cachePos.isComplet) {
                            ssb.append("已听完");
                        } else {
                            int progressInt = cachePos.getPercent();
                            if (progressInt != 0) {
                                ssb.append("已听" + progressInt + "%");
                            } else {
                                ssb.append("播放");
                            }
                        }
                    }
                    // Only the course that is the current audio gets a pause state; if it is
                    // loaded but paused it shows the same idle label as any other course.
                    if (CommonUtils.isCurrentAudioPlaying(localCourse.audio.url, localCourse.audio.courseId)) {

                        if (AudioServiceClient.isPlaying()) {

                            h.playStateText.setText("暂停");
                            h.playStateIcon.setImageResource(R.drawable.icon_book_course_player_pause);
                            h.playStateText.setTextColor(Color.WHITE);
                            h.playStateFrame.setBackground(h.playingBackground);
                        } else {

                            h.playStateText.setText(ssb);
                            h.playStateIcon.setImageResource(R.drawable.icon_book_course_player_play);
                            h.playStateText.setTextColor(Color.parseColor("#FFAF0A"));
                            h.playStateFrame.setBackgroundDrawable(h.defaultBackground);
                        }
                        h.playStateFrame.setOnClickListener(new View.OnClickListener() {
                            @Override
                            @SensorsDataInstrumented
                            public void onClick(View v) {
                                // For the current course a tap only toggles playback, and only
                                // when the user may play and the queue is not empty; a user
                                // without access gets no dialog here.
                                if (vip != null && !vip.hasExpired || h.isFree) {
                                    if (AudioServiceClient.getQueueSize() != 0) {
                                        AudioServiceClient.togglePlayback();
                                    }
                                }
                                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                            }
                        });
                    } else {
                        h.playStateText.setText(ssb);
                        h.playStateIcon.setImageResource(R.drawable.icon_book_course_player_play);
                        h.playStateText.setTextColor(Color.parseColor("#FFAF0A"));
                        h.playStateFrame.setBackgroundDrawable(h.defaultBackground);
                        h.playStateFrame.setOnClickListener(new View.OnClickListener() {
                            @Override
                            @SensorsDataInstrumented
                            public void onClick(View v) {
                                // For a course that is not current, a tap starts playback of the
                                // whole list at indexList for members or the free list at
                                // freeIndexList for free items, so these indices must match the
                                // order those lists are built in.
                                if (vip != null && !vip.hasExpired) {
                                    AudioServiceClient.playList(getMusicList(items), localCourse.indexList);
                                } else if (h.isFree) {
                                    AudioServiceClient.playList(getFreeMusicList(items), localCourse.freeIndexList);
                                } else {
                                    if (vip != null) {
                                        BookVipExpiredDialog vipExpiredDialog = new BookVipExpiredDialog(v.getContext(), vip);
                                        vipExpiredDialog.show();
                                    } else {
                                        T.showShort(parent.getContext(), "会员资格已到期，请进入会员中心续期");
                                    }
                                }
                                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                            }
                        });
                    }
                } else {
                    // A first course without audio is drawn like a later course, as a bold text
                    // sub-row, and the audio card is hidden.
                    h.videoLayout.setVisibility(View.GONE);
                    final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_book_course_items, null);
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    itemView.setLayoutParams(p);
                    h.itemsLayout.addView(itemView, p);
                    TextView titleView = (TextView) itemView.findViewById(R.id.ibci_tv_title);
                    titleView.getPaint().setFakeBoldText(true);
                    titleView.setText(course.title);
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @SensorsDataInstrumented
                        public void onClick(View v) {
                            // Members and free items open the regular browse screen; access is
                            // decided by the item's first course, not by this course.
                            if (vip != null && !vip.hasExpired || h.isFree) {
                                BrowseActivity.startBrowseActivity(itemView.getContext(), course.id, albumId, albumName, course.title, "听好书", "普通课", "BOOK");
                                Intent intent = new Intent();
                                intent.setAction("com.welrovex.danke.startstudy");
                                intent.putExtra("albumId", albumId);
                                intent.putExtra("courseId", course.id);
                                intent.putExtra("type", "BOOK");
                                if (course.audio != null) {
                                    intent.putExtra("url", course.audio.url);
                                }
                                itemView.getContext().sendBroadcast(intent);
                            } else {
                                if (vip != null) {
                                    BookVipExpiredDialog vipExpiredDialog = new BookVipExpiredDialog(parent.getContext(), vip);
                                    vipExpiredDialog.show();
                                } else {
                                    T.showShort(parent.getContext(), "会员资格已到期，请进入会员中心续期");
                                }
                            }
                            SensorsDataAutoTrackHelper.trackViewOnClick(v);
                        }
                    });
                }
            } else {
                // A 1px divider goes before each later course; the first divider (i == 1) has 5dp
                // margins on both sides, and from i == 2 on the left margin is 25dp to indent it.
                View line = new View(parent.getContext());
                line.setBackgroundColor(Color.parseColor("#E3E4E7"));
                LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                if (i > 1) {
                    lineParams.leftMargin = CommonUtils.dpToPx(25.0F);
                    lineParams.rightMargin = CommonUtils.dpToPx(5.0F);
                } else {
                    lineParams.leftMargin = CommonUtils.dpToPx(5.0F);
                    lineParams.rightMargin = CommonUtils.dpToPx(5.0F);
                }
                line.setLayoutParams(lineParams);
                h.itemsLayout.addView(line, lineParams);

                final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_book_course_items, null);
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                itemView.setLayoutParams(p);
                h.itemsLayout.addView(itemView, p);
                TextView titleView = (TextView) itemView.findViewById(R.id.ibci_tv_title);
                titleView.setText(course.title);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v) {

                        // Same access rule as the first course: a current membership or a free
                        // item.
                        if (vip != null && !vip.hasExpired || h.isFree) {
                            BrowseActivity.startBrowseActivity(itemView.getContext(), course.id, albumId, albumName, course.title, "听好书", "普通课", "BOOK");
                            Intent intent = new Intent();
                            intent.setAction("com.welrovex.danke.startstudy");
                            intent.putExtra("albumId", albumId);
                            intent.putExtra("courseId", course.id);
                            intent.putExtra("type", "BOOK");
                            if (course.audio != null) {
                                intent.putExtra("url", course.audio.url);
                            }
                            itemView.getContext().sendBroadcast(intent);
                        } else {
                            if (vip != null) {
                                BookVipExpiredDialog vipExpiredDialog = new BookVipExpiredDialog(itemView.getContext(), vip);
                                vipExpiredDialog.show();
                            } else {
                                T.showShort(parent.getContext(), "会员资格已到期，请进入会员中心续期");
                            }
                        }
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
            }
        }
        return view;
    }

    /**
     * The album name is stored even when items is null, but the list is kept and no refresh
     * happens in that case.
     */
    public void setBookItems(ArrayList<BookBeanItem> items, String albumName) {
        this.albumName = albumName;
        if (items != null) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }
    }

    /**
     * No refresh is needed because the id is only read when a row is clicked.
     */
    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    /**
     * Caches the row's views and two per-row backgrounds so recycling avoids repeated lookups and
     * allocations.
     */
    private class ViewHolder {
        private LinearLayout itemsLayout;
        private LinearLayout videoLayout;
        private RoundedImageView videoBg;
        private LinearLayout playStateFrame;
        private TextView playStateText;
        private ImageView playStateIcon;
        private TextView titleView;
        private TextView descView;
        private TextView timeView;
        private TextView pointView;
        private TextView vipView;
        private ImageView lineTop;
        private ImageView lineBottom;
        private ImageView pointIcon;

        /**
         * Orange fill used while this row's audio is playing.
         */
        private RoundCornerDrawable playingBackground = new RoundCornerDrawable(Color.parseColor("#FFAF0A"));
        /**
         * White fill with an orange outline for the idle play button; the outline is set in the
         * constructor.
         */
        private RoundCornerDrawable defaultBackground = new RoundCornerDrawable(Color.WHITE);

        /**
         * Rewritten on every bind and read by this row's click handlers.
         */
        private boolean isFree = false;

        public ViewHolder() {
            defaultBackground.setStrokeWidth(CommonUtils.dpToPx(1.0F));
            defaultBackground.setStrokeColor(Color.parseColor("#FFAF0A"));
        }
    }

    /**
     * Rebinding re-reads the play state and cached progress from the audio service.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    // Returns the first audio course of the item at position, numbering the audio courses
    // (and the free ones separately) of all items up to it along the way.
    private BookBeanItem.CourseBean locateCourse(int position) {
        // Walks items and their courses in the same order as getMusicList and getFreeMusicList,
        // counting only courses with audio.
        BookBeanItem.CourseBean course = null;
        int coursePosition = 0;
        int freeCoursePosition = 0;
        for (int i = 0; i < items.size(); i++) {
            final BookBeanItem bookBeanItem = items.get(i);
            ArrayList<BookBeanItem.CourseBean> courses = bookBeanItem.courses;
            for (int k = 0; k < courses.size(); k++) {
                 BookBeanItem.CourseBean course1 = courses.get(k);
                 if (course1.audio != null) {
                     // Freeness comes from the item's first course, so every audio course of a
                     // free item joins the free count.
                     if (courses.get(0).isFree) {
                         // The free number is assigned before the position check, so the returned
                         // course also gets its freeIndexList. It counts audio courses of items
                         // whose first course is free, across all earlier items and this one.
                         course1.freeIndexList = freeCoursePosition;
                         freeCoursePosition++;
                     }
                     // Example: item 0 holds two audio courses and item 1 one audio course whose
                     // item is not free. For position 1, item 0 pushes coursePosition to 2 and
                     // freeCoursePosition to 2 only if item 0 is free, and item 1's course then
                     // gets indexList 2.
                     if (position == i) {
                         course1.indexList = coursePosition;
                         course = course1;
                         // Only the first audio course of the target item is returned; the outer
                         // check below then stops the scan.
                         break;
                     }
                     coursePosition ++;
                 }
            }
            if (course != null) {
                break;
            }
        }
        return course;
    }

    /**
     * Collects the audio of every course in items whose first course is free, skipping empty
     * course lists and courses with empty audio.
     */
    public ArrayList<MusicInfo> getFreeMusicList(ArrayList<BookBeanItem> items) {
        ArrayList<MusicInfo> audios = new ArrayList<>();
        for (final BookBeanItem bookBeanItem : items) {
            final ArrayList<BookBeanItem.CourseBean> courses = bookBeanItem.courses;
            if (!EmptyUtils.isEmpty(courses)) {
                for (int k = 0; k < courses.size(); k++) {
                    final BookBeanItem.CourseBean learnCourse = courses.get(k);
                    if (!EmptyUtils.isEmpty(learnCourse.audio) && courses.get(0).isFree) {
                        audios.add(learnCourse.audio);
                    }
                }
            }
        }
        return audios;
    }

    /**
     * Collects the audio of every course in every item in list order, which is the order indexList
     * counts in.
     */
    public ArrayList<MusicInfo> getMusicList(ArrayList<BookBeanItem> items) {
        ArrayList<MusicInfo> audios = new ArrayList<>();
        for (final BookBeanItem bookBeanItem : items) {
            final ArrayList<BookBeanItem.CourseBean> courses = bookBeanItem.courses;
            if (!EmptyUtils.isEmpty(courses)) {
                for (int k = 0; k < courses.size(); k++) {
                    final BookBeanItem.CourseBean learnCourse = courses.get(k);
                    if (!EmptyUtils.isEmpty(learnCourse.audio)) {
                        audios.add(learnCourse.audio);
                    }
                }
            }
        }
        return audios;
    }

    /**
     * Refreshes so badges and the click rules depend on the new membership at once.
     */
    public void setVip(BookVip vip) {
        this.vip = vip;
        notifyDataSetChanged();
    }
}
