/*
 * Unlike real MediaCodec encoders, which compress, these copy each input unchanged to the output.
 * The input surface takes no drawing: it yields a uniform black frame, and only when output is
 * polled while a frame is due. Frame.close does nothing, whereas a real Image becomes unusable
 * once closed.
 */
package com.syrivik.standin;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;

// Stand-in for the phone's hardware encoders (a device): H.264 and AAC encoders that pass each input
// through as their output. An H.264 input buffer holds a whole YUV 4:2:0 frame up to 1920x1088, which
// getInputImage hands out as a YUV_420_888 image; an AAC input buffer holds 16384 bytes of PCM. An
// encoder with an input surface, while it records, gets a frame of the mirrored display each time its
// output is polled and a frame is due at its frame rate; signalEndOfInputStream ends its stream.
// An encoder that a test registers with addEncoder takes the place of these.
@Implements(MediaCodec.class)
public class ShadowEncoder extends ShadowMediaCodec {

    private static final int FRAME = 1920 * 1088 * 3 / 2;
    private static final int PCM = 16384;

    private Surface surface;
    private byte[] black;   // the display's frame, the same every time
    private volatile boolean recording;
    private long started, due;

    @Implementation
    @Override
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        Map<String, CodecConfig> encoders = ReflectionHelpers.getStaticField(ShadowMediaCodec.class, "encoders");
        encoders.putIfAbsent(MediaFormat.MIMETYPE_VIDEO_AVC, new CodecConfig(FRAME, FRAME, (in, out) -> out.put(in)));
        encoders.putIfAbsent(MediaFormat.MIMETYPE_AUDIO_AAC, new CodecConfig(PCM, PCM, (in, out) -> out.put(in)));
        super.__constructor__(name, nameIsType, encoder);
    }

    @Implementation
    protected Surface createInputSurface() {
        surface = new Surface();
        return surface;
    }

    @Implementation
    @Override
    protected void native_start() {
        super.native_start();
        recording = surface != null;
        started = due = System.nanoTime();
    }

    @Implementation
    @Override
    protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        if (recording && System.nanoTime() >= due) mirror();
        return super.native_dequeueOutputBuffer(info, timeoutUs);
    }

    // the mirrored display hands the encoder its next frame, a black one, as no screen draws here
    private synchronized void mirror() {
        if (!recording) return;
        int index = super.native_dequeueInputBuffer(0);
        if (index < 0) return;

        MediaFormat format = getInputFormat();
        if (black == null) {
            int luma = format.getInteger(MediaFormat.KEY_WIDTH) * format.getInteger(MediaFormat.KEY_HEIGHT);
            black = new byte[luma * 3 / 2];
            Arrays.fill(black, 0, luma, (byte) 16);
            Arrays.fill(black, luma, black.length, (byte) 128);
        }
        getBuffer(true, index).put(black);

        long now = System.nanoTime();
        due = now + 1_000_000_000L / format.getInteger(MediaFormat.KEY_FRAME_RATE);
        super.native_queueInputBuffer(index, 0, black.length, (now - started) / 1000, 0);
    }

    @Implementation
    protected synchronized void signalEndOfInputStream() {
        recording = false;
        int index = super.native_dequeueInputBuffer(1_000_000);
        if (index < 0) throw new IllegalStateException("the encoder has no room for the end of its stream");
        super.native_queueInputBuffer(index, 0, 0, (System.nanoTime() - started) / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    @Implementation
    protected Image getImage(boolean input, int index) {
        MediaFormat format = getInputFormat();
        return input ? new Frame(getBuffer(true, index), format.getInteger(MediaFormat.KEY_WIDTH),
            format.getInteger(MediaFormat.KEY_HEIGHT)) : null;
    }

    // a YUV_420_888 image over an input buffer: the Y, U and V planes one after another
    private static class Frame extends Image {

        private final int width, height;
        private final Plane[] planes;

        Frame(ByteBuffer buffer, int width, int height) {
            this.width = width;
            this.height = height;
            int luma = width * height;
            int chroma = (width + 1) / 2 * ((height + 1) / 2);
            planes = new Plane[] {plane(buffer, 0, luma, width), plane(buffer, luma, chroma, (width + 1) / 2),
                plane(buffer, luma + chroma, chroma, (width + 1) / 2)};
        }

        private static Plane plane(ByteBuffer buffer, int offset, int size, int rowStride) {
            ByteBuffer bytes = buffer.duplicate().position(offset).limit(offset + size).slice();
            return new Plane() {
                @Override public int getRowStride() { return rowStride; }
                @Override public int getPixelStride() { return 1; }
                @Override public ByteBuffer getBuffer() { return bytes; }
            };
        }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        @Override public void close() {}
    }
}
