/*
 * Callbacks through which a screen follows the audio service: track details, queue, play state,
 * loading and preparing, the end of a track, and book verification for a course.
 */
package com.welrovex.danke.widget.audio;

/**
 * Told by BaseActivity of changes in the audio service's state (see setMusicStateListenerListener).
 */
public interface MusicStateListener {

    /** The current track's title, cover or other details changed. */
    void onMusicMetaChanged();

    /** The play queue changed. */
    void onQueueChanged();

    /** Playback started, paused or stopped. */
    void onPlayStateChanged();

    /** The book of this course was verified. */
    void onBookVerifySuccess(long courseId);

    void onPreparing(boolean isPreparing);

    void onLoading();

    /** The current track played to its end. */
    void onAudioCompletion();

    void onOpenCurrentMusic();
}
