// Stand-in for the video SDK's editor activity (stubs/, see README): no editor here. It checks the
// licence, which the licence server refuses, reports that through the caller's callback and
// finishes.
package com.tencent.liteav.demo.videoediter;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.ugc.TXUGCBase;

import java.io.Serializable;

public class TCVideoPreprocessActivity extends Activity {
    /** The caller's callback, handed over in the intent; msg2 is the message for the game. */
    public interface ICallback extends Serializable {
        void onCallback(int code, int msg1, String msg2, String msg3);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ICallback callback = (ICallback) getIntent().getSerializableExtra("Pandora_Callback");
        int code = TXUGCBase.getInstance().checkLicence();
        if (callback != null) {
            String path = getIntent().getStringExtra("key_video_editer_path");
            callback.onCallback(code, 0, "{\"type\": \"VideoEditerCallback\",\"retCode\": \"" + code
                    + "\", \"retMsg\": \"licence refused\", \"newVideoPath\": \"\"}", path);
        }
        finish();
    }
}
