// Stand-in for the GCloud SDK's PluginUtils (stubs/, see README): there are no native libraries
// here, so loading a plug-in only records it as loaded.
package com.gcore.gcloud.plugin;

import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Set;

public class PluginUtils {
    private static final Set<String> loaded = new LinkedHashSet<>();

    public static void loadLibrary(String name) {
        loaded.add(name);
        Log.i("PluginUtils", "loaded plug-in " + name);
    }
}
