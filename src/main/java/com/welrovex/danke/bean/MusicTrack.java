/*
 * Holds a queue entry as two public fields that anyone can change after construction; the class
 * has no equals or hashCode of its own.
 */
package com.welrovex.danke.bean;

/**
 * One entry of the audio service's play queue: the track's id and its index in the batch it
 * was added with (-1 when it was not added as part of a batch).
 */
public class MusicTrack {
    public long mId;
    public int mSourcePosition;

    public MusicTrack(long id, int sourcePosition) {
        mId = id;
        mSourcePosition = sourcePosition;
    }
}
