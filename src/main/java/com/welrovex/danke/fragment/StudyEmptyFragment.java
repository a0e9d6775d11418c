/*
 * A placeholder study tab that inflates the audio tab's layout and wraps its empty-area container
 * in an EmptyView with a fixed type and state. It returns null from getScrollableView, so it gives
 * the ScrollableHelper container no scrollable child.
 */
package com.welrovex.danke.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseLoadListFragment;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.jdxkcompoents.widget.scrollablelayoutlib.ScrollableHelper;

public class StudyEmptyFragment extends BaseLoadListFragment implements ScrollableHelper.ScrollableContainer {
    private EmptyView emptyView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = View.inflate(activity, R.layout.study_audio_fragment, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = new EmptyView(activity);
        emptyView.emptyType = 3;
        // The layout must contain saf_fl_empty, because the EmptyView wraps that view.
        emptyView.wrapView(view.findViewById(R.id.saf_fl_empty));
        emptyView.setState(5);
    }

    @Override
    public View getScrollableView() {
        return null;
    }
}
