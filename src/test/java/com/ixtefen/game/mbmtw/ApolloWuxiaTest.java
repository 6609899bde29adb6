/*
 * Drives ApolloWuxia and its helper classes through Robolectric the way the Unity side calls them.
 * Each test launches a game through GameStartTest.launch, sets platform state through shadows, and
 * then calls the static or instance bridge methods. It checks either the return values or the
 * "Object.Method: payload" strings that GameStartTest.unity captures. The native face detector is
 * swapped for ShadowFaceDetector only in the test that asks for it.
 */
package com.ixtefen.game.mbmtw;

import static com.ixtefen.game.mbmtw.ApolloWuxia.*;
import static org.junit.Assert.*;
import static com.ixtefen.game.mbmtw.GameStartTest.unity;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.*;

import android.app.*;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.*;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.*;
import android.provider.*;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.*;

import com.tencent.android.tpush.XGPushManager;
import com.tencent.tmgp.wuxia.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.*;

/** Unity's calls into the game and its wuxia classes, made as C# makes them. */
@RunWith(RobolectricTestRunner.class)
public class ApolloWuxiaTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own launched game. start keeps
     * the controller for lifecycle events such as newIntent and configurationChange.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ActivityController<ApolloWuxia> start = GameStartTest.launch();
    private final ApolloWuxia game = start.get();

    @Test
    public void requestPermission() {
        String cam = "android.permission.CAMERA", phone = "android.permission.READ_PHONE_STATE";
        // Status codes as asserted here: 0 when denied with no rationale, 2 once a rationale
        // should be shown, and 1 after a grant.
        assertEquals(0, game.GetPermissionStatus(cam));
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(cam, true);
        assertEquals(2, game.GetPermissionStatus(cam));
        RequestPermission(cam);
        ShadowActivity.PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
        // RequestPermission is static and asks through the running game with request code 888.
        assertEquals(888, asked.requestCode);
        assertArrayEquals(new String[]{cam}, asked.requestedPermissions);
        // A result for code 888 reports each permission as name_status: the denied camera
        // permission with rationale gives 2, and the granted phone permission gives 1. Only the
        // phone result also reaches PolicyConfirmPanel.
        assertEquals(List.of("PermissionManager.JniCallback: " + cam + "_2", "PermissionManager.JniCallback: " + phone
                        + "_1", "PolicyConfirmPanel.ReqPermissionDone: " + phone + "_1"),
                unity(() -> game.onRequestPermissionsResult(888, new String[]{cam, phone}, new int[]{-1, 0})));
        // A result for any other request code sends nothing to Unity.
        assertEquals(List.of(), unity(() -> game.onRequestPermissionsResult(7, new String[]{cam}, new int[]{0})));
        shadowOf(app).grantPermissions(cam);
        RequestPermission(cam);
        // Once the permission is granted, a new request asks nothing, so the last request is still
        // the earlier one.
        assertSame(asked, shadowOf(game).getLastRequestedPermission());
        assertEquals(1, game.GetPermissionStatus(cam));
    }

    @Test
    public void deepLink() {
        // Before any link arrives, the static parameter is empty.
        assertEquals("", GetDeepLinkParam());
        Robolectric.buildActivity(ApolloWuxia.class, new Intent(null, Uri.parse("game://open/shop"))).create();
        // An activity created with a link stores the URI's path, "/shop", for GetDeepLinkParam.
        assertEquals("/shop", GetDeepLinkParam());
        String to = "GamePortal.PassDeepLinkParamToUnity:";
        // A new intent forwards its path to Unity right away.
        assertEquals(List.of(to + " /bag"), unity(() -> start.newIntent(new Intent(null, Uri.parse("game://open/bag")))));
        // An intent without data still sends a message with an empty payload. Because unity strips
        // the trailing space, only the prefix is left.
        assertEquals(List.of(to), unity(() -> start.newIntent(new Intent())));
    }

    @Test
    public void configurationChange() throws Exception {
        // setRequestedOrientation is a no-op: the system takes the orientation from the manifest.
        ActivityInfo launched = app.getPackageManager().getActivityInfo(game.getComponentName(), 0);
        // The manifest declares the activity sensor-landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, launched.screenOrientation);
        Configuration turned = new Configuration(game.getResources().getConfiguration());
        // Portrait is 1 and landscape is 2, so 3 minus the value flips the orientation, turning 2
        // into 1.
        turned.orientation = 3 - turned.orientation;
        // The change is expected to reach Unity as one message with an empty payload.
        assertEquals(List.of("GamePortal.OnAndroidConfigurationChanged:"), unity(() -> start.configurationChange(turned)));
    }

    @Test
    public void battery() {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42);
        // GetBatteryLevel and GetBatteryChargingState read this sticky broadcast back, and a full
        // battery counts as charging.
        app.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL));
        assertEquals(42, GetBatteryLevel(game));
        assertTrue(GetBatteryChargingState(game));
        // The same intent is sent again with only its status replaced, so the level stays 42 and
        // discharging reads as not charging.
        app.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        assertFalse(GetBatteryChargingState(game));
    }

    /** The platform's detector is native: this one sees a face in 64-pixel-wide pictures. */
    @Implements(FaceDetector.class)
    public static class ShadowFaceDetector {
        /**
         * Matches findFaces(Bitmap, Face[]), so Robolectric runs this body in place of the native
         * detector.
         */
        @Implementation
        protected int findFaces(Bitmap picture, FaceDetector.Face[] faces) {
            // Any width other than 64 finds no face.
            if (picture.getWidth() != 64) return 0;
            // Face is an inner class of FaceDetector, so its constructor takes an outer detector,
            // and null is passed for it.
            faces[0] = callConstructor(FaceDetector.Face.class, ClassParameter.from(FaceDetector.class, null));
            // These private fields back Face.getMidPoint and eyesDistance, giving a midpoint of
            // (20, 10) and an eye distance of 30.
            setField(faces[0], "mMidPointX", 20f);
            setField(faces[0], "mMidPointY", 10f);
            setField(faces[0], "mEyesDist", 30f);
            return 1;
        }
    }

    @Test
    @Config(shadows = ShadowFaceDetector.class)
    public void takePhotoAndFaceDetect() {
        // BitmapFactory then returns null for bytes that are not an image, instead of a blank
        // bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        game.TakePhoto();
        // TakePhoto starts PhotoView, and the test builds that activity from the intent the game
        // started.
        PhotoView photo = Robolectric.buildActivity(PhotoView.class, shadowOf(game).getNextStartedActivity()).create().get();
        Intent camera = shadowOf(photo).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The picture is 64 wide, so the shadow detector finds its one face.
        Intent taken = new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        // The result handler sends the Base64 JPEG and finishes, and the first message is kept.
        String got = unity(() -> shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, taken)).get(0);
        assertTrue(photo.isFinishing() && got.startsWith("GamePortal.OnTakePhoto: "));
        // substring(24) drops the 24-character "GamePortal.OnTakePhoto: " prefix. The centre is
        // the shadow's midpoint (20, 10), and 120 for each size is four times its eye distance of
        // 30.
        assertEquals("CenterX: 20.000000, CenterY: 10.000000, SizeX: 120.000000, SizeY 120.000000",
                game.FaceDetect(got.substring(24)));
        // Input that yields no detected face gives an empty string rather than an error.
        assertEquals("", game.FaceDetect("bm8gaW1hZ2U="));
    }

    @Test
    public void deviceInfo() throws Exception {
        String dir = game.getFilesDir().getPath();
        // Registers 100 blocks, 20 free and 10 available. The expected space uses the available
        // count, 10, and not the free count.
        ShadowStatFs.registerStats(dir, 100, 20, 10);
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, game.GetFreeDiskSpace(dir));
        // A path with no registered stats yields 0.
        assertEquals(0, game.GetFreeDiskSpace("/no/such/dir"));
        // The address comes back as text and is parsed here to check that it is loopback.
        assertTrue(InetAddress.getByName(game.parseHostGetIPAddress("localhost")).isLoopbackAddress());
        ShadowTelephonyManager phone = shadowOf(game.getSystemService(TelephonyManager.class));
        phone.setDeviceId("860001");
        phone.setSubscriberId("460001");
        assertEquals("860001", GetIMEI(game));
        assertEquals("460001", GetIMSI(game));
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "AbC123");
        // The ID comes back in lower case, so "AbC123" becomes "abc123".
        assertEquals("abc123", getAndroidId(game));
        // A null context yields the literal "fail".
        assertEquals("fail", getAndroidId(null));
    }

    @Test
    public void sendFile() throws Exception {
        File replay = new File(game.getFilesDir(), "replay.bin");
        Files.write(replay.toPath(), new byte[]{1});
        assertTrue(game.SendFile(replay.getPath()));
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The file is shared as a content URI from the game's replay provider under a files/ path,
        // wrapped in a chooser's EXTRA_INTENT.
        assertEquals(Uri.parse("content://com.ixtefen.game.mbmtw.replayprovider/files/replay.bin"),
                chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        // A missing file still returns true but starts nothing.
        assertTrue(game.SendFile(replay.getPath() + ".gone"));
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void saveToAlbum() throws Exception {
        File shot = new File(game.getFilesDir(), "shot");
        Files.write(shot.toPath(), new byte[]{7, 8, 9});
        ShadowContentResolver media = shadowOf(app.getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The two media inserts are expected to get ids 1 and 2. Both streams write into one
        // buffer, so the two copies land back to back.
        for (int i = 1; i < 3; i++) media.registerOutputStream(Uri.parse("content://media/external_primary/images/media/" + i), saved);
        assertTrue(game.SaveToAlbum(shot.getPath(), "a", "png") && game.SaveToAlbum(shot.getPath(), "b", "jpg"));
        assertArrayEquals(new byte[]{7, 8, 9, 7, 8, 9}, saved.toByteArray());
        String rows = "";
        // Each save makes one insert followed by one update, read back here in the same order.
        for (int i = 0; i < 2; i++) {
            ContentValues row = media.getInsertStatements().get(i).getContentValues();
            rows += row.get("_display_name") + " " + row.get("mime_type") + " " + row.get("relative_path") + " "
                    + media.getUpdateStatements().get(i).getContentValues().get("is_pending") + ";";
        }
        // Names are name.ext, "jpg" maps to image/jpeg, files go under DCIM/Wuxia, and each update
        // sets is_pending to 0 after the bytes are written.
        assertEquals("a.png image/png DCIM/Wuxia 0;b.jpg image/jpeg DCIM/Wuxia 0;", rows);
        // A missing source file makes SaveToAlbum return false.
        assertFalse(game.SaveToAlbum(shot.getPath() + ".gone", "c", "png"));
    }

    /** GetSafeArea and NotchScreenAdapter's API 28 check read the same cutout: 280 wide, 80 high. */
    @Test
    public void cutout() {
        // This static cache can outlive a single test, so it is set before the launch rather than
        // left from an earlier test.
        setStaticField(NotchScreenAdapter.class, "mIsNotchScreen", 0);
        // visible() attaches the window, which gives the decor a view root whose insets the test
        // can plant.
        ApolloWuxia shown = GameStartTest.launch().visible().get();
        // With no insets recorded yet, there is no safe area.
        assertNull(shown.GetSafeArea());
        View decor = shown.getWindow().getDecorView();
        // Plants a top cutout with a safe inset of 80 and a bounding box from x 400 to 680, which
        // is 280 wide and 80 high.
        setField(decor.getViewRootImpl(), "mLastWindowInsets", new WindowInsets.Builder().setDisplayCutout(
                new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(400, 0, 680, 80), null, null)).build());
        // The safe area comes back in left, top, right, bottom order.
        assertArrayEquals(new int[]{0, 80, 0, 0}, shown.GetSafeArea());
        // The view was attached before the cutout existed, so its attach listeners are fetched by
        // reflection and run by hand.
        List<View.OnAttachStateChangeListener> heard = getField(getField(decor, "mListenerInfo"), "mOnAttachStateChangeListeners");
        for (View.OnAttachStateChangeListener l : heard) l.onViewAttachedToWindow(decor);
        assertTrue(NotchScreenAdapter.isNotchScreen());
        // 1 is LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES.
        assertEquals(1, shown.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    public void notchScreenByBrand() {
        // The feature stays present for every brand, so any difference in the result comes from
        // the manufacturer.
        shadowOf(app.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        for (String brand : new String[]{"OPPO", "Pixelworks"}) {
            ShadowBuild.setManufacturer(brand);
            // Resets the cache so each brand is checked afresh.
            setStaticField(NotchScreenAdapter.class, "mIsNotchScreen", -1);
            // Only the first brand is expected to report a notch.
            assertEquals(brand.equals("OPPO"), NotchScreenAdapter.isNotchScreen());
        }
    }

    @Test
    public void audioReceiver() {
        // In a headset-plug broadcast, state 1 means plugged in, and it is forwarded as the
        // payload.
        Intent plugged = new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1);
        game.registerAudioReceiver();
        assertEquals(List.of("GamePortal.OnHeadsetPlugChanged: 1"), unity(() -> game.sendBroadcast(plugged)));
        game.unregisterAudioReceiver();
        // After unregistering, the same broadcast sends nothing.
        assertEquals(List.of(), unity(() -> game.sendBroadcast(plugged)));
    }

    @Test
    public void restartApp() {
        // restartApp schedules an alarm that relaunches the game, then finishes this activity.
        game.restartApp();
        PendingIntent alarm = shadowOf(game.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation;
        assertEquals(ApolloWuxia.class.getName(), shadowOf(alarm).getSavedIntent().getComponent().getClassName());
        assertTrue(game.isFinishing());
    }

    @Test
    public void otherAppsAndClipboard() {
        Uri other = Uri.parse("market://details?id=com.example.other");
        game.JumpToOtherApp(other.toString());
        // JumpToOtherApp starts an activity whose data is the given URI.
        assertEquals(other, shadowOf(game).getNextStartedActivity().getData());
        assertTrue(game.IsAppInstalled(game.getPackageName()));
        assertFalse(game.IsAppInstalled("com.example.other"));
        // WriteStringToClipboard is static and sets the text as the primary clip.
        WriteStringToClipboard("code 42");
        assertEquals("code 42", game.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
    }

    /** Reads each push message, Base64 of "<id>@&@<json>", as "<id>:<retCode>". */
    private static void push(String want, Runnable call) throws Exception {
        // Messages are read in the order sent and joined with spaces, so want lists the id:retCode
        // pairs in that order.
        String got = "";
        for (String m : unity(call)) {
            // Strips the Unity prefix, decodes the Base64 with default flags, and splits the id
            // from the JSON at "@&@".
            String[] said = new String(Base64.decode(m.replace("MSDKMessageCenter.OnMSDKMessage: ", ""), 0)).split("@&@");
            got += said[0] + ":" + new JSONObject(said[1]).get("retCode") + " ";
        }
        assertEquals(want, got.trim());
    }

    @Test
    public void pushAdapters() throws Exception {
        // A complete local notification in single-quoted JSON, which org.json accepts. The time
        // fields are strings.
        String local = "{'type':1,'title':'t','content':'c','date':'20300101','hour':'09','min':'30','builderID':0,"
                + "'actionType':1,'activity':'','packageDownloadUrl':'','intent':'','styleID':0,'ringRaw':'','customContent':''}";
        // Registering with an account is expected to send 511 and then 520, the same id
        // SetAccountAdapter sends.
        push("511:0 520:0", () -> RegisterPushAdapter("hero"));
        push("513:0", () -> SetTagAdapter("vip"));
        push("514:0", () -> DeleteTagAdapter("vip"));
        push("520:0", () -> SetAccountAdapter("alt"));
        push("521:0", () -> DeleteAccountAdapter("alt"));
        // Deleting the same account a second time gives -1.
        push("521:-1", () -> DeleteAccountAdapter("alt"));
        push("515:0", () -> AddLocalNotificationAdapter(local));
        // Without the "hour" key, the notification is refused with -1.
        push("515:-1", () -> AddLocalNotificationAdapter(local.replace("'hour'", "'h'")));
        // A customContent holding JSON text is accepted and parsed into a map.
        push("515:0", () -> AddLocalNotificationAdapter(local.replace("'customContent':''", "'customContent':'{\"id\":\"7\",\"n\":3}'")));
        List<?> kept = getStaticField(XGPushManager.class, "localMessages");
        // The newest notification is last in the static list, and its parsed number stays an
        // Integer 3.
        assertEquals(Map.of("id", "7", "n", 3), getField(kept.get(kept.size() - 1), "customContent"));
        push("516:0", ApolloWuxia::ClearLocalNotificationsAdapter);
        push("512:0", ApolloWuxia::UnregisterPushAdapter);
    }

    @Test
    public void updateNotify() {
        ShadowNotificationManager posted = shadowOf(game.getSystemService(NotificationManager.class));
        QSUpdateNotify notify = new QSUpdateNotify(game);
        // Before startProgressNotify, none of these calls posts a notification.
        notify.setProgressVal(5);
        notify.updateProgressData("Update", "early");
        notify.clearNotify();
        assertEquals(0, posted.size());
        // Posts notification 7 with a progress bar whose maximum is 100.
        notify.startProgressNotify("update", 7, "Update", "Fetching");
        assertEquals(100, posted.getNotification(7).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        notify.setProgressVal(40);
        // Progress and text changes update notification 7 under the same id.
        assertEquals(40, posted.getNotification(7).extras.getInt(Notification.EXTRA_PROGRESS));
        notify.updateProgressData("Update", "Unpacking");
        assertEquals("Unpacking", posted.getNotification(7).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // clearNotify removes it.
        notify.clearNotify();
        assertEquals(0, posted.size());
    }
}
