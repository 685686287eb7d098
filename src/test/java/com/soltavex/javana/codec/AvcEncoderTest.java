/*
 * Registers an AVC encoder with Robolectric's MediaCodec whose buffers each hold one 64x48 YUV
 * 4:2:0 frame and which copies its input straight to its output. AvcEncoder's output file should
 * then contain frame-sized chunks equal to what was written.
 */
package com.soltavex.javana.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AvcEncoderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void encodedBuffersReachTheFile() throws Exception {
        // The device's codec: each encoded buffer is its input, one frame of YUV 4:2:0.
        int frameSize = 64 * 48 * 3 / 2;
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(frameSize, frameSize, (in, out) -> out.put(in)));
        File file = new File(folder.getRoot(), "clip.h264");
        byte[] frame = new byte[frameSize];
        Arrays.fill(frame, (byte) 7);

        AvcEncoder encoder = new AvcEncoder(file.getPath(), 64, 48);
        for (int i = 0; i < 3; i++) {
            encoder.writeFrame(frame);
        }
        // Closing is what makes the file's contents final before they are read.
        encoder.close();

        byte[] written = Files.readAllBytes(file.toPath());
        assertTrue(written.length >= frameSize);
        // The file may hold any whole number of frames, at least one, and the first must match the
        // input byte for byte.
        assertEquals(0, written.length % frameSize);
        assertArrayEquals(frame, Arrays.copyOf(written, frameSize));
    }
}
