package com.tencent.pandora.PandoraVideoEditor;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
    /**
     * @brief 复制文件, 覆盖目标文件
     * @return false if either file can not be opened or the copy fails
     */
    public static boolean copyFile(String srcPath, String destPath) {
        try (InputStream is = new FileInputStream(srcPath); OutputStream os = new FileOutputStream(destPath)) {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            Log.e("VideoEditor", "copy file failed: " + e);
            return false;
        }
    }
}
