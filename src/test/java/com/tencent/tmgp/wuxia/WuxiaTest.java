package com.tencent.tmgp.wuxia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.view.WindowManager;

import com.ixtefen.game.mbmtw.ApolloWuxia;
import com.ixtefen.game.mbmtw.ApolloWuxiaTest;
import com.ixtefen.game.mbmtw.GameStartTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WuxiaTest {
    private static boolean notchFound() {
        ReflectionHelpers.setStaticField(NotchScreenAdapter.class, "mIsNotchScreen", -1);
        return NotchScreenAdapter.isNotchScreen();
    }

    @Test
    public void notchByVendor() {
        ApolloWuxia game = GameStartTest.launch().get();
        shadowOf(game.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        ShadowBuild.setManufacturer("OPPO");
        assertTrue(notchFound());
        ShadowBuild.setManufacturer("Pixelworks");
        assertFalse(notchFound());
    }

    @Test
    public void notchByCutoutAboveApi28() {
        notchFound();
        ActivityController<ApolloWuxia> start = GameStartTest.launch();
        View decor = ApolloWuxiaTest.withCutout(start);
        List<View.OnAttachStateChangeListener> listeners = ReflectionHelpers.getField(
                ReflectionHelpers.getField(decor, "mListenerInfo"), "mOnAttachStateChangeListeners");
        for (View.OnAttachStateChangeListener l : listeners) {
            if (l.getClass().getName().startsWith(NotchScreenAdapter.class.getName())) l.onViewAttachedToWindow(decor);
        }
        assertTrue(NotchScreenAdapter.isNotchScreen());
        assertEquals(280, (int) ReflectionHelpers.getStaticField(NotchScreenAdapter.class, "mNotchHeightAPI28"));
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                start.get().getWindow().getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    public void updateNotify() {
        ApolloWuxia game = GameStartTest.launch().get();
        NotificationManager manager = game.getSystemService(NotificationManager.class);
        ShadowNotificationManager posted = shadowOf(manager);
        QSUpdateNotify notify = new QSUpdateNotify(game);
        notify.setProgressVal(5);
        notify.updateProgressData("Update", "early");
        notify.clearNotify();
        assertEquals(0, posted.size());
        notify.startProgressNotify("update", 7, "Update", "Fetching");
        assertEquals("Update", manager.getNotificationChannel("update").getName());
        notify.setProgressVal(40);
        assertEquals(40, posted.getNotification(7).extras.getInt(Notification.EXTRA_PROGRESS));
        notify.updateProgressData("Update", "Unpacking");
        assertEquals("Unpacking", posted.getNotification(7).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, posted.size());
        notify.clearNotify();
        assertEquals(0, posted.size());
    }
}
