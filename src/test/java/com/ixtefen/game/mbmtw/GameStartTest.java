package com.ixtefen.game.mbmtw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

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
import java.util.Arrays;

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

    @Test
    public void start() {
        String link = System.getProperty("deeplink", "game://open/home");
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true));
        try {
            ActivityController<ApolloWuxia> game = launch();
            assertTrue(GCloudAppLifecycleListener.events.isEmpty());
            ApolloWuxia.InitGCloud();
            game.pause().resume();
            game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } finally {
            System.setOut(out);
            out.print(seen);
        }
        assertEquals(Arrays.asList("onCreate", "onStart", "onPause", "onResume", "onNewIntent"),
                GCloudAppLifecycleListener.events);
        assertTrue(seen.toString().contains("UnitySendMessage GamePortal.PassDeepLinkParamToUnity: "
                + Uri.parse(link).getPath()));
    }
}
