/*
 * Tests ScreenRecorder with RecorderService run by hand. start answers the microphone permission
 * and the consent screen, then starts the service that Android would start. stop lets frames build
 * up for 200 ms and then waits for the saved message. The field video is the byte stream of the
 * gallery entry, where the pass-through encoders leave raw frames and PCM.
 */
package com.syrivik.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaFormat;

import com.syrivik.Host;
import com.syrivik.standin.ConsentToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecorderTest {

    private Activity activity;
    private ByteArrayOutputStream video;

    @Before
    public void setUp() {
        activity = Host.activity();
        video = Host.gallery();
    }

    // starts a recording as the game does, answering the permission and the consent screens
    private Intent start(boolean audio) {
        ScreenRecorder.start(activity, "Game", "OnRecording");
        Host.answer(Activity.RESULT_OK, Host.permission(audio));
        Host.answer(Activity.RESULT_OK, ConsentToken.answer());
        return Host.startService();
    }

    private String stop() throws InterruptedException {
        // Sleeping lets the encoders take in frames before the stop.
        Thread.sleep(200);
        ScreenRecorder.stop();
        return Host.await("saved:");
    }

    // the stand-in encoders pass their input through: the frames are black (Y 16, U and V 128),
    // the captured sound is silence (zeros)
    private boolean hasSound() {
        // Any zero byte marks sound, since the video frames hold only the values 16 and 128.
        for (byte b : video.toByteArray()) if (b == 0) return true;
        return false;
    }

    @Test
    public void recordsTheScreenWithSoundIntoTheGallery() throws Exception {
        start(true);
        assertEquals("Game.OnRecording: started", Host.last());
        assertTrue(ScreenRecorder.isRecording());

        assertEquals("Game.OnRecording: saved:Gallery (Movies/SyriVik)", stop());
        assertFalse(ScreenRecorder.isRecording());

        Host.assertGalleryEntry();
        // 320 * 464 * 3 / 2 = 222,720 bytes, which is one whole 320x464 frame.
        assertTrue(video.size() >= 320 * 464 * 3 / 2);
        assertTrue(hasSound());
    }

    @Test
    public void answersDeniedWhenConsentIsRefused() {
        ScreenRecorder.start(activity, "Game", "OnRecording");
        Host.answer(Activity.RESULT_OK, Host.permission(true));
        Host.answer(Activity.RESULT_CANCELED, null);

        assertEquals("Game.OnRecording: denied", Host.last());
        // Refused consent must leave no service started.
        assertEquals(null, shadowOf(activity).getNextStartedService());
    }

    @Test
    public void recordsWithoutSoundWhenTheMicrophoneIsRefused() throws Exception {
        start(false);

        assertEquals("Game.OnRecording: saved:Gallery (Movies/SyriVik)", stop());
        assertTrue(video.size() > 0);
        assertFalse(hasSound());
    }

    @Test
    public void ignoresASecondStartWhileRecording() throws Exception {
        Intent intent = start(true);
        // A second start command, startId 2, sent with the same intent while recording must add no
        // message.
        Robolectric.buildService(RecorderService.class, intent).create().startCommand(0, 2);

        assertEquals(1, Host.messages().size());
        assertEquals("Game.OnRecording: saved:Gallery (Movies/SyriVik)", stop());
        assertEquals(2, Host.messages().size());
    }

    @Test
    public void fallsBackTo1280At30WhenTheEncoderRefuses1920At60() throws Exception {
        List<MediaFormat> tried = new ArrayList<>();
        Host.videoEncoder(format -> {
            tried.add(format);
            // Refuses every 60 fps format, so the first configure fails and a second format must
            // follow.
            if (format.getInteger(MediaFormat.KEY_FRAME_RATE) == 60) throw new IllegalArgumentException("too much");
        });
        start(true);

        assertEquals("Game.OnRecording: saved:Gallery (Movies/SyriVik)", stop());
        assertEquals(2, tried.size());
        // The second format tried is 30 fps at 320 by 464.
        assertEquals(30, tried.get(1).getInteger(MediaFormat.KEY_FRAME_RATE));
        assertEquals(320, tried.get(1).getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(464, tried.get(1).getInteger(MediaFormat.KEY_HEIGHT));
    }
}
