/*
 * Robolectric tests of JavanaBase's media paths. The first test records frames from the camera
 * path together with microphone samples from CountingMicrophone, then inspects the MP4 boxes and
 * the raw audio file written beside it. The second test builds a small PCM WAV file and checks
 * which of its samples playAudio hands to the shadowed AudioTrack on each call, and what it
 * returns.
 */
package com.soltavex.javana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.media.AudioRecord;
import android.view.MotionEvent;

import com.soltavex.camera.CameraViewBase.FrameSource;
import com.soltavex.camera.Frames;
import com.soltavex.javana.ShadowCanvasSurfaceView.CanvasHolder;
import com.soltavex.javana.nativejni.JavanaNativeInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class JavanaBaseTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private JavanaBase view;

    @Before
    public void setUp() {
        JavanaNativeInterface.preload();
        view = new JavanaBase(RuntimeEnvironment.getApplication(), null);
    }

    @After
    public void tearDown() {
        view.release();
    }

    @Test
    public void recordingWritesTheFramesToVideoAndTheMicrophoneToBigEndianAudio() throws Exception {
        CountingMicrophone microphone = new CountingMicrophone();
        AtomicReference<AudioRecord> opened = new AtomicReference<>();
        // The provider also captures the AudioRecord the view opens, so its state can be checked
        // after release.
        ShadowAudioRecord.setSourceProvider(record -> {
            opened.set(record);
            return microphone;
        });
        // The client hands the view the frame to record itself.
        view.setJavanaClientInterface(new JavanaClientInterface() {
            public void onViewStarted(int width, int height) {
            }

            public Mat[] processFrame(FrameSource inputFrame) {
                // Sets the frame to record on every processFrame call, so the recording gets each
                // delivered frame.
                view.setMatSource(inputFrame.rgba());
                return new Mat[] {null, inputFrame.rgba()};
            }

            public boolean onDraw(Canvas canvas) {
                return false;
            }

            public boolean onTouch(MotionEvent motionEvent) {
                return false;
            }
        });
        ((CanvasHolder) view.getHolder()).emitSurfaceChanged(0, 640, 480);
        File video = new File(folder.getRoot(), "clip.mp4");

        view.startRecording(video.getPath());
        view.setIsRecord(true);
        // 45 frames at the camera's pace of 33 ms each, about 1.5 s, which gives the microphone
        // time to fill some blocks.
        for (int i = 0; i < 45; i++) {
            Frames.deliver(view, Frames.red(640, 480));
            Thread.sleep(view.getTimeLapse());
        }
        view.setIsRecord(false);
        view.stopRecording();

        String mp4 = new String(Files.readAllBytes(video.toPath()), StandardCharsets.ISO_8859_1);
        // An MP4 file begins with a 4-byte box size followed by the "ftyp" type, so the type
        // starts at offset 4.
        assertTrue(mp4.startsWith("ftyp", 4));
        assertTrue(mp4.contains("moov"));
        // The stsz box has its type, then 4 bytes of version and flags, then a 4-byte sample size,
        // then the sample count. So the count sits 12 bytes past the type; it is read big-endian,
        // as MP4 stores it.
        int samples = mp4.indexOf("stsz") + 12;
        assertTrue(ByteBuffer.wrap(mp4.getBytes(StandardCharsets.ISO_8859_1)).getInt(samples) > 0);

        File audio = new File(video.getPath() + ".audio");
        assertTrue(audio.length() > 0);
        // The audio is written in whole blocks of 2048 bytes, that is 1024 16-bit samples each.
        assertEquals(0, audio.length() % 2048);
        try (DataInputStream in = new DataInputStream(new FileInputStream(audio))) {
            for (int i = 0; i < audio.length() / 2; i++) {
                // DataInputStream reads big-endian shorts, so this proves the microphone's counter
                // was stored big-endian, in order and with no gap. Both the counter and (short) i
                // wrap alike past 32767.
                assertEquals((short) i, in.readShort());
            }
        }

        view.release();
        // Release must also release the recorder it opened.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, opened.get().getState());
    }

    @Test
    public void playAudioHandsTheFilesSamplesToTheTrackUpToTheFrame() throws Exception {
        ((CanvasHolder) view.getHolder()).emitSurfaceChanged(0, 640, 480);
        // With no audio file set, playAudio still returns 0.
        assertEquals(0, view.playAudio(0, true));

        // 2500 samples of mono 16-bit at 44100 Hz: chunks of 1024, 1024 and 452.
        short[] pattern = new short[2500];
        // 44 bytes of header, then 2 bytes per sample.
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * pattern.length).order(ByteOrder.LITTLE_ENDIAN);
        // A 16-byte fmt chunk follows: PCM format 1, one channel, 44100 Hz, 88200 bytes per second
        // (44100 × 2), 2-byte blocks and 16 bits. The RIFF size counts everything after its own 8
        // bytes: 36 + data.
        wav.put("RIFF".getBytes()).putInt(36 + 2 * pattern.length).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(44100).putInt(88200)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * pattern.length);
        for (int i = 0; i < pattern.length; i++) {
            // 2499 × 13 = 32487 still fits in a short, so every sample is distinct and does not
            // wrap.
            pattern[i] = (short) (i * 13);
            wav.putShort(pattern[i]);
        }
        File file = folder.newFile("tone.wav");
        Files.write(file.toPath(), wav.array());
        List<Short> expected = new ArrayList<>();
        for (short sample : pattern) {
            expected.add(sample);
        }
        // The list is static and shared by every test, so it is emptied before playback.
        ShadowShortAudioTrack.played.clear();

        view.setAudioFile(file.getPath());
        assertEquals(0, view.playAudio(0, true));
        // Frame 0 plays only the first chunk of 1024 samples.
        assertEquals(expected.subList(0, 1024), ShadowShortAudioTrack.played);
        // By frame 5 the remaining 1024 + 452 samples have been played, so all 2500 are there, and
        // -1 is returned once the file is used up.
        assertEquals(-1, view.playAudio(5, true));
        assertEquals(expected, ShadowShortAudioTrack.played);

        view.setAudioFile(new File(folder.getRoot(), "missing.wav").getPath());
        assertEquals(-1, view.playAudio(0, true));
    }
}
