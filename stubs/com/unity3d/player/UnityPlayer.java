package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

// Stand-in for Unity's UnityPlayer, which the game's engine provides: only what the plug-in calls.
// A message sent to the game is logged under the tag "Unity" instead, so the example and the tests
// see what reached it. The plug-in's jar leaves this class out.
public class UnityPlayer {

    /**
     * Nothing here sets this, so it stays null unless a test assigns it; in Unity the player sets
     * it.
     */
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + ": " + message);
    }
}
