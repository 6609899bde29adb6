/*
 * Collects device, screen and camera details together with the caller's IxbeNiaPayload into a
 * URL-encoded OkHttp FormBody. The constructor measures the display and probes the first camera
 * once and keeps the results in final fields, so every later buildRequestBody call reuses them.
 * The static Build values come from the inherited DeviceBuildInfo fields. If the Application has
 * been collected, the listener gets error 504 and the form carries zeroed screen density and an
 * empty camera map instead of failing.
 */
package co.ixbenia.sdk;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.RequestBody;

/**
 * Builds the form body sent to IxbeNia. It extends DeviceBuildInfo, so the first builder created
 * also runs that class's static device lookup.
 */
class IxbeNiaRequestBuilder extends DeviceBuildInfo {

    /**
     * The mode changes only the "inte" value that buildRequestBody writes.
     */
    protected enum TransportMode {
        OKHTTP,          // OkHTTP transport
        MANUAL           // custom transport
    }

    private final IxbeNiaPayload payload;
    private final ScreenSize screenSize;
    private final CameraInfo cameraInfo;
    private WeakReference<Application> applicationRef;
    private IxbeNiaSDKListener listener;
    private TransportMode transportMode;

    /**
     * The listener and applicationRef are assigned before the two build calls because both methods
     * read them and may report through the listener. If the Application is already gone, each
     * build step reports 504, so the listener can see that error twice.
     */
    IxbeNiaRequestBuilder(IxbeNiaSDKListener listener, WeakReference<Application> applicationRef, IxbeNiaPayload payload, TransportMode transportMode) {
        this.applicationRef = applicationRef;
        this.listener = listener;
        this.payload = payload;
        screenSize = buildScreenSize();
        cameraInfo = buildCameraInfo();
        this.transportMode = transportMode;
    }

    /**
     * Each early return gives a ScreenSize built with density 0. Otherwise the result carries the
     * default display's densityDpi and pixel size.
     */
    private ScreenSize buildScreenSize() {
        if (applicationRef.get() == null) {
            if (listener != null) {
                listener.onError(504, "Empty application context.");
            }

            return new ScreenSize(0);
        }

        WindowManager window = (WindowManager) applicationRef.get().getSystemService(Context.WINDOW_SERVICE);
        if (window == null) {
            return new ScreenSize(0);
        }

        Display display = window.getDefaultDisplay();
        if (display == null) {
            return new ScreenSize(0);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        // getMetrics fills the metrics object in place, and only its densityDpi value (for example
        // 420) is kept.
        display.getMetrics(metrics);
        ScreenSize screenSize = new ScreenSize(metrics.densityDpi);

        Point point = new Point();
        display.getSize(point);
        screenSize.x = point.x;
        screenSize.y = point.y;

        // Clamping keeps the screen_x and screen_y form fields from ever carrying a negative
        // number.
        if (screenSize.x < 0) {
            screenSize.x = 0;
        }

        if (screenSize.y < 0) {
            screenSize.y = 0;
        }

        return screenSize;
    }

    /**
     * The characteristic can be null when the camera does not report it, and null is treated the
     * same as no flash.
     */
    private Boolean readFlashInfo(CameraCharacteristics cameraChars) {
        Boolean flashInfo = cameraChars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        if (flashInfo == null) {
            flashInfo = false;
        }

        return flashInfo;
    }

    private ArrayMap<String, String> describeCamera(CameraCharacteristics cameraChars) {
        ArrayMap<String, String> deviceInfo = new ArrayMap<>();
        // INFO_VERSION exists only from API 28, so on older releases the map has no "name" entry.
        // Even on newer releases the value put here may be null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            deviceInfo.put("name", cameraChars.get(CameraCharacteristics.INFO_VERSION));
        }

        deviceInfo.put("flash", readFlashInfo(cameraChars) ? "true" : "false");
        return deviceInfo;
    }

    /**
     * Only the first id from getCameraIdList is described. Any exception, such as a camera access
     * failure, yields an empty map, which is the same result as a device with no cameras.
     */
    private ArrayMap<String, String> readCameraMap() {
        try {
            CameraManager cameraManager = (CameraManager) applicationRef.get().getSystemService(Context.CAMERA_SERVICE);
            if (cameraManager == null) {
                return new ArrayMap<>();
            }

            String[] cameraList = cameraManager.getCameraIdList();
            int len = cameraList.length;
            if (len > 0) {
                CameraCharacteristics cameraChars = cameraManager.getCameraCharacteristics(cameraList[0]);
                return describeCamera(cameraChars);
            }
        } catch (Exception ignored) {
            // nothing we can do here
        }

        return new ArrayMap<>();
    }

