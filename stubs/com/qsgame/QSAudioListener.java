// Stand-in for the studio's audio listener (stubs/, see README): a receiver for headset plug
// changes whose state goes to Unity's GamePortal.
package com.qsgame;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

public class QSAudioListener extends BroadcastReceiver {
    private final Activity activity;
    private boolean registered;

    public QSAudioListener(Activity activity) {
        this.activity = activity;
    }

    public void registerReceiver() {
        if (registered) activity.unregisterReceiver(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        } else {
            activity.registerReceiver(this, filter);
        }
        registered = true;
    }

    public void unregisterReceiver() {
        if (!registered) return;
        activity.unregisterReceiver(this);
        registered = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            UnityPlayer.UnitySendMessage("GamePortal", "OnHeadsetPlugChanged",
                    String.valueOf(intent.getIntExtra("state", 0)));
        }
    }
}
