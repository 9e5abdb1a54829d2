/*
 * Tests ImagePicker's picks from start to finish. Each test starts a pick, answers the chooser
 * through Host.answer and waits for the game's message. It then checks that the named copy in the
 * cache folder holds the stored bytes. The field answers counts messages across several picks in
 * one test, so each answered() waits for exactly one more.
 */
package com.syrivik.picker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.syrivik.Host;
import com.syrivik.standin.PickerStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {

    private Activity activity;
    /**
     * Messages awaited so far; answered() raises it before it waits.
     */
    private int answers;

    // the picker's storage, noting whether a copy read it on the main thread
    public static class WatchedStorage extends PickerStorage {
        /**
         * Volatile because openFile writes it on the copy's thread while the test thread reads it.
         */
        static volatile boolean readOnMainThread;

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            readOnMainThread = Looper.getMainLooper().isCurrentThread();
            return super.openFile(uri, mode);
        }
    }

    @Before
    public void setUp() {
        activity = Host.activity();
    }

    // picks the stored file through the given format and gives the answer that reached the game
    private String pick(String format, Uri uri) throws InterruptedException {
        ImagePicker.pickFile(activity, "Game", "OnPicked", format);
        Host.answer(Activity.RESULT_OK, new Intent().setData(uri));
        return answered();
    }

    // waits for the pick's answer, which the copy sends from its own thread, and gives its path
    private String answered() throws InterruptedException {
        // Strips the 15-character prefix Game.OnPicked: and leaves the copy's path, or an empty
        // string when nothing was copied.
        return Host.awaitMessages(++answers).substring("Game.OnPicked: ".length());
    }

    private void assertCopy(String name, byte[] bytes, String path) throws Exception {
        assertEquals(new File(activity.getCacheDir(), name).getAbsolutePath(), path);
        assertArrayEquals(bytes, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void picksAPicture() throws Exception {
        Uri uri = Host.stored("photo.png", new byte[] {1, 2, 3});
        ImagePicker.pick(activity, "Game", "OnPicked");
        Intent chooser = Host.answer(Activity.RESULT_OK, new Intent().setData(uri));

        // The screen opened is a chooser, and the intent it wraps carries the asked type.
        assertEquals("image/*", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        assertCopy("picked_image.png", new byte[] {1, 2, 3}, answered());
    }

    @Test
    public void picksAVideoThroughMediaOffTheMainThread() throws Exception {
        Robolectric.setupContentProvider(WatchedStorage.class, "watched");
        Host.stored("clip.mp4", new byte[] {4, 5});
        // Set to true first, so only a read on another thread can leave it false.
        WatchedStorage.readOnMainThread = true;
        String path = pick("media", Uri.parse("content://watched/clip.mp4"));

        assertFalse(WatchedStorage.readOnMainThread);
        assertCopy("picked_media.mp4", new byte[] {4, 5}, path);
    }

    @Test
    public void picksASongUnderItsNameWithReservedCharactersReplaced() throws Exception {
        // The address encodes ':' and '?', which come back decoded in the display name; both
        // become '_'.
        String path = pick("audio/*", Host.stored("a:b?.ogg", new byte[] {6}));

        assertCopy("a_b_.ogg", new byte[] {6}, path);
    }

    @Test
    public void namesTheCopyByTheReportedType() throws Exception {
        // Each copy is named picked_ plus the format's word, with an extension that follows the
        // type PickerStorage reports for the name.
        assertCopy("picked_image.gif", new byte[] {7}, pick("image/*", Host.stored("anim.gif", new byte[] {7})));
        assertCopy("picked_image.jpg", new byte[] {8}, pick("image/*", Host.stored("photo.jpg", new byte[] {8})));
        assertCopy("picked_media.mov", new byte[] {9}, pick("media", Host.stored("clip.mov", new byte[] {9})));
        assertCopy("picked_media.webm", new byte[] {10}, pick("media", Host.stored("clip.webm", new byte[] {10})));
    }

    @Test
    public void namesASongWithoutADisplayNameByItsType() throws Exception {
        // a file address has neither a provider to name it nor a reported type
        File song = new File(activity.getFilesDir(), "song");
        Files.write(song.toPath(), new byte[] {11});

        assertCopy("picked.mp3", new byte[] {11}, pick("audio/*", Uri.fromFile(song)));
    }

    @Test
    public void answersEmptyWhenNothingWasPicked() throws Exception {
        ImagePicker.pick(activity, "Game", "OnPicked");
        Host.answer(Activity.RESULT_CANCELED, null);
        assertEquals("", answered());

        // a copy that fails answers the same
        assertEquals("", pick("image/*", Uri.parse("content://" + PickerStorage.AUTHORITY + "/missing.png")));
    }

    @Test
    public void leavesAnAnswerForAnotherRequestAlone() throws Exception {
        Uri uri = Host.stored("photo.png", new byte[] {12});
        ImagePicker.pick(activity, "Game", "OnPicked");
        // Runs the fragment transaction so the fragment can be found by its tag.
        Host.idle();

        // Request code 1 is not the picker's request, so this result must send nothing to the
        // game.
        activity.getFragmentManager().findFragmentByTag("NoomiImagePicker").onActivityResult(1, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(0, Host.messages().size());

        Host.answer(Activity.RESULT_OK, new Intent().setData(uri));
        assertCopy("picked_image.png", new byte[] {12}, answered());
    }
}
