// Stand-in for MMKV (served only with native libraries that can't load on the JVM): initialize
// prepares MMKV's root folder under the app's files and returns its path.
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;

public class MMKV {
    public static String initialize(Context context) {
        File root = new File(context.getFilesDir(), "mmkv");
        root.mkdirs();
        return root.getAbsolutePath();
    }
}
