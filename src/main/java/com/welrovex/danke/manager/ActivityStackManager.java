/*
 * Keeps one shared stack of open activities that callers push and remove, and uses it to find the
 * visible top activity and to finish groups of activities. getTopActivity, finishAllExceptMain and
 * finishAllInPip all read the same static stack. Finishing only calls finish(), so an entry leaves
 * the stack only when remove is called for it.
 */
package com.welrovex.danke.manager;

import android.app.Activity;

import com.welrovex.danke.activity.MainActivity;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.support.errors.runtime.handling.internal.util.ErrorLogger;

import java.util.Stack;

/**
 * Activity栈管理
 */
public class ActivityStackManager {
    /**
     * Static and created lazily in getInstance; the constructor is private, so every instance
     * method is reached through getInstance, which means the stack exists before push or remove
     * touch it.
     */
    private static Stack<Activity> activityStack;
    private static ActivityStackManager instance;

    private ActivityStackManager() {
    }

    public static ActivityStackManager getInstance() {
        if (instance == null) {
            instance = new ActivityStackManager();
        }
        if (activityStack == null) {
            activityStack = new Stack<>();
        }
        return instance;
    }

    public void push(Activity activity) {
        activityStack.add(activity);
    }

    /**
     * 返回栈顶的Activity；栈顶处于画中画模式时返回它下面的一个
     */
    public Activity getTopActivity() {
        Activity activity = null;
        try {
            // On an empty stack lastElement throws, the catch logs the exception, and null is
            // returned.
            activity = activityStack.lastElement();
            if (CommonUtils.isPictureInPictureSupported()) {
                if (activity instanceof BaseActivity) {
                    if (((BaseActivity) activity).isInPictureInPictureMode()) {
                        // Steps to the entry just below the picture-in-picture activity; when that
                        // activity is the only entry the index is -1, the bounds check fails, and
                        // the top activity is returned unchanged.
                        int index = activityStack.indexOf(activity) - 1;
                        if (index >= 0 && index < activityStack.size()) {
                            activity = activityStack.elementAt(index);
                        }
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return activity;
    }

    public void finishActivity(Activity activity) {
        if (activity != null) {
            // Only activities still tracked here are finished, and the entry itself stays in the
            // stack until remove is called.
            if (activityStack.contains(activity)) {
                activity.finish();
            }
        }
    }

    public void remove(Activity activity) {
        if (activity != null) {
            activityStack.remove(activity);
        }
    }

    /**
     * 关闭除主界面以外的所有页面
     */
    public void finishAllExceptMain() {
        Stack<Activity> needFinishActivityStack = new Stack<>();
        // Walks from top to bottom and gathers targets into a separate stack before finishing any,
        // so activities are finished from the topmost downward; the match is on exact class, so
        // subclasses of MainActivity are finished too.
        for (int i = activityStack.size() - 1; i >= 0; i--) {
            if (activityStack.get(i) != null) {
                if (!activityStack.get(i).getClass().equals(MainActivity.class)) {
                    needFinishActivityStack.add(activityStack.get(i));
                }
            }
        }
        if (EmptyUtils.isNotEmpty(needFinishActivityStack)) {
            for (int i = 0; i < needFinishActivityStack.size(); i++) {
                finishActivity(needFinishActivityStack.get(i));
            }
        }
    }

    /**
     * 关闭所有处于画中画模式的页面
     */
    public void finishAllInPip() {
        if (CommonUtils.isPictureInPictureSupported()) {
            Stack<Activity> needFinishActivityStack = new Stack<>();
            for (int i = activityStack.size() - 1; i >= 0; i--) {
                Activity activity = activityStack.get(i);
                if (activity instanceof BaseActivity) {
                    if (((BaseActivity) activity).isInPictureInPictureMode()) {
                        needFinishActivityStack.add(activity);
                    }
                }
            }
            if (EmptyUtils.isNotEmpty(needFinishActivityStack)) {
                for (int i = 0; i < needFinishActivityStack.size(); i++) {
                    finishActivity(needFinishActivityStack.get(i));
                }
            }
        }
    }
}
