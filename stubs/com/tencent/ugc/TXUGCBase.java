// Stand-in for the video SDK's licence entry (stubs/, see README): the licence is kept, and its
// licence server (not reached) refuses every licence.
package com.tencent.ugc;

import android.content.Context;
import android.util.Log;

public class TXUGCBase {
    /** The code of a licence the server refused. */
    public static final int LICENCE_REFUSED = -1;
    private static final TXUGCBase instance = new TXUGCBase();
    private String licenceUrl;

    public static TXUGCBase getInstance() {
        return instance;
    }

    public void setLicence(Context context, String url, String key) {
        licenceUrl = url;
    }

    /** Asks the licence server about the licence set: it always refuses. */
    public int checkLicence() {
        Log.w("TXUGCBase", "licence refused: " + licenceUrl);
        return LICENCE_REFUSED;
    }
}
