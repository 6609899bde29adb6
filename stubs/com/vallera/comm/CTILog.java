// Stand-in for the payment SDK's log (stubs/, see README): writes to android.util.Log.
package com.vallera.comm;

import android.util.Log;

public class CTILog {
    public static void d(String tag, String msg) { Log.d(tag, msg); }
    public static void i(String tag, String msg) { Log.i(tag, msg); }
    public static void w(String tag, String msg) { Log.w(tag, msg); }
    public static void e(String tag, String msg) { Log.e(tag, msg); }
}
