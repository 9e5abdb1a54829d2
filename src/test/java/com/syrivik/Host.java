/*
 * Shared helpers that play Android and the game for Example and the tests. activity() must run
 * first, since every other helper reaches the activity through UnityPlayer.currentActivity.
 * Screens the plug-in opens are answered through the shadow activity, with the main looper idled
 * before and after. What reached the game is read back from the log as INFO entries under the tag
 * Unity, and the wait helpers poll that log every 10 ms.
 */
package com.syrivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Surface;

import com.syrivik.recorder.RecorderService;
import com.syrivik.standin.PickerStorage;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

// Plays the game's and Android's part for the example and the tests: the game's activity, the
// stand-in storage, the answers of the screens that the plug-in opens, and what reached the game.
public final class Host {

    private Host() {}

    public static Activity activity() {
        // setup() takes the activity through create, start and resume, so fragments and results
        // can attach to it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Serves content addresses under PickerStorage.AUTHORITY, which are the ones stored()
        // builds.
        Robolectric.setupContentProvider(PickerStorage.class, PickerStorage.AUTHORITY);
        return activity;
    }

    // puts a file in the stand-in storage and gives its address, as the picker would hand it out
    public static Uri stored(String name, byte[] bytes) throws Exception {
        Files.write(new File(UnityPlayer.currentActivity.getFilesDir(), name).toPath(), bytes);
        return new Uri.Builder().scheme("content").authority(PickerStorage.AUTHORITY).appendPath(name).build();
    }

    // the bytes that the gallery's first entry (its id is 1) receives
    public static ByteArrayOutputStream gallery() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Any output stream opened on that gallery address writes into these bytes, so tests read
        // the recorded video from the returned stream.
        shadowOf(UnityPlayer.currentActivity.getContentResolver()).registerOutputStream(
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY).buildUpon().appendPath("1").build(), bytes);
        return bytes;
    }

    // the gallery's entry is "SyriVik yyyy-MM-dd HH-mm-ss.mp4" under Movies/SyriVik, shown once written
    public static void assertGalleryEntry() {
        ShadowContentResolver gallery = shadowOf(UnityPlayer.currentActivity.getContentResolver());
        // Only the first insert and the first update are checked; IS_PENDING 0 in that update is
        // what makes the entry visible.
        ContentValues entry = gallery.getInsertStatements().get(0).getContentValues();
        assertTrue(entry.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
            .matches("SyriVik \\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d\\.mp4"));
        assertEquals("Movies/SyriVik", entry.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(0, (int) gallery.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    }

    // answers the screen that the plug-in opened last, and gives back the intent that opened it
    public static Intent answer(int result, Intent data) {
        // Idling first runs queued main-thread work, such as the committed fragment that starts
        // the screen. If no screen was started, asked is null and this fails.
        idle();
        IntentForResult asked = shadowOf(UnityPlayer.currentActivity).getNextStartedActivityForResult();
        shadowOf(UnityPlayer.currentActivity).receiveResult(asked.intent, result, data);
        // Idling again lets the result handling that the main looper runs finish before the caller
        // checks messages.
        idle();
        return asked.intent;
    }

    // the permission screen's answer for RECORD_AUDIO
    public static Intent permission(boolean granted) {
        // The two extras are parallel arrays: the permission names and, at the same index, the
        // result for each one.
        return new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.RECORD_AUDIO})
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    // Android's part of starting the service that the plug-in asked for; gives the intent it got
    public static Intent startService() {
        Intent intent = shadowOf(UnityPlayer.currentActivity).getNextStartedService();
        // Robolectric records a started service without running it, so this creates
        // RecorderService and delivers onStartCommand with flags 0 and startId 1.
        Robolectric.buildService(RecorderService.class, intent).create().startCommand(0, 1);
        return intent;
    }

    // waits up to ten seconds for a message whose text (after "gameObject.method: ") starts as given
    public static String await(String start) throws InterruptedException {
        // 1000 tries of 10 ms make the ten seconds. The match uses contains on ": " plus start,
        // not startsWith. The last message is returned even on timeout, so the caller's assertion
        // shows what did arrive.
        for (int wait = 0; wait < 1000 && (last() == null || !last().contains(": " + start)); wait++)
            Thread.sleep(10);
        return last();
    }

    // waits up to ten seconds until the game has received this many messages, and gives the last
    public static String awaitMessages(int count) throws InterruptedException {
        // Returns the last message even when fewer than count arrived in time.
        for (int wait = 0; wait < 1000 && messages().size() < count; wait++)
            Thread.sleep(10);
        return last();
    }

    // registers an H.264 encoder that passes its input through, and hands each format it is
    // configured with to the given check, which may refuse it by throwing
    public static void videoEncoder(Consumer<MediaFormat> check) {
        // Each buffer holds 320 * 464 * 2 = 296,960 bytes, more than one 320x464 YUV 4:2:0 frame
        // of 222,720 bytes. A check that throws makes configure fail, as a refusing encoder would.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(320 * 464 * 2, 320 * 464 * 2,
            new ShadowMediaCodec.CodecConfig.Codec() {
                @Override
                public void process(ByteBuffer in, ByteBuffer out) {
                    out.put(in);
                }

                @Override
                public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                    check.accept(format);
                }
            }));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // every message that reached the game so far, oldest first
    public static List<String> messages() {
        List<String> messages = new ArrayList<>();
        // Rebuilt from the log on every call, so the list is a snapshot and later messages need a
        // new call.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            if (item.type == Log.INFO) messages.add(item.msg);
        return messages;
    }

    public static String last() {
        List<String> messages = messages();
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }
}
