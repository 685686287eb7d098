/*
 * Opens the microphone by trying sample rates from 44100 down to 8000 and, for each rate, 16-bit
 * before 8-bit PCM, keeping the first AudioRecord that initializes and starting it at once. The
 * chosen rate, format, channel and buffer size go into public static fields that AudioPlayer and
 * JavanaBase read. The recorder itself is static, so a new instance replaces it and release()
 * frees the one shared recorder.
 */
package com.soltavex.javana.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.soltavex.javana.log.Logs;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class AudioRecorder {


    /**
     * These keep their previous values, 0 at first, if no combination initializes.
     */
    public static int sampleRate = 0;
    public static int channelConfig = 0;
    public static int audioFormat = 0;
    public static int bufferSize = 0;

    private static AudioRecord recorder = null;

    private static int[] sampleRates = new int[] {
            44100, 22050, 11025, 8000
    };

    private int minBufferSize = 0;
    private Mat audioMat = null;

    public AudioRecorder(){

        initRecorder();
        audioMat = new Mat(1, 1024, CvType.CV_16SC1);
        Logs.Log.logInfo("tag", "audio size = " + audioMat.total() );

    }

    private void initRecorder(){


        for (int sample : sampleRates) {
            for (short format : new short[] {
                    AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT
            }) {
                for (short channel : new short[] {
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_MONO
                }) {
                    try {
                        minBufferSize = AudioRecord.getMinBufferSize(sample, channel,
                                format);

                        // Combinations the device rejects are skipped, and a recorder that fails
                        // to initialize is released before the next try. Exceptions are logged and
                        // that combination is skipped too.
                        if (minBufferSize != AudioRecord.ERROR_BAD_VALUE) {
                            recorder = new AudioRecord(
                                    MediaRecorder.AudioSource.DEFAULT, sample,
                                    channel, format, minBufferSize);

                            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                                sampleRate = sample;
                                bufferSize = minBufferSize;
                                audioFormat = format;
                                channelConfig = channel;
                                recorder.startRecording();
                                Logs.Log.logInfo("Audio", "sample rate = " + sampleRate);
                                return;
                            }
                            recorder.release();
                        }
                    } catch (Exception ex) {
                        Logs.Log.logWarning("Audio", "Erorr Init Audio REcorder e = " + ex.getMessage());
                    }
                }
            }
        }

    }

    /**
     * Blocking read into audioData starting at index 0; returns the number of shorts read or a
     * negative AudioRecord error code.
     */
    public int read(short[] audioData, int offsetInShorts, int sizeInShorts){
        return recorder.read(audioData,0,sizeInShorts);

    }

    public void release(){
        if (recorder != null) {
            recorder.release();
        }
    }



}
