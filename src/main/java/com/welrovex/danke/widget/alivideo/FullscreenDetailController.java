/*
 * Detail-page counterpart of the fullscreen controller, built the same way. It is a lazy singleton
 * whose static helpers find, exit and release fullscreen through the ali_detailfull_id view under
 * the activity's content root. It has no timer, preference or mark helpers.
 */
package com.welrovex.danke.widget.alivideo;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.welrovex.danke.R;
import com.welrovex.danke.widget.alivideo.base.BasePlayerController;
import com.welrovex.jdxkcompoents.utils.Util;

/**
 * 视频详情页全屏
 */
public class FullscreenDetailController extends BasePlayerController {
    /**
     * Created lazily by getInstance and shared by the static helpers.
     */
    private static FullscreenDetailController instance;

    private FullscreenDetailController(){
        init();
    }

    public static synchronized FullscreenDetailController getInstance(){
        if(instance == null){
            instance = new FullscreenDetailController();
        }
        return instance;
    }

    /**
     * 退出全屏
     * @return true 正在全屏 false 没有全屏
     */
    public static boolean exitFullscreenIfShowing(Context activity){
        ViewGroup content = (ViewGroup) Util.getActivity(activity).findViewById(android.R.id.content);
        // Finding the detail fullscreen view means fullscreen is showing; true is returned
        // whenever it is found, even if no fullscreen controller is set.
        if(content.findViewById(R.id.ali_detailfull_id) != null) {
            Util.hideNavKey(activity);
            if (getInstance().getFullscreenController() != null) {
                getInstance().getFullscreenController().exitFullscreen();
            }
            return true;
        }
        return false;
    }

    public static void release(){
        // The player view is released before the controller, and only if one is attached.
        if(getInstance().getPlayerView()!=null) getInstance().getPlayerView().onReleased();
        getInstance().releaseController();
    }

    /**
     * 是否正在全屏
     */
    public static boolean isFullscreenShowing(Activity activity){
        ViewGroup content = (ViewGroup) Util.getActivity(activity).findViewById(android.R.id.content);
        Object o = content.findViewById(R.id.ali_detailfull_id);
        AliVideoPlayer awDetail = (AliVideoPlayer) o;
        // The result depends only on whether the view exists; a view found under this id must be
        // an AliVideoPlayer or the cast throws.
        if(awDetail != null) {
            return true;
        }
        return false;
    }
}
