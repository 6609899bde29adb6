/*
 * Shows one progress-bar notification for an activity and updates it in place. startProgressNotify
 * must be called first: it creates the channel on Android O and later, builds the notification,
 * posts it and sets isInited. The update and progress methods reuse the same builder and
 * notification id, so each post replaces the shown notification, and they return silently until
 * started. clearNotify cancels it and resets the state so a new start is accepted.
 */
package com.tencent.tmgp.wuxia;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class QSUpdateNotify {
    public Context context;
    public NotificationCompat.Builder builder;
    public NotificationManagerCompat notificationManagerCompat;
    public String lastChannelID;
    public int lastNotificationId = 0;

    public boolean isInited = false;

    public QSUpdateNotify(Activity activity)
    {
        context = activity;
    }

    private void createNotificationChannel(String channelID, String name, String description) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance keeps the progress updates from making sound, and vibration is turned
            // off as well.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelID, name, importance);
            channel.setDescription(description);
            channel.enableVibration(false);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            Log.d("QSUpdateNotify", "channelID="+channelID+" name="+name+" description="+description);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public void startProgressNotify(String channelID, int notificationId, String title, String content)
    {
        // A second start while one is active is ignored entirely, even when given a different
        // channel or notification id.
        if(isInited)
        {
            return;
        }
        Log.d("QSUpdateNotify", "startProgressNotify");
        lastChannelID = channelID;
        lastNotificationId = notificationId;
        notificationManagerCompat = NotificationManagerCompat.from(context);

        createNotificationChannel(channelID, title, content);
        builder =new NotificationCompat.Builder(context, channelID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(content)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        notificationManagerCompat.notify(lastNotificationId, builder.build());
        // isInited must be set before setProgressVal, which otherwise returns early and never
        // draws the initial empty bar.
        isInited = true;
        setProgressVal(0);
    }

    public void updateProgressData(String title, String content)
    {
        if(!isInited)
        {
            return;
        }
        builder.setContentTitle(title).setContentText(content);
        notificationManagerCompat.notify(lastNotificationId, builder.build());
        Log.d("QSUpdateNotify", "updateProgressData title:" + title + " content:"+content);
    }

    public void setProgressVal(int progressVal)
    {
        if(!isInited)
        {
            return;
        }
        Log.d("QSUpdateNotify", "setProgressVal:" + progressVal);
        // The maximum is fixed at 100, so callers pass a percentage, e.g. 45 shows the bar 45%
        // full; the value is passed on without clamping, and false makes the bar determinate.
        builder.setProgress(100,progressVal,false);
        notificationManagerCompat.notify(lastNotificationId, builder.build());
    }

    public void stopNotify()
    {
        clearNotify();
    }

    public void clearNotify()
    {
        if(!isInited)
        {
            return;
        }
        // After the builder and manager are dropped and the flag is cleared, later update or
        // progress calls do nothing until the next start.
        notificationManagerCompat.cancel(lastNotificationId);
        lastNotificationId = 0;
        notificationManagerCompat = null;
        builder = null;
        isInited = false;
    }
}
