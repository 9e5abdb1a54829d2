/*
 * Records the screen, and optionally the game's playback sound, into an MP4 and publishes it to
 * the device's movies. onStartCommand enters the foreground, gets the screen-capture projection
 * and calls begin, which points a virtual display at a video encoder's input surface and, if
 * asked, starts an audio recorder feeding an AAC encoder. Two worker threads, drain for video and
 * recordAudio for sound, push encoded samples into Muxer, which holds them back until every
 * expected track exists. A stop request or the projection ending runs finish on its own thread.
 * finish raises the shared stopping flag, waits for the workers, releases everything, saves the
 * file and reports "saved:" or "error:" through ScreenRecorder.send.
 */
package com.syrivik.recorder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// Records the screen (and, optionally, the game's sound) and turns it into a video file.
// It runs as a foreground service for the whole capture, and it finishes itself when a stop
// is requested — telling the game "saved:WHERE" or "error:WHY".
public class RecorderService extends Service
{
   /**
    * Keys of the start Intent's extras: the screen-capture result code and its Intent, and whether
    * sound should be recorded.
    */
   static final String EXTRA_RESULT_CODE = "resultCode";
   static final String EXTRA_DATA        = "data";
   static final String EXTRA_AUDIO       = "audio";

   private static final String CHANNEL         = "syrivik_recorder";
   private static final int    NOTIFICATION_ID = 7423;
   private static final int    SAMPLE_RATE     = 44100;

   /**
    * The one active recording: set when a start is accepted, cleared by finish or fail, so a start
    * that arrives while it is set is ignored.
    */
   private static volatile RecorderService instance;
   /**
    * Turns false as soon as stopping is raised, before finish has saved anything.
    */
   static boolean isRunning () { RecorderService service = instance; return service != null && ! service.stopping; }
   /**
    * finish runs on a fresh thread because it can block for seconds, joining workers for up to 5 s
    * each and copying the file.
    */
   static void requestStop () { RecorderService service = instance; if (service != null) new Thread (() -> service.finish ()).start (); }

   /**
    * Read by the video and audio threads to end their loops, hence volatile; finished makes finish
    * and fail run once.
    */
   private volatile boolean stopping;
   private boolean          finished;

   private MediaProjection projection;
   private VirtualDisplay  display;
   private MediaCodec      video;
   private Thread          videoThread, audioThread;
   private HandlerThread   callbackThread;
   private Muxer           muxer;
   private File            file;

   // --- audio ---
   private AudioRecord audioRecord;
   private MediaCodec  audioCodec;
   /**
    * Zero means the audio thread has not yet started waiting for the encoder's end-of-stream
    * buffer.
    */
   private long        eosWaitStart;   // a broken encoder never says it's done — give up after a bit

   @Override public IBinder onBind (Intent intent) { return null; }

   @SuppressWarnings ("deprecation")
   @Override public int onStartCommand (Intent intent, int flags, int startId)
   {
      // A null Intent or a running recording is ignored; START_NOT_STICKY keeps the system from
      // restarting the service after it is killed.
      if (instance != null || intent == null) return START_NOT_STICKY;

      instance = this;

      try
      {
         // The service is made foreground before the projection is requested, which newer Android
         // versions require of a media-projection service.
         goForeground ();

         int code        = intent.getIntExtra (EXTRA_RESULT_CODE, 0);
         Intent data     = intent.getParcelableExtra (EXTRA_DATA);
         boolean audio   = intent.getBooleanExtra (EXTRA_AUDIO, false);

         MediaProjectionManager manager = (MediaProjectionManager) getSystemService (MEDIA_PROJECTION_SERVICE);
         projection = manager.getMediaProjection (code, data);

         // getMediaProjection gives null when the user refused capture, so that case becomes an
         // error report.
         if (projection == null) throw new IllegalStateException ("screen capture wasn't allowed");

         // Stop recording when the projection ends.
         callbackThread = new HandlerThread ("NoomiRecorderCallbacks");
         callbackThread.start ();
         // Registered before begin creates the virtual display, which newer Android versions
         // require; the callback runs on its own looper thread and only requests a stop.
         projection.registerCallback (new MediaProjection.Callback () { public void onStop () { requestStop (); } },
               new Handler (callbackThread.getLooper ()));

         begin (audio);

         // Sent only when begin finished without throwing; any exception in setup goes to fail,
         // which sends "error:" and the message.
         ScreenRecorder.send ("started");
      }
      catch (Exception ex)
      {
         fail (ex);
      }

      return START_NOT_STICKY;
   }

