/*
 * Gives the player's listener interface an empty or forwarding body for every callback. Metadata,
 * play-state and open-current-track events all become onMusicStateChanged, and audio completion
 * becomes onPlaybackComplete. Queue, preparing, loading and book-verification events are ignored,
 * so subclasses override only the two hooks.
 */
package com.welrovex.danke.other;

/**
 * A MusicStateListener for views that only redraw their play state: every change of the playing
 * track or of play/pause comes as onMusicStateChanged, the end of a track as onPlaybackComplete.
 * Register it with BaseActivity.setMusicStateListenerListener.
 */
public abstract class MusicStateListener implements com.welrovex.danke.widget.audio.MusicStateListener {

    public void onMusicStateChanged() {
    }

    public void onPlaybackComplete() {
    }

    @Override
    public void onMusicMetaChanged() {
        onMusicStateChanged();
    }

    @Override
    public void onQueueChanged() {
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
    }

    @Override
    public void onLoading() {
    }

    @Override
    public void onAudioCompletion() {
        onPlaybackComplete();
    }

    @Override
    public void onOpenCurrentMusic() {
        onMusicStateChanged();
    }
}
