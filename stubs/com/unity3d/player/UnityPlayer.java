// Stand-in for the Unity engine's UnityPlayer (stubs/, see README): the engine is not rebuilt.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    /** The activity the engine runs in; UnityPlayerActivity sets it. */
    public static Activity currentActivity;

    /** Delivers a message to a game object's method: here it is printed and logged. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = "UnitySendMessage " + gameObject + "." + method + ": " + message;
        System.out.println(line);
        Log.i("Unity", line);
    }
}
