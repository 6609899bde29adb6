// Stand-in for the GCloud permission manager (stubs/, see README): it keeps the activity it was
// given and logs the permission results it is handed.
package com.tencent.gcloud.permissionmanager;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;

public class PermissionManager {
    public static final PermissionManager Instance = new PermissionManager();

    private Activity activity;

    public void Init(Activity activity) {
        this.activity = activity;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i("PermissionManager", requestCode + " " + Arrays.toString(permissions) + " " + Arrays.toString(grantResults));
    }
}
