/*
 * Static recording front end that sends video frames either to AvcEncoder or to the native
 * encoder. It also writes audio samples to a side file named after the output with an .audio
 * suffix. start opens the audio file and the chosen video encoder, putFrame and writeAudio feed
 * them, and finish closes both and clears the started flag. All state is static, so only one
 * recording exists at a time.
 */
package com.soltavex.javana.codec;

import com.soltavex.javana.log.Logs;
import com.soltavex.javana.nativejni.JavanaNativeInterface;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.opencv.core.Mat;

public class Encoder {
    private static String outputName = null;
    private static boolean started = false;
    private static boolean useAvcEncoder = false;
    private static AvcEncoder avcEncoder;

    private static DataOutputStream audioStream = null;

    /**
     * pointer is used only on the native path, while the AVC path reads pixel bytes from img. The
     * result is 0 on the AVC path and the native result otherwise.
     */
    public static int putFrame(final long pointer, final Mat img) {
        int ret = 0;
        if (useAvcEncoder) {
            // The size is rows()*cols() plus half that, rounded down. For example, 100*50 gives
            // 5000+2500=7500 bytes.
            final byte[] yuvData = new byte[(img.rows() * img.cols() + img.rows() * img.cols() / 2)];
            // Copies the Mat's data, starting at row 0 and column 0, into the byte array.
            img.get(0, 0, yuvData);
            avcEncoder.writeFrame(yuvData);
            Logs.Log.logDebug("JavanaEncoder", " --- offerEncoder --- ");
        } else {
            ret = JavanaNativeInterface.PutFrame(pointer);
        }
        return ret;
    }

    public static void finish() {
        try {
            if (audioStream != null) {
                audioStream.flush();
            }
            if (audioStream != null) {
                audioStream.close();
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }
        // The stream is cleared even when closing fails, so later writeAudio calls return early.
        audioStream = null;

        if (useAvcEncoder) {
            avcEncoder.close();
        } else if (started) {
            JavanaNativeInterface.FinalizeEncoder();
        }
        started = false;
    }

	public static void start(final String filename, final int width, final int height, final int fps, final int bitrate) {
		try {
			// If the audio file can't be opened, the stack trace is printed and audioStream keeps
			// its previous value, but video setup still goes ahead.
			audioStream = new DataOutputStream(new FileOutputStream(filename + ".audio"));
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		}
        outputName = filename;

        if (useAvcEncoder) {
            avcEncoder = new AvcEncoder(outputName, width, height);
        } else {
            Logs.Log.logDebug("encoder", "Filename = " + outputName + " width " + width + " height " + height + " fps " + fps);
            JavanaNativeInterface.InitEncoder(outputName, width, height, fps, bitrate);
        }
		started = true;
	}

	public static void writeAudio(final short[] audioBuffer, final int offset, final int length) {
		if (audioStream == null) {
			return;
		}
		// Each short takes two bytes in ByteBuffer's default big-endian order, so a length of 3
		// gives 6 bytes.
		final ByteBuffer buffer = ByteBuffer.allocate(length * 2);
		for (int i = 0; i < length; ++i) {
			buffer.putShort(audioBuffer[i]);
		}
		try {
			audioStream.write(buffer.array(), 0, length * 2);
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

    public static boolean getStarted() {
        return started;
    }
}
