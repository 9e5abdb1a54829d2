/*
 * Tests VideoEncoder's calls in the order the game makes them. open takes the path, size, frame
 * rate and bit rate. setBuffer and addFrame follow for each frame, then finish, which returns the
 * result text, and close. Because the encoder passes its input through, the gallery stream holds
 * the converted YUV frames, which the tests compare byte by byte.
 */
package com.syrivik.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrivik.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VideoEncoderTest {

    private File file;
    private final VideoEncoder encoder = new VideoEncoder();
    private ByteArrayOutputStream video;

    @Before
    public void setUp() {
        file = new File(Host.activity().getCacheDir(), "frames.mp4");
        video = Host.gallery();
    }

    // an RGBA frame, bottom row first, of the given pixels
    private static ByteBuffer rgba(int... pixels) {
        ByteBuffer frame = ByteBuffer.allocate(pixels.length * 4);
        // Shifting left by 8 and or-ing 0xff turns 0xRRGGBB into the bytes R, G, B, 255 in
        // big-endian order; 0xff0000 gives ff 00 00 ff.
        for (int pixel : pixels) frame.putInt(pixel << 8 | 0xff);
        return (ByteBuffer) frame.rewind();
    }

    @Test
    public void encodesTheGamesFramesIntoTheGallery() {
        assertTrue(encoder.open(file.getPath(), 64, 64, 30, 1_000_000));
        for (int grey = 0; grey < 3; grey++) {
            int[] pixels = new int[64 * 64];
            // grey * 0x404040 gives greys of 0, 64 and 128 in every channel.
            Arrays.fill(pixels, grey * 0x404040);
            encoder.setBuffer(rgba(pixels));
            assertTrue(encoder.addFrame());
        }

        assertEquals("saved:Gallery (Movies/SyriVik)", encoder.finish());
        encoder.close();

        Host.assertGalleryEntry();
        // three frames of 64x64 YUV 4:2:0, each grey a luma of its own
        byte[] bytes = video.toByteArray();
        // Each 64x64 frame is 6,144 bytes: 4,096 of Y and 1,024 each of U and V.
        assertEquals(3 * 64 * 64 * 3 / 2, bytes.length);
        assertEquals(16, bytes[0]);
        // Greys 64 and 128 give luma 71 and 126, which is 16 + 219 * grey / 255, rounded.
        assertEquals(71, bytes[64 * 64 * 3 / 2]);
        assertEquals(126, bytes[2 * 64 * 64 * 3 / 2]);
        assertFalse(file.exists());
    }

    @Test
    public void convertsBottomUpRgbaToStudioRangeYuv() {
        assertTrue(encoder.open(file.getPath(), 2, 2, 30, 1_000_000));
        // bottom row blue, white; top row red, green
        encoder.setBuffer(rgba(0x0000ff, 0xffffff, 0xff0000, 0x00ff00));
        assertTrue(encoder.addFrame());
        encoder.finish();

        // Y red, green, blue, white; U and V of the top row's left pixel, red, alone
        assertArrayEquals(new byte[] {82, (byte) 144, 41, (byte) 235, 90, (byte) 240}, video.toByteArray());
    }

    @Test
    public void reportsWhenNothingWasRecorded() {
        assertEquals("error:nothing was recorded", encoder.finish());

        assertTrue(encoder.open(file.getPath(), 64, 64, 30, 1_000_000));
        assertEquals("error:no frames were recorded", encoder.finish());
        assertFalse(file.exists());
    }

    @Test
    public void refusesAFrameWithoutAWholeBuffer() {
        assertTrue(encoder.open(file.getPath(), 64, 64, 30, 1_000_000));
        // No buffer has been set yet, so the frame is refused.
        assertFalse(encoder.addFrame());

        // One row short of the 64 * 64 * 4 bytes a frame needs.
        encoder.setBuffer(ByteBuffer.allocate(64 * 63 * 4));
        assertFalse(encoder.addFrame());
        encoder.close();
    }

    @Test
    public void failsToOpenWhenTheEncoderCantBeConfigured() {
        Host.videoEncoder(format -> {
            throw new IllegalArgumentException("unsupported size");
        });

        // The configure hook throws, so open reports false.
        assertFalse(encoder.open(file.getPath(), 8000, 8000, 30, 1_000_000));
    }
}
