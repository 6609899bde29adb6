package com.ixtefen.game.mbmtw;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.Rect;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import com.tencent.tmgp.wuxia.PhotoView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Unity's calls into the game activity, made as C# makes them; Unity's side is read from stdout. */
@RunWith(RobolectricTestRunner.class)
public class ApolloWuxiaTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<ApolloWuxia> start;
    private ApolloWuxia game;

    @Before
    public void launch() {
        start = GameStartTest.launch();
        game = start.get();
    }

    /** Runs the calls, lets the main thread settle and returns each "object.method: message". */
    static List<String> unity(Runnable calls) {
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
        for (String m : seen.toString().split("UnitySendMessage ")) {
            if (!m.isEmpty()) got.add(m.substring(0, m.length() - 1));
        }
        return got;
    }

    /** Makes the game visible and gives its window a cutout at the top: 280 wide, 80 high. */
    public static View withCutout(ActivityController<ApolloWuxia> start) {
        View decor = start.visible().get().getWindow().getDecorView();
        ReflectionHelpers.setField(decor.getViewRootImpl(), "mLastWindowInsets", new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(400, 0, 680, 80), null, null))
                .build());
        return decor;
    }

    @Test
    public void requestPermission() {
        String cam = "android.permission.CAMERA", phone = "android.permission.READ_PHONE_STATE";
        assertEquals(0, game.GetPermissionStatus(cam));
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(cam, true);
        assertEquals(2, game.GetPermissionStatus(cam));
        ApolloWuxia.RequestPermission(cam);
        ShadowActivity.PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
        assertEquals(888, asked.requestCode);
        assertArrayEquals(new String[]{cam}, asked.requestedPermissions);
        assertEquals(Arrays.asList("PermissionManager.JniCallback: " + cam + "_2",
                "PermissionManager.JniCallback: " + phone + "_1", "PolicyConfirmPanel.ReqPermissionDone: " + phone + "_1"),
                unity(() -> game.onRequestPermissionsResult(888, new String[]{cam, phone}, new int[]{PERMISSION_DENIED, PERMISSION_GRANTED})));
        assertEquals(List.of(), unity(() -> game.onRequestPermissionsResult(7, new String[]{cam}, new int[]{PERMISSION_GRANTED})));
        shadowOf(app).grantPermissions(cam);
        ApolloWuxia.RequestPermission(cam);
        assertSame(asked, shadowOf(game).getLastRequestedPermission());
        assertEquals(1, game.GetPermissionStatus(cam));
    }

    @Test
    public void deepLink() {
        assertEquals("", ApolloWuxia.GetDeepLinkParam());
        Robolectric.buildActivity(ApolloWuxia.class, new Intent(Intent.ACTION_VIEW, Uri.parse("game://open/shop"))).create();
        assertEquals("/shop", ApolloWuxia.GetDeepLinkParam());
        assertEquals(List.of("GamePortal.PassDeepLinkParamToUnity: /bag"),
                unity(() -> start.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://open/bag")))));
        assertEquals(List.of("GamePortal.PassDeepLinkParamToUnity: "), unity(() -> start.newIntent(new Intent())));
    }

    @Test
    public void configurationChange() {
        Configuration turned = new Configuration(game.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_PORTRAIT + Configuration.ORIENTATION_LANDSCAPE - turned.orientation;
        assertEquals(List.of("GamePortal.OnAndroidConfigurationChanged: "), unity(() -> start.configurationChange(turned)));
    }

    @Test
    public void battery() {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42);
        app.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL));
        assertEquals(42, ApolloWuxia.GetBatteryLevel(game));
        assertTrue(ApolloWuxia.GetBatteryChargingState(game));
        app.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        assertFalse(ApolloWuxia.GetBatteryChargingState(game));
    }

    /** The platform's face detector is native: this one finds a face in 64-pixel-wide pictures. */
    @Implements(FaceDetector.class)
    public static class ShadowFaceDetector {
        @Implementation
        protected int findFaces(Bitmap picture, FaceDetector.Face[] faces) {
            if (picture.getWidth() != 64) return 0;
            faces[0] = ReflectionHelpers.callConstructor(FaceDetector.Face.class,
                    ReflectionHelpers.ClassParameter.from(FaceDetector.class, null));
            ReflectionHelpers.setField(faces[0], "mMidPointX", 20f);
            ReflectionHelpers.setField(faces[0], "mMidPointY", 10f);
            ReflectionHelpers.setField(faces[0], "mEyesDist", 30f);
            return 1;
        }
    }

    @Test
    @Config(shadows = ShadowFaceDetector.class)
    public void takePhotoAndFaceDetect() {
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        game.TakePhoto();
        PhotoView photo = Robolectric.buildActivity(PhotoView.class, shadowOf(game).getNextStartedActivity()).create().get();
        Intent camera = shadowOf(photo).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Intent taken = new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        List<String> got = unity(() -> shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, taken));
        assertTrue(photo.isFinishing());
        assertTrue(got.get(0).startsWith("GamePortal.OnTakePhoto: "));
        assertEquals("CenterX: 20.000000, CenterY: 10.000000, SizeX: 120.000000, SizeY 120.000000",
                game.FaceDetect(got.get(0).substring(24)));
        assertEquals("", game.FaceDetect(Base64.encodeToString("no image".getBytes(), Base64.DEFAULT)));
    }

    @Test
    public void deviceInfo() throws Exception {
        String dir = game.getFilesDir().getPath();
        ShadowStatFs.registerStats(dir, 100, 20, 10);
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, game.GetFreeDiskSpace(dir));
        assertEquals(0, game.GetFreeDiskSpace("/no/such/dir"));
        assertTrue(InetAddress.getByName(game.parseHostGetIPAddress("localhost")).isLoopbackAddress());
        TelephonyManager phone = game.getSystemService(TelephonyManager.class);
        shadowOf(phone).setDeviceId("860001");
        shadowOf(phone).setSubscriberId("460001");
        assertEquals("860001", ApolloWuxia.GetIMEI(game));
        assertEquals("460001", ApolloWuxia.GetIMSI(game));
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "AbC123");
        assertEquals("abc123", ApolloWuxia.getAndroidId(game));
        assertEquals("fail", ApolloWuxia.getAndroidId(null));
    }

    @Test
    public void sendFile() throws Exception {
        File replay = new File(game.getFilesDir(), "replay.bin");
        Files.write(replay.toPath(), new byte[]{1});
        assertTrue(game.SendFile(replay.getPath()));
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Uri.parse("content://com.ixtefen.game.mbmtw.replayprovider/files/replay.bin"),
                chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertTrue(game.SendFile(replay.getPath() + ".gone"));
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void saveToAlbum() throws Exception {
        File shot = new File(game.getFilesDir(), "shot");
        Files.write(shot.toPath(), new byte[]{7, 8, 9});
        ShadowContentResolver media = shadowOf(app.getContentResolver());
        Uri images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        ByteArrayOutputStream png = new ByteArrayOutputStream(), jpg = new ByteArrayOutputStream();
        media.registerOutputStream(Uri.withAppendedPath(images, "1"), png);
        media.registerOutputStream(Uri.withAppendedPath(images, "2"), jpg);
        assertTrue(game.SaveToAlbum(shot.getPath(), "a", "png"));
        assertTrue(game.SaveToAlbum(shot.getPath(), "b", "jpg"));
        assertArrayEquals(new byte[]{7, 8, 9}, jpg.toByteArray());
        String[] want = {"a.png image/png", "b.jpg image/jpeg"};
        for (int i = 0; i < 2; i++) {
            ContentValues row = media.getInsertStatements().get(i).getContentValues();
            assertEquals(want[i] + " DCIM/Wuxia", row.get("_display_name") + " " + row.get("mime_type") + " " + row.get("relative_path"));
            assertEquals(0, media.getUpdateStatements().get(i).getContentValues().get("is_pending"));
        }
        assertEquals(3, png.size());
        assertFalse(game.SaveToAlbum(shot.getPath() + ".gone", "c", "png"));
    }

    @Test
    public void getSafeArea() {
        assertNull(game.GetSafeArea());
        withCutout(start);
        assertArrayEquals(new int[]{0, 80, 0, 0}, game.GetSafeArea());
    }

    @Test
    public void audioReceiver() {
        Intent plugged = new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1);
        game.registerAudioReceiver();
        game.registerAudioReceiver();
        assertEquals(List.of("GamePortal.OnHeadsetPlugChanged: 1"), unity(() -> game.sendBroadcast(plugged)));
        game.unregisterAudioReceiver();
        assertEquals(List.of(), unity(() -> game.sendBroadcast(plugged)));
    }

    @Test
    public void restartApp() {
        game.restartApp();
        AlarmManager alarms = game.getSystemService(AlarmManager.class);
        Intent relaunch = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(ApolloWuxia.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(game.isFinishing());
    }

    @Test
    public void otherAppsAndClipboard() {
        game.JumpToOtherApp("market://details?id=com.example.other");
        Intent jump = shadowOf(game).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.example.other"), jump.getData());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, jump.getFlags());
        assertTrue(game.IsAppInstalled(game.getPackageName()));
        assertFalse(game.IsAppInstalled("com.example.other"));
        ApolloWuxia.WriteStringToClipboard("code 42");
        assertEquals("code 42", game.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
    }

    /** Each message to MSDKMessageCenter as "<id>:<retCode>", read from Base64 "<id>@&@<json>". */
    private static List<String> push(Runnable call) throws Exception {
        List<String> got = new ArrayList<>();
        for (String m : unity(call)) {
            String to = "MSDKMessageCenter.OnMSDKMessage: ";
            assertTrue(m.startsWith(to));
            String[] said = new String(Base64.decode(m.substring(to.length()), Base64.DEFAULT)).split("@&@");
            JSONObject json = new JSONObject(said[1]);
            assertEquals(said[0], json.get("methodNameID").toString());
            got.add(said[0] + ":" + json.get("retCode"));
        }
        return got;
    }

    @Test
    public void pushAdapters() throws Exception {
        String local = "{'type':1,'title':'t','content':'c','date':'20300101','hour':'09','min':'30','builderID':0,"
                + "'actionType':1,'activity':'','packageDownloadUrl':'','intent':'','styleID':0,'ringRaw':'','customContent':''}";
        assertEquals(List.of("511:0", "520:0"), push(() -> ApolloWuxia.RegisterPushAdapter("hero")));
        assertEquals(List.of("513:0"), push(() -> ApolloWuxia.SetTagAdapter("vip")));
        assertEquals(List.of("514:0"), push(() -> ApolloWuxia.DeleteTagAdapter("vip")));
        assertEquals(List.of("520:0"), push(() -> ApolloWuxia.SetAccountAdapter("alt")));
        assertEquals(List.of("521:0"), push(() -> ApolloWuxia.DeleteAccountAdapter("alt")));
        assertEquals(List.of("521:-1"), push(() -> ApolloWuxia.DeleteAccountAdapter("alt")));
        assertEquals(List.of("515:0"), push(() -> ApolloWuxia.AddLocalNotificationAdapter(local)));
        assertEquals(List.of("515:-1"), push(() -> ApolloWuxia.AddLocalNotificationAdapter(local.replace("'hour'", "'h'"))));
        assertEquals(List.of("516:0"), push(ApolloWuxia::ClearLocalNotificationsAdapter));
        assertEquals(List.of("512:0"), push(ApolloWuxia::UnregisterPushAdapter));
    }
}
