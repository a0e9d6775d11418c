/*
 * Shows an audio album's courses in a list, with a header for picking a ten-course range and
 * toggling the order, and a footer tip. onCreate reads the album from the arguments, registers for
 * Aria download callbacks and indexes the existing download entities by key. onViewCreated
 * attaches those entities to courses whose audio url matches, builds lookups by url and by course
 * id, and wires the adapter. Download callbacks push task entities into the adapter, and playback
 * meta changes mark the playing course. The chosen order is stored on StudyAudioActivity and
 * reapplied each time the view is created.
 */
package com.welrovex.danke.fragment;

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

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.task.DownloadTask;
import com.arialyy.aria.core.common.AbsEntity;
import com.welrovex.danke.R;
import com.welrovex.danke.activity.StudyAudioActivity;
import com.welrovex.danke.adapter.AudioCourseAdapter;
import com.welrovex.danke.base.BaseLoadListFragment;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.util.AnalyticsTracker;
import com.welrovex.danke.util.LogUtils;
import com.welrovex.danke.net.data.GetAudioAlbumContentData;
import com.welrovex.danke.widget.CourseCountPopup;
import com.welrovex.danke.widget.audio.AudioPlayer;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.widget.scrollablelayoutlib.ScrollableHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class StudyAudioFragment extends BaseLoadListFragment implements View.OnClickListener, ScrollableHelper.ScrollableContainer {
    public long albumId;
    public GetAudioAlbumContentData.AudioAlbumContentData audioAlbumBean;
    private AudioCourseAdapter audioCourseAdapter;
    /**
     * Download entities keyed by entity key, filled once in onCreate and matched against audio
     * urls in onViewCreated.
     */
    private HashMap<String, AbsEntity> hashMap;
    /**
     * MusicInfo keyed by audio url and handed to the adapter. A later course with the same url
     * replaces an earlier one.
     */
    private HashMap<String, MusicInfo> audioCoursesBeanHashMap;
    /**
     * Courses keyed by course id, so marking a course is a lookup rather than a scan.
     */
    private LongSparseArray<GetAudioAlbumContentData.AudioAlbumContentData.AudioCoursesBean> audioCourseById;
    public long packageId;
    public long seriesId;
    /**
     * True for an unbought album with startDate 0. It switches the adapter into trial mode and
     * adds a spacer footer.
     */
    private boolean isTry;
    /**
     * Range popup, created on first use and reused after that.
     */
    private CourseCountPopup instance;
    private TextView safh_tv_course_count;
    private ImageView safh_iv_course_count;
    private TextView safh_tv_chooose_sort;
    private ImageView safh_iv_chooose_sort;
    private View safh_bottom_line;
    /**
     * Current display order. It starts false, which means the courses stay in the order they
     * arrived.
     */
    private boolean isDesc;

    /**
     * The maps are created here so they exist before onCreate and onViewCreated fill them.
     */
    public StudyAudioFragment() {
        hashMap = new HashMap<>();
        audioCoursesBeanHashMap = new HashMap<>();
        audioCourseById = new LongSparseArray<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unRegister in onDestroy. While registered, download events reach the onPre,
        // onWait and task* methods below.
        Aria.download(this).register();
        Bundle arguments = getArguments();
        audioAlbumBean = (GetAudioAlbumContentData.AudioAlbumContentData) arguments.getSerializable("audioAlbumBean");
        albumId = arguments.getLong("albumId");
        packageId = arguments.getLong("packageId");
        seriesId = arguments.getLong("seriesId");
        // For example, startDate 0 with hasBought false gives trial mode. Any nonzero startDate,
        // or a bought album, does not.
        isTry = (audioAlbumBean.startDate == 0 && !audioAlbumBean.hasBought);
        List<AbsEntity> list = Aria.download(this).getTotalTaskList();
        if (EmptyUtils.isNotEmpty(list)) {
            for (int i = 0; i < list.size(); i++) {
                AbsEntity entity = list.get(i);
                hashMap.put(entity.getKey(), entity);
            }
        }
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
        initListView();
        addStudyHeader();
        addStudyFooter();
        // The cast requires the fragment to be hosted by StudyAudioActivity.
        if (isTry) {
            ((StudyAudioActivity) context).addSpaceFooter(listView);
        }
        if (EmptyUtils.isNotEmpty(audioAlbumBean.audioCourses)) {
            for (int i = 0; i < audioAlbumBean.audioCourses.size(); i++) {
                final GetAudioAlbumContentData.AudioAlbumContentData.AudioCoursesBean audioCoursesBean = audioAlbumBean.audioCourses.get(i);
                audioCoursesBean.audio.lessionMarkType = "TEXTAUDIO";
                // An entity is attached only when a known download's key equals the course's audio
                // url, so those rows can show their download state at once.
                if (EmptyUtils.isNotEmpty(hashMap) && EmptyUtils.isNotEmpty(hashMap.get(audioCoursesBean.audio.url))) {
                    audioCoursesBean.audio.absEntity = hashMap.get(audioCoursesBean.audio.url);
                }
                audioCoursesBeanHashMap.put(audioCoursesBean.audio.url, audioCoursesBean.audio);
                // A duplicate course id overwrites the earlier entry.
                audioCourseById.put(audioCoursesBean.id, audioCoursesBean);
            }
        }
        audioCourseAdapter = new AudioCourseAdapter(audioCoursesBeanHashMap, this);
        audioCourseAdapter.setTry(isTry);
        listView.setAdapter(audioCourseAdapter);
        audioCourseAdapter.setCourses(audioAlbumBean.audioCourses);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
                // Header rows count in the list position, so they are subtracted. With one header,
                // tapping the first course gives 1 - 1 = 0. Headers and footers fall outside
                // 0..count-1 and are ignored.
                position = position - listView.getHeaderViewsCount();
                if (position >= 0 && position <= (audioCourseAdapter.getCount() - 1)) {
                    GetAudioAlbumContentData.AudioAlbumContentData.AudioCoursesBean curMusicInfo = (GetAudioAlbumContentData.AudioAlbumContentData.AudioCoursesBean) audioCourseAdapter.getItem(position);
                    // Tapping the course already loaded in the player toggles play or pause, but
                    // only when the player status is nonzero. Any other course is tracked and
                    // played from its index in the adapter's current order.
                    if (EmptyUtils.isNotEmpty(AudioPlayer.getCurrentUrl()) && AudioPlayer.getCurrentUrl().equalsIgnoreCase(curMusicInfo.audio.url)) {
                        if (AudioPlayer.getStatus() != 0) {
                            AudioPlayer.playOrPause();
                        }
                    } else {
                        AnalyticsTracker.trackLearnCourse(curMusicInfo.audio.albumId, seriesId, packageId, curMusicInfo.audio.courseId, curMusicInfo.audio.albumTitle);
                        AudioPlayer.playList(audioCourseAdapter.getMusicInfos(), position);
                    }
                }
            }
        });
        // Skipped for an empty album because the sort views exist only when the header was added.
        // Since isDesc starts false, a stored false changes nothing and a stored true reverses the
        // list once.
        if (EmptyUtils.isNotEmpty(audioAlbumBean.audioCourses)) {
            sortChooseData(StudyAudioActivity.getAudioSort());
        }
    }

    /**
     * With no courses no header is added, and every header field stays null. The click, sort and
     * popup paths therefore rely on a non-empty album.
     */
    private void addStudyHeader() {
        if (!EmptyUtils.isEmpty(audioAlbumBean.audioCourses)) {
            View headerView = View.inflate(context, R.layout.study_audio_fragment_header, null);
            safh_tv_course_count = (TextView) headerView.findViewById(R.id.safh_tv_course_count);
            safh_iv_course_count = (ImageView) headerView.findViewById(R.id.safh_iv_course_count);
            safh_tv_chooose_sort = (TextView) headerView.findViewById(R.id.safh_tv_chooose_sort);
            safh_iv_chooose_sort = (ImageView) headerView.findViewById(R.id.safh_iv_chooose_sort);
            safh_bottom_line = (View) headerView.findViewById(R.id.safh_bottom_line);
            safh_tv_course_count.setText("全部 (共" + audioAlbumBean.audioCourses.size() + "课)");
            // The range arrow appears only above ten courses, matching the check in
            // showChoosePopup. With 10 courses it is hidden; with 11 it is shown.
            if (audioAlbumBean.audioCourses.size() <= 10) {
                safh_iv_course_count.setVisibility(View.GONE);
            } else {
                safh_iv_course_count.setVisibility(View.VISIBLE);
            }
            safh_tv_course_count.setOnClickListener(this);
            safh_iv_course_count.setOnClickListener(this);
            safh_tv_chooose_sort.setOnClickListener(this);
            safh_iv_chooose_sort.setOnClickListener(this);
            listView.addHeaderView(headerView);
        }

    }

    /**
     * The footer is always added, and its content is hidden when showTip is empty.
     */
    private void addStudyFooter() {
        View footerView = View.inflate(context, R.layout.study_audio_fragment_footer, null);
        TextView saff_tv_footer = (TextView) footerView.findViewById(R.id.saff_tv_footer);
        LinearLayout saff_ll_root = (LinearLayout) footerView.findViewById(R.id.saff_ll_root);
        listView.addFooterView(footerView);
        if (EmptyUtils.isEmpty(audioAlbumBean.showTip)) {
            saff_ll_root.setVisibility(View.GONE);
        } else {
            saff_tv_footer.setText(audioAlbumBean.showTip);
            saff_ll_root.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Aria.download(this).unRegister();
    }

    @Override
    public void updatMetaChange() {
        super.updatMetaChange();
        if (EmptyUtils.isNotEmpty(audioCourseAdapter)) {
            updateMarkItem();
            audioCourseAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Looks up the current music's courseId among this album's courses. Music from another album
     * finds nothing and changes nothing. Marks are only ever set to true here.
     */
    private void updateMarkItem() {
        if (EmptyUtils.isNotEmpty(AudioPlayer.getCurrentUrl()) && EmptyUtils.isNotEmpty(AudioPlayer.getCurrentMusic())) {
            MusicInfo curMusicInfo = AudioPlayer.getCurrentMusic();
            GetAudioAlbumContentData.AudioAlbumContentData.AudioCoursesBean audioCoursesBean = audioCourseById.get(curMusicInfo.courseId);
            if (EmptyUtils.isNotEmpty(audioCoursesBean)) {
                audioCoursesBean.hasMarked = true;
            }
        }
    }

    /**
     * textId is looked up as a course id. The list is redrawn even when no course matches.
     */
    public void updateTextMarkItem(long textId) {
        if (EmptyUtils.isNotEmpty(audioCourseAdapter)) {
            GetAudioAlbumContentData.AudioAlbumContentData.AudioCoursesBean audioCoursesBean = audioCourseById.get(textId);
            if (EmptyUtils.isNotEmpty(audioCoursesBean)) {
                audioCoursesBean.hasMarked = true;
            }
            audioCourseAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Each of the six download callbacks passes the task entity to the adapter. The guard is
     * needed because registration in onCreate comes before onViewCreated creates the adapter.
     */
    public void onPre(DownloadTask task) {
        if (EmptyUtils.isNotEmpty(audioCourseAdapter)) {
            audioCourseAdapter.updateEntity(task.getEntity());
        }
    }

    public void onWait(DownloadTask task) {
        if (EmptyUtils.isNotEmpty(audioCourseAdapter)) {
            audioCourseAdapter.updateEntity(task.getEntity());
        }
    }

    public void taskStart(DownloadTask task) {
        if (EmptyUtils.isNotEmpty(audioCourseAdapter)) {
            audioCourseAdapter.updateEntity(task.getEntity());
        }
    }

    public void taskCancel(DownloadTask task) {
        if (EmptyUtils.isNotEmpty(audioCourseAdapter)) {
            audioCourseAdapter.updateEntity(task.getEntity());
        }
    }

    public void taskFail(DownloadTask task) {
        if (EmptyUtils.isNotEmpty(audioCourseAdapter)) {
            audioCourseAdapter.updateEntity(task.getEntity());
        }
    }

    public void taskRunning(DownloadTask task) {
        if (EmptyUtils.isNotEmpty(audioCourseAdapter)) {
            audioCourseAdapter.updateEntity(task.getEntity());
        }
    }

    /**
     * No entity comes with this event, so the list is only redrawn.
     */
    @Override
    public void audioDownloadCompletion() {
        super.audioDownloadCompletion();
        if (EmptyUtils.isNotEmpty(audioCourseAdapter)) {
            audioCourseAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View getScrollableView() {
        // Supplies the list to the ScrollableHelper container.
        return listView;
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View view) {
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
        switch (view.getId()) {
            case R.id.safh_tv_course_count:
            case R.id.safh_iv_course_count:
                showChoosePopup();
                break;
            case R.id.safh_tv_chooose_sort:
            case R.id.safh_iv_chooose_sort:
                // Flips the current order. Each tap toggles between ascending and descending.
                sortChooseData(!isDesc);
                break;
        }
    }

    /**
     * true  倒序
     * false 正序
     */
    private void sortChooseData(boolean descSort) {
        // Reverses the adapter's own course list in place, only when the requested order differs.
        // For example, with isDesc false, a call with true reverses once; a second call with true
        // does nothing, so the order never flips back by accident.
        if (this.isDesc != descSort) {
            this.isDesc = descSort;
            Collections.reverse(audioCourseAdapter.getCourses());
            if (isDesc) {
                safh_tv_chooose_sort.setText("倒序");
                safh_tv_chooose_sort.setTextColor(Color.parseColor("#FFAF0A"));
                safh_iv_chooose_sort.setImageResource(R.drawable.audio_desc_icon);
            } else {
                safh_tv_chooose_sort.setText("正序");
                safh_tv_chooose_sort.setTextColor(Color.parseColor("#333333"));
                safh_iv_chooose_sort.setImageResource(R.drawable.audio_asc_icon);
            }
            audioCourseAdapter.notifyDataSetChanged();
            // The static store lets the next instance apply the same order in onViewCreated.
            StudyAudioActivity.addAudioSort(isDesc);
        }
    }

    private void showChoosePopup() {
        // Does nothing for ten courses or fewer, even though the count label stays clickable.
        if (audioAlbumBean.audioCourses.size() > 10) {
            if (EmptyUtils.isEmpty(instance)) {
                instance = new CourseCountPopup(context);
            }
            PopupWindow courseCountPopup = instance.popupWindow;
            instance.setCourseCount(audioAlbumBean.audioCourses.size());
            // The listener is replaced on each call so it always refers to the current popup
            // instance.
            instance.setListener(new CourseCountPopup.CourseCountPopupListener() {
                @Override
                public void onItemSelected(int position) {
                    CourseCountPopup.CourseCountItem item = instance.adapter.getItem(position);
                    if (item != null) {
                        // A start and end of -1 mean the whole album. handleData(-2) then falls
                        // into the negative branch and shows every course.
                        if (item.start == -1 && item.end == -1) {
                            safh_tv_course_count.setText("全部" + " (共" + audioAlbumBean.audioCourses.size() + "课)");
                        } else {
                            // A range label reads "start - end". A one-course range shows only its
                            // number.
                            if (item.start != item.end) {
                                safh_tv_course_count.setText(item.start + " - " + item.end + " (共" + audioAlbumBean.audioCourses.size() + "课)");
                            } else {
                                safh_tv_course_count.setText(String.valueOf(item.end) + " (共" + audioAlbumBean.audioCourses.size() + "课)");
                            }
                        }
                        // Converts the 1-based course number to a 0-based index. For example,
                        // start 11 becomes index 10.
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
            // Calling this toggles the popup. While it is open the sort controls are disabled, and
            // onDismiss enables them again.
            if (courseCountPopup.isShowing()) {
                courseCountPopup.dismiss();
            } else {
                courseCountPopup.showAsDropDown(safh_bottom_line, 0, 0);
                safh_tv_chooose_sort.setEnabled(false);
                safh_iv_chooose_sort.setEnabled(false);
                safh_iv_course_count.setImageResource(R.drawable.audio_arrow_up);
            }
        }
    }

    /**
     * Shows up to ten courses starting at startPosition, taken from the album's original order
     * rather than the adapter's. With 25 courses and start 20, end 30 is clamped to 25, which
     * shows indexes 20 to 24.
     */
    private void handleData(int startPosition) {
        int endPosition;
        // ArrayList.clone is a shallow copy, so the subList and its reversal leave
        // audioAlbumBean.audioCourses in its original order while sharing the course objects.
        ArrayList<GetAudioAlbumContentData.AudioAlbumContentData.AudioCoursesBean> arrayList = (ArrayList<GetAudioAlbumContentData.AudioAlbumContentData.AudioCoursesBean>) audioAlbumBean.audioCourses.clone();
        endPosition = startPosition + 10;
        if (endPosition > arrayList.size()) {
            endPosition = arrayList.size();
        }
        if (startPosition < 0) {
            startPosition = 0;
            endPosition = arrayList.size();
        }
        LogUtils.log("studyAudio=" + startPosition + "===" + endPosition);
        List<GetAudioAlbumContentData.AudioAlbumContentData.AudioCoursesBean> list = arrayList.subList(startPosition, endPosition);
        if (EmptyUtils.isEmpty(list)) {
            return;
        }
        if (startPosition == arrayList.size()) {
            return;
        }
        // Reverses the window so it matches the current descending order.
        if (isDesc) {
            Collections.reverse(list);
        }
        audioCourseAdapter.showCourses(list);
    }
}
