package com.syrivik.picker;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

// Hands back something the player picked — a photo, a GIF, a video, or a song.
// The file it gives back is a private copy in the app's cache folder.
// Nothing fancy: launch the system picker, copy whatever comes back, tell the game.
public class ImagePicker extends Fragment
{
   private static final String TAG = "NoomiImagePicker";
   private static final int    REQUEST = 7412;

   /**
    * These are static, so the answer still reaches the game if the fragment is recreated. A new
    * pick replaces them before any earlier one has answered.
    */
   private static String receiver;   // the GameObject waiting for the answer
   private static String method;     // the message to send back
   private static String mime = "image/*";

   // Pick a picture. Unity calls this; the answer arrives via UnitySendMessage.
   public static void pick (Activity activity, String object,
         String callback)
   {
      pickFile (activity, object, callback, "image/*");
   }

   // Same idea, but for any MIME type; "media" allows both pictures and videos.
   public static void pickFile (Activity activity, String object,
         String callback, String format)
   {
      receiver = object;
      method   = callback;
      mime     = format;

      // Fragment transactions have to run on the main thread, and the caller may not be on it.
      activity.runOnUiThread (new Runnable ()
      {
         public void run ()
         {
            // Allowing state loss lets the add go through even after the activity has saved its
            // state.
            activity.getFragmentManager ().beginTransaction ().add (new ImagePicker (), TAG).commitAllowingStateLoss ();
         }
      });
   }

   @Override public void onCreate (Bundle state)
   {
      super.onCreate (state);
      // Only on a first launch — when the fragment is recreated the picker already ran.
      if (state == null)
      {
         Intent pick = new Intent (Intent.ACTION_GET_CONTENT);
         // "media" is not a real MIME type, so it asks for everything and then narrows the choice
         // to images and videos through EXTRA_MIME_TYPES.
         if (mime.equals ("media")) { pick.setType ("*/*"); pick.putExtra (Intent.EXTRA_MIME_TYPES, new String [] {"image/*","video/*"}); } else pick.setType (mime);
         pick.addCategory (Intent.CATEGORY_OPENABLE);

         try
         {
            startActivityForResult (Intent.createChooser (pick, mime.startsWith ("image") ? "Pick a picture" : mime.equals ("media") ? "Pick a picture, GIF or video" : "Pick a song"), REQUEST);
         }
         catch (Exception ex)
         {
            done ("");   // the picker couldn't be started
         }
      }
   }

   @Override public void onActivityResult (int code, int result, Intent data)
   {
      // Results for other request codes belong to someone else and are left alone.
      if (code != REQUEST) return;

      // A large or remote file can take long to copy, so the copy and the answer run off the main
      // thread.
      new Thread (new Runnable ()
      {
         public void run ()
         {
            String path = "";

            if (result == Activity.RESULT_OK && data != null && data.getData () != null)
               path = copy (data.getData ());

            done (path);
         }
      }).start ();
   }

   // Read what it's called, copy it out of the content provider into our own cache folder, and now
   // the game owns a normal local file it can read back. Returns an empty string if the copy fails.
   private String copy (Uri source)
   {
      Activity activity = getActivity ();
      ContentResolver resolver = activity.getContentResolver ();

      String type    = resolver.getType (source);
      String name    = displayName (activity, source);
      boolean image  = mime.startsWith ("image");
      File target;

      // The extension follows the reported type. "image/png" gives picked_image.png, and a null or
      // unknown type gives .jpg. Every pick of this kind reuses the same name, so it overwrites
      // the previous file.
      if (image) target = new File (activity.getCacheDir (), "picked_image"+(type != null && type.endsWith ("png") ? ".png" : type != null && type.endsWith ("gif") ? ".gif" : ".jpg"));
      else if (mime.equals ("media"))
      {
         // For example, "video/quicktime" gives .mov, "video/3gpp" gives .mp4, and a null type
         // gives .jpg.
         String ext = type == null ? ".jpg" : type.endsWith ("gif") ? ".gif" : type.endsWith ("png") ? ".png" : type.endsWith ("webm") ? ".webm" : type.endsWith ("quicktime") ? ".mov" : type.startsWith ("video") ? ".mp4" : ".jpg";
         target = new File (activity.getCacheDir (), "picked_media"+ext);
      }
      else
      {
         if (name == null || name.isEmpty ()) name = "picked"+(type != null && type.contains ("ogg") ? ".ogg" : type != null && type.contains ("wav") ? ".wav" : ".mp3");
         // Path and reserved characters become underscores, so "a/b:c.mp3" is stored as
         // "a_b_c.mp3" directly in the cache folder.
         target = new File (activity.getCacheDir (), name.replaceAll ("[\\\\/:*?\"<>|]", "_"));
      }

      try (InputStream in = resolver.openInputStream (source); OutputStream out = new FileOutputStream (target))
      {
         byte [] buffer = new byte [65536];
         int read;
         while ((read = in.read (buffer)) > 0) out.write (buffer, 0, read);
      }
      catch (Exception ex)
      {
         return "";
      }

      return target.getAbsolutePath ();
   }

   private static String displayName (Activity activity, Uri uri)
   {
      try (Cursor cursor = activity.getContentResolver ().query (uri, new String [] {OpenableColumns.DISPLAY_NAME}, null, null, null))
      {
         if (cursor != null && cursor.moveToFirst ()) return cursor.getString (0);
      }
      catch (Exception ex) {}
      // Null on any failure or empty result. The caller then makes up a name.
      return null;
   }

   // Tell the game the answer and disappear.
   private void done (String path)
   {
      try
      {
         // A failed removal is ignored so that the game still gets its answer.
         getFragmentManager ().beginTransaction ().remove (this).commitAllowingStateLoss ();
      }
      catch (Exception ex) {}

      // An empty path means nothing was picked, the picker couldn't start, or the copy failed.
      if (receiver != null) UnityPlayer.UnitySendMessage (receiver, method, path);
   }
}