    private CameraInfo buildCameraInfo() {
        ArrayMap<String, String> cameraMap = new ArrayMap<>();
        // The error is reported only when a reference exists but its Application is gone. A null
        // reference skips ahead to the permission test, which then leaves granted false.
        if (applicationRef != null && applicationRef.get() == null) {
            if (listener != null) {
                listener.onError(504, "Empty application context.");
            }

            return new CameraInfo(false, cameraMap);
        }

        boolean granted = false;
        // Camera characteristics are read only when the CAMERA permission is granted. Otherwise
        // the info records false with an empty map.
        if (applicationRef != null && applicationRef.get() != null && ContextCompat.checkSelfPermission(applicationRef.get(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            granted = true;
        }

        if (granted) {
            cameraMap = readCameraMap();
        }

        return new CameraInfo(granted, cameraMap);
    }

    /**
     * Assembles the form from the payload, the cached screen and camera data, and the static Build
     * fields. The request and user agent pass through stringOrEmpty first.
     */
    RequestBody buildRequestBody() {
        String request = IxbeNiaUtils.stringOrEmpty(payload.request);
        String userAgent = IxbeNiaUtils.stringOrEmpty(payload.userAgent);

        // With no events the field is "[]". Otherwise List.toString wraps the items in brackets
        // and separates them with ", ". For example, two events give "[A, B]", which is a JSON
        // array when each customJsonString is JSON.
        String events = "[]";
        if (payload.events != null) {
            List<String> serialized = new ArrayList<>();
            for (IxbeNiaEvent event : payload.events) {
                serialized.add(event.customJsonString());
            }

            events = serialized.toString();
        }

        String cameraStr = cameraInfo.serialize();

        // Build fields can be null, and this substitutes an empty string for each so those form
        // values are always strings.
        String finalModel = DeviceBuildInfo.model == null ? "" : DeviceBuildInfo.model;
        String finalProduct = DeviceBuildInfo.product == null ? "" : DeviceBuildInfo.product;
        String finalManufacturer = DeviceBuildInfo.manufacturer == null ? "" : DeviceBuildInfo.manufacturer;
        String finalDevice = DeviceBuildInfo.device == null ? "" : DeviceBuildInfo.device;
        String finalHardware = DeviceBuildInfo.hardware == null ? "" : DeviceBuildInfo.hardware;
        String finalFingerprint = DeviceBuildInfo.fingerprint == null ? "" : DeviceBuildInfo.fingerprint;
        String finalTags = DeviceBuildInfo.tags == null ? "" : DeviceBuildInfo.tags;
        // Only MANUAL selects the manual label. OKHTTP, or a null mode, gives the okhttp label.
        String transportType = transportMode == TransportMode.MANUAL ? "android-java-manual" : "android-java-okhttp";

        // Numbers are turned into strings by concatenation. For example, sdkInt 33 is sent as osv
        // "33", and a 1080-pixel width as screen_x "1080".
        return new FormBody.Builder()
                .add("cid", payload.clientId)
                .add("ddv", "1.13.9")
                .add("ddvc", payload.versionCode)
                .add("ddk", payload.key)
                .add("request", request)
                .add("os", "Android")
                .add("osr", DeviceBuildInfo.osRelease)
                .add("osn", DeviceBuildInfo.osCodeName)
                .add("osv", "" + DeviceBuildInfo.sdkInt)
                .add("ua", userAgent)
                .add("screen_x", "" + screenSize.x)
                .add("screen_y", "" + screenSize.y)
                .add("screen_d", "" + screenSize.getDensity())
                .add("events", events)
                .add("camera", cameraStr)
                .add("mdl", finalModel)
                .add("prd", finalProduct)
                .add("mnf", finalManufacturer)
                .add("dev", finalDevice)
                .add("hrd", finalHardware)
                .add("fgp", finalFingerprint)
                .add("tgs", finalTags)
                .add("inte", transportType)
                .build();
    }
}
