/*
 * Forwards Aria download task callbacks to a StudyAudioFragment, filtering each one by task key.
 * Each override looks up keyMapping under the name of the fragment method it targets. With no
 * entry it forwards every task; with an entry it forwards only tasks whose key is in that set.
 * setListener must run before any callback arrives, since obj starts null.
 */
package com.welrovex.danke.fragment;

import com.arialyy.aria.core.task.DownloadTask;
import com.arialyy.aria.core.scheduler.AptNormalTaskListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class StudyAudioFragment$$DownloadListenerProxy extends AptNormalTaskListener<DownloadTask> {
    /**
     * Target of every forwarded call, set only through setListener.
     */
    private StudyAudioFragment obj;

    /**
     * Maps a target method name, such as "taskFail", to the task keys that method accepts.
     */
    private Map<String, Set<String>> keyMapping = new HashMap<>();

    @Override public void onPre(DownloadTask task) {
        Set<String> keys = keyMapping.get("onPre");
        if (keys != null) {
            if (keys.contains(task.getKey())) obj.onPre(task);
        } else {
            obj.onPre(task);
        }
    }


    /**
     * The exception is not passed on, because the fragment's taskFail takes only the task.
     */
    @Override public void onTaskFail(DownloadTask task, Exception e) {
        Set<String> keys = keyMapping.get("taskFail");
        if (keys != null) {
            if (keys.contains(task.getKey())) obj.taskFail(task);
        } else {
            obj.taskFail(task);
        }
    }


    @Override public void onWait(DownloadTask task) {
        Set<String> keys = keyMapping.get("onWait");
        if (keys != null) {
            if (keys.contains(task.getKey())) obj.onWait(task);
        } else {
            obj.onWait(task);
        }
    }


    @Override public void onTaskCancel(DownloadTask task) {
        Set<String> keys = keyMapping.get("taskCancel");
        if (keys != null) {
            if (keys.contains(task.getKey())) obj.taskCancel(task);
        } else {
            obj.taskCancel(task);
        }
    }


    @Override public void onTaskStart(DownloadTask task) {
        Set<String> keys = keyMapping.get("taskStart");
        if (keys != null) {
            if (keys.contains(task.getKey())) obj.taskStart(task);
        } else {
            obj.taskStart(task);
        }
    }


    @Override public void onTaskRunning(DownloadTask task) {
        Set<String> keys = keyMapping.get("taskRunning");
        if (keys != null) {
            if (keys.contains(task.getKey())) obj.taskRunning(task);
        } else {
            obj.taskRunning(task);
        }
    }


    /**
     * The cast throws ClassCastException for any listener that is not a StudyAudioFragment.
     */
    @Override public void setListener(Object obj) {
        this.obj = (StudyAudioFragment) obj;
    }
}
