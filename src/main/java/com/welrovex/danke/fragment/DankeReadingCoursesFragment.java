/*
 * Shows reading courses in two sections, started ("已开课") and not yet started ("待开课"), taken from
 * two lists passed as serializable arguments. onViewCreated flattens them into one item list. Each
 * non-empty section gets a header item of type 0 carrying its title and size, followed by its own
 * items retagged as type 1 or type 2. Only type-1 rows react to clicks: they open the audio study
 * screen when the course is bought, either page-wide or per item, and the course detail screen
 * otherwise.
 */
package com.welrovex.danke.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.ReadingCourseAdapter;
import com.welrovex.danke.activity.CourseDetailActivity;
import com.welrovex.danke.activity.StudyAudioActivity;
import com.welrovex.danke.base.BaseFragment;
import com.welrovex.danke.net.data.GetReadingData;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;

/**
 * 阅读课程列表
 */
public class DankeReadingCoursesFragment extends BaseFragment {
    private View rootView;

    private ListView listView;
    private ArrayList<GetReadingData.ReadingItem> items;
    private ReadingCourseAdapter adapter;
    /**
     * When true, every started course opens the study screen whatever the per-item hasBought value
     * is.
     */
    private boolean hasBought;

    private View footer;

    public static DankeReadingCoursesFragment newInstance(ArrayList<GetReadingData.ReadingItem> afters,
                                                          ArrayList<GetReadingData.ReadingItem> befores, boolean hasBought) {
        DankeReadingCoursesFragment fragment = new DankeReadingCoursesFragment();
        Bundle args = new Bundle();
        // The lists are stored under "after" and "before"; onViewCreated reads the same keys and
        // casts them back without a check.
        args.putSerializable("after", afters);
        args.putSerializable("before", befores);
        args.putBoolean("hasBought", hasBought);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_danke_reading_courses, null);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = (ListView) view.findViewById(R.id.fdrc_listview);
        // Both lists must be non-null, because size() is called on each one below.
        ArrayList<GetReadingData.ReadingItem> afters = (ArrayList<GetReadingData.ReadingItem>) getArguments().getSerializable("after");
        ArrayList<GetReadingData.ReadingItem> befores = (ArrayList<GetReadingData.ReadingItem>) getArguments().getSerializable("before");
        hasBought = getArguments().getBoolean("hasBought");

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With no header view, the footer's position equals items.size(). Example: with
                // five rows, a click at position 5 is the footer and is skipped, though it is
                // still tracked.
                if (position < items.size()) {
                    // Headers (type 0) and not-yet-started courses (type 2) open nothing when
                    // clicked.
                    if (items.get(position).getType() == 1) {
                        if (hasBought || items.get(position).hasBought) {
                            StudyAudioActivity.startStudyAudioActivity(getActivity(), items.get(position).id);
                        } else {
                            CourseDetailActivity.startCourseDetailActivity(getActivity(), items.get(position).id);
                        }
                    }
                }
                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
            }
        });
        // The footer is added before setAdapter, which older ListView versions require.
        addFooter();

        items = new ArrayList<>();
        // Example: two started courses and one upcoming course give five rows: header(2), a1, a2,
        // header(1), b1.
        if (afters.size() > 0) {
            GetReadingData.ReadingItem item = new GetReadingData.ReadingItem();
            item.setType(0);
            item.title = "已开课";
            item.length = afters.size();

            items.add(item);

            for (int i = 0; i < afters.size(); i++) {
                // setType changes the objects taken from the arguments themselves, not copies of
                // them.
                afters.get(i).setType(1);
                items.add(afters.get(i));
            }
        }

        if (befores.size() > 0) {
            GetReadingData.ReadingItem item = new GetReadingData.ReadingItem();
            item.setType(0);
            item.title = "待开课";
            item.length = befores.size();

            items.add(item);

            for (int i = 0; i < befores.size(); i++) {
                befores.get(i).setType(2);
                items.add(befores.get(i));
            }
        }

        adapter = new ReadingCourseAdapter();
        adapter.setOwnedMode(hasBought);
        // The adapter gets both section sizes separately from the flattened list, which also
        // contains the header rows.
        adapter.setBoughtLineCount(afters.size());
        adapter.setPendingLineCount(befores.size());
        adapter.replaceAllItems(items);
        listView.setAdapter(adapter);
    }

    private void addFooter() {
        footer = LayoutInflater.from(getActivity()).inflate(R.layout.bottom_dixian_footer, null);
        // The footer root's background is painted #f5f5f5.
        footer.findViewById(R.id.saff_root).setBackgroundColor(Color.parseColor("#f5f5f5"));
        listView.addFooterView(footer);
    }
}
