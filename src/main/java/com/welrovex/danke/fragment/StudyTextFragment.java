/*
 * Shows an album's text courses in a list, with a header for picking a range of ten courses and
 * toggling the sort order, and a footer for the album's tip. onCreate reads the album from the
 * arguments, and onViewCreated then builds the list, the header, the footer and an id-to-course
 * index from that album. Tapping a course opens the reader for a logged-in user, or the login
 * screen otherwise. The text and audio sort flags live in StudyAudioActivity, so this fragment
 * restores the text order from there and also reads the audio order when it builds the playlist.
 * Mark updates from the player or the activity look a course up in the index, set its hasMarked
 * flag and refresh the adapter.
 */
package com.welrovex.danke.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.BrowseActivity;
import com.welrovex.danke.activity.LoginFirstActivity;
import com.welrovex.danke.activity.StudyAudioActivity;
import com.welrovex.danke.adapter.TextCourseAdapter;
import com.welrovex.danke.base.BaseLoadListFragment;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.util.AnalyticsTracker;
import com.welrovex.danke.util.LogUtils;
import com.welrovex.danke.global.AccountManager;
import com.welrovex.danke.net.data.GetAudioAlbumContentData;
import com.welrovex.danke.widget.CourseCountPopup;
import com.welrovex.danke.widget.audio.AudioPlayer;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.widget.scrollablelayoutlib.ScrollableHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StudyTextFragment extends BaseLoadListFragment implements View.OnClickListener, ScrollableHelper.ScrollableContainer {
    private GetAudioAlbumContentData.AudioAlbumContentData audioAlbumBean;
    /**
     * Maps a course id to its bean from audioAlbumBean.textCourses, so mark updates change the
     * same bean objects the list was built from. It is filled once in onViewCreated.
     */
    private LongSparseArray<GetAudioAlbumContentData.AudioAlbumContentData.TextCoursesBean> audioTextCourseById = new LongSparseArray<>();

    private View safh_bottom_line;
    private TextView safh_tv_course_count;
    private ImageView safh_iv_course_count;
    private TextView safh_tv_chooose_sort;
    private ImageView safh_iv_chooose_sort;
    private TextCourseAdapter textCourseAdapter;

    /**
     * True when the album has no start date and has not been bought; it is passed to the adapter
     * and adds the activity's space footer.
     */
    private boolean isTry;
    /**
     * The current display order, false (ascending) at start. Only sortChooseData changes it, and
     * handleData reads it when it shows a page.
     */
    private boolean isDesc;
    private long albumId;
    private long packageId;
    private long seriesId;
    /**
     * The range popup, created on first open and reused afterwards.
     */
    private CourseCountPopup instance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // The arguments must carry this album, because isTry and onViewCreated read its fields
        // straight away.
        audioAlbumBean = (GetAudioAlbumContentData.AudioAlbumContentData) arguments.getSerializable("audioAlbumBean");
        albumId = arguments.getLong("albumId");
        packageId = arguments.getLong("packageId");
        seriesId = arguments.getLong("seriesId");
        // For example, startDate 0 and hasBought false gives trial mode; a non-zero startDate or a
        // bought album does not.
        isTry = audioAlbumBean.startDate == 0 && audioAlbumBean.hasBought == false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = View.inflate(context, R.layout.study_audio_fragment, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The header and footers are added before setAdapter below, because older ListView
        // versions reject addHeaderView once an adapter is set.
        initListView();
        addStudyHeader();
        addStudyFooter();
        // The cast assumes the host activity is StudyAudioActivity.
        if (isTry) {
            ((StudyAudioActivity) context).addSpaceFooter(listView);
        }

        // If two beans share an id, the later one wins in the index.
        if (EmptyUtils.isNotEmpty(audioAlbumBean.textCourses)) {
            for (int x = 0; x < audioAlbumBean.textCourses.size(); x++) {
                GetAudioAlbumContentData.AudioAlbumContentData.TextCoursesBean textCoursesBean = audioAlbumBean.textCourses
                        .get(x);
                audioTextCourseById.put(textCoursesBean.id, textCoursesBean);
            }
        }

        textCourseAdapter = new TextCourseAdapter();
        textCourseAdapter.setTry(isTry);
        listView.setAdapter(textCourseAdapter);
        textCourseAdapter.setData(audioAlbumBean.textCourses);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
                // ListView positions count header rows, so this turns the position into an adapter
                // index. With one header, a tap at position 3 is course 2. Taps on a footer give
                // an index of count or more and fail the range check.
                position -= listView.getHeaderViewsCount();
                if (position >= 0 && position <= textCourseAdapter.getCount() - 1) {
                    GetAudioAlbumContentData.AudioAlbumContentData.TextCoursesBean textCoursesBean = (GetAudioAlbumContentData.AudioAlbumContentData.TextCoursesBean) textCourseAdapter
                            .getItem(position);
                    if (AccountManager.getInstance().isLogin()) {
                        // The playlist passed along can be null when the album has no audio
                        // courses. The activity is then told to mark this course.
                        AnalyticsTracker.trackLearnCourse(albumId, seriesId, packageId, textCoursesBean.id, audioAlbumBean.title);
                        BrowseActivity.audioStartBrowseActivity(context, textCoursesBean.id, textCoursesBean.title, audioAlbumBean
                                .title, getMusicInfoList());
                        ((StudyAudioActivity) context).updateTextMarkItem(textCoursesBean.id);
                    } else {
                        Intent intent = new Intent(context, LoginFirstActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });
        // Restores the order saved in the activity. Since isDesc starts false, a saved true
        // reverses the list once. If there is no header because there are no text courses, the
        // call does nothing.
        sortChooseData(StudyAudioActivity.getTextSort());
    }

    /**
     * Returns null when there are no audio courses. Otherwise it returns each course's audio in
     * album order, reversed when the activity's audio sort flag is set.
     */
    public ArrayList<MusicInfo> getMusicInfoList() {
        List<GetAudioAlbumContentData.AudioAlbumContentData.AudioCoursesBean> audioCourses = audioAlbumBean.audioCourses;
        if (EmptyUtils.isEmpty(audioCourses)) {
            return null;
        }
        ArrayList<MusicInfo> musicInfoList = new ArrayList<>();
        for (int i = 0; i < audioCourses.size(); i++) {
            musicInfoList.add(audioCourses.get(i).audio);
        }
        if (StudyAudioActivity.getAudioSort()) {
            Collections.reverse(musicInfoList);
        }
        return musicInfoList;
    }

    @Override
    public void updatMetaChange() {
        super.updatMetaChange();
        // The adapter exists only after onViewCreated, so earlier meta changes are skipped.
        if (EmptyUtils.isNotEmpty(textCourseAdapter)) {
            updateMarkItem();
            textCourseAdapter.notifyDataSetChanged();
        }
    }

    private void updateMarkItem() {
        if (EmptyUtils.isNotEmpty(AudioPlayer.getPlayList()) && EmptyUtils.isNotEmpty(AudioPlayer.getCurrentMusicInfo())) {
            MusicInfo currentMusicInfo = AudioPlayer.getCurrentMusicInfo();
            // The playing track's courseId is looked up among the text courses; a track with no
            // matching text course changes nothing.
            GetAudioAlbumContentData.AudioAlbumContentData.TextCoursesBean textCoursesBean = audioTextCourseById
                    .get(currentMusicInfo.courseId);
            if (EmptyUtils.isNotEmpty(textCoursesBean)) {
                textCoursesBean.hasMarked = true;
            }
        }
    }

    public void updateTextMarkItem(long courseId) {
        // The adapter is refreshed even when the id is unknown, as long as the view has been
        // created.
        if (isCreated && EmptyUtils.isNotEmpty(textCourseAdapter)) {
            GetAudioAlbumContentData.AudioAlbumContentData.TextCoursesBean textCoursesBean = audioTextCourseById
                    .get(courseId);
            if (EmptyUtils.isNotEmpty(textCoursesBean)) {
                textCoursesBean.hasMarked = true;
            }
            textCourseAdapter.notifyDataSetChanged();
        }
    }

    private void addStudyFooter() {
        View view = View.inflate(context, R.layout.study_audio_fragment_footer, null);
        TextView saff_tv_footer = (TextView) view.findViewById(R.id.saff_tv_footer);
        LinearLayout saff_ll_root = (LinearLayout) view.findViewById(R.id.saff_ll_root);
        listView.addFooterView(view);
        // The footer view stays in the list even without a tip; only its root is hidden.
        if (EmptyUtils.isEmpty(audioAlbumBean.showTip)) {
            saff_ll_root.setVisibility(View.GONE);
        } else {
            saff_tv_footer.setText(audioAlbumBean.showTip);
            saff_ll_root.setVisibility(View.VISIBLE);
        }
    }

    private void addStudyHeader() {
        // Without text courses no header is added, so the header fields stay null, and
        // sortChooseData checks for that.
        if (EmptyUtils.isEmpty(audioAlbumBean.textCourses)) {
            return;
        }
        View view = View.inflate(context, R.layout.study_audio_fragment_header, null);
        safh_tv_course_count = (TextView) view.findViewById(R.id.safh_tv_course_count);
        safh_iv_course_count = (ImageView) view.findViewById(R.id.safh_iv_course_count);
        safh_tv_chooose_sort = (TextView) view.findViewById(R.id.safh_tv_chooose_sort);
        safh_iv_chooose_sort = (ImageView) view.findViewById(R.id.safh_iv_chooose_sort);
        safh_bottom_line = (View) view.findViewById(R.id.safh_bottom_line);
        // The popup rewrites this label when a range is picked.
        safh_tv_course_count.setText("全部 (共" + audioAlbumBean.textCourses.size() + "课)");
        // the range picker arrow is only needed when there are more than 10 courses
        if (audioAlbumBean.textCourses.size() <= 10) {
            safh_iv_course_count.setVisibility(View.GONE);
        } else {
            safh_iv_course_count.setVisibility(View.VISIBLE);
        }

        safh_tv_course_count.setOnClickListener(this);
        safh_iv_course_count.setOnClickListener(this);
        safh_tv_chooose_sort.setOnClickListener(this);
        safh_iv_chooose_sort.setOnClickListener(this);
        listView.addHeaderView(view);
    }

    @Override
    public View getScrollableView() {
        return listView;
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
        // The label and its arrow trigger the same action.
        switch (v.getId()) {
            case R.id.safh_tv_course_count:
            case R.id.safh_iv_course_count:
                showChoosePopup();
                break;
            case R.id.safh_tv_chooose_sort:
            case R.id.safh_iv_chooose_sort:
                sortChooseData(!isDesc);
                break;
        }
    }

    private void sortChooseData(boolean isDesc) {
        // Acts only when the requested order differs and the header exists. The data is reversed
        // in place rather than sorted, so the order stays right only because every change here is
        // a flip. For example, false then true reverses once, and a second true is a no-op.
        if (this.isDesc != isDesc && safh_tv_chooose_sort != null) {
            this.isDesc = isDesc;
            Collections.reverse(textCourseAdapter.getData());
            if (this.isDesc) {
                safh_tv_chooose_sort.setText("倒序");
                safh_tv_chooose_sort.setTextColor(Color.parseColor("#FFAF0A"));
                safh_iv_chooose_sort.setImageResource(R.drawable.audio_desc_icon);
            } else {
                safh_tv_chooose_sort.setText("正序");
                safh_tv_chooose_sort.setTextColor(Color.parseColor("#333333"));
                safh_iv_chooose_sort.setImageResource(R.drawable.audio_asc_icon);
            }
            textCourseAdapter.notifyDataSetChanged();
            // Saves the order in the activity so a recreated fragment restores it at the end of
            // onViewCreated.
            StudyAudioActivity.addTextSort(this.isDesc);
        }
    }


    private void showChoosePopup() {
        // Uses the same ten-course limit that hides the header arrow, so with ten or fewer courses
        // a click does nothing.
        if (audioAlbumBean.textCourses.size() > 10) {
            if (EmptyUtils.isEmpty(instance)) {
                instance = new CourseCountPopup(context);
            }
            PopupWindow popupWindow = instance.popupWindow;
            instance.setCourseCount(audioAlbumBean.textCourses.size());
            // The listener is set on every open, replacing the previous one on the reused popup.
            instance.setListener(new CourseCountPopup.CourseCountPopupListener() {
                @Override
                public void onItemSelected(int position) {
                    CourseCountPopup.CourseCountItem item = instance.adapter.getItem(position);
                    if (item != null) {
                        // start and end both -1 mark the "all" item.
                        if (item.start == -1 && item.end == -1) {
                            safh_tv_course_count.setText("全部 (共" + audioAlbumBean.textCourses.size() + "课)");
                        } else {
                            if (item.start != item.end) {
                                safh_tv_course_count.setText(item.start + " - " + item.end + " (共" + audioAlbumBean.textCourses.size
                                        () + "课)");
                            } else {
                                safh_tv_course_count.setText(String.valueOf(item.end) + " (共" + audioAlbumBean.textCourses.size() + "课)");
                            }
                        }
                        // item.start is 1-based, so the range 11–20 becomes handleData(10). The
                        // "all" item gives -2, which handleData treats as the full list.
                        handleData(item.start - 1);
                    }
                }

                @Override
                public void onDismiss() {
                    safh_tv_chooose_sort.setEnabled(true);
                    safh_iv_chooose_sort.setEnabled(true);
                    safh_iv_course_count.setImageResource(R.drawable.audio_arrow_down);
                }
            });

            // A click while the popup is open closes it, and onDismiss re-enables the sort
            // controls and resets the arrow. The sort controls stay disabled while the popup is
            // open.
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                popupWindow.showAsDropDown(safh_bottom_line, 0, 0);
                safh_tv_chooose_sort.setEnabled(false);
                safh_iv_chooose_sort.setEnabled(false);
                safh_iv_course_count.setImageResource(R.drawable.audio_arrow_up);
            }
        }
    }

    private void handleData(int start) {
        // A shallow copy, so reversing a page below does not reorder audioAlbumBean.textCourses,
        // while the beans themselves, and their hasMarked flags, stay shared. The cast needs
        // textCourses to be an ArrayList.
        ArrayList<GetAudioAlbumContentData.AudioAlbumContentData.TextCoursesBean> textData = (ArrayList<GetAudioAlbumContentData
                .AudioAlbumContentData.TextCoursesBean>) audioAlbumBean.textCourses
                .clone();

        // Pages hold ten courses, clamped to the list size. With 25 courses, start 20 gives end
        // 30, which is clamped to 25.
        int end = start + 10;
        if (end > textData.size()) {
            end = textData.size();
        }

        // a negative start shows every course
        if (start < 0) {
            start = 0;
            end = textData.size();
        }

        LogUtils.log("studyText=" + start + "===" + end);

        List<GetAudioAlbumContentData.AudioAlbumContentData.TextCoursesBean> temp = textData.subList(start, end);
        // A start equal to the size would be a page past the end, so the current list is left as
        // it is.
        if (EmptyUtils.isEmpty(temp) || start == textData.size()) {
            return;
        }
        // Pages are always cut from the ascending list and then reversed when the order is
        // descending, so the range 1–10 shows courses 10 down to 1.
        if (this.isDesc) {
            Collections.reverse(temp);
        }
        textCourseAdapter.showPage(temp);
    }
}
