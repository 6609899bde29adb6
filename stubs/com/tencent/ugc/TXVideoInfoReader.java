// Stand-in for the video SDK's file info reader (stubs/, see README): it reads the file's size.
package com.tencent.ugc;

import java.io.File;

public class TXVideoInfoReader {
    private static final TXVideoInfoReader instance = new TXVideoInfoReader();

    public static class TXVideoInfo {
        public long fileSize;
    }

    public static TXVideoInfoReader getInstance() {
        return instance;
    }

    /** The file's info, or null when there is no such file. */
    public TXVideoInfo getVideoFileInfo(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        TXVideoInfo info = new TXVideoInfo();
        info.fileSize = file.length();
        return info;
    }
}
