// Stand-in for the Unity engine's UnityPlayerActivity (stubs/, see README): a plain activity that
// makes itself UnityPlayer.currentActivity; the engine's view is not rebuilt.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
