// Stand-in for the payment SDK's helpers (stubs/, see README).
package com.vallera.oversea.comm;

import android.content.Context;

public class CTICommMethod {
    /** The text of the app's string resource of that name. */
    public static String getStringId(Context context, String name) {
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }
}
