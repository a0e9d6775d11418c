package com.welrovex.danke.other;

/**
 * A {@link com.welrovex.danke.widget.audio.MusicStateListener} for views that only need to know
 * that something changed: every state change calls {@link #onMusicStateChanged()}, and a track
 * played to its end also calls {@link #onPlaybackComplete()}. Subclasses override what they need.
 */
public class MusicStateListener implements com.welrovex.danke.widget.audio.MusicStateListener {

    /** The play state, the track or the queue changed. */
    public void onMusicStateChanged() {
    }

    /** The current track played to its end. */
    public void onPlaybackComplete() {
    }

    @Override
    public void onMusicMetaChanged() {
        onMusicStateChanged();
    }

    @Override
    public void onQueueChanged() {
        onMusicStateChanged();
    }

    @Override
    public void onPlayStateChanged() {
        onMusicStateChanged();
    }

    @Override
    public void onBookVerifySuccess(long courseId) {
    }

    @Override
    public void onPreparing(boolean isPreparing) {
        onMusicStateChanged();
    }

    @Override
    public void onLoading() {
        onMusicStateChanged();
    }

    @Override
    public void onAudioCompletion() {
        onMusicStateChanged();
        onPlaybackComplete();
    }

    @Override
    public void onOpenCurrentMusic() {
        onMusicStateChanged();
    }
}
