/*
 * Hosts the Unity game as its Android activity and provides static and instance methods that the
 * Unity side calls by name for permissions, deep links, device data, files, sharing and app
 * restart. onCreate stores the activity and its saved bundle in static fields, and the static
 * helpers and InitGCloud read those fields, so they need onCreate to have run first. InitGCloud
 * loads the native plugins, registers lifecycle observers and replays onCreate and onStart to
 * them. Only after it sets isGCloundInit do the activity's later lifecycle callbacks get
 * forwarded. Results reach Unity either as return values or through UnitySendMessage to named game
 * objects such as PermissionManager and GamePortal.
 */
package com.ixtefen.game.mbmtw;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.multidex.MultiDex;

import com.gcore.gcloud.plugin.GCloudAppLifecycle;
import com.qsgame.QSAudioListener;
import com.qsgame.qsvideolib.QSVideoInterface;
import com.tencent.gcloud.permissionmanager.PermissionManager;
import com.tencent.tmgp.wuxia.NotchScreenAdapter;
import com.tencent.tmgp.wuxia.PhotoView;
import com.tencent.tmgp.wuxia.TpnsPushAdapter;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class ApolloWuxia extends UnityPlayerActivity {
    /**
     * Request code used by every permission request made here. onRequestPermissionsResult reports
     * results to Unity only for this code; results with other codes only go to the SDK handlers.
     */
    private static final int PermissionRequestCode = 888;

    /**
     * Path of the last deep-link URI, set by handleDeepLink on create and on each new intent. It
     * is an empty string when there was no intent or no data URI, and null when the URI has no
     * path.
     */
    private static String deepLinkPath;
    /**
     * Created lazily by registerAudioReceiver and then kept, so repeated register calls reuse one
     * listener.
     */
    private QSAudioListener listener;
    /**
     * Set in onCreate and read by the static methods that Unity calls without an activity
     * argument; null until onCreate has run.
     */
    private static Activity curActivity;
    /**
     * Saved-state bundle from onCreate, kept so InitGCloud can pass it to the lifecycle's onCreate
     * later.
     */
    private static Bundle curBundle;
    /**
     * Becomes true at the end of InitGCloud. Every lifecycle override checks it, so nothing is
     * forwarded to GCloudAppLifecycle before its onCreate and onStart have been replayed.
     */
    private static boolean isGCloundInit = false;

    /**
     * Loads a native library through PluginUtils.loadLibrary, looked up by reflection; the class
     * object is passed as the receiver, which a static method ignores. Any Exception there,
     * including a missing class or one thrown inside loadLibrary, falls back to
     * System.loadLibrary. A link failure in that fallback is an Error, not an Exception, so it
     * propagates out of this method.
     */
    public static void loadPluginByReflection(String libraryName) {
        //load so
        try {
            Class<?> aClass = Class.forName("com.gcore.gcloud.plugin.PluginUtils");
            Method m = aClass.getDeclaredMethod("loadLibrary", String.class);
            m.invoke(aClass, libraryName);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                System.loadLibrary(libraryName);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * 动态权限请求
     *
     * @param activity          调用的activity
     * @param permissionArray   想要请求的权限数组
     * @param permissionIdentify 权限请求标示码，用于回调识别
     */
    private static void RequestPermission(Activity activity, List<String> permissionArray, int permissionIdentify) {

        // A null activity or list makes the call do nothing, and null entries in the list are
        // skipped.
        if (activity != null && permissionArray != null) {
            // 检查哪些权限没有授权，封装成数组
            List<String> deniedPermissions = new ArrayList<String>();
            for (int permIndex = 0; permIndex < permissionArray.size(); permIndex++) {
                if (permissionArray.get(permIndex) != null) {
                    if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), permissionArray.get(permIndex))
                            != PackageManager.PERMISSION_GRANTED) {
                        deniedPermissions.add(permissionArray.get(permIndex));
                    }
                }
            }

            // Only permissions not yet granted are requested. When all are already granted no
            // request is made, so onRequestPermissionsResult, and with it the Unity callback,
            // never runs.
            if (deniedPermissions.size() > 0) {
                //有未权限的情况，请求权限
                ActivityCompat.requestPermissions(activity,
                        deniedPermissions.toArray(new String[deniedPermissions.size()]),
                        permissionIdentify);
            }
        }
    }

    /**
     * Returns 1 when granted, which is always the case below Android 6 where permissions are
     * granted at install. Returns 2 when denied but a rationale may still be shown. Returns 0
     * otherwise, which covers both denied with don't-ask-again and a permission never requested,
     * since the rationale check is false in both cases.
     */
    public int GetPermissionStatus(String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(ApolloWuxia.this, permission) == PackageManager.PERMISSION_GRANTED) {
            //已授权
            return 1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(ApolloWuxia.this, permission)) {
            //拒绝并且没有选中不再提示
            return 2;
        } else {
            //拒绝并选中不再提示
            return 0;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results go to every SDK handler first, whatever the request code.
        GCloudAppLifecycle.Instance.onRequestPermissionsResult(requestCode, permissions, grantResults);
        QSVideoInterface.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.Instance.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Example: granting CAMERA under code 888 sends android.permission.CAMERA_1 to
        // PermissionManager.JniCallback, and a denial sends the _2 suffix. grantResults is indexed
        // in step with permissions because the platform delivers them in matching order.
        if (PermissionRequestCode == requestCode) {
            for (int i = 0; i < permissions.length; i++) {
                int result = 0;
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    result = 1;
                } else {
                    result = 2;
                }

                String permission_result_message = permissions[i] + "_" + result;
                UnityPlayer.UnitySendMessage("PermissionManager", "JniCallback", permission_result_message);

                // The phone-state result is also sent, with the same message, to
                // PolicyConfirmPanel.ReqPermissionDone.
                if (Objects.equals(permissions[i], "android.permission.READ_PHONE_STATE")){
                    UnityPlayer.UnitySendMessage("PolicyConfirmPanel", "ReqPermissionDone", permission_result_message);
                }
            }
        }
    }

    private static void GCloudSDKRequestDynamicPermissions() {
        //list中添加GCloud SDK所需权限
        List<String> permissionsAppend = new ArrayList<String>();

        //发起权限请求
        RequestPermission(curActivity, permissionsAppend, ApolloWuxia.PermissionRequestCode /*需要自定义的权限标识符*/);
    }

    /**
     * Unity entry point for a single permission. It uses curActivity, so onCreate must have run,
     * and the outcome arrives later through onRequestPermissionsResult under code 888.
     */
    public static void RequestPermission(String permission) {
        List<String> permissionsAppend = new ArrayList<String>();
        permissionsAppend.add(permission);
        RequestPermission(curActivity, permissionsAppend, ApolloWuxia.PermissionRequestCode /*需要自定义的权限标识符*/);
    }

    /**
     * Order matters here: all native plugins are loaded first, then observers are registered by
     * class name, then the lifecycle events are replayed. The lifecycle's onCreate and onStart are
     * called by hand because the activity has already passed those stages when this runs.
     * curActivity and curBundle must already be set by onCreate.
     */
    public static void InitGCloud() {
        loadPluginByReflection("PluginCrosCurl");
        loadPluginByReflection("TDataMaster");
        loadPluginByReflection("GPixUI");
        loadPluginByReflection("gcloud");
        loadPluginByReflection("MSDKPIXCore");  //gMSDK
        loadPluginByReflection("MSDKUnityAdapter"); //gMSDK
        loadPluginByReflection("permission_manager");//gcloudpermission

        GCloudAppLifecycle.Instance.addObserverByName("com.itop.gcloud.msdk.core.lifecycle.PluginMSDKLifecycle");
        GCloudAppLifecycle.Instance.addObserverByName("com.gsdk.gcloud.GCloudAppLifecycleListener");
        GCloudAppLifecycle.Instance.addObserverByName("com.tdatamaster.tdm.gcloud.lifecycle.PluginReportLifecycle");

        GCloudSDKRequestDynamicPermissions();

        //GCloud组件生命周期
        GCloudAppLifecycle.Instance.onCreate(curActivity, curBundle);
        GCloudAppLifecycle.Instance.onStart();
        PermissionManager.Instance.Init(curActivity);
        // Set last, so lifecycle forwarding in the overrides starts only after setup finishes; an
        // exception earlier in this method leaves it false.
        isGCloundInit = true;
    }

    /**
     * Ignores every orientation request made through this activity, including the calls in
     * onResume, so whatever orientation was set elsewhere stays in force.
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation){
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored before anything else so that static helpers called from Unity have an activity to
        // use.
        curActivity = this;
        curBundle = savedInstanceState;

        //完成刘海屏适配
        NotchScreenAdapter.SetContext(getApplicationContext());
        NotchScreenAdapter.SetActivity(this);
        NotchScreenAdapter.CheckNotchScreenAboveAPI28(this);
        TpnsPushAdapter.SetContext(getApplicationContext());
        TpnsPushAdapter.SetActivity(this);

        // setTurnScreenOn exists only from API 27, hence the version check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(false);
        }
        // The launch intent's deep link is only stored here. Unity reads it later through
        // PassDeepLinkParamToUnity or GetDeepLinkParam.
        handleDeepLink(getIntent());
    }

    private void handleDeepLink(Intent intent)
    {
        // A missing intent or data URI resets the path to empty, so a path from an earlier intent
        // is not reported again.
        if (intent == null)
        {
            Log.d("DeepLink", "intent is null");
            deepLinkPath = "";
            return;
        }
        Uri uri = intent.getData();
        if (uri == null)
        {
            Log.d("DeepLink", "uri is null");
            deepLinkPath = "";
            return;
        }

        String host = uri.getHost();
        String scheme = uri.getScheme();
        Log.d("DeepLink", String.format("uri path: %s", uri.getPath()));
        // Only the path is stored. For a URI whose path is /event/12 the value is /event/12; the
        // scheme, host and query are dropped.
        deepLinkPath = uri.getPath();
    }

    /**
     * Pushes the stored path to GamePortal, which can be an empty string or null as set by
     * handleDeepLink.
     */
    public static void PassDeepLinkParamToUnity()
    {
        Log.d("DeepLink", "unity call java");
        UnityPlayer.UnitySendMessage("GamePortal", "PassDeepLinkParamToUnity", deepLinkPath);
    }

    /**
     * Pull variant for Unity: it returns the same stored path without sending a message.
     */
    public static String GetDeepLinkParam()
    {
        Log.d("DeepLink", "unity call java 2");
        return deepLinkPath;
    }

    /**
     * Only tells GamePortal that the configuration changed, with an empty message.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = this.getResources().getConfiguration().orientation;
        try {
            UnityPlayer.UnitySendMessage("GamePortal", "OnAndroidConfigurationChanged", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * MultiDex is installed right after the base context is attached, before the activity's other
     * code runs.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(base);
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onResume() {
        if(this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            Log.d("onResume", "setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)");
        }

        super.onResume();

        // Lifecycle events that arrive before InitGCloud are not forwarded; the same guard appears
        // in every override below.
        if (isGCloundInit){
            //功能在调用GCloudAppLifecycle时做了相应处理
            GCloudAppLifecycle.Instance.onResume();
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        Log.d("onResume", "setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)");
    }

    @Override
    public void onPause() {
        super.onPause();

        if (isGCloundInit){
            //功能在调用GCloudAppLifecycle时做了相应处理
            GCloudAppLifecycle.Instance.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (isGCloundInit){
            //功能在调用GCloudAppLifecycle时做了相应处理
            GCloudAppLifecycle.Instance.onStop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (isGCloundInit){
            //功能在调用GCloudAppLifecycle时做了相应处理
            GCloudAppLifecycle.Instance.onDestroy();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();

        if (isGCloundInit){
            //功能在调用GCloudAppLifecycle时做了相应处理
            GCloudAppLifecycle.Instance.onRestart();
        }
    }

    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);

        if (isGCloundInit){
            //功能在调用GCloudAppLifecycle时做了相应处理
            GCloudAppLifecycle.Instance.onNewIntent(intent);
        }

        // A new intent replaces the stored path and, unlike onCreate, pushes it to Unity at once.
        handleDeepLink(intent);
        PassDeepLinkParamToUnity();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (isGCloundInit){
            //功能在调用GCloudAppLifecycle时做了相应处理
            GCloudAppLifecycle.Instance.onActivityResult(requestCode, resultCode, intent);
        }

        onWbShareCallback(intent);
    }

    /**
     * Reads the sticky battery broadcast by registering a null receiver, which returns the last
     * broadcast without keeping a registration. Android 13 and later require an export flag on
     * this call. The result is the raw EXTRA_LEVEL value in units of EXTRA_SCALE; a null broadcast
     * or any exception gives 0.
     */
    public static int GetBatteryLevel(Activity curActivity) {
        try {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

            Intent batteryStatus = null;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                batteryStatus = curActivity.registerReceiver(null, ifilter, Context.RECEIVER_EXPORTED);
            } else {
                batteryStatus = curActivity.registerReceiver(null, ifilter);
            }
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            return level;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same sticky-broadcast read as GetBatteryLevel. A full battery counts as charging, and any
     * failure gives false.
     */
    public static boolean GetBatteryChargingState(Activity curActivity) {
        try {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

            Intent batteryStatus = null;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                batteryStatus = curActivity.registerReceiver(null, ifilter, Context.RECEIVER_EXPORTED);
            } else {
                batteryStatus = curActivity.registerReceiver(null, ifilter);
            }
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            return status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Opens PhotoView as a separate activity; nothing comes back to this method.
     */
    public void TakePhoto() {
        startActivity(new Intent(this, PhotoView.class));
    }

    /**
     * Decodes a Base64 image and runs the platform face detector on it, looking for up to 10
     * faces; RGB_565 is the bitmap format FaceDetector works on. Invalid Base64 throws out of the
     * method. Undecodable image bytes, or no face found, return an empty string.
     */
    public String FaceDetect(String imageBase64) {

        Log.d("Face Detect", "Begin！");

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        byte[] imageDecode = Base64.decode(imageBase64, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageDecode, 0, imageDecode.length, opt);

        if (bitmap == null) {
            Log.d("Face Detect", "decode image failed！");
            return "";
        }

        Log.d("Face Detect", "decode image finish！");

        int imagew = bitmap.getWidth();
        Log.d("Face Detect", String.format(Locale.ENGLISH, "face width : %d", imagew));

        int imageh = bitmap.getHeight();
        Log.d("Face Detect", String.format(Locale.ENGLISH, "face height : %d", imageh));

        FaceDetector facedetecter = new FaceDetector(imagew, imageh, 10);
        FaceDetector.Face[] facearr = new FaceDetector.Face[10];
        int facecount = facedetecter.findFaces(bitmap, facearr);
        Log.d("Face Detect", String.format(Locale.ENGLISH, "face num : %d", facecount));

        if (facecount < 1) {
            Log.d("Face Detect", "end failed！");
            return "";
        }

        // Only the first face is reported, with a square size of four times its eye distance.
        // Example: midpoint (120, 80) and eye distance 30 give CenterX: 120.000000, CenterY:
        // 80.000000, SizeX: 120.000000, SizeY 120.000000.
        FaceDetector.Face aface = facearr[0];
        PointF apoint = new PointF();
        aface.getMidPoint(apoint);
        float eyesDis = aface.eyesDistance();

        Log.d("Face Detect", "end success！");
        return String.format(Locale.ENGLISH, "CenterX: %f, CenterY: %f, SizeX: %f, SizeY %f", apoint.x, apoint.y, eyesDis * 4, eyesDis * 4);
    }

    /**
     * Returns the bytes available to the app on the file system that holds path. Any Throwable,
     * such as a nonexistent path, is logged and returns 0, the same value as a full disk.
     */
    public long GetFreeDiskSpace(String path) {
        try {
            StatFs stat = new StatFs(path);
            return stat.getAvailableBytes();
        } catch (Throwable e) {
            Log.d("GetDiskSpace", "Error : " + e.toString());
        }
        return 0;
    }

    /**
     * 解析域名返回ip地址
     */
    public String parseHostGetIPAddress(String domain) {
        // Blocking name lookup that returns the resolved address as text; a literal IP string
        // comes back without a lookup. An unknown host gives null, and other runtime exceptions
        // are not caught.
        try {
            InetAddress address = InetAddress.getByName(domain);
            String ip = address.getHostAddress();
            return ip;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获得保存设备ID
     */
    public static final String GetIMEI(Context context) {
        // Returns an empty string when the id is null or any exception occurs, such as a missing
        // phone permission or a null context.
        String imei = "";

        try {
            TelephonyManager telephonyManager = (TelephonyManager) (context.getSystemService(Context.TELEPHONY_SERVICE));
            imei = telephonyManager.getDeviceId();
            if (imei == null)
                imei = "";
        } catch (Exception e) {
            imei = "";
            e.printStackTrace();
        }

        return imei;
    }

    /**
     * 获取imsi信息
     */
    public static String GetIMSI(Context context) {
        // Same empty-string fallback as GetIMEI.
        String strImsi = "";

        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            strImsi = tm.getSubscriberId();
            if (strImsi == null)
                strImsi = "";
        } catch (Exception e) {
            strImsi = "";
            e.printStackTrace();
        }
        return strImsi;
    }

    /**
     * Shares the file through a chooser, using a content URI from FileProvider under the given
     * authority and granting temporary read access. A missing file returns true without showing
     * anything. False means an exception, such as a file outside the provider's configured paths.
     */
    public boolean SendFile(String name) {
        try {
            File file = new File(name);
            if (file.exists()) {
                Uri uri = FileProvider.getUriForFile(ApolloWuxia.this, "com.ixtefen.game.mbmtw.replayprovider", file);
                Intent send = new Intent();
                send.setAction(Intent.ACTION_SEND);
                send.putExtra(Intent.EXTRA_STREAM, uri);
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);  //赋予临时权限
                send.setType("application/octet-stream"); //此处可发送多种文件
                startActivity(Intent.createChooser(send, null));
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies the file at sourcePath into DCIM/Wuxia as name.ext and returns whether the copy
     * completed. Example: name shot and ext PNG give shot.PNG with type image/png. Any ext other
     * than png, jpg or jpeg sets no MIME type.
     */
    public boolean SaveToAlbum(String sourcePath, String name, String ext) {
        name += "." + ext;

        Boolean valid = false;
        String album = Environment.DIRECTORY_DCIM + File.separator + "Wuxia";
        try {
            // From Android 10 the file goes through MediaStore. The entry is inserted as pending,
            // filled, then marked not pending, so the gallery shows it only once the copy is
            // complete.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                final ContentValues values = new ContentValues();
                final ContentResolver resolver = getApplicationContext().getContentResolver();
                Uri external = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                values.put("_display_name", name);
                switch (ext.toLowerCase()) {
                    case "png":
                        values.put("mime_type", "image/png");
                        break;
                    case "jpeg":
                    case "jpg":
                        values.put("mime_type", "image/jpeg");
                        break;
                }
                values.put("relative_path", album);
                values.put("is_pending", 1);

                Uri insertedUri = resolver.insert(external, values);
                // Both streams close on any path; an entry whose copy failed is removed.
                try (OutputStream outputStream = resolver.openOutputStream(insertedUri);
                     FileInputStream fileInputStream = new FileInputStream(sourcePath)) {
                    int byteRead = 0;
                    byte[] buffer = new byte[1024];
                    while ((byteRead = fileInputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, byteRead);
                    }
                } catch (IOException e) {
                    resolver.delete(insertedUri, null, null);
                    throw e;
                }

                values.clear();
                values.put("is_pending", 0);
                resolver.update(insertedUri, values, null, null);

                valid = true;
            } else {
                // Before Android 10 the file is written straight to the public directory, which is
                // created if needed, and then handed to the media scanner so it appears in the
                // gallery.
                String dir = Environment.getExternalStoragePublicDirectory(album).toString();
                File destDir = new File(dir);
                if (!destDir.exists()) {
                    destDir.mkdirs();
                }

                File destFile = new File(dir, name);
                try (OutputStream outputStream = new FileOutputStream(destFile);
                     FileInputStream fileInputStream = new FileInputStream(sourcePath)) {
                    int byteRead = 0;
                    byte[] buffer = new byte[1024];
                    while ((byteRead = fileInputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, byteRead);
                    }
                }
                String path = destFile.getPath();
                String[] tempFile = {path};
                MediaScannerConnection.scanFile(getApplicationContext(), tempFile, null, null);
                valid = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            valid = false;
        }
        return valid;
    }

    /**************************************  分享回调跳转 *****************************************/
    private void onWbShareCallback(Intent data) {
        if (data == null) {
            return;
        }
        Bundle bundle = data.getExtras();
        if (bundle == null) {
            return;
        }
        bundle.getInt("_weibo_resp_errcode", -1);
    }


    /**
     * Returns the cutout safe insets in pixels as {left, top, right, bottom}. It returns null
     * before Android 9, before the view is attached, or on a display with no cutout.
     */
    public int[] GetSafeArea() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            View decorView = getWindow().getDecorView();
            if (decorView != null) {
                WindowInsets windowInsets = decorView.getRootWindowInsets();
                if (windowInsets != null) {
                    DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                    if (displayCutout != null) {
                        return new int[]{displayCutout.getSafeInsetLeft(), displayCutout.getSafeInsetTop(), displayCutout.getSafeInsetRight(), displayCutout.getSafeInsetBottom()};
                    }
                }
            }
        }

        return null;
    }

    public void registerAudioReceiver() {
        if (this.listener == null) {
            QSAudioListener listener = new QSAudioListener(this);
            this.listener = listener;
        }
        this.listener.registerReceiver();
    }

    /**
     * The listener object is kept after unregistering, so a later register call reuses it.
     */
    public void unregisterAudioReceiver() {
        if (this.listener != null) {
            this.listener.unregisterReceiver();
        }
    }

    ///客户端重启：50毫秒后通过闹钟重新启动当前应用
    public void restartApp() {
        Log.d("UnityRestartApp", "restart after 50 ms");
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        int intent_flag = 0;
        // FLAG_IMMUTABLE is added only from Android 6, where the flag exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intent_flag = PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent restartIntent = PendingIntent.getActivity(this, 0, intent, intent_flag);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC means the alarm does not wake a sleeping device. The alarm must be set before finish
        // and killProcess, since nothing runs after the process is killed.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 50, restartIntent);
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Returns fail for a null context or an exception, and the literal text null when no id is
     * stored. Otherwise it returns the id in lower case, so callers must treat those two words as
     * markers, not ids.
     */
    public static String getAndroidId(Context context) {
        String ANDROID_ID = "";

        if (null == context) {
            return "fail";
        }
        try {
            ANDROID_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (ANDROID_ID == null) {
                return "null";
            }
            return ANDROID_ID.toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
            return "fail";
        }
    }

    /**
     * Starts an activity for the parsed URI in a new task, with no action set. If nothing can
     * handle it, the exception is logged and the call returns normally.
     */
    public void JumpToOtherApp(String param) {
        Log.d("WuXia_TO_OtherApp", "ENTER JAVA METHOD-" + param);
        try {
            Intent i = new Intent();
            Uri uri = Uri.parse(param);
            i.setData(uri);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the package manager finds the package. On Android 11 and later, packages not
     * visible to this app are reported as not found.
     */
    public boolean IsAppInstalled(String packageName) {
        boolean installed = false;
        Log.d("WuXia_TO_OtherApp", "packageName: " + packageName);
        try {
            PackageInfo info = getPackageManager().getPackageInfo(packageName, 0);
            String pkgname = info.packageName;
            installed = packageName.equals(pkgname) ? true : false;

        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return installed;
    }

    /// <summary>
    /// android下的剪贴版
    /// </summary>
    public static void WriteStringToClipboard(String content) {
        // Uses curActivity, so it needs onCreate to have run. The clip has a fixed label and holds
        // the content as plain text.
        ClipboardManager cmb = (ClipboardManager) curActivity.getSystemService(Context.CLIPBOARD_SERVICE); //获取手机剪贴板管理服务
        cmb.setPrimaryClip(ClipData.newPlainText("qs_android_clipboard", content)); //将文本数据复制到剪贴板
    }

    //gMsdk placeholer
    public static void UnregisterPushAdapter(){
        // Each of these static methods only forwards its argument to the matching TpnsPushAdapter
        // method; onCreate gave that adapter its context and activity.
        TpnsPushAdapter.UnregisterPushAdapter();
    }
    public static void DeleteTagAdapter(String tag){
        TpnsPushAdapter.DeleteTagAdapter(tag);
    }
    public static void SetTagAdapter(String tag){
        TpnsPushAdapter.SetTagAdapter(tag);
    }
    public static void SetAccountAdapter(String account){
        TpnsPushAdapter.SetAccountAdapter(account);
    }
    public static void DeleteAccountAdapter(String account){
        TpnsPushAdapter.DeleteAccountAdapter(account);
    }
    public static void RegisterPushAdapter(String jsonObj){
        TpnsPushAdapter.RegisterPushAdapter(jsonObj);
    }
    public static void ClearLocalNotificationsAdapter(){
        TpnsPushAdapter.ClearLocalNotificationsAdapter();
    }
    public static void AddLocalNotificationAdapter(String eta){
        TpnsPushAdapter.AddLocalNotificationAdapter(eta);
    }

    public void RequestPermissionsBeforeLogin(){

    }
}
