/*
 * Shows a titled page of course content. newInstance stores the page items and title as arguments,
 * and onCreateView binds the title view and component layout. onViewCreated then reads the
 * arguments back and hands the items to the layout.
 */
package com.welrovex.danke.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseFragment;
import com.welrovex.jdxkcompoents.bean.Course;
import com.welrovex.jdxkcompoents.compoentview.SimpleCompoentLayoutWithoutScroll;

public class ClassworkContentFragment extends BaseFragment {
    private TextView titleView;
    private SimpleCompoentLayoutWithoutScroll componentLayout;
    private Course.PageItem[] pageItems;
    private String title;

    /**
     * The array goes into the Bundle as a Serializable, so it and its elements must be
     * serializable.
     */
    public static ClassworkContentFragment newInstance(Course.PageItem[] pageItems, String title){
        ClassworkContentFragment fragment = new ClassworkContentFragment();
        Bundle arg = new Bundle();
        arg.putSerializable("pageItems", pageItems);
        arg.putString("title", title);
        fragment.setArguments(arg);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_classwork_content,null);

        titleView = (TextView) view.findViewById(R.id.fcc_tv_title);
        componentLayout = (SimpleCompoentLayoutWithoutScroll) view.findViewById(R.id.fcc_component_view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read after the views exist, so the title and items can be applied at once; the keys
        // match those written in newInstance.
        pageItems = (Course.PageItem[]) getArguments().getSerializable("pageItems");
        title = getArguments().getString("title");

        titleView.setText(title);

        componentLayout.updateViews(pageItems);
    }
}
