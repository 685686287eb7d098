package com.soltavex.javana;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The microphone standing in: it counts its samples, at the pace of 44100 a second.
 */
public class CountingMicrophone implements ShadowAudioRecord.AudioRecordSource {
    private short next = 0;

    @Override
    public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        for (int i = 0; i < sizeInShorts; i++) {
            audioData[offsetInShorts + i] = next++;
        }
        try {
            Thread.sleep(sizeInShorts * 1000L / 44100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return sizeInShorts;
    }
}
