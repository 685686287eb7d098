/*
 * Encodes raw YUV420 planar frames to H.264 with Android's MediaCodec and appends the encoded
 * bytes straight to a file. The constructor configures and starts the codec, then opens the output
 * stream. writeFrame feeds one frame and drains whatever output is ready. close stops and releases
 * the codec before flushing and closing the file, so it must come after the last writeFrame.
 */
package com.soltavex.javana.codec;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.soltavex.javana.log.Logs;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class AvcEncoder {
    private MediaCodec codec;
    private FileOutputStream output;

    public AvcEncoder(final String path, final int width, final int height) {
        try {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        final MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        // Fixed settings: 125000 bits per second, 30 frames per second and a key frame every 5
        // seconds; only width and height come from the caller.
        format.setInteger(MediaFormat.KEY_BIT_RATE, 125000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);

        // The null surface and crypto arguments mean input arrives through byte buffers, and the
        // encode flag makes this codec an encoder.
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();

        try {
            output = new FileOutputStream(path);
        } catch (FileNotFoundException e) {
            // The codec is already started here, so it is released before the exception leaves the
            // constructor.
            codec.release();
            throw new UncheckedIOException(e);
        }
    }

    public void close() {
        codec.stop();
        codec.release();
        try {
            output.flush();
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void writeFrame(final byte[] data) {
        try {
            // The buffer arrays are fetched on every call, and the indices returned by the dequeue
            // calls below point into these arrays.
            final ByteBuffer[] inputBuffers = codec.getInputBuffers();
            final ByteBuffer[] outputBuffers = codec.getOutputBuffers();
            // A timeout of -1 blocks until an input buffer is free, so the check below only
            // filters a negative result.
            final int inputBufferIndex = codec.dequeueInputBuffer(-1);

            if (inputBufferIndex >= 0) {
                Logs.Log.logDebug("JavanaEncoder", " --- inputBufferIndex --- ");
                final ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                ((Buffer) inputBuffer).clear();
                inputBuffer.put(data);
                // Presentation time and flags are both 0 for every frame.
                codec.queueInputBuffer(inputBufferIndex, 0, data.length, 0 , 0);
            }

            // Drain every encoded buffer that is ready without waiting
            final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // Negative results such as try-again or format-changed end the loop, so output that is
            // not ready yet is written on a later call.
            int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
            while (outputBufferIndex >= 0) {
                final ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                final byte[] outData = new byte[bufferInfo.size];
                // get copies bufferInfo.size bytes from the buffer's current position.
                outputBuffer.get(outData);
                output.write(outData, 0, bufferInfo.size);
                Logs.Log.logDebug("JavanaEncoder", " --- fos.write --- ");

                codec.releaseOutputBuffer(outputBufferIndex, false);
                outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
            }
        } catch (final Exception e) {
            // Any failure, including an IOException from the file write, goes only to logDebug,
            // which does nothing, so the frame is dropped without notice.
            Logs.Log.logDebug("JavanaEncoder", " --- Error : --- " + e.getMessage());
        }
    }
}
