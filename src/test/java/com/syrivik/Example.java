/*
 * Runs every plug-in job once in a Robolectric test and prints what happens instead of asserting:
 * three picks, a cancelled pick, a screen recording with sound, and four frames encoded through
 * VideoEncoder. pick and print share the field seen, so each step prints only the messages its own
 * job added. Each job's answer is awaited before the next job starts, because answers are read
 * back from the log and some of them arrive from other threads.
 */
package com.syrivik;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.syrivik.picker.ImagePicker;
import com.syrivik.recorder.ScreenRecorder;
import com.syrivik.recorder.VideoEncoder;
import com.syrivik.standin.ConsentToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

// The start: plays the game's part and Android's, calls each job as the game would, and prints
// each message that the game receives. Run it with README's start command.
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * How many messages have been printed so far; print moves it to the end, and the waits ask for
     * seen + 1, that is one new message.
     */
    private int seen;

    @Test
    public void run() throws Exception {
        Activity activity = Host.activity();

        pick("A picture", "photo.png", () -> ImagePicker.pick(activity, "Game", "OnPicked"));
        pick("A video", "clip.mp4", () -> ImagePicker.pickFile(activity, "Game", "OnPicked", "media"));
        // The colon is a reserved character, so the printed path shows the copy under a name with
        // it replaced.
        pick("A song", "a:b.ogg", () -> ImagePicker.pickFile(activity, "Game", "OnPicked", "audio/*"));

        System.out.println("A cancelled pick:");
        ImagePicker.pick(activity, "Game", "OnPicked");
        Host.answer(Activity.RESULT_CANCELED, null);
        Host.awaitMessages(seen + 1);
        print();

        System.out.println("A recording of the screen, with the game's sound:");
        ScreenRecorder.start(activity, "Game", "OnRecording");
        // Host.answer answers the screen opened last, so the microphone permission is answered
        // before the consent screen. Only then is the service that Android would start run by
        // hand.
        Host.answer(Activity.RESULT_OK, Host.permission(true));
        Host.answer(Activity.RESULT_OK, ConsentToken.answer());
        Host.startService();
        print();
        System.out.println("   recording: " + ScreenRecorder.isRecording());
        // Gives the encoders half a second of frames before the stop.
        Thread.sleep(500);
        ScreenRecorder.stop();
        // The saved message arrives after stop returns, so it is awaited by how it starts.
        Host.await("saved:");
        print();
        System.out.println("   recording: " + ScreenRecorder.isRecording());

        System.out.println("The game's own frames turned into a video (64x64 at 30 fps):");
        VideoEncoder encoder = new VideoEncoder();
        System.out.println("   open: " + encoder.open(new File(activity.getCacheDir(), "frames.mp4").getPath(), 64, 64, 30, 1_000_000));
        for (int frame = 0; frame < 4; frame++) {
            // RGBA, bottom row first: each frame a grey of its own
            byte[] rgba = new byte[64 * 64 * 4];
            // frame * 60 gives 0, 60, 120 and 180; the cast keeps the bits of 180 although Java
            // reads that byte as -76.
            Arrays.fill(rgba, (byte) (frame * 60));
            encoder.setBuffer(ByteBuffer.wrap(rgba));
            System.out.println("   frame " + frame + " added: " + encoder.addFrame());
        }
        System.out.println("   finish: " + encoder.finish());
        encoder.close();
    }

    private void pick(String what, String name, Runnable call) throws Exception {
        System.out.println(what + " (" + name + "):");
        byte[] bytes = ("the bytes of " + name).getBytes("UTF-8");
        Uri uri = Host.stored(name, bytes);
        call.run();
        Host.answer(Activity.RESULT_OK, new Intent().setData(uri));
        Host.awaitMessages(seen + 1);
        print();
        // The message reads like Game.OnPicked: /…/picked_image.png, so the path is everything
        // after the first colon and space.
        File copy = new File(Host.last().substring(Host.last().indexOf(": ") + 2));
        System.out.println("   the copy holds the picked bytes: " + Arrays.equals(bytes, Files.readAllBytes(copy.toPath())));
    }

    private void print() {
        for (String message : Host.messages().subList(seen, Host.messages().size()))
            System.out.println("   the game received " + message);
        seen = Host.messages().size();
    }
}
