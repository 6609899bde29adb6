package com.ixtefen.game.mbmtw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.gcore.gcloud.plugin.GCloudAppLifecycle;
import com.gsdk.gcloud.GCloudAppLifecycleListener;
import com.ixtefen.sdk.android.TestSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start (README): launches the game as the system does and as Unity then drives it. Run
 * alone with -Dtest=GameStartTest -Ddeeplink=URI; as a test it checks the launch.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

    /** Launches ApolloWuxia through the manifest's launcher intent up to resumed, as Unity starts. */
    public static ActivityController<ApolloWuxia> launch() {
        TestSdk.startApp();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(ApolloWuxia.class, launch).create().start().resume();
    }

    /** Each "object.method: message" that Unity gets from the calls, the main looper run after them. */
    public static List<String> unity(Runnable calls) {
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true));
        try {
            calls.run();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.setOut(out);
        }
        List<String> got = new ArrayList<>();
        for (String m : seen.toString().split("UnitySendMessage ")) if (!m.isEmpty()) got.add(m.strip());
        return got;
    }

    @Test
    public void start() {
        String link = System.getProperty("deeplink", "game://open/home");
        // Listening before the launch: nothing may reach GCloud until InitGCloud.
        GCloudAppLifecycle.Instance.addObserverByName(GCloudAppLifecycleListener.class.getName());
        List<String> seen = unity(() -> {
            ActivityController<ApolloWuxia> game = launch();
            game.pause().resume();
            assertTrue(GCloudAppLifecycleListener.events.isEmpty());
            ApolloWuxia.InitGCloud();
            game.pause().resume();
            game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        });
        for (String message : seen) System.out.println("UnitySendMessage " + message);
        assertEquals(Arrays.asList("onCreate", "onStart", "onPause", "onResume", "onNewIntent"),
                GCloudAppLifecycleListener.events);
        assertTrue(seen.contains("GamePortal.PassDeepLinkParamToUnity: " + Uri.parse(link).getPath()));
    }
}
