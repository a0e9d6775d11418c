package com.welrovex.danke.other;

import android.support.annotation.NonNull;

import com.scwang.smartrefresh.layout.a.f;
import com.scwang.smartrefresh.layout.a.g;
import com.scwang.smartrefresh.layout.a.j;
import com.scwang.smartrefresh.layout.b.b_2;
import com.scwang.smartrefresh.layout.c.c_2;

/**
 * Every callback of c_2 is left empty. An instance can be passed wherever a listener is required,
 * or subclassed to override only the callbacks that are needed.
 */
public class EmptyRefreshListener implements c_2 {
    @Override
    public void a(@NonNull j refreshLayout) {

    }

    @Override
    public void a_(@NonNull j refreshLayout) {

    }

    @Override
    public void a(f layer, boolean success, float percent, int offset, int headerHeight, int extendHeight) {

    }

    @Override
    public void a(f layer, int offset, int frameCount) {

    }

    @Override
    public void b(f layer, int offset, int maxDragHeight) {

    }

    @Override
    public void a(f layer, boolean success) {

    }

    @Override
    public void a(g footer, boolean success, float percent, int offset, int footerHeight, int extendHeight) {

    }

    @Override
    public void a(g footer, int offset, int frameCount) {

    }

    @Override
    public void b(g footer, int offset, int maxDragHeight) {

    }

    @Override
    public void a(g footer, boolean success) {

    }

    @Override
    public void a(@NonNull j refreshLayout, @NonNull b_2 oldState, @NonNull b_2 newState) {

    }
}