   // An ongoing notification for the whole recording.
   private void goForeground ()
   {
      NotificationManager manager = (NotificationManager) getSystemService (NOTIFICATION_SERVICE);

      Notification.Builder builder;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
         // Channels exist from Android O; creating the same channel again leaves it as it is.
         manager.createNotificationChannel (new NotificationChannel (CHANNEL, "Screen recording", NotificationManager.IMPORTANCE_LOW));
         builder = new Notification.Builder (this, CHANNEL);
      }
      else
      {
         builder = new Notification.Builder (this);
      }

      Notification notification = builder.setContentTitle ("SyriVik is recording")
            .setContentText ("Tap REC in the game to stop.")
            .setSmallIcon (android.R.drawable.presence_video_online)
            .setOngoing (true)
            .build ();

      // From Android Q the foreground type must say media projection.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
         startForeground (NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
      else
         startForeground (NOTIFICATION_ID, notification);
   }

   // Encoder + virtual display + (optionally) captured playback audio.
   private void begin (boolean withAudio) throws Exception
   {
      // Real metrics include the system bars, so the recording has the full physical screen size.
      DisplayMetrics metrics = new DisplayMetrics ();
      ((WindowManager) getSystemService (WINDOW_SERVICE)).getDefaultDisplay ().getRealMetrics (metrics);
      int fullWidth  = metrics.widthPixels;
      int fullHeight = metrics.heightPixels;

      // Capture the game's audio only when the caller asked for sound.
      if (withAudio && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) audioRecord = makeAudioRecord ();

      // Each recording reuses one cache file, so an old one is deleted before the muxer opens it.
      file = new File (getCacheDir (), "recording.mp4");
      if (file.exists ()) file.delete ();

      // The expected count decides when Muxer starts; sound counts only if makeAudioRecord
      // succeeded, so a failed audio setup records video alone.
      muxer = new Muxer (new MediaMuxer (file.getAbsolutePath (), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4),
            audioRecord != null ? 2 : 1);   // video-only tracks 1 stream, video+audio tracks 2

      // Try a generous quality target first and step down if the encoder balks.
      // {longEdge, frameRate}: big/smooth first, then small/light.
      int [][] quality = {
         {1920, 60},
         {1280, 30}
      };

      // Keeps the latest failure so it can be rethrown if no quality works.
      Exception last = null;
      for (int [] attempt : quality)
      {
         // Keep the screen's shape: the long edge stays within the target, the short edge within 9/16 of it.
         float byHeight = attempt [0] / (float) Math.max (fullWidth, fullHeight);
         float byWidth  = attempt [0] * 9f / 16f / Math.min (fullWidth, fullHeight);
         float scale    = Math.min (1f, Math.min (byHeight, byWidth));
         int width      = Math.round (fullWidth  * scale) / 16 * 16;   // encoders prefer multiples of 16
         int height     = Math.round (fullHeight * scale) / 16 * 16;
         // Keeps tiny screens from rounding down to a zero size.
         if (width  < 16) width  = 16;
         if (height < 16) height = 16;

         try
         {
            MediaFormat format = MediaFormat.createVideoFormat (MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setInteger (MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            // Pixels times frame rate over ten, capped at 12 Mbps; 864x1920 at 60 gives about 9.95
            // Mbps. The long cast avoids int overflow.
            format.setInteger (MediaFormat.KEY_BIT_RATE, Math.min (12_000_000, (int) ((long) width * height * attempt [1] / 10)));
            format.setInteger (MediaFormat.KEY_FRAME_RATE, attempt [1]);
            // One key frame every second.
            format.setInteger (MediaFormat.KEY_I_FRAME_INTERVAL, 1);

            video = MediaCodec.createEncoderByType (MediaFormat.MIMETYPE_VIDEO_AVC);
            video.configure (format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            Surface surface = video.createInputSurface ();   // must be called after configure
            video.start ();

            // The virtual display renders straight into the encoder's input surface, so video
            // frames never pass through this code.
            display = projection.createVirtualDisplay ("SyriVik recording", width, height, metrics.densityDpi,
                  DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
         }
         catch (Exception ex)
         {
            last = ex;
            // The failed encoder is freed so the next attempt starts clean and video is null if
            // all fail.
            if (video != null) { video.release (); video = null; }
            continue;
         }

         // Stops at the first quality that configures, starts and gets a display.
         break;
      }

      // display stays null only when every attempt threw.
      if (display == null) throw last != null ? last : new IllegalStateException ("no video encoder");

      // The video thread drains until end of stream, which finish triggers through
      // signalEndOfInputStream.
      videoThread = new Thread (new Runnable () { public void run () { drain (video, true); } }, "NoomiRecorderVideo");
      videoThread.start ();

      // Audio track: AAC at a sane bitrate, fed from the AudioRecord above.
      if (audioRecord != null)
      {
         // Two channels at 44100 Hz match the stereo 16-bit PCM that makeAudioRecord captures.
         MediaFormat format = MediaFormat.createAudioFormat (MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 2);
         format.setInteger (MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
         format.setInteger (MediaFormat.KEY_BIT_RATE, 160_000);
         // Larger than the 4096-byte reads recordAudio queues.
         format.setInteger (MediaFormat.KEY_MAX_INPUT_SIZE, 16384);

         audioCodec = MediaCodec.createEncoderByType (MediaFormat.MIMETYPE_AUDIO_AAC);
         audioCodec.configure (format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
         audioCodec.start ();

         // Recording starts only after the encoder runs, so the first read has somewhere to go.
         audioRecord.startRecording ();

         audioThread = new Thread (new Runnable () { public void run () { recordAudio (); } }, "NoomiRecorderAudio");
         audioThread.start ();
      }
   }

   // Capture playback audio (API 29+) for the GAME, MEDIA and UNKNOWN usages.
   // Returns null if the recorder can't be set up.
   @SuppressWarnings ("deprecation")
   private AudioRecord makeAudioRecord ()
   {
      try
      {
         // Only playback with these usages from the projection's session is captured.
         AudioPlaybackCaptureConfiguration config = new AudioPlaybackCaptureConfiguration.Builder (projection)
               .addMatchingUsage (AudioAttributes.USAGE_GAME)
               .addMatchingUsage (AudioAttributes.USAGE_MEDIA)
               .addMatchingUsage (AudioAttributes.USAGE_UNKNOWN)
               .build ();

         AudioFormat format = new AudioFormat.Builder ()
               .setEncoding (AudioFormat.ENCODING_PCM_16BIT)
               .setSampleRate (SAMPLE_RATE)
               .setChannelMask (AudioFormat.CHANNEL_IN_STEREO)
               .build ();

         int minimum = AudioRecord.getMinBufferSize (SAMPLE_RATE, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
         // The platform minimum is raised to at least 8192 bytes, and the buffer then doubles it.
         if (minimum < 8192) minimum = 8192;

         AudioRecord record = new AudioRecord.Builder ()
               .setAudioFormat (format)
               .setBufferSizeInBytes (minimum * 2)
               .setAudioPlaybackCaptureConfig (config)
               .build ();

         // A recorder that didn't initialise is freed; null makes the recording video-only.
         if (record.getState () != AudioRecord.STATE_INITIALIZED) { record.release (); return null; }
         return record;
      }
      catch (Exception ex)
      {
         return null;
      }
   }

   // Pulls PCM from the game's audio and feeds the encoder until the recording ends.
   private void recordAudio ()
   {
      // 4096 bytes hold 1024 stereo 16-bit frames.
      byte [] buffer = new byte [4096];
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo ();
      long firstStamp   = -1;   // µs
      long framesFed    = 0;    // frames fed so far; timestamps follow this count
      boolean endSignalled = false;
      int audioTrack = -1;

      while (true)
      {
         if (! endSignalled)
         {
            // Once stopping, no read happens and the next free input slot gets the end-of-stream
            // flag.
            int read = stopping ? 0 : audioRecord.read (buffer, 0, buffer.length);

            // The base is wall-clock time at the first pass; later stamps come from the frame
            // count, so they advance evenly.
            if (firstStamp < 0) firstStamp = System.nanoTime () / 1000;

            int slot = audioCodec.dequeueInputBuffer (10000);
            if (slot >= 0)
            {
               // Example: after 1024 frames, 1,000,000 × 1024 / 44100 gives 23219 µs past the
               // base.
               long stamp = firstStamp + 1_000_000L * framesFed / SAMPLE_RATE;

               // A negative read is an AudioRecord error code and ends the stream, like a stop.
               if (stopping || read < 0)
               {
                  audioCodec.queueInputBuffer (slot, 0, 0, stamp, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                  endSignalled = true;
               }
               else if (read > 0)
               {
                  ByteBuffer input = audioCodec.getInputBuffer (slot);
                  input.clear ();
                  input.put (buffer, 0, read);
                  audioCodec.queueInputBuffer (slot, 0, read, stamp, 0);
                  framesFed += read / 4;   // 16-bit stereo = 4 bytes per frame
               }
               else
               {
                  // A zero read still returns the slot to the encoder, empty and without flags.
                  audioCodec.queueInputBuffer (slot, 0, 0, stamp, 0);
               }
            }
         }

         // While feeding, output is polled without waiting so reading continues; after end of
         // stream it waits up to 10 ms.
         int result = audioCodec.dequeueOutputBuffer (info, endSignalled ? 10000 : 0);

         if (result == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
         {
            // Until this index arrives, write drops audio samples because the track is negative.
            audioTrack = muxer.addTrack (audioCodec.getOutputFormat ());
         }
         else if (result >= 0)
         {
            write (audioCodec, result, info, audioTrack);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
         }
         else if (endSignalled && result == MediaCodec.INFO_TRY_AGAIN_LATER && endOfStreamOverdue ())
         {
            // Gives up after 3 s without the end-of-stream buffer, so finish's join isn't held by
            // a stuck encoder.
            break;
         }
      }
   }

   private boolean endOfStreamOverdue ()
   {
      // The timer starts on the first overdue check and is never reset, which fits one recording
      // per service.
      if (eosWaitStart == 0) eosWaitStart = System.currentTimeMillis ();
      return System.currentTimeMillis () - eosWaitStart > 3000;
   }

   // Pushes finished frames from one encoder into the muxer until that encoder says it's done.
   private void drain (MediaCodec codec, boolean isVideo)
   {
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo ();
      int track = -1;
      long graceStart = 0;

      while (true)
      {
         int result;
         // A codec already stopped or released throws IllegalStateException, which ends the loop.
         try { result = codec.dequeueOutputBuffer (info, 10000); } catch (IllegalStateException ignored) { break; }

         if (result == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
         {
            // The muxer may start here if this is the last expected track.
            track = muxer.addTrack (codec.getOutputFormat ());
         }
         else if (result >= 0)
         {
            write (codec, result, info, track);

            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
         }
         else if (stopping)
         {
            // The end-of-stream frame may never arrive; give it a short grace period after stopping.
            if (graceStart == 0) graceStart = System.currentTimeMillis ();
            // Ends the drain 3 s after stopping if no end-of-stream buffer arrives.
            if (System.currentTimeMillis () - graceStart > 3000) break;
         }
      }
   }

   /**
    * Every output buffer goes back to the codec; a sample is dropped when it is empty, config
    * data, without a track, or has no buffer.
    */
   private void write (MediaCodec codec, int slot, MediaCodec.BufferInfo info, int track)
   {
      ByteBuffer output = codec.getOutputBuffer (slot);

      // Codec config arrives via the output format, not as a sample.
      if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) info.size = 0;

      if (info.size > 0 && track >= 0 && output != null)
      {
         // Narrows the buffer to the encoded bytes, which Muxer.write either writes or copies.
         output.position (info.offset);
         output.limit (info.offset + info.size);
         muxer.write (track, output, info);
      }

      codec.releaseOutputBuffer (slot, false);
   }

   /**
    * finish can be reached from requestStop, the projection callback and onDestroy; the lock and
    * finished flag make only the first call work. Order matters: end of input, join workers,
    * release, stop the muxer, then save.
    */
   private synchronized void finish ()
   {
      if (finished) return;
      finished = true;
      stopping = true;

      String result;
      try
      {
         // No more frames.
         if (video != null)
         {
            // Surface-fed encoders end their input with this call instead of a flagged buffer.
            try { video.signalEndOfInputStream (); } catch (Exception ignored) {}
         }

         join (videoThread);
         join (audioThread);

         release ();

         // A muxer with no samples gives the "too short" error; a failing save lands in the catch.
         result = muxer != null && muxer.stop () ? "saved:" + save () : "error:the recording was too short";
      }
      catch (Exception ex)
      {
         release ();
         result = "error:" + ex.getMessage ();
      }

      ScreenRecorder.send (result);

      // instance is cleared last, after the result is sent.
      instance = null;
      stopForeground (STOP_FOREGROUND_REMOVE);
      stopSelf ();
   }

   /**
    * Used when setup throws: releases what exists, closes the muxer and reports the message
    * without saving.
    */
   private void fail (Exception ex)
   {
      finished = true;
      stopping = true;
      release ();
      if (muxer != null) muxer.stop ();
      instance = null;

      ScreenRecorder.send ("error:" + ex.getMessage ());
      stopForeground (true);
      stopSelf ();
   }

   /**
    * Waits up to 5 s; a thread still running after that is left behind.
    */
   private static void join (Thread thread)
   {
      if (thread == null) return;
      try { thread.join (5000); } catch (InterruptedException ignored) {}
   }

   /**
    * Each field is nulled after freeing, so a second call does nothing.
    */
   private void release ()
   {
      if (audioRecord != null)
      {
         try { audioRecord.stop (); } catch (Exception ignored) {}
         audioRecord.release ();
         audioRecord = null;
      }

      // Stop the encoders, then free them.
      for (MediaCodec codec : new MediaCodec [] {video, audioCodec})
      {
         if (codec == null) continue;
         try { codec.stop (); } catch (Exception ignored) {}
         codec.release ();
      }
      video = null;
      audioCodec = null;

      if (display != null)    { display.release (); display = null; }
      // Stopping the projection fires onStop, whose requestStop reaches finish, which returns at
      // once because finished is already set.
      if (projection != null) { projection.stop (); projection = null; }
      if (callbackThread != null) { callbackThread.quitSafely (); callbackThread = null; }
   }

   // Saves as "SyriVik yyyy-MM-dd HH-mm-ss.mp4" in the Movies folder; returns where it went.
   private String save () throws Exception
   {
      // Locale.US keeps the digits ASCII whatever the device language is.
      String name = "SyriVik " + new SimpleDateFormat ("yyyy-MM-dd HH-mm-ss", Locale.US).format (new Date ()) + ".mp4";

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      {
         ContentResolver resolver = getContentResolver ();
         ContentValues values = new ContentValues ();
         values.put (MediaStore.Video.Media.DISPLAY_NAME, name);
         values.put (MediaStore.Video.Media.MIME_TYPE, "video/mp4");
         values.put (MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/SyriVik");
         // The pending flag hides the entry while it is written; setting it back to 0 afterwards
         // publishes it.
         values.put (MediaStore.Video.Media.IS_PENDING, 1);

         // A null insert throws, and finish turns that into "error:".
         Uri uri = resolver.insert (MediaStore.Video.Media.getContentUri (MediaStore.VOLUME_EXTERNAL_PRIMARY), values);

         if (uri == null) throw new IllegalStateException ("couldn't add it to the gallery");

         try (InputStream in = new FileInputStream (file); OutputStream out = resolver.openOutputStream (uri))
         {
            byte [] buffer = new byte [65536];
            int read;
            while ((read = in.read (buffer)) > 0) out.write (buffer, 0, read);
         }

         values.clear ();
         values.put (MediaStore.Video.Media.IS_PENDING, 0);
         resolver.update (uri, values, null, null);

         // The cache copy is removed only after the gallery copy and update succeed.
         file.delete ();

         return "Gallery (Movies/SyriVik)";
      }
      else
      {
         // The app's own external movies folder, used below Android Q.
         File target = new File (getExternalFilesDir (Environment.DIRECTORY_MOVIES), name);
         // renameTo can't move across volumes, as from the cache folder to external storage, so then
         // the file is copied. A failed copy becomes the error sent to the game.
         if (! file.renameTo (target))
         {
            try (InputStream in = new FileInputStream (file); OutputStream out = new FileOutputStream (target))
            {
               byte [] buffer = new byte [65536];
               int read;
               while ((read = in.read (buffer)) > 0) out.write (buffer, 0, read);
            }
            file.delete ();
         }

         // Scanning lets media apps list the new video.
         MediaScannerConnection.scanFile (this, new String [] {target.getAbsolutePath ()}, new String [] {"video/mp4"}, null);
         // A readable location for the player, not an absolute path.
         return "Android/data/" + getPackageName () + "/files/Movies";
      }
   }

   @Override public void onDestroy ()
   {
      // If the system destroys the service mid-recording, finish still runs and tries to save.
      if (! finished) finish ();
      super.onDestroy ();
   }

   // Holds samples back until every expected track has been added, then starts the muxer and
   // writes them out.
   private static class Muxer
   {
      /**
       * MediaMuxer needs every track added before start, and samples only after it; this wrapper
       * keeps that order across both threads.
       */
      private final MediaMuxer        muxer;
      private final int               expected;
      private int                     added, samples;
      private boolean                 started;
      /**
       * Pending data is copied because the codec reuses its output buffer once it is released.
       */
      private final List<Object []> pending = new ArrayList<> ();   // {int track, byte[] data, BufferInfo info}

      Muxer (MediaMuxer muxer, int expected) { this.muxer = muxer; this.expected = expected; }

      synchronized int addTrack (MediaFormat format)
      {
         int track = muxer.addTrack (format);
         added++;

         // With the last track in, the muxer starts and pending samples are written in arrival
         // order.
         if (added == expected)
         {
            muxer.start ();
            started = true;

            for (Object [] sample : pending)
            {
               MediaCodec.BufferInfo info = (MediaCodec.BufferInfo) sample [2];
               muxer.writeSampleData ((Integer) sample [0], ByteBuffer.wrap ((byte []) sample [1]), info);
               samples++;
            }
            pending.clear ();
         }

         return track;
      }

      /**
       * Both worker threads call this, so it is synchronized with addTrack.
       */
      synchronized void write (int track, ByteBuffer encoded, MediaCodec.BufferInfo info)
      {
         if (started)
         {
            muxer.writeSampleData (track, encoded, info);
            samples++;
            return;
         }

         // Not started yet — keep a copy until the last track joins.
         byte [] copy = new byte [info.size];
         // Copies from the position the caller set, which is why the copy's offset is 0.
         encoded.get (copy);
         MediaCodec.BufferInfo copyInfo = new MediaCodec.BufferInfo ();
         copyInfo.set (0, info.size, info.presentationTimeUs, info.flags);
         pending.add (new Object [] {track, copy, copyInfo});
      }

      // True only if the muxer started, got samples and stopped cleanly.
      synchronized boolean stop ()
      {
         // A muxer that started but got no samples counts as a failed recording; it is released
         // either way.
         boolean ok = started && samples > 0;
         try
         {
            if (started) muxer.stop ();
         }
         catch (Exception ex)
         {
            ok = false;
         }
         muxer.release ();
         return ok;
      }
   }
}
