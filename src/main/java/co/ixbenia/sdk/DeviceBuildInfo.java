package co.ixbenia.sdk;

import android.os.Build;

import java.lang.reflect.Field;

/**
 * Build and VERSION values are read once, when the class loads, and stay fixed for the life of the
 * process.
 */
class DeviceBuildInfo {
    static final String osRelease;
    static final String osCodeName;
    static final int sdkInt;
    static final String model;
    static final String product;
    static final String manufacturer;
    static final String device;
    static final String hardware;
    static final String fingerprint;
    static final String tags;

    static {
        osRelease = Build.VERSION.RELEASE;

        String codeName = "";
        Field[] fields = Build.VERSION_CODES.class.getFields();
        // Takes the name of the VERSION_CODES field whose value is SDK_INT; it stays empty on a
        // release newer than the names this framework holds.
        for (Field field : fields) {
            try {
                if (field.getInt(null) == Build.VERSION.SDK_INT) {
                    codeName = field.getName();
                }
            } catch (Exception ignored) {
                // a field that is not an int constant is passed over
            }
        }
        osCodeName = codeName;
        sdkInt = Build.VERSION.SDK_INT;
        model = Build.MODEL;
        product = Build.PRODUCT;
        manufacturer = Build.MANUFACTURER;
        device = Build.DEVICE;
        hardware = Build.HARDWARE;
        fingerprint = Build.FINGERPRINT;
        tags = Build.TAGS;
    }
}
