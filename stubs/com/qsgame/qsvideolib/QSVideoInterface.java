// Stand-in for the studio's video library entry (stubs/, see README): it logs the permission
// results it is handed.
package com.qsgame.qsvideolib;

import android.util.Log;

import java.util.Arrays;

public class QSVideoInterface {
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i("QSVideoInterface", requestCode + " " + Arrays.toString(permissions) + " " + Arrays.toString(grantResults));
    }
}
