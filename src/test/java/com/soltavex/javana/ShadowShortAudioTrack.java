/*
 * Captures every sample that an AudioTrack writes as shorts, in order, into one static list shared
 * by all tracks and all tests, which is why tests clear it first.
 */
package com.soltavex.javana;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.List;

/**
 * The speaker standing in for AudioPlayer's short writes: it keeps every sample played.
 */
@Implements(AudioTrack.class)
public class ShadowShortAudioTrack extends ShadowAudioTrack {

    public static final List<Short> played = new ArrayList<>();

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        for (int i = 0; i < sizeInShorts; i++) {
            played.add(audioData[offsetInShorts + i]);
        }
        // Reports the whole request as written.
        return sizeInShorts;
    }
}
