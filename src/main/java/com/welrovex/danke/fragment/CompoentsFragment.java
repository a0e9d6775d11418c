/*
 * Renders an array of course page items in a full-image-width component layout and exposes its
 * inner scroll view to a scrollable layout. setPageItems must be called before onCreateView, which
 * renders the items right away. On pause the fragment auto-pauses video; on destroy it releases
 * all videos and stops the component media manager.
 */
package com.welrovex.danke.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseFragment;
import com.welrovex.jdxkcompoents.CompoentMediaManager;
import com.welrovex.jdxkcompoents.bean.Course;
import com.welrovex.danke.widget.SimpleCompoentLayoutWithoutScrollFullImageWidth;
import com.welrovex.jdxkcompoents.widget.CustomScorollView;
import com.welrovex.jdxkcompoents.widget.scrollablelayoutlib.ScrollableHelper;
import com.welrovex.jdxkcompoents.widget.video.JdxkVideoView;

public class CompoentsFragment extends BaseFragment implements ScrollableHelper.ScrollableContainer{
    private Course.PageItem[] pageItems;
    private CustomScorollView scrollView;
    private boolean showTrySpaceFooter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_compoents, null);
        SimpleCompoentLayoutWithoutScrollFullImageWidth compoentLayout = (SimpleCompoentLayoutWithoutScrollFullImageWidth) view.findViewById(R.id.compoent);
        compoentLayout.renderPages(pageItems);
        // Captured after rendering; getScrollableView returns null until onCreateView has run.
        scrollView = compoentLayout.getScrollView();
        if (showTrySpaceFooter) {
            compoentLayout.addTrySpaceFooter();
        }
        return view;
    }

    @Override
    public View getScrollableView() {
        return scrollView;
    }

    public void setPageItems(Course.PageItem[] pageItems){
        this.pageItems = pageItems;
    }

    @Override
    public void onPause() {
        super.onPause();
        // A static call on JdxkVideoView, not tied to this fragment's own views.
        JdxkVideoView.autoPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        JdxkVideoView.releaseAllVideos();
        CompoentMediaManager.getInstance().stop();
    }
}
