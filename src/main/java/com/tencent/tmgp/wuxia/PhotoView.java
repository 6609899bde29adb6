/*
 * Runs one camera shot for Unity. The capture intent starts only on the first creation. The result
 * handler compresses the returned bitmap and sends it through the GamePortal object's OnTakePhoto.
 * The activity then closes, whether or not a picture came back.
 */
package com.tencent.tmgp.wuxia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;

/**
 * Opened by ApolloWuxia.TakePhoto: asks the camera for a picture and hands it to Unity as Base64
 * JPEG bytes, the form ApolloWuxia.FaceDetect reads. Finishes once the camera answers.
 */
public class PhotoView extends Activity {
    /**
     * The request code that onActivityResult matches the camera's answer by.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On re-creation the camera request is already pending, so it is not started a second
        // time.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_IMAGE_CAPTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without an output URI the camera returns a small bitmap under the "data" extra. A
        // cancelled shot or a missing bitmap sends nothing.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK && data != null
                && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
            Bitmap picture = (Bitmap) data.getExtras().get("data");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // JPEG at quality 90 keeps the Base64 payload small.
            picture.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
            UnityPlayer.UnitySendMessage("GamePortal", "OnTakePhoto",
                    Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT));
        }
        // Runs in every case, including cancel and unknown codes.
        finish();
    }
}
