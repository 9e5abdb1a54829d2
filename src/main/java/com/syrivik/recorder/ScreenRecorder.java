package com.syrivik.recorder;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

// entry point for the C# side. the receiver and method names are stored
// here so status messages can be sent back to unity later on
public class ScreenRecorder {

    static String receiver;
    static String method;


    // opens a small headless fragment whose only job is to host the
    // permission prompt and the screen capture picker, which both need
    // a fragment or activity to deliver their results
    public static void start (Activity activity, String receiver, String method) {
        ScreenRecorder.receiver = receiver;
        ScreenRecorder.method = method;

        // start can be called off the ui thread, so the fragment transaction is posted to it
        activity.runOnUiThread(new Runnable () {
            @Override
            public void run () {
                // allowing state loss keeps the commit from throwing when the activity state has
                // already been saved
                activity.getFragmentManager()
                        .beginTransaction()
                        .add(new PermissionFragment(), "NoomiRecorder")
                        .commitAllowingStateLoss();
            }
        });
    }


    public static void stop () {
        RecorderService.requestStop();
    }


    public static boolean isRecording () {
        return RecorderService.isRunning();
    }


    // delivers a status message ("saved:...", "error:...", "denied")
    // to the named component on the unity side
    static void send (String message) {
        // nothing can be sent before start has stored a receiver
        if (ScreenRecorder.receiver != null)
            UnityPlayer.UnitySendMessage(ScreenRecorder.receiver, ScreenRecorder.method, message);
    }


    // side-effect only fragment. the audio permission result is chained
    // into the capture prompt (askCapture), so the user sees at most one
    // dialog at a time
    public static class PermissionFragment extends Fragment {

        /**
         * these codes only tell this fragment's own two requests apart
         */
        private static final int REQUEST_AUDIO = 7421;
        private static final int REQUEST_CAPTURE = 7422;

        private boolean audio;

        @Override
        public void onCreate (Bundle state) {
            super.onCreate(state);

            // a fragment restored from saved state returns here, so neither prompt is shown a
            // second time
            if (state != null) return;

            // capturing audio (android 10+) needs the RECORD_AUDIO
            // permission, and it is asked before the capture prompt appears
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO);
            else {
                // below android 10 audio stays false, and from 10 on it is only true because the
                // permission was already granted
                audio = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
                askCapture();
            }
        }


        @Override
        public void onRequestPermissionsResult (int code, String[] perms, int[] grants) {
            if (code != REQUEST_AUDIO) return;

            // an empty grants array, as from a cancelled request, counts as denied, and the
            // capture is still asked, only without audio
            audio = grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED;

            askCapture();
        }


        private void askCapture () {
            try {
                MediaProjectionManager manager = (MediaProjectionManager) getActivity()
                    .getSystemService(Context.MEDIA_PROJECTION_SERVICE);

                startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE);
            }
            catch (Exception error) {
                finish();
                ScreenRecorder.send("error:" + error.getMessage());
            }
        }


        @Override
        public void onActivityResult (int code, int result, Intent data) {
            if (code != REQUEST_CAPTURE) return;

            // the activity is kept in a local before finish queues the fragment's removal
            Activity activity = getActivity();

            // the fragment served its purpose, drop it immediately
            finish();

            if (result != Activity.RESULT_OK || data == null) {
                ScreenRecorder.send("denied");
                return;
            }

            try {
                Intent service = new Intent(activity, RecorderService.class);

                service.putExtra(RecorderService.EXTRA_RESULT_CODE, result);
                service.putExtra(RecorderService.EXTRA_DATA, data);
                service.putExtra(RecorderService.EXTRA_AUDIO, audio);

                // android 8+ needs startForegroundService here, and the service must then go to
                // the foreground itself
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) activity.startForegroundService(service);
                else activity.startService(service);
            }
            catch (Exception error) {
                ScreenRecorder.send("error:" + error.getMessage());
            }
        }


        private void finish () {
            try {
                // finish runs on both result and error paths, so a failed removal is ignored
                // rather than hiding the status message
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
            catch (Exception error) { }
        }
    }
}
