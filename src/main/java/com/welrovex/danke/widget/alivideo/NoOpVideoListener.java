package com.welrovex.danke.widget.alivideo;

import com.welrovex.danke.net.data.GetVideoDetailData.VideoDetail.ListBean;
import com.welrovex.danke.widget.alivideo.listener.PlayerEventListener;

/**
 * 无操作监听(适配器)，使用者可按需重写方法
 */
public class NoOpVideoListener implements PlayerEventListener{

    /**
     * Every PlayerEventListener callback here has an empty body. Subclasses override only the
     * events they need. listBean and args are never read, so null values and empty arrays are
     * accepted. No event has any effect unless it is overridden. Adding a method to
     * PlayerEventListener needs a matching empty override here, or subclasses stop compiling.
     */
    @Override
    public void onEventA(ListBean listBean, Object... args) {

    }

    @Override
    public void onEventB(ListBean listBean, Object... args) {

    }

    @Override
    public void onEventC(ListBean listBean, Object... args) {

    }

    @Override
    public void onEventD(ListBean listBean, Object... args) {

    }

    @Override
    public void onEventE(ListBean listBean, Object... args) {

    }

    @Override
    public void onEventF(ListBean listBean, Object... args) {

    }

    @Override
    public void onEventG(ListBean listBean, Object... args) {

    }

    @Override
    public void onEventH(ListBean listBean, Object... args) {

    }

    @Override
    public void onEventI(ListBean listBean, Object... args) {

    }

    @Override
    public void onEventJ(ListBean listBean, Object... args) {

    }

    @Override
    public void onEventK(ListBean listBean, Object... args) {

    }

    @Override
    public void onEventL(ListBean listBean, Object... args) {

    }

    @Override
    public void onEventM(ListBean listBean, Object... args) {

    }

    @Override
    public void onEventN(ListBean listBean, Object... args) {

    }

    @Override
    public void onEventO(ListBean listBean, Object... args) {

    }

    @Override
    public void onEventP(ListBean listBean, Object... args) {

    }

    @Override
    public void onEventQ(ListBean listBean, Object... args) {

    }

    @Override
    public void onEventR(ListBean listBean, Object... args) {

    }

    @Override
    public void onEventS(ListBean listBean, Object... args) {

    }

    @Override
    public void onEventT(ListBean listBean, Object... args) {

    }

    @Override
    public void onEventU(ListBean listBean, Object... args) {

    }

    @Override
    public void onEventV(ListBean listBean, Object... args) {

    }

    @Override
    public void onEventW(ListBean listBean, Object... args) {

    }

    @Override
    public void onEventX(ListBean listBean, Object... args) {

    }

    @Override
    public void onEventY(ListBean listBean, Object... args) {

    }
}
