/*
 * Its whole view is an empty FrameLayout built on the base class's activity field, so this
 * fragment shows nothing.
 */
package com.welrovex.danke.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welrovex.danke.base.BaseFragment;

public class EmptyFragment extends BaseFragment{

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return new FrameLayout(activity);
    }
}
