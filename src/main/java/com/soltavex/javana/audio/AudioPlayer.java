/*
 * Plays mono PCM through a streaming AudioTrack configured with the sample rate, format and buffer
 * size that AudioRecorder chose. An AudioRecorder must therefore be built first, or those values
 * are 0. Playback starts in the constructor when the track has initialized.
 */
package com.soltavex.javana.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.soltavex.javana.log.Logs;

import org.opencv.core.Mat;

public class AudioPlayer {

    private AudioTrack audioTrack = null;

    public AudioPlayer(){
        Logs.Log.logInfo("JavanaAudioPlayer", " SAMPLE_RATE " + AudioRecorder.sampleRate + " AUDIO_FORMAT " + AudioRecorder.audioFormat +
                " BUFFER_SIZE " + AudioRecorder.bufferSize);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, AudioRecorder.sampleRate, AudioFormat.CHANNEL_OUT_MONO
                ,AudioRecorder.audioFormat, AudioRecorder.bufferSize, AudioTrack.MODE_STREAM);
        if (audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
            audioTrack.play();
        }
    }

    /**
     * Always releases the track, so this instance cannot be used afterwards.
     */
    public void stop(){
        Logs.Log.logInfo("JavanaAudioPlayer", " Track Stopped");
        if (audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
            audioTrack.stop();
        }
        audioTrack.release();
    }

    /**
     * size is halved into a short count: 2048 yields 1024 shorts read from row 0 of buffer, which
     * fills a 1x1024 Mat. Write errors are logged, not thrown.
     */
    public void write(Mat buffer, int size){
        if (audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
            short[] tempInput = new short[size/2];
            buffer.get(0, 0, tempInput);
            int error = audioTrack.write(tempInput, 0, tempInput.length);
            if(error == AudioTrack.ERROR_BAD_VALUE){
                Logs.Log.logInfo("JavanaAudioPlayer", " Error  ERROR_BAD_VALUE");
            } else if ( error == AudioTrack.ERROR_INVALID_OPERATION){
                Logs.Log.logInfo("JavanaAudioPlayer", " Error  ERROR_INVALID_OPERATION");
            }
        }
    }


}
