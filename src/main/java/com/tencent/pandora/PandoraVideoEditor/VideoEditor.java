/*
 * Receives calls from Unity to set up and drive a video editor, and sends each result back through
 * UnityPlayer.UnitySendMessage to the object and method names stored by init. Before init those
 * names are empty strings. Opening the editor checks that the local file exists, then starts
 * TCVideoPreprocessActivity with the stored music directory and relays the activity's callback
 * text verbatim. setMusicDir must therefore be called before opening the editor to take effect.
 * Saving delegates to GalleryUtil and maps success to retCode 1 and failure to -3.
 */
package com.tencent.pandora.PandoraVideoEditor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.tencent.liteav.demo.videoediter.TCVideoPreprocessActivity;
import com.tencent.ugc.TXUGCBase;
import com.tencent.ugc.TXVideoInfoReader;
import com.unity3d.player.UnityPlayer;

import java.io.File;

public class VideoEditor {
    private static final String TAG = "VideoEditor";
    /**
     * Set by SetMainContext; the other methods take their context from UnityPlayer.currentActivity
     * instead.
     */
    private static Activity s_mainActive;
    private static String s_callbackObjectName = "";
    private static String s_callbackMethodName = "";

    /**
     * Never reset, so the licence and callback names can be set only once per process.
     */
    private static boolean isInit = false;
    private static String s_musicDirectory = "";

    public static void SetMainContext(Activity mainContext)
    {
        Log.d(TAG,"SetMainContext");
        s_mainActive = mainContext;
    }

    public static Context GetContext() {
        // An application context, which is why the activity launch below needs
        // FLAG_ACTIVITY_NEW_TASK.
        return UnityPlayer.currentActivity.getApplicationContext();
    }

    public static void pandora_send_unity_message(int retCode, String retMsg, String newVideoPath) {
        // A retCode of -2 becomes the quoted string "-2" in the JSON; quotes and backslashes in the
        // texts are escaped.
        String message = "{\"type\": \"VideoEditerCallback\",\"retCode\": \"" + String.valueOf(retCode) + "\", \"retMsg\": \"" + jsonText(retMsg) + "\", \"newVideoPath\": \"" + jsonText(newVideoPath) + "\"}";
        UnityPlayer.UnitySendMessage(s_callbackObjectName, s_callbackMethodName, message);

        Log.i(TAG, "pandora_send_unity_message:"+message);
    }
    /**
     * Backslashes are escaped first so the ones added before quotes are not doubled: a"b becomes
     * a\"b. The text must not be null.
     */
    private static String jsonText(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Sends the message as given, without wrapping; used for the editor activity's own result
     * text.
     */
    public static void pandora_send_unity_message(String message) {
        UnityPlayer.UnitySendMessage(s_callbackObjectName, s_callbackMethodName, message);

        Log.i(TAG, "pandora_send_unity_message:"+message);
    }

    public static void pandora_video_editor_setMusicDir(String musicDirectory)
    {
        Log.d(TAG, "set music directory: " + musicDirectory);
        s_musicDirectory = musicDirectory;
    }

    // UnityPlayer调用 初始化接口
    public static void pandora_video_editer_init(String callbackObjectName, String callbackMethodName, String licenseUrl, String licenseKey) {
        // A second call only logs a warning and keeps the first call's licence and callback names.
        if (isInit)
        {
            Log.w(TAG, "pandora_video_editer_init 已经初始化，请不要再次调用");
            return;
        }

        Log.d(TAG, "pandora_video_editer_init licenseUrl"+licenseUrl);
        Log.d(TAG, "pandora_video_editer_init callback:"+callbackObjectName+" "+callbackMethodName);
        TXUGCBase.getInstance().setLicence(GetContext(), licenseUrl, licenseKey);
        s_callbackObjectName = callbackObjectName;
        s_callbackMethodName = callbackMethodName;
        isInit = true;
    }

    // UnityPlayer调用 打开视频编辑
    public static void pandora_open_video_editer(String szUrl) {
        Log.d(TAG, "pandora_open_video_editer szUrl"+szUrl);
        // An empty path does nothing and sends no message to Unity.
        if(szUrl.length() > 0)
        {
            final TXVideoInfoReader info = TXVideoInfoReader.getInstance();

            info.getVideoFileInfo(szUrl);
            if (!new File(szUrl).exists())
            {
                Log.e(TAG, "选择的文件不存在" + szUrl);

                pandora_send_unity_message(-2, "can't find file", "");
                return;
            }

            Intent intent = new Intent(GetContext(), TCVideoPreprocessActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("key_video_editer_import", false);
            intent.putExtra("key_video_editer_path", szUrl);
            intent.putExtra("musicDirectory", s_musicDirectory);
            // Only msg2 is forwarded to Unity; code, msg1 and msg3 are dropped.
            intent.putExtra("Pandora_Callback", new TCVideoPreprocessActivity.ICallback() {
                @Override
                public void onCallback(int code, int msg1, String msg2, String msg3) {
                    Log.d("onCallback", " on noAcitvity callback");
                    pandora_send_unity_message(msg2);
                }
            });
            GetContext().startActivity(intent);
        }
    }

    public static void pandora_save_video_to_gallery(String videoUri, String albumName) {
        // videoUri is used as a file path, so it must be an absolute path to an existing file, not
        // a content Uri.
        GalleryUtil.saveVideo2Gallery(UnityPlayer.currentActivity.getApplicationContext(), videoUri, albumName, new GalleryUtil.SaveVideo2GalleryCallback() {
            @Override
            public void onSuccess(String srcFile, Uri uri) {
                // On Q and later the content Uri is reported; before Q a rejected insert leaves it
                // null, so the source path is reported instead, both with retCode 1.
                if (uri != null) {
                    pandora_send_unity_message(1, uri.toString(), "");
                } else {
                    pandora_send_unity_message(1, srcFile, "");
                }
            }

            @Override
            public void onFailure(String srcFile, String errMsg) {
                pandora_send_unity_message(-3, "save video to gallery failed, videoPath: " + srcFile + ". error: " + errMsg, "");
            }
        });
    }
}
