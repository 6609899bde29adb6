// Stand-in for the GCloud SDK's lifecycle hub (stubs/, see README): observers are loaded by class
// name through reflection (a missing class is logged and skipped) and get each lifecycle call.
package com.gcore.gcloud.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class GCloudAppLifecycle {
    public static final GCloudAppLifecycle Instance = new GCloudAppLifecycle();

    /** What an observer class implements to hear the lifecycle. */
    public interface Observer {
        void onLifecycle(String event);
    }

    private final Map<String, Observer> observers = new LinkedHashMap<>();

    /** Loads the observer once: a class already loaded is not added again. */
    public void addObserverByName(String className) {
        if (observers.containsKey(className)) return;
        try {
            observers.put(className, (Observer) Class.forName(className).getDeclaredConstructor().newInstance());
        } catch (Exception | LinkageError e) {
            Log.w("GCloudAppLifecycle", "observer not loaded: " + className + " (" + e + ")");
        }
    }

    private void dispatch(String event) {
        for (Observer observer : observers.values()) {
            observer.onLifecycle(event);
        }
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) { dispatch("onCreate"); }
    public void onStart() { dispatch("onStart"); }
    public void onResume() { dispatch("onResume"); }
    public void onPause() { dispatch("onPause"); }
    public void onStop() { dispatch("onStop"); }
    public void onDestroy() { dispatch("onDestroy"); }
    public void onRestart() { dispatch("onRestart"); }
    public void onNewIntent(Intent intent) { dispatch("onNewIntent"); }
    public void onActivityResult(int requestCode, int resultCode, Intent data) { dispatch("onActivityResult"); }
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        dispatch("onRequestPermissionsResult");
    }
}
